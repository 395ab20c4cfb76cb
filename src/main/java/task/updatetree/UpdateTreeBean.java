/*
 * Stateless remote bean that reads every nonzero nodeid from objecttable and then asks the
 * StatusManager bean to update child severity for each one. The whole id list is read and the
 * connection closed before any StatusManager call, so no database connection is held during the
 * updates. Any failure reaches the remote caller wrapped in an EJBException.
 */
package task.updatetree;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;

import satis.clientfe.server.StatusManager;
import satis.server.ServerHelper;

@Stateless(name = "UpdateTree")
@Remote({UpdateTree.class})
@RemoteBindings({
  @RemoteBinding(jndiBinding = "UpdateTreeBeanRemote") ,
  @RemoteBinding(jndiBinding = "UpdateTreeBean",
                 invokerName = "SatisInvokerConnector")
})
@TransactionManagement(TransactionManagementType.BEAN)
public class UpdateTreeBean implements UpdateTree 
{	
	public UpdateTreeBean()
	{
	}

	public void doUpdate()
	{
		
		Connection con = null;
		try {
			con = ServerHelper.getConnection();
			Statement st = con.createStatement();
			List<Long> ids = new ArrayList<Long>();
			
			ResultSet rs = st.executeQuery("select nodeid from objecttable where nodeid<>0");
			while (rs.next()) {
				ids.add(rs.getLong(1));
			}
			rs.close();
			st.close();
			con.close();
			StatusManager statusManager = (StatusManager) ServerHelper.
					getBean("StatusManager");
			// A failing node does not stop the loop; the first error is reported to the caller
			// once all ids have been processed.
			Exception failure = null;
			for (long id : ids) {
				try {
					statusManager.updateChildSeverityForObject(id);
				} catch (Exception e) {
					if (failure == null) {
						failure = e;
					} else {
						e.printStackTrace();
					}
				}
			}
			if (failure != null) {
				// Rethrowing passes the first failure to the outer catch, which wraps it.
				throw failure;
			}
		} catch (Exception se) {
			se.printStackTrace();
			throw new EJBException(se);
		} finally {
			// Closing an already closed JDBC connection does nothing, so this close only matters
			// when an exception came before the earlier close.
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
}

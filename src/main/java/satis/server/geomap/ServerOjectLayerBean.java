/*
 * Stateless remote EJB that builds map features for the logical nodes the caller's group may see.
 * One SQL query joins objects, their system configuration parameters and logical nodes, returning
 * one row per parameter, sorted by logical id. Consecutive rows with the same id are folded into
 * one ObjectFeature, whose X and Y accumulate longitude and latitude from degree and minute
 * parameters. Child status for each node is looked up in virtual storage. The result is null when
 * no connection is available or the query fails.
 */
package satis.server.geomap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;

import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jboss.logging.Logger;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.LogicalNodesConf;
import satis.monitoring.GeneralOperation;
import satis.server.ServerHelper;

@Stateless(name = "ServerOjectLayerBean")
@SecurityDomain("satis")
@Remote(ServerObjectLayer.class)
@RemoteBindings({ 
	@RemoteBinding(jndiBinding = "ServerObjectLayerRemote"), 
	@RemoteBinding(jndiBinding = "ServerObjectLayer", invokerName = "SatisInvokerConnector")
})
public class ServerOjectLayerBean implements ServerObjectLayer {

	// Injected by the container through setSessionContext and used to find the caller's group.
	SessionContext sessionContext;

    /**
     * Контекст EJB контейнеру
     * @param ctx
     */
	@Resource
	public void setSessionContext(SessionContext ctx) {
		this.sessionContext = ctx;
	}
	
	private static Logger log = Logger.getLogger(ServerOjectLayerBean.class);

	@Override
	public List<ObjectFeature> getObjectFeature() {
		List<ObjectFeature> res = new ArrayList<>();
		// With no connection the method returns null rather than an empty list, so callers must
		// handle both.
		Connection con = ServerHelper.getConnection();
		if (con == null)
			return null;
		try {
			// The group "root" sees every node; any other group is limited to logicalroles rows
			// with its groupname, bound as the only parameter.
			String group = GeneralOperation.getCallerGroup(this.sessionContext);
			// список станций, узлов и номер опорного узла
			StringBuffer sql = new StringBuffer(
					"select l.logicalid,o.nodeid,o.name,o.model,o.type,o.active,o.severity,s.value,s.name ");
			if(group.equals("root"))
				sql.append(",l.childseverity from objecttable o inner join systemconf s on o.nodeid=s.id inner join logicalnodes l on l.nodeid=o.nodeid ");
			else
				sql.append(",r.childstatus from objecttable o inner join systemconf s on o.nodeid=s.id inner join logicalnodes l on l.nodeid=o.nodeid ");
			
			if (!group.equals("root"))
				sql.append("inner join logicalroles r on l.logicalid=r.logicalid ");
			sql.append(" where o.model=4007 and l.treetype=3 ");
			if(!group.equals("root"))
				sql.append(" and r.groupname=?");
			// Ordering by logical id keeps all parameter rows of a node adjacent, which the
			// grouping loop below depends on.
			sql.append(" order by l.logicalid");
			VirtualStorageProxy proxy = ServerHelper.getVirtualStorage();
			try {
				PreparedStatement st = con.prepareStatement(sql.toString());
				if (!group.equals("root"))
					st.setString(1, group);
				ResultSet r = null;
				System.out.println("georeq " + sql.toString());
				r = st.executeQuery();
				//инкапсулируем полученные записи в массив объектов ObjectFeature
				Long lid = new Long(-1);
				ObjectFeature cur = null;
				while (r.next()) {
					Long id = r.getLong(1);
					if (!id.equals(lid)) {
						//одному логическому узлу могут соответствовать несколько записей в базе
						//поэтому сначала собираем все коор., а потом используем getX, getY, getName соответствующе каждому физ. объекту
						cur = new ObjectFeature();
						cur.setLogicalID(id);
						cur.setObjectID(r.getLong(2));
						cur.setName(r.getString(3));
						cur.setModel(r.getInt(4));
						cur.setType(r.getInt(5));
						cur.setActive(r.getInt(6));
						cur.setSeverity(r.getInt(7));
						// Child status is read from virtual storage for this group; -1 marks a
						// node that virtual storage returns no configuration for.
						LogicalNodesConf conf = proxy.getNode(id, group);
						if (conf != null)
							cur.setChildstatus(conf.getErrorChild());
						else
							cur.setChildstatus(-1);
						res.add(cur);
					}
					// Every row, including the first of a node, adds its parameter value to the
					// current feature.
					if (cur != null) {
						String value = r.getString(8);
						String name = r.getString(9);
						// Degrees and minutes are summed into one decimal value:
						// longitudeValueGrad 30 then longitudeValueMin 15 add 30 + 15/60 = 30.25
						// to X, and latitude goes to Y the same way. Null or empty values and
						// other parameter names are skipped.
						if (value != null && value.length() > 0)
							// в зависимости от названия параметра выставляем
							// 4 параметра
							if (name.equals("longitudeValueGrad")) {
								double x = cur.getX();
								x += new Double(value);
								cur.setX(x);
							} else if (name.equals("longitudeValueMin")) {
								double x = cur.getX();
								x += new Double(value)/(double)60;	
								cur.setX(x);
							} else if (name.equals("latitudeValueGrad")) {
								double y = cur.getY();
								y += new Double(value);
								cur.setY(y);
							} else if (name.equals("latitudeValueMin")) {
								double y = cur.getY();
								y += new Double(value)/(double)60;
								cur.setY(y);
							}
					}
					// Remembering the id lets the following rows of the same node extend cur
					// instead of starting a new feature.
					lid = id;
				}
				r.close();
				st.close();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} finally {
			try {
				con.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return res;
	}
}

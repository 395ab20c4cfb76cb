package satis.clientlight;

import java.util.Vector;

import javax.annotation.Resource;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;

import satis.clientlight.sisql.DataMng;
import satis.server.ServerHelper;

 /**
 * Session Bean implementation class DataFEBean.
 */
@Stateless(name = "DataFEBean")
@Remote(DataFE.class)
@RemoteBindings({
	// The same bean is bound under two JNDI names, and the second is reached through the named
	// invoker connector.
	@RemoteBinding(jndiBinding = "DataFERemote"),
	@RemoteBinding(jndiBinding = "DataFE", invokerName = "SatisInvokerConnector")
})
@TransactionManagement(TransactionManagementType.CONTAINER)
public class DataFEBean implements DataFE {
	
	/**
	 * Server context
	 */
	@SuppressWarnings("unused")
	@Resource SessionContext sessionContext;

	/**
	 * Delegates getNodeIDs for remote clients.
	 * @param ids Requested parameter keys in form <code>parentid.name</code>
	 * @return Array of node ids
	 * @see satis.clientlight.DataFE#getNodeIDs(java.lang.String[])
	 */
	public long[] getNodeIDs(String ids[]) {
		return DataMng.getNodeIDs(ids);
	}

	/**
	 * Delegates getPollValues for remote clients.
	 * @param ids Requested parameters ids
	 * @param nodes Requested nodes ids
	 * @return Array contains real-time param states
	 * @see satis.clientlight.DataFE#getPollValues(long[], long[])
	 */
	public Vector<?> getPollValues(long[] ids, long[] nodes) {
		// The caller name comes from the server side, not from the client, and DataMng uses it
		// only in its log line.
		return DataMng.getPollValues(ServerHelper.getCallerName(),ids,nodes);
	}
}

/*
 * Local stateless bean that forwards severity-update requests to the child-severity service
 * obtained from ServerHelper, and does nothing when that lookup returns null. Each call fetches
 * the service afresh, so no service reference is held between calls. Transactions are
 * bean-managed, and the entity manager and session context are injected by the container.
 */
package satis.clientfe.server;

import java.util.Vector;

import javax.annotation.Resource;
import javax.ejb.Local;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;

import org.jboss.ejb3.annotation.LocalBinding;
import org.jboss.logging.Logger;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.MonitoringMessage;
import satis.server.ServerHelper;
import satis.treecontrol.ChildSeverityMangerService;

@Stateless(name = "StatusManagerBean")
@Local(StatusManager.class)
@LocalBinding(jndiBinding = "StatusManager")
@TransactionManagement(TransactionManagementType.BEAN)
public class StatusManagerBean implements StatusManager {

	private static Logger log = Logger.getLogger(StatusManagerBean.class);
	final static String rootGroup = "root";
	Vector<MonitoringMessage> nodesForUpdate;

	@Resource
	SessionContext sessionContext;

	EntityManager manager;

	@PersistenceContext(type = PersistenceContextType.TRANSACTION, unitName = "monitoringDB")
	public void setPersistentContext(EntityManager manager) {
		this.manager = manager;
	}

	/**
	 * Logs the exception and returns null instead of throwing when the proxy lookup fails.
	 */
	public VirtualStorageProxy getVirtualStorage() {
		try {
			return ServerHelper.getVirtualStorage();
		} catch (Exception e) {
			log.error(e);
		}
		return null;
	}

	

	/**
	 * Forwards to the service's per-object update, the same call
	 * updateChildSeverityForObjectParent makes.
	 */
	public void changeStatus(Long id) {
		ChildSeverityMangerService severityManager = ServerHelper.getChildSeverityManger();
		if (severityManager != null)
			severityManager.updateChildSeverityForObject(id);
	}
	
	@Override
	public void updateChildSeverityForObjectParent(Long objectID) {
		ChildSeverityMangerService severityManager = ServerHelper.getChildSeverityManger();
		if (severityManager != null)
			severityManager.updateChildSeverityForObject(objectID);
	
	}

	/**
	 * Unlike the parent variant, this calls the service's update of logical nodes found by object
	 * id.
	 */
	@Override
	public void updateChildSeverityForObject(Long objectID) {
		ChildSeverityMangerService severityManager = ServerHelper.getChildSeverityManger();
		if (severityManager != null)
			severityManager.updateChildSeverityForLogicalByObjectID(objectID);
	}

	@Override
	public void updateChildSeverityForLogical(Long logicalID) {
		ChildSeverityMangerService severityManager = ServerHelper.getChildSeverityManger();
		if (severityManager != null)
			severityManager.updateChildSeverityForLogical(logicalID);
	}

}

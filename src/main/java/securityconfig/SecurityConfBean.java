/*
 * Remote stateless session bean that manages security groups, user accounts, and which logical
 * monitoring nodes each group may see. Changes are written through a JPA entity manager on the
 * "monitoringDB" unit and mirrored into the virtual storage proxy obtained from ServerHelper. Most
 * methods first test the caller's group with canManage, so a caller in group "root" can act on any
 * group and other callers only on their own. After account changes, updateSecurityJaas clears the
 * JBoss authentication cache for the satis domain. Grants and revocations of logical nodes queue
 * messages in nodesForUpdate, which sendAllMessages sends for the group and then discards.
 */
package securityconfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.Query;

import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jboss.logging.Logger;
import org.jboss.mx.util.MBeanServerLocator;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.LogicalNodesConf;
import satis.clienttree.MessageNodes;
import satis.clienttree.MonitoringMessage;
import satis.clienttree.NodesSender;
import satis.mail.GroupSettings;
import satis.messaging.MsgManager;
import satis.monitoring.GeneralOperation;
import satis.monitoringdata.GroupEmails;
import satis.monitoringdata.GroupEmailsPK;
import satis.monitoringdata.GroupSms;
import satis.monitoringdata.GroupSmsPK;
import satis.monitoringdata.GroupTable;
import satis.monitoringdata.LogicalNodes;
import satis.monitoringdata.LogicalRoles;
import satis.monitoringdata.LogicalRolesPK;
import satis.monitoringdata.MonitoringConstants;
import satis.monitoringdata.ObjectRoles;
import satis.monitoringdata.UserTable;
import satis.server.ServerHelper;

/**
 * Bound under two JNDI names, one of them through the "SatisInvokerConnector" invoker. The bean is
 * stateless, so per-call data such as nodesForUpdate is built and cleared inside a single method
 * call.
 */
@Stateless(name="SecurityConfBean")
@RemoteBindings( {
    @RemoteBinding(jndiBinding="SecurityConfRemote"),
    @RemoteBinding(jndiBinding="SecurityConf",  invokerName = "SatisInvokerConnector")
})
@SecurityDomain("satis")
@Remote(SecurityConf.class)
public class SecurityConfBean implements SecurityConf{
	
	// Container-injected context, handed to GeneralOperation.getCallerGroup wherever the caller's
	// group is needed.
	@Resource
	SessionContext sessionContext;	
	
	// Transaction-scoped entity manager, so entities it finds stay managed only for the current
	// call's transaction.
	EntityManager manager;
	
	private static Logger log;
	// Messages queued by addLogicalToGroup and RemoveLogicalFromGroup. The field is null whenever
	// no batch is pending.
	Vector<MonitoringMessage> nodesForUpdate;
	
	static{
		log = Logger.getLogger(SecurityConfBean.class);		
	}
	
	// Setter injection of the "monitoringDB" persistence context.
	@PersistenceContext(type = PersistenceContextType.TRANSACTION, unitName = "monitoringDB")
	public void setPersistentContext(EntityManager manager)
	{		
		this.manager=manager;
	}
	
	// A caller whose group is not "root" gets a one-element vector holding its own group. A root
	// caller gets every group name returned by the GroupTable.getAllGroup named query.
	@SuppressWarnings("unchecked")
	@RolesAllowed( { "root" })
	public Vector getGroups() {		
		
		String group = GeneralOperation.getCallerGroup(sessionContext);
		if(!group.equals("root")){
			Vector groups=new Vector();
			groups.add(group);
			return groups;
		}
			
		
		Query query = manager.createNamedQuery("GroupTable.getAllGroup");
		List<GroupTable> groupList= query.getResultList();
		Vector groups=new Vector();
		for(int i=0;i<groupList.size();i++){
			groups.add(groupList.get(i).getGroupName());
		}
		return groups;	
		
	}

	// Fixed list of four role names, in the order root, admin, operator, user. No database access.
	@SuppressWarnings("unchecked")
	@RolesAllowed( { "root" })
	public Vector getRoles() {
		Vector roles=new Vector();
		roles.add("root");
		roles.add("admin");
		roles.add("operator");
		roles.add("user");
		return roles;		
	}

	// Works only for callers in group "root"; anyone else returns silently. The flush writes the
	// group row before the role rows that name it are persisted.
	@RolesAllowed( { "root" })
	public void addGroup(String groupName) {
		
		String groupCaller = GeneralOperation.getCallerGroup(sessionContext);
		if(!groupCaller.equals("root")){
			return;
		}
		
		try{
			GroupTable group = new GroupTable();
			group.setGroupName(groupName);
			manager.persist(group);			
			manager.flush();		
			
			// Every node from selectAllRoot gets a LogicalRoles row with child status -1. A node
			// ID gets only one ObjectRoles row, because addedObject skips repeats. Example: nodes
			// (L1,N5), (L2,N5), (L3,N7) give three logical roles and two object roles.
			Query query = manager.createNamedQuery("LogicalNodes.selectAllRoot");
			
			List<LogicalNodes> logicalList= (List<LogicalNodes>)query.getResultList();
			Vector<Long> addedObject=new Vector<Long>();
			if(logicalList!=null)			
			for(int i=0;i<logicalList.size();i++){  
			
				LogicalNodes node=logicalList.get(i);						
				LogicalRoles logicalRole=new LogicalRoles(groupName,node.getLogicalID()); 
				logicalRole.setChildStatus(-1);
				manager.persist(logicalRole);
			
				if(!addedObject.contains(node.getNodeID())){
					addedObject.add(node.getNodeID());
					ObjectRoles objectRole=new ObjectRoles(groupName,node.getNodeID());
					manager.persist(objectRole);			
				}
			}
			
			// A failure to create the group's message topic is printed and ignored, so the group
			// is still created in the database and in virtual storage.
			try{
				MsgManager msgManager=ServerHelper.getMessageManager();
				msgManager.addDestinition("topic/"+group.getGroupName());
			}catch(Exception e){
				e.printStackTrace();
			}
			
			VirtualStorageProxy virtual=ServerHelper.getVirtualStorage();
			virtual.addGroup(groupName);
			
		}catch(RuntimeException e){
			e.printStackTrace();
			throw e;
		}
		
		
	}
	
	// Sends each queued message for the group. A failed send is printed and the loop continues
	// with the rest. Resetting to null means a later call starts with an empty queue, and a null
	// queue sends nothing.
	private void sendAllMessages(String group){
		
		if(nodesForUpdate!=null){
			
			NodesSender sender=new NodesSender();
			for(int i=0;i<nodesForUpdate.size();i++)
				try {
					sender.sendAsync(nodesForUpdate.get(i),group);
				} catch (Exception e) {
					e.printStackTrace();
				}			
		}
		nodesForUpdate=null;
	}
	

	// Refuses the "root" group and any group the caller cannot manage. It also returns silently
	// when no virtual storage is available. Node configurations are looked up as seen by "root".
	@RolesAllowed( { "root" })
	public void addLogicalToGroup(Vector logicalID, String groupName) {
		
		if(groupName.equals("root")){
			return;
		}
		if(!canManage(groupName)){
			return;			
		}
				
		
		VirtualStorageProxy storage = ServerHelper.getVirtualStorage();
		if (storage == null)
			return;

		Vector<LogicalNodesConf> logicals =  storage.getNodesByVector(logicalID,"root");
		
		nodesForUpdate=new Vector<MonitoringMessage>();
		Vector<Long> objectAdded = new Vector<Long>();
		for (int i = 0; i < logicals.size(); i++) {
					
			LogicalNodesConf logical = logicals.get(i);		
			// Each logical node gets a role row with child status -1.
			LogicalRoles logicalRole=new LogicalRoles(groupName,logical.getID()); 			
			
			logicalRole.setChildStatus(-1);
			manager.persist(logicalRole);
			// Object rows are merged once per distinct object ID. A runtime failure here is logged
			// as an already-added object, and the loop goes on.
			if (!objectAdded.contains(logical.getObjectID())) {
				objectAdded.add(logical.getObjectID());
				try {
					ObjectRoles objectRole = new ObjectRoles(groupName, logical.getObjectID());
					manager.merge(objectRole);
				} catch (RuntimeException e) {
					log.info("object already added to group");
				}
			}
			
				// Type 0 marks an addition; RemoveLogicalFromGroup uses type 2 for removals.
				MessageNodes message = new MessageNodes("Security conf: add logical to group");
				message.setLogicalID(logical.getID());
				message.setTreeType(logical.getTreeType());
				message.setMessageType(0);
				nodesForUpdate.add(message);
			
			

		}

		// Database writes are flushed before the virtual storage is updated and the queued
		// messages are sent.
		manager.flush();
		
		VirtualStorageProxy virtual=ServerHelper.getVirtualStorage();
		virtual.addLogicalsForGroup(groupName, logicalID);
		
		sendAllMessages(groupName);
		objectAdded = null;

	}


	// Persists the new account for a manageable group. Then, after the flush, it clears cached
	// authentications and registers the user in virtual storage.
	@RolesAllowed( { "root" })
	public void addUser(String userName, String password, String roleName, String groupName, String alias) {
		
		if(!canManage(groupName)){
			return;
		}
		
		UserTable user=new UserTable();		
		user.setGroupName(groupName);
		user.setAlias(alias);
		user.setPassword(password);
		user.setRole(roleName);
		user.setUserName(userName);
		manager.persist(user);
		manager.flush();
		
		updateSecurityJaas();	
		
		VirtualStorageProxy virtual=ServerHelper.getVirtualStorage();
		virtual.addUser(userName,groupName);
		
	}
    
	// Calls flushAuthenticationCache on the JaasSecurityManager MBean for "java:/jaas/satis".
	// Failures are printed, not thrown, so the caller's database changes stand.
	private void updateSecurityJaas(){
		
		MBeanServer server = MBeanServerLocator.locateJBoss();
		try {
			ObjectName name = new ObjectName("jboss.security:service=JaasSecurityManager");
			Object[] args = { "java:/jaas/satis" };
			String[] sig = { "java.lang.String" };
			server.invoke(name, "flushAuthenticationCache", args, sig);
			
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
	}
	
	// True when the caller's group is "root" or equals the given group. Example: a caller in "ops"
	// gets true for "ops" and false for "lab". A null group gives false unless the caller is root.
	private boolean canManage(String group){
		String groupCaller = GeneralOperation.getCallerGroup(sessionContext);
		return groupCaller.equals("root") || groupCaller.equals(group);
	}
	
	// The caller must be able to manage both the target group and the user's current group, so
	// moving a user needs rights over both. If the user is not found, nothing changes.
	@RolesAllowed( { "root" })
	public void updateUser(String UserName, String password, String role, String group, String alias) {
		
		if(!canManage(group)){
			return;
		}
		
		UserTable user = manager.find(UserTable.class, UserName);
        if(user!=null && canManage(user.getGroupName())){
        	user.setPassword(password);
    		user.setGroupName(group);
    		user.setRole(role);
    		user.setAlias(alias);
    		manager.merge(user);	
    		manager.flush();    		
    		
    		VirtualStorageProxy virtual=ServerHelper.getVirtualStorage();
    		virtual.changeUserGroup(UserName,group);
    		
    		updateSecurityJaas(); 
    
        }
		
		    			
	}
	

	// Only the user's current group is checked. An unknown user is ignored.
	@RolesAllowed( { "root" })
	public void changePassword(String user, String password) {
		UserTable userDB = manager.find(UserTable.class, user);
		if (userDB!=null && canManage(userDB.getGroupName())){
			userDB.setPassword(password);
			manager.merge(userDB);
			manager.flush();
			updateSecurityJaas();
		}
		
	}

	// The database row is removed and flushed before the cache flush and the virtual storage
	// removal.
	@RolesAllowed( { "root" })
	public void deleteUser(String userName) {
		UserTable userDB = manager.find(UserTable.class, userName);
		if (userDB!=null && canManage(userDB.getGroupName())){
			manager.remove(userDB);
			manager.flush();
			updateSecurityJaas();
			
			VirtualStorageProxy virtual=ServerHelper.getVirtualStorage();
    		virtual.deleteUser(userName);
		}
	}

	// Failures while removing the group row are wrapped in a RuntimeException. The topic and
	// mail-service removal run after that block, even when no group row was found.
	@RolesAllowed( { "root" })
	public void deleteGroup(String group) {
		
		if(!canManage(group))
			return;
		
		try{
			GroupTable groupDB = manager.find(GroupTable.class, group);
			if (groupDB != null) {
				manager.remove(groupDB);
				manager.flush();
				
				VirtualStorageProxy virtual=ServerHelper.getVirtualStorage();
	    		virtual.deleteGroup(group);
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		MsgManager msgManager=ServerHelper.getMessageManager();
		msgManager.removeDestinition("topic/"+group);
		ServerHelper.getMailService().removeGroup(group);
		
	}
	
	// Splits on ";" and silently skips entries that do not parse. Example: "1;x;3" gives [1, 3];
	// null or "" gives an empty list.
	private List<Integer> parseSeveritys(String s)
	{
		List<Integer> se=new ArrayList<Integer>();
		if(s!=null && s.length() > 0)
		{
			for(String i1:s.split(";"))
			{
				try
				{
					se.add(new Integer(i1));
				}
				catch(Exception e)
				{					
				}
			}
			return se;
		}
		
		return se;
	}
	
	// Returns null for a group the caller cannot manage. When no group row exists, it returns
	// defaults: no severities, sending off and empty recipient lists. A null send flag counts as
	// false.
	public GroupSettings getGroupSettings(String group)
	{
		if(!canManage(group))
			return null;
		GroupSettings s=new GroupSettings();
		s.setGroup(group);
		s.setSeverities(new ArrayList<Integer>());
		s.setSendEmail(false);
		s.setMails(new ArrayList<GroupSettings.UserMail>());
		s.setSendSms(false);
		s.setSmses(new ArrayList<GroupSettings.UserSms>());
		
		GroupTable gt = manager.find(GroupTable.class, group);
		
		if(gt!=null)
		{
			s.setSeverities(parseSeveritys(gt.getSeveritys()));						
			s.setSendEmail(gt.getIsSendMail() == null ? false : gt.getIsSendMail().booleanValue());
			
			Set<GroupEmails> emails=gt.getGroupEmails();
			if(emails!=null && emails.size() > 0)
			{
				Iterator<GroupEmails> iter=emails.iterator();
				while(iter.hasNext())
				{
					GroupEmails g=iter.next();
					GroupSettings.UserMail email=new GroupSettings.UserMail();
					email.mail=g.getPk().getEmail();
					email.active=g.isActive();
					s.getMails().add(email);
				}
			}
			
			s.setSendSms(gt.getIsSendSms() == null ? false : gt.getIsSendSms().booleanValue());
			
			Set<GroupSms> smses=gt.getGroupSms();
			if(smses!=null && smses.size() > 0)
			{
				Iterator<GroupSms> iter=smses.iterator();
				while(iter.hasNext())
				{
					GroupSms g=iter.next();
					GroupSettings.UserSms sms=new GroupSettings.UserSms();
					sms.sms=g.getPk().getSms();
					sms.active=g.isActive();
					s.getSmses().add(sms);
				}
			}
		}
		return s;
	}
	
	// Existing e-mail and SMS rows are deleted with native SQL before the new lists are merged, so
	// the saved lists replace the old ones instead of adding to them.
	public void saveGroupSettings(GroupSettings s)
	{
		if(!canManage(s.getGroup()))
			return;
		try
		{
			GroupTable groupDB = manager.find(GroupTable.class, s.getGroup());
			if (groupDB != null) 
			{
				Query q=manager.createNativeQuery("delete from groupemails where groupname=?1");
				q.setParameter(1, s.getGroup());
				q.executeUpdate();
				q=manager.createNativeQuery("delete from groupsms where groupname=?1");
				q.setParameter(1, s.getGroup());
				q.executeUpdate();

				groupDB.setIsSendMail(s.isSendEmail());
				groupDB.setIsSendSms(s.isSendSms());
				
				// Severities are joined with ";" and the trailing separator is cut. Example: [2,
				// 4] gives "2;4", and an empty list gives "".
				StringBuilder b=new StringBuilder();
				for(Integer i : s.getSeveritys())
				{
					b.append(i.toString());
					b.append(";");
				}
				if(b.length() > 0)
					b.delete(b.length() - 1, b.length());
				groupDB.setSeveritys(b.toString());
				
				manager.merge(groupDB);
				manager.flush();
				
				for(GroupSettings.UserMail email : s.getMails())
				{
					GroupEmails gm=new GroupEmails();
					gm.setPk(new GroupEmailsPK(s.getGroup(), email.mail));
					gm.setActive(email.active);
					manager.merge(gm);
				}
				manager.flush();
				
				for(GroupSettings.UserSms sms : s.getSmses())
				{
					GroupSms gs=new GroupSms();
					gs.setPk(new GroupSmsPK(s.getGroup(), sms.sms));
					gs.setActive(sms.active);
					manager.merge(gs);
				}
				manager.flush();						
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		ServerHelper.getMailService().removeGroup(s.getGroup());
	}
		

	// Refuses the "root" group and groups the caller cannot manage. Note that the caller's id
	// vector is changed in place.
	@RolesAllowed( { "root" })
	public void RemoveLogicalFromGroup(String group, Vector id) {
		
		if(group.equals("root")){
			return;
		}
		if(!canManage(group)){
			return;			
		}
		
		nodesForUpdate=new Vector<MonitoringMessage>();
		// Vector.remove(Object) drops only the first entry equal to Long 0.
		id.remove(new Long(0));
		for (int i = 0; i < id.size(); i++){
			
			Long idLogical = (Long) id.get(i);
			// IDs with no role row for this group are skipped, but they still stay in the vector
			// passed to virtual storage.
			LogicalRoles role = manager.find(LogicalRoles.class, new LogicalRolesPK(group, idLogical));
			
			if (role == null)
				continue;
			
			// The tree type is read through the role before the role is removed, because the
			// message needs it.
			int treeType = role.getLogicalNode().getTreeType();		
			
			manager.remove(role);
			
				MessageNodes message = new MessageNodes("Security conf: remove logical from group");
				message.setLogicalID(idLogical);
				message.setMessageType(2);
				message.setTreeType(treeType);
				nodesForUpdate.add(message);
			
		}
		
		manager.flush();
		
		VirtualStorageProxy virtual=ServerHelper.getVirtualStorage();
		virtual.removeLogicalForGroup(group, id);
		
		sendAllMessages(group);
		
	}

	// Uses the logical tree; the two-argument overload takes any tree type.
	@RolesAllowed( { "root" })
	public Vector<?> getLogicalIDForGroup(String group) {
		
		if(!canManage(group)){
			return null;
		}
		VirtualStorageProxy virtual=ServerHelper.getVirtualStorage();
		return virtual.getLogicalIDForGroup(group,MonitoringConstants.TreeConstants.LOGICAL_TREE);
		
	}
	
	@RolesAllowed( { "root" })
	public Vector<?> getLogicalIDForGroup(String group,int treeType) {
		
		if(!canManage(group)){
			return null;
		}
		VirtualStorageProxy virtual=ServerHelper.getVirtualStorage();
		return virtual.getLogicalIDForGroup(group,treeType);
	}

	
	// Returns null when the caller cannot manage the group. It returns an empty vector when the
	// group is missing or has no users.
	@SuppressWarnings("unchecked")
	@RolesAllowed( { "root" })
	public Vector getUserForGroup(String group) {
		
		
		if(!canManage(group)){
			return null;
		}
		
		Vector users = new Vector();
		GroupTable groupTable = manager.find(GroupTable.class, group);
		if(groupTable==null){
			return users;
		}
		Set<UserTable> usersSet = groupTable.getUserTable();
		if(usersSet==null || usersSet.size() < 1){
			return users;
		}
		Iterator<UserTable> usersIt = usersSet.iterator();
		while(usersIt.hasNext()){
			users.add(usersIt.next().getUserName());
		}
		return users;
	}	
	
	
	// Returns null for an unknown user. Otherwise it gives four keys, with the alias shown as
	// "n/a" when unset.
	@SuppressWarnings("unchecked")
	@RolesAllowed( { "root" })
	public Properties getUserInfo(String userName) {
		
		UserTable user = manager.find(UserTable.class, userName);
		if(user==null)
			return null;
		Properties userInfo = new Properties();
		userInfo.put("userName", user.getUserName());		
		userInfo.put("userGroup", user.getGroupName());
		userInfo.put("userRole", user.getRole());
		if(user.getAlias()==null)
			userInfo.put("alias", "n/a");
		else 
			userInfo.put("alias",user.getAlias());
		return userInfo;
	}

	// The authentication cache is flushed even when no user was found or changed.
	@RolesAllowed( { "root" })
	public void changeRole(String userName, String roleName) {
		UserTable userDB = manager.find(UserTable.class, userName);
		if (userDB!=null && canManage(userDB.getGroupName())){
			userDB.setRole(roleName);
			manager.merge(userDB);
			manager.flush();
		}
		updateSecurityJaas();
	}
	
	// The caller must manage both the new group and the user's current group. Virtual storage is
	// updated even when no database row exists for the user.
	@RolesAllowed( { "root" })
	public void changeGroup(String userName, String groupName){
		
		UserTable userDB = manager.find(UserTable.class, userName);
		if (!canManage(groupName) || (userDB!=null && !canManage(userDB.getGroupName())))
			return;
		if (userDB!=null){			
			userDB.setGroupName(groupName);
			manager.merge(userDB);
			manager.flush();
		}
		
		VirtualStorageProxy virtual=ServerHelper.getVirtualStorage();
    	virtual.changeUserGroup(userName,groupName);
	}

	// Same as getLogicalIDForGroup, but reads the system tree.
	@RolesAllowed( { "root" })
	public Vector<?> getSystemIDForGroup(String group) {
		
		if(!canManage(group)){
			return null;
		}
		VirtualStorageProxy virtual=ServerHelper.getVirtualStorage();
		return virtual.getLogicalIDForGroup(group,MonitoringConstants.TreeConstants.SYSTEM_TREE);
		
	}

	// Only the database row changes; neither the authentication cache nor the virtual storage is
	// touched.
	@RolesAllowed( { "root" })
	public void changeAlias(String userName, String alias) {
		UserTable userDB = manager.find(UserTable.class, userName);
		if (userDB!=null && canManage(userDB.getGroupName())){
			userDB.setAlias(alias);
			manager.merge(userDB);
			manager.flush();
		}
		
	}

}

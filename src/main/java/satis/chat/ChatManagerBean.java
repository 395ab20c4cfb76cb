/*
 * Stores chat messages and serves them back as HTML lines. Users write to a recipient chosen by
 * their group, and controllers, identified by address, always write to root. Each message is
 * escaped, persisted in its own bean-managed transaction, and its id is published asynchronously
 * on the chat topic. Readers pass the last id they hold and get back ChatMng's vector with every
 * row rewritten as HTML.
 */
package satis.chat;

import java.util.Calendar;
import java.util.Vector;

import javax.annotation.Resource;
import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.Query;
import javax.transaction.UserTransaction;

import org.jboss.ejb3.annotation.LocalBinding;
import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;

import satis.chat.sisql.ChatMng;
import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.monitoringdata.Chat;
import satis.monitoringdata.ObjectTable;
import satis.monitoringdata.UserTable;
import satis.redirector.MessageSender;
import satis.server.ServerHelper;

@Stateless(name = "ChatManagerBean")
@Remote(ChatManager.class)
@RemoteBindings(
		{
		      @RemoteBinding(jndiBinding = "ChatManagerRemote"),
		      @RemoteBinding(jndiBinding = "ChatManager", invokerName = "SatisInvokerConnector")
		    }
)
@Local(ChatManagerLocal.class)
@LocalBinding(jndiBinding = "ChatManagerLocal")
@TransactionManagement(TransactionManagementType.BEAN)
public class ChatManagerBean implements ChatManager, ChatManagerLocal, ChatSessionBean {

	// Sender kinds stored with each Chat: a user sender is resolved from the caller's login, a
	// controller sender from its address.
	public static final int SNDTYPE_USER = 1;
	public static final int SNDTYPE_CONTROLLER = 2;

	// ChatMng filters on the raw values 0 and 3, so ALL and GROUP must keep these numbers.
	public static final int RCPTTYPE_ALL = 0;
	public static final int RCPTTYPE_USER = 1;
	public static final int RCPTTYPE_CONTROLLER = 2;
	public static final int RCPTTYPE_GROUP = 3;
	
    public ChatManagerBean() {}

    @PersistenceContext(type = PersistenceContextType.TRANSACTION, unitName = "monitoringDB")
  	public void setPersistentContext(EntityManager manager) {
  		this.manager = manager;
  	}
    
    EntityManager manager;
	
    @Resource SessionContext sessionContext;

    @Override
    public void sendMessage(long time, String msg) {
    	sendMsg(SNDTYPE_USER, time, msg, "NoName", "root");
    }
    
    @Override
    public void sendMessageTo(long time, String msg, String rcptName) {
    	sendMsg(SNDTYPE_USER, time, msg, "NoName", rcptName);
    }

    @Override
    public void sendMessage(long time, String msg, String ip) {
    	sendMsg(SNDTYPE_CONTROLLER, time, msg, ip, "root");
    }
    
    @Override
    public void sendMessageTo(long time, String msg, String ip, String rcptName) {
    	sendMsg(SNDTYPE_CONTROLLER, time, msg, ip, rcptName);
    }
    
	// Transactions are bean-managed, so this method opens its own UserTransaction. If the
	// transaction cannot be started, the message is dropped and no exception reaches the caller.
	private void sendMsg(int sndType, long time, String msg, String sndName, String rcptName){
		UserTransaction ut = null;
		try {
			ut = ServerHelper.getUserTransaction();
			ut.begin();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try	{
			long srvT = System.currentTimeMillis();
			// A time of -1 stores the server time as both the client time and the server time.
			if(time == -1) time = srvT;
			int rcptType = RCPTTYPE_GROUP;
			String alias = sndName;
			// The alias becomes the name of the controller object with this address, or stays the
			// address when none is found. The recipient is forced to root.
			if(sndType == SNDTYPE_CONTROLLER){
				Query query = manager.createNamedQuery("ObjectTable.findContollerByAddr");
				query.setParameter("Address", sndName);
				ObjectTable ot = null;
				try { ot = (ObjectTable)query.getSingleResult(); } catch (NoResultException nre) {}
				if(ot!=null) alias = ot.getName();
				rcptName = "root";
			} else {
				// The given sender name is replaced by the authenticated caller. A non-root user
				// can only write to their own group. Root keeps the given recipient, and a null
				// recipient becomes a broadcast: sendMessageTo(t, m, null) stores type 0 named
				// ALL, while sendMessage targets root.
				sndName = ServerHelper.getCallerName();
				UserTable userTable = manager.find(UserTable.class, sndName);
				alias = userTable.getAlias();
				String group = userTable.getGroupName();
				if(!"root".equals(group)) rcptName = group;
				else if(rcptName==null) {
					rcptType = RCPTTYPE_ALL;
					rcptName = "ALL";
				}
			}
			String str=msg.replaceAll("<","&lt;").replaceAll(">","&gt;");
			Chat c  = new Chat(sndType, null, rcptName, rcptType, alias, sndName, srvT, time, str, 0);
			manager.persist(c);
			// The flush sends the insert to the database inside the transaction before the id is
			// read and published.
			manager.flush();
			
			MessageSender sender = new MessageSender();
			sender.sendAsync(c.getId(), "topic/ChatTopic", 1, "chat manager bean");
		} catch(Exception ex){
			ex.printStackTrace();
			try { ut.rollback(); } catch (Exception e) { e.printStackTrace(); }
			throw new EJBException(ex);
		}
		
		// Commit failures are only logged and not rethrown.
		try	{
			if(ut!=null)ut.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

    // Only a root caller gets the group list, and other callers get null. If the storage call
    // fails after the caller was found to be root, a list holding just root is returned.
    @Override
    public Vector<String> getGroups() {
    	String group = null;
    	try {
			VirtualStorageProxy proxy = ServerHelper.getVirtualStorage();
			group = proxy.getGroup(ServerHelper.getCallerName());
			if("root".equals(group))
				return proxy.allGrous();
			else
				return null;
    	} catch (RuntimeException e) {
    		e.printStackTrace();
    		if("root".equals(group)) {
    			Vector<String> v = new Vector<String>();
    			v.add("root");
    			return v;
    		} else
    			return null;
		}
    }

	// With no group given, the requester's group is looked up, and an unknown user gets an empty
	// vector. Root sees every message, and each alias is suffixed with " @recipient" when the
	// message was not for root.
	private Vector getMsgs(Long id, String group, String requestName) {
		Vector v = new Vector();
		if(group==null)
		try {
			UserTable userTable = manager.find(UserTable.class, requestName);
			if(userTable!=null)
				group = userTable.getGroupName();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(group==null) return v;
		long max = -1;
		if(id!=null)max=id.longValue();
		// Element 0 is the highest id, which the client passes back next time. Rows from index 1
		// are {server time, text, alias, sender, recipient}.
		v = ChatMng.getMsgs(max, "root".equals(group)?"root":group);
		for(int i=1; i<v.size(); i++) {
			Object[] obj = (Object[])v.get(i);
			String alias = (String)obj[2];
			if("root".equals(group)) {
				if(obj.length > 4 && !"root".equals(obj[4]))
					alias += " @"+obj[4];
			}
			v.set(i,htmlMsg(((Long)obj[0]).longValue(),(String)obj[1],alias,(String)obj[3],requestName));
		}
		return v;
	}
	
    @Override
    public Vector getMessages(Long id) {
    	return getMsgs(id, null, ServerHelper.getCallerName());
    }

    @Override
    public Vector getMessages(Long id, String ip) {
    	// The address is not used: controllers read as root with no requester, so no line is
    	// greyed.
    	return getMsgs(id, "root", null);
    }
 
	// convert to html
	private static String htmlMsg(long srvTime, String msg, String sndAlias, String sndName, String requestName){
		// The prefix is day/month hour:minute, zero-padded, in the default time zone, so 5 March
		// 9:07 gives 05/03 09:07. A null text prints NULL.
		StringBuffer sb = new StringBuffer("<font size=\"-1\">");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(srvTime);
		if(msg == null)msg = "NULL";
		int i = cal.get(Calendar.DAY_OF_MONTH);
		if(i<10) sb.append('0');
		sb.append(i).append('/');
		i = cal.get(Calendar.MONTH) + 1;
		if(i<10) sb.append('0');
		sb.append(i).append(' ');
		i = cal.get(Calendar.HOUR_OF_DAY);
		if(i<10) sb.append('0');
		sb.append(i).append(':');
		i = cal.get(Calendar.MINUTE);
		if(i<10) sb.append('0');
		sb.append(i).append("</font> <i>")
		.append(sndAlias.replaceAll("<","&lt;").replaceAll(">","&gt;"))
		.append("</i>: ");
		// Lines whose sender equals the requester are shown in grey.
		if(requestName!=null && requestName.equals(sndName))
			sb.append("<font color=\"#999999\">");
		sb.append(msg.replaceAll("<","&lt;").replaceAll(">","&gt;"));
		if(requestName!=null && requestName.equals(sndName))
			sb.append("</font>");
		sb.append("<br>\n");
		return sb.toString();
	}
    
	@Override public void setSessionContext(SessionContext sessionContext) { this.sessionContext = sessionContext;}
	@Override public void ejbActivate() {}
	@Override public void ejbRemove() {}
	@Override public void ejbPassivate() {}
	@Override public void ejbCreate() throws CreateException {}
	
	
}

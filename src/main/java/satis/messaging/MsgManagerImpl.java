/*
 * Acts as the registry of destinations by name, plus a map from client id to destination name.
 * Every per-client call resolves id, then destination name, then MsgDestinition, then consumer,
 * and reports a missing link as a disconnected client or ignores it. start creates a chat topic
 * and one topic per group returned by a JPA named query inside a user transaction. stop removes
 * all consumers and clears both maps and the message counter.
 */
package satis.messaging;

import EDU.oswego.cs.dl.util.concurrent.SynchronizedInt;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.transaction.UserTransaction;

import org.jboss.logging.Logger;

import satis.monitoringdata.GroupTable;

public class MsgManagerImpl implements MsgManager {
	Logger  log = Logger.getLogger(MsgManagerImpl.class);
	Map<String,MsgDestinition> destinitions = new ConcurrentHashMap<String, MsgDestinition>();

	Map<Integer,String> clients = new ConcurrentHashMap<Integer, String>();
	SynchronizedInt allMesage = new SynchronizedInt(0);
	public boolean isStarted = false;
	
	public void addMessage(String destinition,Message mes){
		MsgDestinition dest = destinitions.get(destinition);
		if(dest!=null)
		{
			// Counted once per publish, not once per consumer; messages for unknown destinations
			// are neither counted nor delivered.
			allMesage.increment();
			dest.addMessage(mes);
		}
	}
	
	public int getTopicCount(){
		return destinitions.size();
	}
	
	public String getTopicsName(){
		StringBuffer buffer = new StringBuffer();
		Iterator<String> it = destinitions.keySet().iterator();
		while(it.hasNext()){
			buffer.append(it.next());
			buffer.append('\n');
		}
		return buffer.toString();
	}
	
	public int getAllMessageCount(){
		return allMesage.get();
	}
	
	public int getClintCount(){
		return clients.size();
	}
	
	public int getAllWaitingMessagesCount(){
		int count = 0;
		Iterator<Map.Entry<String, MsgDestinition>> it = destinitions.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, MsgDestinition> e = it.next();
			MsgDestinition dest = e.getValue();
			count+=dest.getAllWaitingMessagesCount();
		}
		return count;
	} 
	
	public String printState(){
		String out = "All consumer:\n";
		Iterator<Map.Entry<String, MsgDestinition>> it = destinitions.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, MsgDestinition> e = it.next();
			MsgDestinition dest = e.getValue();
			out+=dest.printState();
		}
		return out;
	}
	 
	/**
	 * An existing name is left untouched, so its consumers and queues survive a repeated call.
	 */
	public void addDestinition(String destinition){
		if(destinitions.containsKey(destinition))
			return;
		MsgDestinition dest = new MsgDestinition(destinition,this);
		destinitions.put(destinition, dest);
	}

	public int addConsumer(String destinition, String userName) throws MessagingException{
		MsgDestinition dest = destinitions.get(destinition);
		if(dest==null)
			throw new MessagingException("Topic not exists");
		int clientID = dest.addConsumer(userName);
		// Records the destination so later calls that carry only the client id can find it.
		clients.put(clientID, destinition);
		return clientID;
	}

	public List<Message> getMessage(int clientID,long timeout) throws MessagingException{
		String dest = clients.get(clientID);
		if(dest==null)
			throw new MessagingException("Client disconneted");
		
		MsgDestinition msgDest = destinitions.get(dest);
		if(msgDest==null)
			throw new MessagingException("Client disconneted");
		
		return msgDest.getMessage(clientID,timeout);
	}

	public void returnMessage(int clientID,ObjectMessage mes){
		String dest = clients.get(clientID);
		if(dest==null)
			return;
		MsgDestinition msgDest = destinitions.get(dest);
		if(msgDest==null)
			return;
		msgDest.returnMessage(clientID,mes);
	}

	public void removeDestinition(String destinition) {
		MsgDestinition dest = destinitions.remove(destinition);
		if(dest==null)
			return ;
		// Drops every client id that belonged to the removed destination from the lookup map.
		Vector<Integer> clientsToRemove = dest.removeAllConsumer();
		for(int i=0;i<clientsToRemove.size();i++)
			clients.remove(clientsToRemove.get(i));
	}
	
	public void removeConsumer(int clientID){
		String dest = clients.get(clientID);
		if(dest==null)
			return;
		// Removed from clients before the consumer is stopped, so a concurrent getMessage by this
		// id fails with a MessagingException.
		clients.remove(clientID);
		MsgDestinition msgDest = destinitions.get(dest);
		if(msgDest==null)
			return;
		msgDest.removeConsumer(clientID);
	}

	@SuppressWarnings("unchecked")
	public void start(){
		// Added before any lookup, so the chat topic exists even if JNDI or the query fails.
		addDestinition("topic/ChatTopic");

		try {
			Context ctx = new InitialContext();
			EntityManager manager = null;
			try{
			      manager = (EntityManager)ctx.lookup("MonitoringDataManager");
			} catch(NamingException e) {
				// On failure, manager stays null and createNamedQuery below throws inside the
				// inner try, which rolls back the transaction.
				log.error(e);
			}
			
			UserTransaction tx = (UserTransaction)ctx.lookup("UserTransaction");
			tx.begin();
			try{
				// Получим все sensor group
				Query query = manager.createNamedQuery("GroupTable.getAllGroup");
				List<GroupTable> groupList = query.getResultList();
				for(int i = 0; i < groupList.size(); i++) {
					GroupTable table = groupList.get(i);
					// Each group named G becomes destination "topic/G".
					addDestinition("topic/"+table.getGroupName());			
				}
				tx.commit();
			}catch(Exception e){
				e.printStackTrace();
				tx.rollback();
			}
		} catch (Exception e) {
			// A failed UserTransaction lookup or rollback lands here and is only printed.
			e.printStackTrace();
		}		
		// Set even when loading groups failed, leaving only the destinations added so far.
		isStarted = true;
	}

	public void stop(){
		isStarted = false;
		Iterator<Map.Entry<String, MsgDestinition>> it = destinitions.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, MsgDestinition> e = it.next();
			MsgDestinition dest = e.getValue();
			// Stops each consumer's ping thread before the maps are cleared.
			dest.removeAllConsumer();
		}
		destinitions.clear();
		clients.clear();
		allMesage.set(0);
	}
	
	public boolean isStarted() {
		return isStarted ;
	}

	public void doPong(int clientID) {
		String dest = clients.get(clientID);
		if(dest==null)
			return;
		MsgDestinition msgDest = destinitions.get(dest);
		if(msgDest==null)
			return;
		msgDest.doPong(clientID);
	}
}

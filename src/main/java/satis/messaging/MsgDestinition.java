/*
 * Represents one named topic: it holds that topic's consumers keyed by client id and fans every
 * published message out to each consumer's queue. Client ids come from a static counter shared by
 * all instances, so they are unique across destinations within the process. Per-client calls look
 * the consumer up by id and delegate to it, and removal stops the consumer's ping thread.
 */
package satis.messaging;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class MsgDestinition {
	/**
	 * Shared by every destination; the first id handed out is 1.
	 */
	public static int clientid = 0;
	private static Object idSync = new Object();
	/**
	 * A concurrent map lets fan-out and the counting loops iterate while consumers are added or
	 * removed.
	 */
	Map<Integer,MsgConsumer> consumers = new ConcurrentHashMap<Integer, MsgConsumer>();
	private MsgManagerImpl manager;
	String distName;
	
	public MsgDestinition(String distName,MsgManagerImpl manager){
		this.manager = manager;
		this.distName = distName;
	}
	
	 
	public int addConsumer(String userName){
		int id = -1;
		// Pre-increment under a shared lock, so concurrent addConsumer calls never receive the
		// same id.
		synchronized (idSync) {
			id = ++clientid;
		}
		consumers.put(id, new MsgConsumer(id,manager,userName));
		return id;
	}
	 
	public void addMessage(Message message){
		Iterator<Map.Entry<Integer, MsgConsumer>> it = consumers.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<Integer, MsgConsumer> e = it.next();
			MsgConsumer consumer = e.getValue();
			// The same Message object is put into every consumer's queue.
			consumer.addMessage(message);
		}
	}
	
	public List<Message> getMessage(int clientID,long timeout) throws MessagingException{
		MsgConsumer msgCons = consumers.get(clientID);
		if(msgCons==null)
			throw new MessagingException("Client disconneted");
		return msgCons.getMessage(timeout);
	}

	 
	public void returnMessage(int clientID,ObjectMessage mes){
		MsgConsumer msgCons = consumers.get(clientID);
		if(msgCons==null)
			return;
		msgCons.returnMessage(mes);
	}
 
	public int getAllWaitingMessagesCount(){
		int count = 0;
		Iterator<Map.Entry<Integer, MsgConsumer>> it = consumers.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<Integer, MsgConsumer> e = it.next();
			MsgConsumer consumer = e.getValue();
			count+=consumer.getWaitingMessagesCount();
		}
		return count;
	}
	
	public String printState() {
		String out = distName+"\n";
		Iterator<Map.Entry<Integer, MsgConsumer>> it = consumers.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<Integer, MsgConsumer> e = it.next();
			MsgConsumer consumer = e.getValue();
			out+="\t"+consumer.printState();
			out+="\n";
		}
		return out;
	}

	public void removeConsumer(int clientID) {
		// Removed from the map before stopping, so new lookups by this id no longer find it.
		MsgConsumer cons = consumers.remove(clientID);
		if(cons!=null)
			cons.stop();
	}

	/**
	 * Returns the removed ids so the manager can drop them from its client-to-destination map.
	 */
	public Vector<Integer> removeAllConsumer() {
		Vector<Integer> clients = new Vector<Integer>();
		Iterator<Map.Entry<Integer, MsgConsumer>> it = consumers.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<Integer, MsgConsumer> e = it.next();
			clients.add(e.getKey());
			MsgConsumer consumer = e.getValue();
			consumer.stop();
		}
		consumers.clear();
		return clients;
	}

	public void doPong(int clientID) {
		MsgConsumer cons = consumers.get(clientID);
		if(cons!=null)
			cons.doPong();
	}
}

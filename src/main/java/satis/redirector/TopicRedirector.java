/*
 * Forwards event, spectrum, node and object messages to publish/subscribe topics named "topic/"
 * plus a group name, doing each send on a RedirectorExecuter thread so the caller does not wait.
 * sendMessage picks a handler by the message's type and finds target groups through the virtual
 * storage, while SendMessage targets one given group. Map messages are queued as tasks keyed by
 * the event's node id, so events for one node are published in order. start creates the executor
 * and must run before any send; stop shuts it down.
 */
package satis.redirector;

import java.util.Map;
import java.util.Vector;

import org.jboss.logging.Logger;

import satis.clientfe.Event;
import satis.clientfe.server.StatusManager;
import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.MessageNodes;
import satis.clienttree.ObjectMessage;
import satis.server.ServerHelper;
import satis.spectrum.sm.OperationalSpectrumEvent;
import satis.spectrum.sm.SpectrumEvent;

public class TopicRedirector implements TopicRedirectProxy {
	private static Logger log = Logger.getLogger(TopicRedirector.class);
	private int countRedirectedMessage; 
	private long redirectTime;	
	private boolean isStarted = false;
	private RedirectorExecuter executer = null;
	
	/**
	 * Resets the counters and creates the executor; until this runs the executer field is null and
	 * any send fails.
	 */
	public void start() {
		isStarted = true;
		countRedirectedMessage = 0;
		redirectTime =0L;
		executer = new RedirectorExecuter();
	}
	
	/**
	 * Queued tasks still run after shutdown, but further sends are rejected by the executor.
	 */
	public void stop() {
		isStarted = false;
		executer.shutdown();
	}
	
	public void sendMessage(Object message) {
		
		final Object finalMessage = message;
		
		// Only the MessageNodes branch returns, so a message matching several of these types is
		// queued once per match.
		if( message instanceof OperationalSpectrumEvent ) {
			
			executer.execute(new Runnable() {
				
				@Override
				public void run() {
					sendSpectrumEventMessage((OperationalSpectrumEvent)finalMessage);
				}
			});
		}
		
		if( message instanceof SpectrumEvent ) {
			
			executer.execute(new Runnable() {
				
				@Override
				public void run() {
					sendSpectrumEventMessage((SpectrumEvent)finalMessage);
				}
			});
		}
		
		if( message instanceof MessageNodes ) {
			
			executer.execute(new Runnable() {
				
				@Override
				public void run() {
					sendNodesMessage((MessageNodes)finalMessage);
				}
			});
			
			return;
		}
			
		if( message instanceof ObjectMessage ) {
			
			executer.execute(new Runnable() {
				
				@Override
				public void run() {
					sendObjectMessage((ObjectMessage)finalMessage);
				}
			});
		}
			
		if( message instanceof Map ) {
			// A map without an "event" entry makes getNodeID below throw in the caller's thread
			// before anything is queued; a missing "nodeChanged" is null and counts as false.
			final Event event = (Event)((Map)message).get("event");
			final Boolean nodeChanged = (Boolean)((Map)message).get("nodeChanged");
			
			// Keying the task by node id makes events for the same node run one at a time in
			// arrival order; a null node id runs unordered.
			executer.execute(new RedirectorTask(event.getNodeID(),new Runnable() {
				
				@Override
				public void run() {
					sendEventMessage(event, nodeChanged);
				}
			}));
		}
	}
	
	/**
	 * Sends to the single topic of the given group; only MessageNodes and ObjectMessage are
	 * handled, and any other type is ignored.
	 */
	public void SendMessage(Object message, String group) {
		
		final Object finalMessage = message;
		final String finalGroup = group; 
		
		if( message instanceof MessageNodes ) {
			
			executer.execute(new Runnable() {
				
				@Override
				public void run() {
					sendNodesMessage((MessageNodes)finalMessage, finalGroup);
				}
			});
			
			return;
		}
			
		if( message instanceof ObjectMessage ) {
			
			executer.execute(new Runnable() {
				
				@Override
				public void run() {
					sendObjectMessage((ObjectMessage)finalMessage, finalGroup);
				}
			});
			
			return;
		}
	}	
	
	/**
	 * Publishes at priority 4 to every group holding the analyzer from getSAID; a failure on one
	 * topic is logged and the loop moves to the next group.
	 */
	private void sendSpectrumEventMessage(OperationalSpectrumEvent message) {
		
		VirtualStorageProxy virtual = ServerHelper.getVirtualStorage();
		Long analyzerid = message.getSAID();
		
		Vector<String> groups = virtual.getGroupsForObject(analyzerid);
		if( groups == null)
			return;
		
		// One sender is reused for all groups: each pass sets it up for a topic and stops it after
		// sending.
		MessageSender sender = new MessageSender();
		
		for(int i = 0; i < groups.size(); i++) {
			String topic = "topic/"+groups.get(i);
			int priority = 4;

			try {
				sender.setupPubSub(topic);
				sender.sendAsync(message, topic, priority, message.getSender());
				sender.stop();
			}
			catch (Exception e) {
				log.error("can't event spectrum message");
			}
		}
	}

	/**
	 * Same as the operational variant, but groups are looked up by the event's getTID.
	 */
	private void sendSpectrumEventMessage(SpectrumEvent message) {
		
		VirtualStorageProxy virtual = ServerHelper.getVirtualStorage();
		
		Vector<String> groups = virtual.getGroupsForObject(message.getTID());
		if( groups == null)
			return;
		
		MessageSender sender = new MessageSender();
		
		for(int i = 0; i < groups.size(); i++) {
			String topic = "topic/"+groups.get(i);
			int priority = 4;

			try {
				sender.setupPubSub(topic);
				sender.sendAsync(message, topic, priority, message.getSender());
				sender.stop();
			}
			catch (Exception e) {
				log.error("can't event spectrum message");
			}
		}
	}
	
	
	/**
	 * The node name is copied into the logical name before publishing. Alarms go out at priority
	 * 9, other events at 4.
	 */
	private void sendEventMessage(Event event, Boolean nodeChanged) {
		
		event.setLogicalName(event.getNodeName());
		VirtualStorageProxy virtual = ServerHelper.getVirtualStorage();
		Vector<String> groups = virtual.getGroupsForObject(event.getNodeID());
		if( groups != null) {
		
			System.out.println("REDIRECTOR> send event: "+event.getNodeID() +", severity="+event.getSeverity() + ", msg="+event.getMessage()+", node changed="+nodeChanged);
			
			MessageSender sender = new MessageSender();
			
			for(int i = 0; i < groups.size(); i++) {
				String topic = "topic/"+groups.get(i);

				int priority = 4;
				if( event.isAlarm() ) {
					priority = 9;
				}
				try {
					try {
						sender.setupPubSub(topic);
						sender.sendAsync(event, topic, priority, event.getSender());
					} finally {
						sender.stop();
					}
				}
				catch (Exception e) {
					log.error("can't event message");
				}
			}
		}
		
		// send severity update message
		if( nodeChanged != null && nodeChanged ) {
			// Runs even when the node has no groups; a failure here is printed and does not affect
			// sends already made.
			try {
				StatusManager statusManager = (StatusManager)ServerHelper.getBean("StatusManager");
				statusManager.updateChildSeverityForObjectParent(event.getNodeID());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Sends to one group's topic at priority 4 without consulting the virtual storage.
	 */
	private void sendNodesMessage(MessageNodes message, String group) {
		
		MessageSender sender = new MessageSender();
		
		String topic = "topic/"+group;

		try {
			sender.setupPubSub(topic);	
			sender.sendAsync(message, topic, 4, message.getSender());
			sender.stop();
		}
		catch (Exception e) {
			log.error("can't send Root message to root topic");
		}
	}
	
	private void sendObjectMessage(ObjectMessage message, String group) {
		
		MessageSender sender = new MessageSender();
		
		String topic = "topic/"+group;

		try {
			sender.setupPubSub(topic);
			sender.sendAsync(message, topic, 4, message.getSender());
			sender.stop();
		}
		catch (Exception e) {
			log.error("can't send Root message to root topic");
		}
		
		// Runs whether or not the send succeeded, asking StatusManager to update severities for
		// the object's parent.
		try {
			StatusManager statusManager = (StatusManager)ServerHelper.getBean("StatusManager");
			statusManager.updateChildSeverityForObjectParent(message.getObjectID());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Type 2 goes to every group; any other type only to groups holding the object. Returns
	 * without sending when no virtual storage is available or no group holds the object.
	 */
	private void sendObjectMessage(ObjectMessage message) {
		

		VirtualStorageProxy proxy = ServerHelper.getVirtualStorage();
		if(proxy == null) return;
		Vector<String> groupForUpdate = null;
		if(message.getMessageType() == 2 ) {
			// this message type goes to all groups
			groupForUpdate = proxy.allGrous();
		} else {
			groupForUpdate = proxy.getGroupsForObject(message.getObjectID());
			if(groupForUpdate == null) return;
		}
		MessageSender sender = new MessageSender();
		for(int i = 0; i < groupForUpdate.size(); i++) {
			String group = groupForUpdate.get(i);
			String topic = "topic/"+group;
			try {
				sender.setupPubSub(topic);
				sender.sendAsync(message, topic, 4, message.getSender());
				sender.stop();
			}
			catch (Exception e) {
				log.error("can't send Root message to root topic");
			}
		}
		
		// The parent severity update runs after the loop even if every send failed.
		try {
			StatusManager statusManager = (StatusManager)ServerHelper.getBean("StatusManager");
			statusManager.updateChildSeverityForObjectParent(message.getObjectID());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Works like the broadcast sendObjectMessage, but groups are found by logical id and no
	 * severity update follows.
	 */
	private void sendNodesMessage(MessageNodes message) {
		
		VirtualStorageProxy proxy = ServerHelper.getVirtualStorage();
		if(proxy == null) return;
		Vector<String> groupForUpdate = null;
		
		if(message.getMessageType() == 2 ) {
				// this message type goes to all groups
				groupForUpdate = proxy.allGrous();
		} else {
			groupForUpdate = proxy.getGroupsForLogicalObject(message.getLogicalID());
			if(groupForUpdate == null) return;	
		}
		MessageSender sender = new MessageSender();
		for(int i = 0; i < groupForUpdate.size(); i++) {
			String group = groupForUpdate.get(i);
			String topic = "topic/"+group;
			try {
				sender.setupPubSub(topic);
				sender.sendAsync(message, topic, 4, message.getSender());
				sender.stop();
			}
			catch (Exception e) {
				log.error("can't send Root message to root topic");
			}
		}
	}
	
	
	public int getCountRedirectedMessage() {
		return countRedirectedMessage;
	}

	public void setCountRedirectedMessage(int countRedirectedMessage) {
		this.countRedirectedMessage = countRedirectedMessage;
	}
	
	public boolean isStarted() {
		return isStarted;
	}

	public void setStarted(boolean isStarted) {
		this.isStarted = isStarted;
	}
	
	/**
	 * Average time per redirected message, 0 when none were counted; integer division drops the
	 * remainder, so a total of 1000 over 3 messages gives 333.
	 */
	public long getRedirectTime() {
		if(countRedirectedMessage == 0) return 0L;
		return redirectTime/countRedirectedMessage;
	}
}

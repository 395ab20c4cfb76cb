/*
 * Keeps one client's pending messages in a priority queue and runs a background thread that, every
 * two minutes, enqueues a ping and shuts the consumer down once more than two pings go unanswered.
 * Producers call addMessage under the read lock, and getMessage drains up to 99 queued messages or
 * waits up to the given timeout for one. Shutdown (stop or the ping thread) takes the write lock,
 * enqueues one ExceptionMessage per blocked reader so each wakes and throws, and nulls the queue.
 * After that, isStarted is false, so addMessage drops messages and getMessage returns null.
 */
package satis.messaging;

import EDU.oswego.cs.dl.util.concurrent.SynchronizedInt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jboss.logging.Logger;

public class MsgConsumer implements Runnable{
	static Logger log = Logger.getLogger(MsgConsumer.class);
	long lastClientTime = System.currentTimeMillis(); 
	ReentrantReadWriteLock lock;
	boolean isStarted = false;
	int id;
	PriorityBlockingQueue<Message> queue = null;
	/**
	 * Number of getMessage calls between their increment and decrement; prepareToStop enqueues
	 * that many exception messages so every blocked poll wakes.
	 */
	SynchronizedInt countOfWaitingThreads = new SynchronizedInt(0);
	/**
	 * 120000 ms between ping rounds.
	 */
	private long pingPeriod = 1000*60*2;
	Thread thread;
	/**
	 * Pings sent since the last doPong; run shuts the consumer down once this exceeds 2 at a
	 * wakeup.
	 */
	private SynchronizedInt pingCount;
	private MsgManagerImpl manager;
	private String userName;
	int returnCount;
	
	public int getWaitingMessagesCount(){
		// Reads the field once because prepareToStop may set it to null concurrently; a null queue
		// reports 0.
		PriorityBlockingQueue<Message> q = queue;
		if(q!=null)
			return q.size();
		else
			return 0;
	}
	
	public String printState(){
		String out = "\n";
		out+=id;
		out+=" user="+userName;
		out+=" waiting="+getWaitingMessagesCount();
		out+=" not response="+pingCount.get();
		out+=" return count="+returnCount;
		return out;
	}
	
	public MsgConsumer(int id,MsgManagerImpl manager,String userName){
		this.id = id;
		this.userName = userName;
		queue = new PriorityBlockingQueue<Message>(65, new MessageComparator());
		pingCount = new SynchronizedInt(0); 
		this.manager = manager;
		lock = new ReentrantReadWriteLock();
		// The ping thread starts inside the constructor, so pinging begins as soon as the consumer
		// exists.
		thread = new Thread(this,"Client messaginf queue "+id);
		isStarted  = true;
		thread.start();
	}
	
	public void addMessage(Message mes){
		// The read lock lets many producers add at once but excludes prepareToStop's write-locked
		// section, so no put runs while the queue is being nulled.
		lock.readLock().lock();
		try{
			if( !isStarted ) return ;
			queue.put(mes);
		}finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * An exception message found while polling is stored here and also thrown at once; the next
	 * call takes it from here and throws it again without polling.
	 */
	Message errorMessage = null;
	public List<Message> getMessage(long timeout) throws MessagingException {
		PriorityBlockingQueue<Message> q;
		lock.readLock().lock();
		try{
			if( !isStarted ) return null;
			// Later polls use this captured queue even if prepareToStop nulls the field, so they
			// still receive the exception messages added to it.
			q = queue;
		}finally {
			lock.readLock().unlock();
		}
		try{
			Message mes = null;
			ArrayList<Message> ms = new ArrayList<Message>();
			boolean error = false;
			countOfWaitingThreads.increment();
			if(errorMessage==null){
				// Takes up to 99 already queued messages without blocking, stopping early at an
				// empty queue or an exception message.
				for(int count = 0;count<99;count++){
					mes = q.poll();
					if(mes==null) break;
					if(mes instanceof ExceptionMessage){
						error = true;
						errorMessage = mes;
						break;
					}
					ms.add(mes);
				}
				// Blocks only when nothing was immediately available: with an empty queue and a
				// timeout of 5000, it waits up to 5 s and returns an empty list if nothing
				// arrives.
				if(ms.size()==0 && !error){
					mes = q.poll(timeout,TimeUnit.MILLISECONDS);
					if(mes!=null){
						if(mes instanceof ExceptionMessage){
							error = true;
							errorMessage = mes;
						}else
							ms.add(mes);
					}
				}
			}else {
				mes = errorMessage;
				errorMessage = null;
				ms.add(mes);
			}
			countOfWaitingThreads.decrement();
			// mes is the last message taken; if it is an exception message, the collected batch is
			// dropped and a MessagingException is thrown instead.
			if(mes instanceof ExceptionMessage)
				throw new MessagingException(((ExceptionMessage) mes).getException().getMessage());
			else
				return ms;
		} catch (InterruptedException e) {
			throw new MessagingException(e.getMessage());
		}
	}

	public void returnMessage(Message mes){
		returnCount++;
		mes.setPriority(11);
		addMessage(mes);
	}
	
	public void stop(){
		if(log.isDebugEnabled())
			log.debug("Remove consumer internal");
		isStarted = false;
		try{
			// The interrupt ends run's timed wait; join waits for the ping thread to exit before
			// the queue is torn down.
			thread.interrupt();
			thread.join();
		}catch(Exception e){
		}
		prepareToStop();
	}
	
	private void prepareToStop() {
		if(log.isDebugEnabled())
			log.debug("Prepare close all consumer");
		isStarted = false;
		// Waits for in-progress addMessage and getMessage read sections to leave.
		lock.writeLock().lock();
		try{
			int count = countOfWaitingThreads.get();
			// With two readers blocked in getMessage, two exception messages are queued, and each
			// wakes one reader, which then throws.
			for(int i=0;i<count;i++){
				queue.add(new ExceptionMessage(null, new MessagingException("Client disconected"),"prepare to stop method"));
			}
			countOfWaitingThreads.set(0);
			queue = null;
		}finally{
			lock.writeLock().unlock();
		}
		
	}

	public void doPong() {
		 if(log.isDebugEnabled())
			 log.debug("Do pong "+id);
		 pingCount.set(0);
	}
	 
	public void run() {
		while(isStarted && !Thread.currentThread().isInterrupted()){
			// A fresh local monitor that nothing notifies, so the wait acts as an interruptible
			// sleep of pingPeriod.
			Object waiter = new Object();
			synchronized (waiter) {
				try {
					waiter.wait(pingPeriod);
				} catch (InterruptedException e) {
					if(log.isDebugEnabled())
						log.debug("Cunsumer thread is iterrapted");
					return;
				}
			}
			// Greater than 2 means three pings with no doPong between them: pings at minutes 2, 4
			// and 6 are followed by a check at minute 8 that sees 3.
			if(pingCount.get()>2){
				if(log.isDebugEnabled())
					log.debug("Cunsumer not response sfter 3 ping");
				isStarted = false;
				prepareToStop();
				manager.removeConsumer(id);
				return;
			}
			if(log.isDebugEnabled())
				log.debug("Do ping "+id);
			// The ping travels through the normal queue to the client, which answers through
			// doPong to reset the count.
			addMessage(new PingMessage("MsgConsumer"));
			pingCount.increment();
		}
		
	}
	
}

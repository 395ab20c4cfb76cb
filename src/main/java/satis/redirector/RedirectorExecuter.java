/*
 * Runs submitted work on a thread pool, and runs RedirectorTask instances that share a non-null id
 * one after another, in submission order. Each such task stores a new latch under its id and waits
 * on the latch of the task queued before it.
 */
package satis.redirector;

import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RedirectorExecuter extends ThreadPoolExecutor {
	Hashtable<Object, CountDownLatch> block = new Hashtable<Object, CountDownLatch>();
	
	public RedirectorExecuter() {
		// Because the queue is unbounded, the pool never grows past its ten core threads.
		super(10, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	public void execute(Runnable command) {
		if( !(command instanceof RedirectorTask) ) {
			super.execute(command);
			return;
		}
		
		RedirectorTask task = (RedirectorTask)command;
		final Object id = task.getId();
		
		if( id == null ) {
			super.execute(command);
			return;
		}
		
		final Runnable coreTask = command;
		CountDownLatch prevLock = null;
		final CountDownLatch curLock;
		
		// tasks with the same id run one after another
		synchronized(block) {
			prevLock = block.get(id);
			curLock = new CountDownLatch(1);
			block.put(id, curLock);
		}
				
		final CountDownLatch prevLock1 = prevLock;
		
		super.execute(
			new Runnable() {
				@Override
				public void run() {
					if( prevLock1 != null ) {
						try {
							prevLock1.await();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					try {
						coreTask.run();
					} finally {
						curLock.countDown();

						synchronized(block) {
							// Only the last task queued for this id removes the entry, so a later
							// task's latch is kept.
							if( curLock.equals(block.get(id)) ) {
								block.remove(id);
							}
						}
					}
				}
			});
	}
}

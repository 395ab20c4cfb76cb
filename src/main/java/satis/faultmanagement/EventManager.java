/*
 * Routes event batches to one EventThread per ip:port and poll data to a single EventPollThread,
 * and reports their load as an HTML table. start must run before stop, addPollData,
 * addPollDataNoWaite and showLoadStats, because it creates pollThread, which they use. Event
 * threads are created on the first batch for an address and kept in eventThreads, which every
 * access locks. Each batch is sorted newest first before hand-off, and a static block checks that
 * sort at class load.
 */
package satis.faultmanagement;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class EventManager implements EventManagerMBean {

	/**
	 * Keys are "ip:port" strings and values are EventThread.
	 */
	private Hashtable eventThreads = new Hashtable();
	private EventPollThread pollThread = null;
	private boolean isMaster = false;
	/**
	 * Set at construction; showLoadStats measures uptime from here.
	 */
	private long startTime = System.currentTimeMillis();
	/**
	 * Running totals of items handed in, shown in the load report.
	 */
	private long eventCount = 0;
	private long pollCount = 0;

	public EventManager() {

	}

	public void start() {
		System.out.println("EventManager: starting...");		
		isMaster = true;
		EventProducer p = EventProducer.getEventProducer();
		p.start();
		pollThread = new EventPollThread();
		pollThread.start();
		System.out.println("EventManager: started");
	}

	public void stop() {
		isMaster = false;
		// Requires a prior start, which creates pollThread.
		pollThread.stop();
		synchronized(eventThreads) {
			for(Iterator<EventThread> th = eventThreads.values().iterator(); th.hasNext(); ) {
				EventThread t = th.next();
				t.stop();
			}
		}
		EventProducer p = EventProducer.getEventProducer();
		p.stop();
	}




	public Vector getExceptions(String ip) {
		if(ip == null || ip.length() == 0) return null;
		EventThread et;
		Vector v = null;
		synchronized(eventThreads) {
			et =(EventThread) eventThreads.get(ip);
			if(et != null) v = et.vex;
		}
		return v;
	}

	@Deprecated
	public boolean limitEvents(String ip, int port, Vector events) {
		// Passes timeout 0, so the call returns right after queueing without waiting.
		return addLimitedEvents(ip, port, events, false, 0);
	}

	@Deprecated
	public boolean addEvents(String ip, int port, Vector events) {
		return addLimitedEvents(ip, port, events, true, 0);
	}

	public boolean limitEvents(String ip, int port, Vector events, long timeout) {
		// A negative timeout becomes Long.MAX_VALUE, an effectively unbounded wait; 0 returns
		// without waiting.
		return addLimitedEvents(ip, port, events, false, (timeout < 0) ? Long.MAX_VALUE : timeout);
	}

	public boolean addEvents(String ip, int port, Vector events, long timeout) {
		return addLimitedEvents(ip, port, events, true, (timeout < 0) ? Long.MAX_VALUE : timeout);
	}

	/**
	 * Returns the poll thread's controller so the caller can wait on it; null input returns null.
	 */
	public OperationController addPollData(Vector polls, boolean high) {
		if(polls == null) return null;
		pollCount+=polls.size();
		return pollThread.addPollData(polls, high);
	}

	public void addPollDataNoWaite(Vector polls, boolean high) {
		if(polls == null) return;
		pollCount+=polls.size();
		pollThread.addPollData(polls,high);
	}

	// A timeout below 1 means no waiting
	private boolean addLimitedEvents(String ip,int port, Vector events, boolean unlim, long timeout) {
		// A null ip or a null or empty batch is refused with false and nothing is queued.
		if(ip == null || events == null || events.size() < 1) return false;
		boolean noNeed2wait=false;
		boolean isOK = true;
		if (timeout<1) noNeed2wait=true;
		synchronized(this) { eventCount += events.size(); }
		// Sorts in place, so the caller's Vector itself is reordered newest first.
		quickSort(events,0,events.size()-1);
		OperationController cdh = null;
		String ad = new StringBuilder(ip).append(":").append(port).toString();
		synchronized(eventThreads) {
			EventThread et =(EventThread) eventThreads.get(ad);
			// Lookup, creation, start and put happen under one lock, so two callers for the same
			// address cannot start two threads.
			if(et == null) {
				et = new EventThread(ip,port);
				et.start();
				eventThreads.put(ad, et);
			}
			cdh = et.addEvents(events,unlim,false);
		}

		if (noNeed2wait) return true;

		if(cdh != null) {
			try {
				// Waits at most timeout ms; an interrupt ends the wait early and the outcome is
				// read anyway.
				cdh.await(timeout,TimeUnit.MILLISECONDS);
			}catch (InterruptedException ie) {}
			isOK = cdh.isSucceeded();
			// An unsuccessful controller is stopped and false is returned.
			if (!isOK) cdh.stop(); 
		}
		return isOK;

	}

	public String showLoadStats() {
		StringBuffer stats = new StringBuffer(4096);
		stats.append("<html><body><table><thead bgcolor=\"#D0DAFF\" style=\"font:bold\"><tr><td>Address</td><td>buffer</td><td>exceptions</td><td>max buffer</td><td>run time</td><td>total events</td><td>events/second</td></tr></thead>");
		synchronized(eventThreads) {
			String ip;
			for(Enumeration en = eventThreads.keys(); en.hasMoreElements(); ) {
				ip = (String) en.nextElement();
				stats.append("<tr><td>").append(ip).append("&nbsp;&nbsp;&nbsp;&nbsp;</td><td>");
				EventThread et =(EventThread) eventThreads.get(ip);
				stats.append(et.vec.size()).append("</td><td>").append(et.vex.size()).append("</td><td>").append(et.max).append("</td><td>");	
				// Run times above 9999 ms print in whole seconds, e.g. 12345 ms shows as 12s.
				if(et.runTime > 9999) {
					stats.append(et.runTime/1000).append("s</td><td>");
				}else {
					stats.append(et.runTime).append("ms</td><td>");
				}
				stats.append(et.eventCount);
				if(et.runTime > 0) {
					// Rate is count*1000/runTime, e.g. 500 events in 2000 ms gives 250; a zero run
					// time prints N/A instead of dividing by zero.
					stats.append("</td><td>").append(et.eventCount*1000/et.runTime);
				} else {
					stats.append("</td><td>N/A");
				}
				stats.append("</td></tr>");
			}
		}
		stats.append("<tr></tr><tr><td><b>PollData<b>&nbsp;&nbsp;&nbsp;&nbsp;</td><td>");
		stats.append(pollThread.queue.size()).append("</td><td>").append(pollThread.exCnt).append('/').append(pollThread.vexCnt).append("</td><td>").append(pollThread.max).append("</td><td>");	
		if(pollThread.runTime > 9999) {
			stats.append(pollThread.runTime/1000).append("s</td><td>");
		}else {
			stats.append(pollThread.runTime).append("ms</td><td>");
		}
		stats.append(pollThread.pollCount);
		if(pollThread.runTime > 0) {
			stats.append("</td><td>").append(pollThread.pollCount*1000/pollThread.runTime);
		} else {
			stats.append("</td><td>N/A");
		}
		stats.append("</td></tr>");
		
		if(pollThread.lastExeption != null) {
			stats.append("<tr></tr><tr><td><b>PollData Last Exception<b>&nbsp;&nbsp;&nbsp;&nbsp;</td><td>");
			stats.append(pollThread.lastExeption.toString()).append("</td><td>").append(pollThread.stateBeforeException).append("</td></tr>");
		}
		
		stats.append("</table><br/><br/>");

		long time = System.currentTimeMillis() - startTime;
		// Splits uptime, e.g. 90061000 ms gives 1 day, 1 hour, 1 minute.
		long days = time / (1000 * 60 * 60 * 24);
		long hh = (time % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
		long mm = (time % (1000 * 60 * 60)) / (1000 * 60);
		stats.append("Total event count is ").append(eventCount).append("<br/>Total poll data count is ").append(pollCount).append("<br/>\nRun time = ").append(days).append(" days ").append(hh).append(" hours ").append(mm).append(" minutes");
		stats.append("<br/>Event Producer Info:").append(EventProducer.getEventProducer().getStatistics());
		stats.append("</body></html>");
		return stats.toString();
	}

	public boolean getMaster() {
		return isMaster;
	}

	static {
		// Sorts 33 events with random times and prints a warning if any time is greater than the
		// one before it, meaning the descending order failed.
		Vector v = new Vector();
		java.util.Random rnd = new java.util.Random();
		for(int i = 0; i < 33; i++) {
			v.add(new PreEvent(null,0,new Long(rnd.nextLong()),"","",true,null,"",null,""));
		}
		quickSort(v,0, v.size()-1);
		for(int i = 1; i < 33; i++) {
			if(((PreEvent)v.get(i)).time > ((PreEvent)v.get(i-1)).time) {
				System.out.println(">>EventManager<< WARNING SORTING DOESNOT WORK");
			}
		}
	}

	// Vector events - is sorted according to time - descending order - first is newest
	private static int partition(Vector a, int lb, int ub ){
		int   i,j;
		// The middle element is the pivot; it is moved out so that lb holds another element and
		// scanning starts at lb+1.
		int   p = lb + ((ub-lb)>>1);
		
		PreEvent pivot = (PreEvent)a.get(p);
		a.set(p,a.get(lb));
		i = lb+1;
		j = ub;
		PreEvent t;
		// i advances past elements newer than the pivot and j retreats past older ones; equal
		// times stop both scans and are swapped across.
		while( true ) {
			while ( (i<j) && ordered(pivot.time,((PreEvent)a.get(i)).time)) ++i;
			while ( (j>=i) && ordered(((PreEvent)a.get(j)).time, pivot.time)) --j;

			if( i>=j ) {
				break;
			} else {
				t = (PreEvent)a.get(i);
				a.set(i,a.get(j));
				a.set(j,t);
				--j; ++i;
			}
		}
		// The pivot lands at j with newer elements left of it and older ones right, and j is
		// returned as its final index.
		a.set(lb,a.get(j));
		a.set(j,pivot);
		return j;
	}

	private static void quickSort(Vector a, int lb, int ub ){
		int m;
		while (lb < ub) {
			// Ranges of 13 or fewer elements go to insertion sort.
			if( ub-lb <= 12 ) {
				insertSort(a,lb,ub);
				return;
			}else{
				m = partition(a,lb,ub);
				// Recurses into the smaller side and loops on the larger, keeping recursion depth
				// logarithmic.
				if(m-lb <= ub-m){
					quickSort(a,lb,m-1);
					lb=m+1;
				}else{
					quickSort(a,m+1,ub);	
					ub=m-1;
				}
			}
		}
	}


	private static void insertSort(Vector a, int lb, int ub) {
		PreEvent t;
		int i,j;
		for( i=lb+1; i<=ub; i++ ) {
			t = (PreEvent)a.get(i);
			j=i-1;
			// Shifts right each earlier element older than t; equal times stay in place, so their
			// relative order is kept.
			while( (j>=lb) && ordered(((PreEvent)a.get(j)).time, t.time)) {
				a.set(j+1,a.get(j));
				j--;
			}
			a.set(j+1,t);
		}
	}


	/**
	 * Strictly older-than test; sorting moves elements for which it is true behind newer ones.
	 */
	private static boolean ordered(long t1, long t2) {
		if (t1<t2) return true;
		return false;
	}

}

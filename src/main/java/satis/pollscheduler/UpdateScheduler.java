/*
 * Keeps controller update requests in two UpdateThread queues and moves a controller whose update
 * failed from the good queue into the bad one. add2update retimes a controller in whichever queue
 * already holds it, otherwise it enqueues it in the good queue. The good queue pings a controller
 * before posting to it; the bad queue posts without pinging. UpdateThread reports failures back
 * through contraIsBad. A separate loop in run walks a timetable of due times, posts to each due
 * controller, retries failures five minutes later, and limits failure log entries through
 * lastSpam.
 */
package satis.pollscheduler;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import satis.util.Logger;

public class UpdateScheduler implements UpdatePostProcessor {

	/**
	 * silentMode suppresses stack traces and silentCindy suppresses per-request console lines;
	 * UpdateThread reads both flags as well.
	 */
	static boolean silentMode = true ;
	static boolean silentCindy = false ;

	private boolean active = false ;
	/**
	 * Maps a node ID to the epoch-millisecond time at which run should next post to it.
	 */
	private Hashtable<Long, Long> timetable ;
	/**
	 * Maps a node ID to the time an su02 failure was last logged for it, so such entries appear at
	 * most once per TIME_SPAM.
	 */
	private Hashtable<Long, Long> lastSpam ;
	/**
	 * 300000 ms is the five-minute retry delay; TIME_SPAM below is 4*60*60000 = 14,400,000 ms, or
	 * four hours.
	 */
	static final long TIME2WAIT = 300000L ;
	static final long TIME2SLEEP = 1000L ;
	static final long TIME_SPAM = 4*60*60000L ;
	/**
	 * The earliest due time in timetable, recomputed after each pass of run. Long.MAX_VALUE, used
	 * when the timetable is empty, keeps run sleeping.
	 */
	private long minimumTime = Long.MAX_VALUE ;
	private UpdateThread thread4bad ;
	private UpdateThread thread4good ;
	
	PollStarterMBean pollStarter = null ;
	
	protected UpdateScheduler(PollStarterMBean poll) {
		timetable = new Hashtable<Long, Long>(9) ;
		lastSpam = new Hashtable<Long, Long>(9) ;
		pollStarter = poll ;
		thread4bad = new UpdateThread(this, true, poll) ;
		thread4good = new UpdateThread(this, false, poll) ;
	} //end of constructor

	/**
	 * A rightNow time of 0 is already past, so the entry is due at once; otherwise it is due now
	 * plus 300000 ms. An entry already in either queue is only retimed, so a controller is never
	 * added to the good queue while one of the queues holds it.
	 */
	protected void add2update(Long id, boolean rightNow) {
		long time = rightNow ? 0L : System.currentTimeMillis() + TIME2WAIT ;
		if (!thread4bad.updateTime(id, time)) {
			if (!thread4good.updateTime(id, time)) {
				thread4good.addContra(new Contra2update(id, time)) ;
			}
		}
		if (! silentCindy)
			sysOut("Controller " + id + " added with time " + time);
	}

	/**
	 * UpdateThread calls this after a failed update of a controller that was still queued; the
	 * entry moves, with its retry time, into the bad queue.
	 */
	@Override
	public void contraIsBad(Contra2update c2u) {
		thread4bad.addContra(c2u) ;
	}

	/**
	 * Null is rejected because 0 is the wildcard that empties both queues.
	 */
	protected void stopUpdatingContra(Long id) {
		if (id==null)
			throw new RuntimeException("Set 0 to remove all controllers from update scheduler") ;
		if (id==0L) {
			thread4bad.removeAllContras() ;
			thread4good.removeAllContras() ;
		} else {
			thread4bad.removeContra(id) ;
			thread4good.removeContra(id) ;
		}
	}

	protected int getBadCount() {
		return (thread4bad.vec.size());
	}

	protected int getGoodCount() {
		return (thread4good.vec.size());
	}

	protected String showUpdateSchedule() {
		StringBuffer sb = new StringBuffer(1111) ;
		sb.append("Bad controllers in schdule:\n") ;
		sb.append(thread4bad.getSchedule()) ;
		sb.append("\nGood controllers in schdule:\n") ;
		sb.append(thread4good.getSchedule()) ;
		return (sb.toString()) ;
	}

	/**
	 * Posts hi=hello to the controller's cindy.pl and returns true only when the reply starts with
	 * [OK]. A single read fills at most 8 bytes, and the bytes are prepended from the last one
	 * backwards, so a read returning -1 or 0 leaves resu empty, which counts as a failure.
	 */
	private boolean doPost(ContraParams cps) {
		HttpURLConnection http = null ;
		String cindy = "hi=hello" ;
		String resu = "" ;
		try {
			URL u = new URL("http://" + cps.getIP() + ":" + cps.getPort() + "/cgi-bin/cindy.pl") ;
			http = (HttpURLConnection) u.openConnection() ;
			http.setRequestMethod("POST") ;
			http.setDoOutput(true) ;
			OutputStream os = http.getOutputStream() ;
			os.write(cindy.getBytes()) ;
			os.flush() ;
			http.connect() ;
			InputStream is = http.getInputStream() ;
			byte[] res = new byte[8] ;
			int num = is.read(res) ;
			is.close() ;
			while (num-- > 0)
				resu = (char)res[num] + resu ;
			if (!silentCindy)
				sysOut("Cindy at " + cps.getIP() + ":" + cps.getPort() + " said : " + resu) ;
			http.disconnect() ;
		}
		catch (Exception ex) {
			if (http != null)
				http.disconnect() ;
			if (!silentMode)
				ex.printStackTrace() ;
		}
		if (resu.startsWith("[OK]")) {
			try {
				lastSpam.remove(cps.getNodeID()) ;
				Logger.log("su01", null, cps.getNodeID()) ;
			} catch (Exception ex) { ex.printStackTrace(); }
			return (true) ;
		}
		try {
			// su02 is logged only when no earlier failure is recorded or the last one is over four
			// hours old; a failure three hours after the last log stays silent. When such a repeat
			// log fires for an inactive controller, that controller is dropped from the timetable.
			Long lastSent = lastSpam.get(cps.getNodeID()) ;
			if ((lastSent==null) || (System.currentTimeMillis()-lastSent>TIME_SPAM)) {
				lastSpam.put(cps.getNodeID(), System.currentTimeMillis()) ;
				Logger.log("su02", null, cps.getNodeID()) ;
				if ((lastSent!=null)&&(!cps.isActive())) {
					try {
						timetable.remove(cps.getNodeID()) ;
						lastSpam.remove(cps.getNodeID()) ;
						Logger.log("su03", null, cps.getNodeID()) ;
					} catch (Exception ex) {}
				}
			}
		} catch (Exception ex) {}
		return (false) ;
	}

	public void run() {
		if (!silentMode)
			sysOut("Started") ;
		while (active) {
			long time = System.currentTimeMillis() ;
			if (time < minimumTime) {
				try { Thread.sleep(TIME2SLEEP) ; } catch (InterruptedException e) {}
				continue ;
			}
			// The keys are copied to an array first, so entries can be removed or rescheduled
			// inside the loop.
			Object[] ids = timetable.keySet().toArray() ;
			for (int i = 0; i < ids.length; i++) {
				Long value = timetable.get(ids[i]) ;
				if ((value!=null)&&(value<=time)) {
					ContraParams cps = null ;
					try {
						cps = pollStarter.getContraParams((Long)ids[i]) ;
					} catch (Exception ex) {
						ex.printStackTrace() ;
						sysOut("Exception while getting ContraParams for " + ids[i]) ;
						// The new due time is the old due time plus five minutes, not now plus
						// five minutes.
						timetable.put((Long)ids[i], value + TIME2WAIT) ;
						continue ;
					}
					// A controller with no parameters is dropped from the timetable and logged as
					// su03.
					if (cps == null)
						try {
							timetable.remove(ids[i]) ;
                            lastSpam.remove(ids[i]) ;
                            Logger.log("su03", null, (Long)ids[i]) ;
                        } catch (Exception ex) {}
					else {
						if (doPost(cps)) {
							timetable.remove(ids[i]) ;
							lastSpam.remove(cps.getNodeID()) ;
						} else {
							timetable.put((Long)ids[i], value + TIME2WAIT) ;
							if (!silentCindy)
								sysOut("Cindy from " + cps.getName() + " (" + cps.getIP() + ":" + cps.getPort() + ") didn't say [OK]") ;
						}
					}
				}
			}
			// With the timetable empty this stays Long.MAX_VALUE, and the loop then wakes every
			// second only to sleep again.
			minimumTime = Long.MAX_VALUE ;
			ids = timetable.keySet().toArray() ;
			for (int i = 0; i < ids.length; i++) {
				Long value = timetable.get(ids[i]) ;
				if ((value!=null)&&(value<minimumTime))
					minimumTime = value ;
			}
		}
		sysOut("Done.") ;
	}

	/**
	 * Empties both queues and clears active, so run leaves its loop after its current pass or
	 * sleep.
	 */
	protected void stopMeNow() {
		thread4bad.removeAllContras() ;
		thread4good.removeAllContras() ;
		active = false ;
	}

	private void sysOut(String text) {
		System.out.println(">>UpdateScheduler<< " + text) ;
	}

}

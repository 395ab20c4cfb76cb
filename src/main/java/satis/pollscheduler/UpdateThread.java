/*
 * Runs one queue of scheduled controller updates on a daemon worker thread that starts on demand.
 * The queue vec is kept sorted by descending due time, so its last element is the next one due,
 * and minTime caches that time for the sleep test in run. addContra, updateTime and removeContra
 * change the queue under the vec lock. run takes the last element, posts to the controller outside
 * the lock, removes the entry, and on failure hands it to the UpdatePostProcessor. Static helpers
 * ping a host, send the update POST and transliterate names for getSchedule.
 */
package satis.pollscheduler;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.management.ObjectName;

import satis.server.ClusterHelper;
import satis.util.Logger;

public class UpdateThread implements Runnable {

	/**
	 * Once the queue holds this many entries, addContra rejects new ones.
	 */
	private static int VECTOR_LIMIT = 1000 ;
	
	protected Vector<Contra2update> vec ;
	/**
	 * maxVec, runTime, maxCycly and minCycle are statistics: the largest queue size seen, the
	 * total time spent in update cycles, and the longest and shortest cycle.
	 */
	protected long maxVec = 0 ;
	protected long runTime = 0 ;
	protected long maxCycly = 0 ;
	protected long minCycle = Long.MAX_VALUE ;
	/**
	 * updateTime only ever lowers this value, so after an entry is moved later it can be earlier
	 * than the real next due time; run corrects it when it finds the last element not yet due.
	 */
	protected long minTime = Long.MAX_VALUE ;
	/**
	 * Set when addContra starts a worker and cleared by hasWork when the queue is empty; both
	 * happen under the vec lock, so a later addContra starts a fresh worker.
	 */
	private boolean active = false ;
	private boolean ignorePing = true ;
	private UpdatePostProcessor upp ;

	PollStarterMBean pollStarter = null ;
	
	protected UpdateThread(UpdatePostProcessor upp, boolean ignorePing, PollStarterMBean pollStarter) {
		vec = new Vector<Contra2update>() ;
		if (upp == null)
			throw new NullPointerException("UpdatePostProcessor can not be NULL") ;
		this.pollStarter = pollStarter ;
		this.upp = upp ;
		this.ignorePing = ignorePing ;
	} //end of constructor

	/**
	 * Lists each entry as its due time to the minute and its node ID, followed by IP, port and
	 * transliterated name when PollStarter returns parameters. A failed lookup only shortens that
	 * line. The vec lock is held throughout, so queue changes wait for the listing to finish.
	 */
	protected String getSchedule() {
		StringBuffer sb = new StringBuffer(888) ;
		ContraParams cps ;
		Contra2update c2u ;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm") ;
		synchronized (vec) {
			for (int i = 0; i < vec.size(); i++) {
				c2u = vec.get(i) ;
				sb.append(sdf.format(new Date(c2u.time))).append("\t").append(c2u.nodeID) ;
				try {
					cps = (ContraParams) ClusterHelper.invoke(new ObjectName("satis.poll:service=PollStarter"), "getContraParams", new Object[]{new Long(c2u.nodeID)}, new String[]{"java.lang.Long"}) ;
					if (cps != null)
						sb.append("\t").append(cps.getIP()).append(":").append(cps.getPort()).append("\t").append(translitR2E(cps.getName())) ;
				} catch (Exception ex) {}
				sb.append("\n") ;
			}
		}
		return (sb.length()>0 ? sb.toString() : "nothing\n") ;
	}

	protected void removeAllContras() {
		synchronized (vec) {
			vec.clear() ;
			minTime = Long.MAX_VALUE ;
		}
	}

	/**
	 * Lowercases the string, then maps Cyrillic letters to Latin letters; for example "Щука"
	 * becomes "shchuka". The hard sign becomes a double quote, the soft sign a backquote, and
	 * other characters are left as they are.
	 */
	public static String translitR2E(String str) {
		return str.toLowerCase().replaceAll("а","a").replaceAll("б","b").replaceAll("в","v").replaceAll("г","g").replaceAll("д","d").replaceAll("е","e").replaceAll("ё","yo").replaceAll("ж","zh").replaceAll("з","z")
			.replaceAll("и","i").replaceAll("й","y").replaceAll("к","k").replaceAll("л","l").replaceAll("м","m").replaceAll("н","n").replaceAll("о","o").replaceAll("п","p").replaceAll("р","r").replaceAll("с","s")
			.replaceAll("т","t").replaceAll("у","u").replaceAll("ф","f").replaceAll("х","kh").replaceAll("ц","ts").replaceAll("ч","ch").replaceAll("ш","sh").replaceAll("щ","shch").replaceAll("ъ","\"").replaceAll("ы","y")
			.replaceAll("ь","`").replaceAll("э","e").replaceAll("ю","yu").replaceAll("я","ya");
	}

	/**
	 * Removes the first entry for the node and returns whether one was found. minTime is then
	 * reset from the new last element.
	 */
	protected boolean removeContra(long node) {
		boolean ret = false ;
		synchronized (vec) {
			for (int i = 0; i < vec.size(); i++) {
				if (vec.get(i).nodeID == node) {
					vec.remove(i) ;
					ret = true ;
					break ;
				}
			}
			minTime = vec.size()>0 ? vec.lastElement().time : Long.MAX_VALUE ;
		}
		return (ret) ;
	}

	/**
	 * Returns false when the node is not queued, which add2update uses to try the other queue. A
	 * matching entry is taken out and reinserted before the first element whose time is not later,
	 * which keeps the descending order; equal times go in front.
	 */
	protected boolean updateTime(long node, long time) {
		Contra2update c2u ;
		boolean ret = false ;
		synchronized (vec) {
			for (int j = 0; j < vec.size(); j++) {
				if (vec.get(j).nodeID == node) {
					c2u = vec.remove(j) ;
					c2u.time = time ;
					int i = 0 ;
					for (i = 0; i < vec.size(); i++) {
						if (c2u.time >= vec.get(i).time) {
							vec.insertElementAt(c2u, i) ;
							break ;
						}
					}
					if (i==vec.size())
						vec.add(c2u) ;
					if (c2u.time < minTime)
						minTime = c2u.time ;
					ret = true ;
					break ;
				}
			}
		}
		return (ret) ;
	}

	/**
	 * Returns null on success and a message when the queue is full. Any existing entry for the
	 * node is removed first, so a node is queued at most once.
	 */
	protected String addContra(Contra2update c2u) {
		removeContra(c2u.nodeID) ;
		synchronized (vec) {
			if (vec.size()>=VECTOR_LIMIT)
				return ("Oops! Too many updates scheduled already.") ;
			int i = 0 ;
			for (i = 0; i < vec.size(); i++) {
				if (vec.get(i).time <= c2u.time) {
					vec.insertElementAt(c2u, i) ;
					break ;
				}
			}
			if (i==vec.size())
				vec.add(c2u) ;
			if (c2u.time < minTime)
				minTime = c2u.time ;
			if (vec.size()>maxVec)
				maxVec=vec.size() ;
			// The worker runs as a daemon thread, so it does not keep the JVM alive.
			if (!active) {
				active = true ;
				Thread thr = new Thread(this, "Controller updater thread") ;
				thr.setDaemon(true) ;
				thr.start() ;
			}
			return (null) ;
		}
	}

	/**
	 * Runs the system ping with -c n and waits for it to finish, then scans one read of up to 888
	 * bytes of its output. A reply line containing "bytes from" counts as reachable; any exception
	 * returns false.
	 */
	public static boolean doPing(String ip, int n) {
		try {
			Process p = new ProcessBuilder("ping", ip, "-c", String.valueOf(n)).redirectErrorStream(true).start() ;
			p.waitFor() ;
			byte[] buf = new byte[888] ;
			p.getInputStream().read(buf) ;

		    try {p.getInputStream().close();} catch (Exception e) {}
		    try {p.getOutputStream().close();} catch (Exception e) {}
		    try {p.getErrorStream().close();} catch (Exception e) {}
		    try {p.destroy();} catch (Exception e) {}
		    p = null ;
            String output = new String(buf) ;
			if ((output != null) && (output.indexOf("bytes from") > 0))
				return (true) ;
			return (false) ;
		}
		catch (Exception ex) {
			return (false) ;
		}
	}

	/**
	 * Sends the same hi=hello POST as UpdateScheduler.doPost, reads up to 8 bytes, and disconnects
	 * in finally even when the request failed.
	 */
	public static boolean doUpdateRequest(String ipWithPort, boolean silent) {
		HttpURLConnection http = null ;
		String cindy = "hi=hello" ;
		String resu = "" ;
		try {
			URL u = new URL("http://" + ipWithPort + "/cgi-bin/cindy.pl") ;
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
			while (num-- > 0)
				resu = (char)res[num] + resu ;
			is.close() ;
		}
		catch (Exception ex) {
			if (!silent)
				ex.printStackTrace() ;
		} finally {
			try {
				if (http != null)
					http.disconnect() ;
			} catch (Exception e) {
				if (!silent)
					e.printStackTrace() ;
			}
		}
		return (resu.startsWith("[OK]")) ;
	}

	/**
	 * Returns true only when the controller answers [OK]. A failed ping returns false and leaves
	 * c2u.time unchanged, so the entry is still due when the bad queue receives it.
	 */
	private boolean performUpdate(Contra2update c2u) {
		boolean isOK = false ;
		try {
			ContraParams cps = pollStarter.getContraParams(c2u.nodeID) ;
			// The entry removes itself here, so run's later removeContra returns false and the
			// entry is not passed on as bad.
			if (cps == null) {
				System.out.println("Update Thread: can't get cont4roller parameter for" + c2u.nodeID ) ;
				try {
					removeContra(c2u.nodeID) ;
                    Logger.log("su03", null, new Long(c2u.nodeID)) ;
                } catch (Exception ex) {
    				if (!UpdateScheduler.silentMode)
    					ex.printStackTrace() ;
                }
			} else if (ignorePing || doPing(cps.getIP(), 1)) {
				String ipAddress = cps.getIP() + ":" + cps.getPort() ;
				isOK = doUpdateRequest(ipAddress, UpdateScheduler.silentMode) ;
				if (!isOK) {
					// The retry time is set before run hands the entry on, so it is due five
					// minutes later in the bad queue.
					c2u.time = System.currentTimeMillis() + UpdateScheduler.TIME2WAIT ;
				}
				if (! UpdateScheduler.silentCindy)
					sysOut("Cindy at " + ipAddress + (isOK ? " said OK" : " didn't say OK")) ;
				if (isOK) {
					// Resetting lastSpam to 0 makes the next failure log su02 at once, because now
					// minus 0 exceeds four hours.
					c2u.lastSpam = 0 ;
					Logger.log("su01", null, cps.getNodeID()) ;
				} else {
					if (System.currentTimeMillis() - c2u.lastSpam > UpdateScheduler.TIME_SPAM) {
						c2u.lastSpam = System.currentTimeMillis() ;
						Logger.log("su02", null, cps.getNodeID()) ;
					}
				}
			} // else --> nothing happens
		}
		catch (Exception ex) {
			if (!UpdateScheduler.silentMode)
				ex.printStackTrace() ;
		}
		return (isOK) ;
	}

	/**
	 * Clears active under the same lock that addContra checks, so the worker exits only when no
	 * entry is waiting.
	 */
	private boolean hasWork() {
		synchronized (vec) {
			if (vec.size() != 0)
				return (true) ;
			active = false ;
			return (false) ;
		}
	}

	@Override
	public void run() {
		long start ;
		long cycleTime ;
		while (hasWork()) { // event loop
			start = System.currentTimeMillis() ;
			if (minTime > start) {
				// Each sleep lasts at most 100 ms, so an earlier entry added meanwhile is picked
				// up quickly; with minTime 250 ms away the thread sleeps 100 ms and checks again.
				try { long dif = (minTime-start) ; Thread.sleep(100L<dif ? 100L : dif) ; } catch (Exception e) {}
				continue ;
			}
			Contra2update c2u ;
			synchronized (vec) {
				if (vec.size() == 0)
					continue ;
				c2u = vec.lastElement() ;
				if (c2u.time > start) {
					minTime = c2u.time ;
					continue ;
				}
			}
			// The network work happens outside the vec lock, so adds and removals are not blocked
			// during a slow request.
			boolean isOK = performUpdate(c2u) ;
			// Only an entry that was still queued and failed is forwarded; a successful entry, or
			// one already removed, is simply dropped.
			if (removeContra(c2u.nodeID)&&(!isOK)) {
				upp.contraIsBad(c2u) ;
			}
			cycleTime = System.currentTimeMillis() - start ;
			if (maxCycly < cycleTime)
				maxCycly = cycleTime ;
			if (minCycle > cycleTime)
				minCycle = cycleTime ;
			runTime += cycleTime ;
		} // end of event loop
	} // end of run()

	private static void sysOut(String text) {
		System.out.println(">>UpdateThread<< " + text) ;
	}

}

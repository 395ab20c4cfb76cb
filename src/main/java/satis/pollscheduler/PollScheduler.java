/*
 * Keeps one Poller per controller node and drives them on a background thread. Each pass of run()
 * reloads PollConf.xml when its reload period has passed, then syncs the pollers table with the
 * controller rows (ObjectTable rows of Types PK 2) inside a user transaction. It then walks the
 * table calling startPolling(), sleeping between calls so requests spread evenly across
 * pollInterval. The pollers Hashtable is shared with callers on other threads (status, silence,
 * single-controller refresh), so loops work on a snapshot of its keys and skip ids that have
 * vanished. The active and pause flags are checked between steps to stop or hold the loop.
 */
package satis.pollscheduler;

import java.io.File;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import satis.monitoringdata.ObjectTable;
import satis.monitoringdata.SystemConf;
import satis.monitoringdata.Types;
import satis.server.ServerHelper;

public class PollScheduler implements Runnable {
	private static int TYPE2PK = 2; //PK for Controllers in Types table

	/**
	 * Keyed by node id; the sync and restart steps add, replace or remove entries while other
	 * threads read it.
	 */
	private Hashtable<Long, Poller> pollers = new Hashtable<Long, Poller>();
	/**
	 * Volatile because stopMeNow() and pause are set from other threads and checked between poller
	 * steps.
	 */
	protected volatile boolean active = true;
	protected volatile boolean pause = false;
	/**
	 * silentMode mutes this scheduler's own progress logs; silentPoll is the silent value given to
	 * pollers created later.
	 */
	protected boolean silentMode = true;
	protected boolean silentPoll = true;

	/**
	 * Both in milliseconds; updateParams() overwrites them from PollConf.xml values given in
	 * seconds. lastReloaded starting at 0 forces a reload on the first cycle.
	 */
	private long pollInterval = 180000;
	private long RELOADXML = 7200000;
	private long lastReloaded = 0;

	private long droppedCnt = 0;
	private String lastDroppedLog = "";

	protected void stopMeNow(){
		active = false;
		pause = false;
	}

	/**
	 * A null or unknown id gets a message followed by the step log of the most recently dropped
	 * poller.
	 */
	protected String showPollerErrors(Long id){
		if(id != null){
			Poller poller = pollers.get(id);
			if(poller != null) return poller.getErrorLogs();
		}
		return new StringBuilder("No poller with id ").append(id).append(lastDroppedLog).toString();
	}

	protected String showPollerSteps(boolean simple){
		StringBuffer sb = new StringBuffer(4096);
		// Works on a copy of the keys; a poller removed meanwhile returns null and is skipped.
		Object[] IDs = pollers.keySet().toArray();
		for(int i=0;i<IDs.length;i++){
			Poller poller = pollers.get(IDs[i]);
			if(poller != null){
				sb.append("Poller ").append(poller.nodeID).append(" (")
				.append(poller.ip).append(":").append(poller.port).append(")  \"")
				.append(UpdateThread.translitR2E(poller.name))
				.append("\" is ").append(poller.active? "active" : "not active");
				if(poller.newErrors() > 0) sb.append(" !!! ").append(poller.newErrors())
					.append(" new of ").append(poller.getErrorLogs()).append(" error(s) !!!");
				sb.append(poller.getStepDescr(simple)).append("\n").append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * A node of 0 means all pollers and also sets silentPoll, so pollers added later inherit it;
	 * any other node touches only that poller and is ignored if unknown.
	 */
	protected void pollShutUp(long node, boolean on){
		if(node != 0){
			Poller p = pollers.get(new Long(node));
			if(p != null) p.silent = on;
			return;
		}//all pollers...
		silentPoll = on;
		Enumeration<Poller> en = pollers.elements();
		while(en.hasMoreElements()){//update all known pollers
			en.nextElement().silent = on;
		}
	}

	public void run() {
		pollers.clear();//just to be clean while starting
		long counter = 0;
		while(active){
			counter++;
			// lastReloaded changes only on a successful parse, so a failing PollConf.xml is
			// retried every cycle.
			if(lastReloaded + RELOADXML < System.currentTimeMillis()) updateParams();
			try{
				findNewControllers();//update pollers
			}catch(Exception e){
				e.printStackTrace();
			}
			if(pause) doPause();
			// With no controllers the loop waits 30 s and syncs again, which also keeps the
			// division below from seeing zero.
			if(pollers.size() == 0){
				if(!silentMode) sysOut(new StringBuilder("Cycle ").append(counter).append(" empty").toString());
				try{
					Thread.sleep(30000);//short sleep if there are no controllers
				}catch(InterruptedException ie){
				}
				if(pause) doPause();
				continue;
			}
			Object[] IDs = pollers.keySet().toArray();
			if(!silentMode) sysOut(new StringBuilder("Cycle ").append(counter).append(" for ").append(IDs.length).append(" messages").toString());
			// For example 180000 ms over 4 pollers gives 45000 ms between start calls, so each
			// poller is started about once per pollInterval.
			long toSleep = pollInterval/IDs.length;//how long must we sleep to have equal intervals between requests
			boolean restarted = false;//a dead poller is restarted only once in a row
			for(int i=0;i<IDs.length;i++){
				Poller poller = pollers.get(IDs[i]);
				if(poller != null){
					long started = poller.startPolling();
					if(!silentMode) sysOut(new StringBuilder("Poller.startPoll() returned ").append(started).toString());
					// -1 means the poller is dead: a copy built from it replaces it under the same
					// id, the old one is marked inactive, and i-- makes the next step start the
					// copy without sleeping. If the copy also returns -1, restarted sends it to
					// the else branch, which sleeps and moves on.
					if(started == -1 && !restarted){
						sysOut(new StringBuilder("Poller ").append(poller.ip).append(":").append(poller.port).append(" is dead, restarting...").toString());
						Poller newPol = new Poller(poller);
						poller.active = false;//don't use it anymore
						pollers.put((Long)IDs[i], newPol);
						droppedCnt++;
						lastDroppedLog = new StringBuilder("\n\nDropped poller #").append(droppedCnt).append(" ").append(poller.name).append("(").append(poller.ip).append("), steps:\n").append(poller.getStepDescr(false)).toString();
						i--;//retry the same time with the same ID for a new poller
						restarted = true;
					}
					else{
						if(started < 0) sysOut(new StringBuilder("It's time to poll ").append(poller.ip).append(":").append(poller.port).append(" but no reply for ").append(timeString(System.currentTimeMillis() + started)).toString());
						restarted = false;
						try{
							Thread.sleep(toSleep);
						}catch(InterruptedException ie){
							if(!silentMode) sysOut("Someone woke me up!");
						}
						if(pause) doPause();
						// Checked after each sleep, so a stop takes effect within about one
						// toSleep interval.
						if(!active) break;
					}
				}
			}//for
		}//while(active)
		stopMeNow();
		if(!silentMode) sysOut("Done.");
	}//run

	private void updateParams(){
		try{
			// Reads serverHome/clientconf/PollConf.xml; a missing file is only logged, and the
			// build below then throws into the catch.
			String filePath = new StringBuilder(String.valueOf(ServerHelper.getServerHome())).append("/clientconf/PollConf.xml").toString();
	        File pollConfFile = new File(filePath);
	    	if(!pollConfFile.exists()) sysOut("file PollConf does not exist");
	        SAXBuilder builder = new SAXBuilder();
	        // External entities are turned off so the parser does not fetch them.
	        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        Document xml = builder.build(pollConfFile);

	        if(xml.getRootElement() == null){
	        	sysOut("no root");
	        	return;
	        }
	        Element el = xml.getRootElement().getChild("params");
	        if(el == null){
	        	sysOut("no tag \"params\" in PollConf.xml");
	        	return;
	        }
	        List chi = el.getChildren("parameter");
	        if(chi == null){
	        	sysOut("no tag \"parameter\" in tag \"params\" in PollConf.xml");
	        	return;
	        }
	        // Each value is in seconds. A missing attribute or a non-numeric value throws and ends
	        // the loop; values set before it stay, and lastReloaded is not updated.
	        Iterator<?> it = chi.iterator();
	        while(it.hasNext()){
	        	Element e = (Element)it.next();
	        	String n = e.getAttributeValue("name");
	        	String v = e.getAttributeValue("value");
	        	if(n.equals("pollInterval")){
	        		// For example value 60 gives 60000 ms, which is below 77444, so 77333 is used;
	        		// 180 gives 180000.
	        		pollInterval = 1000l*Long.parseLong(v);
	        		if(pollInterval < 77444) pollInterval = 77333;//do not allow a very low value
	        	}else if(n.equals("RELOADXML")){
	        		// Values under 999444 ms are replaced with 999777.
	        		RELOADXML = 1000l*Long.parseLong(v);
	        		if(RELOADXML < 999444) RELOADXML = 999777;
	        	}
	        }
	        lastReloaded = System.currentTimeMillis();
		}catch(Exception ex){
			sysOut("Exception while parsing PollConf.xml");
			ex.printStackTrace();
		}
	}//updateParams

	/**
	 * Examples: 300 gives "300ms", 2345 gives "2.3s" (tenths truncated), 7000 gives "7s".
	 */
	private String timeString(long time){
		if(time < 500) return new StringBuilder(String.valueOf(time)).append("ms").toString();
		if(time < 5000) return new StringBuilder(String.valueOf(time/1000)).append(".").append(time%1000/100).append("s").toString();
		return new StringBuilder(String.valueOf(time/1000)).append("s").toString();
	}

	private void sysOut(String text){
		System.out.println(new StringBuilder(">>PollScheduler<< ").append(text).toString());
	}

	/**
	 * Refreshes one controller from the database, adding its poller if the row exists and its
	 * model is TYPE2PK. The result only says whether a poller with that id exists afterwards,
	 * which also holds for a poller kept from earlier when the lookup fails.
	 */
	protected boolean updatePoller(Long id){
		UserTransaction ut = null;
		boolean need2commit = true;
		try{
			ut = ServerHelper.getUserTransaction();
			// This method begins and commits only when no transaction is active; otherwise it runs
			// inside the caller's transaction.
			if(ut.getStatus() == Status.STATUS_NO_TRANSACTION) ut.begin();
			else need2commit = false;
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			EntityManager manager = ServerHelper.getPersistanceManager();
		    ObjectTable ot = manager.find(ObjectTable.class, id);
		    if(ot != null && ot.getModel() == TYPE2PK) updatePoller(ot);
		}catch(Exception ex){
			sysOut(new StringBuilder("Exception in updatePoller with id ").append(id).toString());
			ex.printStackTrace();
		}
		try{
			// Commits only a transaction begun in this method.
			if(need2commit) ut.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
		return pollers.containsKey(id);
	}

	/**
	 * Returns null for an unknown id; otherwise a snapshot of the poller's current fields.
	 */
	public ContraParams getContraParams(Long id){
		Poller p = pollers.get(id);
		if(p == null) return null;
		return new ContraParams(id, p.ip, p.port, p.name, p.active);
	}

	//sync pollers with the controllers from db
	private void findNewControllers(){
		// Runs the whole sync in one transaction; if it can't begin, the pollers stay untouched
		// this cycle.
		UserTransaction ut = null;
		try{
			ut = ServerHelper.getUserTransaction();
			ut.begin();
		}catch(Exception e){
			e.printStackTrace();
			return;
		}
		Set<ObjectTable> sot = null;
		HashSet<Long> nodeIDs = new HashSet<Long>();
		try{
			EntityManager manager = ServerHelper.getPersistanceManager();
		    Types t = manager.find(Types.class, TYPE2PK);//find type with PK = 2
		    sot = t.getObjectsForModel();
		}catch(Exception ex){
			sysOut("Exception in findNewControllers()");
			ex.printStackTrace();
		}
		// With no controller set (lookup failed or returned null), every poller is deactivated but
		// kept, so a later successful sync can reactivate it.
		if(sot == null){
			Enumeration<Poller> en = pollers.elements();
			while(en.hasMoreElements()) en.nextElement().active = false;
			try{
				ut.commit();
			}catch(Exception e){
				e.printStackTrace();
			}
			return;
		}
		// Any failure while updating rolls back and skips the removal step, so no poller is
		// dropped after a partial read.
		try{
			Iterator<ObjectTable> itot = sot.iterator();
			while(itot.hasNext()){
				ObjectTable n = itot.next();
				nodeIDs.add(n.getNodeID());
				updatePoller(n);
			}
		}catch(Exception e1){
			e1.printStackTrace();
			try{
				ut.rollback();
			}catch(Exception e2){
				e2.printStackTrace();
			}
			return;
		}
		// Pollers whose id is missing from the database set are removed; run() skips their ids on
		// its next get().
		Enumeration<Long> en = pollers.keys();//check for absent
		while(en.hasMoreElements()){
			Long conID = en.nextElement();
			if(!nodeIDs.contains(conID)){
				Poller pol = pollers.remove(conID);
				sysOut(new StringBuilder("Update: removing ").append(pol.name).append(" ip=").append(pol.ip).append(":").append(pol.port).toString());
			}
		}
		try{
			ut.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
	}//findNewControllers()

	/**
	 * Creates the poller on first sight with the current silentPoll, then copies the name, the
	 * active flag and the Address, HTTPPort, Attempts and PingCounter settings. A row without
	 * SystemConf leaves the poller inactive; a bad single value is logged and the other settings
	 * still apply.
	 */
	private void updatePoller(ObjectTable n){
		//it's necessary to be called inside of a transaction context (for EJB transaction)
		Poller poller = pollers.get(n.getNodeID());
		if(poller == null){//nodeID is unique
			sysOut(new StringBuilder("Update: adding ").append(n.getName()).toString());
			poller = new Poller(n.getNodeID());
			poller.silent = silentPoll;
			pollers.put(n.getNodeID(), poller);
		}//else - we update existing poller
		poller.name = n.getName();
		if(n.getActive() != 0) poller.active = false;//not active if nonzero
		else poller.active = true;
		Set<SystemConf> ssc = null;
		try{
			ssc = n.getSystemConf();
		}catch(RuntimeException e){
			e.printStackTrace();
		}
		if(ssc == null){
			poller.active = false;
			return;
		}
		Iterator<SystemConf> itsc = ssc.iterator();
		while(itsc.hasNext()){
			try{
				SystemConf sc = itsc.next();
				if(sc.getName().equals("Address")) poller.ip = sc.getValue();
				else if(sc.getName().equals("HTTPPort")) poller.port = Integer.parseInt(sc.getValue());
				else if(sc.getName().equals("Attempts")) poller.attempts = Integer.parseInt(sc.getValue());
				else if(sc.getName().equals("PingCounter")) poller.pingCounter = Integer.parseInt(sc.getValue());
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}//updatePoller(ObjectTable n)

	/**
	 * Sleeps in 60 ms steps until pause is cleared (stopMeNow() clears it); "Paused" is logged on
	 * the first check and then every 999 steps.
	 */
	private void doPause(){
		int c=0;
		while(pause){
			if(c%999==0 && !silentMode) sysOut("Paused");
			c++;
			try{
				Thread.sleep(60);
			}catch(InterruptedException ex){
				if(!silentMode) sysOut("Sleep during pause was interrupted");
			}
		}
	}
}//PollScheduler

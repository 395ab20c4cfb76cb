/*
 * Turns one incoming status report for a monitored object or polling parameter into event and
 * alarm records plus client notifications. startCreater runs createEvent inside a user
 * transaction, and createEvent chains getObject, getStates, findTeleport, normilizeInfo and
 * findLastAlarm through shared instance fields before choosing to write a plain event, open,
 * refresh or close an alarm. Database writes are only queued in the EventDBTask; after commit the
 * task goes to the EventProducer, and on success the generated id is copied into the client event,
 * virtual storage is updated and messages are published. sendAlarm raises SNMP traps and emails as
 * a side effect while alarms open or close, so each instance handles exactly one report.
 */
package satis.faultmanagement;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.transaction.UserTransaction;

import org.jboss.logging.Logger;

import satis.clientfe.Event;
import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.LogicalNodesConf;
import satis.clienttree.ObjectMessage;
import satis.data.DimensionHelper;
import satis.data.DimensionValue;
import satis.locale.LCL;
import satis.monitoringdata.Alarms;
import satis.monitoringdata.AlarmsPK;
import satis.monitoringdata.Events;
import satis.monitoringdata.MonitoringConstants;
import satis.monitoringdata.ObjectTable;
import satis.monitoringdata.PollingParam;
import satis.monitoringdata.States;
import satis.redirector.TopicRedirectProxy;
import satis.server.ServerHelper;
import satis.xmlconf.Datas;
import satis.xmlconf.Parameter;
import satis.xmlconf.XMLSystemConf;

/**
 * Each step stores its result in the fields below and later steps read them, so the methods depend
 * on the call order inside createEvent.
 */
public class EventCreater {
	private static Logger log=Logger.getLogger(EventCreater.class);
	/**
	 * Id of either an ObjectTable row or a PollingParam row; getObject replaces it with the owning
	 * object's id when it names a parameter.
	 */
	Long nodeId;
	/**
	 * Rewritten during processing: getObject sets -999 for parameter reports, getStates turns
	 * -1011 into -1010 and sets 0 for log or unmatched reports; it is part of the alarm key in
	 * findLastAlarm.
	 */
	int nodeStatus;
	Long time;
	String sender;
	String fromIP;
	String message;
	/**
	 * A true value makes the resulting severity -1, which the decision table in createEvent treats
	 * as the closing case.
	 */
	boolean clear;
	/**
	 * Optional override for the looked-up state's alarm flag; null keeps the stored value, and
	 * isLong below works the same way.
	 */
	Boolean setIsAlarm;
	/**
	 * Poll value; the string "NULL" is turned into null in normilizeInfo before it is used in
	 * messages.
	 */
	String pV;
	/**
	 * When null, findTeleport looks the location up and falls back to 0 and "root".
	 */
	Long locationId;
	String locationName;
	boolean coldStart;
	Boolean isLong;
	Boolean isLog = false;
	String category=null;
	
	long startTime,curTime,lastTime;
	StringBuffer timeMsg=new StringBuffer(10*1024);
	
	/**
	 * Set by getStates or normilizeInfo to write only a plain event and skip alarm handling;
	 * ignoreEvent additionally suppresses that event.
	 */
	boolean justCreateTheEvent = false;
	boolean ignoreEvent = false;
	EntityManager pmanager = null;
	ObjectTable object = null;
	PollingParam param = null;
	States state = null;
	Alarms alarm = null;
	Integer parStat = null;
	/**
	 * Event for the newly written row, later given its id in startCreater; eveClose and batchClose
	 * hold events announced as closed, and all three are published in sendEventToClient.
	 */
	Event eve = null;
	Event eveClose = null;
	List<Event> batchClose = null;
	/**
	 * Set in getStates: true for a -1010 report, false for -1011.
	 */
	boolean active=false;

	/**
	 * Collects the rows to insert, update or close and the object state change; startCreater reads
	 * it after the transaction commits.
	 */
	EventDBTask task=new EventDBTask();

	/**
	 * Only stores the report; no lookup happens until startCreater or createEvent runs.
	 */
	public EventCreater(Long nodeID, int nodeStatus, Long time, String sender, String fromIP, String message, boolean clear, Boolean setIsAlarm, String pV, Long locationId, String locationName, boolean coldStart, Boolean isLong, Boolean isLog, String category) {
		this.nodeId = nodeID;
		this.nodeStatus = nodeStatus;
		this.time = time;
		this.sender = sender;
		this.fromIP = fromIP;
		this.message = message;
		this.clear = clear;
		this.setIsAlarm = setIsAlarm;
		this.pV = pV;
		this.locationId = locationId;
		this.locationName = locationName;
		this.coldStart = coldStart;
		this.isLong = isLong;
		this.isLog = isLog;
		this.category = category;
	}

	/**
	 * Returns createEvent's result (-3 when no entity manager), 0 when nothing was queued, the
	 * generated id on success, or the producer's result on failure with 0 mapped to -3.
	 */
	public long startCreater() throws Exception
	{
		enter("startCreater");
		UserTransaction tx=null;
		long res=0;
		try{
		// A failure to obtain the transaction is rethrown before any database work.
		tx = ServerHelper.getUserTransaction();
		} 
		catch(Exception ex){
			exit("startCreater","can't get tx");
			ex.printStackTrace();
			throw ex;
		}
		try{
			// createEvent's finds and queries share this transaction, while the queued writes run
			// later through the EventProducer.
			tx.begin();
			res=createEvent();
			tx.commit();
		}
		catch(Exception e){
			log.error("error prepare event "+e.getMessage());
			e.printStackTrace();
			try{
				log.error("rollback transaction");
				tx.rollback();
			}
			catch(Exception e1){
				e1.printStackTrace();
			}
			// The original exception is rethrown after rollback, so the task is never submitted.
			throw e;
		}
		
		if(res==0)
		{
			// createEvent can return 0 with an empty task, for example when the id matched nothing
			// or the event was ignored; then nothing is submitted or published.
			if(task.toCloseAlarm!=null||task.toInserEvent!=null)
			{
				try {
					OperationController cl = EventProducer.getEventProducer().addNewTask(task);
					// Blocks until the producer has run the task.
					cl.await();
					if(cl.isSucceeded())
					{
						if(task.toCloseAlarm!=null)
							res=task.toCloseAlarm.getId();
						if(task.toInserEvent!=null)
						{
							// Checked after the close id, so when both are queued the result is
							// the inserted event's id; only that id goes into eve, whose id is
							// null when built.
							res=task.toInserEvent.getId();
							eve.setID(res);
						}
						// если удалось - то посылаем событие и обновляем виртуальную память
						updateVirtualStorage();
						sendEventToClient();
					}
					else{
						log.info("cl is not Succeeded");
						eveClose=null;
						eve=null;
						// A failed task must not look like success, so a 0 result from the
						// controller is reported as -3.
						if(cl.getOperationRes()==0)
							res=-3;
						else
							res=cl.getOperationRes();
					}
				} 
				catch(Exception e){
					e.printStackTrace();
					eveClose=null;
					eve=null;
					res=-3;
				}
			}
		}
		exit("startCreater");
		return res;
	}

	@SuppressWarnings("unchecked")
	private void sendEventToClient(){
		enter("sendEventToClient");
		try{
			Map<String, Object> toRedirect = new HashMap<String, Object>();
			TopicRedirectProxy proxy = ServerHelper.getTopicRedirector();
			if(batchClose!=null)
			{
				for(Event e:batchClose)
				{
					info("sendEventToClient","send batch message: "+e.getNodeID());
					toRedirect.put("nodeChanged", new Boolean(false));
					toRedirect.put("event", e);
	 				proxy.sendMessage(toRedirect);				
				}
			}
			if(eveClose!=null){
				info("sendEventToClient","send close message: "+eveClose.getNodeID());
	        	if ((eve == null) && (task.nodeid != null))
	    			toRedirect.put("nodeChanged", new Boolean(true));
	    		else
	    			toRedirect.put("nodeChanged", new Boolean(false));
				toRedirect.put("event", eveClose);
 				proxy.sendMessage(toRedirect);
			}
			if(eve!=null)
			{
				info("sendEventToClient","send message: "+eve.getNodeID());
	        	if (task.nodeid != null)
	    			toRedirect.put("nodeChanged", new Boolean(true));
	    		else
	    			toRedirect.put("nodeChanged", new Boolean(false));
				toRedirect.put("event", eve);
 				proxy.sendMessage(toRedirect);
			}
 			// task.active is set only for activity reports, so the ObjectMessage of type 1 goes
 			// out only then.
 			if ((task.active != null) && (task.nodeid != null))
 			{
 				info("sendEventToClient","send object changed message: "+task.nodeid);
				ObjectMessage m = new ObjectMessage("EventCreater: change object");
				m.setObjectID(task.nodeid);
				m.setMessageType(1);
				proxy.sendMessage(m);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		exit("sendEventToClient");
	}
	/**
	 * The logging helpers below print to standard output, not to the class Logger.
	 */
	private static void enter(String method,Object ... args){
		log(method,"ENTER",args);
	}
	private static void exit(String method,Object ... args){
		log(method,"EXIT",args);
	}
	private static void log(String method,String type,Object ... args){
		log("", method, type, args);
	}
	private static void info(String method,Object ... args){
		log("\t", method, "INFO", args);
	}
	/**
	 * Prints only when a system property is "true": EventCreater.isLog for everything,
	 * EventCreater.<method>.isLog for one method, or EventCreater.<method>.<type>.isLog for one
	 * kind; for example EventCreater.sendAlarm.INFO.isLog=true prints only sendAlarm's info lines,
	 * arguments joined by ", ".
	 */
	private static void log(String prefix,String method,String type,Object ... args){
		String ls="EventCreater";
		if("true".equals(System.getProperty(ls+".isLog"))||
		   "true".equals(System.getProperty(ls+"."+method+".isLog"))||
		   "true".equals(System.getProperty(ls+"."+method+"."+type+".isLog")))
		{
			System.out.print(">>EVENT CREATER<< "+prefix+method+" "+type+" ");
			for(int i=0;i<args.length;i++){
				if(i!=0)
					System.out.print(", ");
				System.out.print(args[i]);
			}
			System.out.println();
		}
	}

	/**
	 * Acts only when updateObjectState filled task.nodeid; pushes severity, status and state, plus
	 * the active flag for activity reports, and prints and ignores failures.
	 */
	private void updateVirtualStorage(){
    	enter("updateVirtualStorage",task.nodeid,task.severity,task.status,task.state,task.active);
    	if (task.nodeid != null){
            //	обновляем виртуальную память 
        	try {
        		VirtualStorageProxy vproxy = ServerHelper.getVirtualStorage();
    	    	vproxy.setObjectSeverityAndStatus(task.nodeid, task.severity, task.status, task.state);
    			if (task.active!=null)
    				vproxy.setObjectActive(task.nodeid, task.active);
    		}
        	catch (Exception e){
        		e.printStackTrace();
    		}
    	}
    	exit("updateVirtualStorage");
    }

	/**
	 * Returns -3 without an entity manager and 0 otherwise; results go into task and the event
	 * fields. getObject must run before getStates, which needs object, param and parStat, and
	 * getStates before normilizeInfo, which writes into the state.
	 */
	public long createEvent() {
		enter("createEvent");
		this.justCreateTheEvent = false;
		this.ignoreEvent = false;
		pmanager = ServerHelper.getPersistanceManager();	
		if (pmanager == null) {
			exit("createEvent","pmanager == null");
			return -3;
		}
		getObject();
		
		// The id matched neither an object nor a parameter, so the task stays empty.
		if (object == null && param == null) {
			exit("createEvent","object == null && param == null");
			return 0;
		}
		getStates();
		findTeleport();
		
		normilizeInfo();

		// Activity reports (-1010) never take this shortcut, even when a flag was set, for example
		// by the special sender in normilizeInfo.
		if (justCreateTheEvent && nodeStatus != -1010) {
			if (!ignoreEvent) {
				createNewEvent(time, time);
			}
			exit("createEvent","justCreateTheEvent","ignoreEvent="+ignoreEvent);
			return 0;
		}
		findLastAlarm();
		boolean objectStateMayBeChanged = false;
		// With no stored alarm, a clearing report or parameter status 0 writes a closed alarm with
		// severity -1, a cold category and time down equal to time up; any other report opens one
		// with time down 0.
		if (alarm == null) {
			if (clear || (param!=null && parStat.intValue() == 0)) {
				state.setSeverity(-1);
				if(coldStart)
					state.setCategory(LCL.get("event.coldfirst","[холодный,первый]"));
				else
					state.setCategory(LCL.get("event.cold","[первый]"));
				state.setIsAlarm(false);
				
				createNewAlarm(time, time);
			} 
			else {
				if(state.getIsAlarm())
					objectStateMayBeChanged = true;
				createNewAlarm(time, 0);
			}
		}
		else{
			// An older report cannot change the stored alarm; for example a stored time up of 1000
			// and a report time of 900 give false, and only an "[old]" non-alarm event is written.
			// A null time up counts as 0.
			boolean freshAlarm = (alarm.getTimeUp()==null ? 0 : alarm.getTimeUp().longValue())<time;
			int sevT = (clear ? -1 : state.getSeverity());
			state.setSeverity(sevT);
			boolean oldIsAlarm = (alarm.getIsAlarm()==1);
			info("createEvent","freshAlarm="+freshAlarm+", sevT="+sevT+", oldIsAlarm="+oldIsAlarm+", alarm.getSeverity()="+alarm.getSeverity());
			if(!freshAlarm){
				state.setCategory("[old]"+state.getCategory());
				state.setIsAlarm(false);
				createNewEvent(time, time);
			}
			else if(param==null){
				if(alarm.getSeverity()==-1 && sevT==-1){
					updateExistings();
				}
				else if(alarm.getSeverity()!=-1 && sevT!=-1){
					updateExistings();
				}
				else if(alarm.getSeverity()==-1 && sevT!=-1){
					createNewAlarm(time, 0);
					if(state.getIsAlarm())
						objectStateMayBeChanged = true;
				}
				else if(alarm.getSeverity()!=-1 && sevT==-1){
					closeAlarm();
					if(oldIsAlarm)
						objectStateMayBeChanged = true;
				}
			}
			else{
				// Parameter table: same as the node table, except that a change between open
				// severities closes the old alarm and opens a new one; for example stored severity
				// 2 and new 3 close, then create with 3.
				if(alarm.getSeverity()==-1 && sevT==-1){
					updateExistings();
				}
				else if(alarm.getSeverity()!=-1 && sevT!=-1){
					if(alarm.getSeverity()==sevT){
						updateExistings();
					}
					else{
						// изменилась severity - закрываем старый аларм и создаем новый
						state.setSeverity(-1);
						closeAlarm();
						if(oldIsAlarm)
							objectStateMayBeChanged = true;
						state.setSeverity(sevT);
						// Reuses the alarm object just closed, so the find in createNewAlarm sees
						// the stored row and queues an update; toCloseAlarm was cloned before this
						// change.
						createNewAlarm(time, 0);
						if(state.getIsAlarm())
							objectStateMayBeChanged = true;
					}
				}
				else if(alarm.getSeverity()==-1 && sevT!=-1){
					createNewAlarm(time, 0);
					if(state.getIsAlarm())
						objectStateMayBeChanged = true;
				}
				else if(alarm.getSeverity()!=-1 && sevT==-1){
					closeAlarm();
					if(oldIsAlarm)
						objectStateMayBeChanged = true;
				}
			}
		}
		// пришел статус активности объекта - меняем состояние объекта
		if (nodeStatus == -1010)
		{
			// при деактивации делаем все открытые события неактуальными
			objectStateMayBeChanged = true;
			// On deactivation the object's open events are collected by setNotActive and announced
			// as closed.
			if (!active)
				setNotActive();
		}
		// Set only when an alarm-flagged state opened or closed, or on activity reports.
		if (objectStateMayBeChanged) {
			updateObjectState();
		}
		exit("createEvent","OK");
	    return 0;
	}

	/**
	 * For activity reports it sets severity -1, status 0 and the active or not-active state, with
	 * task.active 0 for active and 1 for inactive. Otherwise it finds the worst open alarm-flagged
	 * alarm of the object: highest severity wins, ties go to the higher status. The worst alarm's
	 * values go into the event and, when they differ from the object row, into the task.
	 */
	private void updateObjectState() {
		enter("updateObjectState","nodeStatus="+nodeStatus,task);
		if(nodeStatus==-1010){
			log.info("update objectstate active="+active);
		 	task.nodeid = object.getNodeID();
	    	task.severity = -1;
	    	task.status = 0;
	    	if (active)
	    	{
		    	task.state = MonitoringConstants.SteteConstants.ACTIVE_STATE;
		    	task.active = 0;
	    	}
	    	else
	    	{
	    		task.state = MonitoringConstants.SteteConstants.NOTACTIVE_STATE;
	    		task.active = 1;
	    	}
	    	if (eve != null)
	    	{
	    		eve.setNewSeverity(-1);
	    		eve.setNewStatus(0);
	    	}
	    	else
	    	{
	    		if (eveClose != null)
	    		{
	    			eveClose.setNewSeverity(-1);
	    			eveClose.setNewStatus(0);
	    		}
	    	}
	    	task.time = time;
	    	return;
		}
		int maxSeverity=-1;
		int maxStatus=0;
		Query q = pmanager.createQuery("SELECT a FROM Alarms a WHERE a.pk.nodeID=:nodeID AND a.severity!=-1 AND a.isAlarm=1");
		q.setParameter("nodeID", object.getNodeID());
	    Alarms maxAlarm=null;
		List<Alarms> alarms = q.getResultList();
		if(alarms!=null){
			for(Alarms a:alarms){
				Alarms ta=a;
				// The stored row still holds pre-change values, so the in-memory alarm replaces
				// it; a stored severity 3 alarm being closed is compared at -1.
				if(ta.getPk().equals(alarm.getPk()))
					ta=alarm;
				if(maxAlarm==null)
					maxAlarm=ta;
				else{
					if(ta.getSeverity()>maxAlarm.getSeverity())
						maxAlarm=ta;
					else if(ta.getSeverity()==maxAlarm.getSeverity()){
						if(ta.getStatus()>maxAlarm.getStatus())
							maxAlarm=ta;
					}
				}
			}
		}
		
		// With no open stored alarm the current alarm decides even when closed, giving severity
		// -1; otherwise it competes only if it is open and flagged.
		if(maxAlarm==null)
			maxAlarm=alarm;
		else if(alarm.getSeverity()!=-1 && alarm.getIsAlarm()==1){
			if(alarm.getSeverity()>maxAlarm.getSeverity())
				maxAlarm=alarm;
			else if(alarm.getSeverity()==maxAlarm.getSeverity()){
				if(alarm.getStatus()>maxAlarm.getStatus())
					maxAlarm=alarm;
			}
		}
		
		if(maxAlarm!=null){
			maxSeverity=maxAlarm.getSeverity();
			// A closed maximum always yields status 0.
			if(maxSeverity==-1)
				maxStatus=0;
			else
				maxStatus=maxAlarm.getStatus();
		}
		
		// The new or closing event carries the object's overall severity and status after this
		// report.
		if (eve != null)
    	{
    		eve.setNewSeverity(maxSeverity);
    		eve.setNewStatus(maxStatus);
    	}
    	else
    	{
    		if (eveClose != null)
    		{
    			eveClose.setNewSeverity(maxSeverity);
    			eveClose.setNewStatus(maxStatus);
    		}
    	}
		
		
		// The task is filled only on a real change, otherwise task.nodeid stays null and no
		// storage update follows. Mapping: inactive object gives NOTACTIVE_STATE, status -5..-1 is
		// used as the state, severity 1..3 gives 1, severity 4 gives 2, anything else 0; for
		// example active object, severity 4, status 7 gives state 2.
		if(object.getSeverity()!=maxSeverity||object.getStatus()!=maxStatus){
			int state=0;
			if(object.getActive()==1)
				state=MonitoringConstants.SteteConstants.NOTACTIVE_STATE;
			else if(maxStatus>=-5 && maxStatus<=-1)
				state=maxStatus;
			else if(maxSeverity>0 && maxSeverity<4)
				state=1;
			else if(maxSeverity==4)
				state=2;
	    	task.nodeid = object.getNodeID();
	    	task.severity = maxSeverity;
	    	task.state = state;
	    	task.status = maxStatus;
	    	log("updateObjectState","state changed","severity="+maxSeverity,"state="+state,"status="+maxStatus);
		}
		exit("updateObjectState",task);
	}

	/**
	 * Same severity class as the stored alarm: non-alarm states write a new event, while
	 * alarm-flagged states write nothing, so repeated alarm reports leave the task empty.
	 */
	private void updateExistings(){
		enter("updateExistings: isAlarm="+state.getIsAlarm());
		if(state.getIsAlarm()==null || !state.getIsAlarm()){
				createNewEvent(time, time);
		}
		exit("updateExistings");
	}

	/**
	 * eveClose is built from the stored alarm's values with time down set to the report time. The
	 * alarm is then marked closed (severity -1, time down) and a clone is queued as toCloseAlarm
	 * before createNewAlarm may reuse the same object. sendAlarm raises clear notifications.
	 */
	private void closeAlarm(){
		enter("closeAlarm",task);
		eveClose = new Event(alarm.getId(), alarm.getNodeID(), null, alarm.getParamID(), alarm.getSeverity(), alarm.getStatus(), alarm.getCategory(), sender, alarm.getTime(), alarm.getMessage(), object.getModel(), alarm.getIsAlarm()==1);
		eveClose.setLocationID(locationId);
		eveClose.setLocationName(locationName);
		eveClose.setTimeUp(alarm.getTimeUp());
		eveClose.setTimeDown(time);
		if(alarm.getIsAlarm()==1)
			eveClose.setIsFresh(true);
		else
			eveClose.setIsFresh(false);
		if(alarm.getParamStatus()==null)
			eveClose.setParamStatus(0);
		else
			eveClose.setParamStatus(alarm.getParamStatus());
		eveClose.setPollValue(pV);
		setNodeName(eveClose, object);
		eveClose.setModel(object.getModel());
		if (param != null)
			eveClose.setParamName(param.getName());
		
		
		alarm.setLastUpdated(time);
		alarm.setLocation(locationId);
		alarm.setMessage(state.getMessage());
		alarm.setSender(sender);
		alarm.setSeverity(-1);
		alarm.setTimeDown(time);
		task.toCloseAlarm = (Alarms) alarm.clone();
		sendAlarm(state, eveClose);
		
		exit("closeAlarm",task);
	}
	
    /**
     * Builds the extended name from the first logical node of the object: models 163 and 164 get
     * the parent's name as prefix, models 160 and 162 the grandparent and parent. For example node
     * "N" with parent "P" and grandparent "G" gives "G / P / N"; a failed lookup leaves the plain
     * name.
     */
    private void setNodeName(Event e, ObjectTable object) 
    {
    	String name = object.getName();
    	e.setNodeName(name);
    	e.setExtendedName(name);
    	if (e.getNodeID() != null) {
    		VirtualStorageProxy virtual = ServerHelper.getVirtualStorage();
    		if ((e.getModel() == 163) || (e.getModel() == 164)) {
    			List<LogicalNodesConf> logicalObjects = virtual.getLogicalsObjectForObject(e.getNodeID(), 0, "root");
    			if ((logicalObjects != null) && (logicalObjects.size() > 0)) {
    				Long parentId = logicalObjects.get(0).getParent();
    				if (parentId != null) {
    					LogicalNodesConf parent = virtual.getNode(parentId, "root");
    					if (parent != null) {
    	                    e.setExtendedName(parent.getName() + " / " + e.getNodeName());
    					}
    				}
    			}
    		}
    		if ((e.getModel() == 160) || (e.getModel() == 162)) {
    			List<LogicalNodesConf> logicalObjects = virtual.getLogicalsObjectForObject(e.getNodeID(), 0, "root");
    			if ((logicalObjects != null) && (logicalObjects.size() > 0)) {
    				Long parentId = logicalObjects.get(0).getParent();
    				if (parentId != null) {
    					LogicalNodesConf parent = virtual.getNode(parentId, "root");
    					if (parent != null) {
        					LogicalNodesConf parent2 = virtual.getNode(parent.getParent(), "root");
    						if (parent2 != null) {
    	                        e.setExtendedName(parent2.getName() + " / " + parent.getName() + " / " + e.getNodeName());
    						}
    					}
    				}
    			}
    		}
    	}
    }

	/**
	 * Non-long states get time down equal to time up, so the alarm is written closed. Also queues
	 * the matching event; a brand-new alarm with severity -1 is marked not fresh, and any other
	 * alarm is marked fresh.
	 */
	private void createNewAlarm(long timeup, long timedown) {
		enter("createNewAlarm",task);
		if(!state.getIsLong())
			timedown=timeup;
		createNewEvent(timeup, timedown);
		if (alarm == null) {
			alarm = new Alarms();
			if(state.getSeverity()==-1)
				eve.setIsFresh(false);
			else
				eve.setIsFresh(true);
		}
		else{
			eve.setIsFresh(true);
		}
		alarm.setCategory(state.getCategory());
		alarm.setFromIP(fromIP);
		alarm.setIsAlarm((state.getIsAlarm().booleanValue() ? 1:0));
		alarm.setLastUpdated(timeup);
		alarm.setLocation(locationId);
		alarm.setMessage(state.getMessage());
		alarm.setNodeID(object.getNodeID());
		alarm.setParamID((param!=null ? param.getNodeID() : new Long(-1)));
		alarm.setParamStatus(parStat);
		alarm.setSender(sender);
		alarm.setSeverity(state.getSeverity());
		alarm.setStatus(nodeStatus);
		alarm.setTime(timeup);
		alarm.setTimeDown(timedown);
		alarm.setTimeUp(timeup);
		// A stored row under the alarm's key turns the write into an update, otherwise into an
		// insert.
		Alarms existingAlarm = pmanager.find(Alarms.class, alarm.getPk());
        if (existingAlarm==null) {
        	task.toInsertAlarm = alarm;
		} else {
			task.toUpdateAlarm = alarm;
		}
		sendAlarm(state, eve);
		exit("createNewAlarm",task,"exist="+(existingAlarm==null));
	}
	
	/**
	 * An event counts as open when it is alarm-flagged, has severity at least 0 and no time down;
	 * the trap time is time up for open events and time down otherwise. For closing parameter
	 * events, the trap settings come from the state matching the event's parameter status when one
	 * exists.
	 */
	public void sendAlarm (States state, Event event) {
		if (state == null) {
			info("sendAlarm", "state is null");
			return;
		}
		String name = event.getNodeName();
		Long objectId = event.getNodeID();
		boolean open = event.isAlarm() && event.getSeverity() >= 0 && event.getTimeDown() == null;
		Long time = open ? event.getTimeUp() : event.getTimeDown();
		if (param != null) {
			info("sendAlarm", "param: "+param+"; event: paramstatus="+event.getParamStatus()+", status="+event.getStatus());
			if (!open) {
				EntityManager pmanager = ServerHelper.getPersistanceManager();
				Query query = pmanager.createNamedQuery("States.findStateForParam");
				query.setParameter("node", event.getNodeID());
				query.setParameter("status", event.getParamStatus());
				query.setParameter("type", event.getModel());
				query.setParameter("paramName", event.getParamName());
				query.setParameter("paramType", param.getType());
				List<States> res = query.getResultList();
				if ((res != null) && (!res.isEmpty())) {
					state = res.get(0);
				}
			}
		}
		// Traps need a local or remote trap flag, a trap status and the satis.snmptrapaddres
		// property; emails need only the email flag.
		boolean isGenerateTrap = (state.getIsLocTrap() != null && state.getIsLocTrap()) || (state.getIsRemTrap() != null && state.getIsRemTrap());
		isGenerateTrap &= (state.getTrapStatus()!=null);
		String addres = System.getProperty("satis.snmptrapaddres");
		String agentAddress = System.getProperty("satis.url");
		isGenerateTrap  &= (addres!=null);
		boolean isGenerateEmail = (state.getIsEmail()!=null && state.getIsEmail());
		info("sendAlarm", "name="+name+", msg="+state.getTrap()+", isLocTrap="+state.getIsLocTrap()+", isRemTrap="+state.getIsRemTrap()+", trapStatus="+state.getTrapStatus()+", addresses="+addres+", isGenerateEmail="+isGenerateEmail);
		if(isGenerateTrap||isGenerateEmail){
			try {
				String side = null;
				// The side comes from "_Loc" or "_Rem" in the node name with the matching flag;
				// without a side, no trap is sent.
				if (name.indexOf("_Loc")!=-1 && state.getIsLocTrap()!=null && state.getIsLocTrap().booleanValue()) 
					side = "Local";
				else
				if (name.indexOf("_Rem")!=-1 && state.getIsRemTrap()!=null && state.getIsRemTrap().booleanValue()) 
					side = "Remote";
				info("sendAlarm","side="+side);
				VirtualStorageProxy proxy = ServerHelper.getVirtualStorage();
				if (side != null) {
					String channelId="''";
					Vector<LogicalNodesConf> nodes = proxy.getLogicalsObjectForObject(objectId, 4, "root");
					// Climbs from the object's first logical node through its parents to a node of
					// type 1026; if parents run out, no configuration is read and channelId stays
					// ''. Any SendSnmpTrap or SendEmail value other than "0" turns that channel
					// off.
					findNode: if (nodes != null && nodes.size() > 0) {
						LogicalNodesConf node = nodes.get(0);
						// поднимаемся по дереву до узла типа 1026, иначе настройки не читаем
						do {
							if (node==null || node.getParent()==null)
								break findNode;
							node = proxy.getNode(node.getParent(), "root");
						} while (node == null || node.getType()!=1026);
						XMLSystemConf xmlConf = (XMLSystemConf) ServerHelper.getBean("XMLSystemConf");
						Datas datas = xmlConf.getConf(node.getObjectID());
						if (datas != null) {
							Parameter param = datas.findSystemParameter("id");
							if (param != null)
								channelId = "'" + param.getValue() + "'";
							param = datas.findSystemParameter("SendSnmpTrap");
							if (param != null && !"0".equals(param.getValue()))
								isGenerateTrap = false;
							param = datas.findSystemParameter("SendEmail");
							if (param != null && !"0".equals(param.getValue()))
								isGenerateEmail = false;
							info("sendAlarm","channelId="+channelId+", isGenerateTrap="+isGenerateTrap+", isGenerateEmail="+isGenerateEmail);
						}
					}
					if (isGenerateTrap) {
						int status = state.getTrapStatus();
						// Clears use the trap status plus one; a trap status of 10 is sent as 11
						// when cleared.
						if (!open)
							status++;
						info("sendAlarm","isGenerateTrap="+isGenerateTrap+", status="+status);
						String risedText = (open ? "rised" : "cleared");
						String timeText = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(time));
						String trapText = name + " : " + objectId + " : "+ state.getTrap()+" "+risedText+" "+timeText;
						String addreses[] = addres.split(";");
						// Runs the snmptrap command once per ';'-separated address, for example
						// twice for "a;b"; arguments go as an array, so no shell parses them.
						for (String address : addreses) {
							String[] cmd ={"snmptrap" ,"-v", "1", "-c", "public", address,
									"1.3.6.1.4.1.12345.0",
									agentAddress, "6", Integer.toString(status), "''",
									"1.3.6.1.4.1.12345.1" + ".1", "s", channelId,
									"1.3.6.1.4.1.12345.1" + ".2", "s", side,
									"1.3.6.1.4.1.12345.1" + ".3", "s", trapText
							};
							String cmdText = "";
							for (String s : cmd) {
								cmdText += s + " ";
							}
							info("sendAlarm","cmd="+cmdText);
			                Process proc = Runtime.getRuntime().exec(cmd, null);
			                // Reads standard output, then standard error, for the log line; the
			                // streams are closed and the process destroyed without waiting for its
			                // exit code.
			                try {
							
			                StringBuilder res = new StringBuilder("\nOUT:\n");
			                {
			                	Reader r = new InputStreamReader(proc.getInputStream());
			                	int c;
			                	while ((c = r.read()) != -1) {
			                		res.append((char) c);
			                	}
			                }
			                res.append("\nERR:\n");
			                {
			                	Reader r = new InputStreamReader(proc.getErrorStream());
			                	int c;
			                	while ((c = r.read()) != -1) {
			                		res.append((char) c);
			                	}
			                }
			                info("sendAlarm", res);
			                }
			                finally {
			                	proc.getOutputStream().close();
			                	proc.getInputStream().close();
			                	proc.getErrorStream().close();
			                	proc.destroy();
			                }
						}
					}
				}
				// Names with neither marker may always be emailed; names with a marker need the
				// matching trap flag.
				boolean isLocalOrRemote=true;
				if(name.indexOf("_Loc")!=-1 || name.indexOf("_Rem")!=-1){
					isLocalOrRemote=false;
					if (name.indexOf("_Loc")!=-1 && state.getIsLocTrap()!=null && state.getIsLocTrap().booleanValue()) 
						isLocalOrRemote=true;
					else if (name.indexOf("_Rem")!=-1 && state.getIsRemTrap()!=null && state.getIsRemTrap().booleanValue()) 
						isLocalOrRemote=true;
				}
				if(isLocalOrRemote && isGenerateEmail){
					try{
						Vector<String> groups=proxy.getGroupsForObject(objectId);
						info("sendAlarm","Generate Email: groups="+groups);
						if(groups!=null){
							for(int i=0;i<groups.size();i++){
								// One mail per group of the object; failures are printed and the
								// remaining work continues.
								ServerHelper.getMailService().sendEmail(groups.get(i),event);
							}
						}
					}
					catch(Exception obj){
						obj.printStackTrace();
					}
				}
			}
			catch (IOException obj) {
				obj.printStackTrace();
			}
		}
	}
	
	/**
	 * Queues one Events row as task.toInserEvent, replacing any earlier one, and builds eve with a
	 * null id that startCreater fills after the insert. Non-long states get time down equal to
	 * time up, and eve starts as not fresh until createNewAlarm sets it.
	 */
	private void createNewEvent(long timeup, long timedown) {
		enter("createNewEvent",timeup,timedown);
		if(!state.getIsLong())
			timedown=timeup;
		Events events = new Events();
		events.setCategory(state.getCategory());
		events.setIsAlarm((state.getIsAlarm().booleanValue() ? 1:0));
		events.setFromIP(fromIP);
		events.setLocation(locationId);
		events.setMessage(state.getMessage());
		events.setNodeID(object.getNodeID());
		events.setParamID((param!=null ? param.getNodeID() : new Long(-1)));
		events.setParamstatus(parStat);
		events.setSender(sender);
		events.setSeverity(state.getSeverity());
		events.setStatus(nodeStatus);
		events.setTime(timeup);
		events.setTimeDown(timedown);
		events.setTimeUp(timeup);
		task.toInserEvent = events;
		
		eve = new Event(null, object.getNodeID(), null, (param == null ? new Long(-1) : param.getNodeID()), state.getSeverity(), nodeStatus, state.getCategory(), sender, timeup, state.getMessage(), object.getModel(), state.getIsAlarm());
		eve.setLocationID(locationId);
		eve.setLocationName(locationName);
		
		eve.setTimeUp(timeup);
		eve.setTimeDown(timedown);
		eve.setIsFresh(false);
		
		// The parameter status is attached only for parameter reports.
		if(param!=null && parStat!=null)
			eve.setParamStatus(parStat);
		eve.setPollValue(pV);
		setNodeName(eve, object);
		eve.setModel(object.getModel());
		if (param != null)
			eve.setParamName(param.getName());
		
		exit("createNewEvent",task);
	}

	/**
	 * The key is the status, the parameter id or -1, and the object id; parameter reports use -999
	 * as status from getObject. Later changes are made to the clone, not to the entity that find
	 * returned, and a failed lookup leaves alarm null, so it is handled as a new alarm.
	 */
	private void findLastAlarm() {
		enter("findLastAlarm","param="+param,"objectId="+object.getNodeID());
		try {
			alarm = pmanager.find(Alarms.class, new AlarmsPK(nodeStatus,(param==null ? -1 : param.getNodeID().longValue()), object.getNodeID()));
			if (alarm != null) {
				alarm = (Alarms) alarm.clone();
				log("findLastAlarm","param status="+alarm.getParamStatus()+", severity="+alarm.getSeverity());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		exit("findLastAlarm",alarm != null);
	}

	/**
	 * Takes the first entry of the teleport map for nodeId, which for parameters is already the
	 * owning object's id; failures fall back to 0 and "root".
	 */
	private void findTeleport() {
		enter("findTeleport",locationId);
		if (locationId == null) {
			try {
				VirtualStorageProxy proxy = ServerHelper.getVirtualStorage();
				Map<?,?> hash = proxy.getTeleport(nodeId);
				if (hash != null) {
					locationId = (Long) hash.keySet().iterator().next();
					locationName = (String) hash.values().iterator().next();
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (locationId == null) {
			locationId = new Long(0);
			locationName = "root";
		}
		exit("findTeleport",locationId,locationName);
	}

	/**
	 * Log reports get a fixed INFO state with status 0 and only a plain event. -1010 and -1011
	 * become an activity state under -1010, where -1010 means active and clearing. Otherwise a
	 * named query matches by parameter or node; the first match is cloned, overrides are applied,
	 * isLong defaults to true, and node status 0 writes only a plain event.
	 */
	private void getStates(){
		enter("getStates");
		if (this.isLog!=null && this.isLog) {
			state = new States();
			nodeStatus = 0;
			state.setStatus(nodeStatus);
			state.setSeverity(0);
			state.setIsAlarm(false);
			state.setCategory("INFO");
			state.setIsLong(false);
			state.setMessage(this.message);
			justCreateTheEvent = true;
			exit("getStates","LOG",state);
			return;
		}
		if(nodeStatus==-1010 || nodeStatus==-1011) {
			log.info("produce active event status: "+nodeStatus);
			state = new States();
			if (nodeStatus == -1011) {
				active = false;
				clear = false;
			}
			else 
			{
				active = true; 
				clear = true;
			}
			nodeStatus = -1010;
			
			state.setStatus(nodeStatus);
			state.setSeverity(0);
			state.setIsAlarm(false);
			state.setCategory("INFO");
			state.setIsLong(true);
			if(active)
				state.setMessage("Object is Active");
			else
				state.setMessage("Object is not Active");
			exit("getStates","nodeStatus="+nodeStatus,state);
			return;
		}
		Query query = null;
		if ((param != null) ) {
			query = pmanager.createNamedQuery("States.findStateForParam");
			query.setParameter("node", object.getNodeID());
			query.setParameter("status", parStat);
			query.setParameter("type", object.getModel());
			query.setParameter("paramName", param.getName());
			query.setParameter("paramType", param.getType());
			info("getStates","select: node="+object.getNodeID()+", status="+parStat+", type="+object.getModel()+", paramName="+param.getName()+", paramType="+param.getType());
		}
		else {
			query = pmanager.createNamedQuery("States.findStateForNode");
			query.setParameter("node", object.getNodeID());
			query.setParameter("status", nodeStatus);
			query.setParameter("type", object.getModel());
		}
		List<States> res=query.getResultList();
		if(res!=null && !res.isEmpty()) 
		{
			state = res.get(0);
			state = (States) state.clone();
			if (setIsAlarm != null)
				state.setIsAlarm(setIsAlarm);
			if (isLong != null)
				state.setIsLong(isLong);
			if (state.getIsLong() == null)
				state.setIsLong(true);
			if(state.getStatus()==0 && param==null){
				justCreateTheEvent = true;
			}
			info("getStates","result: status="+state.getStatus()+", severity="+state.getSeverity()+", justCreateTheEvent="+justCreateTheEvent);
		}
		// With no match, the report becomes a plain INFO event without parameter; for example
		// status 7 with message "x" becomes "Received status=7 with message: x" and status 0.
		if(state==null) {
			info("getStates","Can't find states");
			String toSend = "Received status="+nodeStatus;
			if(param!=null) toSend+=" param="+param.getName();
			nodeStatus=0;
			parStat = null;
			param = null;
			if(toSend!=null && toSend.length()!=0) this.message = toSend+" with message: "+this.message;
			state = new States();
			state.setStatus(nodeStatus);
			state.setSeverity(0);
			state.setIsAlarm(false);
			state.setCategory("INFO");
			state.setIsLong(false);
			justCreateTheEvent = true;	
		}
		exit("getStates");
	}
	
	/**
	 * Collects open events (time down 0) of the object, leaving out activity events, as closing
	 * Event objects with the report time as time down. They are only announced in
	 * sendEventToClient; nothing is queued for the database here.
	 */
	private void setNotActive(){
		enter("setNotActive");
		Query q;
		// по идее список алармов должен закрывать, кроме сообщение о неактивности этого же устройства.
		q = pmanager.createQuery("select e from Events e where e.pk.timeDown=0 and e.nodeID=:nodeID and e.status<>-1010");
		q.setParameter("nodeID", object.getNodeID());
		@SuppressWarnings("unchecked")
		List<Events> eventstoclose = q.getResultList();
		batchClose = new ArrayList<Event>();
		for (int i=0;i<eventstoclose.size();i++){
			Events openEvent = eventstoclose.get(i);
			Event  eveClose = new Event(openEvent.getId(), openEvent.getNodeID(), null, openEvent.getParamID(), openEvent.getSeverity(), openEvent.getStatus(), openEvent.getCategory(), sender, openEvent.getTime(), openEvent.getMessage(), object.getModel(), openEvent.getIsAlarm()==1);
			eveClose.setLocationID(locationId);
			eveClose.setLocationName(locationName);
			eveClose.setTimeUp(openEvent.getTimeUp());
			eveClose.setTimeDown(time);
			if(openEvent.getIsAlarm()==1)
				eveClose.setIsFresh(true);
			else
				eveClose.setIsFresh(false);
			if(openEvent.getParamstatus()==null)
				eveClose.setParamStatus(0);
			else
				eveClose.setParamStatus(openEvent.getParamstatus());
			eveClose.setPollValue(pV);
			setNodeName(eveClose, object);
			eveClose.setModel(object.getModel());
			if (param != null)
				eveClose.setParamName(param.getName());
			batchClose.add(eveClose);
		}
		exit("setNotActive");
	}
	
	/**
	 * Tries nodeId as an object first, then as a polling parameter. For a parameter the owning
	 * object takes over: parameter 55 of object 10 with status 2 gives nodeId 10, parStat 2 and
	 * nodeStatus -999. Exceptions clear both, so createEvent returns 0.
	 */
	private void getObject(){
		enter("getObject",nodeId);
		try {
			object = pmanager.find(ObjectTable.class, nodeId);
			info("object: "+(object != null));
			if (object == null) {
				param = pmanager.find(PollingParam.class, nodeId);
				info("param: "+(param != null));
				if (param != null) {
					object = param.getObjectTable();
					nodeId = object.getNodeID();
					info("nodeId: "+nodeId);
					parStat = nodeStatus;
					nodeStatus = -999;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			object = null;
			param = null;
		}
		exit("getObject","param="+param,"object="+object,"nodeID="+nodeId,"parStat="+parStat,"nodeStatus="+nodeStatus);
	}
	
	/**
	 * The special sender "> spec case -1" forces a plain event and, like empty or listed senders,
	 * is replaced by the default sender. An empty message is built from the state's description or
	 * message and prefixed with the parameter alias.
	 */
	private void normilizeInfo(){
		enter("normilizeInfo","sender="+sender,"justCreateTheEvent="+justCreateTheEvent,"ignoreEvent="+ignoreEvent);
		if("> spec case -1".equals(sender)){
			sender = null;
			justCreateTheEvent = true;
		}
		if (pV != null && pV.equals("NULL"))
			pV = null;
		if (sender == null || sender.equals("") || sender.equals("PollConfPolling") || sender.equals("Сервер приложений")) {
			sender = satis.util.Logger.getDefaultSender();
		}
		if (category != null)
			state.setCategory(category);
		if (message == null || message.length() == 0) {
			String stateMessage = state.getDescription();
			if (stateMessage == null)
				stateMessage = state.getMessage();
			message = stateMessage;
			if (message == null)
				message = "";
			if (param != null) {
				String val = null;
				if (param.getDimension()==null || param.getDimension().length()<1)
					val = pV;
				else {
					try {
						DimensionValue dimVal = DimensionHelper.getDimentionValueClass(param.getDimension(), "en");
						dimVal.setMeasure(pV);
						val = dimVal.toString();
						if (val != null && val.length()>0)
							val += "(" + dimVal.getUnit() + ")";
					}
					catch (Exception e) {
						val = pV;
						e.printStackTrace();
					}
				}
				// Type 5 parameters with a poll value get "alias=value(unit); " when a dimension
				// is set, or "alias=value; " without one; others get "alias: ".
				message = param.getAlias() +(pV!=null && param.getType()==5 ? "="+val+"; ":": ")+message;
			}
		}
		state.setMessage(message);
		// A non-zero active value marks the object as not active, as in updateObjectState; apart
		// from activity reports, its events are dropped entirely.
		if (object.getActive() != 0 && nodeStatus != -1010) {
			state.setIsAlarm(false);
			justCreateTheEvent = true;
			ignoreEvent = true;
		}

		// Inactive parameters drop reports with a positive status unless they clear; parStat is
		// set here because param is set.
		if (param != null && param.getActive() != 0 && nodeStatus != -1010 && parStat.intValue() > 0 && !clear) {
			state.setIsAlarm(false);
			justCreateTheEvent = true;
			ignoreEvent = true;
		}
		exit("normilizeInfo","sender="+sender,"justCreateTheEvent="+justCreateTheEvent,"ignoreEvent="+ignoreEvent,"message="+message);
	}

}

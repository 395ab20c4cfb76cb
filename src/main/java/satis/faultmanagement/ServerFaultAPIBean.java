/*
 * Stateless bean that checks incoming fault reports against stored alarms and forwards only
 * meaningful ones as events. Poller reports are resolved to a node, either directly or by
 * controller address and port, and pass only when they change the alarm's state. Spectrum reports
 * are checked against a parameter's alarm by time and status. Every event goes through newEvent
 * into newEventExt, which hands it to the cluster-wide EventCreater MBean. Both report handlers do
 * their lookups inside a bean-managed UserTransaction and commit it in a finally block before
 * sending the event, so event creation runs outside that transaction.
 */
package satis.faultmanagement;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;

import javax.annotation.Resource;
import javax.ejb.FinderException;
import javax.ejb.Local;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.transaction.UserTransaction;

import org.jboss.ejb3.annotation.LocalBinding;
import org.jboss.ejb3.annotation.Pool;

import satis.faultmanagement.sisql.FaultMng;
import satis.locale.LCL;
import satis.monitoringdata.Alarms;
import satis.monitoringdata.AlarmsPK;
import satis.monitoringdata.ObjectTable;
import satis.monitoringdata.PollingParam;
import satis.server.ClusterHelper;
import satis.server.ServerHelper;

/**
 * Bean implements faults management functions.<br>
 * Receives events from polling (eventByPoller) and from Spectrum (eventBySpectrum)
 * and passes them to the EventCreater service (newEventExt).
 */
@Stateless(name = "ServerFaultAPIBean")
@Local(ServerFaultAPILocal.class)
@LocalBinding(jndiBinding = "ServerFaultAPI")
@TransactionManagement(value = TransactionManagementType.BEAN)
@Pool(value = "StrictMaxPool", maxSize = 200, timeout = 60000)
public class ServerFaultAPIBean implements ServerFaultAPILocal
{
    /**
     * Cached per bean instance and set by the first getEntityManager call, so code here reads it
     * only through that accessor.
     */
    EntityManager manager=null;
	/**
	 * Set once when the class loads; stays 0 if FaultMng.getSerialVersionUID throws.
	 */
	private static long FaultMngVersion = 0;

	/**
	 * Fetches the manager from ServerHelper on first use and reuses it afterwards; a null result
	 * is fetched again on the next call.
	 */
	EntityManager getEntityManager(){
		    if (manager == null) manager = ServerHelper.getPersistanceManager();
		    return manager;
	}
	

	static {
		// Exceptions are swallowed so that loading the class never fails over the version probe;
		// in that case 0 is logged.
		try {
			FaultMngVersion = FaultMng.getSerialVersionUID();			 
		} catch (Exception e) {}
		try{
		sysOut("FaultMngVersion = " + FaultMngVersion);
		}catch(Exception e){}
	}

	/**
	 * Method <b>eventByPoller</b> handles an event from polling.<br>
	 * Returns 0 if the event is skipped, otherwise the result of newEvent.
	 */
	public long eventByPoller(String contrAddr, int port, int nodeStatus,
                              Long node, String sender, String fromIP,
                              String message, boolean clear, long time)
	{
		// With neither a node ID nor a controller address there is nothing to resolve, so the
		// method returns before any transaction is opened.
		if (node == null && contrAddr == null)
			return 0;
		try {
			UserTransaction tx = ServerHelper.getUserTransaction();
			try {
                 // Every path after this point, including the early returns of 0, passes through
                 // the finally block that commits.
                 tx.begin();
				 if (node == null) {
					 Query query = null;
					 // A positive port narrows the controller lookup by port, passed as a string
					 // parameter; a port of 0 or below matches by address alone.
					 if (port > 0) {
						 query = getEntityManager().createNamedQuery("ObjectTable.findContollerByAddrAndPort");
	                     query.setParameter("Port", Integer.toString(port));
					 } else query = getEntityManager().createNamedQuery("ObjectTable.findContollerByAddr");
					 query.setParameter("Address", contrAddr);
					 java.util.List<ObjectTable> list = query.getResultList();
					 node = null;
					 // When several controllers share the address, the first row returned supplies
					 // the node ID.
					 if (list != null && list.size() >= 1) {
                        ObjectTable o = list.get(0);                        
						node = o.getNodeID();						
					}
					if (node == null)
						throw new FinderException();
				}
                     Alarms a;
                    try{ 
                    // The stored alarm is keyed by nodeStatus, -1 and the node ID; a missing row
                    // becomes a FinderException handled just below.
                    a = getEntityManager().find(Alarms.class, new AlarmsPK(nodeStatus, new Long(-1), node));
                    if (a == null) throw new FinderException(); // Alarm not found
				    else {
					    // Only state changes pass: a clear passes only for an active alarm, and a
					    // non-clear event passes only when the alarm is already cleared (severity
					    // -1) or missing. For example, severity 2 with clear=false returns 0,
					    // while severity 2 with clear=true falls through to newEvent.
					    if (a.getSeverity() == -1) {
						    if (clear) {
							    return 0;
						    }
							    // очищаю попытку очистить очищенный
					    }else{
						    if (clear) {						    				
                            }
						    else
							    return 0;
					    }
				    }
                    } catch(FinderException ex){
                        // A missing alarm drops a clear but lets a non-clear event go on to
                        // newEvent.
                        if (clear) {		
                                return 0; // очищаю попытку очистить очищенный
                        }

                    }
			} catch (Exception e) {
				// A FinderException here can only come from the failed node lookup above. It is
				// rethrown to the outer catch, which returns 0 after the finally block has
				// committed.
				if (e instanceof FinderException)
					throw (FinderException) e;
				else {
					// Other errors are only printed; the event is still sent afterwards unless the
					// node is still unresolved.
					e.printStackTrace();
					if (node == null)
						return 0;
				}
			} finally {
				try {
					// A failed commit is only printed, so the event is still sent.
					tx.commit();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			// This runs after the commit, with no author, clear passed as the clearing flag, and
			// isLong true.
			return newEvent(node, nodeStatus, Long.valueOf(time), null, fromIP,
					message, clear, null, null, null, null, true);
		} catch (FinderException e) {
			return 0;// controller was lost
		}
	}


    /**
     * Returns newEvent's result, or a negative code: -11 for a null parameter ID, -18 or -19 when
     * the parameter or its alarm is missing, -17 when the report changes nothing, and -16 on any
     * exception.
     */
    public long eventBySpectrum(Long prm, int nodeStatus, String sender,
			                    String message, String fromIP, Long teleportID,
			                    String teleportName, long time)
    {
            if (prm == null)
                    return -11;

                    try {
                            UserTransaction tx = ServerHelper.getUserTransaction();
                            // The decision is made inside the transaction but acted on only after
                            // the commit.
                            boolean changeAlarm = false;

                            try {
                                tx.begin();

                                 PollingParam pl=getEntityManager().find(PollingParam.class, prm);
                                    if (pl == null)
                                     return -18; // Param not found, sanseless send
                                    else {
                                     try {
                                         // Same key shape as in clearAlarmsForNode: -999, the
                                         // parameter ID and the parameter's parent ID. A report
                                         // passes only if it is strictly newer and its status
                                         // differs. For example, a stored time of 1000 with status
                                         // 2 and a report at 2000 with status 0 passes; a report
                                         // at 1000 gives -17.
                                         Alarms a=getEntityManager().find(Alarms.class, new AlarmsPK(-999, prm, pl.getParentID()));
                                         if (a == null)
                                             return -19; // Alarm not found
                                         else {
                                             // Change Alarm only if time after exist alarm
                                             if (a.getTime()<time && a.getParamStatus() != nodeStatus)
                                                     changeAlarm = true;
                                         }
                                     } catch (Exception e)
                                     {
                                         // If the alarm lookup throws, the report is treated as a
                                         // change and is still sent.
                                         changeAlarm = true;
                                     }


                                    }
                            }  finally {
                              // A commit failure goes to the outer catch and yields -16, replacing
                              // any pending -18 or -19 return.
                              tx.commit();
                            }
                            if (!changeAlarm)
                                return -17; // event is not newer or status unchanged
                            // Sent as non-clearing, with the sender as author and the teleport
                            // fields passed through.
                            return newEvent(prm, nodeStatus, Long.valueOf(time), sender,
                                                    fromIP, message, false, null, null,teleportID,
                                                    teleportName, true);

            } catch (Exception e){
                // Covers failures in getting, beginning or committing the transaction, and in
                // newEvent.
                return -16;
            }
    }

    /**
     * Creates an event through newEventExt without cold start, log flag and category.
     */
    @Override
    public long newEvent(Long nodeID, int severity, Long time, String who, String from, String descr, boolean clearing, Boolean setAlarm,String pV,Long teleportID,String teleportName , Boolean isLong){
                        // Calls newEventExt with coldStart false, isLog false and no category.
                        return newEventExt(nodeID, severity, time, who, from, descr, clearing, setAlarm ,pV,teleportID,teleportName,false,isLong,false,null);
    }
	/**
	 * The fixed prefix lets this bean's lines be picked out of standard output.
	 */
	private static void sysOut(String s) {
		System.out.println(">>ServerFaultAPI<< " + s);
	}
	/**
	 * Closes the statement before the connection. Each close is guarded on its own, so a failed
	 * statement close still lets the connection close run; null arguments are skipped.
	 */
	private void closer(Connection conOra,Statement stOra){
                if(stOra!=null)try{stOra.close();} catch(SQLException e){sysOut("Cannot close statement to Oracle");};
		if (conOra!=null)try{conOra.close();}catch(SQLException e){sysOut("Cannot close connection to Oracle");};
	}


    public long newEventExt(Long nodeID, int severity, Long time, String who, String from, String descr, boolean clearing, Boolean setAlarm,String pV,Long teleportID,String teleportName,boolean coldStart,Boolean isLong,Boolean isLog,String category){
	try {
            // The EventCreater service is looked up through ClusterHelper on every call; nothing
            // is cached.
            EventCreaterServiceMBean cr = ClusterHelper.getService("satis.fault:service="
            + "EventCreater", EventCreaterServiceMBean.class);
            // A missing service is reported as SOMERROR rather than thrown.
            if(cr==null){
                sysOut("can't get EventCreaterServiceMBean");
                return SOMERROR;// not access to cluster events
            }
            // The MBean's return value is passed back unchanged.
            return cr.doEventCreater(nodeID, severity, time, who, from, descr, clearing, setAlarm, pV, teleportID, teleportName, coldStart, isLong, isLog, category);
        } 
        catch (Throwable e) {e.printStackTrace(); return SOMERROR;}
    }

            /**
             * Returns true once clearing events have been issued or the alarm is already cleared,
             * and false when nothing matching nodeID is found. The ID is tried first as a node and
             * then as a polling parameter.
             */
            public boolean clearAlarmsForNode(Long nodeID) {
                String user = null;

                // The caller's name becomes the author of the events; it stays null when
                // ServerHelper reports none.
                if (ServerHelper.getCallerName() != null) {
                        user = ServerHelper.getCallerName();
                }

                sysOut("Deactivating node=" + nodeID);
                // One timestamp is shared by every event issued in this call.
                Long clearTime = new Long(System.currentTimeMillis());


                    ObjectTable obj=null;
                    try{
                       // Finding an ObjectTable row selects the node path through FaultMng below;
                       // otherwise the ID is tried as a PollingParam.
                       obj=getEntityManager().find(ObjectTable.class,nodeID);
                       if(obj==null)throw new FinderException();
                            } catch (FinderException ex) {
                        PollingParam polParam=null;
                        // ищем объект с таким id в PollingParam
                        try{
                            polParam=getEntityManager().find(PollingParam.class,nodeID);
                            if(polParam==null)throw new FinderException();
                            Alarms ala=null;
                            // ищем сигнал с таким id
                            try{
                            ala=getEntityManager().find(Alarms.class, new AlarmsPK(-999, nodeID, polParam.getParentID()));
                            if (ala == null) throw new FinderException(); // Alarm not found
				      else {
					    // Severity -1 marks a cleared alarm, so nothing is sent.
					    if (ala.getSeverity() == -1) {
					    	 return true; // already cleared
					    }
				      }
                            }catch(FinderException ex2){
                             sysOut("Alarm for param=" + nodeID + " not found");
                       return false;
                            }
                            int severity = 0;                            
                            // Sends a severity 0, non-clearing event for the parameter, carrying
                            // the localized prefix and the old alarm message. No transaction is
                            // opened here, and the result of newEvent is ignored.
                            newEvent(nodeID, severity, clearTime, user, "localhost",
						LCL.get("event.removedbyserver", "[Снято сервером]") + " " + ala.getMessage(), false,null,null,null,null,false);
                            return true;
                        } catch(FinderException ex2){
                            sysOut("Node and PollingParam with id=" + nodeID + " not found");
                            return false;
                        }


                    }


                    // The returned array is read as parallel vectors: index 0 holds Long parameter
                    // IDs, index 1 Integer statuses and index 2 String messages, matched by
                    // position. A null result returns false.
                    Vector[] retVec = FaultMng.clearAlarmsForNode(nodeID);

                    if (retVec == null) {
                        return false;
                    }

                    Vector vecP = retVec[0];
                    Vector vecS = retVec[1];
                    Vector vecM = retVec[2];
                    Vector vecPS = retVec[3];

                    // Iterates by the size of vecP, so vecS and vecM need at least as many
                    // elements, or elementAt throws.
                    for (int i = 0; i < vecP.size(); i++) {
                            Long paramID = (Long) vecP.elementAt(i);
                            Integer status = (Integer) vecS.elementAt(i);
                            String message = (String) vecM.elementAt(i);

                            // A parameter ID of -1 marks a node-level entry, which is resent for
                            // the node with its stored status and clearing=true; other entries get
                            // severity 0 and clearing=false. For example, (17, 3, "x") yields
                            // newEvent(17, 0, …, false) and (-1, 2, "y") yields newEvent(nodeID,
                            // 2, …, true).
                            if (paramID.longValue() != -1L) {
                                newEvent(paramID,
                                                                    0,
                                                                    clearTime,
                                                                    user,
                                                                    "localhost",
                                                                    LCL.get("event.removedbyserver", "[Снято сервером]") + " " + message,
                                                                    false,null,null,null,null,false);
                            } else {
                                    newEvent(nodeID,
                                            status.intValue(),
                                            clearTime,
                                            user,
                                            "localhost",
                                            LCL.get("event.removedbyserver", "[Снято сервером]") + " " + message,
                                            true,null,null,null,null,false);
                            }
                    }

                    // Returns true even if some newEvent calls reported errors, since their
                    // results are ignored.
                    return true;
            }


    @Resource
    SessionContext sessionContext;
}

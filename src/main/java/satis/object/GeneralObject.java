/*
 * Carries out adding, moving, renaming, reconfiguring and removing devices and their links in the
 * logical trees, for session-bean code that passes in a SessionContext and an EntityManager. Each
 * public operation follows the same steps. It checks the caller's group, opens or joins a user
 * transaction with beginTransaction, and changes entities. It then queues OnCommit callbacks,
 * commits, and runs the callbacks with executeOnCommit. The callbacks send queue messages, refresh
 * virtual storage data, write log entries, and either push changed poll parameters to controllers
 * as an XML document over HTTP or ask for a full controller update. A device's controllers are
 * found by climbing the logical tree, or by following band, analyzer and carrier configuration
 * records. The nesting counter and the callback list belong to one instance, so nested operations
 * on that instance share one transaction and one queue.
 */
package satis.object;

import EDU.oswego.cs.dl.util.concurrent.SynchronizedInt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.ejb.SessionContext;
import javax.management.ObjectName;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.transaction.UserTransaction;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jboss.logging.Logger;
import org.jboss.tm.TxUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

import satis.clientfe.ServerException;
import satis.clientfe.server.TreeTypes;
import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.AddrSender;
import satis.clienttree.LogicalNodesConf;
import satis.clienttree.MessageNodes;
import satis.clienttree.MonitoringMessage;
import satis.clienttree.NodesSender;
import satis.clienttree.ObjectMessage;
import satis.faultmanagement.PreEvent;
import satis.monitoring.GeneralOperation;
import satis.monitoringdata.LogicalNodes;
import satis.monitoringdata.LogicalRoles;
import satis.monitoringdata.LogicalRolesPK;
import satis.monitoringdata.ObjectRoles;
import satis.monitoringdata.ObjectTable;
import satis.monitoringdata.SystemConf;
import satis.monitoringdata.SystemConfPK;
import satis.monitoringdata.Types;
import satis.server.ClusterHelper;
import satis.server.LocalesHelper;
import satis.server.ServerHelper;
import satis.server.ServerInnerException;
import satis.server.XMLHelper;
import satis.spectrum.sm.SystemUtil;
import satis.xmlconf.ConfModule;
import satis.xmlconf.Datas;
import satis.xmlconf.MainModule;
import satis.xmlconf.Parameter;
import satis.xmlconf.PollConfModule;
import satis.xmlconf.XMLConfClient;
import satis.xmlconf.XMLSystemConf;

/** This is class represent all operation that can be done with any device in any tree.
 * This class use by method in session beans that provide interface to server.
 *
 */
public class GeneralObject
{
private static Logger log = Logger.getLogger(GeneralObject.class);
/** message type for logging of added object */
static final int addObjectMessage_id=0;
/** message type for logging of changed object */
static final int changeObjectMessage_id=1;
/** message type for logging of removed object */
static final int removeObjectMessage_id=2;
/** message type for logging of changed object configuration */
static final int changeObjectConfigurationMessage_id=3;

/**
 * Supplies the user transaction for every begin, commit and rollback, and the caller principal
 * that is used for log entries and group checks.
 */
protected SessionContext ctx;
/**
 * Used for entity lookups, merges and flushes, and for the native inserts and deletes on the
 * LogicalNodes and objecttable tables.
 */
protected EntityManager persistanceManager;
/** user transaction for explicaty start and commit transaction */
UserTransaction tx = null;
/** store current number of nested transaction */
SynchronizedInt txCount = new SynchronizedInt(0);
/** collected method that need to summon after commit transaction */
protected Vector<OnCommit> executeOnCommit = new Vector<OnCommit>();
/**
 * Callbacks are run later by executeOnCommit in the order they were queued. Operations queue them
 * only for work that must follow a successful commit.
 */
protected void addMethodOnCommit(OnCommit execute)
{
    executeOnCommit.add(execute);
}
protected void executeOnCommit()
{
	// The size is read again on each pass, so a callback appended while the list is running is
	// also run in this pass.
	for(int i=0;i<executeOnCommit.size();i++)
	{
		executeOnCommit.get(i).execute();
	}
    // Clearing runs only after every callback has returned. If a callback throws, the rest stay
    // queued and run on the next executeOnCommit of this instance.
    executeOnCommit.clear();
}
/** private constuctor for using in getInstance method
 * 
 * @param ctx SessionContext :
 * @param persistanceManager EntityManager : manager for work with entity
 */
private GeneralObject(SessionContext ctx,EntityManager persistanceManager)
{
	this.ctx=ctx;
	this.persistanceManager = persistanceManager;
}

/**get instanse for given parametrs
 *
 * @param ctx SessionContext : 
 * @param persistanceManager EntityManager : 
 * @return GeneralObject :
 */
public static GeneralObject getInstanse(SessionContext ctx,EntityManager persistanceManager)
{
    // A new instance is made on each call, so transaction depth and queued callbacks are never
    // shared between instances.
    return new GeneralObject(ctx,persistanceManager);
}

/** Start transaction ( actualli transaction start only if it not stared earlier )
 */
protected void beginTransaction() throws ServerInnerException
{
	// The transaction is fetched again on each call. If one is already active, only the depth is
	// raised; otherwise a new transaction is begun. On any failure the field is cleared and the
	// error surfaces as ServerInnerException("Server error").
	tx = ctx.getUserTransaction();
	try
	{
		if(TxUtils.isActive(tx))
		{
			txCount.increment();
		}
		else
			tx.begin();
	}
	catch(Exception e)
	{
		e.printStackTrace();
		tx=null;
		throw new ServerInnerException("Server error");
	}
}

/** Commit transaction ( actualli if start was called in more than one method than 
 * first(main) called method must call commit) 
 */
protected void commitTransaction() throws ServerInnerException
{
	// A completed transaction only resets the depth. An active one is committed only at depth 0,
	// and at any greater depth the depth is lowered by one. Any other state falls through to a
	// rollback.
	tx = ctx.getUserTransaction();
    try 
    {
        if(TxUtils.isCompleted(tx))
        {
        	txCount.set(0);
        	return;
        }
        if(TxUtils.isActive(tx))
        {
        	if(txCount.get()==0)
        		tx.commit();
        	else
        		txCount.decrement();
        	return;
        }
        // Reached when the transaction is neither completed nor active, for example when it is
        // marked for rollback. The depth is reset, and rollback-only marking and rollback are each
        // tried with their errors printed and swallowed.
        txCount.set(0);
        try 
        {
            tx.setRollbackOnly();
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        try
        {
        	tx.rollback();
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        return;
    }
    catch (Exception e) 
    {
    	// An unexpected failure of the status check or the commit resets the depth and is rethrown
    	// with code -1 and the original cause.
    	txCount.set(0);
        e.printStackTrace();
        throw new ServerInnerException(-1,e.getCause());
    }
}

/** Roll back transaction
 */
protected void rollBackTransaction() throws ServerInnerException
{
	tx = ctx.getUserTransaction();
	// The depth is reset before anything else, so a rollback from any level discards the whole
	// nesting. An outer commit that follows then finds a completed or inactive transaction and
	// does not commit.
	txCount.set(0);
    try
    {
	    if(TxUtils.isCompleted(tx))
	    {
	        return;
	    }
	    if(TxUtils.isActive(tx))
	    {
	        tx.rollback();
	        return;
	    }		
			// Same fallback as in commitTransaction: for a transaction that is neither completed
			// nor active, errors from marking and rolling back are only printed.
			try 
			{
				tx.setRollbackOnly ();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			try
			{
				tx.rollback();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
	        return;
    }
    catch (Exception e) 
    {
        e.printStackTrace();
        throw new ServerInnerException(-1,e.getCause());
    }
}

/** update info about linkin in local and other devices
 * 
 * @param newnode LogicalNodesConf : new linking information
 * @param logical LogicalNodes : original data
 * @param object ObjectTable : object that linked
 * @throws ServerInnerException
 */
private void changeParent(LogicalNodesConf newnode,LogicalNodes logical,ObjectTable object) throws ServerInnerException
{
	//check that node may be moved to new parent
	VirtualStorageProxy virtual = ServerHelper.getVirtualStorage();
	// The virtual storage has to accept the move first. A refusal is reported as error code 1 from
	// the else branch below.
	if(virtual.checkAllowChangeLogicalParent(logical.getLogicalID(),newnode.getParent()))
	{
		LogicalNodes parentNode = persistanceManager.find(LogicalNodes.class, newnode.getParent());
		// If the new parent logical node does not exist, nothing is changed and no error is
		// raised.
		if(parentNode!=null)
		{
		ObjectTable parentObject = parentNode.getObjectTable();
		// The parent's model must accept the child's model in this tree type, otherwise error code
		// 1 is raised.
		if(!TreeTypes.isAllowedChildType(logical.getTreeType(),parentObject.getModel(),object.getModel(),ctx,persistanceManager))
			throw new ServerInnerException(1);
		// The old parent is read before setParentID, so the callback can refresh and notify both
		// the old and the new parent. The values are held in final locals because the anonymous
		// callback captures them.
		final Long oldParent=logical.getParentID();
		final int treeType = logical.getTreeType();
		final Long newParent = newnode.getParent();
		final Long objectID = newnode.getObjectID();
		final Long logicalID = newnode.getID();
		logical.setParentID(newnode.getParent());
		logical = persistanceManager.merge(logical);
		// Flushing writes the new parent ID within the open transaction, so later queries in the
		// same operation see the move.
		persistanceManager.flush();
		{
			// After commit, the moved node's virtual data and the object's data flag are
			// refreshed, and the child severity of both parents is recalculated. OBJECT_CHANGED
			// messages are then sent for the old parent and for the moved node.
			addMethodOnCommit(new OnCommit()
			{
				public void execute()
				{
					GeneralOperation.updateVirtualLogical(logicalID);
					GeneralOperation.updateObjectHasData(objectID);
					GeneralOperation.updateSeverityChild(oldParent);
					GeneralOperation.updateSeverityChild(newParent);
					NodesSender sender = new NodesSender();
					MessageNodes message = new MessageNodes("General object: object changed");
					message.setLogicalID(oldParent);
					message.setMessageType(MonitoringMessage.OBJECT_CHANGED);
					message.setTreeType(treeType);
					try
					{
						sender.sendAsyncQueue(message, 9);
					}
					catch(NamingException e)
					{
						e.printStackTrace();
					}
					MessageNodes message1 = new MessageNodes("General object: object changed");
					message1.setLogicalID(logicalID);
					message1.setMessageType(MonitoringMessage.OBJECT_CHANGED);
					message1.setTreeType(treeType);
					try
					{
						sender.sendAsyncQueue(message1, 9);
					}
					catch(NamingException e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		}
	}
	else
	{
		throw new ServerInnerException(1);
	}
}

/**updating all information change for device (parent,name and configuration)
 * 
 * @param newnode LogicalNodesConf : object with new information
 * @param data Datas : new configuration information
 * @throws ServerException
 */
public void saveParamForNode(LogicalNodesConf newnode,Datas data) throws ServerException
{
	try
	{
        // A failed group check ends the call silently, without an exception and without opening a
        // transaction.
        if(!GeneralOperation.chekGroup(newnode.getID(),ctx))
            return;
	} catch (ServerInnerException e1)
	{
		e1.printStackTrace();
		throw new ServerException(e1.getErrorCode(),e1.getMessage());
	}
	try
	{
		beginTransaction();
	}
	catch(ServerInnerException e1)
	{
		e1.printStackTrace();
		throw new ServerException(e1.getErrorCode(),e1.getMessage());
	}
	try
	{
		Long id=newnode.getID();
		LogicalNodes logical = null;
		try
		{
			// A lookup failure is printed and treated like a missing node, which raises "Can't
			// find this object."
			logical = persistanceManager.find(LogicalNodes.class, id);
		} catch (RuntimeException e)
		{
			e.printStackTrace();
		}
		if(logical==null)
			throw new ServerInnerException("Can't find this object.");
		ObjectTable object = logical.getObjectTable();
		if(!checkAllowChange(logical))
			throw new ServerInnerException("You can't change this object");
		// A move is attempted only when the requested parent differs. A request to make the node
		// its own parent is skipped without error.
		if(!logical.getParentID().equals(newnode.getParent()))
		{
			if(!logical.getLogicalID().equals(newnode.getParent()))
				changeParent(newnode,logical,object);
		}
		// A rename merges the object and queues a callback. After commit it refreshes the object
		// in virtual storage, sends OBJECT_CHANGED and writes the change log entry.
		if(!newnode.getName().equals(object.getName()))
			{
				object.setName(newnode.getName());
				object = persistanceManager.merge(object);
				final Long objectID = object.getNodeID();
				addMethodOnCommit(new OnCommit()
				{
					public void execute()
					{
						GeneralOperation.updateVirtualObject(objectID, 1);
						ObjectMessage message = new ObjectMessage("General object: save param");
						NodesSender sender = new NodesSender();
						message.setObjectID(objectID);
						message.setMessageType(MonitoringMessage.OBJECT_CHANGED);
						try
						{
							sender.sendAsyncQueue(message, 9);
						}
						catch(NamingException e)
						{
							e.printStackTrace();
						}
						logMessage(changeObjectMessage_id, objectID, 0);
					}
				});		
			}
		try
		{
			commitTransaction();
		}
		catch (ServerInnerException e)
		{
			e.printStackTrace();
			throw new ServerException(e.getErrorCode(),e.getMessage());
		}
	} catch (ServerInnerException e1)
	{
		e1.printStackTrace();
		try
		{
			rollBackTransaction();
		} catch (ServerInnerException e)
		{
			e.printStackTrace();
		}
		throw new ServerException(e1.getErrorCode(),e1.getMessage());
	}
	// The queued callbacks run only when the try block finishes normally, because every failure
	// path above rethrows.
	executeOnCommit();
	// The configuration is saved afterwards in its own transaction by saveObjectConf. A failure
	// there does not undo the move or rename, which are already committed.
	if(data!=null)
		saveObjectConf(newnode.getObjectID(), data);
}

/** updating node configuration
 * 
 * @param nodeid Long : identifaer of node
 * @param conf Datas : new configuration
 * @throws ServerException
 */
public void saveObjectConf(final Long nodeid,Datas conf) throws ServerException
{
	try
	{
        // Unlike saveParamForNode, a failed group check here raises "Permition deny" rather than
        // returning silently.
        if(!GeneralOperation.chekGroupForObject(nodeid,ctx))
            throw new ServerException("Permition deny");
	} catch (ServerInnerException e1)
	{
		e1.printStackTrace();
		throw new ServerException(e1.getErrorCode(),e1.getMessage());
	}
	try
	{
		beginTransaction();
	}
	catch(ServerInnerException e1)
	{
		e1.printStackTrace();
		throw new ServerException(e1.getErrorCode(),e1.getMessage());
	}
	// The flag is cleared before the update, so a true isChanged() afterwards can only have been
	// set by the updateData call.
	conf.setChanged(false);
	try
	{
		try
		{
		    XMLSystemConf xmlXonf = (XMLSystemConf)ServerHelper.getBean("XMLSystemConf");
			xmlXonf.updateData(nodeid,conf);
		}
		catch(Exception e2)
		{
			e2.printStackTrace();
			throw new ServerInnerException("Server error.");
		}
		// Only a real change queues the virtual storage refresh and the OBJECT_CHANGED message.
		if(conf.isChanged())
			{
				addMethodOnCommit(new OnCommit()
				{
					public void execute()
					{
						log.debug("try update " +nodeid );
						GeneralOperation.updateVirtualObject(nodeid, 1);
						GeneralOperation.updateObjectHasData(nodeid);
						ObjectMessage message = new ObjectMessage("General object: save conf");
						NodesSender sender = new NodesSender();
						message.setObjectID(nodeid);
						message.setMessageType(MonitoringMessage.OBJECT_CHANGED);
						try
						{
							sender.sendAsyncQueue(message, 9);
						}
						catch(NamingException e)
						{
							e.printStackTrace();
						}
					}
				});
			}
			// Works out which devices had their activity or parameters changed and queues the
			// controller updates. It returns at once when nothing changed.
			updateObjectConfRelation(nodeid, conf);
			// Flushing before commit makes any flush-time persistence error reach the catch below,
			// which rolls back.
			persistanceManager.flush();
		try
		{
			commitTransaction();
		}
		catch (ServerInnerException e)
		{
			e.printStackTrace();
			throw new ServerException(e.getErrorCode(),e.getMessage());
		}
	} catch (ServerInnerException e1)
	{
		e1.printStackTrace();
		try
		{
			rollBackTransaction();
		} catch (ServerInnerException e)
		{
			e.printStackTrace();
		}
		throw new ServerException(e1.getErrorCode(),e1.getMessage());
	}
	executeOnCommit();
	// The configuration-change log entry is written after the callbacks, including when nothing
	// was changed.
	logMessage(changeObjectConfigurationMessage_id,nodeid,0);
}

private void updateObjectConfRelation(final Long nodeid,Datas conf) throws ServerInnerException
{
	if(!conf.isChanged())
		return;
	ObjectTable object = persistanceManager.find(ObjectTable.class, nodeid);
	// A changer may not exist for a model and type. In that case only the object's own
	// configuration is treated as updated (see the else branch).
	DeviceParameterChanger changer = DeviceParameterChanger.getInstance(persistanceManager, ctx, object.getModel(), object.getType());
	Vector<Long> setNotActive = null;
	final Vector<Long> setNotActive1;
	Vector<Long> setActive=null;
	final Vector<Long> setActive1;
	Hashtable<Long,Datas> updateResult = new Hashtable<Long,Datas>();
	{	
		if(changer!=null)
		{
			// The changer returns, per affected device id, the configuration that changed. It also
			// returns the ids of devices whose activity should be switched off among the children
			// and switched on among the parents.
			updateResult = changer.UpdateParameters(object, conf);
			setNotActive = changer.updateActivityChild(object, conf);
			setActive = changer.updateActivityParent(object, conf);
		}
		else
		{
			updateResult = new Hashtable<Long,Datas>();
			updateResult.put(object.getNodeID(),conf);
		}
	}
	// Null lists from the changer, or no changer at all, are replaced by empty lists so the loops
	// below and the callback can iterate safely.
	if(setNotActive==null)
		setNotActive = new Vector<Long>();
	if(setActive==null)
		setActive = new Vector<Long>();
	Enumeration<Datas> datas = updateResult.elements();	
	while(datas.hasMoreElements())
	{
		Datas data = datas.nextElement();
		// For each returned configuration whose main module changed and has a node id, the
		// "Active" parameter is inspected. If it changed to "0" the device goes to setActive, and
		// any other changed value sends it to setNotActive. Example: Active changing to "1" on
		// node 42 adds 42 to setNotActive.
		MainModule m = data.getMainModule();
		if(m==null)
		    continue;
		if(m.isChanged())
		{
		    if (m.getNodeid()==null)
		        continue;
			Parameter p = data.findParameterInModule(m, "Active");
			if(p!=null)
			if(p.isChanged())
			{
				if(p.getValue().equals("0"))
					{
					log.info("send active "+ m.getNodeid());
						setActive.add(m.getNodeid());
					}
				else
					{
						log.info("send not active "+ m.getNodeid());
						setNotActive.add(m.getNodeid());
					}
			}
		}
	}
	// Final copies are needed because the anonymous callback below captures these collections.
	setActive1=setActive;
	setNotActive1=setNotActive;
	final Hashtable<Long,Datas> updateResult1=updateResult;
	addMethodOnCommit(new OnCommit(){
		public void execute()
		{
			// The callback merges both activity lists and removes those ids from the update map. A
			// device whose activity changed therefore gets a full controller update instead of a
			// manual parameter push. Example: ids {5} active and {7} not active remove entries 5
			// and 7 and leave the others for updateControllerManual.
			Vector<Long> fullControllerUpdate = new Vector<Long>();
			if(setNotActive1!=null)
			{
				for(int i=0;i<setNotActive1.size();i++)
				{
					Long id = setNotActive1.get(i);
					fullControllerUpdate.add(id);
				}
			}
			if(setActive1!=null)
			{
				for(int i=0;i<setActive1.size();i++)
				{
					Long id = setActive1.get(i);
					fullControllerUpdate.add(id);
				}
			}
			{
				for(int i=0;i<fullControllerUpdate.size();i++)
				{
					Long id = fullControllerUpdate.get(i);
					updateResult1.remove(id);
				}
			}
			// Devices in setActive are reported with flag 0 and those in setNotActive with flag 1.
			// sendActiveMessage turns the flag into an event code.
			for(Long id : setActive1)
			{
				sendActiveMessage(id,0);
			}
			for(Long id : setNotActive1)
			{
				sendActiveMessage(id,1);
			}
			// The remaining changed configurations are pushed as XML to their controllers. Their
			// poll modules then get clear-alarm messages for parameters whose Active value changed
			// to something other than "0".
			updateControllerManual(updateResult1);
			sendUpdateControllerMessageForDevice(fullControllerUpdate);
			Enumeration<Datas> datas = updateResult1.elements();
			while(datas.hasMoreElements())
			{
				Datas data = datas.nextElement();
				if(data.isChanged())
				{
					clearAlarmOnPoll(data.getPollConfModule());
					clearAlarmOnPoll(data.getPollModule());
				}				
			}
		}
	});
}

private void sendActiveMessage(Long id,int active)
{
	// The event code is -(1010 + active): -1010 for flag 0 and -1011 for flag 1. The PreEvent also
	// carries active==0 as a boolean.
	int sign=-1;
	log.info("try send active message "+id+":"+active+":"+(1010+active)*sign);
	try
	{
		// This usually runs from a callback after the outer commit, so it opens its own
		// transaction for the lazy entity lookups. A failure to begin is only printed.
		beginTransaction();
	} catch (ServerInnerException e)
	{
		e.printStackTrace();
	}
	try
	{
		String caller = GeneralOperation.getCallerName(ctx);
		PreEvent event = new PreEvent(id, (1010+active)*sign,
				System.currentTimeMillis(), caller, "",active==0, null, null, null, null, false,0);
		// Without a resolved controller the event is addressed to "local" with port -1. Otherwise
		// the first controller found supplies the IP, if one is known, and the port.
		int port = -1;
	    String addr = "local";
	    Vector<Long> contr = new Vector<Long>();
        getParentController(id, contr);
	    if((contr!=null)&&(contr.size()>0))
	    {
	    	long cid = contr.get(0);
	    	String ip = GeneralOperation.findControllerIP(cid,persistanceManager);
	    	if(ip!=null)
	    		addr = ip;
	    	port = GeneralOperation.findControllerPort(cid,persistanceManager);
	    }
		log.info("send active to "+addr+":"+port);
		Vector events = new Vector();
        events.add(event);
        try
        {
        	// The event vector is handed to the limitEvents operation of the EventPoolManagement
        	// MBean through ClusterHelper. Errors are printed and do not stop the commit below.
        	ClusterHelper.invoke( 
                    new ObjectName("satis.fault:service=EventPoolManagement"), 
                    "limitEvents", 
                    new Object[]{addr,port,events,-1},
                    new String[]{"java.lang.String", "int", "java.util.Vector", "long"});
        }
        catch(Exception ex1)
        {
                ex1.printStackTrace();
        }
	} catch (Exception e1)
	{
		e1.printStackTrace();
	}	
	try
	{
		commitTransaction();
	} catch (ServerInnerException e)
	{
		e.printStackTrace();
	}
}

/** send message with request to send new configuration to controllers of given devices
 * 
 * @param devices Vector<Long> : list of devices id
 */
private void sendUpdateControllerMessageForDevice(Vector<Long> devices)
{
	log.info("send update controler message for "+devices);
	// Devices are mapped to their distinct controllers while a transaction is open, because the
	// tree walk loads related entities. Example: devices A and B under the same controller C
	// produce a single update for C.
	Vector<Long> controllers = new Vector<Long>();
	try
	{
		beginTransaction();
	} catch (ServerInnerException e1)
	{
		e1.printStackTrace();
		// If no transaction can be begun, nothing is sent for any device.
		return;
	}
	for(int i=0;i<devices.size();i++)
	{
		Long id = devices.get(i);
		Vector<Long> contr = new Vector<Long>();
		getParentController(id, contr);
		for(int j=0;j<contr.size();j++)
		{
			Long cID = contr.get(j);
			if(!controllers.contains(cID))
				controllers.add(cID);
		}
	}
	try
	{
		commitTransaction();
	} catch (ServerInnerException e)
	{
		e.printStackTrace();
	}
	// Sending starts only after the commit, so the asynchronous address messages run outside the
	// transaction.
	for(int i=0;i<controllers.size();i++)
	{
		Long id = controllers.get(i);
		updateContrroller(id);		
	}
}

public void savePollConfigAsDefault(final Long objectID) throws ServerException
{
	// A failure to begin is printed and the method returns without an exception.
	try
	{
		beginTransaction();
	} catch (ServerInnerException e1)
	{
		e1.printStackTrace();
		return;
	}	
	XMLSystemConf xmlConf = (XMLSystemConf)ServerHelper.getBean("XMLSystemConf");
	int res = 0;
	try
	{
		try
		{
			// Only a result of 1 queues the controller update for this object. Any other result
			// commits without queuing work.
			res=xmlConf.savePollConfigAsDefault(objectID);
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
			throw new ServerInnerException("Can't save new configuration.");
		}
		final Long fobjectID=objectID;
		if(res == 1)
		{
			
			addMethodOnCommit(new OnCommit()
			{
				public void execute()
				{
					Vector<Long> dev = new Vector<Long>();
					dev.add(fobjectID);
					sendUpdateControllerMessageForDevice(dev);
				}
			});
		}
		try
		{
			commitTransaction();
		    // If commit fails, the error is passed to the caller and the queued update is not run here.
		    executeOnCommit();
		} catch (ServerInnerException e)
		{
			e.printStackTrace();
			throw new ServerException(e.getErrorCode(),e.getMessage());
		}
		return;
	} catch (ServerInnerException e1)
	{
		e1.printStackTrace();
		try
		{
			rollBackTransaction();
		} catch (ServerInnerException e)
		{
			e.printStackTrace();
		}
		// This path rethrows with only the message and drops the error code that the other
		// operations pass on.
		throw new ServerException(e1.getMessage());
	}
}

/** generate messages for clear alarm on controller 
 * 
 * @param modules Vector<? extends ConfModule > - modules with poll configuration
 */
private void clearAlarmOnPoll(Vector<? extends ConfModule> modules)
{
	// Modules that did not change are skipped. A clear-alarm message is sent for a module whose
	// Active parameter changed to a value other than "0".
	for(int i=0;i<modules.size();i++)
	{
		ConfModule m = modules.get(i);
		if(!m.isChanged())
			continue;
		Datas d = m.getData();		
		Parameter p = d.findParameterInModule(m, "Active");
		if(p!=null)
		if((p.isChanged())&&(!p.getValue().equals("0")))
			sendClearAlarmMessage(m.getNodeid());
	}
}
	
/** send messages for clear alarm on controller */
private void sendClearAlarmMessage(Long id)
{
	// GeneralOperation takes a list of ids, so the single id is wrapped in a one-element vector.
	Vector<Long> v = new Vector<Long>();
    v.add(id);
    GeneralOperation.sendClearAlarmMessage(v);
}

/** prepare document for send to remote device
 * 
 * @param updateResult Hashtable<Long,Datas> : result of Parameter changing
 */
private void updateControllerManual(Hashtable<Long, Datas> updateResult)
{
	// An empty map returns before any transaction is opened.
	if(updateResult.size()<1)
		return;
	Hashtable<Long,String> controllers = new Hashtable<Long,String>();
	Hashtable<Long,Vector<Long>> objectToController = new Hashtable<Long,Vector<Long>>();
	try
	{
		// First phase: inside a transaction, each device id is mapped to its controllers, and each
		// controller is mapped to its address once.
		beginTransaction();
	} catch (ServerInnerException e1)
	{
		e1.printStackTrace();
		return;
	}
	for(Enumeration<Long> en = updateResult.keys();en.hasMoreElements();)
	{
		Long oID = en.nextElement();
		log.info("try update controller for device " +oID);
		if(objectToController.containsKey(oID))
			continue;
		Vector<Long> contr = new Vector<Long>();
		getParentController(oID, contr);
		objectToController.put(oID, contr);
		for(int i=0;i<contr.size();i++)
		{
			Long id = contr.get(i);
			if(!controllers.containsKey(id))
			{
				String addr = GeneralOperation.findControllerAddr(id, persistanceManager);
				// Controllers with no known address get no map entry. Their documents are built
				// later but skipped when sending.
				if(addr!=null)
					controllers.put(id,addr);
			}
		}
	}
	try
	{
		commitTransaction();
	} catch (ServerInnerException e)
	{
		e.printStackTrace();
	}
	// Second phase: one DOM document with a "data" root is built per controller. It collects rows
	// from every changed configuration routed to that controller. Example: devices D1 and D2 both
	// under controller C produce one document for C holding rows from both.
	Hashtable<Long,Document> update = new Hashtable<Long,Document>();
	Iterator<Map.Entry<Long,Datas>> it = updateResult.entrySet().iterator();
	DocumentBuilder builder;
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e1)
		{
			e1.printStackTrace();
			return;
		}
	}
	while (it.hasNext())
	{
		Map.Entry<Long,Datas> e = it.next();
		Long oID = e.getKey();
		Datas conf = e.getValue();
		// Configurations with no change add nothing, so a controller that receives only unchanged
		// configurations gets no document.
		if(!conf.isChanged())
			continue;
		Vector<Long> contr = objectToController.get(oID);
		if(contr==null)
			continue;
		for(int i=0;i<contr.size();i++)
		{
			Long conID = contr.get(i);
			Document doc = update.get(conID);
			Element root = null;
			if(doc==null)
			{
				doc = builder.newDocument();
				root = doc.createElement("data");
				doc.appendChild(root);
				update.put(conID, doc);
			}
			else
			{
				root = doc.getDocumentElement();
			}
			prepareUpdateDocument(conf.getPollConfModule(),root);
			prepareUpdateDocument(conf.getPollModule(), root);
		}
	}
	Iterator<Map.Entry<Long,Document>> it1 = update.entrySet().iterator();
	LSSerializer serializer;
	LSOutput lsOut;
	// A fresh builder supplies the DOM Load and Save implementation. One serializer and one UTF-8
	// output are reused for every controller.
	try
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		builder = factory.newDocumentBuilder();
		DOMImplementationLS domLS = (DOMImplementationLS) builder.getDOMImplementation();
		serializer = domLS.createLSSerializer();
		lsOut = domLS.createLSOutput();
		lsOut.setEncoding("UTF-8");
	} catch (ParserConfigurationException e2)
	{
		e2.printStackTrace();
		return;
	}
	while (it1.hasNext())
	{
		Map.Entry<Long,Document> e = it1.next();
		Long id = e.getKey();
		Document doc = e.getValue();
		String addr = controllers.get(id);
		if(addr==null)
			continue;
		Element root = doc.getDocumentElement();
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        // Each controller gets a new byte stream on the shared output, so documents are never
        // concatenated.
        lsOut.setByteStream( byteOut );
		
		
		String xml=null;
		try
		{
		    serializer.write(root, lsOut);
		    byteOut.flush();
		    xml = byteOut.toString("UTF-8");
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
		}
		// If serialization failed, nothing is sent and there is no fallback for that controller.
		if(xml!=null)
		try
		{
            	send( addr, xml);		
		} catch (Exception e1)
		{
			e1.printStackTrace();
			// A failed HTTP push falls back to a full address update request for that controller.
			updateContrroller(id);
		}
	}
}

/** send new data to remote device
 * 
 * @param addr String : address of remote device
 * @param text String : data for send
 * @throws Exception
 */
private void send(String addr,String text) throws Exception
{
	System.out.println("try send to " + addr+" \n "+text);
    // The XML goes in a form-encoded POST body as "xml=" followed by the URL-encoded text, sent to
    // a fixed CGI path on the controller address.
    URL u = new URL("http://"+addr+"/cgi-bin/update.pl?type=upd&");
    String cindy = "xml="+URLEncoder.encode(text,"UTF-8");
	HttpURLConnection http = (HttpURLConnection)u.openConnection();
	try
	{
	http.setRequestMethod("POST");
	http.setDoOutput(true);
	OutputStream os = http.getOutputStream();
	// URLEncoder output contains only ASCII characters, so the platform default charset used by
	// getBytes gives the same bytes as UTF-8.
	os.write(cindy.getBytes());
	os.flush();
	os.close();
	http.connect();
	InputStream is = http.getInputStream();
	// At most the first four bytes of the reply are read, and they are only printed. Any reply
	// body counts as success.
	byte[] res = new byte[4];
	int num = is.read(res);
	ByteArrayOutputStream byteStream = new ByteArrayOutputStream(res.length);
	if(num>0)
		byteStream.write(res,0,num);
	is.close();
	String response = byteStream.toString();
	System.out.println("Controller "+addr+" manual update respose - "+response);
	}
	finally
	{
		// The connection is released in finally, so it is closed even when writing or reading
		// throws.
		http.disconnect();
	}
}

private void prepareUpdateDocument(Vector<? extends ConfModule> pollModules,Element root)
{
	// A configuration without modules of this kind contributes nothing.
	if(pollModules==null)
		return;
	for(int i=0;i<pollModules.size();i++)
	{
		ConfModule module = pollModules.get(i);
		prepareUpdateDocument(module, root);
	}
}

/** puttin addible configuration for one poll notion in result message for clier to remote device
 * 
 * @param module ConfModule : poll configuration
 * @param root Element : root of xml
 */
private void prepareUpdateDocument(ConfModule module,Element root)
{
	// Modules that are unchanged or have no node id add no rows. Within a module, only changed
	// parameters are written.
	if(!module.isChanged())
		return;
	if(module.getNodeid()==null)
	    return;
	Vector<Parameter> p = module.getAllParameters();
	for(int i=0;i< p.size();i++)
	{
		prepareUpdateDocument(module.getNodeid(),p.get(i),root);
	}
}

/** add one paramter to result xml document
 * 
 * @param nodeid Long : node id of parameter poll notion
 * @param param Parameter : parameter data
 * @param root Element : root of elements
 */
private void prepareUpdateDocument(Long nodeid,Parameter param,Element root)
{
	// Each changed parameter becomes a row element with Name, NodeID and Value col elements.
	// Example: parameter Gain = 12 on node 42 gives row(col Name=Gain, col NodeID=42, col
	// Value=12).
	if(!param.isChanged())
		return;
	Document doc = root.getOwnerDocument();
	Element rowe = doc.createElement("row");
	Element name = doc.createElement("col");
	name.setAttribute("name", "Name");
	name.setTextContent(param.getName());
	Element ide = doc.createElement("col");
	ide.setAttribute("name","NodeID");
	ide.setTextContent(nodeid.toString());
	Element value = doc.createElement("col");
	value.setAttribute("name", "Value");
	value.setTextContent(param.getValue());
	rowe.appendChild(name);
	rowe.appendChild(ide);
	rowe.appendChild(value);
	root.appendChild(rowe);
}


private void updateContrroller(Long contID)
{
	System.out.println("try update controller " + contID);
	// A null id is ignored. For a non-null id, an asynchronous AddrSender message is sent for that
	// controller, and send failures are only printed.
	if(contID!=null)
	{
		AddrSender as = new AddrSender();
		try
		{
			as.sendAsync(contID);
		} catch (Exception e)
		{
			System.out.println("SYSTEM TREE : Can't send controller addr message");
			e.printStackTrace();
		}	
	}
}

/** check that logical node may be changed
 * 
 * @param logical LogicalNodes : node
 * @return boolean : 
 */
protected boolean checkAllowChange(LogicalNodes logical)
{
	// A node can be changed only when the node exists and its logical id, its object's node id,
	// its object's model and its object's type are all non-zero.
	if(logical==null)
		return false;
	if(logical.getLogicalID().equals(new Long(0)))
		return false;
	ObjectTable object = logical.getObjectTable();
	if(object.getNodeID().equals(new Long(0)))
		return false;
	if(object.getModel()==0)
		return false;
	if(object.getType()==0)
		return false;
	return true;
}

/** find controllers of the band of section carrier,
 * which have carriers option set,
 * and add its to parameter controller
 * 
 * @param node ObjectTable : object that used for find controller
 * @param contr Vector<Long> : collected list of controller id
 */
protected void getParentControllerForSectionCarrier(ObjectTable node,Vector<Long> contr)
{
	log.info("try find controller for section carrier "+node.getNodeID());
	ObjectTable band = null;
	Long bandid = null;
	try
	{
		// The section carrier's "bandid" record names its band. A missing or empty value ends the
		// search without adding anything.
		SystemConf system = persistanceManager.find(SystemConf.class,new SystemConfPK(node.getNodeID(),"bandid"));
		if(system==null)
			return;
		if((system.getValue()==null)||(system.getValue().length()<=0))
			return;
		bandid = new Long(system.getValue());
		band = persistanceManager.find(ObjectTable.class,bandid);
		if(band==null)
			return;
		Vector<Long> potentionalContr = new Vector<Long>();
		// Candidates are the band's own controllers. The loop below keeps only candidates not
		// already collected whose "Carriers" record parses to 1.
		getParentControllerForBand(band, potentionalContr);
		if(potentionalContr.size()>0)
		{
			for(int i=0;i<potentionalContr.size();i++)
			{
				Long pID = potentionalContr.get(i);
				if(!contr.contains(pID))
				{
					SystemConf addCarrierReord=persistanceManager.find(SystemConf.class,new SystemConfPK(pID,"Carriers"));
					String s = addCarrierReord.getValue();
					try
					{
						// A value that is not a number is printed and skips only that controller.
						// Other failures reach the outer catch, which ends the search silently and
						// keeps what was already collected.
						int k = Integer.parseInt(s);
						if(k==1)
							if(!contr.contains(pID))
								contr.add(pID);
					} catch (RuntimeException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
	catch(Exception e)
	{
		return;
	}
}

protected void getParentControllerForCarrier(LogicalNodes node,Vector<Long> contr)
{
	log.info("try find controller for carrier "+node.getNodeID());
	try
		{
			// Each child logical node of a carrier is resolved as a section carrier. Any exception
			// stops the walk silently.
			Set<LogicalNodes> set = node.getLogicalNodes();
			if(set==null)
				return;
			for(Iterator<LogicalNodes> it = set.iterator();it.hasNext();)
			{
				LogicalNodes logicalNode = it.next();
				ObjectTable deviceModel = logicalNode.getObjectTable();
				getParentControllerForSectionCarrier(deviceModel,contr);
			}
		}
		catch(Exception e)
		{
		}
}

protected void getParentControllerForTransponder(LogicalNodes node,Vector<Long> contr)
{
	log.info("try find controller for transponder "+node.getNodeID());
	try
	{
		// Each child of a transponder is resolved as a carrier. The walk therefore continues
		// through section carriers to their bands.
		Set<LogicalNodes> set = node.getLogicalNodes();
		if(set==null)
			return;
		for(Iterator<LogicalNodes> it=set.iterator();it.hasNext();)
		{
			LogicalNodes nodeChild = it.next();
			getParentControllerForCarrier(nodeChild,contr);
		}
	}
	catch(Exception e)
	{
	}
}

protected void getParentControllerForSatelite(LogicalNodes node,Vector<Long>contr)
{
	log.info("try find controller for sattelite "+node.getNodeID());
	try
	{
		// Each child of a satellite is resolved as a transponder. This forms the top of the
		// satellite, transponder, carrier, section carrier, band chain.
		Set<LogicalNodes> set = node.getLogicalNodes();
		if(set==null)
			return;
		for(Iterator<LogicalNodes> it=set.iterator();it.hasNext();)
		{
			LogicalNodes nodeChild = it.next();
			getParentControllerForTransponder(nodeChild, contr);
		}
	}
	catch(Exception e)
	{
	}
}

protected void getParentControllerForSection(LogicalNodes node,Vector<Long>contr)
{
	log.info("try find controller for section "+node.getNodeID());
	try
	{
		// The objects of a section's children are resolved as bands.
		Set<LogicalNodes> set = node.getLogicalNodes();
		if(set==null)
			return;
		for(Iterator<LogicalNodes> it=set.iterator();it.hasNext();)
		{
			LogicalNodes nodeChild = it.next();
			ObjectTable band = nodeChild.getObjectTable();
			getParentControllerForBand(band,contr);
		}
	}
	catch(Exception e)
	{
	}
}

/** find controller for band through the analizer related to it
 * 
 * @param band ObjectTable : object that used for find controller
 * @param contr Vector<Long> : collected list of controller id
 */
protected void getParentControllerForBand(ObjectTable band,Vector<Long> contr)
{
	log.info("try find controller for band "+ band.getNodeID());
	 ObjectTable analizer = null;
	try
	{
		Set<LogicalNodes> logicals = band.getLogicalNodes();
		if(logicals==null)
			return;
		for(Iterator<LogicalNodes> it = logicals.iterator();it.hasNext();)
		{
			LogicalNodes bandNode = it.next();
			// Only the band's tree-type-1 link is used. The band's "said" record names another
			// object, and the controller is resolved from that object's first tree-type-1 logical
			// node. A missing record, value or object ends the search, and a non-numeric value is
			// swallowed by the catch below.
			if(bandNode.getTreeType()==1)
			{
				SystemConf systemBand = persistanceManager.find(SystemConf.class,new SystemConfPK(band.getNodeID(),"said"));
				if(systemBand==null)
					return;
				if(systemBand.getValue()==null)
					return;
				analizer = persistanceManager.find(ObjectTable.class,new Long(systemBand.getValue()));
				if(analizer==null)
					return;
				Set<LogicalNodes> logicalsNodes = analizer.getLogicalNodes();
				if(logicalsNodes!=null)
				{
					for(Iterator<LogicalNodes> it1 = logicalsNodes.iterator();it1.hasNext();)
					{
						LogicalNodes objectNode = it1.next();
						if(objectNode.getTreeType()==1)
						{
							getParentController(objectNode, contr);
							return;
						}
					}
				}
			}
		}	
	}
	catch(Exception e)
	{
	}
}

protected void getParentController(Long objectid,Vector<Long> contr)
{
		try
		{
			// A missing object adds nothing. Runtime errors from the lookup or the walk are
			// printed and swallowed.
			ObjectTable o = persistanceManager.find(ObjectTable.class, objectid);
			if(o==null)
				return;
			getParentController(o,contr);
		}
		catch(RuntimeException e)
		{
			e.printStackTrace();
		}
}

protected void getParentController(ObjectTable node,Vector<Long> contr)
{
    Set<LogicalNodes> logicals = node.getLogicalNodes();
	if(logicals==null)
		return;
	for(Iterator<LogicalNodes> it = logicals.iterator();it.hasNext();)
	{
        LogicalNodes l = it.next();
        // Only links in tree types 1 and 2 are followed to find controllers.
        if((l.getTreeType()==1)||(l.getTreeType()==2))
            getParentController(l,contr);
	}
}

protected void getParentController(LogicalNodes node,Vector<Long> contr)
{
    ObjectTable n = node.getObjectTable();
    // A controller node adds its own id, without duplicates, and ends this branch.
    if(n.getModel()==SystemUtil.CONTROLLER)
    {
		try
		{
		    if(!contr.contains(n.getNodeID()))
		        contr.add(n.getNodeID());
			return;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
    }
    // Special device types use their own lookups instead of climbing the tree. Each returns
    // without checking the parent.
    if(n.getType()==SystemUtil.SECTION_CARRIER)
    {
    	getParentControllerForSectionCarrier(n, contr);
    	return;
    }
    if(n.getType()==SystemUtil.CARRIER)
    {
    	getParentControllerForCarrier(node,contr);
    	return;
    }
    if(n.getType()==SystemUtil.BAND)
    {
    	getParentControllerForBand(n,contr);
    	return;
    }
    if(n.getType()==SystemUtil.TRANSPONDER)
    {
    	getParentControllerForTransponder(node, contr);
    	return;
    }
    if(n.getType()==SystemUtil.SATELLITE)
    {
    	getParentControllerForSatelite(node, contr);
    	return;
    }
    if(n.getType()==SystemUtil.SECTION)
    {
    	getParentControllerForSection(node, contr);
    	return;
    }
    // Any other node climbs to its parent. Example: device D under P under controller C checks D,
    // then P, then adds C.
    LogicalNodes parent = node.getParent();
    if(parent!=null)
    	getParentController(parent,contr);
}

private void setChanged(Datas data)
{
	// Marks the configuration, each poll configuration module and every parameter in those modules
	// as changed, so all of them would be written into an update document.
	data.setChanged(true);
	Vector<PollConfModule> modules = data.getPollConfModule();
	for(int i=0;modules!=null&&i<modules.size();i++)
	{
		PollConfModule conf = modules.get(i);
		conf.setChanged(true);
		Vector<Parameter> params = conf.getAllParameters();
		for(int j=0;j<params.size();j++)
		{
			Parameter param = params.get(j);
			param.setChanged(true);
		}
	}
}

/** insert reference to new object device to tree
 * 
 * @param parentID Long : id of parent node
 * @param objectID Long : id of inserted node
 * @param childRole int : role of child
 * @param parentRole int : role of parent
 * @param relationType int : type of relation
 * @return Long : id of new added logical referens to object
 * @throws ServerException
 */
public Long addObjectToTree(final Long parentID, final Long objectID, final int childRole, final int parentRole, final int relationType)
	throws ServerException
{
	// The caller's group decides the parent lookup. "root" loads the parent directly; any other
	// group must hold a LogicalRoles entry for (group, parentID).
	String group = GeneralOperation.getCallerGroup(ctx);
	try
	{
		beginTransaction();
	} catch (ServerInnerException e3)
	{
		e3.printStackTrace();
		throw new ServerException(e3.getErrorCode(),e3.getMessage());
	}
	try
	{
		LogicalNodes parentNode=null;
		if(!group.equals("root"))
		{
			LogicalRoles parentRoleS = persistanceManager.find(LogicalRoles.class,new LogicalRolesPK(group,parentID));
			if(parentRoleS==null)
				throw new ServerInnerException("permission deny");
			parentNode = parentRoleS.getLogicalNode();
		}
		else
		{
			if(parentID==null)
				throw new ServerInnerException("Please select parent node");
			parentNode = persistanceManager.find(LogicalNodes.class, parentID);
		}
		
		if(parentNode==null)
			throw new ServerInnerException("Please select parent node");
		ObjectTable object=persistanceManager.find(ObjectTable.class, objectID);
		int typeOfParent = parentNode.getObjectTable().getModel();
		int typeOfChild = object.getModel();
		if(!TreeTypes.isAllowedChildType(parentNode.getTreeType(), typeOfParent, typeOfChild, ctx, persistanceManager))
		{
			throw new ServerInnerException(1);
		}
		// An object cannot be linked under a node of itself. This and a disallowed model pair are
		// both reported as error code 1.
		if(object.getNodeID().equals(parentNode.getNodeID()))
		{
			throw new ServerInnerException(1);
		}
		final int treeType = parentNode.getTreeType();
		LogicalNodes node=null;
		// In tree types 1 and 2 the link is inserted natively with logicalID equal to objectID,
		// then read back after a flush. Other trees persist a new entity and read it back by the
		// id it was given.
		if((parentNode.getTreeType()==1)||(parentNode.getTreeType()==2))
		{
			Query q = persistanceManager.createNativeQuery("insert into LogicalNodes(logicalID,nodeID,parentID,childSeverity,treeType,relationType,parentRole,childRole,creationTime) values(:logicalID,:nodeID,:parentID,:childSeverity,:treeType,:relationType,:parentRole,:childRole,:creationTime)");
			q.setParameter("logicalID", objectID);
			q.setParameter("nodeID", objectID);
			q.setParameter("parentID", parentID);
			q.setParameter("childSeverity",-1 );
			q.setParameter("treeType", parentNode.getTreeType());
			q.setParameter("relationType", relationType);
			q.setParameter("parentRole", parentRole);
			q.setParameter("childRole", childRole);
			q.setParameter("creationTime", System.currentTimeMillis());
			q.executeUpdate();
			persistanceManager.flush();
			node= persistanceManager.find(LogicalNodes.class,objectID);
		}
		else
		{
			node = new LogicalNodes();
			node.setChildSeverity(-1);
			node.setNodeID(object.getNodeID());
			node.setParentID(parentID);
			node.setTreeType(parentNode.getTreeType());
			node.setParentRole(parentRole);
			node.setChildRole(childRole);
			node.setRelationType(relationType);
			persistanceManager.persist(node);
			persistanceManager.flush();
			node = persistanceManager.find(LogicalNodes.class, node.getLogicalID());
		}
		final Long id = node.getLogicalID();
		// A non-root caller gets a LogicalRoles entry for the new link, so the group can reach it
		// later.
		if(!group.equals("root"))
		{
			LogicalRoles role = new LogicalRoles();
			role.setPk(new LogicalRolesPK(group,id));
			role.setChildStatus(-1);
			persistanceManager.persist(role);
		}
		// After commit, the object and the parent's child severity are refreshed and OBJECT_ADDED
		// is sent for the new link. A controller update is requested only in tree type 1.
		addMethodOnCommit(new OnCommit()
		{
            public void execute()
            {
            	GeneralOperation.updateVirtualObject(objectID, 2);
            	GeneralOperation.updateSeverityChild(parentID);
            	MessageNodes message = new MessageNodes("General object: object added");
            	NodesSender sender = new NodesSender();
            	message.setLogicalID(id);
            	message.setMessageType(MonitoringMessage.OBJECT_ADDED);
            	message.setTreeType(treeType);
            	try
            	{
                    sender.sendAsyncQueue(message,9);
            	}
            	catch(NamingException e)
            	{
            	    e.printStackTrace();
            	}
            	if(treeType==1)
            	{
            		Vector<Long> update = new Vector<Long>();
            		update.add(objectID);
            		sendUpdateControllerMessageForDevice(update);
            	}
            }
        });		
		try
		{
			commitTransaction();
		} catch (ServerInnerException e)
		{
			e.printStackTrace();
			throw new ServerException(e.getErrorCode(),e.getMessage());
		}
		executeOnCommit();
		return id;
	} catch (ServerInnerException e2)
	{
		e2.printStackTrace();
		try
		{
			rollBackTransaction();
		} catch (ServerInnerException e1)
		{
			e1.printStackTrace();
		}
		throw new ServerException(e2.getErrorCode(),e2.getMessage());
	}
}

/** method for adding new node to tree 
 * 
 * @param newnode LogicalNodesConf : configuration of new logical connection
 * @param data Datas : configuration of related device
 * @return Long : newnode id
 * @throws ServerException
 */
public Long addNode(LogicalNodesConf newnode,Datas data)
    throws ServerException
{
	try
	{
		beginTransaction();
	}
	catch(ServerInnerException e1)
	{
		e1.printStackTrace();
		throw new ServerException(e1.getErrorCode(),e1.getMessage());
	}
	try
	{
	  // Creates the object, its link, its configuration and the subnodes from its model file. It
	  // writes the new ids and tree type back into newnode.
	  addNodeRecursive(newnode,data);
	  persistanceManager.flush();
		final Long logicalID = newnode.getID();
		final Long objectID = newnode.getObjectID();
		final int treeType = newnode.getTreeType();
		
		// The commit happens before the callback is queued. The callback is then run by
		// executeOnCommit further down.
		commitTransaction();
		addMethodOnCommit(new OnCommit()
		{
			public void execute()
			{
				GeneralOperation.updateVirtualObject(objectID, 2);
				MessageNodes message = new MessageNodes("General object: logical added");
				NodesSender sender = new NodesSender();
				message.setLogicalID(logicalID);
				message.setMessageType(MonitoringMessage.OBJECT_ADDED);
				try
				{
					sender.sendAsyncQueue(message,9);
				}
				catch(Exception e)
				{
				    System.out.println("Logical Tree : Can't send root add none message");
				}
				// Here a controller update follows for tree types 1 and 2, whereas addObjectToTree
				// requests it only for tree type 1.
				if((treeType == 1)||(treeType==2))
				{
					Vector<Long> update = new Vector<Long>();
					update.add(objectID);
					sendUpdateControllerMessageForDevice(update);
				}
				logMessage(addObjectMessage_id, objectID, treeType);
			}
		});
	}catch(ServerInnerException e1)
	{
		// A failure is rolled back and rethrown, so no id and no queued callback of the rolled
		// back work reach the caller.
		e1.printStackTrace();
		try
			{
				rollBackTransaction();
			}
			catch(ServerInnerException e2)
			{
				e2.printStackTrace();
			}
		throw new ServerException(e1.getErrorCode(),e1.getMessage());
	}
	executeOnCommit();
	return newnode.getID();
}

/** add node to tree and all it children
 * @param newnode LogicalNodesConf : node logical node for add
 * @param data Datas : related conf information
 * @return Long : id of added node
 * @throws ServerInnerException
 */
protected Long addNodeRecursive(LogicalNodesConf newnode,Datas data) throws ServerInnerException
{
System.out.println("addNodeRecursive> ENTER");
	try
	{
	    // The permission rule matches addObjectToTree: a non-root group needs a LogicalRoles entry
	    // on the requested parent.
	    String group = GeneralOperation.getCallerGroup(ctx);
		LogicalNodes parentNode=null;
		if(!group.equals("root"))
		{
			LogicalRoles parentRole = persistanceManager.find(LogicalRoles.class,new LogicalRolesPK(group,newnode.getParent()));
			if(parentRole==null)
				throw new ServerInnerException("permission deny");
			parentNode = parentRole.getLogicalNode();
		}
		else
		{
			parentNode = persistanceManager.find(LogicalNodes.class, newnode.getParent());
		}
		if(parentNode==null)
			throw new ServerInnerException("Please select parent node");
		if(parentNode.getObjectTable()==null)
			throw new ServerInnerException("Please select parent node");
		int typeOfParent = parentNode.getObjectTable().getModel();
		int treeType = parentNode.getTreeType();
		if(!TreeTypes.isAllowedChildType(parentNode.getTreeType(), typeOfParent,newnode.getSystemType(), ctx, persistanceManager))
		{
			throw new ServerInnerException(1);
		}
		// The device type comes from the Types row of the requested model. New objects start with
		// active 0, severity -1, state 0 and status 0.
		Types modelType = persistanceManager.find(Types.class,newnode.getSystemType());
		final ObjectTable object = new ObjectTable();
		object.setModel(newnode.getSystemType());
		object.setModelType(modelType);
		object.setType(modelType.getDeviceType());
		object.setName(newnode.getName());
		object.setActive(0);
		object.setSeverity(-1);
		object.setState(0);
		object.setStatus(0);
		persistanceManager.persist(object);
		// Flushing assigns the generated node id, which the link insert and the configuration
		// records below need.
		persistanceManager.flush();
		LogicalNodes node = null;
		Long objectId = object.getNodeID();
		if((parentNode.getTreeType()==1)||(parentNode.getTreeType()==2))
		{
			Query q = persistanceManager.createNativeQuery("insert into LogicalNodes(logicalID,nodeID,parentID,childSeverity,treeType,relationType,parentRole,childRole,creationTime) values(:logicalID,:nodeID,:parentID,:childSeverity,:treeType,:relationType,:parentRole,:childRole,:creationTime)");
			q.setParameter("logicalID", objectId);
			q.setParameter("nodeID", objectId);
			q.setParameter("parentID", newnode.getParent());
			q.setParameter("childSeverity",-1);
			q.setParameter("treeType", parentNode.getTreeType());
			q.setParameter("relationType", newnode.getRelationType());
			q.setParameter("parentRole", newnode.getParentRole());
			q.setParameter("childRole", newnode.getChildRole());
			q.setParameter("creationTime", System.currentTimeMillis());
			System.out.println("parent = " + newnode.getParent());
			q.executeUpdate();
			persistanceManager.flush();
			node= persistanceManager.find(LogicalNodes.class,objectId);
		}
		else
		{
			node = new LogicalNodes();
			node.setChildSeverity(-1);
			node.setNodeID(object.getNodeID());
			node.setObjectTable(object);
			node.setParentID(newnode.getParent());
			node.setTreeType(treeType);
			node.setChildRole(newnode.getChildRole());
			node.setParentRole(newnode.getParentRole());
			node.setRelationType(newnode.getRelationType());
			persistanceManager.persist(node);
			persistanceManager.flush();
		}
		Long id = node.getLogicalID();
		// The caller's LogicalNodesConf receives the new logical id, object id and tree type.
		// addNode returns these values and uses them in its callback.
		newnode.setId(id);
		newnode.setObjectId(objectId);
		newnode.setTreeType(treeType);
		// A non-root group gets role entries for both the new link and the new object. The role on
		// the link lets recursive subnode inserts pass the parent permission check.
		if(!group.equals("root"))
		{
			LogicalRoles role = new LogicalRoles();
			role.setPk(new LogicalRolesPK(group,id));
			role.setChildStatus(-1);
			role.setLogicalNode(node);
			persistanceManager.persist(role);
			ObjectRoles objectRole = new ObjectRoles(group, objectId);
			objectRole.setObject(object);
			persistanceManager.persist(objectRole);
		}
		persistanceManager.flush();
		// Configuration is added before subnodes, so each subnode is inserted only after its
		// parent's configuration exists.
		addConfToNode(objectId,data);
		persistanceManager.flush();
		addSubObject(node,object,modelType);
System.out.println("addNodeRecursive> EXIT");
		return id;
	} catch (RuntimeException e1)
	{
		// Runtime errors become a ServerInnerException with code -1 through throwException, which
		// addNode then rolls back.
		throwException(e1);
		return null;
	}
}

private void throwException(Exception e1) throws ServerInnerException
{
	e1.printStackTrace();
	// A ServerInnerException passes through unchanged, and any other exception becomes code -1.
	// The trace is printed in both cases.
	if(e1 instanceof ServerInnerException)
		throw (ServerInnerException)e1;
	else
		throw new ServerInnerException(-1);
}

/** setin default or new configuration in new node
 * 
 * @param id Long : id of new added node
 * @param data Datas : new configuration information if exist
 * @throws ServerInnerException
 */
protected void addConfToNode(final Long id,Datas data) throws ServerInnerException
{
System.out.println("addConfToNode> : ENTER"+id);
	XMLSystemConf xmlSystem = ((XMLSystemConf) ServerHelper.getBean("XMLSystemConf"));
	// Defaults are inserted first and the supplied data is applied over them. Null data keeps the
	// defaults.
	xmlSystem.insertDefault(id);
	if(data!=null)
		xmlSystem.updateData(id,data);
	// Only devices with an "Active" record get an activity event with flag 1 after commit.
	SystemConf conf = persistanceManager.find(SystemConf.class,new SystemConfPK(id,"Active"));
	if(conf != null)
	{
		addMethodOnCommit(new OnCommit()
		{
			public void execute()
			{
				sendActiveMessage(id, 1);
			}
		});
	}
	XMLConfClient xmlDevice = (XMLConfClient)ServerHelper.getBean("XMLConfClient");
	xmlDevice.insertDefault(id);
System.out.println("addConfToNode> EXIT: "+id);
}

/** insert logical nodes link for all subnodes of device described in its configuration file
 * 
 * @param node LogicalNodes : node that added
 * @param object ObjectTable : node related device
 * @param model Types : node device type
 * @throws ServerInnerException
 */
protected void addSubObject(LogicalNodes node,ObjectTable object,Types model) throws ServerInnerException
{
	String conf = model.getConfTableName();
	// The model file is chosen by tree type within the model's configuration folder. Example: tree
	// type 1 reads object1.xml. A missing file, an unparsable document or no tree element adds no
	// subnodes.
	File xmlFile = LocalesHelper.getConfFile("object"+node.getTreeType()+".xml",conf);
	if(!xmlFile.exists())
		return;
	Document doc = XMLHelper.loadXMLDocument(xmlFile);
	if(doc==null)
		return;
	Element root = doc.getDocumentElement();
	NodeList list = root.getElementsByTagName("tree");
	if(list.getLength()<1)
		return;
	Element tree = (Element)list.item(0);
	addSubObject(tree,node.getLogicalID());
}

/** Check subobject of element in xml
 * 
 * @param parent Element : element for check
 * @param logicalid Long : id of parent logical node
 * @throws ServerInnerException
 */
protected void addSubObject(Element parent,Long logicalid)
	throws ServerInnerException
{
	NodeList list = parent.getChildNodes();
	// Each element child becomes a new node under logicalid and is added with default
	// configuration. Its own element children are then added beneath it, following the XML
	// nesting.
	for(int i=0;i<list.getLength();i++)
	{
		Node n = list.item(i);
		if(n instanceof Element)
		{
			Element node = (Element)n;
			LogicalNodesConf newnode = new LogicalNodesConf();
			newnode.setName(node.getAttribute("name"));
			newnode.setParent(logicalid);
			int model=0;
			int parentRole=0; 
			int childRole=0;
			int relationType=0;
			try
			{
				// A missing attribute gives an empty string, which Integer.parseInt rejects. The
				// whole element and its subtree are then skipped.
				model=Integer.parseInt(node.getAttribute("model"));
				parentRole=Integer.parseInt(node.getAttribute("parentRole"));
				childRole=Integer.parseInt(node.getAttribute("childRole"));
				relationType=Integer.parseInt(node.getAttribute("relationType"));
			}
			catch(RuntimeException e)
			{
				continue;
			}
			newnode.setSystemType(model);
			newnode.setRelationType(relationType);
			newnode.setParentRole(parentRole);
			newnode.setChildRole(childRole);
			Long id = addNodeRecursive(newnode,null);
			if(id!=null)
			{
				addSubObject((Element)n,id);
			}
		}
	}
}

protected void logMessage(int messageType,Long objectID,int treeType)
{
    String id = null;
    
    // Maps the operation and tree type to a log identifier. Add and remove events in tree types
    // other than 0, 1 and 2 write no log entry.
    switch(messageType)
    {
        case addObjectMessage_id:
        {
            switch(treeType)
            {
            case 0:
                id="ga01";
                break;
            case 1:
                id="ga02";
                break;
            case 2:
                id="ga03";
                break;
            }
            break;
        }
        case changeObjectMessage_id:
        {
            id="gc01";
            break;
        }
        case removeObjectMessage_id:
        {
            switch(treeType)
            {
            case 0:
                id="gd01";
                break;
            case 1:
                id="gd02";
                break;
            case 2:
                id="gd03";
                break;
            }
            break;
        }
        case changeObjectConfigurationMessage_id:
        {
        	id="gc02";
        }
    }
    if(id!=null)
    {
        // The entry records the caller principal's name with the object id.
        String userName = ctx.getCallerPrincipal().getName();
        satis.util.Logger.log(id,userName,objectID);
    }
    
}

/**remove link between logical tree and device
 * 
 * @param id Long : id of logical node to remove
 * @param deleteAll boolean : if it true - true that object that linked also removed
 * @throws ServerException
 */
public void remove(final Long id,final boolean deleteAll) throws ServerException
{
	try
	{
        // A failed group check ends the call silently, as in saveParamForNode.
        if(!GeneralOperation.chekGroup(id,ctx))
            return;
	} catch (ServerInnerException e1)
	{
		e1.printStackTrace();
		throw new ServerException(e1.getErrorCode(), e1.getMessage());
	}
	try
	{
		beginTransaction();
	}
	catch(ServerInnerException e1)
	{
		e1.printStackTrace();
		throw new ServerException(e1.getErrorCode(), e1.getMessage());
	}
	try
	{
		LogicalNodes logical = persistanceManager.find(LogicalNodes.class, id);
		ObjectTable object = logical.getObjectTable();
		if(!checkAllowChange(logical))
			throw new ServerInnerException("This object can't be remove");
		final Vector<Long> parentController = new Vector<Long>();
		// With deleteAll, controllers are gathered from every tree-type-1 and tree-type-2 link of
		// the object. Otherwise only this link is used, and only when it is in tree type 1 or 2.
		// Each gathered controller gets an address update after commit.
		if(deleteAll)
		{
			getParentController(object, parentController);
		}
		else
			if((logical.getTreeType()==2)||(logical.getTreeType()==1))
				getParentController(logical, parentController);
		addMethodOnCommit(new OnCommit()
		{
			public void execute()
			{
				for(int i=0;i<parentController.size();i++)
				{
					updateContrroller(parentController.get(i));
				}
			}
		});
		Vector<Long> subController = new Vector<Long>();
		if(deleteAll)
		{
			getSubController(object, subController);
		}
		else
			if(logical.getTreeType()==1)
				getSubController(logical, subController);
		final Long objectID = object.getNodeID();
		addMethodOnCommit(new OnCommit()
		{
			public void execute()
			{
				GeneralOperation.updateVirtualObject(objectID, 2);
			}
		});
		if(!deleteAll)
		{
			final Long parentID = logical.getParentID();
			addMethodOnCommit(new OnCommit()
			{
				public void execute()
				{
					GeneralOperation.updateSeverityChild(parentID);
				}
			});
			Set<LogicalNodes> logicalBound = object.getLogicalNodes();
			// When this is the object's only link, the whole object is removed and OBJECT_REMOVED
			// is sent by object id. Otherwise only the link is removed and the message is sent by
			// logical id and tree type.
			if(logicalBound.size()<2)
			{
				persistanceManager.remove(object);
				addMethodOnCommit(new OnCommit()
				{
					public void execute()
					{
						ObjectMessage message = new ObjectMessage("General object: object removed");
						message.setObjectID(objectID);
						message.setMessageType(MonitoringMessage.OBJECT_REMOVED);
						try
						{
							NodesSender sender = new NodesSender();
							sender.sendAsyncQueue(message, 9);
						}
						catch(NamingException e)
						{
							e.printStackTrace();
						}
					}
				});
			}
			else
			{
				persistanceManager.remove(logical);
				final int treeType = logical.getTreeType();
				final Long logicalID = logical.getLogicalID();
				addMethodOnCommit(new OnCommit()
				{
					public void execute()
					{
						MessageNodes message = new MessageNodes("General object: object removed");
						message.setLogicalID(logicalID);
						message.setMessageType(MonitoringMessage.OBJECT_REMOVED);
						message.setTreeType(treeType);
						try
						{
							NodesSender sender = new NodesSender();
							sender.sendAsyncQueue(message, 9);
						}
						catch(NamingException e)
						{
							e.printStackTrace();
						}
					}
				});
			}
		}
		else
		{
			// Before the object is removed, the child severity of every parent it was linked under
			// is queued for refresh.
			Set<LogicalNodes> logicalBound = object.getLogicalNodes();
			if(logicalBound!=null)
			{
				for(Iterator<LogicalNodes> it = logicalBound.iterator();it.hasNext();)
				{
					LogicalNodes n = it.next();
					if(n.getParentID()!=null)
					{
						final Long parentID = n.getParentID();
						addMethodOnCommit(new OnCommit()
						{
							public void execute()
							{
								GeneralOperation.updateSeverityChild(parentID);
							}
						});
					}
				}
			}
			persistanceManager.remove(object);
			addMethodOnCommit(new OnCommit()
			{
				public void execute()
				{
					ObjectMessage message = new ObjectMessage("General object: object changed");
					message.setObjectID(objectID);
					message.setMessageType(MonitoringMessage.OBJECT_REMOVED);
					try
					{
						NodesSender sender = new NodesSender();
						sender.sendAsyncQueue(message, 9);
					}
					catch(NamingException e)
					{
						e.printStackTrace();
					}
				}
			});		
		}
		// The tree type is read from the removed link and captured by the log callback, which runs
		// after commit.
		int treeType = logical.getTreeType();
		addMethodOnCommit(new OnCommit()
		{
			public void execute()
			{
				logMessage(removeObjectMessage_id, objectID, treeType);
			}
		});
		commitTransaction();
	} catch (ServerInnerException e)
	{
		e.printStackTrace();
		try
		{
			rollBackTransaction();
		} catch (ServerInnerException e1)
		{
			e1.printStackTrace();
		}
		throw new ServerException(e.getErrorCode(), e.getMessage());
	}
	executeOnCommit();
}

protected void getSubController(LogicalNodes logical, Vector<Long> contr)
{
	// Descends through child links and collects the first controller on each branch without going
	// below it. Duplicates are not filtered.
	if(logical.getObjectTable().getType()==SystemUtil.CONTROLLER)
	{
		contr.add(logical.getNodeID());
		return;
	}
	Set<LogicalNodes> set = logical.getLogicalNodes();
	if(set==null)
		return;
	for(Iterator<LogicalNodes> it = set.iterator();it.hasNext();)
	{
		getSubController(it.next(),contr);
	}
}

protected void getSubController(ObjectTable object, Vector<Long> contr)
{
	Set<LogicalNodes> set = object.getLogicalNodes();
	if(set==null)
		return;
	for(Iterator<LogicalNodes> it = set.iterator();it.hasNext();)
	{
		LogicalNodes logical = it.next();
		// Only tree-type-1 links of the object are searched.
		if(logical.getTreeType()==1)
			getSubController(logical,contr);
	}
}

protected void removeAllUnBound()
{
	// Pending changes are flushed first, so the native delete sees the current links. It then
	// deletes every object with no logical node at all.
	persistanceManager.flush();
	Query q = persistanceManager.createNativeQuery("delete from objecttable where nodeid not in (select nodeid from logicalnodes)");
	q.executeUpdate();
	persistanceManager.flush();
}

/** internal  interface need for collect method that must be called after transaction commit*/
protected interface OnCommit
{
	/**
	 * Runs after a successful commit. Several callbacks open their own transactions because the
	 * original one is already finished.
	 */
	public void execute();
}
}

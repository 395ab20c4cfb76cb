/*
 * Remote stateless session bean that serves fault-management clients. It reads parameter names
 * from the system XML configuration, reads and writes state tables through FaultMng, raises clear
 * events through the local server fault bean, and answers event and alarm queries. Every query
 * method goes through getEventQueryResult. That method turns its arguments into EventFilter
 * objects on an EventQuery, adds a group restriction for callers outside the root group, and runs
 * the query on a JDBC connection that it closes afterwards. The state-setting and alarm-clearing
 * methods are limited by the container to the root, admin and operator roles.
 */
package satis.faultmanagement;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.annotation.Resource;
import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.management.ObjectName;
import javax.persistence.EntityManager;

import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;
import org.jboss.ejb3.annotation.SecurityDomain;

import satis.clientfe.ClientFaultAPI;
import satis.clientfe.Event;
import satis.clientfe.FaultException;
import satis.faultmanagement.filter.EventFilter;
import satis.faultmanagement.sisql.FaultMng;
import satis.monitoring.GeneralOperation;
import satis.server.ClusterHelper;
import satis.server.ServerHelper;
import satis.xmlconf.Datas;
import satis.xmlconf.Module;
import satis.xmlconf.XMLSystemConf;

@Stateless(name = "ClientFaultAPIBean")
@Remote(ClientFaultAPI.class)
@RemoteBindings(
{
	// The bean is reachable under two JNDI names, and the second binding goes through the
	// SatisInvokerConnector invoker.
	@RemoteBinding(jndiBinding = "ClientFaultAPIRemote")
	, @RemoteBinding(jndiBinding = "ClientFaultAPI"
		, invokerName = "SatisInvokerConnector")
})
@TransactionManagement(value = TransactionManagementType.CONTAINER)
@SecurityDomain("satis")
public class ClientFaultAPIBean implements ClientFaultAPI
{
	// Injected by the container; it supplies the caller principal used as the sender name and for
	// the group lookup.
	@Resource
	SessionContext sessionContext;

	// The local server bean is looked up by name on every call rather than being cached.
	public ServerFaultAPILocal getFaultAPI()
	{
		return (ServerFaultAPILocal)
			ServerHelper.getBean("ServerFaultAPI");
	}

	EntityManager manager = null;

	// The manager is fetched lazily once per bean instance and then reused by later calls on that
	// instance.
	EntityManager getEntityManager()
	{
		if(manager == null)
		{
			manager = ServerHelper.getPersistanceManager();
		}
		return manager;
	}

	private static void sysOut(String msg)
	{
		System.out.println(">>ClientFaultAPI<< "+msg);
	}

	// Flattens the default module tree for the type into three parallel vectors, returned in a
	// Hashtable under the keys vName, vAlias and vType, where index i in each vector describes the
	// same module. A module with a type is a leaf and is taken. A typeless module with children is
	// a group whose children are examined, down to three levels. Returns null when there is no
	// default, there are no modules, or any exception occurs.
	@PermitAll
	@SuppressWarnings("unchecked")
	public Object getParamNames(int type)
	{
		try
		{
			XMLSystemConf xsc = (XMLSystemConf) ServerHelper.getBean("XMLSystemConf");
			Datas d = xsc.getDefault(type);
			if(d==null)return null;
			Vector<Module> v = d.getModules();
			if(v==null || v.size()==0)return null;
			Vector<String>  vName = new Vector<String> ();
			Vector<String>  vAlias= new Vector<String> ();
			Vector<Integer> vType = new Vector<Integer>();
			Module m;
			Vector<Module> vj,vk;
			for(int i=0;i<v.size();i++)
			{
				m = v.get(i);
				vj = m.getModules();
				// A top-level module named main is skipped together with all its children.
				if(m.getName().equals("main"))continue;
				// Only a typeless module with children is descended into; a typeless module
				// without children falls to the else branch, where unboxing its null type throws
				// and the catch makes the whole call return null.
				if(m.getType()==null && vj != null)
				{
					for(int j=0;j < vj.size();j++)
					{
						m = vj.get(j);
						vk = m.getModules();
						if(m.getType()==null && vk != null)
						{
							for(int k=0;k < vk.size();k++)
							{
								m = vk.get(k);
								// At the third level, typeless modules are dropped without
								// descending further.
								if(m.getType()!=null)
								{
									vName.add(m.getName());
									vType.add(new Integer(m.getType().intValue()));
									// When a module has no alias, its name is used as the alias.
									vAlias.add(m.getAlias()==null?m.getName():m.getAlias());
								}
							}
						}
						else
						{
							vName.add(m.getName());
							vType.add(new Integer(m.getType().intValue()));
							vAlias.add(m.getAlias()==null?m.getName():m.getAlias());
						}
					}
				}
				else
				{
					vName.add(m.getName());
					vType.add(new Integer(m.getType().intValue()));
					vAlias.add(m.getAlias()==null?m.getName():m.getAlias());
				}
			}
			Hashtable h = new Hashtable();
			h.put("vName" ,vName);
			h.put("vAlias",vAlias);
			h.put("vType" ,vType);
			return h;
		}
		catch(Exception e)
		{
			return null;
		}
	}

	// When FaultMng has no states for the type and no class parameter was given, this asks the
	// FaultManagement MBean across the cluster to load states for the type and then reads again.
	// With a class parameter, an empty result is returned as is. Reload failures are only printed,
	// so the caller may still get null or an empty vector.
	@TransactionAttribute(value=TransactionAttributeType.NEVER)
	public Vector<?> getStatesForType(int type,String classParam) throws FaultException
	{
		Vector<?> v = (Vector<?>)FaultMng.getStatesForType(type,classParam);
		if(v==null
			|| v.size()<1)
		{
			try
			{
				if(classParam==null)
				{
					// The signature array names the primitive int so that loadStates(int) is
					// matched; type is autoboxed into the argument array.
					ClusterHelper.invoke(new ObjectName("satis.fault:service=FaultManagement")
						, "loadStates", new Object[]
						{
							type
						}, new String[]
						{
							"int"
						});
					v = (Vector<?>)FaultMng.getStatesForType(type, classParam);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return v;
	}

	public Vector<?> getStatesForNode(Long nodeID, String classParam) throws FaultException
	{
		return (Vector<?>)FaultMng.getStatesForNode(nodeID, classParam);
	}

	// TransactionAttribute NEVER makes the container reject a call that arrives inside a
	// transaction.
	@RolesAllowed(
	{
		"root"
		,"admin"
		,"operator"
	})
	@TransactionAttribute(TransactionAttributeType.NEVER)
	public void setStatesForType(Vector<?> table, int type, String classParam)
		throws FaultException
	{
		FaultMng.setStatesForType((Vector<?>)table, type, classParam);
	}

	@RolesAllowed({"root"
		, "admin"
		,"operator"
		})
	@TransactionAttribute(TransactionAttributeType.NEVER)
	public void setStatesForNode(Vector<?> table, Long nodeID, int type, String classParam)
		throws FaultException
	{
		FaultMng.setStatesForNode((Vector<?>)table, nodeID, type, classParam);
	}

	// A paramID other than -1 marks a parameter-level event: its param ID is sent as the node with
	// status 0 and the seventh flag false. Otherwise the event's node ID and status are sent with
	// that flag true. Both branches use the current time, the caller name and localhost as the
	// source, keep the event's location, and return null.
	@RolesAllowed(
	{
		"root"
		,"admin"
		,"operator"
	})
	public String clearAlarm(Event clearEvent)
	{
		if(clearEvent.getParamID().longValue() != - 1)
		{
			getFaultAPI().newEvent(clearEvent.getParamID(),
								   0,
								   new Long(System.currentTimeMillis()),
								   ServerHelper.getCallerName(),
								   "localhost",
								   clearEvent.getMessage(),
								   false,
								   null,
								   null,
								   clearEvent.getLocationID(),
								   clearEvent.getLocationName(),
								   null);
		}
		else
		{
			getFaultAPI().newEvent(clearEvent.getNodeID(),
								   clearEvent.getStatus(),
								   new Long(System.currentTimeMillis()),
								   ServerHelper.getCallerName(),
								   "localhost",
								   clearEvent.getMessage(),
								   true,
								   null,
								   null,
								   clearEvent.getLocationID(),
								   clearEvent.getLocationName(),
								   null);
		}
		return null;
	}

	// The loop stops at the first non-null result, but clearAlarm(Event) always returns null, so
	// every event is processed and null is returned, including for an empty list.
	@RolesAllowed(
	{
		"root"
		,"admin"
		,"operator"
	})
	public String clearAlarms(List<Event> clearEvents)
	{
		String otvet = null;

		for(Iterator<?> it = clearEvents.iterator(); it.hasNext();)
		{
			otvet = clearAlarm((Event) it.next());
			if(otvet != null)
			{
				break;
			}
		}
		return otvet;
	}

	// Works like the node branch above but without a location, and the sender comes from the
	// session context principal rather than ServerHelper.
	@RolesAllowed(
	{
		"root"
		,"admin"
		,"operator"
	})
	public String clearAlarm(Long nodeID, int status, String message)
	{
		getFaultAPI().newEvent(nodeID,
							   status,
							   new Long(System.currentTimeMillis()),
							   sessionContext.getCallerPrincipal().getName(),
							   "localhost",
							   message,
							   true,
							   null,
							   null,
							   null,
							   null,
							   null);
		return null;
	}

	public int countFilteredEvents(List<Long> arr, List<Integer> severityArr, List<Integer> typeArr, Long timeLow, Long timeHigh, Boolean isAlarms)
	{
		// The lower bound defaults to 24 hours before now: 1000*60*60*24 = 86,400,000 ms, which
		// fits in an int before it is subtracted from the long time.
		if(timeLow == null)
		{
			// last day
			timeLow = Long.valueOf(System.currentTimeMillis() - 1000 * 60 * 60 * 24);
		}
		// getEventQueryResult returns null for a caller without a group, and unboxing then throws
		// NullPointerException. A failed count query throws with the underlying error.
		return ((Integer)getEventQueryResult(true, Integer.MAX_VALUE, arr, severityArr, typeArr, timeLow, timeHigh, isAlarms, 1, null)).intValue();
	}

	// Reads the Alarms table with no time bound and no practical row limit.
	public List<Event> getAlarms()
	{
		return (List<Event>)
			getEventQueryResult(false, Integer.MAX_VALUE, null, null, null, null, null, true, 1, null);
	}

	// Returns alarms for a single object by way of the object filter.
	public List<Event> getAlarmsForNode(Long objectID)
	{
		List<Long> arr = new ArrayList<Long> ();
		arr.add(objectID);
		return (List<Event>)
			getEventQueryResult(false, Integer.MAX_VALUE, arr, null, null, null, null, true, 1, null);
	}

	// Returns events, not alarms, from the last 24 hours, newest first.
	public List<Event> getAllEvents()
	{
		long timeLow = System.currentTimeMillis() - 1000 * 60 * 60 * 24;// last day
		return (List<Event>)
			getEventQueryResult(false, Integer.MAX_VALUE, null, null, null, Long.valueOf(timeLow), null, false, 1, null);
	}

	// Returns an Integer for count queries, otherwise a List<Event>. It returns null when the
	// caller has no group or a list query fails; a failed count query throws a RuntimeException
	// carrying the cause. sortType 1 selects descending time order.
	private Object getEventQueryResult(
		boolean isCountOnlyQuery
		, long queryLimit
		, List<Long> arr
		, List<Integer> severityArr
		, List<Integer> typeArr
		, Long timeLow
		, Long timeHigh
		, Boolean isAlarms
		, int sortType
		, Long criticalEventID)
	{
		// A null isAlarms selects the Events table; sortType 1 gives newest first, and any other
		// value gives ascending order.
		EventQuery query = new EventQuery(isAlarms == null ? false : isAlarms.booleanValue(), isCountOnlyQuery, sortType == 1);
		{
			// add object filters if any
			if((arr != null) && (arr.size() > 0))
			{
				query.addFilter(EventFilter.getObjectFilter(arr));
			}

			// add severity filters if any
			if((severityArr != null) && (severityArr.size() > 0))
			{
				query.addFilter(EventFilter.getSevirityFilter(severityArr));
			}

			// add type filters if any
			if((typeArr != null) && (typeArr.size() > 0))
			{
				query.addFilter(EventFilter.getModelFilter(typeArr));
			}

			// add timeLow filter if any
			if(timeLow != null)
			{
				query.addFilter(EventFilter.getMinTimeFilter(timeLow));
			}

			// add timeHigh filter if any
			if(timeHigh != null)
			{
				query.addFilter(EventFilter.getMaxTimeFilter(timeHigh));
			}

			// add GroupID filter if any
			String group = GeneralOperation.getCallerGroup(sessionContext);
			// The group is checked before a connection is taken, so the early null return leaves
			// nothing to close.
			if(group == null)
			{
				return null;
			}
			// Root callers see every group; any other group gets a group filter.
			if(!group.equals("root"))
			{
				query.addFilter(EventFilter.getGroupFilter(group));
			}
		}

		Connection con = ServerHelper.getConnection();

		try
		{
			// queryLimit caps the number of rows read from the result set, and Integer.MAX_VALUE
			// works as effectively unbounded.
			return query.execute(con, queryLimit);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(isCountOnlyQuery)
			{
				throw new RuntimeException(e);
			}
			return null;
		}
		finally
		{
			try
			{
				// The connection is closed on every path, including the rethrow for count queries.
				con.close();
			}
			catch(SQLException e)
			{
				e.printStackTrace();
			}
		}
	}

	// A negative queryLimit reads all rows, since the limit check in execute stops only when the
	// count reaches exactly zero.
	public List<Event> getFilteredEvents(long queryLimit, List<Long> arr, List<Integer> severityArr, List<Integer> typeArr, Long timeLow, Long timeHigh, Boolean isAlarms,int sortType, Long criticalEventID)
	{
		return (List<Event>)getEventQueryResult(false, queryLimit, arr, severityArr, typeArr, timeLow, timeHigh, isAlarms, sortType, criticalEventID);
	}

	// Caps the rows read for the last 24 hours at limit; a limit of 0 returns an empty list.
	public List<Event> getLastEvents(long limit)
	{
		long timeLow = System.currentTimeMillis() - 1000 * 60 * 60 * 24; // last day
		return (List<Event>)
			getEventQueryResult(false, limit, null, null, null, Long.valueOf(timeLow), null, false, 1, null);
	}

	// Combines the 24-hour window with a filter for one object, capped at limit rows read.
	public List<Event> getLastEventsForNode(long limit, Long objectID)
	{
		long timeLow = System.currentTimeMillis() - 1000 * 60 * 60 * 24; // last day
		List<Long> arr = new ArrayList<Long> ();
		arr.add(objectID);
		return (List<Event>)
			getEventQueryResult(false, limit, arr, null, null, Long.valueOf(timeLow), null, false, 1, null);
	}
}

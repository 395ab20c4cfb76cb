/*
 * Links VSAT terminals to their GCUs by combining JPA queries over polling parameters, system
 * configuration and object tables with logical-tree lookups from the virtual storage. A terminal
 * belongs to a GCU when its "GCUId" polling value equals the GCU's "Address" configuration value
 * and both have logical nodes under the same parent. Every public method maps object ids to
 * logical nodes through findLogical, optionally filtering by parent. getViewForHub collects and
 * groups terminals first, then pairs each GCU with its group or lists it alone.
 */
package satis.vsat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.annotation.Resource;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;
import org.jboss.ejb3.annotation.SecurityDomain;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.LogicalNodesConf;
import satis.monitoringdata.ObjectTable;
import satis.monitoringdata.PollingParam;
import satis.monitoringdata.SystemConf;
import satis.monitoringdata.SystemConfPK;
import satis.server.ServerHelper;

@Stateless(name="VSATTerminalsServerBean")
@SecurityDomain("satis")
@Remote({VSATTerminalsServer.class})
@RemoteBindings({@RemoteBinding(jndiBinding="VSATTerminalsServerRemote"),@RemoteBinding(jndiBinding="VSATTerminalsServer",invokerName="SatisInvokerConnector")})
public class VSATTerminalsServerBean implements VSATTerminalsServer {
// Set by the container through the annotated setter below.
SessionContext sessionContext;
	 @Resource
	  public void setSessionContext(SessionContext sessionContext) {
	    this.sessionContext = sessionContext;
	  }
	
	@SuppressWarnings("unchecked")
	@Override
	public Long findGCUForTerminal(Long objectID) {
		VirtualStorageProxy proxy=ServerHelper.getVirtualStorage();
		
		// Takes the terminal's first logical node under any parent; that node's parent is the link
		// star the GCU must share.
		LogicalNodesConf terminal=findLogical(proxy, objectID, null);
		Long linkStar=terminal==null?null:terminal.getParent();
		if(linkStar==null) return null;
		
		EntityManager manager=ServerHelper.getPersistanceManager();
		
		// Only the first GCUId parameter returned for the terminal is used.
		Query q=manager.createQuery("select p from PollingParam p where p.parentID=:parent and p.name=:name");
		q.setParameter("parent", objectID);
		q.setParameter("name", "GCUId");
		List res=q.getResultList();
		if(res==null||res.isEmpty()) return null;
		
		PollingParam p=(PollingParam)res.get(0);
		
		String gcuID=p.getLastPoll();
		// A blank or whitespace-only GCU id means no GCU can be matched.
		if(gcuID==null||gcuID.trim().length()<1) return null;
		
		q=manager.createQuery("select o from ObjectTable o inner join o.systemConf s where o.type=:type and s.pk.name=:name and s.value=:value");
		// Several objects of type 1031 may carry the same Address, so the candidates are filtered
		// by link star below.
		q.setParameter("type", 1031);
		q.setParameter("name", "Address");
		q.setParameter("value", gcuID);
		
		res=q.getResultList();
		if(res==null||res.isEmpty()) return null;
		// Returns the first candidate with a logical node under the terminal's link star, so a GCU
		// using the same address in another star is skipped.
		for(int i=0;i<res.size();i++){
			ObjectTable o=(ObjectTable)res.get(i);
			if(findLogical(proxy, o.getNodeID(), linkStar)!=null)
				return o.getNodeID();
		}
		
		return null;
	}

	
	
	@SuppressWarnings("unchecked")
	@Override
	public List<VSATTerminal> getTerminals(Long objectID) {
		EntityManager manager=ServerHelper.getPersistanceManager();
		// A missing Address row for the object gives null.
		SystemConf conf=manager.find(SystemConf.class, new SystemConfPK(objectID,"Address"));
		
		if(conf==null) return null;
			
		String val=conf.getValue();
		// An empty address returns null rather than matching terminals whose GCUId is empty.
		if(conf.getValue()==null||conf.getValue().length()<1) return null;
		
		VirtualStorageProxy proxy=ServerHelper.getVirtualStorage();
		
		LogicalNodesConf gcu=findLogical(proxy, objectID, null);
		Long linkStar=gcu==null?null:gcu.getParent();
		if(linkStar==null) return null;
		
		// The fetch join loads each terminal's polling parameters in the same query, which is why
		// one object can appear in several rows.
		Query q=manager.createQuery("select o from PollingParam p inner join p.objectTable o inner join fetch o.pollingParam where p.name=:param and p.lastPoll=:value order by o.name");
		q.setParameter("param", "GCUId");
		q.setParameter("value", val);
		List list=q.getResultList();
		List<VSATTerminal> terminals=new ArrayList<VSATTerminal>();
		VSATTerminal t=null;
		// Node id of the last terminal added; -1 before the first.
		long prev=-1;
		for(int i=0;i<list.size();i++){
			ObjectTable o=(ObjectTable)list.get(i);
			// the fetch join may return the same object several times in a row
			if(findLogical(proxy, o.getNodeID(), linkStar)!=null&&o.getNodeID()!=prev){
				prev=o.getNodeID();
				t= new VSATTerminal();
				t.setName(o.getName());
				t.setActive(o.getActive());
				t.setSeverity(o.getSeverity());
				// The time starts at the object's state time and is raised to the newest parameter
				// time, e.g. state time 100 with parameters at 90 and 150 gives 150.
				t.setTime(o.getStateTime());
				t.setId(o.getNodeID());
				terminals.add(t);
				Set<PollingParam> params=o.getPollingParam();
				if(params!=null){	
					Iterator<PollingParam> it=params.iterator();
					while(it.hasNext()){
						PollingParam p=it.next();
						// Values are keyed by parameter name; a later parameter with the same name
						// overwrites the earlier one.
						t.getValues().put(p.getName(),p.getLastPoll());
						if(p.getTime()>t.getTime())
							t.setTime(p.getTime());
					}
				}	
			}
		}
		
		return terminals;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<VSATTerminalInstance> getViewForHub(Long objectID) {
		List<VSATTerminalInstance> res=new ArrayList<VSATTerminalInstance>();
		try {
		VirtualStorageProxy proxy=ServerHelper.getVirtualStorage();
		EntityManager manager=ServerHelper.getPersistanceManager();
		// Objects of type 1032 whose logical parent is the hub, with their polling parameters
		// fetched.
		Query q=manager.createQuery("select o from LogicalNodes l inner join l.objectTable o inner join fetch o.pollingParam where l.parentID=:parent and o.type=1032 order by o.name");
		
		// GCUId value to the terminal instances that report it, read by the GCU pass below.
		Map<String,List<VSATTerminalInstance>> terminals=new HashMap<String,List<VSATTerminalInstance>>();
		q.setParameter("parent", objectID);
		List<ObjectTable> ts=q.getResultList();
		long prev=-1;
		for(int i=0;i<ts.size();i++){
			ObjectTable o=ts.get(i);
			// the fetch join may return the same object several times in a row
			if(o.getNodeID()!=prev){
				prev=o.getNodeID();
				// Objects without a logical node under this hub are left out.
				LogicalNodesConf lo=findLogical(proxy, o.getNodeID(), objectID);
				if(lo==null) continue;
				VSATTerminalInstance inst=new VSATTerminalInstance();
				inst.setTerminal(lo);
				res.add(inst);
				Set<PollingParam> params=o.getPollingParam();
				// "Time" ends as the largest parameter time and stays unset when no time is above
				// 0.
				long time=0;
				if(params!=null){
					Iterator<PollingParam> it=params.iterator();
					while(it.hasNext()){
						PollingParam p=it.next();
						if(p.getTime()>time){
							time=p.getTime();
							inst.getParams().put("Time", Long.toString(time));
						}
						// GCUId goes into the grouping map instead of the params; an empty value
						// leaves the terminal ungrouped.
						if(p.getName().equals("GCUId")){
							if(p.getLastPoll()!=null&&p.getLastPoll().length()>0){
								List<VSATTerminalInstance> l=terminals.get(p.getLastPoll());
								if(l==null){
									l=new ArrayList<VSATTerminalInstance>();
									terminals.put(p.getLastPoll(), l);
								}
								l.add(inst);
							}
						}
						else if(p.getType()==5&&p.getLastPoll()!=null){
							inst.getParams().put(p.getName(), p.getLastPoll());
						}
					}
				}
			}	
		}
		
		// GCUs under the hub, each joined with its Address configuration row.
		q=manager.createQuery("select o,s from LogicalNodes l inner join l.objectTable o,SystemConf s where l.parentID=:parent and o.type=1031 and s.pk.id=o.nodeID and s.pk.name='Address' order by o.name");
		q.setParameter("parent", objectID);
		List gcus =q.getResultList();
		for(int i=0;i<gcus.size();i++){
			Object[] row=(Object[])gcus.get(i);
			ObjectTable g=(ObjectTable)row[0];
			LogicalNodesConf lo=findLogical(proxy, g.getNodeID(), objectID);
			if(lo==null) continue;
			SystemConf conf=null;
			if(row[1]!=null)
				conf=(SystemConf)row[1];
			VSATTerminalInstance inst=null;
			List<VSATTerminalInstance> ls=null;
			if(conf!=null&&conf.getValue()!=null&&conf.getValue().length()>0)
				ls=terminals.get(conf.getValue());
			// A GCU with terminals is attached to each of their instances and gets no row of its
			// own; otherwise it becomes an instance with no terminal, and terminals whose GCUId
			// matched no GCU keep a null gcu.
			if(ls!=null&&!ls.isEmpty()){
				for(VSATTerminalInstance ij:ls)
					ij.setGcu(lo);
			}
			else {
				inst=new VSATTerminalInstance();
				res.add(inst);
				inst.setGcu(lo);	
			}
		}
		} catch(Exception e) {
			// Any failure is printed and rethrown unchecked, so callers never get a partly filled
			// list.
			e.printStackTrace();
			throw new RuntimeException(e);
			
		}	
		return res;
	}

	// The storage takes logical ids, these methods object ids: this gives the logical node of
	// object objectID under logical parent parent, or its first logical node when parent is null.
	private static LogicalNodesConf findLogical(VirtualStorageProxy proxy, Long objectID, Long parent) {
		Vector<LogicalNodesConf> ls=proxy.getLogicalsObjectForObject(objectID, "root");
		if(ls!=null)
			for(LogicalNodesConf l:ls)
				if(parent==null||parent.equals(l.getParent()))
					return l;
		return null;
	}

}

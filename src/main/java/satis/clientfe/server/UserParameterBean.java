/*
 * Stateless bean that serves user parameter data, the parameter-list tree and the configuration
 * history. Object and type data go through ObjectDataLoader and TypeDataLoader, and fall back to
 * model or parent-type data when nothing is stored. The tree and its option lists are read through
 * the JPA entity manager, and names and values are localized to the caller's language. Localized
 * text is also written under the default language. The two history methods use a plain JDBC
 * connection and return empty results when it is unavailable.
 */
package satis.clientfe.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.Query;

import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jboss.logging.Logger;

import satis.clientfe.UserParameter;
import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.monitoringdata.ObjectTable;
import satis.monitoringdata.ParameterListName;
import satis.monitoringdata.ParameterListNamePK;
import satis.monitoringdata.ParameterListValue;
import satis.monitoringdata.ParameterListValuePK;
import satis.monitoringdata.ParametersList;
import satis.monitoringdata.Types;
import satis.parameter.ListTreeNode;
import satis.parameter.ObjectData;
import satis.parameter.Option;
import satis.server.LocalesHelper;
import satis.server.ServerHelper;
import satis.userparameters.DataLoader;
import satis.userparameters.ObjectDataLoader;
import satis.userparameters.TypeDataLoader;

@Stateless(name="UserParameterBean")
@SecurityDomain("satis")
@Remote(UserParameter.class)
@RemoteBindings( { @RemoteBinding(jndiBinding = "UserParameterRemote"), @RemoteBinding(jndiBinding = "UserParameter", invokerName = "SatisInvokerConnector") })
public class UserParameterBean implements UserParameter 
{
	@Resource SessionContext sessionContext;
	// Transaction-scoped entity manager for the monitoringDB unit, set by the container through
	// setPersistentContext.
	EntityManager manager;
	private static Logger log = Logger.getLogger(PoolBeanFEBean.class);
	@PersistenceContext(type = PersistenceContextType.TRANSACTION, unitName = "monitoringDB")
	public void setPersistentContext(EntityManager em)
	{
		manager = em;
		
	}
	// Returns the name/value pairs recorded for one history entry, which is identified by the time
	// and caller pair that getDeviceLog lists. A null value is stored as an empty string. An
	// exception is only printed, so the map may hold just the rows read before it.
	public Map<String,String> getDeviceLogForUser(Long id,Long time, String caller)
	{
		Connection con = ServerHelper.getConnection();
		Map<String,String> res = new HashMap<String,String>();
		if(con==null)return res;
		try
		{
			try
			{
				PreparedStatement st = con.prepareStatement("select name,value from confhistory where objectid=? and type=? and time=? and whochange=?");
				st.setLong(1,id);
				// Only history rows of type 6 are read, the same filter getDeviceLog uses.
				st.setInt(2,6);
				st.setLong(3,time);
				st.setString(4,caller);
				ResultSet r = st.executeQuery();
				while(r.next())
				{
					String name = r.getString(1);
					String val = r.getString(2);
					if(val==null)val="";
					res.put(name, val);
				}
				r.close();
				st.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		finally
		{
			// The connection is closed even when the query fails; the statement and result set are
			// closed only on success.
			try
			{
				con.close();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
		return res;
	}
	// Returns two parallel lists: index 0 holds times as Long and index 1 holds callers. Entry i
	// of both lists forms one distinct history entry, newest first and then ordered by caller.
	// Both lists stay empty when there is no connection or the query fails.
	public List[] getDeviceLog(Long id)
	{
		Connection con = ServerHelper.getConnection();
		List[] res = new List[2];
		res[0]=new ArrayList();
		res[1] = new ArrayList();
		if(con==null)return res;
		try
		{
			try
			{
				PreparedStatement st = con.prepareStatement("select DISTINCT time,whochange from confhistory where objectid=? and type=? order by time desc,whochange");
				st.setLong(1,id);
				st.setInt(2,6);
				ResultSet r = st.executeQuery();
				while(r.next())
				{
					long time = r.getLong(1);
					String caller = r.getString(2);
					res[0].add(time);
					res[1].add(caller);
				}
				r.close();
				st.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		finally
		{
			try
			{
				con.close();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
		return res;
	}
	// Yields null instead of throwing when the proxy cannot be obtained, so callers must check for
	// null.
	protected VirtualStorageProxy getVirtualStorage()
	{
		try
		{
			return ServerHelper.getVirtualStorage();
		}
		catch(Exception e)
		{
			log.error("can't get virtual storage proxy");
			return null;
		}
	}
	
	// Stored object data is returned marked unchanged and sorted. Without stored data, the data of
	// the object's model is loaded and marked changed throughout. The result is null for an
	// unknown object or on any exception.
	public ObjectData getUserData(Long objectID)
	{
		try
		{
			long time = System.currentTimeMillis();
			DataLoader loader = new ObjectDataLoader(manager,objectID);
			ObjectData data = loader.getUserData();
			log.info("time to get Data "+(System.currentTimeMillis()-time));
			if(data==null)
			{
				// no object-specific data: fall back to the data of the object's model
				ObjectTable t = manager.find(ObjectTable.class,objectID);
				if(t!=null)
				{
					data = getUserData(t.getModel());
					if(data!=null)data.setChangedRecursive(true);
					return data;
				}
				else return null;
			}
			else
			{
				data.setChangedRecursive(false);
				data.sort(0);
				return data;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	
	// Walks up to the device type when a type has no data of its own. For example, type 12 with
	// device type 5 returns type 5's data marked changed. The recursion stops at a type that is
	// its own device type, which yields null. A missing Types row throws, and the catch turns that
	// into null.
	public ObjectData getUserData(Integer typeID)
	{
		try
		{
			long time = System.currentTimeMillis();
			DataLoader loader = new TypeDataLoader(manager,typeID);
			ObjectData data = loader.getUserData();
			log.info("time to get Data "+(System.currentTimeMillis()-time));
			if(data==null)
			{
				// no type-specific data: fall back to the data of the parent device type
				Types t = manager.find(Types.class,typeID);
				if(t.getDeviceType()!=typeID)
				{
					data = getUserData(t.getDeviceType());
					if(data!=null)data.setChangedRecursive(true);
					return data;
				}
				else return null;
			}
			else
			{
				data.setChangedRecursive(false);
				data.sort(0);
				return data;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
	}
	public void saveUserData(Long objectID,ObjectData data,List toDelete)
	{
		DataLoader loader = new ObjectDataLoader(manager,objectID);
		loader.saveUserData(data,toDelete);
	}

	public void saveUserData(Integer typeID,ObjectData data, List toDelete)
	{
		DataLoader loader = new TypeDataLoader(manager,typeID);
		loader.saveUserData(data,toDelete);
	}

	// Builds the tree in two passes. The first pass creates one node per row keyed by id, and the
	// second attaches each node to its parent or adds it to the roots when its parent id is null.
	// A node whose parent id matches no row is neither a root nor a child.
	public List<ListTreeNode> getListTree()
	{
		String lang = LocalesHelper.getCallerLanguage();
		
		Query q = manager.createQuery("select o from ParametersList o");
		Map<Long,ListTreeNode> loaded = new HashMap<Long, ListTreeNode>();
		List<ParametersList> res = q.getResultList();
		List<ListTreeNode> roots = new ArrayList<ListTreeNode>();
		for(int i=0;i<res.size();i++)
		{
			ParametersList p = res.get(i); 
			ListTreeNode n = new ListTreeNode();
			n.setParentID(p.getParentID());
			n.setId(p.getId());
			loaded.put(p.getId(),n);
		}
		Iterator<ListTreeNode> it = loaded.values().iterator();
		while(it.hasNext())
		{
			ListTreeNode n = it.next();
			if(n.getParentID()==null)roots.add(n);
			else
			{
				ListTreeNode parent = loaded.get(n.getParentID());
				if(parent!=null)parent.getChildren().add(n);
			}
		}

		// The caller's language runs first and the default language fills only the gaps, because
		// getNamesForTree keeps a name once set and getValuesForTree skips options already
		// present.
		getNamesForTree(loaded, lang);
		if(!lang.endsWith(LocalesHelper.Def_Language))
			getNamesForTree(loaded, LocalesHelper.Def_Language);
		getValuesForTree(loaded, lang);
		if(!lang.endsWith(LocalesHelper.Def_Language))
			getValuesForTree(loaded, LocalesHelper.Def_Language);
		return roots;
	}
	// Sets each node's name from rows in the given language, leaving names that are already set
	// untouched. Ids are parsed via toString, so any numeric column type works.
	public void getNamesForTree(Map<Long,ListTreeNode> loaded,String lang)
	{
		Query q = manager.createNativeQuery("select id,name from  ParameterListName  where lang=:lang");
		q.setParameter("lang", lang);
		List res = q.getResultList();
		for(int i=0;i<res.size();i++)
		{
			Object row[] = (Object[]) res.get(i);
			Long id = new Long(row[0].toString());
			String name = row[1].toString();
			ListTreeNode n = loaded.get(id);
			if(n.getName()==null)n.setName(name);
		}
	}
	// Appends an option, with opt as its value and the text as its name, to the node with that id.
	// The option is added only if the node's list does not already contain an equal one.
	public void getValuesForTree(Map<Long,ListTreeNode> loaded,String lang)
	{
		Query q = manager.createNativeQuery("select id,opt,value from  ParameterListValue where lang=:lang");
		q.setParameter("lang", lang);
		List res = q.getResultList();
		for(int i=0;i<res.size();i++)
		{
			Object row[] = (Object[]) res.get(i);
			Long id = new Long(row[0].toString());
			Integer opt = new Integer(row[1].toString());
			String value = row[2].toString();
			Option o = new Option();
			o.setName(value);
			o.setValue(opt);
			ListTreeNode n = loaded.get(id);
			if(!n.getOptions().contains(o))n.getOptions().add(o);
		}
	
}
	// Persists a new list row and copies its id into the node. The name is stored under the
	// caller's language and, when that differs, under the default language too. The same node
	// object is returned.
	public ListTreeNode addNode(ListTreeNode node)
	{
		String lang = LocalesHelper.getCallerLanguage();
		
		ParametersList pl = new ParametersList();
		pl.setParentID(node.getParentID());
		manager.persist(pl);
		ParameterListName name = new ParameterListName();
		node.setId(pl.getId());
		name.setPk(new ParameterListNamePK(pl.getId(),lang));
		name.setName(node.getName());
		manager.persist(name);
		
		if(!LocalesHelper.Def_Language.equals(lang))
		{
			name = new ParameterListName();
			node.setId(pl.getId());
			name.setPk(new ParameterListNamePK(pl.getId(),LocalesHelper.Def_Language));
			name.setName(node.getName());
			manager.persist(name);
		}
		
		return node;
	}
	// Removes the options in delete from every language in one native statement, with no language
	// condition. It then upserts the remaining options: texts in the caller's language are
	// overwritten, while default-language texts are only inserted when missing. Any failure is
	// printed and rethrown unchecked.
	public void saveOption(Long id,List<Option> options,List<Option> delete)
	{
		try
		{
			String lang = LocalesHelper.getCallerLanguage();
		if(delete.size()>0)
		{
			StringBuffer sql = new StringBuffer("delete from ParameterListValue where id=");
			sql.append(id);
			sql.append(" and opt in (");
			for(int i=0;i<delete.size();i++)
			{
				Option o = delete.get(i);
				sql.append(o.getValue());
				// A comma goes between values only, so two options with values 3 and 7 give "opt
				// in (3,7)".
				if(i<delete.size()-1)sql.append(',');
			}
			sql.append(')');
			Query q = manager.createNativeQuery(sql.toString());
			q.executeUpdate();
		}
		saveOption(id, options, lang,true);
		if(!LocalesHelper.Def_Language.equals(lang))
		{
			saveOption(id, options, LocalesHelper.Def_Language,false);
		}
		
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	// Looks up each option by the key of id, language and option value. An existing row gets the
	// new text only when update is true, and a missing row is always inserted.
	private void saveOption(Long id,List<Option> options,String lang,boolean update)
	{
		for(int i=0;i<options.size();i++)
		{
			Option o = options.get(i);
			ParameterListValue pv = manager.find(ParameterListValue.class,new ParameterListValuePK(id,lang,o.getValue()));
			if(pv!=null)
			{
				if(update)pv.setValue(o.getName());
			}
			else
			{
				pv = new ParameterListValue();
				pv.setPk(new ParameterListValuePK(id,lang,o.getValue()));
				pv.setValue(o.getName());
				manager.persist(pv);
			}
		}
	}
}

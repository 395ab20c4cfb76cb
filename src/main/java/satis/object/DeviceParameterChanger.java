/*
 * Base for changers that apply a device's parameter data and work out which linked nodes change
 * activity with it. Subclasses implement UpdateParameters, while the shared methods read the
 * "Active" system parameter and act only when it is marked changed. On value "1" they walk the
 * object's logical-node trees down to collect inactive descendants, and on another value they walk
 * up to collect ancestors whose activity is not 0. Each walk fills one vector of node IDs, and an
 * empty result comes back as null.
 */
package satis.object;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.ejb.SessionContext;
import javax.persistence.EntityManager;

import satis.monitoringdata.LogicalNodes;
import satis.monitoringdata.ObjectTable;
import satis.server.ServerInnerException;
import satis.xmlconf.Datas;
import satis.xmlconf.Parameter;

public abstract class DeviceParameterChanger {
    EntityManager persistanceManager;
    SessionContext context;
	public DeviceParameterChanger(EntityManager persistanceManager, SessionContext context) {
		this.persistanceManager =persistanceManager;
		this.context = context;
	}
	public abstract Hashtable<Long,Datas> UpdateParameters(ObjectTable object,Datas data) throws ServerInnerException;
	/**
	 * Returns a new GeneralParamterChanger built over the given entity manager and session
	 * context.
	 */
	public static DeviceParameterChanger getInstance(EntityManager persistanceManager,SessionContext context,int model, int type){
		return new GeneralParamterChanger(persistanceManager, context);
	}
	
	/**
	 * Single-tree variant: a RuntimeException raised while reading the parameter or walking the
	 * tree is logged and rethrown as ServerInnerException.
	 */
	public Vector<Long> updateActivityChild(ObjectTable object,Datas data,int treeType) throws ServerInnerException
	{
		try
		{
			Parameter p = data.findSystemParameter("Active");
			if (p != null && p.isChanged())
			{		//2.A. Если параметр изменился
				if (p.getValue().equals("1")) 
					return updateActivityChild(object,treeType);
			}
			return null;
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			throw new ServerInnerException("Error update activity children elements");
		}
	}

	/**
	 * Walks tree types 1 and 2 and joins the results; if tree 1 found nothing, tree 2's vector is
	 * returned as is, which may be null.
	 */
	public Vector<Long> updateActivityChild(ObjectTable object,Datas data) throws ServerInnerException
	{
		Parameter p = data.findSystemParameter("Active");
		if (p != null && p.isChanged())
		{		//2.A. Если параметр изменился
			if (p.getValue().equals("1"))
			{	//2.A.I. Если узел был активирован
				Vector<Long> res = updateActivityChild(object,1);
				Vector<Long> res1 = updateActivityChild(object,2);
				if (res != null)
				{
					if (res1 != null)
						res.addAll(res1);
					return res;
				}
				else
				{
					return res1;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Returns null rather than an empty vector when no ID was collected, so callers must check for
	 * null.
	 */
	public Vector<Long> updateActivityChild(ObjectTable object,int treeType) throws ServerInnerException 
	{
		Vector<Long> updated = new Vector<Long>();
		updateActivityChild(object, updated,treeType);
		if (updated.size() > 0)
			return updated;
		return null;
	}

	public Vector<Long> updateActivityParent(ObjectTable object,Datas data) throws ServerInnerException
	{
		Parameter p = data.findSystemParameter("Active");
		if (p != null && p.isChanged())
		{		//2.A. Если параметр изменился
			// Any non-null value other than "1", for example "0", counts as deactivation.
			if (p.getValue() != null && !p.getValue().equals("1"))
			{	//2.A.I. Если узел был деактивирован
				Vector<Long> res = updateActivityParent(object,1);
				Vector<Long> res1 = updateActivityParent(object,2);
				if (res != null)
				{
					if (res1 != null)
						res.addAll(res1);
					return res;
				}
				else
				{
					return res1;
				}
			}
		}
		return null;
	}
	
	public Vector<Long> updateActivityParent(ObjectTable object,Datas data,int treeType)
							throws ServerInnerException
	{
		try
		{
			Parameter p = data.findSystemParameter("Active");
			if (p != null && p.isChanged())
			{		//2.A. Если параметр изменился
				if (!p.getValue().equals("1"))
					return updateActivityParent(object,treeType);
			}
			return null;
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			throw new ServerInnerException("Error update activity parent element");
		}
	}

	public Vector<Long> updateActivityParent(ObjectTable object,int treeType) throws ServerInnerException 
	{
		Vector<Long> updated = new Vector<Long>();
		updateActivityParent(object, updated,treeType);
		if (updated.size() > 0)
			return updated;
		return null;
	}

	/**
	 * Only the object's logical nodes in the requested tree are used as starting points.
	 */
	protected void updateActivityChild(ObjectTable object,Vector<Long> updated,int treeType) throws ServerInnerException  
	{
		Set<LogicalNodes> logicals = object.getLogicalNodes();
		if (logicals == null)
			return;
		Iterator<LogicalNodes> lIt = logicals.iterator();
		while (lIt.hasNext())
		{
			LogicalNodes l = lIt.next();
			if (l.getTreeType() == treeType)
				updateActivityChild(l, updated);
		}
	}


	/**
	 * Descends depth-first, but only through children whose object has getActive() other than 1;
	 * an active child stops the descent below it. Example: the root has child B at 0, B has child
	 * C at 1, and C has child D at 0; only B's ID is added.
	 */
	protected void updateActivityChild(LogicalNodes l,Vector<Long> updated) throws ServerInnerException  
	{
		Set<LogicalNodes> children = l.getLogicalNodes();
		if (children == null)
			return;
		Iterator<LogicalNodes> cIt = children.iterator();
		while (cIt.hasNext())
		{
			LogicalNodes c = cIt.next();
			ObjectTable cO = c.getObjectTable();
			if (cO.getActive() != 1)
			{
				// The contains check keeps each ID once within one walk.
				if (!updated.contains(cO.getNodeID()))
					updated.add(cO.getNodeID());
				updateActivityChild(c, updated);
			}
		}
	}

	protected void updateActivityParent(ObjectTable object,Vector<Long> updated,int treeType) throws ServerInnerException
	{
		Set<LogicalNodes> logicals = object.getLogicalNodes();
		if (logicals == null)
			return;
		Iterator<LogicalNodes> lIt = logicals.iterator();
		while (lIt.hasNext())
		{
			LogicalNodes l = lIt.next();
			if (l.getTreeType() == treeType)
				updateActivityParent(l, updated);
		}
	}

	/**
	 * Climbs parent links while the parent object's getActive() is not 0, adding each parent's ID;
	 * a parent at 0 or a missing parent ends the climb. Example: parent P at 1 and grandparent G
	 * at 0 give [P].
	 */
	protected void updateActivityParent(LogicalNodes l,Vector<Long> updated)
            throws ServerInnerException
	{
		LogicalNodes parent = l.getParent();
		if (parent == null)
			return;
		ObjectTable parentObject = parent.getObjectTable();
		if (parentObject.getActive() != 0)
		{
			if (!updated.contains(parentObject.getNodeID()))
				updated.add(parentObject.getNodeID());
			updateActivityParent(parent, updated);
		}
	}
	
}

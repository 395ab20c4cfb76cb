/*
 * Keeps process-wide caches of entity types and of the type trees that say which child types may
 * sit under which parent, loaded lazily behind one static read/write lock. The first accessor to
 * find tloaded false runs initAll under the write lock. initAll reads all Types rows into types,
 * links them into generalTree by device type, then parses the per-index XML trees into treeArray;
 * group entries in those trees expand from generalTree, so it must be built first. resetCashe
 * drops everything and reloads at once. Getters return the shared tables, not copies.
 */
package satis.clientfe.server;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.ejb.SessionContext;
import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.transaction.UserTransaction;

import org.jboss.logging.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import satis.clientfe.ServerException;
import satis.clientfe.TypeDescr;
import satis.clientfe.TypeNode;
import satis.monitoringdata.Types;
import satis.server.LocalesHelper;
import satis.server.ServerHelper;
import satis.server.XMLHelper;

public class TreeTypes {
	private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private static Logger log = Logger.getLogger(TreeTypes.class); 
/**
 * Tree index mapped to a table of type id to TypeNode.
 */
public static Hashtable<Integer, Hashtable> treeArray = new Hashtable<Integer, Hashtable> ();


	
/**
 * Type id to node, with children linked by device type; built by initTreeType and read by
 * initTypeTree to expand groupid entries.
 */
public static Hashtable<Integer, TypeNode > generalTree = null;
/**
 * Checked under the read lock by each accessor and rechecked under the write lock before loading.
 */
private static boolean tloaded = false;

public static Hashtable<Integer, TypeDescr> types = null;

/**
 * Returns n/a when loading failed or the type id is unknown. getAllTypes ignores both of its
 * arguments, so passing nulls here works.
 */
public static String getTypeName(int type){
	try {
		Hashtable<Integer, TypeDescr> t = getAllTypes(null, null);
		if (t==null) return "n/a";
		TypeDescr d = t.get(type);
		if (d == null) return "n/a";
		return d.getName();
	} catch (ServerException e) {
		e.printStackTrace();
	}
	return "n/a";
}

/**
 * load all Types into the types table
 * @param manager
  * @throws ServerException 
 */
public static void initAllTypes(EntityManager manager)throws ServerException{
			try {
				// Replaces types with a fresh table keyed by type id, each entry carrying name,
				// description, device type as group id and the group flag. Any failure is rethrown
				// as ServerException code 0, whose message is Server error, and initAll then rolls
				// back.
				types = new Hashtable<Integer, TypeDescr>();
				Query query = manager.createNamedQuery("Types.selectAll");
				List<Types> typesDB= query.getResultList();
				for(int i=0;i<typesDB.size();i++)
				{
					Types t = typesDB.get(i);
					TypeDescr type = new TypeDescr(t.getTypeName(),t.getTypeDescr(),t.getType());
					type.setIdGroup(t.getDeviceType());
					type.setIsGroup(t.getIsGroup());
					types.put(new Integer(t.getType()), type);
				}
				} catch (Exception e) {
					e.printStackTrace();
					throw new ServerException(0, e);
				}
}

	public static Hashtable<Integer, TypeDescr> getAllTypes(SessionContext sessionContext, EntityManager manager) throws ServerException{
		lock.readLock().lock(); // Acquire the read lock
	    // initAll takes no lock itself, so the load runs under the write lock and only one thread
	    // builds the tables.
	    if(!tloaded){
	    	loadUnderWriteLock();
	    }
	    try
	      {
	        // Only fetching the reference is locked. This can be null when no load has succeeded
	        // since start or since a reset.
	        return types;
	      }
	      finally
	      {
	        lock.readLock().unlock(); // Release the read lock
	      }
	}
	/**
	 * build general tree of types in the system
	 * @param manager
	 */
	public static void initTreeType(EntityManager manager){
		// Works in two passes. The first makes a node for every type, so the second can link a
		// type under its device-type node whatever the row order. Example: row type 5 with device
		// type 2 joins node 2's children, while row type 2 with device type 2 is its own device
		// type and goes under root 0 instead.
		generalTree = new Hashtable<Integer, TypeNode>();
				try {
					Query query = manager.createNamedQuery("Types.selectAll");
					List<Types> typesDB= query.getResultList();
					for(int i=0;i<typesDB.size();i++)
					{
						Types t = typesDB.get(i);
						TypeNode node= new TypeNode();
						node.setId(t.getType());
						generalTree.put(t.getType(), node);
					}
					// Type 0 serves as root; it is created when no Types row has id 0, and it is
					// never added as its own child.
					TypeNode root = generalTree.get(new Integer(0));
					if (root ==null){
						root = new TypeNode();
						root.setId(new Integer(0));
						generalTree.put(root.getId(), root);
					}
					for(int i=0;i<typesDB.size();i++)
					{
						Types t = typesDB.get(i);
						TypeNode node = generalTree.get(t.getDeviceType());
						
						// A device type with no row is logged, and that type is left out of the
						// tree instead of failing the whole build.
						if (node == null && t.getDeviceType() != t.getType()) {
							log.warn("Unknown device type " + t.getDeviceType() + " for type " + t.getType());
							continue;
						}
						if (t.getDeviceType() != t.getType()) node.addChild(t.getType());
						else if (t.getType()!=0)root.addChild(t.getType());
					}
				} catch (Exception e) {
					// Errors are only printed, so initAll goes on and commits with whatever nodes
					// were built.
					e.printStackTrace();
				}
	}
	
	
	
	/**
	 * Takes only the read lock and never triggers loading. initTypeTree calls it while its thread
	 * holds the write lock, which ReentrantReadWriteLock allows.
	 */
	private static Hashtable<Integer, TypeNode> getGeneralTree(SessionContext sessionContext, EntityManager manager){
		lock.readLock().lock(); // Acquire the read lock
	    
	    try
	    {
	    	return generalTree;
	    }
	    finally
	    {
	    	lock.readLock().unlock(); // Release the read lock
	    }
	}
	
	
	/**
	 * 
	 * @param sessionContext
	 * @param manager
	 * @return generalTree with types
	 */
	public static Hashtable<Integer, TypeNode> getTreeType(SessionContext sessionContext, EntityManager manager){
		lock.readLock().lock(); // Acquire the read lock
	    if(!tloaded){
	    	loadUnderWriteLock();
	    }
	    try
	      {
	        return generalTree;
	      }
	      finally
	      {
	        lock.readLock().unlock(); // Release the read lock
	      }
	}
	
	public static void resetCashe(){
		lock.writeLock().lock();
		// Holding the write lock across clear and reload keeps readers from seeing empty tables.
		// treeArray and the old generalTree are cleared in place, so a caller still holding one
		// sees it empty. If initAll fails, tloaded stays false and the next accessor retries.
		tloaded = false;
		try{
			if (treeArray!=null) treeArray.clear();
			if (generalTree != null) generalTree.clear();
			generalTree = null;
			types = null;
			initAll();
		}finally{
			lock.writeLock().unlock();
		}
		
	}
	
	/**
	 * Called with the read lock held; loads under the write lock and returns holding the read lock.
	 */
	private static void loadUnderWriteLock(){
		// A read lock cannot be upgraded, so it is released first. Another thread may load in that
		// gap, hence the tloaded recheck. Taking the read lock before releasing the write lock
		// downgrades without a gap in which a reset could run.
		lock.readLock().unlock();
		lock.writeLock().lock();
		try {
			if(!tloaded) initAll();
		} finally {
			lock.readLock().lock();
			lock.writeLock().unlock();
		}
	}

public static void initAll(){
		
			// Runs three steps in one user transaction, in fixed order: types, then generalTree,
			// then the XML trees that expand groupid entries from it. Any exception before tloaded
			// is set leaves it false, so the next accessor tries the whole load again.
			UserTransaction tx = ServerHelper.getUserTransaction();
			EntityManager manager = ServerHelper.getPersistanceManager();
			try {
				tx.begin();
			initAllTypes(manager);
			initTreeType(manager);
		for(int i=0;i<7;i++){ // fixed number of type trees
			initTypeTree(i,manager);
		}
		tloaded = true;
		tx.commit();
			} catch (Exception e) {
				try {
					tx.rollback();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}

}
public static Hashtable<Integer, TypeNode> getTypeTree(int tree, SessionContext sessionContext, EntityManager manager){
	lock.readLock().lock(); // Acquire the read lock
	if(!tloaded){
		loadUnderWriteLock();
    }
    try
      {
        // Null when that tree's file was missing or loading failed.
        return treeArray.get(new Integer(tree));
      }
      finally
      {
        lock.readLock().unlock(); // Release the read lock
      }
	
}

	
	public static void initTypeTree(int tree, EntityManager manager){
			// Each tree index has its own file, typeTree<n>.xml. A missing file leaves treeArray
			// with no entry for that index.
			File xmlDefTree = LocalesHelper.getConfFile("typeTree"+tree+".xml", null);
			if (!xmlDefTree.exists())return;
			System.out.println("init tree type: "+tree);
			Document docTree = XMLHelper.loadXMLDocument(xmlDefTree);
			
			Element rootTree = docTree.getDocumentElement();

			
			Hashtable<Integer, TypeNode> types= new Hashtable<Integer, TypeNode>(); 
			// getElementsByTagName searches all descendants, so node elements at any depth are
			// read. A node id that is absent or not a number throws NumberFormatException, which
			// ends this tree and makes initAll roll back.
			NodeList nodeTree = rootTree.getElementsByTagName("node");
			for(int i=0; i<nodeTree.getLength();i++){
				Element node = (Element) nodeTree.item(i);
				Integer nodeID = new Integer(node.getAttribute("id"));
				
				NodeList nodesList = node.getElementsByTagName("childs");	
				
				// A node id seen again, or created earlier as another node's child, reuses the
				// same TypeNode, so its child lists merge.
				TypeNode t = types.get(nodeID);
				if (t == null){
					t = new TypeNode();
					t.setId(nodeID);
					types.put(nodeID, t);
					System.out.println("\t\t"+nodeID);
				}
				
				if (nodesList.getLength()>0){
					NodeList childNodes = ((Element)nodesList.item(0)).getElementsByTagName("child");
					for(int j=0;j<childNodes.getLength(); j++){
						Element childNode = (Element)childNodes.item(j);
						// These defaults match a new TypeRelationDescr. A badly formed attribute
						// is printed and its default kept.
						int multiplicity = Integer.MAX_VALUE;
						int childRole=0;
						int parentRole=0;
						int relationType=0;
						
						if (childNode.hasAttribute("multiplicity")){
							try {
								multiplicity = Integer
										.parseInt(childNode
												.getAttribute("multiplicity"));
							} catch (RuntimeException e) {
								e.printStackTrace();
							}
						}
						
						if (childNode.hasAttribute("childRole")){
							try {
								childRole = Integer
										.parseInt(childNode
												.getAttribute("childRole"));
							} catch (RuntimeException e) {
								e.printStackTrace();
							}
						}
						
						if (childNode.hasAttribute("parentRole")){
							try {
								parentRole = Integer
										.parseInt(childNode
												.getAttribute("parentRole"));
							} catch (RuntimeException e) {
								e.printStackTrace();
							}
						}
						
						if (childNode.hasAttribute("relationType")){
							try {
								relationType = Integer
										.parseInt(childNode
												.getAttribute("relationType"));
							} catch (RuntimeException e) {
								e.printStackTrace();
							}
						}
						
						if (childNode.hasAttribute("id")){
							int id = Integer.parseInt(childNode.getAttribute("id"));
							TypeNode childTypeNode = types.get(id);
							if (childTypeNode == null) {
								childTypeNode = new TypeNode();
								childTypeNode.setId(id);
								types.put(id, childTypeNode);
							}
							String isServer = childNode.getAttribute("isServer");
							// Every listed child is accepted server-side. Only those not marked
							// isServer="yes", including ones with no such attribute, also go into
							// child, so a child marked yes passes isAllowedChildType but is not in
							// getChild.
							t.addServerChild(id);
							if(!isServer.equals("yes"))t.addChild(id);
							// Each listing appends another descriptor, so a child listed twice
							// gets two.
							t.addTypeRelationDescr(new Integer(id), parentRole, childRole,relationType, multiplicity);
						}else if (childNode.hasAttribute("groupid")){
							int groupid = Integer.parseInt(childNode.getAttribute("groupid"));
							// A groupid entry stands for every child of that group's node in
							// generalTree, each with the same attributes. Example: groupid 2 whose
							// node has children 5 and 6 adds both 5 and 6.
							TypeNode groupNode = getGeneralTree(null, manager).get(groupid);
							if (groupNode !=null){
								Vector<Integer> groupChild = groupNode.getChild();
								for(int l=0;l< groupChild.size();l++){
									Integer model=groupChild.get(l);
									TypeNode childTypeNode = types.get(model);
									if (childTypeNode == null) {
										childTypeNode = new TypeNode();
										childTypeNode.setId(model);
										types.put(model, childTypeNode);
									}
									String isServer = childNode.getAttribute("isServer");
									t.addServerChild(model);
									if(!isServer.equals("yes"))t.addChild(model);
									t.addTypeRelationDescr(model, parentRole, childRole,relationType, multiplicity);
								}
							}else{
								System.out.println("Can't find groupid="+groupid+"for tree"+tree);
							}
							
						}
						
					}
				}
			}
			// Replaces any earlier table for this index.
			treeArray.put(new Integer(tree),types);
		
	}
	
/**
 * True only when the tree exists, has a node for the parent type, and lists the child type among
 * that node's serverChild entries, which include isServer children. Example: if tree 1 has node 3
 * listing child 7, then (1, 3, 7) is true, while (1, 3, 8) is false, and so is (1, 4, 7) when no
 * node 4 exists.
 */
public static boolean isAllowedChildType(int tree, int typeOfParent, int typeOfChild, SessionContext sessionContext, EntityManager manager){
	lock.readLock().lock(); // Acquire the read lock
	if(!tloaded){
		loadUnderWriteLock();
    }
    try
      {
    	Hashtable<Integer, TypeNode> types = treeArray.get(new Integer(tree));
    	if (types == null) return false;
		TypeNode typeNode = types.get(new Integer(typeOfParent));
		if (typeNode == null) return false;
		if (!typeNode.getServerChild().contains(new Integer(typeOfChild)))return false;
      }
      finally
      {
        lock.readLock().unlock(); // Release the read lock
      }
	  return true;
	  
}
	
}

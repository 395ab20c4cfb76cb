/*
 * Provides the server side of the tree window as a stateless session bean: reading and editing
 * logical tree nodes and objects, storing per-group configuration blobs, storing documents, and
 * resetting controller alarms. Most node and object reads go to the virtual storage proxy from
 * ServerHelper, together with the caller's group from GeneralOperation. Node edits are handed to a
 * GeneralObject built from this bean's session context and entity manager. Transactions are
 * bean-managed, so each method that touches the entity manager directly begins and commits its own
 * UserTransaction. Documents live either per logical node and group or per object, and the
 * document type decides which store is used.
 */
package satis.clientfe.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.annotation.Resource;
import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJBAccessException;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.Query;
import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;
import org.jboss.ejb3.annotation.SecurityDomain;

import satis.clientfe.Document;
import satis.clientfe.LogicalTree;
import satis.clientfe.ServerException;
import satis.clientfe.TypeDescr;
import satis.clientfe.TypeNode;
import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.LogicalNodesConf;
import satis.clienttree.NodesConf;
import satis.mail.SendMail;
import satis.mail.SendSms;
import satis.monitoring.GeneralOperation;
import satis.monitoringdata.GroupConfTable;
import satis.monitoringdata.LogicalNodes;
import satis.monitoringdata.ObjectDocument;
import satis.monitoringdata.ObjectDocumentGroup;
import satis.monitoringdata.ObjectDocumentGroupPK;
import satis.monitoringdata.ObjectDocumentPK;
import satis.monitoringdata.SystemConf;
import satis.monitoringdata.SystemConfPK;
import satis.object.GeneralObject;
import satis.server.ServerHelper;
import satis.svg.SVGDocument;
import satis.util.Logger;
import satis.xmlconf.Datas;
import satis.xmlconf.XMLSystemConf;

/**
 * This class is session handler for tree window
 */
@Stateless(name = "LogicalTree")
@SecurityDomain("satis")
@Remote(LogicalTree.class)

@RemoteBindings({
	// The bean is bound under two JNDI names, and the second one is reached through the named
	// invoker connector.
	@RemoteBinding(jndiBinding = "LogicalTreeBeanRemote")
	,@RemoteBinding(jndiBinding = "LogicalTreeBean", invokerName = "SatisInvokerConnector")
})
@TransactionManagement(TransactionManagementType.BEAN)

public class LogicalTreeBean implements LogicalTree {
    
    // Container-injected through setSessionContext. Every caller-group and role lookup in this
    // bean goes through it.
    SessionContext sessionContext;
    
    // Injected through setPersistentContext as a transaction-scoped context on the monitoringDB
    // unit. Because transactions are bean-managed, every method that uses it directly wraps the
    // work in its own UserTransaction.
    EntityManager manager;
    @PersistenceContext(type = PersistenceContextType.TRANSACTION, unitName = "monitoringDB")
    public void setPersistentContext(EntityManager manager) {
	this.manager = manager;
    }
    
    @Resource
    public void setSessionContext(SessionContext ctx) {
	sessionContext = ctx;
    }
    /**
     * Get all children node for this
     * @param id top node
     * @return list
     */
    @PermitAll
    public Vector getNodesDownLevel(Long id) throws ServerException {
	// Passes the caller's group along with the ID to the virtual storage. Any failure is printed
	// and rethrown as ServerException code 0, with the original exception as its cause.
	try {
	    
	    VirtualStorageProxy proxy = ServerHelper.getVirtualStorage();
	    return proxy.getNodesDownLevel(id,
				GeneralOperation.getCallerGroup(sessionContext));
	    
	}
	catch (Exception e) {
	    e.printStackTrace();
	    throw new ServerException(0, e);
	}
    }
    /**
     * Add object to parent.
     * @param parentID object ID for parent
     * @param objectID new child ID
     * @param childRole role of child (logical or current)
     * @param parentRole role of parent (logical or current)
     * @param relationType type of relation
     * @return object ID of new link.
     */
    @RolesAllowed({ "root", "admin" })
    public Long addObjectToTree(Long parentID, Long objectID, int childRole, int parentRole, int relationType) throws ServerException {
	
	// Role checking for root/admin is done by the container through the annotation. The link
	// itself is created by GeneralObject.
	return getObjectManager().addObjectToTree(parentID, objectID, childRole, parentRole, relationType);
	
    }
    
    // Calls GeneralObject.getInstanse on every use, handing it this bean's session context and
    // entity manager.
    private GeneralObject getObjectManager() {
	return GeneralObject.getInstanse(sessionContext, manager);
    }
    
    // Builds an ObjectInputStream that resolves a class only when its name, or the element name of
    // an object array, starts with java.lang., java.util. or satis. Stored SVG documents are read
    // through it.
    private static ObjectInputStream openDocumentStream(InputStream in) throws IOException {
	return new ObjectInputStream(in) {
	    @Override
	    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		String name = desc.getName();
		// Counts the leading '[' characters to get the array depth. For example,
		// "[[Ljava.lang.String;" has depth 2.
		int dims = 0;
		while (name.charAt(dims) == '[') dims++;
		String element = name.substring(dims);
		if (dims > 0) {
		    // An array of primitives, such as "[I" with element "I", has no class name to check,
		    // so it goes straight to the default resolution.
		    if (!element.startsWith("L")) return super.resolveClass(desc);
		    // Strips the leading 'L' and the trailing ';' from an object array element. For
		    // example, "Ljava.lang.String;" becomes "java.lang.String", which then passes the
		    // prefix test below.
		    element = element.substring(1, element.length() - 1);
		}
		if (element.startsWith("java.lang.") || element.startsWith("java.util.")
				|| element.startsWith("satis."))
		    return super.resolveClass(desc);
		// Any other class stops deserialization with InvalidClassException before the class is
		// loaded.
		throw new InvalidClassException(name, "unexpected class in document");
	    }
	};
    }
    /**
     * Get param for object.
     * @param id ID of object
     * @return Datas object
     */
    @PermitAll
    public Datas getParamForNode(Long id) throws ServerException {
	try {
	    
	    // The ServerException thrown on a failed group check is itself inside the try block. The
	    // caller therefore receives it wrapped as code 0, with the "2 object=" exception as the
	    // cause.
	    if (!GeneralOperation.chekGroupForObject(id, sessionContext))
		throw new ServerException("2  object=" + id);
	    
	    
	    // The XMLSystemConf bean is looked up by its simple class name.
	    XMLSystemConf xmlConf = (XMLSystemConf) ServerHelper.getBean(
			    XMLSystemConf.class.getSimpleName());
	    return xmlConf.getConf(id);
	    
	}
	catch (Exception e) {
	    e.printStackTrace();
	    throw new ServerException(0, e);
	}
    }
    
    
    @PermitAll
    public Datas getParamForNodeDefault(int type) throws ServerException {
	try {
	    
	    // No group check is made here, because the default parameters depend only on the type.
	    XMLSystemConf xmlConf = (XMLSystemConf) ServerHelper.getBean(
			    XMLSystemConf.class.getSimpleName());
	    return xmlConf.getDefault(type);
	    
	}
	catch (Exception e) {
	    e.printStackTrace();
	    throw new ServerException(0, e);
	}
    }
    /**
     * All node on top level in chosen tree
     * @param treeType tree type
     * @return Logical conf
     */
    @PermitAll
    public Vector<LogicalNodesConf> getRootNode(int treeType)
    throws ServerException {
	// The transaction covers the root-node query and the per-node reads that follow it.
	UserTransaction tx = null;
	try {
	    tx = ServerHelper.getUserTransaction();
	    tx.begin();
	    
	    Vector<LogicalNodesConf> rootNode = new Vector<LogicalNodesConf>();
	    // The named query selects the root LogicalNodes of the given tree type.
	    Query query = manager.
			    createNamedQuery("LogicalNodes.selectAllRootForTree");
	    
	    query.setParameter("treeType", treeType);
	    
	    
	    List<LogicalNodes> logicalList = query.getResultList();
	    
	    if (logicalList != null) {
		for (int i = 0; i < logicalList.size(); i++) {
		    LogicalNodes node = logicalList.
				    get(i);
		    // Each root is read again through getNode, which passes the caller's group. Roots for
		    // which getNode returns null are left out. If getNode throws for any one root, the
		    // whole call fails.
		    LogicalNodesConf conf = getNode(
				    node.getLogicalID());
		    if (conf != null) {
			rootNode.add(conf);
		    }
		}
	    }
	    tx.commit();
	    return rootNode;
	}
	catch (Exception e) {
	    try {
		// The original exception is printed only when the rollback itself fails. In every case the
		// caller gets ServerException code 0 carrying the original exception.
		tx.rollback();
	    }
	    catch (Exception ee) {
		ee.printStackTrace();
		e.printStackTrace();
	    }
	    throw new ServerException(0, e);
	}
    }
    /**
     * All nodes on top level in all trees
     * @return Logical conf
     */
    @PermitAll
    public Vector<LogicalNodesConf> getAllRootNode()
    throws ServerException {
	UserTransaction tx = null;
	try {
	    // Same steps as getRootNode, but the named query returns roots of every tree type.
	    tx = ServerHelper.getUserTransaction();
	    tx.begin();
	    
	    Vector<LogicalNodesConf> rootNode = new Vector<LogicalNodesConf>();
	    Query query = manager.
			    createNamedQuery("LogicalNodes.selectAllRoot");
	    
	    List<LogicalNodes> logicalList = query.getResultList();
	    
	    if (logicalList != null) {
		for (int i = 0; i < logicalList.size(); i++) {
		    LogicalNodes node = logicalList.
				    get(i);
		    LogicalNodesConf conf = getNode(
				    node.getLogicalID());
		    if (conf != null) {
			rootNode.add(conf);
		    }
		}
	    }
	    tx.commit();
	    return rootNode;
	}
	catch (Exception e) {
	    try {
		tx.rollback();
	    }
	    catch (Exception ee) {
		ee.printStackTrace();
		e.printStackTrace();
	    }
	    throw new ServerException(0, e);
	}
    }
    
    /**
     * Find all logical object for object. There are can be several
     * logical for one object.
     * @param objectID
     * @return logical nodes
     */
    @PermitAll
    public Vector<LogicalNodesConf> getLogicalNodeForObject(Long objectID)
    throws ServerException {
	
	try {
	    // Unlike its sibling methods, this one rethrows the failure without printing it first.
	    VirtualStorageProxy proxy = ServerHelper.getVirtualStorage();
	    return proxy.getLogicalsObjectForObject(objectID,
				    GeneralOperation.getCallerGroup(sessionContext));
	}
	catch (Exception e) {
	    throw new ServerException(0, e);
	}
    }
    /**
     * Find all logical object for object in the given tree. There are can be
     * several logical for one object.
     * @param objectID
     * @param treeType tree type
     * @return logical nodes
     */
    @PermitAll
    public Vector<LogicalNodesConf> getLogicalNodeForObjectFromTree(Long objectID, int treeType)
    throws ServerException {
	try {
	    VirtualStorageProxy proxy = ServerHelper.getVirtualStorage();
	    // Same as getLogicalNodeForObject, but the proxy call is narrowed to one tree type.
	    return proxy.getLogicalsObjectForObject(objectID, treeType,
				    GeneralOperation.getCallerGroup(sessionContext));
	}
	catch (Exception e) {
	    e.printStackTrace();
	    throw new ServerException(0, e);
	}
    }
    /**
     * Read node
     * @param id ID node for read
     */
    @PermitAll
    public LogicalNodesConf getNode(Long id) throws ServerException {
	try {
	    // May return null. getRootNode and getAllRootNode skip such nodes.
	    VirtualStorageProxy proxy = ServerHelper.getVirtualStorage();
	    return proxy.getNode(id,
				    GeneralOperation.getCallerGroup(sessionContext));
	}
	catch (Exception e) {
	    e.printStackTrace();
	    throw new ServerException(0, e);
	}
    }
    /**
     * Read object
     * @param objectID ID object for read
     */
    @PermitAll
    public NodesConf getObject(Long objectID) throws ServerException {
	try {
	    
	    // Look object group
	    if (!GeneralOperation.chekGroupForObject(objectID, sessionContext))
		return null;
	    
	    VirtualStorageProxy proxy = ServerHelper.getVirtualStorage();
	    return proxy.getObject(objectID);
	    
	}
	catch (Exception e) {
	    e.printStackTrace();
	    throw new ServerException(0, e);
	}
    }
    /**
     * Read objects
     * @param objectID IDs of objects for read
     */
    @PermitAll
    public List<NodesConf> getObjects(List<Long> objectID) throws ServerException {
	// The result keeps the input order, minus objects that getObject returned as null. A duplicate
	// ID is read and added twice. The first exception from any ID aborts the whole list.
	List<NodesConf> ls = new ArrayList<NodesConf>(objectID.size());
	for (Long id : objectID) {
	    NodesConf c = getObject(id);
	    if (c != null) {
		ls.add(c);
	    }
	}
	return ls;
    }
    /**
     * Read topic name for group
     *
     */
    @PermitAll
    public String getTopicName() throws ServerException {
	String topicName = "topic/";
	String userName = ServerHelper.getCallerName();
	// The caller's name is logged before the group is resolved, so it is logged even when
	// resolving the group fails.
	Logger.log("gl01", userName, null);
	try {
	    
	    // The topic name is "topic/" followed by the caller's group. For example, the group "ops"
	    // gives "topic/ops".
	    topicName += GeneralOperation.getCallerGroup(sessionContext);
	    return topicName;
	    
	}
	catch (Exception e) {
	    
	    throw new ServerException(0, e);
	}
    }
    @PermitAll
    public Hashtable getSubElemntName(Long id) throws ServerException {
	
	// Always returns null.
	return null;
	
    }
    /**
     * Read all types
     * @return types by ID
     */
    @PermitAll
    public Hashtable<Integer, TypeDescr> getAllTypes() throws ServerException {
	
	// Type descriptions are built by TreeTypes from this bean's context and entity manager.
	return TreeTypes.getAllTypes(sessionContext, manager);
	
	
    }
    
    @PermitAll
    public Hashtable<Integer, TypeNode> getTreeType() throws ServerException {
	
	return TreeTypes.
			getTreeType(sessionContext, manager);
	
    }
    
    @PermitAll
    public Hashtable<Integer, TypeNode> getTreeType(int tree)
    throws ServerException {
	
	// This overload delegates to TreeTypes.getTypeTree, not getTreeType, restricting the result to
	// one tree.
	return TreeTypes.
			getTypeTree(tree, sessionContext, manager);
	
    }
    
    /**
     * Read nodes for list of IDs
     * @param ids ID objects
     */
    @PermitAll
    public Vector getNodesByVector(Vector ids) throws ServerException {
	try {
	    VirtualStorageProxy proxy = ServerHelper.getVirtualStorage();
	    // The caller's group is passed along with the ID vector.
	    return proxy.getNodesByVector(ids,
				    GeneralOperation.getCallerGroup(sessionContext));
	    
	}
	catch (Exception e) {
	    e.printStackTrace();
	    throw new ServerException(0, e);
	}
    }
    
    /**
     * Save configuration into DB
     * @param nodeid id for config
     * @param conf configuration for store
     */
    @RolesAllowed({ "root", "admin", "operator" })
    public void saveObjectConf(Long nodeid, Datas conf) throws ServerException {
	
	// Role checking for root/admin/operator comes from the annotation. Storage is done by
	// GeneralObject.
	getObjectManager().saveObjectConf(nodeid, conf);
	
    }
    
    @PermitAll
    public String getControllerAddr(Long id) {
	try {
	    // Reads the SystemConf row keyed by the node ID and "Address", without a UserTransaction.
	    // A missing row leaves s null, and the resulting exception is printed, so the method falls
	    // through to return null.
	    SystemConf s = manager.find(SystemConf.class,
				    new SystemConfPK(id, "Address"));
	    return s.getValue();
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }
    
    /**
     * Add node.
     * @param newnode configuration node
     * @return ID key for new node.
     */
    @RolesAllowed({ "root", "admin" })
    public Long addNode(LogicalNodesConf newnode) throws ServerException {
	
	// Same as addNode with null parameter data.
	return addNode(newnode, null);
	
    }
    /**
     * Add node.
     * @param newnode configuration node
     * @param data node parameters
     * @return ID key for new node.
     */
    @RolesAllowed({ "root", "admin" })
    public Long addNode(LogicalNodesConf newnode, Datas data) throws ServerException {
	
	return getObjectManager().addNode(newnode, data);
	
    }
    
    /**
     * Save param for node
     * @param newnode node for save
     */
    @RolesAllowed({ "root", "admin", "operator" })
    public void saveParamForNode(LogicalNodesConf newnode)throws ServerException {
	
	// Same as saveParamForNode with null parameter data.
	saveParamForNode(newnode, null);
	
    }
    /**
     * Save param for node
     * @param newnode node for save
     * @param data node parameters
     */
    @RolesAllowed({ "root", "admin", "operator" })
    public void saveParamForNode(LogicalNodesConf newnode, Datas data)throws ServerException {
	
	getObjectManager().saveParamForNode(newnode, data);
	
    }
    @PermitAll
    public Vector getAllConfForGroup() {
	// Any failure is printed and null is returned instead of an exception. Callers must therefore
	// treat null as an error and an empty Vector as no rows.
	UserTransaction tx = null;
	try {
	    tx = ServerHelper.getUserTransaction();
	    tx.begin();
	    
	    String groupName = GeneralOperation.getCallerGroup(sessionContext);
	    
	    // The named query is filtered by the caller's group, so only that group's stored
	    // configurations are listed.
	    Query query = manager.
			    createNamedQuery(
			    "GroupConfTable.getAllConfForGroup");
	    query.setParameter("groupName", groupName);
	    
	    List result = query.getResultList();
	    
	    Vector ret = new Vector();
	    for (int i = 0; i < result.size(); i++) {
		
		// Each row is an Object[] whose positions must match the named query's select list in the
		// order id, time, name, type, desc.
		Object[] row = (Object[]) result.get(i);
		Long id = (Long) row[0];
		Long time = (Long) row[1];
		String name = (String) row[2];
		String type = (String) row[3];
		String desc = (String) row[4];
		// Hashtable rejects null values. A row with a null name, type or desc therefore throws,
		// and the whole call returns null.
		Hashtable hash = new Hashtable();
		hash.put("id", new Long(id.longValue()));
		hash.put("time", new Long(time.longValue()));
		hash.put("name", name);
		hash.put("type", type);
		hash.put("desc", desc);
		ret.add(hash);
		
	    }
	    tx.commit();
	    return ret;
	}
	catch (Exception e) {
	    try {
		tx.rollback();
	    }
	    catch (Exception ee) {
		ee.printStackTrace();
	    }
	    e.printStackTrace();
	    return null;
	}
    }
    
    @PermitAll
    public Vector getAllCongForGroupByType(String type) {
	UserTransaction tx = null;
	try {
	    tx = ServerHelper.getUserTransaction();
	    tx.begin();
	    
	    String groupName = GeneralOperation.getCallerGroup(sessionContext);
	    
	    Query query = manager.
			    createNamedQuery(
			    "GroupConfTable.getAllConfForGroupByType");
	    query.setParameter("groupName", groupName);
	    query.setParameter("type", type);
	    
	    List result = query.getResultList();
	    
	    Vector ret = new Vector();
	    for (int i = 0; i < result.size(); i++) {
		
		// Column 3 is not read here. The "type" entry is filled from the parameter instead, since
		// every row was filtered on it.
		Object[] row = (Object[]) result.get(i);
		Long id = (Long) row[0];
		Long time = (Long) row[1];
		String name = (String) row[2];
		String desc = (String) row[4];
		Hashtable hash = new Hashtable();
		hash.put("id", new Long(id.longValue()));
		hash.put("time", new Long(time.longValue()));
		hash.put("name", name);
		hash.put("type", type);
		hash.put("desc", desc);
		ret.add(hash);
		
	    }
	    tx.commit();
	    return ret;
	}
	catch (Exception e) {
	    try {
		tx.rollback();
	    }
	    catch (Exception ee) {
		ee.printStackTrace();
	    }
	    e.printStackTrace();
	    return null;
	}
    }
    @RolesAllowed({ "root", "admin", "operator" })
    public void addConfForGroup(String name, String type, String desc, Object o, Long time) {
	UserTransaction tx = null;
	try {
	    
	    // The group is resolved before the transaction begins, so the new row is owned by the
	    // caller's group.
	    String groupName = GeneralOperation.getCallerGroup(sessionContext);
	    tx = ServerHelper.getUserTransaction();
	    tx.begin();
	    GroupConfTable conf = new GroupConfTable();
	    conf.setName(name);
	    conf.setTime(time);
	    conf.setType(type);
	    conf.setDesc1(desc);
	    conf.setGroupName(groupName);
	    // A non-Serializable object fails this cast, which rolls back the insert. Failures are
	    // only printed, so the caller is not told the row was not stored.
	    conf.setConfObject((Serializable) o);
	    manager.persist(conf);
	    tx.commit();
	}
	catch (Exception e) {
	    try {
		tx.rollback();
	    }
	    catch (Exception ee) {
		ee.printStackTrace();
	    }
	    e.printStackTrace();
	}
    }
    @PermitAll
    public Object getConfObjectForGroup(Long id) {
	UserTransaction tx = null;
	try {
	    tx = ServerHelper.getUserTransaction();
	    tx.begin();
	    // The row is found by ID alone, without a group filter. A missing ID makes conf null, and
	    // the exception on the next line leads to a rollback and a null result.
	    GroupConfTable conf =
			    manager.find(GroupConfTable.class, id);
	    Object o = conf.getConfObject();
	    tx.commit();
	    return o;
	}
	catch (Exception e) {
	    try {
		tx.rollback();
	    }
	    catch (Exception ee) {
		ee.printStackTrace();
	    }
	    e.printStackTrace();
	}
	return null;
    }
    
    @RolesAllowed({ "root", "admin", "operator" })
    public void saveConfObjectForGroup(Long id, Object o, Long time) {
	UserTransaction tx = null;
	try {
	    tx = ServerHelper.getUserTransaction();
	    tx.begin();
	    GroupConfTable conf =
			    manager.find(GroupConfTable.class, id);
	    // A missing ID is ignored and the empty transaction still commits. The new object and time
	    // replace the stored ones.
	    if (conf != null) {
		conf.setConfObject((Serializable) o);
		conf.setTime(time);
		manager.merge(conf);
	    }
	    tx.commit();
	}
	catch (Exception e) {
	    try {
		tx.rollback();
	    }
	    catch (Exception ee) {
		ee.printStackTrace();
	    }
	    e.printStackTrace();
	}
    }
    @RolesAllowed({ "root", "admin", "operator" })
    public void deleteConfObjectForGroup(Long id) {
	UserTransaction tx = null;
	try {
	    tx = ServerHelper.getUserTransaction();
	    tx.begin();
	    GroupConfTable conf =
			    manager.find(GroupConfTable.class, id);
	    // Deleting an ID that does not exist is a no-op.
	    if (conf != null)manager.remove(conf);
	    tx.commit();
	}
	catch (Exception e) {
	    try {
		tx.rollback();
	    }
	    catch (Exception ee) {
		ee.printStackTrace();
	    }
	    e.printStackTrace();
	}
    }
    
    public String getDefaultMap(Long id) {
	return null;
    }
    /**
     * Update severity of children for this logical node
     * @param id ID of logical node
     */
    public void updateSeverityChild(Long id) {
	try {
	    // The StatusManager bean is looked up by its simple class name. Failures are printed but
	    // not passed back.
	    StatusManager statusManager = (StatusManager) ServerHelper.getBean(StatusManager.class.getSimpleName());
	    statusManager.updateChildSeverityForLogical(id);
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
    }
    /**
     * Remove node
     * @param id id node
     */
    @RolesAllowed({ "root", "admin" })
    public void remove(Long id) {
	
	// Same as remove(id, false), which does not ask GeneralObject to delete the children too.
	remove(id, false);
	
    }
    /**
     * Remove node
     * @param id id node
     * @param deleteAll remove childs too.
     */
    @RolesAllowed({ "root", "admin" })
    public void remove(Long id, boolean deleteAll) {
	try {
	    // The method declares no checked exception, so a ServerException from GeneralObject is
	    // rethrown unchecked, carrying that exception's cause.
	    getObjectManager().remove(id, deleteAll);
	}
	catch (ServerException e) {
	    e.printStackTrace();
	    throw new RuntimeException(e.getCause());
	}
    }
    
    public void saveMap(Hashtable map) {
	
    }
    public Hashtable loadMap() {
	return null;
    }
    
    public Hashtable getParamDefault(int type) {
	return null;
    }
    /**
     * Get the tree belong to this object.
     * @param id id for that object unknown type.
     * @return nodes of the tree
     */
    @PermitAll
    public Vector getTree(Long id) {
	try {
	    VirtualStorageProxy proxy = ServerHelper.getVirtualStorage();
	    // Any failure is printed and turned into a null result.
	    return proxy.getTreeFormObject(id,
				    GeneralOperation.getCallerGroup(sessionContext));
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }
    
    public String getHTMLView(Long id, boolean real) {
	return null;
    }
    /**
     * Save document for node. Document type for controller put in object
     * for distributed objects - logical.
     * @param logicalID id node
     * @param type type of the document. If type = controller-schemas or
     * ControllerSVGSchema store in object table.
     * @param document document
     */
    @RolesAllowed({ "root", "admin", "operator" })
    public void saveDocumentForNode(Long logicalID, String name, String type, String description, Object document) {
	// Resolved up front because the controller branch needs it to look up the logical node.
	String group = GeneralOperation.
			getCallerGroup(sessionContext);
	// Controller schema types are stored against the object behind the logical node, so every
	// logical node on that object sees the same document. If the node is not visible for the
	// caller's group, nothing is saved and no error is raised. A null type throws here.
	if (type.equals("controller-schemas") || type.equals("ControllerSVGSchema")) {
	    VirtualStorageProxy storage =
			    ServerHelper.getVirtualStorage();
	    LogicalNodesConf logicalNode = storage.getNode(logicalID, group);
	    if (logicalNode != null) {
		saveDocumentForObject(logicalNode.getObjectID(), name, 
				type, description, document);
	    }
	}
	else // or in logical node
	    saveDocumentForLogical(logicalID, name, type, description, document);
    }
    /**
     * Save document for logical node locally. Document store and read based
     * on logical logicalID.
     * @param objectID id of logical node
     * @param type type of document
     * @param document document for store
     */
    @RolesAllowed({ "root", "admin", "operator" })
    public void saveDocumentForLogical(Long objectID, String name, String type, String description, Object document) {
	
	// Upserts a row keyed by (objectID, caller group, name, type). An update replaces the
	// document, description and save time and keeps the create time. An insert sets both times to
	// the same instant.
	ObjectDocumentGroup documentDB = null;
	UserTransaction tx = null;
	String group = GeneralOperation.
			getCallerGroup(sessionContext);
	try {
	    
	    tx = ServerHelper.getUserTransaction();
	    tx.begin();
	    // A lookup that throws is treated like a missing row, so the code falls through to the
	    // insert path.
	    try {
		documentDB = manager.
				find(ObjectDocumentGroup.
				class, new ObjectDocumentGroupPK(objectID, group, name, type));
	    }
	    catch (RuntimeException e) {
		e.printStackTrace();
	    }
	    
	    if (documentDB != null) {
		documentDB.setDocument((Serializable) document);
		documentDB.setDescr(description);
		documentDB.setSaveTime(System.currentTimeMillis());
		manager.merge(documentDB);
	    }
	    else {
		documentDB = new ObjectDocumentGroup(objectID, group, name, type);
		documentDB.setDocument((Serializable) document);
		documentDB.setDescr(description);
		long time = System.currentTimeMillis();
		documentDB.setCreateTime(time);
		documentDB.setSaveTime(time);
		manager.persist(documentDB);
	    }
	    tx.commit();
	}
	catch (Exception e) {
	    e.printStackTrace();
	    // The rollback runs only if the transaction was obtained. The failure always reaches the
	    // caller as a RuntimeException.
	    if (tx != null)
		try {
		    tx.rollback();
		}
		catch (Exception ee) {
		    ee.printStackTrace();
		}
	    throw new RuntimeException(e);
	}
    }
    
    
    
    
    
    
    
    /**
     * Save document for node. Document type for controller put in object
     * for distributed objects - logical.
     * @param logicalID id node
     * @param type type of the document. If type = controller-schemas or
     * ControllerSVGSchema store in object table.
     * @param document document
     */
    @RolesAllowed({ "root", "admin", "operator" })
    public void saveDocumentForNode(Long logicalID, String name, String type, Object document) {
	String group = GeneralOperation.
			getCallerGroup(sessionContext);
	// Same routing as the overload that takes a description.
	if (type.equals("controller-schemas") || type.equals("ControllerSVGSchema")) {
	    VirtualStorageProxy storage =
			    ServerHelper.getVirtualStorage();
	    LogicalNodesConf logicalNode = storage.getNode(logicalID, group);
	    if (logicalNode != null) {
		saveDocumentForObject(logicalNode.getObjectID(), name, type, document);
	    }
	}
	else // or in logical node
	    saveDocumentForLogical(logicalID, name, type, document);
    }
    /**
     * Save document for logical node locally. Document store and read based
     * on logical logicalID.
     * @param objectID id of logical node
     * @param type type of document
     * @param document document for store
     */
    @RolesAllowed({ "root", "admin", "operator" })
    public void saveDocumentForLogical(Long objectID, String name, String type, Object document) {
	
	// Differs from the overload with a description in two ways: an update leaves the stored
	// description untouched, and a new row gets the description " ".
	ObjectDocumentGroup documentDB = null;
	UserTransaction tx = null;
	String group = GeneralOperation.
			getCallerGroup(sessionContext);
	try {
	    
	    tx = ServerHelper.getUserTransaction();
	    tx.begin();
	    try {
		documentDB = manager.
				find(ObjectDocumentGroup.
				class, new ObjectDocumentGroupPK(objectID, group, name, type));
	    }
	    catch (RuntimeException e) {
		e.printStackTrace();
	    }
	    
	    if (documentDB != null) {
		documentDB.setDocument((Serializable) document);
		documentDB.setSaveTime(System.currentTimeMillis());
		manager.merge(documentDB);
	    }
	    else {
		documentDB = new ObjectDocumentGroup(objectID, group, name, type);
		documentDB.setDocument((Serializable) document);
		documentDB.setDescr(" ");
		long time = System.currentTimeMillis();
		documentDB.setCreateTime(time);
		documentDB.setSaveTime(time);
		manager.persist(documentDB);
	    }
	    tx.commit();
	}
	catch (Exception e) {
	    e.printStackTrace();
	    if (tx != null)
		try {
		    tx.rollback();
		}
		catch (Exception ee) {
		    ee.printStackTrace();
		}
	    throw new RuntimeException(e);
	}
    }
    
    
    
    
    /**
     * Read document for node. Document type for controller take from object other
     * from logical table.
     * @param objectID id node
     * @param type type of the document. If type = controller-schemas or
     * ControllerSVGSchema look in object table.
     */
    public Object getDocumentForNode(Long objectID, String name, String type) {
	
	GeneralOperation.
			getCallerGroup(sessionContext);
	
	
	// Reads use the same type test as saves, so a controller schema type is read from the object
	// table and every other type from the caller group's logical store.
	if (type.equals("controller-schemas") || type.equals("ControllerSVGSchema")) {
	    ServerHelper.getVirtualStorage();
	    return getDocumentForObject(objectID, name, type);
	}
	else
	    return getDocumentForLogical(objectID, name, type);
    }
    /**
     * Read document for logical node local for server node.
     * @param objectID id node
     * @param type type of the document. If type = SVGSchema the SVG is
     * rebuilt for the caller group.
     * @return document for this node and type with this object id.
     */
    public Object getDocumentForLogical(Long objectID, String name, String type) {
	
	// The row is looked up under the caller's group, so another group's document with the same key
	// is never returned. A missing row or a failed read yields null.
	Object object = null;
	ObjectDocumentGroup doc = null;
	UserTransaction tx = null;
	String group = GeneralOperation.
			getCallerGroup(sessionContext);
	try {
	    
	    tx = ServerHelper.getUserTransaction();
	    tx.begin();
	    try {
		doc = manager.
				find(ObjectDocumentGroup.class,
				new ObjectDocumentGroupPK(objectID, group, name, type));
	    }
	    catch (RuntimeException e) {
		e.printStackTrace();
	    }
	    if (doc != null) {
		object = doc.getDocument();
		if (object == null)System.out.println("no document row");
	    }
	    else System.out.println("no document");
	    tx.commit();
	}
	catch (Exception e) {
	    e.printStackTrace();
	    if (tx != null)
		try {
		    tx.rollback();
		}
		catch (Exception ee) {
		    ee.printStackTrace();
		}
	}
	// An SVGSchema document is stored as a deflate-compressed Java serialization of a HashMap
	// whose "xml" entry holds SVG text. The text is rebuilt for the caller's group by the
	// SVGDocument bean and then packed again. This runs after commit on a copy, so the stored row
	// is unchanged.
	if (type.equals("SVGSchema") && object != null) {
	    
	    // unpack, rebuild the SVG for the caller group and pack again
	    
	    byte[] arrayZip = (byte[]) object;
	    
	    try {
		
		ByteArrayInputStream bIn = new ByteArrayInputStream(arrayZip);
		InflaterInputStream zIn = new InflaterInputStream(bIn);
		// Deserialization goes through openDocumentStream, so only the allowed class prefixes can
		// be resolved.
		ObjectInputStream oIn = openDocumentStream(zIn);
		
		HashMap map = (HashMap) oIn.readObject();
		String svg = (String) map.get("xml");
		oIn.close();
		SVGDocument svgDoc = (SVGDocument) ServerHelper.
				getBean("SVGDocument");
		svg = svgDoc.getSVGDocument(svg, group);
		
		map.put("xml", svg);
		
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DeflaterOutputStream dOut = new DeflaterOutputStream(bOut);
		ObjectOutputStream oOut = new ObjectOutputStream(dOut);
		oOut.writeObject(map);
		// Closing the ObjectOutputStream also finishes the DeflaterOutputStream, which writes the
		// compressed trailer. Without the close, toByteArray would return an incomplete stream.
		oOut.flush();
		oOut.close();
		object = bOut.toByteArray();
		
	    }
	    catch (Exception e) {
		// On failure, object is still the original stored bytes, because it is reassigned only
		// after repacking succeeds.
		e.printStackTrace();
	    }
	    
	}
	return object;
    }
    /**
     * Request all documents related to this node
     * @param logicalID id
     * @return vector of document without content docuemnt.
     */
    public Vector<Document> getDocuemntsForNode(Long logicalID) {
	// Logical documents for the caller's group come first, followed by the documents of the object
	// behind the logical node. If the node is not visible, only the logical documents are
	// returned. Null lists from failed reads are skipped, so the result is never null.
	Vector<Document> documentsLogical = getDocuemntsForLogical(logicalID);
	String group = GeneralOperation.
			getCallerGroup(sessionContext);
	VirtualStorageProxy storage =
			ServerHelper.getVirtualStorage();
	LogicalNodesConf logicalNode = storage.getNode(logicalID, group);
	Vector<Document> documentsObject = logicalNode == null ? null :
			getDocuemntsForObject(logicalNode.getObjectID());
	Vector<Document> allDocument = new Vector<Document>();
	
	if (documentsLogical != null)
	    allDocument.addAll(documentsLogical);
	if (documentsObject != null)
	    allDocument.addAll(documentsObject);
	return allDocument;
    }
    /**
     * Request all documents related to this logical node
     * @param objetcID id
     * @return vector of document without content docuemnt.
     */
    public Vector<Document> getDocuemntsForLogical(Long objetcID) {
	
	// Returns metadata only, with no document content. The result is an empty Vector when no rows
	// match and null when the query fails.
	UserTransaction tx = null;
	String group = GeneralOperation.
			getCallerGroup(sessionContext);
	Vector<Document> documents = null;
	try {
	    tx = ServerHelper.getUserTransaction();
	    tx.begin();
	    // Get all document with this nodeID and group
	    Query query = manager.
			    createNamedQuery("ObjectDocumentGroup.selectAllForIDAndGroup");
	    query.setParameter("objectID", objetcID);
	    query.setParameter("groupName", group);
	    
	    List<ObjectDocumentGroup> listDocuments = query.getResultList();
	    if (listDocuments != null) {
		documents = new Vector<Document>();
		for (int i = 0; i < listDocuments.size(); i++) {
		    ObjectDocumentGroup doc = listDocuments.get(i);
		    Document document = new Document(doc.getObjectID(), doc.getType(),
				    doc.getName());
		    document.setDescription(doc.getDescr());
		    document.setSaveTime(doc.getSaveTime());
		    document.setCreateTime(doc.getCreateTime());
		    
		    documents.add(document);
		}
	    }
	    tx.commit();
	}
	catch (Exception e) {
	    e.printStackTrace();
	    if (tx != null)
		try {
		    tx.rollback();
		}
		catch (Exception ee) {
		    ee.printStackTrace();
		}
	}
	return documents;
    }
    /**
     * Request all documents related to this object
     * @param objectID id
     * @param type document type
     * @return vector of document without content docuemnt.
     */
    public Vector<Document> getDocuemntsForNode(Long objectID, String type) {
	// Unlike the one-argument version, both lookups use the given ID as it is, without mapping a
	// logical node to its object.
	Vector<Document> documentsLogical = getDocuemntsForLogical(objectID, type);
	GeneralOperation.
			getCallerGroup(sessionContext);
	Vector<Document> documentsObject =
			getDocuemntsForObject(objectID, type);
	Vector<Document> allDocument = new Vector<Document>();
	
	if (documentsLogical != null)
	    allDocument.addAll(documentsLogical);
	if (documentsObject != null)
	    allDocument.addAll(documentsObject);
	return allDocument;
    }
    /**
     * Request all documents related to this object
     * @param objectID id
     * @param type document type
     * @return vector of document without content docuemnt.
     */
    public Vector<Document> getDocuemntsForLogical(Long objectID, String type) {
	
	UserTransaction tx = null;
	String group = GeneralOperation.
			getCallerGroup(sessionContext);
	// Same as getDocuemntsForLogical(Long), but also filtered by document type.
	Vector<Document> documents = null;
	try {
	    tx = ServerHelper.getUserTransaction();
	    tx.begin();
	    // Get all document with this nodeID and type
	    Query query = manager.
			    createNamedQuery("ObjectDocumentGroup.selectAllForIDAndGroupAndType");
	    query.setParameter("objectID", objectID);
	    query.setParameter("groupName", group);
	    query.setParameter("type", type);
	    
	    List<ObjectDocumentGroup> listDocuments = query.getResultList();
	    if (listDocuments != null) {
		System.out.println("found "
				+ (listDocuments.size())
				+ " documents");
		documents = new Vector<Document>();
		for (int i = 0; i < listDocuments.size(); i++) {
		    ObjectDocumentGroup doc = listDocuments.get(i);
		    Document document = new Document(doc.getObjectID(), doc.getType(),
				    doc.getName());
		    document.setDescription(doc.getDescr());
		    document.setSaveTime(doc.getSaveTime());
		    document.setCreateTime(doc.getCreateTime());
		    
		    documents.add(document);
		}
	    }
	    tx.commit();
	}
	catch (Exception e) {
	    e.printStackTrace();
	    if (tx != null)
		try {
		    tx.rollback();
		}
		catch (Exception ee) {
		    ee.printStackTrace();
		}
	}
	return documents;
    }
    
    /**
     * Remove document.
     */
    public void removeDocumentForNode(Long objectID, String name, String type) {
	
	GeneralOperation.
			getCallerGroup(sessionContext);
	// The same type test as for saves and reads chooses the table the document is removed from.
	if (type.equals("controller-schemas") || type.equals("ControllerSVGSchema"))
	    removeDocumentForObject(objectID, name, type);
	else
	    removeDocumentForLogical(objectID, name, type);
    }
    /**
     * Remove document of logical node for the caller group.
     */
    public void removeDocumentForLogical(Long objectID, String name, String type) {
	
	// Removes only the caller group's copy under this key. A missing row is a no-op.
	UserTransaction tx = null;
	String group = GeneralOperation.
			getCallerGroup(sessionContext);
	try {
	    tx = ServerHelper.getUserTransaction();
	    tx.begin();
	    ObjectDocumentGroup doc = null;
	    try {
		doc = manager.
				find(ObjectDocumentGroup.class,
				new ObjectDocumentGroupPK(objectID, group, name, type));
	    }
	    catch (RuntimeException e) {
		e.printStackTrace();
	    }
	    if (doc != null)
		manager.remove(doc);
	    tx.commit();
	}
	catch (Exception e) {
	    e.printStackTrace();
	    if (tx != null)
		try {
		    tx.rollback();
		}
		catch (Exception ee) {
		    ee.printStackTrace();
		}
	}
    }
    
/* For objects (controllers)
 */
    @RolesAllowed({ "root", "admin", "operator" })
    public void saveDocumentForObject(Long objectID, String name, String type, String description, Object document) {
	
	// Upserts a row keyed by (objectID, name, type) with no group, so the document is shared by
	// every group. Unlike the logical save, failures are printed and rolled back but not rethrown.
	ObjectDocument documentDB = null;
	UserTransaction tx = null;
	try {
	    
	    tx = ServerHelper.getUserTransaction();
	    tx.begin();
	    try {
		documentDB = manager.
				find(ObjectDocument.class,
				new ObjectDocumentPK(objectID, name, type));
	    }
	    catch (RuntimeException e) {
		e.printStackTrace();
	    }
	    
	    if (documentDB != null) {
		documentDB.setDocument((Serializable) document);
		documentDB.setDescr(description);
		documentDB.setSaveTime(System.currentTimeMillis());
		manager.merge(documentDB);
	    }
	    else {
		documentDB = new ObjectDocument(objectID, name, type);
		documentDB.setDocument((Serializable) document);
		documentDB.setDescr(description);
		long time = System.currentTimeMillis();
		documentDB.setCreateTime(time);
		documentDB.setSaveTime(time);
		manager.persist(documentDB);
	    }
	    tx.commit();
	}
	catch (Exception e) {
	    e.printStackTrace();
	    if (tx != null)
		try {
		    tx.rollback();
		}
		catch (Exception ee) {
		    ee.printStackTrace();
		}
	}
    }
    
    @RolesAllowed({ "root", "admin", "operator" })
    public void saveDocumentForObject(Long objectID, String name, String type, Object document) {
	// Like the overload with a description: an update keeps the stored description, and an insert
	// uses " ".
	ObjectDocument documentDB = null;
	UserTransaction tx = null;
	try {
	    
	    tx = ServerHelper.getUserTransaction();
	    tx.begin();
	    try {
		documentDB = manager.
				find(ObjectDocument.class,
				new ObjectDocumentPK(objectID, name, type));
	    }
	    catch (RuntimeException e) {
		e.printStackTrace();
	    }
	    
	    if (documentDB != null) {
		documentDB.setDocument((Serializable) document);
		documentDB.setSaveTime(System.currentTimeMillis());
		manager.merge(documentDB);
	    }
	    else {
		documentDB = new ObjectDocument(objectID, name, type);
		documentDB.setDocument((Serializable) document);
		documentDB.setDescr(" ");
		long time = System.currentTimeMillis();
		documentDB.setCreateTime(time);
		documentDB.setSaveTime(time);
		manager.persist(documentDB);
	    }
	    tx.commit();
	}
	catch (Exception e) {
	    e.printStackTrace();
	    if (tx != null)
		try {
		    tx.rollback();
		}
		catch (Exception ee) {
		    ee.printStackTrace();
		}
	}
    }
    
    /**
     * Read document for object.
     * @param objectID id object
     * @param type type of the document. If type = ControllerSVGSchema the SVG
     * is rebuilt for the caller group.
     * @return document for this object and type.
     */
    public Object getDocumentForObject(Long objectID, String name, String type) {
	
	Object object = null;
	ObjectDocument doc = null;
	UserTransaction tx = null;
	// The group is not part of this key. It is used only when a ControllerSVGSchema document is
	// rebuilt below.
	String group = GeneralOperation.
			getCallerGroup(sessionContext);
	try {
	    
	    tx = ServerHelper.getUserTransaction();
	    tx.begin();
	    try {
		doc = manager.
				find(ObjectDocument.class,
				new ObjectDocumentPK(objectID, name, type));
	    }
	    catch (RuntimeException e) {
		e.printStackTrace();
	    }
	    if (doc != null) {
		object = doc.getDocument();
	    }
	    tx.commit();
	}
	catch (Exception e) {
	    e.printStackTrace();
	    if (tx != null)
		try {
		    tx.rollback();
		}
		catch (Exception ee) {
		    ee.printStackTrace();
		}
	}
	// Same unpack, rebuild and repack steps as getDocumentForLogical. The stored row is unchanged,
	// and on failure the original bytes are returned.
	if (type.equals("ControllerSVGSchema") && object != null) {
	    
	    // unpack, rebuild the SVG for the caller group and pack again
	    
	    byte[] arrayZip = (byte[]) object;
	    
	    try {
		
		ByteArrayInputStream bIn = new ByteArrayInputStream(arrayZip);
		InflaterInputStream zIn = new InflaterInputStream(bIn);
		ObjectInputStream oIn = openDocumentStream(zIn);
		
		HashMap map = (HashMap) oIn.readObject();
		String svg = (String) map.get("xml");
		oIn.close();
		SVGDocument svgDoc = (SVGDocument) ServerHelper.
				getBean("SVGDocument");
		svg = svgDoc.getSVGDocument(svg, group);
		
		map.put("xml", svg);
		
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DeflaterOutputStream dOut = new DeflaterOutputStream(bOut);
		ObjectOutputStream oOut = new ObjectOutputStream(dOut);
		oOut.writeObject(map);
		oOut.flush();
		oOut.close();
		object = bOut.toByteArray();
		
	    }
	    catch (Exception e) {
		e.printStackTrace();
	    }
	    
	}
	return object;
    }
    /**
     * Request all documents related to this object
     * @param objectID id
     * @return vector of document without content docuemnt.
     */
    public Vector<Document> getDocuemntsForObject(Long objectID) {
	// Lists metadata for every document of the object, whatever its type, for all groups alike.
	// Null means the query failed.
	UserTransaction tx = null;
	Vector<Document> documents = null;
	try {
	    tx = ServerHelper.getUserTransaction();
	    tx.begin();
	    // Get all document with this objectID
	    Query query = manager.
			    createNamedQuery("ObjectDocument.selectAllForID");
	    query.setParameter("objectID", objectID);
	    
	    List<ObjectDocument> listDocuments = query.getResultList();
	    if (listDocuments != null) {
		documents = new Vector<Document>();
		for (int i = 0; i < listDocuments.size(); i++) {
		    ObjectDocument doc = listDocuments.get(i);
		    Document document = new Document(doc.getObjectID(), doc.getType(),
				    doc.getName());
		    document.setDescription(doc.getDescr());
		    document.setSaveTime(doc.getSaveTime());
		    document.setCreateTime(doc.getCreateTime());
		    
		    documents.add(document);
		}
	    }
	    tx.commit();
	}
	catch (Exception e) {
	    e.printStackTrace();
	    if (tx != null)
		try {
		    tx.rollback();
		}
		catch (Exception ee) {
		    ee.printStackTrace();
		}
	}
	return documents;
    }
    /**
     * Request all documents related to this object
     * @param objectID id
     * @param type document type
     * @return vector of document without content docuemnt.
     */
    public Vector<Document> getDocuemntsForObject(Long objectID, String type) {
	UserTransaction tx = null;
	Vector<Document> documents = null;
	// Same as the one-argument version, but also filtered by document type.
	try {
	    tx = ServerHelper.getUserTransaction();
	    tx.begin();
	    // Get all document with this objectID and type
	    Query query = manager.
			    createNamedQuery("ObjectDocument.selectAllForIDAndType");
	    query.setParameter("objectID", objectID);
	    query.setParameter("type", type);
	    
	    List<ObjectDocument> listDocuments = query.getResultList();
	    if (listDocuments != null) {
		documents = new Vector<Document>();
		for (int i = 0; i < listDocuments.size(); i++) {
		    ObjectDocument doc = listDocuments.get(i);
		    Document document = new Document(doc.getObjectID(), doc.getType(),
				    doc.getName());
		    document.setDescription(doc.getDescr());
		    document.setSaveTime(doc.getSaveTime());
		    document.setCreateTime(doc.getCreateTime());
		    
		    documents.add(document);
		}
	    }
	    tx.commit();
	}
	catch (Exception e) {
	    e.printStackTrace();
	    if (tx != null)
		try {
		    tx.rollback();
		}
		catch (Exception ee) {
		    ee.printStackTrace();
		}
	}
	return documents;
    }
    /**
     * Remove document of object.
     */
    public void removeDocumentForObject(Long objectID, String name, String type) {
	// The role check is done in code because the method carries no role annotation. It therefore
	// applies however the method is reached, including through removeDocumentForNode.
	if (!sessionContext.isCallerInRole("root") && !sessionContext.isCallerInRole("admin")
			&& !sessionContext.isCallerInRole("operator"))
	    throw new EJBAccessException("Caller role is not allowed to remove the document");
	
	UserTransaction tx = null;
	try {
	    tx = ServerHelper.getUserTransaction();
	    tx.begin();
	    ObjectDocument doc = null;
	    try {
		doc = manager.
				find(ObjectDocument.class,
				new ObjectDocumentPK(objectID, name, type));
	    }
	    catch (RuntimeException e) {
		e.printStackTrace();
	    }
	    // Removing a key that does not exist is a no-op.
	    if (doc != null)
		manager.remove(doc);
	    tx.commit();
	}
	catch (Exception e) {
	    e.printStackTrace();
	    if (tx != null)
		try {
		    tx.rollback();
		}
		catch (Exception ee) {
		    ee.printStackTrace();
		}
	}
    }
    
    /**
     * Save poll configuration as default.
     *
     * @param objectID id object.
     */
    public void savePollConfigAsDefault(Long objectID) throws ServerException {
	// Delegates to GeneralObject, which copies the object's poll configuration into the default.
	getObjectManager().savePollConfigAsDefault(objectID);
    }
    
    public void setActive(int active, Long id) {
	
    }
    
    /**
     * Call in concret controller to stop all current alarm.
     * @param nodeid id node
     */
    public void resetControllerAlarmCash(Long nodeid) throws ServerException {
	UserTransaction tx = null;
	// Obtained outside the try block, so a failure to get the transaction propagates as thrown by
	// ServerHelper.
	tx = ServerHelper.getUserTransaction();
	try {
	    tx.begin();
	    String uri = null;
	    // A failed lookup is ignored, leaving uri null, which ends in "Can't find controller".
	    try {
		SystemConf addr = manager.
				find(SystemConf.class,
				new SystemConfPK(nodeid, "Address"));
		if (addr != null) {
		    uri = addr.getValue();
		}
	    }
	    catch (Exception e) {
	    }
	    try {
		SystemConf port = manager.
				find(SystemConf.class,
				new SystemConfPK(nodeid, "HTTPPort"));
		// The port is appended only when an address was found. For example, Address "host" and
		// HTTPPort "8080" give "host:8080", and a missing port row leaves just "host".
		if (port != null && uri != null) {
		    uri += ":" + port.getValue();
		}
	    }
	    catch (Exception e) {
	    }
	    // A failed commit is only printed, because the rows have already been read into uri.
	    try {
		tx.commit();
	    }
	    catch (Exception e) {
		e.printStackTrace();
	    }
	    if (uri == null) {
		throw new ServerException("Can't find controller");
	    }
	    try {
		// Sends a GET to the stopalarms.pl script on the controller.
		URL u = new URL("http://" + uri + "/cgi-bin/stopalarms.pl");
		HttpURLConnection http = (HttpURLConnection) u.openConnection();
		http.setRequestMethod("GET");
		http.connect();
		// getInputStream throws for an HTTP error status, so an error reply is reported in the
		// same way as an unreachable controller.
		InputStream is = http.getInputStream();
		try {
		    byte res[] = new byte[4];
		    int num = is.read(res);
		    ByteArrayOutputStream byteStream = new ByteArrayOutputStream(res.length);
		    if (num > 0)
			byteStream.write(res, 0, num);
		}
		finally {
		    is.close();
		}
	    }
	    catch (Exception e) {
		// Every connection or read failure becomes this one message, and the cause is not kept.
		throw new ServerException("Controller don't response.");
	    }
	}
	catch (NotSupportedException e) {
	    throw new ServerException(0);
	}
	catch (SystemException e) {
	    throw new ServerException(0);
	}
	
    }
    
    public void testSendMail(String mail) {
	SendMail sender = new SendMail();
	// Sends a fixed test text, with a fixed subject, to the given address.
	sender.sendMail("You receive test message from Satis M&C system."
			, "Monitoring email test", mail);
    }
    
    public void testSendSms(String sms) {
	SendSms sender = new SendSms();
	// The subject comes from the system property sms.subject.open, which is null when the property
	// is not set.
	sender.sendSms("You receive test message from Satis M&C system."
			, System.getProperty("sms.subject.open"), sms);
    }
}

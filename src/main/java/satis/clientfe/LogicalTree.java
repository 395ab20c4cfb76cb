/*
 * Declares the client-side contract for a logical tree of configured objects. It covers reading
 * and linking nodes and objects, root nodes per tree type, node parameters carried as Datas, and
 * map and type tables returned as Hashtables. It also covers group configuration objects and
 * documents attached to nodes or objects, each stored with a name, a type and an optional
 * description. Controller calls and test mail or SMS sends are included too. The interface is all
 * declarations, with no shared state or required call order of its own.
 */
package satis.clientfe;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import satis.clienttree.LogicalNodesConf;
import satis.clienttree.NodesConf;
import satis.xmlconf.Datas;

/**
 * Almost every call declares ServerException. getControllerAddr, testSendMail and testSendSms do
 * not.
 */
public interface LogicalTree 
{
	public NodesConf getObject(Long id) throws ServerException;
	/**
	 * Batch form of getObject: it takes a list of ids and returns a list of NodesConf.
	 */
	public List<NodesConf> getObjects(List<Long> id) throws ServerException;
	/**
	 * Links objectID under parentID using a child role, a parent role and a relation type, all
	 * passed as plain ints, and returns a Long.
	 */
	public Long addObjectToTree(Long parentID, Long objectID, int childRole, int parentRole, int relationType) throws ServerException;
	/**
	 * Filters root nodes by an int tree type, while getAllRootNode returns them with no type
	 * argument.
	 */
	public Vector<LogicalNodesConf> getRootNode(int treeType) throws ServerException;
	public Vector<LogicalNodesConf> getAllRootNode() throws ServerException;
	public Vector<LogicalNodesConf> getLogicalNodeForObject(Long id) throws ServerException;
	public Vector<LogicalNodesConf> getLogicalNodeForObjectFromTree(Long id, int treeType) throws ServerException;
    public Vector<?> getNodesDownLevel(Long id) throws ServerException;
	public Datas getParamForNode(Long id)throws ServerException;
	/**
	 * Keyed by an int type rather than a node id, like getParamDefault below, which returns a
	 * Hashtable instead of Datas.
	 */
	public Datas getParamForNodeDefault(int type) throws ServerException;
	/**
	 * One overload takes an isParent flag, and the other takes only the id.
	 */
	public void remove( Long nodeId, boolean isParent ) throws ServerException;
	public void remove( Long id ) throws ServerException;
	public LogicalNodesConf getNode( Long id ) throws ServerException;  
	/**
	 * Both overloads return a Long. The second sends no Datas.
	 */
	public Long addNode( LogicalNodesConf node, Datas datas ) throws ServerException;
    public Long addNode(LogicalNodesConf node) throws ServerException;
    public void saveParamForNode( LogicalNodesConf node ) throws ServerException;
    public void saveParamForNode( LogicalNodesConf node, Datas datas ) throws ServerException; 
    /**
     * saveMap and loadMap exchange an untyped Hashtable, so keys and values are not checked at
     * compile time on either side.
     */
    public void saveMap( Hashtable<?,?> table ) throws ServerException;
    public Hashtable<?,?> loadMap() throws ServerException;
    public String getTopicName() throws ServerException;
    public Hashtable<?,?> getParamDefault(int type) throws ServerException;
	public Hashtable<?,?> getSubElemntName( Long parentId) throws ServerException;
	/**
	 * The overload below takes no type argument.
	 */
	public Hashtable<Integer, TypeNode> getTreeType( int type ) throws ServerException;
	public Hashtable<Integer, TypeDescr> getAllTypes() throws ServerException;
	public Vector getNodesByVector(Vector<?> ids) throws ServerException;
	public void saveObjectConf( Long nodeId, Datas objectDatas ) throws ServerException;
	public Vector<?> getAllConfForGroup() throws ServerException;
	public Vector<?> getAllCongForGroupByType(String type) throws ServerException;
	public void addConfForGroup(String name, String type, String desc,
			Object o, Long time) throws ServerException;
	public Object getConfObjectForGroup(Long id) throws ServerException;
	public void saveConfObjectForGroup(Long id, Object o, Long time) throws ServerException;
	public void deleteConfObjectForGroup(Long id) throws ServerException;
	/**
	 * Returns the controller's address as a String.
	 */
	public String getControllerAddr(Long controllerId);
	public String getDefaultMap(Long idRoot) throws ServerException;
	public Vector getTree(Long id) throws ServerException;
	public Hashtable<Integer, TypeNode> getTreeType() throws ServerException;
	public String getHTMLView(Long id, boolean isMonitor) throws ServerException;
	public void saveDocumentForNode(Long logicalID, String name,
			String type, String description, Object document) throws ServerException;
	/**
	 * Same as above but without a description. The get and remove calls address a document by
	 * objectID, name and type.
	 */
	public void saveDocumentForNode(Long logicalID, String name,
			String type, Object document) throws ServerException;
	/**
	 * Arguments here run name then type, while getDocumentForObject and removeDocumentForObject
	 * take type before name.
	 */
	public Object getDocumentForNode(Long objectID, String name, String type)
			throws ServerException;
	public Vector<Document> getDocuemntsForNode(Long logicalID)
			throws ServerException;
	/**
	 * The type overload narrows the list by type.
	 */
	public Vector<Document> getDocuemntsForNode(Long objectID, String type)
			throws ServerException;
	public void removeDocumentForNode(Long objectID, String name, String type)
			throws ServerException;
	/**
	 * These Object methods mirror the Node document methods above with the same arguments.
	 */
	public void saveDocumentForObject(Long objectId, String name,
			String description, String type, Object doc) throws ServerException;
	/**
	 * In the five-argument form above, description comes before type, the reverse of
	 * saveDocumentForNode, and this form has no type.
	 */
	public void saveDocumentForObject(Long objectId, String name,
			String description, Object doc) throws ServerException;
	/**
	 * Type comes before name here, so swapping them compiles but addresses a different document.
	 */
	public Object getDocumentForObject(Long objectId, String type, String name)
			throws ServerException;
	public Vector<Document> getDocuemntsForObject(Long objectId)
			throws ServerException;
	/**
	 * The second argument of this overload is named authorId.
	 */
	public Vector<Document> getDocuemntsForObject(Long objectId, String authorId)
			throws ServerException;
	public void removeDocumentForObject(Long objectId, String type, String name)
			throws ServerException;
	public void savePollConfigAsDefault(Long idParam) throws ServerException;
	/**
	 * parentId is an int, while id is a Long.
	 */
	public void setActive(int parentId, Long id) throws ServerException;
	/**
	 * Takes a single Long id.
	 */
	public void resetControllerAlarmCash(Long id) throws ServerException;
	/**
	 * testSendMail and testSendSms take only a destination string and return nothing, so no result
	 * reaches the caller through a return value.
	 */
	public void testSendMail(String to);
	public void testSendSms(String to);
	
}

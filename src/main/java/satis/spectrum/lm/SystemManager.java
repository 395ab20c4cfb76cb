/*
 * Remote contract for a configuration service over a tree of logical nodes (LogicalNodesConf) and
 * their objects (NodesConf), with parameters passed as Datas. Clients read nodes and subtrees, add
 * nodes and link objects into the tree, save node and object settings, remove entries, and query
 * node types and root nodes. Further groups handle a stored map table and group configuration
 * objects. Each method declares RemoteException, and all but getLogicalByObject and
 * getControllerAddr also declare ServerException.
 */
package satis.spectrum.lm;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import satis.clientfe.ServerException;
import satis.clientfe.TypeDescr;
import satis.clientfe.TypeNode;
import satis.clienttree.LogicalNodesConf;
import satis.clienttree.NodesConf;
import satis.xmlconf.Datas;

public interface SystemManager {
    ArrayList<LogicalNodesConf> getTree(Long id) throws RemoteException, ServerException;
    ArrayList<LogicalNodesConf> getNodesDownLevel(Long id) throws RemoteException, ServerException;
    ArrayList<LogicalNodesConf> getNodes(Collection<Long> ids) throws RemoteException, ServerException;
    LogicalNodesConf getNode(Long id) throws RemoteException, ServerException;
    NodesConf getObject(Long id) throws RemoteException, ServerException;
    List<NodesConf> getObjects(List<Long> ids) throws RemoteException, ServerException;
    ArrayList<Long> getLogicalByObject(Long objID,int group) throws RemoteException;
    Datas getParameters(Long id) throws RemoteException, ServerException;
    Datas getDefaultParameters(int type) throws RemoteException, ServerException;
    
    /**
     * The two overloads add a node with or without initial parameters and return a Long.
     */
    Long addNode(LogicalNodesConf node) throws RemoteException, ServerException;
    Long addNode(LogicalNodesConf node, Datas datas) throws RemoteException, ServerException;
    void addObjectToTree(Long id, Long objID, int group,int armNode,int subType) throws RemoteException, ServerException;

    /**
     * Saving is split by target: object parameters, logical-node parameters, or the node itself
     * with optional parameters.
     */
    void saveObjectConf(Long id, Datas params) throws RemoteException, ServerException;
    void saveLogicalConf(Long id, Datas params) throws RemoteException, ServerException;
    void saveNode(LogicalNodesConf node) throws RemoteException, ServerException;
    void saveNode(LogicalNodesConf node, Datas params) throws RemoteException, ServerException;
    
    void remove(Long id, boolean node) throws RemoteException, ServerException;
    HashMap<Integer, TypeDescr> getAllTypes() throws RemoteException, ServerException;
    HashMap<Integer, TypeNode> getTreeType(int type) throws RemoteException, ServerException;
    ArrayList<LogicalNodesConf> getRootNode(int type) throws RemoteException, ServerException;    
    ArrayList<LogicalNodesConf> getAllRootNode() throws RemoteException, ServerException;
    ArrayList<LogicalNodesConf> getNodesForObject(Long objID) throws RemoteException, ServerException;
    ArrayList<LogicalNodesConf> getNodesForObject(Long objID,int type) throws RemoteException, ServerException;
    /**
     * The map table is stored and loaded as an untyped Hashtable, so callers on both sides must
     * agree on its key and value types.
     */
    void saveMap(Hashtable<?, ?> data) throws RemoteException, ServerException;
    Hashtable<?, ?> loadMap() throws RemoteException, ServerException;
    String getTopicName() throws RemoteException, ServerException;
    Hashtable<?, ?> getSubElemntName(Long id) throws RemoteException, ServerException;
    Vector<?> getAllConfForGroup() throws RemoteException, ServerException;
    Vector<?> getAllCongForGroupByType(String descrName) throws RemoteException, ServerException;
    /**
     * Group configuration objects are created from a group name, name, entity, value and parent
     * id, then read, saved and deleted by their own Long id.
     */
    void addConfForGroup(String groupName, String name, String entity, Object val, Long parentId) throws RemoteException, ServerException;
    Object getConfObjectForGroup(Long id) throws RemoteException, ServerException;
    void saveConfObjectForGroup(Long id, Object val, Long parent) throws RemoteException, ServerException;
    void deleteConfObjectForGroup(Long id) throws RemoteException, ServerException;
    String getControllerAddr(Long id) throws RemoteException;
    String getDefaultMap(Long id) throws RemoteException,ServerException;
}

/*
 * Stateless remote session bean that exposes the cached logical tree of nodes, objects, types,
 * parameters and per-group configuration, mostly by passing each call to the tree held by
 * ServerCacher and copying collection results into fresh ArrayList or HashMap instances. Adding,
 * saving or removing carrier, band, transponder and section nodes also triggers upkeep of derived
 * section-carrier nodes inside a DBMediator callback. In that upkeep, a carrier's occupied
 * frequency span is computed from its stored configuration and compared with each band's
 * minfr/maxfr range. Carriers that fit wholly inside a band get a section-carrier child, while
 * carriers or bands crossing an edge are collected and reported through CarrierBorderException
 * once the fitting ones are created. The entity manager is looked up lazily and reused for the
 * SystemConf reads and merges.
 */
package satis.spectrum.lm;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.annotation.Resource;
import javax.annotation.security.PermitAll;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;

import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jboss.logging.Logger;

import satis.clientfe.LogicalTree;
import satis.clientfe.ServerException;
import satis.clientfe.TypeDescr;
import satis.clientfe.TypeNode;
import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.LogicalNodesConf;
import satis.clienttree.NodesConf;
import satis.monitoring.GeneralOperation;
import satis.monitoringdata.LogicalNodes;
import satis.monitoringdata.ObjectTable;
import satis.monitoringdata.SystemConf;
import satis.monitoringdata.SystemConfPK;
import satis.server.ServerHelper;
import satis.spectrum.sm.CarrierBorderException;
import satis.spectrum.sm.DBMediator;
import satis.spectrum.sm.DBMediatorAbstract;
import satis.spectrum.sm.Executor;
import satis.spectrum.sm.ResultSetListener;
import satis.spectrum.sm.ServerCacher;
import satis.spectrum.sm.SystemUtil;
import satis.xmlconf.Datas;

@Stateless(name="SystemManagerBean")
@SecurityDomain("satis")
@Remote(SystemManager.class)
@RemoteBindings({@RemoteBinding(jndiBinding = "SystemManagerRemote")
,@RemoteBinding(jndiBinding = "SystemManager",invokerName="SatisInvokerConnector")
})
public class SystemManagerBean implements SystemManager {
	
	// Mediator obtained once per bean instance; every database step of the upkeep runs inside its
	// workWithDB callback, which supplies the Statement passed down to the helper methods.
	private DBMediator mediator = DBMediatorAbstract.getInstance();
	// Logger used for the band reassignment messages in updateSectionCarriersByCarrier.
	Logger log = Logger.getLogger(SystemManagerBean.class);

	// Injected by the container; used only to read the caller's group name before carrier upkeep.
	@Resource
	SessionContext sessionContext;
	/**
	 * persistence manager
	 */
	EntityManager entityManager = null;

	// Fetches the entity manager from ServerHelper on first use and keeps it in the field for
	// later calls on this instance.
	EntityManager getEntityManager(){
		if(entityManager==null){
			entityManager = ServerHelper.getPersistanceManager();
		}
		return entityManager;
	}	
	
	// Copies the cached tree's nodes for id into a new ArrayList; a null result from the cache
	// yields an empty list rather than null.
	public ArrayList<LogicalNodesConf> getTree(Long id)throws RemoteException, ServerException {
		ArrayList<LogicalNodesConf> tree = new ArrayList<LogicalNodesConf>();
		Vector<LogicalNodesConf> t = ServerCacher.getInstance().getTree().getTree(id);
		if(t!=null){
			tree.addAll(t);
		}
		return tree;
	}
	// The cast assumes the cache hands back a Vector; a null result gives an empty list.
	public ArrayList<LogicalNodesConf> getNodesDownLevel(Long id)throws RemoteException, ServerException{
		ArrayList<LogicalNodesConf> nodes = new ArrayList<LogicalNodesConf>();
		Vector<LogicalNodesConf> n = (Vector<LogicalNodesConf>) ServerCacher.getInstance().getTree().getNodesDownLevel(id);
		if(n!=null){
			nodes.addAll(n);
		}
		return nodes;
	}
	
	public Datas getParameters(Long objectID) throws RemoteException, ServerException {
		return ServerCacher.getInstance().getTree().getParamForNode(objectID);
	}
	public Datas getDefaultParameters(int type) throws RemoteException, ServerException {
		return ServerCacher.getInstance().getTree().getParamForNodeDefault(type);
	}
	// Removal upkeep runs first, while the node can still be looked up, so dependent section
	// carriers and band or transponder data are cleared before the tree drops the node;
	// checkForRemove throws RemoteException when getNode returns null, so an unknown id never
	// reaches the tree's remove.
	public void remove(Long id, boolean removeObject) throws RemoteException, ServerException{
		this.checkForRemove(this.getNode(id));
		ServerCacher.getInstance().getTree().remove(id, removeObject);
	}
	
	public void saveNode(LogicalNodesConf node)throws RemoteException, ServerException{
		ServerCacher.getInstance().getTree().saveParamForNode(node);
	}
	public void addObjectToTree(Long parentID,Long id,int childRole, int parentRole, int relationType)throws RemoteException, ServerException{
		ServerCacher.getInstance().getTree().addObjectToTree(parentID, id, childRole, parentRole, relationType);
	}

	// Parameters are saved before the upkeep so the carrier or band reconciliation works on the
	// updated node.
	public void saveNode(LogicalNodesConf node, Datas datas) throws RemoteException, ServerException {
		ServerCacher.getInstance().getTree().saveParamForNode(node,datas);
		String groupName = GeneralOperation.getCallerGroup(sessionContext);
		this.checkForUpdate(node,groupName);
	}
	
	// Returns null for an unknown id after printing a notice, so callers that need a node check
	// for null themselves, as the checkFor methods do.
	public LogicalNodesConf getNode(Long id)throws RemoteException, ServerException{
		LogicalNodesConf node = ServerCacher.getInstance().getTree().getNode(id); 
		if(node==null){
			System.out.print("SYSTEM> Can't find node with id = " + id);
		}
		return node;
	}
	public NodesConf getObject(Long objectID)throws RemoteException, ServerException{
		return ServerCacher.getInstance().getTree().getObject(objectID);
	}
	public List<NodesConf> getObjects(List<Long> objectID)throws RemoteException, ServerException{
		return ServerCacher.getInstance().getTree().getObjects(objectID);
	}
	public Long addNode(LogicalNodesConf node)throws RemoteException, ServerException{
		return ServerCacher.getInstance().getTree().addNode(node);
	}
	
	// The node is re-read by its new id so the upkeep sees the stored id and parent rather than
	// the caller's unsaved object.
	public Long addNode(LogicalNodesConf node, Datas datas) throws RemoteException, ServerException {
		Long id = ServerCacher.getInstance().getTree().addNode(node,datas);
		node=this.getNode(id);
		String groupName = GeneralOperation.getCallerGroup(sessionContext);
		this.checkForAdd(node,groupName);
		return id;
	}
	
	// Open to every caller regardless of role; the Hashtable is copied into a HashMap, which is
	// empty when the cache returns null.
	@PermitAll
	public HashMap<Integer, TypeDescr> getAllTypes() throws RemoteException,
			ServerException {
		Hashtable<Integer,TypeDescr> t = ServerCacher.getInstance().getTree().getAllTypes();
		HashMap<Integer,TypeDescr> types = new HashMap<Integer,TypeDescr>();
		if(t!=null){
			types.putAll(t);
		}
		return types;
	}
	public HashMap<Integer, TypeNode> getTreeType(int treeType) throws RemoteException, ServerException{
		HashMap<Integer,TypeNode> types = new HashMap<Integer,TypeNode>(); 
		Hashtable<Integer,TypeNode> t = null;
		// -1 selects the types of every tree; any other value selects one tree type.
		if(treeType==-1){
			t = ServerCacher.getInstance().getTree().getTreeType();
		} else {
			t = ServerCacher.getInstance().getTree().getTreeType(treeType);
		}
		if(t!=null){
			types.putAll(t);
		}
		return types;
	}
	// The ids are copied into a Vector because the cache lookup takes a Vector; a null result
	// gives an empty list.
	public ArrayList<LogicalNodesConf> getNodes(Collection<Long> ids)throws RemoteException, ServerException{
		ArrayList<LogicalNodesConf> nodes = new ArrayList<LogicalNodesConf>();
		Vector<LogicalNodesConf> n = ServerCacher.getInstance().getTree().getNodesByVector(new Vector<Long>(ids));
		if(n!=null){
			nodes.addAll(n);
		}
		return nodes;
	}
	// Upkeep here is keyed by object id; checkForUpdate(Long, String) maps it to the object's
	// first logical node in the root tree.
	public void saveObjectConf(Long systemID, Datas datas) throws RemoteException, ServerException {
		ServerCacher.getInstance().getTree().saveObjectConf(systemID, datas);
		String groupName = GeneralOperation.getCallerGroup(sessionContext);
		this.checkForUpdate(systemID, groupName);
	}
	// Resolves the logical node to its object id before saving; the node itself is then used for
	// the carrier or band upkeep.
	public void saveLogicalConf(Long logicalID, Datas datas)
		throws RemoteException, ServerException {
		LogicalTree logicalTree = ServerCacher.getInstance().getTree();
		LogicalNodesConf node = logicalTree.getNode(logicalID);
		ServerCacher.getInstance().getTree().saveObjectConf(node.getObjectID(), datas);
		String groupName = GeneralOperation.getCallerGroup(sessionContext);
		this.checkForUpdate(node, groupName);		
	}
	public Vector<?> getAllConfForGroup() throws RemoteException, ServerException{
		return ServerCacher.getInstance().getTree().getAllConfForGroup();
	}
	public Vector<?> getAllCongForGroupByType(String type) throws RemoteException, ServerException{
		return ServerCacher.getInstance().getTree().getAllCongForGroupByType(type);
	}

	public void addConfForGroup(String type, String name, String value, Object object, Long group) throws RemoteException, ServerException{
		ServerCacher.getInstance().getTree().addConfForGroup(type, name, value, object, group);
	}
	public Object getConfObjectForGroup(Long group) throws RemoteException, ServerException{
		return ServerCacher.getInstance().getTree().getConfObjectForGroup(group);
	}
	public void saveConfObjectForGroup(Long confId,Object object,Long groupId) throws RemoteException, ServerException{
		ServerCacher.getInstance().getTree().saveConfObjectForGroup(confId, object, groupId);
	}

	public void deleteConfObjectForGroup(Long confId) throws RemoteException, ServerException{
		ServerCacher.getInstance().getTree().deleteConfObjectForGroup(confId);
	}
	public String getControllerAddr(Long id)throws RemoteException{
		return ServerCacher.getInstance().getTree().getControllerAddr(id);
	}	
	public String getDefaultMap(Long id)throws RemoteException, ServerException{
		return ServerCacher.getInstance().getTree().getDefaultMap(id);
	}
	// Copies the cached collection into a new ArrayList so callers always receive that list type.
	public ArrayList<LogicalNodesConf> getRootNode(int treeType)throws RemoteException, ServerException {
		return new ArrayList<LogicalNodesConf>(ServerCacher.getInstance().getTree().getRootNode(treeType));
	}
	public ArrayList<LogicalNodesConf> getAllRootNode()throws RemoteException, ServerException {
		return new ArrayList<LogicalNodesConf>(ServerCacher.getInstance().getTree().getAllRootNode());
	}
	public ArrayList<LogicalNodesConf> getNodesForObject(Long objectID) throws RemoteException, ServerException {
		return new ArrayList<LogicalNodesConf>(ServerCacher.getInstance().getTree().getLogicalNodeForObject(objectID));
	}
	public ArrayList<LogicalNodesConf> getNodesForObject(Long objectID,int treeType) throws RemoteException, ServerException {
		return new ArrayList<LogicalNodesConf>(ServerCacher.getInstance().getTree().getLogicalNodeForObjectFromTree(objectID,treeType));
	}
	public void saveMap(Hashtable<?,?> prop) throws RemoteException, ServerException{
		ServerCacher.getInstance().getTree().saveMap(prop);
	}
	public Hashtable<?, ?> loadMap() throws RemoteException, ServerException{
		return ServerCacher.getInstance().getTree().loadMap();
	}
	public String getTopicName() throws RemoteException, ServerException {
		return ServerCacher.getInstance().getTree().getTopicName();
	}

	public Hashtable<?, ?> getSubElemntName(Long id)throws RemoteException, ServerException{
		return ServerCacher.getInstance().getTree().getSubElemntName(id);
	}
	// A negative treeType searches all trees, zero or more restricts to that tree; returns the
	// logical ids in the cache's order, an empty list when there are none, and turns a
	// ServerException into a RemoteException after printing it.
	public ArrayList<Long> getLogicalByObject(Long objectID,int treeType) throws RemoteException {
		ArrayList<Long> catcher = new ArrayList<Long>();
		Vector<LogicalNodesConf> logicals = null;
		try {
			if(treeType >= 0){
				logicals = ServerCacher.getInstance().getTree().getLogicalNodeForObjectFromTree(objectID, treeType);
			} else {
				logicals = ServerCacher.getInstance().getTree().getLogicalNodeForObject(objectID);		
			}
		} catch (ServerException e) {
			e.printStackTrace();
			throw new RemoteException(e.getMessage(), e);
		}
		if(logicals != null) {
			for(LogicalNodesConf logical : logicals){
				catcher.add(logical.getID());
			}			
		} else {
			return catcher;
		}
		return catcher;
	}

	// Runs creation upkeep inside a mediator DB callback: a new carrier gets section carriers for
	// the bands it fits in, and a new band picks up the carriers of its section that fit inside
	// it; other node types cause no work. Failures other than RemoteException are wrapped in a
	// RemoteException that keeps the original as cause.
	private void checkForAdd(final LogicalNodesConf node, final String groupName)throws RemoteException{
		if (node == null) {
			throw new RemoteException("Node has null value");
		}
		mediator.workWithDB(new Executor(){
			public void doIt(Connection conn, Statement st) throws Exception {
				try {
					// 25: carrier, 1012: band
					if (node.getType() == SystemUtil.CARRIER) {
						createSectionCarriersByCarrier(st, node.getID(), groupName);
					} else if (node.getType() == SystemUtil.BAND) {
						createSectionCarriersByBand(st, node);
					}
				} catch (Exception exc) {
					exc.printStackTrace();
					if (exc instanceof RemoteException) {
						throw (RemoteException)exc;
					} else {
						throw new RemoteException(exc.getMessage(), exc);
					}
				}
			}
		});	
	}
	// Same dispatch as checkForAdd, but reconciles the existing section carriers instead of only
	// creating new ones.
	private void checkForUpdate(final LogicalNodesConf node, final String groupName)throws RemoteException{
		if (node == null) {
			throw new RemoteException("Node has null value");
		}
		mediator.workWithDB(new Executor(){
			public void doIt(Connection conn, Statement st) throws Exception {
				try {
					// 25: carrier, 1012: band
					if (node.getType() == SystemUtil.CARRIER) {
						updateSectionCarriersByCarrier(st, node.getID(), groupName);
					} else if (node.getType() == SystemUtil.BAND) {
						updateSectionCarriersByBand(st, node);
					}
				} catch (Exception exc) {
					if (exc instanceof RemoteException) {
						throw (RemoteException)exc;
					} else {
						throw new RemoteException(exc.getMessage(), exc);
					}
				}
			}
		});			
	}

	// Variant for an object id: reads the object and its logical nodes in the root tree from
	// virtual storage, then dispatches on the object's type.
	private void checkForUpdate(final Long systemId, final String groupName)throws RemoteException {
		mediator.workWithDB(new Executor(){
			public void doIt(Connection conn, Statement st) throws Exception {
				try {
					VirtualStorageProxy proxy = ServerHelper.getVirtualStorage();
					NodesConf object = proxy.getObject(systemId);			
					// get(0) needs at least one logical node in the root tree; only the first one
					// is used for the upkeep.
					Long logicalID = proxy.getLogicalsObjectForObject(systemId, "root").get(0).getID();
					// 25: carrier, 1012: band
					if (object.getType() == SystemUtil.CARRIER) {
						updateSectionCarriersByCarrier(st, logicalID, groupName);
					} else if (object.getType() == SystemUtil.BAND) {
						updateSectionCarriersByBand(st, getNode(logicalID));
					}
				} catch (Exception exc) {
					exc.printStackTrace();
					if (exc instanceof RemoteException) {
						throw (RemoteException)exc;
					} else {
						throw new RemoteException(exc.getMessage(), exc);
					}
				}
			}
		});	
	}

	// Only the first matching branch runs; the band test uses the node type, while the transponder
	// and section tests use the system type.
	private void checkForRemove(final LogicalNodesConf node)throws RemoteException {
		if (node == null) {
			throw new RemoteException("Node has null value");
		}
		mediator.workWithDB(new Executor(){
			public void doIt(Connection conn, Statement st) throws Exception {
				try {
					// 1012: band, model 23: transponder, model 40: section
					if (node.getType() == SystemUtil.BAND) {
						removeSectionCarriersByBand(st, node.getID());
						// Section carriers are removed before the mediator clears the band's own
						// data.
						mediator.clearBandData(st, node.getID());
					} else if (node.getSystemType() == SystemUtil.TRANSPONDER) {
						mediator.clearTransponderData(st, node.getID());
					} else if (node.getSystemType() == SystemUtil.SECTION) {
						// A section is handled band by band through
						// removeSectionCarriersBySection.
						removeSectionCarriersBySection(st, node.getID());
					}
				} catch (Exception exc) {
					if (exc instanceof RemoteException) {
						throw (RemoteException)exc;
					} else {
						throw new RemoteException(exc.getMessage(), exc);
					}
				}
			}
		});	
	}

	// Finds where the carrier fits and creates one section carrier per location; border bands
	// found on the way are thrown as CarrierBorderException by createSectionCarriers after
	// creation.
	private void createSectionCarriersByCarrier(Statement st, Long logicalCarrierID, String groupName) throws Exception {
		try {
CarrierLocations locations = getLocationsForCarrier(st, logicalCarrierID, groupName);
				createSectionCarriers(locations);
		} catch (Exception exc) {
			exc.printStackTrace();
			throw exc;
		}
	}

	// Reconciles a carrier's section carriers with where it fits now: each existing
	// section-carrier child is matched by section against fresh locations, a match keeps the node
	// (retargeting its bandid if the band changed) and consumes the location, unmatched children
	// are removed and unmatched locations are created.
	private void updateSectionCarriersByCarrier(Statement st, Long logicalCarrierID, String groupName) throws Exception {
		try {
			// Returns without changes when the logical node or its object row is missing, or when
			// the object has no node in tree type 2.
			LogicalNodes lc = getEntityManager().find(LogicalNodes.class, logicalCarrierID);
			if(lc==null){
				return;
			}
			ObjectTable table = lc.getObjectTable();
			if(table==null){
				return;
			}
			// logical nodes of the object in tree type 2
			List<Long>sp = this.getLogicalByObject(table.getNodeID(),2);
			if(sp==null || sp.size() < 1){
				return;
			}
			// From here the id refers to the tree-2 node; its children are the section carriers
			// created under it.
			logicalCarrierID=sp.get(0);
CarrierLocations locations = getLocationsForCarrier(st, logicalCarrierID, groupName);			
			VirtualStorageProxy proxy = ServerHelper.getVirtualStorage();
			Vector<LogicalNodesConf> sectionCarriers = proxy.getNodesDownLevel(logicalCarrierID, "root");
			// Walks backward so sectionCarriers.remove(i) does not shift indices still to be
			// visited.
			for (int i=sectionCarriers.size()-1; i>=0; i--) {
				LogicalNodesConf sectionCarrier = sectionCarriers.get(i);
				// Each section carrier stores its band as the bandid value, and that band's parent
				// is the section it serves.
				SystemConf bandIDConf =	getEntityManager().find(SystemConf.class, new SystemConfPK(sectionCarrier.getObjectID(), "bandid"));
				Long bandId = Long.valueOf(bandIDConf.getValue());
				LogicalNodesConf band = getNode(bandId);
				Long sectionId = band.getParent();

if (locations != null) {
					Iterator<SectionCarrierLocation> locations_iter = locations.locations.iterator();
					while (locations_iter.hasNext()) {
						SectionCarrierLocation location = locations_iter.next();
						if (location.getSectionID().equals(sectionId)) {
							if (!location.getBandID().equals(bandId)) {
								// For example, a carrier moved from band 7 to band 9 in the same
								// section keeps its section carrier, whose bandid is rewritten to
								// 9 and flushed.
								bandIDConf.setValue(location.getBandID().toString());
								getEntityManager().merge(bandIDConf);
								getEntityManager().flush();
								log.info("update default sys: "+bandId+" [band]");
								// Passing a fresh Exception makes the warning log the current call
								// stack together with the changed value.
								log.warn("changed: "+bandIDConf.getName()+"="+bandIDConf.getValue(), new Exception());
							}

// Consuming both the location and the child stops either being matched again; each section holds
// at most one location because getLocationsForCarrier stops at the first fitting band.
locations_iter.remove();
							sectionCarriers.remove(i);
							break;
						}
					}
				}

			}

// Children still in the list found no location in their section and are deleted with their
// objects, each going through remove and its removal upkeep.
for (LogicalNodesConf sectionCarrier : sectionCarriers) {
				remove(sectionCarrier.getID(), true);
			}

// The locations left are sections where the carrier fits but had no section carrier yet.
if (locations != null) {
				createSectionCarriers(locations);
				if (locations.borderBands != null && locations.borderBands.size() > 0) {
					throw new CarrierBorderException(locations.borderBands, CarrierBorderException.BANDS);
				}
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			throw exc;
		}
	}

	// Flushes pending entity changes first so the mediator's SQL query over the section's carriers
	// sees them.
	private void createSectionCarriersByBand(Statement st, final LogicalNodesConf band) throws Exception {
		try {
			getEntityManager().flush();
			BandCarriers currentBandCarriers = getCarriersByBand(st, band);

Long sectionId = band.getParent();
			List<SectionCarrierLocation> newLocations = new ArrayList<SectionCarrierLocation>();
			Iterator<Long> iter = currentBandCarriers.innerCarriers.iterator();
			while (iter.hasNext()) {
				Long logicalCarrierID = iter.next();
				// Band-side locations carry zero frequencies; creation uses only the ids and the
				// band model.
				SectionCarrierLocation location = new SectionCarrierLocation(logicalCarrierID, sectionId, band.getID(), 
						band.getSystemType(), 0.0, 0.0, 0.0);
				newLocations.add(location);
			}
			createSectionCarriers(newLocations);
// Carriers straddling a band edge are reported only after the fitting ones were created.
if (currentBandCarriers.boundCarriers != null && currentBandCarriers.boundCarriers.size() > 0) {
				throw new CarrierBorderException(currentBandCarriers.boundCarriers, CarrierBorderException.CARRIERS);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			throw exc;
		}
	}

	// Removes section carriers for each band directly under the section in the root tree.
	private void removeSectionCarriersBySection(Statement st, Long sectionId) throws Exception {
		VirtualStorageProxy proxy = ServerHelper.getVirtualStorage();
		Vector<LogicalNodesConf> bands = proxy.getNodesDownLevel(sectionId, "root");
		for (LogicalNodesConf band: bands) {
			removeSectionCarriersByBand(st, band.getID());
		}
	}

	// Deletes every section carrier the mediator lists for the band, with its object; each goes
	// through remove, so checkForRemove runs for it as well.
	private void removeSectionCarriersByBand(Statement st, Long bandID) throws Exception {
		try {
			List<Long> currentBandSectionCarriers = mediator.getLogicalSectionCarriersByBand(st, bandID);
			for (Long sectionCarrierID : currentBandSectionCarriers) {
				remove(sectionCarrierID, true);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			throw exc;
		}
	}

	// Reconciles a band's existing section carriers with the carriers that fit inside it now: old
	// section carriers whose carrier still fits are kept, the rest are removed, and new ones are
	// created only for carriers newly inside.
	private void updateSectionCarriersByBand(Statement st, final LogicalNodesConf band) throws Exception {
		if (band == null) {
			throw new Exception("Band is null");
		}
		try {
			Long sectionId = band.getParent();
			// Keyed by section carrier id, with the carrier id as text in the value, going by how
			// the entries are parsed below.
			HashMap<Long, String> oldBandCarriers = mediator.getCarriersByBand(st, band.getID(), "ParentID");
			VirtualStorageProxy p = ServerHelper.getVirtualStorage();
			Iterator<Long> iter = oldBandCarriers.keySet().iterator();
			// keep only section carriers from tree type 2
			while(iter.hasNext()){
				LogicalNodesConf n = p.getNode(iter.next(), "root");
				if(n.getTreeType()!=2){
					iter.remove();
				}
			}

BandCarriers currentBandCarriers = getCarriersByBand(st, band);

iter = oldBandCarriers.keySet().iterator();
			while (iter.hasNext()) {
				Long logicalSectionCarrierID = iter.next();
				Long logicalCarrierID = Long.valueOf(oldBandCarriers.get(logicalSectionCarrierID));
				// List.remove(Object) removes by value, so a still-fitting carrier leaves the
				// to-create list and its section carrier leaves the to-delete map; e.g. old
				// {s1→c1, s2→c2} and now inside [c1, c3] keeps s1, deletes s2 and creates one for
				// c3.
				if (currentBandCarriers.innerCarriers.remove(logicalCarrierID)) {

iter.remove();
				}
			}

// What remains are section carriers whose carrier no longer fits in this band.
iter = oldBandCarriers.keySet().iterator();
			while (iter.hasNext()) {
				Long logicalSectionCarrierID = iter.next();
				remove(logicalSectionCarrierID, true);
			}

List<SectionCarrierLocation> newLocations = new ArrayList<SectionCarrierLocation>();
			iter = currentBandCarriers.innerCarriers.iterator();
			while (iter.hasNext()) {
				Long logicalCarrierID = iter.next();
				newLocations.add(new SectionCarrierLocation(logicalCarrierID, sectionId, band.getID(), 
						band.getSystemType(), 0.0, 0.0, 0.0));
			}
			createSectionCarriers(newLocations);
if (currentBandCarriers.boundCarriers != null && currentBandCarriers.boundCarriers.size() > 0) {
				throw new CarrierBorderException(currentBandCarriers.boundCarriers, CarrierBorderException.CARRIERS);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			throw exc;
		}
	}

	// Computes the carrier's occupied span from its SystemConf values and, for each section the
	// mediator lists for the carrier's transponder and group, records the first band under that
	// section that fully holds the span; bands the span crosses go into borderBands. A missing
	// required value or an unparsable number throws, which is printed and rethrown.
	private CarrierLocations getLocationsForCarrier(Statement st, Long logicalCarrierID, String groupName) throws Exception {
		CarrierLocations locations = new CarrierLocations();
		try {
			VirtualStorageProxy proxy = ServerHelper.getVirtualStorage();
LogicalNodesConf carrier = getNode(logicalCarrierID);

double centerFreq = Double.parseDouble(
					getEntityManager().find(SystemConf.class, new SystemConfPK(carrier.getObjectID(), "rxfrequency")).getValue()
				);
			double rate = Double.parseDouble(
					getEntityManager().find(SystemConf.class, new SystemConfPK(carrier.getObjectID(), "rxrate")).getValue()
				);
			int modType = Integer.parseInt(
					getEntityManager().find(SystemConf.class, new SystemConfPK(carrier.getObjectID(), "modtype")).getValue()
				);
			String codingRateString = getEntityManager().find(SystemConf.class, new SystemConfPK(carrier.getObjectID(), "codingrate")).getValue();
			// Coding rate and overhead are stored as strings converted to numbers by
			// SystemUtil.getFraction.
			double codingRate = SystemUtil.getFraction(codingRateString);
			int overheadType = Integer.parseInt(
					getEntityManager().find(SystemConf.class, new SystemConfPK(carrier.getObjectID(), "overheadtype")).getValue()
				);
			String overheadString = getEntityManager().find(SystemConf.class, new SystemConfPK(carrier.getObjectID(), "overhead")).getValue();
			double overhead = SystemUtil.getFraction(overheadString);
			double rollOffFactor = SystemUtil.defaultRollOffFactor;
			SystemConf russatConf = getEntityManager().find(SystemConf.class, new SystemConfPK(carrier.getObjectID(), "russat"));
			// True only when a russat entry exists and its value is exactly the string "0"; an
			// absent entry gives false.
			boolean russat = russatConf !=null ?"0".equals(russatConf.getValue()):false;
			// Any failure reading or parsing rollofffactor, including an absent entry, leaves the
			// default roll-off factor.
			try{
				String rollOffFactorS = getEntityManager().find(SystemConf.class, new SystemConfPK(carrier.getObjectID(), "rollofffactor")).getValue();
				rollOffFactor = Double.parseDouble(rollOffFactorS);
			} catch(Exception e){
				// keep the default roll-off factor
			}
			// form[1] is used as the occupied bandwidth centred on the rx frequency; e.g. centre
			// 1000 and form[1] 4 give freq1 998 and freq2 1002.
			double[] form = SystemUtil.getCarrierForm(rate, SystemUtil.getModulationKoef(modType), codingRate, overheadType, overhead, rollOffFactor, russat);
			double freq1 = centerFreq - form[1] / 2.0;
			double freq2 = centerFreq + form[1] / 2.0;

// The carrier's parent is taken as its transponder when asking the mediator for sections.
LogicalNodesConf transponder = getNode(carrier.getParent());				

List<Long> sections = mediator.getSectionsByTransponder(st, transponder.getID(),groupName);

Iterator<Long> sections_iter = sections.iterator();
			while (sections_iter.hasNext()) {
				Long sectionId = sections_iter.next();
				Vector<LogicalNodesConf> bands =  proxy.getNodesDownLevel(sectionId, "root");

				for (LogicalNodesConf band : bands) {
					double minFreq = Double.parseDouble(
							getEntityManager().find(SystemConf.class, new SystemConfPK(band.getObjectID(), "minfr")).getValue()
						);
					double maxFreq = Double.parseDouble(
								getEntityManager().find(SystemConf.class, new SystemConfPK(band.getObjectID(), "maxfr")).getValue()
							);

// Full containment, inclusive at both edges: a 998–1002 span fits a 990–1002 band, and the break
// keeps at most one location per section.
if (freq1 >= minFreq && freq2 <= maxFreq) {
						locations.locations.add(new SectionCarrierLocation(logicalCarrierID, sectionId, band.getID(), 
								band.getSystemType(), minFreq, maxFreq, centerFreq));

break;
					} else if ((freq1 < minFreq && freq2 > minFreq) || (freq1 < maxFreq && freq2 > maxFreq)) {

// A span crossing either edge marks the band as a border band, while a span wholly outside, e.g.
// 998–1002 against 1010–1020, adds nothing; the set is created lazily, so null means none were
// found.
if (locations.borderBands == null) {
							locations.borderBands = new HashSet<Long>();
						}
						locations.borderBands.add(band.getID());
					}
				}	
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			throw exc;
		}
		return locations;
	}

	// Mirror of getLocationsForCarrier from the band's side: reads the band limits, then
	// classifies each carrier row the mediator returns for the band's section by the same span
	// rules into innerCarriers or boundCarriers.
	private BandCarriers getCarriersByBand(Statement st, final LogicalNodesConf band) throws Exception {
		final Long sectionId = band.getParent();
		final BandCarriers bandCarriers = new BandCarriers();
		try {
			final double minFreq = Double.parseDouble(
					getEntityManager().find(SystemConf.class, new SystemConfPK(band.getObjectID(), "minfr")).getValue()
				);
			final double maxFreq = Double.parseDouble(
						getEntityManager().find(SystemConf.class, new SystemConfPK(band.getObjectID(), "maxfr")).getValue()
					);
			mediator.getAllCarriersBySection(st, sectionId, new ResultSetListener() {
				public void next(String[] row) {
					try {
						System.out.print("SYSTEM> getAllCarriersBySection: " + row[0] + ", " + row[1]);
// row[0] is taken as the logical carrier id.
Long logicalCarrierID = Long.valueOf(row[0]);
						LogicalNodesConf carrier = getNode(logicalCarrierID);

double centerFreq = Double.parseDouble(
							getEntityManager().find(SystemConf.class, new SystemConfPK(carrier.getObjectID(), "rxfrequency")).getValue()
						);
						double rate = Double.parseDouble(
							getEntityManager().find(SystemConf.class, new SystemConfPK(carrier.getObjectID(), "rxrate")).getValue()
						);
						int modType = Integer.parseInt(
							getEntityManager().find(SystemConf.class, new SystemConfPK(carrier.getObjectID(), "modtype")).getValue()
						);
						String codingRateString = getEntityManager().find(SystemConf.class, new SystemConfPK(carrier.getObjectID(), "codingrate")).getValue();
						double codingRate = SystemUtil.getFraction(codingRateString);
						int overheadType = Integer.parseInt(
							getEntityManager().find(SystemConf.class, new SystemConfPK(carrier.getObjectID(), "overheadtype")).getValue()
						);
						String overheadString = getEntityManager().find(SystemConf.class, new SystemConfPK(carrier.getObjectID(), "overhead")).getValue();
						double overhead = SystemUtil.getFraction(overheadString);
						double rollOffFactor = SystemUtil.defaultRollOffFactor;
						SystemConf russatConf = getEntityManager().find(SystemConf.class, new SystemConfPK(carrier.getObjectID(), "russat"));
						boolean russat = russatConf !=null ?"0".equals(russatConf.getValue()):false;
						try{
							String rollOffFactorS = getEntityManager().find(SystemConf.class, new SystemConfPK(carrier.getObjectID(), "rollofffactor")).getValue();
							rollOffFactor = Double.parseDouble(rollOffFactorS);
						} catch(Exception e){
							// keep the default roll-off factor
						}
						double[] form = SystemUtil.getCarrierForm(rate, SystemUtil.getModulationKoef(modType), codingRate, overheadType, overhead, rollOffFactor, russat);
						double freq1 = centerFreq - form[1] / 2.0;
						double freq2 = centerFreq + form[1] / 2.0;

// Same inclusive containment and edge-crossing tests as getLocationsForCarrier.
if (freq1 >= minFreq && freq2 <= maxFreq) {
							bandCarriers.innerCarriers.add(logicalCarrierID);
						} else if ((freq1 < minFreq && freq2 > minFreq) || (freq1 < maxFreq && freq2 > maxFreq)) {
							if (bandCarriers.boundCarriers == null) {
								bandCarriers.boundCarriers = new HashSet<Long>();
							}
							bandCarriers.boundCarriers.add(logicalCarrierID);							
						}
					} catch (Exception exc) {
						// carriers with incomplete configuration are skipped
					}
				}
			});
		} catch (Exception exc) {
			exc.printStackTrace();
			throw exc;
		}
		System.out.print("SYSTEM> getCarriersByBand(" + sectionId + "): " + bandCarriers);
		return bandCarriers;
	}

	// Wraps a plain location list so both overloads share one creation path; borderBands stays
	// null, so no border exception comes from here.
	private void createSectionCarriers(List<SectionCarrierLocation> locations) throws Exception {
		CarrierLocations l = new CarrierLocations();
		l.locations = locations;
		createSectionCarriers(l);
	}

	// Creates one inactive section-carrier node under the carrier for each location, named
	// "carrier name | teleport name", where the teleport is the section's parent. Teleports and
	// carriers are cached by id and default parameters by system type for this call only, so
	// repeated sections, carriers or models are looked up once.
	private void createSectionCarriers(CarrierLocations locations) throws Exception {
		try {
HashMap<Long, LogicalNodesConf> teleports_cache = new HashMap<Long, LogicalNodesConf>();
			HashMap<Long, LogicalNodesConf> carriers_cache = new HashMap<Long, LogicalNodesConf>();
			HashMap<Integer,Datas> datas = new HashMap<Integer,Datas>();

Iterator<SectionCarrierLocation> locations_iter = locations.locations.iterator();
			while (locations_iter.hasNext()) {
				SectionCarrierLocation location = locations_iter.next();

LogicalNodesConf teleport = teleports_cache.get(location.getSectionID());
				if (teleport == null) {
					LogicalNodesConf section = getNode(location.getSectionID());
					teleport = getNode(section.getParent());
					teleports_cache.put(location.getSectionID(), teleport);
				}

LogicalNodesConf carrier = carriers_cache.get(location.getCarrierID());
				if (carrier == null) {
					carrier = getNode(location.getCarrierID());
					carriers_cache.put(location.getCarrierID(), carrier);
				}

LogicalNodesConf sectionCarrier = new LogicalNodesConf();
				sectionCarrier.setName(carrier.getName() + " | " + teleport.getName());
				// section carrier node
				sectionCarrier.setType(SystemUtil.SECTION_CARRIER);

// the section carrier model follows the band model
if (location.getBandModel() == SystemUtil.BAND_DEMOD) {
					sectionCarrier.setSystemType(SystemUtil.SECTION_CARRIER_DEMOD);
				} else {
					sectionCarrier.setSystemType(SystemUtil.SECTION_CARRIER_ANALIZER);
				}

// Parenting the node to the carrier is what lets updateSectionCarriersByCarrier find it again
// through getNodesDownLevel.
sectionCarrier.setActive(0);
				sectionCarrier.setParent(location.getCarrierID());

HashMap<String, String> parameters = new HashMap<String, String>(1);
				// The band id is the only value set on top of the defaults; the update paths later
				// read it back as bandid.
				parameters.put("bandid", location.getBandID().toString());
				Datas data = null;
				// Defaults are fetched once per system type, and the same Datas object is reused
				// for later locations of that type.
				if(datas.containsKey(sectionCarrier.getSystemType()) ){
					data = datas.get(sectionCarrier.getSystemType());
				} else {
					data = this.getDefaultParameters(sectionCarrier.getSystemType());
					datas.put(sectionCarrier.getSystemType(), data);
				}
				// The node is re-read after adding to obtain its generated object id, under which
				// the configuration is saved.
				Long id = this.addNode(sectionCarrier);
				sectionCarrier=ServerCacher.getInstance().getTree().getNode(id);
				SystemUtil.setParameters(data, parameters);
				ServerCacher.getInstance().getTree().saveObjectConf(sectionCarrier.getObjectID(), data);

				System.out.print("SYSTEM> add section carrier: id=" + id + ", sectionCarrier=" + sectionCarrier.getName() + 
						", carrier model=" + sectionCarrier.getSystemType() + ", band model=" + location.getBandModel());
			}
			// Border bands are reported after every full location has been created.
			if (locations.borderBands != null && locations.borderBands.size() > 0) {
				throw new CarrierBorderException(locations.borderBands, CarrierBorderException.BANDS);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			throw exc;
		}
	}

	// Result of getLocationsForCarrier: fitting locations plus the bands the carrier crosses;
	// borderBands stays null until the first one is found.
	class CarrierLocations{
		List<SectionCarrierLocation> locations = new ArrayList<SectionCarrierLocation>();
		Set<Long> borderBands = null;
	}

// Result of getCarriersByBand: logical carrier ids fully inside the band and, created lazily, ids
// crossing its edges.
class BandCarriers {
		List<Long> innerCarriers = new ArrayList<Long>();
		Set<Long> boundCarriers = null;
	}


}

/*
 * Builds a controller configuration XML by filling the "Nodes" and "SystemConf" record tables of a
 * ControllerConf.xml template from JPA entities, and also returns stored controller documents
 * after inflating and deserializing them. getXMLConf loads the template and finds the two records
 * elements. It then walks the controller's logical tree through getConfFromDB, and the band and
 * carrier trees reached through its spectrum analyzers through getConfBandsFromDB. Every helper
 * appends to those same two DOM elements, so row order follows traversal order.
 * getControllerSchema reads an ObjectDocument and returns the "xml" entry of the serialized
 * HashMap it holds.
 */
package satis.xmlconf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

import javax.annotation.Resource;
import javax.ejb.Local;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.Query;

import org.jboss.ejb3.annotation.LocalBinding;
import org.jboss.logging.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import satis.monitoringdata.LogicalNodes;
import satis.monitoringdata.MonitoringConstants;
import satis.monitoringdata.ObjectDocument;
import satis.monitoringdata.ObjectDocumentPK;
import satis.monitoringdata.ObjectTable;
import satis.monitoringdata.PollConf;
import satis.monitoringdata.PollingParam;
import satis.monitoringdata.SystemConf;
import satis.monitoringdata.SystemConfPK;
import satis.monitoringdata.Types;
import satis.server.LocalesHelper;
import satis.server.ServerHelper;
import satis.server.XMLHelper;
import satis.svg.SVGDocument;

/**
 * Transactions are container-managed, so each business call runs in a container transaction, and
 * the transaction-scoped EntityManager context lasts only for that call; entities loaded here are
 * not kept between calls.
 */
@Stateless(name="XMLControllerConfBean")
@Local(XMLControllerConf.class)
@LocalBinding(jndiBinding = "XMLControllerConf")
@TransactionManagement(TransactionManagementType.CONTAINER)
public class XMLControllerConfBean implements XMLControllerConf {
	Logger log = Logger.getLogger(XMLControllerConf.class);
	/**
	 * Class names accepted when a stored document is deserialized; "[B" is the JVM name of byte[].
	 * java.lang.Number is listed because serialized Integer, Long and the other number wrappers
	 * also carry a descriptor for that superclass, which is checked too. Any other class in the
	 * stream makes readObject fail.
	 */
	private static final Set<String> DOCUMENT_CLASSES = new HashSet<String>(Arrays.asList(
			"java.util.HashMap", "java.lang.String", "java.lang.Number", "java.lang.Integer",
			"java.lang.Long", "java.lang.Short", "java.lang.Byte", "java.lang.Double",
			"java.lang.Float", "java.lang.Boolean", "java.lang.Character", "[B"));
	/**
	 * Set through setPersistentContext rather than by field injection; every query and find in
	 * this bean goes through it.
	 */
	EntityManager manager;
	@Resource
	SessionContext sessionContext;
	
	@PersistenceContext(type=PersistenceContextType.TRANSACTION,unitName="monitoringDB")
	public void setPersistentContext(EntityManager manager){
		this.manager=manager;
	}
	
	//poiskot controllerot po port i IP
	// vraka null ako ne go najde
	public Long findConreollerByAddr(String addr,int port) {
		Query query=null;
		// A port of zero or less selects the address-only query; a positive port is bound as a
		// string, so the named query compares it as text.
		if(port > 0){
			query=manager.createNamedQuery("ObjectTable.findContollerByAddrAndPort");
			query.setParameter("Port", Integer.toString(port));
		}
		else{
			query=manager.createNamedQuery("ObjectTable.findContollerByAddr");
		}
		query.setParameter("Address", addr);
		// On several matches the first row returned by the query wins; on no match the caller gets
		// null rather than an exception.
		List<ObjectTable> list=query.getResultList();
		if(list !=null && list.size() >= 1)
			return list.get(0).getNodeID();
		else
			return null;
	}
	/**
	 * The anonymous subclass checks every class descriptor against DOCUMENT_CLASSES before it is
	 * resolved, so a stream naming another class throws InvalidClassException; both callers in
	 * getControllerSchema catch it and return null.
	 */
	private static ObjectInputStream openDocumentStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!DOCUMENT_CLASSES.contains(desc.getName()))
					throw new InvalidClassException(desc.getName(), "unexpected class in stored document");
				return super.resolveClass(desc);
			}
		};
	}
	//vrakja stos so konfiguracioni fajlovi
	public String getConf(Long id) {
		// Returns the filled template as a string, or null when the template file is missing or
		// any step of the build fails.
		return getXMLConf(id);
	}
	//prilagaj go ControllerConf.xml so site potrebni podatoci
	private String getXMLConf(Long id){
		try{
			//zemanje na lokacija na prazen ControllerConf.xml
			File f=LocalesHelper.getConfFile("ControllerConf.xml", null, sessionContext);
			if(!f.exists())
				return null;
			Document xml=XMLHelper.loadXMLDocument(f);
			Element root=xml.getDocumentElement();
			// If the template has several tables with the same name, the last one read wins,
			// because the loop keeps overwriting the reference.
			NodeList tableList=root.getElementsByTagName("table");
			Element tableNodes=null,tableSystem=null;
			for(int i=0;i< tableList.getLength();i++){
				Element element=(Element)tableList.item(i);
				String name=element.getAttribute("name");
				if(name.compareTo("Nodes") == 0)
					tableNodes=element;
				if(name.compareTo("SystemConf") == 0)
					tableSystem=element;
			}
			NodeList records=tableNodes.getElementsByTagName("records");
			// Each of the two tables must hold exactly one records element; otherwise the
			// exception ends in the outer catch and the method returns null.
			if(records.getLength() != 1)
				throw new Exception("invalid ControllerConf.xml");
			Element nodesData=(Element)records.item(0);
			
			records=tableSystem.getElementsByTagName("records");
			if(records.getLength() != 1)
				throw new Exception("invalid ControllerConf.xml");
			Element systemData=(Element)records.item(0);
			
			ObjectTable node=manager.find(ObjectTable.class, id);
			//zemanje na parametrot Carriers
			boolean addCarrier=false;
			// Only a Carriers value that parses to exactly 1 enables carrier output: "1" sets the
			// flag, while "0", "2" or "yes" leave it false. A missing record fails on getValue and
			// is swallowed by the outer catch, also leaving the flag false.
			try{
				SystemConf addCarrierReord=manager.find(SystemConf.class, new SystemConfPK(id,"Carriers"));
				String s=addCarrierReord.getValue();
				try{
					int k=Integer.parseInt(s);
					if(k==1)
						addCarrier=true; 
				}
				catch(RuntimeException e){
					e.printStackTrace();
				}
			}
			catch(RuntimeException e){
			}
			//zemanje i prilagodenje na site potrebni logicki podatoci
			LogicalNodes logical=node.getLogicalNodesSystem().iterator().next();
			// Logical rows for the controller's tree are appended first and band rows second, so
			// consumers see the tree before the spectrum data. The walk starts with a null
			// SuperObject reference.
			getConfFromDB(logical,nodesData,systemData,null);
			//zemanje na konfiguracijata od analizatorite i ranutvaci
			getConfBandsFromDB(node,nodesData,systemData,addCarrier);
			// The whole template document is serialized, including the rows just appended under
			// both records elements.
			return XMLHelper.XMLToString(xml);
		}
		catch(Exception e){
			log.error(e);
			e.printStackTrace();
			return null;
		}
	}
	//rekurtsivno prilagodi gi site logicki tabeli
	private void getConfFromDB(LogicalNodes node,Element nodesData,Element systemData,Long objectRef)throws Exception{
		// Holds the SuperObject reference handed to this node's children; it stays null unless
		// this node has a non-zero relation type.
		Long newObjectRef=null;
		Document doc=nodesData.getOwnerDocument();
		boolean do_it=true;
		//zemanje myu relacioni tabeli
		ObjectTable object=node.getObjectTable();//ObjectTable
		LogicalNodes parentNode=node.getParent();//LogicalNodes
		// An Active value of 1 skips this node together with its whole subtree, because the
		// recursion into children only happens inside the do_it block. For example, a node with
		// Active 0 is emitted and then visits its children, while a node with Active 1 emits
		// nothing below it.
		if(object.getActive() == 1)
			do_it=false;
		if(do_it){
			//sintezirani site potrebni podatoci vo svoj tag
			Element row=doc.createElement("row");
			Element column1=doc.createElement("column");
			column1.setAttribute("name", "NodeID");
			column1.setTextContent(node.getNodeID().toString());
			Element column2=doc.createElement("column");
			column2.setAttribute("name", "ParentID");
			column2.setTextContent(parentNode.getNodeID().toString());
			Element column3=doc.createElement("column");
			column3.setAttribute("name", "Name");
			column3.setTextContent(object.getName());
			Element column4=doc.createElement("column");
			column4.setAttribute("name", "Type");
			Types model=manager.find(Types.class, object.getModel());
			column4.setTextContent(model.getTypeName());
			Element column5=doc.createElement("column");
			column5.setAttribute("name", "Active");
			column5.setTextContent(Integer.toString(object.getActive()));
			Element column6=doc.createElement("column");
			column6.setAttribute("name", "RelationType");
			column6.setTextContent(Integer.toString(node.getRelationType()));
			Types parentRole=null;
			// When the role lookup throws or finds nothing, the ParentRole column falls back to
			// the raw numeric role instead of a type name.
			try{
				parentRole=manager.find(Types.class, node.getParentRole());
			}
			catch(RuntimeException e){
				e.printStackTrace();
			}
			Element column7=doc.createElement("column");
			column7.setAttribute("name", "ParentRole");
			if(parentRole != null)
				column7.setTextContent(parentRole.getTypeName());
			else
				column7.setTextContent(Integer.toString(node.getParentRole()));
			Types childRole=null;
			try{
				childRole=manager.find(Types.class, node.getChildRole());
			}
			catch(RuntimeException e){
			}
			Element column8=doc.createElement("column");
			column8.setAttribute("name", "ChildRole");
			if(childRole != null)
				column8.setTextContent(childRole.getTypeName());
			else
				column8.setTextContent(Integer.toString(node.getChildRole()));
			Element column9=doc.createElement("column");
			column9.setAttribute("name", "SuperObject");
			// SuperObject is "0" for relation type 0, and then the children receive null.
			// Otherwise it inherits the ancestor's reference when there is one, or else starts a
			// new reference at the parent's ID. For example, if A has parent 10, relation type 1
			// and no incoming reference, it gets SuperObject 10. Its relation-type-1 children also
			// get 10, while a relation-type-0 child writes 0 and its own children start over.
			if(node.getRelationType() != 0){
				if(objectRef != null){
					column9.setTextContent(objectRef.toString());
					newObjectRef=objectRef;
				}
				else{
					newObjectRef=parentNode.getNodeID();
					column9.setTextContent(newObjectRef.toString());
				}
			}
			else
				column9.setTextContent("0");
			Element column10=doc.createElement("column");
			column10.setAttribute("name", "GroupType");
			Types type=manager.find(Types.class, object.getType());
			column10.setTextContent(type.getTypeName());
			//formirano pa dodadi vo nodesData
			row.appendChild(column1);
			row.appendChild(column2);
			row.appendChild(column3);
			row.appendChild(column4);
			row.appendChild(column5);
			row.appendChild(column6);
			row.appendChild(column7);
			row.appendChild(column8);
			row.appendChild(column9);
			row.appendChild(column10);
			nodesData.appendChild(row);
			//zemi ja SystemConf i PollConf
			getSystemConfFromDB(object,systemData);
			getPollFromDB(object,nodesData,systemData);
			//ako ima deca slednidecata
			Set<LogicalNodes> childSet=node.getLogicalNodes();
			if(childSet == null)
				return;
			Iterator<LogicalNodes> it=childSet.iterator();
			while(it.hasNext()){
				// Children are visited depth first in the set's iteration order and share the same
				// newObjectRef.
				getConfFromDB(it.next(),nodesData,systemData,newObjectRef);
			}
		}
	}
	//zemi i prilagodi gi SystemConf
	private void getSystemConfFromDB(ObjectTable nodes,Element systemData)throws Exception{
		// Writes one four-column row per SystemConf entity into systemData only; nothing is added
		// to nodesData.
		Document doc=systemData.getOwnerDocument();
		Set<SystemConf> confSet=nodes.getSystemConf();
		if(confSet == null)
			return;
		Iterator<SystemConf> confIterator=confSet.iterator();
		while(confIterator.hasNext()){
			SystemConf conf=confIterator.next();
			Element row=doc.createElement("row");
			Element column1=doc.createElement("column");
			column1.setAttribute("name", "NodeID");
			column1.setTextContent(conf.getId().toString());
			Element column2=doc.createElement("column");
			column2.setAttribute("name", "Name");
			column2.setTextContent(conf.getName().toString());
			Element column3=doc.createElement("column");
			column3.setAttribute("name", "Value");
			column3.setTextContent(conf.getValue());
			Element column4=doc.createElement("column");
			column4.setAttribute("name", "Type");
			column4.setTextContent(conf.getType());
			row.appendChild(column1);
			row.appendChild(column2);
			row.appendChild(column3);
			row.appendChild(column4);
			systemData.appendChild(row);
		}
	}
	private void getConfBandsFromDB(ObjectTable node,Element nodesData,Element systemData,boolean addCarrier)throws Exception{
		//zemi gi site analizatori i nivnite ranutvaci
		Vector<ObjectTable> analizators=new Vector<ObjectTable>();
		Vector<Long> addedNode=new Vector<Long>();
		LogicalNodes system=null;
		Set<LogicalNodes> lSet=node.getLogicalNodes();
		if(lSet == null)
			return;
		Iterator<LogicalNodes> lIt=lSet.iterator();
		//zemi ginlo System TreeType
		while(lIt.hasNext()){
			LogicalNodes temp=lIt.next();
			if(temp.getTreeType() == MonitoringConstants.TreeConstants.SYSTEM_TREE){
				system=temp;
				break;
			}
		}
		if(system == null)
			return;
		//rekurtsivno najdi gi site analizatori
		findAnalizators(system,analizators);
		if(analizators.size() < 1) {
			return;
		}
		// Records band node IDs already handled, so a band reported by several analyzers is
		// processed once. A non-band result is recorded as well, so it is not checked again.
		Vector<Long> usedTran=new Vector<Long>();
		System.out.println("found analizators count="+analizators.size());
		for(int i=0;i< analizators.size();i++){
			ObjectTable analizator=analizators.get(i);
			//najdi myu analizatorot LogicalNodes od treeType=1
			LogicalNodes analizatorNode=null;
			Set<LogicalNodes> nodes=analizator.getLogicalNodes();
			if(nodes != null){
				Iterator<LogicalNodes> it=nodes.iterator();
				while(it.hasNext()){
					LogicalNodes temp=it.next();
					if(temp.getTreeType() == MonitoringConstants.TreeConstants.SYSTEM_TREE){
						analizatorNode=temp;
						break;
					}
				}
			}
			if(analizatorNode != null){
				//najdi gi site ranutvaci za analizatorot po LogicalNodes od System TreeType
				Query query=manager.createNamedQuery("SystemConf.findBandForAnalizator");
				//sega ima UUID iden'ifikator, kaj nas toa e LogicalID
				query.setParameter("analizatorID",analizatorNode.getLogicalID().toString());
				List<ObjectTable> bandList=query.getResultList();
				log.info("found band count="+bandList.size());
				for(int j=0;j< bandList.size();j++)
				{
					ObjectTable band=bandList.get(j);
					//ranutvac od koj tip treba!!!
					if(!usedTran.contains(band.getNodeID())){
						//ako band is T
						if(band.getType() == MonitoringConstants.TypesConstants.BAND_TYPE){
							log.info("add band "+ band.getNodeID());
							//aranzgi go prethodno vlavenoto drvo
							getConfFromDBForBand(band,nodesData,systemData);
							//zemi go carirot
							getSpectrumTreeForBand(band, nodesData, systemData, addedNode, addCarrier);
						}
						usedTran.add(band.getNodeID());
					}
				}
			}
		}
		usedTran=null;
		addedNode=null;
	}
	//ranutvacot i site korespodentni carieri i nivnite drva
	private void getSpectrumTreeForBand(ObjectTable node,Element nodesData,Element systemData,Vector<Long> addedNode,boolean addCarrier)throws Exception{
		//najdi gi site carieri
		Query query=manager.createNamedQuery("SystemConf.findCarrierForBand");
		// Carriers are looked up by the band's node ID passed as a string.
		query.setParameter("bandID", node.getNodeID().toString());
		List<ObjectTable> carrierList=query.getResultList();
		for(int i=0;i< carrierList.size();i++){
			ObjectTable carrier=carrierList.get(i);
			//da ne se povtoruvaat
			if(!addedNode.contains(carrier.getNodeID())){
				addedNode.add(carrier.getNodeID());
				int model=carrier.getModel();
				// A carrier is included when the Carriers setting enabled it, or regardless of the
				// setting when its model value is 80.
				if(addCarrier || model == 80){
					//najdi go Caririot
					Set<LogicalNodes> logicals=carrier.getLogicalNodes();
					if(logicals != null){
						LogicalNodes carrierNode=null;
						Iterator<LogicalNodes> it=logicals.iterator();
						while(it.hasNext()){
							LogicalNodes logical=it.next();
							//se iznajde logicalot za caririot
							if(logical.getTreeType() == 2){
								carrierNode=logical;
								break;
							}
						}
						if(carrierNode != null){
							//rekurtvno se vlevi caririot
							getSpectrumTree(carrierNode, nodesData, systemData, addedNode);
						}
					}
				}
			}
		}
	}
	//rekurivno zemanje na vsuniosta drvo
	private void getSpectrumTree(LogicalNodes node,Element nodesData,Element system,Vector<Long> addedNode)throws Exception{
		// Walks upward, not downward: it emits this node and then recurses into the parent until
		// there is no parent or the parent is already in addedNode. For example, carrier C under X
		// under Y gives rows C, X, Y. A second carrier C2 under X then gives only C2, because X is
		// already recorded.
		ObjectTable object=node.getObjectTable();
		Document doc=nodesData.getOwnerDocument();
		LogicalNodes parent=node.getParent();
		Element row=doc.createElement("row");
		Element column1=doc.createElement("column");
		column1.setAttribute("name", "NodeID");
		column1.setTextContent(node.getNodeID().toString());
		Element column2=doc.createElement("column");
		column2.setAttribute("name", "ParentID");
		// A node with no parent gets an empty ParentID column instead of a value.
		if(parent != null)
			column2.setTextContent(parent.getNodeID().toString());
		Element column3=doc.createElement("column");
		column3.setAttribute("name", "Name");
		column3.setTextContent(object.getName());
		Element column4=doc.createElement("column");
		column4.setAttribute("name", "Type");
		Types model=manager.find(Types.class, object.getModel());
		column4.setTextContent(model.getTypeName());
		Element column5=doc.createElement("column");
		column5.setAttribute("name", "Active");
		column5.setTextContent(Integer.toString(object.getActive()));
		Element column6=doc.createElement("column");
		column6.setAttribute("name", "RelationType");
		// Spectrum rows carry no relation data, so the relation type, both roles and SuperObject
		// are always written as "0".
		column6.setTextContent("0");
		Element column7=doc.createElement("column");
		column7.setAttribute("name", "ParentRole");
		column7.setTextContent("0");
		Element column8=doc.createElement("column");
		column8.setAttribute("name", "ChildRole");
		column8.setTextContent("0");
		Element column9=doc.createElement("column");
		column9.setAttribute("name", "SuperObject");
		column9.setTextContent("0");
		Element column10=doc.createElement("column");
		column10.setAttribute("name", "GroupType");
		Types type=manager.find(Types.class, object.getType());
		column10.setTextContent(type.getTypeName());
		row.appendChild(column1);
		row.appendChild(column2);
		row.appendChild(column3);
		row.appendChild(column4);
		row.appendChild(column5);
		row.appendChild(column6);
		row.appendChild(column7);
		row.appendChild(column8);
		row.appendChild(column9);
		row.appendChild(column10);
		nodesData.appendChild(row);
		getSystemConfFromDB(object,system);
		getPollFromDB(object,nodesData,system);
		//ako ima roditel
		if(parent != null && !addedNode.contains(parent.getNodeID())){
			addedNode.add(parent.getNodeID());
			getSpectrumTree(parent,nodesData,system,addedNode);
		}
	}
	//specijalni podatoci od objektot
	private void getConfFromDBForBand(ObjectTable node,Element nodesData,Element systemData)throws Exception{
		Document doc=nodesData.getOwnerDocument();
		// Failures are logged and swallowed, so one bad band does not abort the configuration. The
		// caller still goes on to emit that band's carrier trees.
		try{
			Types model=manager.find(Types.class, node.getModel());
			Element row=doc.createElement("row");
			Element column1=doc.createElement("column");
			column1.setAttribute("name", "NodeID");
			column1.setTextContent(node.getNodeID().toString());
			Element column2=doc.createElement("column");
			column2.setAttribute("name", "ParentID");
			// ParentID comes from the first element of the band's system logical nodes when
			// converted to an array; with several elements, the set's iteration order decides
			// which one.
			column2.setTextContent(((LogicalNodes)node.getLogicalNodesSystem().toArray()[0]).getParentID().toString());
			Element column3=doc.createElement("column");
			column3.setAttribute("name", "Name");
			column3.setTextContent(node.getName());
			Element column4=doc.createElement("column");
			column4.setAttribute("name", "Type");
			column4.setTextContent(model.getTypeName());
			Element column5=doc.createElement("column");
			column5.setAttribute("name", "Active");
			column5.setTextContent(Integer.toString(node.getActive()));
			Element column6=doc.createElement("column");
			column6.setAttribute("name", "RelationType");
			column6.setTextContent("0");
			Element column7=doc.createElement("column");
			column7.setAttribute("name", "ParentRole");
			column7.setTextContent("0");
			Element column8=doc.createElement("column");
			column8.setAttribute("name", "ChildRole");
			column8.setTextContent("0");
			Element column9=doc.createElement("column");
			column9.setAttribute("name", "SuperObject");
			column9.setTextContent("0");
			Element column10=doc.createElement("column");
			column10.setAttribute("name", "GroupType");
			Types type=manager.find(Types.class, node.getType());
			column10.setTextContent(type.getTypeName());
			row.appendChild(column1);
			row.appendChild(column2);
			row.appendChild(column3);
			row.appendChild(column4);
			row.appendChild(column5);
			row.appendChild(column6);
			row.appendChild(column7);
			row.appendChild(column8);
			row.appendChild(column9);
			row.appendChild(column10);
			nodesData.appendChild(row);
			getSystemConfFromDB(node,systemData);
			getPollFromDB(node,nodesData,systemData);
		}
		catch(Exception e){
			log.error(e);
			e.printStackTrace();
		}
	}
	//rekurzivno zemanje na site analizatori ispod kontrolerot
	private void findAnalizators(LogicalNodes node,Vector<ObjectTable> analizators)throws Exception{
		// Depth-first search over the whole subtree with no Active filter, unlike getConfFromDB.
		// An analyzer's children are still searched, so nested analyzers are collected too, in
		// pre-order.
		ObjectTable object=node.getObjectTable();
		int type=object.getType();
		//ako e tipot analizator
		if(type == MonitoringConstants.TypesConstants.SPECTRUMANALIZER_TYPE){
			analizators.add(object);
		}
		//ako ima deca
		Set<LogicalNodes> childSet=node.getLogicalNodes();
		if(childSet ==null)
			return;
		Iterator<LogicalNodes> childIterator=childSet.iterator();
		while(childIterator.hasNext()){
			LogicalNodes child=childIterator.next();
			//rekurzivno obrabotaj si gi deca
			findAnalizators(child, analizators);
		}
	}
	/**
	 * Writes one four-column row per PollConf of the given polling parameter into systemData.
	 */
	private void getPollConfFromDB(PollingParam nodes,Element systemData)throws Exception{
		Document doc=systemData.getOwnerDocument();
		Set<PollConf> confSet=nodes.getPollConf();
		if(confSet == null)
			return;
		Iterator<PollConf> confItarator=confSet.iterator();
		while(confItarator.hasNext()){
			PollConf conf=confItarator.next();
			Element row=doc.createElement("row");
			Element column1=doc.createElement("column");
			column1.setAttribute("name", "NodeID");
			column1.setTextContent(conf.getId().toString());
			Element column2=doc.createElement("column");
			column2.setAttribute("name", "Name");
			column2.setTextContent(conf.getName().toString());
			Element column3=doc.createElement("column");
			column3.setAttribute("name", "Value");
			column3.setTextContent(conf.getValue());
			Element column4=doc.createElement("column");
			column4.setAttribute("name", "Type");
			column4.setTextContent(conf.getType());
			row.appendChild(column1);
			row.appendChild(column2);
			row.appendChild(column3);
			row.appendChild(column4);
			systemData.appendChild(row);
		}
	}
	/**
	 * Each PollingParam becomes a ten-column node row in nodesData, with both Type and GroupType
	 * taken from its type's name. Its PollConf rows follow it in systemData, so polling entries
	 * interleave with the node rows in traversal order.
	 */
	private void getPollFromDB(ObjectTable node,Element nodesData,Element systemData)throws Exception{
		Document doc=systemData.getOwnerDocument();
		Set<PollingParam> pollingSet=node.getPollingParam();
		if(pollingSet == null)
			return;
		Iterator<PollingParam> polling=pollingSet.iterator();
		while(polling.hasNext()){
			PollingParam poll=polling.next();
			Element row=doc.createElement("row");
			Element column1=doc.createElement("column");
			column1.setAttribute("name", "NodeID");
			column1.setTextContent(poll.getNodeID().toString());
			Element column2=doc.createElement("column");
			column2.setAttribute("name", "ParentID");
			column2.setTextContent(poll.getParentID().toString());
			Element column3=doc.createElement("column");
			column3.setAttribute("name", "Name");
			column3.setTextContent(poll.getName());
			Element column4=doc.createElement("column");
			column4.setAttribute("name", "Type");
			Types type=manager.find(Types.class, poll.getType());
			column4.setTextContent(type.getTypeName());
			Element column5=doc.createElement("column");
			column5.setAttribute("name", "Active");
			column5.setTextContent(Integer.toString(poll.getActive()));
			Element column6=doc.createElement("column");
			column6.setAttribute("name", "RelationType");
			column6.setTextContent("0");
			Element column7=doc.createElement("column");
			column7.setAttribute("name", "ParentRole");
			column7.setTextContent("0");
			Element column8=doc.createElement("column");
			column8.setAttribute("name", "ChildRole");
			column8.setTextContent("0");
			Element column9=doc.createElement("column");
			column9.setAttribute("name", "SuperObject");
			column9.setTextContent("0");
			Element column10=doc.createElement("column");
			column10.setAttribute("name", "GroupType");
			column10.setTextContent(type.getTypeName());
			row.appendChild(column1);
			row.appendChild(column2);
			row.appendChild(column3);
			row.appendChild(column4);
			row.appendChild(column5);
			row.appendChild(column6);
			row.appendChild(column7);
			row.appendChild(column8);
			row.appendChild(column9);
			row.appendChild(column10);
			nodesData.appendChild(row);
			getPollConfFromDB(poll,systemData);
		}
	}
	/**
	 * Looks up the document by controller, schema name and type. The stored value must be a byte[]
	 * holding a zlib-deflated Java serialization of a HashMap, and its "xml" entry is returned. A
	 * missing document, a failed lookup or a failed decode all return null.
	 */
	public String getControllerSchema(Long controllerID, String schemaName, String type) {
		Object object=null;
		ObjectDocument doc=null;
		
		try{
			try{
				doc=manager.find(ObjectDocument.class, new ObjectDocumentPK(controllerID,schemaName,type));
			}
			catch(RuntimeException e){
				log.error(e);
				e.printStackTrace();
			}
			if(doc!=null)
				object=doc.getDocument();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		if(object != null){
			byte[] arrayZip=(byte[])object;
			// Only the "ControllerSVGSchema" type passes through the SVGDocument bean with the
			// "root" argument; every other type returns the stored text as read.
			if(type.equals("ControllerSVGSchema")){
				//azuriranje za da se dobie id vo listot
				try{
					ByteArrayInputStream bIn =  new ByteArrayInputStream(arrayZip);
					InflaterInputStream zIn = new java.util.zip.InflaterInputStream(bIn);
					ObjectInputStream oIn = openDocumentStream(zIn);
					// A stream whose top object is not a HashMap fails the cast, and the catch
					// turns that into null; a missing "xml" key yields a null string.
					HashMap map = (HashMap) oIn.readObject();
					String svg = (String)map.get("xml");
					oIn.close();
					
					SVGDocument svgDoc=(SVGDocument)ServerHelper.getBean("SVGDocument");
					svg=svgDoc.getSVGDocument(svg,"root");
					ByteArrayOutputStream but=new ByteArrayOutputStream();
					but.write(svg.getBytes("UTF-8"));
					but.flush();
					svg=but.toString("UTF-8");
					
					System.out.println("svg length ="+svg.length());
					return svg;
				}
				catch(Exception e){
					log.error(e);
					e.printStackTrace();
					return null;
				}
			}
			else{
				try{
					ByteArrayInputStream bIn =  new ByteArrayInputStream(arrayZip);
					InflaterInputStream zIn = new java.util.zip.InflaterInputStream(bIn);
					ObjectInputStream oIn = openDocumentStream(zIn);
					// Same decode as the SVG branch, minus the SVGDocument pass; the stream is
					// closed only when reading succeeds.
					HashMap map = (HashMap) oIn.readObject();
					String svg = (String)map.get("xml");
					oIn.close();
					return svg;
				}
				catch(Exception e){
					e.printStackTrace();
					return null;
				}
			}
		}
		else
			return null;
	}
}

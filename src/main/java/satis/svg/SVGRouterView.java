/*
 * Draws a router view. The router's child interfaces, sorted by logical ID, are written as ports
 * into a small data document that router.xsl turns into SVG, and the result is filled with the
 * router's object parameters. getSVGDocument resolves the user's group, builds this port view
 * through getDevice, builds the router's own card with SVGMnemoCard.getSVGCard, and joins the two
 * with ConcateDocumnets.concate before serializing. Setup failures, a missing stylesheet or any
 * exception during building return null.
 */
package satis.svg;

import java.io.File;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.ejb.SessionContext;
import javax.persistence.EntityManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.batik.dom.svg.SVGDOMImplementation;
import org.apache.batik.dom.util.DOMUtilities;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGDocument;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.LogicalNodesConf;
import satis.monitoringdata.Types;
import satis.server.LocalesHelper;
import satis.server.ServerHelper;
import satis.server.XMLHelper;

public class SVGRouterView extends SVGMnemoAbstract implements SVGMnemo{
	public SVGRouterView(SessionContext ctx,EntityManager manager) {
		super(ctx,manager);
	}
	
	/**
	 * Returns the transformed port diagram for a router node as seen by groupName. It returns null
	 * if the context, the connection or router.xsl is missing, or if any step throws.
	 */
	public Document getDevice(LogicalNodesConf routerNode,String groupName)
	{
		try {
			ctx=getContext();
		} catch (SVGMnemoException contextException) {
			contextException.printStackTrace();
			return null;
		}
		try {
			manager=getDBConnection();
		} catch (SVGMnemoException connectionException) {
			connectionException.printStackTrace();
			return null;
		}		
		
		
		File mnemoXSL=LocalesHelper.getConfFile("router.xsl","Router",ctx);
		if (!mnemoXSL.exists()) return null;
		
		Long routerID=routerNode.getObjectID();
		//		дотягиваем интерфейсы
		VirtualStorageProxy virtualStorage=ServerHelper.getVirtualStorage();
		// Only the direct children of the router's logical node are fetched, and these become the
		// ports.
		Vector<LogicalNodesConf> interfaces=virtualStorage.getNodesDownLevel(routerNode.getID(),groupName);
		
		//создаем xml и дополняем его данными
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();	
		
		try {	
			System.out.println("get switch step 2");
			DocumentBuilder builder=null;		
		
				builder=factory.newDocumentBuilder();
			Document xmlSchema=builder.newDocument();
			
			Element root=xmlSchema.createElement("data");
			xmlSchema.appendChild(root);
			root.setAttribute("objectid",routerID.toString());			
			root.setAttribute("logicalid",routerNode.getID().toString());	
			
			//сортируем интерфейсы по их логическим ID
			TreeSet<LogicalNodesConf> interfacesSet=new TreeSet<LogicalNodesConf>(new SVGDefaultMap.CompareLogical());
			interfacesSet.addAll(interfaces);
			
			Iterator<LogicalNodesConf> it=interfacesSet.iterator();
			int i=0;
			
			Element size=xmlSchema.createElement("size");
			root.appendChild(size);
			// The drawing size is fixed at 600 and reaches the stylesheet as the size element.
			Node sizeText=xmlSchema.createTextNode("600");
			size.appendChild(sizeText);
			while (it.hasNext())
			{
				LogicalNodesConf iface=it.next();
				Element port=xmlSchema.createElement("port");
				port.setAttribute("objectid",iface.getObjectID().toString());
				port.setAttribute("logicalid",iface.getID().toString());
				// order is 1-based in sorted order, so the third port gets 3. speed is always
				// written as 100.
				port.setAttribute("order",Integer.toString(i+1));
				port.setAttribute("speed","100");
				port.setAttribute("type",Integer.toString(iface.getSystemType()));					
				port.setAttribute("activity",Integer.toString(iface.getActive()));
				port.setAttribute("severity",Integer.toString(iface.getSeverity()));	
				port.setAttribute("name",iface.getName());	
				root.appendChild(port);
				i++;
			}	
			//создаем трансформер
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			StreamSource xsl = new StreamSource(mnemoXSL);
			Transformer  transformer;
			transformer = transformerFactory.newTransformer(xsl);
			
			DOMSource xml = new DOMSource(xmlSchema);
			DOMResult domResult = new DOMResult();
			
			transformer.transform(xml, domResult);
			Document svg=(Document)domResult.getNode();
			
			if (svg!=null) {
				DOMImplementation impl=SVGDOMImplementation.getDOMImplementation();  
				svg=DOMUtilities.deepCloneDocument(svg, impl);
			
			// Model and type are looked up only after a successful transform, from the router
			// node's system type and type.
			Types model=manager.find(Types.class,routerNode.getSystemType());
            Types type=manager.find(Types.class,routerNode.getType());
			
			
			fillObjectParameters(routerNode,model,type,svg);
			return svg;
			} else return null;			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		
	}
	

	//вернет XML 
	@Override
    public String getSVGDocument(Long logicalID, String username)
	{
		System.out.println("try get switch");
		try {
			ctx=getContext();
		} catch (SVGMnemoException contextException) {
			contextException.printStackTrace();
			return null;
		}
		try {
			manager=getDBConnection();
		} catch (SVGMnemoException connectionException) {
			connectionException.printStackTrace();
			return null;
		}
		
		
		File mnemoXSL=LocalesHelper.getConfFile("router.xsl","Router",ctx);
		if (!mnemoXSL.exists()) return null;
		
		
		VirtualStorageProxy virtualStorage=ServerHelper.getVirtualStorage();
		String groupName=virtualStorage.getGroup(username);
		LogicalNodesConf routerNode=virtualStorage.getNode(logicalID, groupName);
		Long routerID=routerNode.getObjectID();
		
		
		Document svg=null;
		
		 // getDevice may return null, and its result is still passed on to the concatenation
		 // together with the card.
		 svg=getDevice(routerNode,groupName);
		
		
		
		SVGMnemoCard svgMnemoCard=new SVGMnemoCard(ctx,manager);
		// getSVGCard takes the already resolved group, so the login is not mapped a second time.
		SVGDocument svgCard=svgMnemoCard.getSVGCard(logicalID, groupName);
	
		svg=ConcateDocumnets.concate(new SVGDocument[]{(SVGDocument)svg, svgCard}, routerID);
		 
        
		
		//в строку
		return XMLHelper.XMLToString(svg);
	}

}

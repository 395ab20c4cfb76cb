/*
 * Draws a server view. The server node's direct child services, sorted by logical ID, are written
 * with their model names into a data document that server.xsl turns into SVG. The result is filled
 * with the server's object parameters and returned as a string. Context, connection and stylesheet
 * are checked first, and any exception after that is printed and yields null.
 */
package satis.svg;

import java.io.File;
import java.util.HashMap;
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
import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.LogicalNodesConf;
import satis.monitoringdata.Types;
import satis.server.LocalesHelper;
import satis.server.ServerHelper;
import satis.server.XMLHelper;

public class SVGServerView extends SVGMnemoAbstract implements SVGMnemo{

	public SVGServerView(SessionContext ctx, EntityManager manager) {
		super(ctx,manager);
	}

	//вернет XML 
	@Override
    public String getSVGDocument(Long logicalID, String username)
	{
		System.out.println("try get server");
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
		
		
		// server.xsl comes from the Server configuration; without it nothing is built.
		File mnemoXSL=LocalesHelper.getConfFile("server.xsl","Server",ctx);
		if (!mnemoXSL.exists()) return null;
		
		
		VirtualStorageProxy virtualStorage=ServerHelper.getVirtualStorage();
		String groupName=virtualStorage.getGroup(username);
		LogicalNodesConf serverNode=virtualStorage.getNode(logicalID, groupName);
		Long serverID=serverNode.getObjectID();
		
		
		//--дотягиваем сервисы
		Vector<LogicalNodesConf> services=virtualStorage.getNodesDownLevel(logicalID,groupName);

		//создаем xml и дополняем его данными
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		try {
			DocumentBuilder builder=null;
			
			
				builder=factory.newDocumentBuilder();
			
			Document xmlSchema=builder.newDocument();
			
			Element root=xmlSchema.createElement("data");
			xmlSchema.appendChild(root);
			root.setAttribute("objectid",serverID.toString());
			root.setAttribute("logicalid",logicalID.toString());
			
			
			Element name=xmlSchema.createElement("name");
			// The server name goes in as CDATA, so markup characters in it are kept as text.
			CDATASection nameContent = xmlSchema.createCDATASection(serverNode.getName());
			name.appendChild(nameContent);
			root.appendChild(name);
			
			
			//сортируем сервисы по их логическим ID
			TreeSet<LogicalNodesConf> servicesSet=new TreeSet<LogicalNodesConf>(new SVGDefaultMap.CompareLogical());
			// The TreeSet drops any services that the comparator treats as equal.
			servicesSet.addAll(services);
			
			Iterator<LogicalNodesConf> it=servicesSet.iterator();
			int i=0;
			
			Element size=xmlSchema.createElement("size");
			root.appendChild(size);
			Node sizeText=xmlSchema.createTextNode("600");
			size.appendChild(sizeText);
			//кэш названий моделей по системному типу
			HashMap<Integer,String> models=new HashMap<Integer, String>();
			
			while (it.hasNext()) {
				LogicalNodesConf service=it.next();
				
				Element serviceElement=xmlSchema.createElement("service");
				serviceElement.setAttribute("objectid",service.getObjectID().toString());
				serviceElement.setAttribute("logicalid",service.getID().toString());
				// order is 1-based in sorted order, so the second service gets 2.
				serviceElement.setAttribute("order",Integer.toString(i+1));
				
				String modelName=models.get(service.getSystemType());
				// On a cache miss the type record is fetched. Only names that are found get
				// cached, so a system type with no Types row is fetched again for each such
				// service and written as an empty model name.
				if (modelName==null) {
					
					Types type=manager.find(Types.class, service.getSystemType());
					if (type!=null)
					{
						modelName=type.getTypeName();
						models.put(service.getSystemType(), modelName);
					}
					
					if (modelName==null) modelName="";
				}
				
				serviceElement.setAttribute("model",modelName);
				serviceElement.setAttribute("activity",Integer.toString(service.getActive()));
				serviceElement.setAttribute("severity",Integer.toString(service.getSeverity()));
				serviceElement.setAttribute("name",service.getName());
				
				root.appendChild(serviceElement);
				
				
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
			// Deep-cloning into Batik's SVG implementation happens before the parameters are
			// filled, so fillObjectParameters works on the cloned document.
			if (svg!=null) {
				DOMImplementation impl=SVGDOMImplementation.getDOMImplementation();  
				svg=DOMUtilities.deepCloneDocument(svg, impl);

				Types model=manager.find(Types.class,serverNode.getSystemType());
				Types type=manager.find(Types.class,serverNode.getType());
			
				fillObjectParameters(serverNode,model,type,svg);
			}
			
			// When the transform yields no node, svg is null and is passed to XMLToString
			// unfilled.
			return XMLHelper.XMLToString(svg);
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		
	}
	
	
}

/*
 * Builds the SVG card for a logical node of the client tree. Both public entry points reset the
 * context and entity manager, fetch the node from the virtual storage for a group, and load the
 * node's model and type records. The card then comes either from a ready mnemo.svg in the model's
 * configuration or from mnemo.xml run through mnemo.xsl. FillDocument fills in the object
 * parameters and, when the root element asks for it, inserts a 24-hour state diagram above the
 * card. Any failure along the way ends in a null result rather than a thrown exception.
 */
package satis.svg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.SessionContext;
import javax.persistence.EntityManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.batik.dom.svg.SVGDOMImplementation;
import org.apache.batik.dom.util.DOMUtilities;
import org.jboss.logging.Logger;
import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;
import org.xml.sax.SAXException;

import satis.clientfe.PoolBeanFE;
import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.LogicalNodesConf;
import satis.monitoringdata.Types;
import satis.server.LocalesHelper;
import satis.server.ServerHelper;
import satis.server.XMLHelper;
import satis.util.StatesDiagram;

/**
 *  Преобразование XML представления информации об объекте в SVG диаграмму.
 *  Конфиругционные файлы - mnemo.xml, defaultMain.xml, device.xml
 *
 */

public class SVGMnemoCard extends SVGMnemoAbstract implements SVGMnemo {
	private static Logger log=Logger.getLogger(SVGMnemoCard.class);
	public SVGMnemoCard (SessionContext ctx,EntityManager manager) {
		super(ctx,manager);
	}
	/*
	 SVG карточка берется из файла mnemo.svg конфигурации модели.
	 Если его нет, карточка строится шаблоном mnemo.xsl
	 из mnemo.xml с путями к defaultMain.xml и device.xml.
	*/

/**
 *   Формирование SVG диаграммы для логического узла
 *  @param  id  объекта клиентского дерева.  Находится по ID находится объект дерева 
 *  @param  username  логин пользователя 
 *  @return  XML диаграммы
 */
	@Override
	public String getSVGDocument(Long id, String username) {
		try {
			// Context and connection are reset on every call through the inherited fields. A
			// failure here returns null before any node lookup.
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
		
		// Without the virtual storage no node can be resolved, so null is returned.
		VirtualStorageProxy virtual=ServerHelper.getVirtualStorage();
		if (virtual==null) return null;		
		
		try {
			// The login is first mapped to its group, and the node is then fetched as that group
			// sees it.
			String callerGroup=virtual.getGroup(username);		
			LogicalNodesConf nodeConf=virtual.getNode(id,callerGroup);
			
			// The system type selects the model, whose configuration table name locates mnemo.svg
			// and the other config files. The type record is only passed on for parameter filling.
			Types model=manager.find(Types.class,nodeConf.getSystemType());
			Types type=manager.find(Types.class,nodeConf.getType());
			
	/*
				Файл готовой карточки имеет фиксированное название "mnemo.svg".
				Если его нет, комбинируем defaultMain.xml и device.xml посредством 
				шаблона mnemo.xsl в диаграмму SVG.
			*/
			 
			File mnemoFile=LocalesHelper.getConfFile("mnemo.svg",model.getConfTableName(),ctx);
			Document svg=null;
			if (mnemoFile.exists()) svg=getDefaultMnemo(nodeConf,model,type,mnemoFile);
			else svg=getTransformedMnemo(nodeConf,model,type);
			
			// getDefaultMnemo returns null when mnemo.svg has no element with id device, and
			// getTransformedMnemo returns null on parse or transform errors. In either case no
			// string is produced.
			if (svg==null) return null;
			
			FillDocument(nodeConf,model,type,svg);
								
			return XMLHelper.XMLToString(svg);
			
		} catch (SVGMnemoException e) {
			// Missing config files and an unreadable mnemo.svg arrive here as SVGMnemoException;
			// the message is printed and null is returned.
			System.out.println(e.getMessage());
			return null;
		}
	}
	
	/**
	 * Runs the same pipeline as getSVGDocument, but takes an already resolved group instead of a
	 * login and returns the DOM itself, so callers can merge it with other documents. The cast to
	 * SVGDocument assumes both loaders produce Batik SVG documents.
	 */
	public SVGDocument getSVGCard(Long id, String callerGroup) {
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
		
		VirtualStorageProxy virtual=ServerHelper.getVirtualStorage();
		if (virtual==null) return null;		
		
		try {
			LogicalNodesConf nodeConf=virtual.getNode(id,callerGroup);
			
			Types model=manager.find(Types.class,nodeConf.getSystemType());
			Types type=manager.find(Types.class,nodeConf.getType());
			
	/*
				Файл готовой карточки имеет фиксированное название "mnemo.svg".
				Если его нет, комбинируем defaultMain.xml и device.xml посредством 
				шаблона mnemo.xsl в диаграмму SVG.
			*/
			 
			File mnemoFile=LocalesHelper.getConfFile("mnemo.svg",model.getConfTableName(),ctx);
			Document svg=null;
			if (mnemoFile.exists()) svg=getDefaultMnemo(nodeConf,model,type,mnemoFile);
			else svg=getTransformedMnemo(nodeConf,model,type);
			
			// Unlike getSVGDocument, a null card is returned as null instead of being filled.
			if (svg!=null) FillDocument(nodeConf,model,type,svg);
			
			return (SVGDocument)svg;
			
		} catch (SVGMnemoException e) {
			System.out.println(e.getMessage());
			return null;
		}
	}	
	
/**
*       1) Заполняет параметры объекта.                         ->fillObjectParameters.
*
*       2) Проверяет признак отрисовки - диаграммы состояния    ->drawStateDiagram. 
*/
	
	private void FillDocument(LogicalNodesConf nodeConf,Types model,Types type,Document svg) throws SVGMnemoException {
		
		//	проверим нужно ли выводить диаграмму состояния:
		//	если у корня атрибут satis:drawState равен "yes",
		//	создадим элемент с диаграммой состояния
		
		String isStateDiagram=null;	
		Element root=svg.getDocumentElement();
		// The first argument of getAttributeNS is a namespace URI, here the literal satis. Only
		// the exact value yes enables the diagram; an absent attribute skips it.
		isStateDiagram=root.getAttributeNS("satis","drawState");			
		
		fillObjectParameters(nodeConf,model,type,svg);
		
		if (isStateDiagram!=null && isStateDiagram.equals("yes"))
		{
			// The diagram is added only after the parameters are filled, so the card it shifts
			// already holds its values.
			drawStateDiagram(nodeConf,svg);
		}
	}
	
	
	/**
	 *  Формирование SVG диаграммы для статуса логического узла
	 *  @param  nodeConf логический узел дерева
	 *  @param  svg  эбъект SVG доукмента (org.w3c.dom.Document)
	 */
	
	private void drawStateDiagram(LogicalNodesConf nodeConf,Document svg)
	{
		// Any runtime error while building or inserting the diagram is printed and swallowed. The
		// card is then returned without a diagram instead of failing the whole request.
		try {		
			long curTime=System.currentTimeMillis();
			// The window covers the last 24 hours: 1000*60*60*24 = 86,400,000 ms before now.
			long startTime=curTime-1000*60*60*24;
			
			PoolBeanFE poolManager=(PoolBeanFE)ServerHelper.getBean("PoolBeanFE");
				
			Element stateDiagram=null;
			
			// These are localized captions for the five states, with English fallbacks. They are
			// passed to StatesDiagram in this index order, 0 to 4.
			String[] titles=new String[5];
			titles[0]=LocalesHelper.getLocaleString("States","nodata","No data");
			titles[1]=LocalesHelper.getLocaleString("States","ok","Ok");
			titles[2]=LocalesHelper.getLocaleString("States","warning","Warning");
			titles[3]=LocalesHelper.getLocaleString("States","damage","Damage");
			titles[4]=LocalesHelper.getLocaleString("States","notactive","Not active");
			
			// история состояний узла за последние сутки: массив времен и массив статусов
			Collection col=poolManager.getStatesHistory(nodeConf.getObjectID(), startTime, curTime);
			
			// With no history, meaning a null collection, stateDiagram stays null and nothing is
			// inserted.
			if (col!=null)
			{
				// The collection is read as two arrays in this order: the sample times first, then
				// the status codes for those times.
				Iterator stat_iter=col.iterator();
				long[] timeH=(long[])stat_iter.next();
				int[] statusH=(int[])stat_iter.next();
			
			
			stateDiagram=StatesDiagram.getSVGElement3D(svg, timeH,statusH,titles);	
			}
			
			Element gState=svg.createElement("g");
			// The group offsets the diagram by 18 units right and 18 down.
			gState.setAttribute("transform", "translate(18,18)");	
			
			if (stateDiagram!=null) 
			{
				gState.appendChild(stateDiagram);
				
				// The card to shift is found by the id objectID plus ".Card"; for object 42 that
				// is 42.Card. If that element is missing, the diagram is built but never attached.
				Element mainCard=svg.getElementById(nodeConf.getObjectID()+".Card");
				
				if (mainCard!=null)
				{
					Element svgRoot=svg.getDocumentElement();
					String sHieght=svgRoot.getAttribute("height");
					String sWidth=svgRoot.getAttribute("width");
				
					
					// Height must be a plain integer string. Otherwise the catch skips the shift,
					// the resize and the insertion. Example: height "400" becomes
					// 536 and viewBox becomes "0 0 <width> 536".
					try {int height=Integer.parseInt(sHieght); height+=136;
					// сдвигаем карточку вниз, освобождая место под диаграмму состояния
					mainCard.setAttribute("transform","translate(0,136)");
					svgRoot.setAttribute("height",Integer.toString(height));
					svgRoot.setAttribute("viewBox","0 0 "+ sWidth + " "+Integer.toString(height));
					
					Node parent=mainCard.getParentNode();
					
					// The diagram is placed as the card's preceding sibling in the same parent,
					// inside the 136 units freed at the top.
					parent.insertBefore(gState, mainCard);} catch (RuntimeException e) {e.printStackTrace();}
					
									}
			
			}
			
			
			
		} catch (RuntimeException e) {e.printStackTrace();}
		
		
	}
	
	/**
	 * Loads the ready-made card and tags it for this node. It returns null when no element with id
	 * device exists.
	 */
	private Document getDefaultMnemo(LogicalNodesConf nodeConf,Types model,
				Types type, File mnemoFile) throws SVGMnemoException {
		

		Document doc = null;
		try {
			// Opening and closing a stream first turns a missing or unopenable file into
			// FileNotFoundException, and so into the can't find message, before the SVG loader
			// reads it.
			FileInputStream in = new FileInputStream(mnemoFile);
			in.close();
			doc=XMLHelper.loadSVGDocument(mnemoFile);
			Element device=doc.getElementById("device");
			if (device==null) return null;
			
			// The device element receives the node's logical ID as logicalid in the namespace URI
			// satis.
			device.setAttributeNS("satis", "logicalid", Long.toString(nodeConf.getID()));
			setRealID(doc.getDocumentElement(),nodeConf.getObjectID());
			return doc;
		} catch (FileNotFoundException e) {	
			e.printStackTrace();
			throw new SVGMnemoException("can't find mnemo.svg");
		} catch (IOException e) {
			e.printStackTrace();
			throw new SVGMnemoException("can't read mnemo.svg");
		}
	}
	
	/**
	 * Generates the card from mnemo.xml. The first root-level main element gets the absolute paths
	 * of device.xml and defaultMain.xml plus the node's ids and model name, and mnemo.xsl then
	 * turns the document into SVG. Missing files or parser configuration raise SVGMnemoException;
	 * parse and transform errors are printed and yield null.
	 */
	private Document getTransformedMnemo(LogicalNodesConf nodeConf,Types model,Types type) throws SVGMnemoException {
		
		File deviceFile=LocalesHelper.getConfFile("device.xml",model.getConfTableName(),ctx);
		File defFile=LocalesHelper.getConfFile("defaultMain.xml",model.getConfTableName(),ctx);
		File mnemoXML=LocalesHelper.getConfFile("mnemo.xml",model.getConfTableName(),ctx);
		
		// All three files are checked up front, so the message names exactly which one is missing.
		if (!deviceFile.exists()) throw new SVGMnemoException("can't find device.xml");
		if (!defFile.exists()) throw new SVGMnemoException("can't find defaultMain.xml");
		if (!mnemoXML.exists()) throw new SVGMnemoException("can't find mnemo.xml");
		
		DocumentBuilderFactory factory= DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder=null;
		try {
			docBuilder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			throw new SVGMnemoException("can't load builder factory");
		}
		try {
			Document doc=docBuilder.parse(mnemoXML);
			Element root=doc.getDocumentElement();
			NodeList mainList=root.getElementsByTagName("main");
			Element main=null;
			
			// getElementsByTagName searches all descendants, so only a main element whose parent
			// is the root counts, and the first such element wins.
			for (int i=0;i<mainList.getLength();i++)
			{
				Element n=(Element)mainList.item(i);
				if (n.getParentNode()==root)
				{
					main=n;
					break;
				}
			}
			
			
			if (main==null) throw new SVGMnemoException("invalid mnemo.xml format");
			
			
			Element devicepath=doc.createElement("devicepath");
			// The paths are stored as CDATA, so characters such as & or < in them need no
			// escaping.
			CDATASection content1=doc.createCDATASection(deviceFile.getAbsolutePath());
			devicepath.appendChild(content1);
			main.appendChild(devicepath);
			
			Element defpath=doc.createElement("defpath");
			CDATASection content2=doc.createCDATASection(defFile.getAbsolutePath());
			defpath.appendChild(content2);
			main.appendChild(defpath);
			
			// These attributes carry the object ID, the logical ID and the model name into the
			// stylesheet input.
			main.setAttribute("id", nodeConf.getObjectID().toString());
			main.setAttribute("logicalid",nodeConf.getID().toString());
			main.setAttribute("devicetype", model.getTypeName());
			
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			

			// mnemo.xsl is looked up with a null table name, unlike the per-model files above.
			File xslSource=LocalesHelper.getConfFile("mnemo.xsl",null,ctx);
			if (!xslSource.exists()) throw new SVGMnemoException("xsl file not found");
			StreamSource xsl = new StreamSource(xslSource);
			Transformer transformer = transformerFactory.newTransformer(xsl);
			
			DOMSource xml = new DOMSource(doc);
			DOMResult domResult = new DOMResult();
			
			transformer.transform(xml, domResult);
			Document svg=(Document)domResult.getNode();
			
			if (svg!=null)
			{
				// The transform output is a plain DOM. Deep-cloning it with Batik's SVG
				// implementation gives a document from that implementation, which getSVGCard then
				// casts to SVGDocument.
				DOMImplementation impl=SVGDOMImplementation.getDOMImplementation();  
				svg=DOMUtilities.deepCloneDocument(svg, impl);
			}			
			
			return svg;
		}  catch (DOMException e) {			
			e.printStackTrace();
		}
		catch (TransformerConfigurationException e) {		
			e.printStackTrace();
		} catch (FileNotFoundException e) {		
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {		
			e.printStackTrace();
		} catch (SAXException e) {		
			e.printStackTrace();
		} catch (IOException e) {		
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {		
			e.printStackTrace();
		} catch (TransformerException e) {
			
			e.printStackTrace();
		}
			
		return null;
	}
}

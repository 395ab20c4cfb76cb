/*
 * Parses an SVG schema string, checks each device element against virtual storage and returns the
 * updated document as a string. getSVGDocument stores the storage proxy in the field virtual,
 * which checkElement reads later, so it must be set before getDocument runs. For each device
 * element whose id maps to a monitoring ID, its ".isDeleted" marker is shown when the object is
 * gone and hidden when it still exists. For existing objects, the name label is also refreshed, or
 * created if it is missing.
 */
package satis.svg;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.ejb.SessionContext;
import javax.persistence.EntityManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.NodesConf;
import satis.server.ServerHelper;
import satis.server.XMLHelper;

/**
 * Класс используется для получения мнемосхемы варианта отображения
 * в логических данных.
 */
public class SVGLogicalMap  extends SVGMnemoAbstract {

	/**
	 * The name label is placed this far below the device box, e.g. the default box height 30 gives
	 * translate(0,45).
	 */
	private static final int NAME_OFFSET = 15;
	
	public SVGLogicalMap(SessionContext ctx,
			EntityManager manager) {
		super(ctx,manager);
	}
	
	/**
	 * Set by getSVGDocument on each call and read by checkElement.
	 */
	VirtualStorageProxy virtual = null;
	
	public String getSVGDocument(String schema,String group) {
		virtual = ServerHelper.getVirtualStorage();
		if(virtual==null) {
			return null;
		}
		
		byte[] svgByte = schema.getBytes(StandardCharsets.UTF_8);
		
		Document map = getDocument(svgByte);
		if(map == null) {
			return null;
		}
		
		return XMLHelper.XMLToString(map);
	}

	private Document getDocument(byte[] svgByte) {
		ByteArrayInputStream input = new ByteArrayInputStream(svgByte);
		Document doc = XMLHelper.loadSVGDocument(input);
		if(doc == null) {
			return null;
		}
		chekExistanceAndName(doc);
		return doc;
	}

	/**
	 * Обходит дерево документа и проверяет все элементы-устройства.
	 */
	private void chekExistanceAndName(Document doc) {
		// Iterative pre-order walk: curParent is the node whose children are being scanned. When
		// its children run out, the walk moves to curParent's next sibling and up one level, and
		// it stops once the root's children are exhausted. Device elements are not descended into,
		// so a device nested inside another device is never checked.
		Element root = doc.getDocumentElement();
		Node curParent = root;
		Node child = curParent.getFirstChild();
		
		while(!(child == null && curParent == root)) {
			if(child == null) {
				child = curParent.getNextSibling();
				curParent = curParent.getParentNode();
				continue;
			}
			if(child instanceof Element) {
				Element childElement = (Element)child;
				String isDevice = childElement.getAttributeNS("satis", "device");
				if (!isDevice.equals("yes")) {
					curParent = child;
					child = child.getFirstChild();
				} else {
					checkElement(childElement, doc);
					child = child.getNextSibling();
				}
			} else {
				child = child.getNextSibling();
			}
		}
		
		
	}

	private void checkElement(Element device, Document doc) {
		// An id that does not convert to a monitoring ID yields null, and the element is skipped
		// unchanged.
		String idAttribute = device.getAttribute("id");
		Long id = null;
		    id = SVGHelper.convertSVGObjectIDToMonitoringID(idAttribute);
		    if (id==null) return;
			NodesConf node = virtual.getObject(id);
			if(node == null) {
				markRemoved(id,device,doc);
			} else {
				markExist(id,device,doc);
				changeName(id,node.getName(),device,doc);
				
			}
	}

	private void markRemoved(Long id, Element device, Document doc) {
		Element rem = doc.getElementById(id.toString()+".isDeleted");
		if(rem !=null) {
			rem.setAttribute("visibility", "visible");
		}
	}
	
	private void markExist(Long id, Element device, Document doc) {
		Element rem = doc.getElementById(id.toString()+".isDeleted");
		if(rem !=null) {
			rem.setAttribute("visibility", "hidden");
		}
	}

	private void changeName(Long id, String name, Element device, Document doc) {
		Element nameElement = doc.getElementById(id.toString()+".name");
		String boxHeight = device.getAttributeNS("satis", "boxHeight");
		// A missing or empty satis boxHeight falls back to 30.
		if(boxHeight==null || boxHeight.length()<1) {
			boxHeight="30";
		}
		// Only the first text or CDATA child is replaced; a name element with neither keeps its
		// old content.
		if(nameElement!=null) {
			NodeList nodes = nameElement.getChildNodes();
			for(int i=0;i<nodes.getLength();i++) {
				Node node = nodes.item(i);
				if(Node.TEXT_NODE==node.getNodeType()||
						Node.CDATA_SECTION_NODE==node.getNodeType()) {
					node.setNodeValue(name);
					break;
				}
			}
		}else {
			// Builds a visible group placed below the box, holding a text element whose textPath
			// (id "<id>.name", linked to #textpathelement) carries the name as CDATA.
			Element g = doc.createElement("g");
			int h = Integer.parseInt(boxHeight);
			g.setAttribute("transform", "translate(0,"+(h+NAME_OFFSET)+")");
			g.setAttributeNS("satis","id","nameVisibility");
			g.setAttribute("id", id.toString()+".nameVisibility");
			g.setAttribute("visibility", "visible");
			nameElement = doc.createElement("text");
			Element textPath = doc.createElement("textPath");
			nameElement.setAttribute("style", "font-size:8pt;");
			textPath.setAttributeNS("satis", "parameter", "yes");
			textPath.setAttribute("id", id.toString()+".name");
			textPath.setAttributeNS("satis","id","name");
			textPath.setAttribute("xlink:href", "#textpathelement");
			Node text = doc.createCDATASection(name);
			textPath.appendChild(text);
			nameElement.appendChild(textPath);
			g.appendChild(nameElement);
			device.appendChild(g);
		}
	}
	
}

/*
 * Server variant of the toolkit: its poll list puts each object's id after that object's poll
 * parameters, and its text and attribute edits act on the document elements found by id as in the
 * parent. The constructor parses the document through the parent, and getLastStatus yields an
 * empty string whatever its arguments.
 */
package satis.svg.util;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import satis.svg.objects.GeneralObject;

public class SVGToolkitServer
    extends SVGToolKitImpl
    implements SVGToolKit {
  /**
   * For objects A and B the list holds A's parameters, A's id, then B's parameters and B's id, in
   * Hashtable order.
   */
  public Vector getParamsForPoll() {

    Vector poll = new Vector();
    for (Iterator<GeneralObject> it = objects.values().iterator(); it.hasNext(); ) {
      GeneralObject object = it.next();
      poll.addAll(object.getPollParameter());
      poll.add(object.getObjectID());
    }
    return (poll);
  }

  public SVGToolkitServer(Document doc) {
    super(doc);
  }

  /**
   * Removal runs after the scan because the child NodeList is live; all text and CDATA children
   * give way to one new CDATA section.
   */
  public void changeText(String id, String text) {
    Element device = document.getElementById(id);
    if (device != null) {
      NodeList valList = device.getChildNodes();
      Vector<Node> remove = new Vector<Node>();
      for (int i = 0; i < valList.getLength(); i++) {
        Node n = valList.item(i);
        if ( (org.w3c.dom.Node.TEXT_NODE == n.getNodeType()) ||
            (org.w3c.dom.Node.CDATA_SECTION_NODE == n.getNodeType())) {
          remove.add(n);
        }
      }
      for(int i = 0; i < remove.size(); i++) {
        device.removeChild(remove.get(i));
      }
      Node name = document.createCDATASection(text);
      device.appendChild(name);

    }
  }

  public void changeAttr(String id, String attr, String value) {

    Element device = document.getElementById(id);
    if (device != null) {
      device.setAttribute(attr, value);
    }
  }

  public void changeAttrNS(String id, String ns, String attr, String value) {

    Element device = document.getElementById(id);
    if (device != null) {
      device.setAttributeNS(ns, attr, value);
    }
  }

  public String getLastStatus(int severity, int status, int active) {
    return "";
  }
}

/*
 * Wraps an SVG DOM document and indexes its device elements (satis:device="yes") by numeric id.
 * Building or setting a document first renumbers ids so each repeated copy of a device gets a
 * "(n)" suffix, shared by its parameter elements. It then walks the tree, creating one
 * GeneralObjectImpl per id and adding later copies as duplicates. Lookup and edit methods find
 * elements through document.getElementById, poll and read methods gather parameters from the
 * indexed objects, and saveRealParameter routes incoming values to them. Subclasses supply
 * getLastStatus.
 */
package satis.svg.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import satis.svg.SVGIllegalArgumentException;
import satis.svg.objects.GeneralObject;
import satis.svg.objects.GeneralObjectImpl;

public abstract class SVGToolKitImpl
  implements SVGToolKit {
  protected Document document = null;
  /**
   * Filled by parceDocument; parceDocument casts its entries to GeneralObjectImpl, so it must hold
   * only that type.
   */
  protected Hashtable<Long, GeneralObject> objects;

  public Document getDocument() {
    return document;
  }

  /**
   * The order follows Hashtable iteration, not document order.
   */
  public Vector getParamsForPoll() {

    Vector poll = new Vector();
    for (Iterator<GeneralObject> it = objects.values().iterator(); it.hasNext(); ) {
      GeneralObject object = it.next();
      poll.addAll(object.getPollParameter());
    }
    return (poll);
  }

  /**
   * Returns an empty vector for an unknown id.
   */
  public Vector<String> getParameterForReadReal(Long id) {
    Vector<String> params = new Vector<String>();
    GeneralObject object = objects.get(id);
    if (object != null) {
      params.addAll(object.getParameterForReadReal());
    }
    return (params);
  }

  /**
   * Numbers each device element by how many earlier devices share its numeric id, so the first two
   * copies of "12.x" become "12.x(1)" and "12.x(2)". Non-device elements are only descended into.
   */
  protected void changeID(Element parent, Hashtable<Long, Integer> versions) {
    NodeList children = parent.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node n = children.item(i);
      if (n instanceof Element) {
        Element e = (Element) n;
        String isDevice = e.getAttributeNS("satis", "device");
        if (isDevice.equals("yes")) {
          try {
            String id = e.getAttribute("id");
            // Stripping any old suffix first means repeated passes replace the suffix instead of
            // stacking it.
            int indexofb = id.indexOf('(');
            if (indexofb > 0) {
              id = id.substring(0, indexofb);
            }
            Long objectID = SVGMapUtil.convertSVGObjectIDToMonitoringID(id);
            if (objectID != null) {
              Integer prev = versions.get(objectID);
              if (prev == null) {
                prev = new Integer(1);
              } else {
                prev = new Integer(prev.intValue() + 1);
              }
              versions.put(objectID, prev);

              e.setAttribute("id", id + "(" + prev + ")");
              // The suffix is given to this device's parameter elements first; nested devices are
              // then renumbered through the shared counter table.
              changeID(e, "(" + prev + ")");
              changeID(e, versions);
            }
            else {
              // In this case, and when the conversion throws, the element's subtree is not
              // visited, so nested devices keep their old ids.
              System.out.println("Can't convert " + id);
            }
          }
          catch (Exception e1) {
            e1.printStackTrace();
          }
        }
        else {
          changeID(e, versions);
        }
      }
    }
  }

  /**
   * Appends the given suffix to id and changeid of parameter elements below a device. Device
   * children are skipped with their whole subtree, because they get their own number from the
   * counting pass.
   */
  protected void changeID(Element parent, String version) {
    NodeList children = parent.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node n = children.item(i);
      if (n instanceof Element) {
        Element e = (Element) n;
        String isDevice = e.getAttributeNS("satis", "device");
        if (!isDevice.equals("yes")) {
          String isParam = e.getAttributeNS("satis", "parameter");
          if (isParam.equals("yes")) {
            String id = e.getAttribute("id");
            int indexofb = id.indexOf('(');
            if (indexofb > 0) {
              id = id.substring(0, indexofb);
            }
            e.setAttribute("id", id + version);
            String changeID = e.getAttribute("changeid");
            if (changeID != null && changeID.length() > 0) {
              indexofb = changeID.indexOf('(');
              if (indexofb > 0) {
                changeID = changeID.substring(0, indexofb);
              }
              e.setAttribute("changeid", changeID + version);
            }
            // All descendants of a parameter element get the suffix on changeid, whatever their
            // device flag.
            changeIDcange(e, version);
          }
          changeID(e, version);
        }
      }
    }
  }

  /**
   * Every descendant with a non-empty changeid gets the suffix; elements without one are left
   * alone but still descended into.
   */
  protected void changeIDcange(Element parent, String version) {
    NodeList children = parent.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node n = children.item(i);
      if (n instanceof Element) {
        Element e = (Element) n;
        String id = e.getAttribute("changeid");
        int indexofb = id.indexOf('(');
        if (indexofb > 0) {
          id = id.substring(0, indexofb);
        }
        if (id != null && id.length() > 0) {
          e.setAttribute("changeid", id + version);
        }
        changeIDcange(e, version);
      }
    }
  }

  /**
   * Renumbering must come before indexing, so each copy carries its own suffix when the objects
   * are built.
   */
  protected void parceDocument(Document doc) {

    if (doc == null) {
      return;
    }
    Element root = doc.getDocumentElement();
    changeID(root, new Hashtable<Long, Integer>());
    Node curParent = root;
    Node child = curParent.getFirstChild();
    // Walks the tree depth-first without recursion: curParent and child act as a cursor, and the
    // loop ends only when the cursor has climbed back to the root with no sibling left.
    for (; child != null || curParent != root; ) {
      if (child == null) {
        // At the end of a child list it moves to the parent's next sibling and one level up.
        child = curParent.getNextSibling();
        curParent = curParent.getParentNode();
      }
      else if (child instanceof Element) {
        Element childElement = (Element) child;

        String isDevice = childElement.getAttributeNS("satis", "device");
        if (isDevice.equals("yes")) {
          try {
            String svgID = childElement.getAttribute("id");

            Long objectID = SVGMapUtil.convertSVGObjectIDToMonitoringID(svgID);

            if (objectID != null) {
              // The first element seen for an id creates the object; later copies with the same
              // numeric id are attached to it.
              GeneralObjectImpl obj = (GeneralObjectImpl) objects.get(objectID);
              if (obj == null) {
                obj = new GeneralObjectImpl(this, childElement);
                objects.put(objectID, obj);
              }
              else {
                obj.addDuplicate(childElement);
              }
            }
          }
          catch (SVGIllegalArgumentException e) {
            e.printStackTrace();
          }
        }
        // Device elements are descended into too, so nested devices are indexed.
        curParent = child;
        child = child.getFirstChild();
      }
      else {
        child = child.getNextSibling();
      }
    }
  }

  public SVGToolKitImpl(Document doc) {
    document = doc;
    objects = new Hashtable<Long, GeneralObject>();
    parceDocument(doc);
  }

  /**
   * Leaves objects null; a subclass must assign it before setDocument or any lookup, since both
   * dereference it.
   */
  public SVGToolKitImpl() {
    document = null;
    objects = null;
  }

  /**
   * The new document is parsed, and its ids rewritten, before it replaces the old one.
   */
  public void setDocument(Document doc) {
    objects.clear();
    parceDocument(doc);
    document = doc;
  }

  public String getTypeForDevice(String id) {

    Element device = document.getElementById(id);
    if (device != null) {
      // An absent attribute gives an empty string, not null.
      String type = device.getAttributeNS("satis", "devicetype");
      return (type);
    }
    else {
      return (null);
    }
  }

  /**
   * Guards null because Hashtable.get throws on a null key.
   */
  public GeneralObject getObjectImplForID(Long id) {
    if (id == null) {
      return (null);
    }
    return (objects.get(id));
  }

  public void changeText(String id, String text) {
    Element device = document.getElementById(id);
    if (device != null) {
      // Text nodes are collected first and removed afterwards, since the child NodeList is live
      // and removing during the loop would shift indexes and skip nodes. Element children such as
      // tspan stay, and one CDATA section replaces all text.
      Vector<Node> remove = new Vector<Node>();
       NodeList valList = device.getChildNodes();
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

  public String getText(String id) {
    Element element = document.getElementById(id);
    if (element == null) {
      return (null);
    }
    else {
      return (getText(element));
    }
  }

  /**
   * An empty attribute value is reported as null, the same as a missing element.
   */
  public String getAttr(String id, String attr) {
    Element element = document.getElementById(id);
    if (element == null) {
      return (null);
    }
    else {
      String value = element.getAttribute(attr);
      if (value != null && value.length() >= 1) {
        return (value);
      }
      else {
        return (null);
      }
    }

  }

  /**
   * Joins the trimmed text of direct text and CDATA children and recurses only into tspan
   * children: "  A " plus a tspan holding " B" gives "AB".
   */
  public String getText(Element e) {
    StringBuffer text = new StringBuffer();
    NodeList list = e.getChildNodes();
    for (int i = 0; i < list.getLength(); i++) {
      Node n = list.item(i);
      if (n.getNodeType() == Node.TEXT_NODE ||
          n.getNodeType() == Node.CDATA_SECTION_NODE) {
        text.append(n.getNodeValue().trim());
      }
      else if (n instanceof Element && n.getLocalName().equals("tspan")) {
        text.append(getText( (Element) n));
      }
    }
    return (text.toString());

  }

  public String getAttrNS(String id, String ns, String attr) {
    Element element = document.getElementById(id);
    if (element == null) {
      return (null);
    }
    else {
      String value = element.getAttributeNS(ns, attr);
      if (value != null && value.length() >= 1) {
        return (value);
      }
      else {
        return (null);
      }
    }

  }

  /**
   * saveRealParameter - write real parameter value in object
   *
   * @param params Hashtable - key = parameter name; value - parameter value
   */
  public void saveRealParameter(Hashtable<String, String> params) {

    if (params == null) {
      return;
    }

    Iterator<Map.Entry<String, String>> paramList = params.entrySet().
        iterator();
    // The time is taken once, so every value saved in one call gets the same HH:mm:ss stamp.
    Date dT = new Date( System.currentTimeMillis());
    SimpleDateFormat simp = new SimpleDateFormat("HH:mm:ss");

    for (; paramList.hasNext(); ) {
      Map.Entry<String, String> entry = paramList.next();
      String param = entry.getKey();
      String[] parts = param.split("\\.");
      // Only keys with at least three dotted parts, such as "12.temp.value", are used; a
      // non-numeric first part or an unindexed id makes the entry be skipped.
      if (parts.length > 2) {
        try {
          Long id = new Long(parts[0]);
          GeneralObject object = getObjectImplForID(id);
          if (object == null) {
            continue;
          }
          object.changeParameter( param,
                                 entry.getValue());
          // Also stores the update time under "<id>.time" on the same object.
          object.changeParameter(parts[0] + ".time", simp.format(dT));
        }
        catch (NumberFormatException e) {}
      }
    }
  }

  public abstract String getLastStatus(int severity, int status, int active);

  /**
   * Returns a new vector of the indexed ids, so changing it does not touch the table.
   */
  public Vector<Long> getDevicesOnMap() {
    Vector<Long> dev = new Vector<Long>();
    dev.addAll(objects.keySet());
    return dev;
  }

}

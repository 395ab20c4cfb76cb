/*
 * Stacks several SVG documents vertically into the first one. The array form folds each later
 * document into docs[0] through the pairwise concate, in array order. Each new document lands
 * below everything merged so far, because the first root's height has already grown. The pairwise
 * form reads integer sizes from both roots, merges definitions through concateDefs, copies the
 * second root's child elements into a shifted group, and enlarges width, height and viewBox.
 * docs[0] and each second document are modified in place.
 */
package satis.svg;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;

public class ConcateDocumnets {
    /**
     * Extra vertical gap, in user units, between stacked documents. Being static, one value
     * applies to every call in the process.
     */
    public static int stepY = 0;

    /**
     * Returns null for an empty array and the only document for a single-element array. Otherwise
     * the result is docs[0] itself, already mutated.
     */
    public static SVGDocument concate(SVGDocument[] docs, Long objectID) {
        if (docs.length < 1) return null;
        if (docs.length == 1) {
            return docs[0];
        }
        SVGDocument root = docs[0];

        for (int i = 1; i < docs.length; i++) {
            concate(root, docs[i], objectID);
        }

        return root;
    }

    /**
     * Appends the content of doc2 below the content of doc1 and resizes doc1.
     *
     * @param doc1
     * @param doc2
     */
    public static void concate(SVGDocument doc1, SVGDocument doc2, Long objectID) {

        Element root1 = doc1.getDocumentElement();
        Element root2 = doc2.getDocumentElement();

        // Each size must parse as a plain integer. A missing attribute, or a value such as 100px,
        // ends the method before either document is changed.
        int h1 = -1, h2 = -1, w1 = -1, w2 = -1;
        try {
            w1 = Integer.parseInt(root1.getAttribute("width"));
        } catch (NumberFormatException e) {
            return;
        }
        try {
            h1 = Integer.parseInt(root1.getAttribute("height"));
        } catch (NumberFormatException e) {
            return;
        }
        try {
            w2 = Integer.parseInt(root2.getAttribute("width"));
        } catch (NumberFormatException e) {
            return;
        }
        try {
            h2 = Integer.parseInt(root2.getAttribute("height"));
        } catch (NumberFormatException e) {
            return;

        }

        System.out.println(w1);
        System.out.println(h1);
        System.out.println(w2);
        System.out.println(h2);

        /* Concate the DEFs */
        concateDefs(doc1, doc2);

        if (objectID == null) {
            objectID = new Long(-1);
        }
        // This runs after concateDefs has detached the second document's defs element, so those
        // definitions are not copied again into the group.
        Element g = doc1.createElementNS(root1.getNamespaceURI(), "g");
        NodeList children2 = root2.getChildNodes();
        for (int i = 0; i < children2.getLength(); i++) {
            Node n = children2.item(i);
            if (n instanceof Element) {
                Element e = (Element) n;
                Node imp = doc1.importNode(e, true);
                g.appendChild(imp);

            }
        }

        // Worked example: h1 = 100, stepY = 10 and h2 = 50 give translate(0,110) and a new height
        // of 160. With w1 = 200 and w2 = 300 the width becomes 300 and the viewBox becomes 0 0 300
        // 160.
        g.setAttribute("transform", "translate(0," + (h1 + stepY) + ")");
        int h = h1 + h2 + stepY;

        root1.appendChild(g);

        root1.setAttribute("height", Integer.toString(h));
        int w = w1;
        if (w2 > w1) {
            w = w2;
        }
        root1.setAttribute("width", Integer.toString(w));

        root1.setAttribute("viewBox", "0 0 " + Integer.toString(w) + " " + Integer.toString(h));

    }

    public static void concate(Document dest, Element g, Element i) {

    }

    public static void concate(Element o1, Element o2) {

    }

    /**
     * Ensures doc1 has a defs element and moves doc2's definitions into it. A definition is
     * skipped when its id is already present among doc1's existing definitions.
     */
    public static void concateDefs(SVGDocument doc1, SVGDocument doc2) {
        NodeList defsList = doc1.getElementsByTagName("defs");
        ArrayList<String> exists = new ArrayList<String>();
        Element def = null;
        // Ids are collected only when exactly one defs element exists. With none or several, def
        // stays null and a fresh empty defs element is created below.
        if (defsList.getLength() == 1) {
            /* There are defines in the doc1 */
            def = (Element) defsList.item(0);
            NodeList list = def.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                Node n = list.item(i);
                if (n instanceof Element) {
                    Element e = (Element) n;
                    String id = e.getAttribute("id");
                    exists.add(id);
                }

            }
        }
        if (def == null) {
            /* No defines in doc1 */
            Element root1 = doc1.getDocumentElement();
            Node first = root1.getFirstChild();
            def = doc1.createElementNS(root1.getNamespaceURI(), "defs");
            // Inserting before the first child keeps definitions ahead of drawn content. If the
            // root has no children, first is null and the DOM simply appends.
            root1.insertBefore(def, first);
        }
        defsList = doc2.getElementsByTagName("defs");
        if (defsList.getLength() == 1) {
            /* There are defines in the doc2 */
            Element def2 = (Element) defsList.item(0);
            NodeList list = def2.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                Node n = list.item(i);
                if (n instanceof Element) {
                    Element e = (Element) n;
                    String id = e.getAttribute("id");
                    if (!exists.contains(id)) {
                        Element imported = (Element) doc1.importNode(e, true);
                        def.appendChild(imported);
                    }
                }

            }
            /* Removed the defines from the source doc2 */
            Element def2Parent = (Element) def2.getParentNode();
            def2Parent.removeChild(def2);
        } else {
            return;
        }

    }
}

/*
 * Builds an SVG mnemonic diagram of a network switch and returns it as a string. getSVGDocument
 * finds the user's group and the switch node in virtual storage, then calls getDevice. getDevice
 * writes the switch's child nodes as ports into a small "data" XML document and turns it into SVG
 * with the switch.xsl stylesheet. The SVG is filled with object parameters and merged with a card
 * document before serializing. Both methods set the inherited ctx and manager fields first and
 * return null if either lookup fails or the stylesheet file is absent.
 */
package satis.svg;

import java.io.File;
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
import org.w3c.dom.svg.SVGDocument;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.LogicalNodesConf;
import satis.monitoringdata.Types;
import satis.server.LocalesHelper;
import satis.server.ServerHelper;
import satis.server.XMLHelper;

public class SVGSwitchView extends SVGMnemoAbstract implements SVGMnemo {

    public SVGSwitchView(SessionContext context, EntityManager connection) {
        super(context, connection);
    }

    /**
     * Returns null instead of throwing when setup fails, the stylesheet is missing, the transform
     * yields no node, or any exception occurs while building or transforming.
     */
    public Document getDevice(LogicalNodesConf device, String groupname) {

        try {
            ctx = getContext();
        } catch (SVGMnemoException e) {
            e.printStackTrace();
            return null;
        }


        try {
            manager = getDBConnection();
        } catch (SVGMnemoException e) {
            e.printStackTrace();
            return null;
        }

        // The stylesheet location depends on the session context. Without that file no diagram can
        // be produced.
        File mnemoXSL = LocalesHelper.getConfFile("switch.xsl", "Switch", ctx);

        if (!mnemoXSL.exists()) {
            return null;
        }

        VirtualStorageProxy server = ServerHelper.getVirtualStorage();
        
        Long switchID = device.getObjectID();
        Long logicalID = device.getID();
        
        // The ports are the nodes one level below the switch as seen by this group. Their position
        // in the vector becomes the port numbering below.
        Vector<LogicalNodesConf> interfaces = server.getNodesDownLevel(logicalID, groupname);
        
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        try {
            System.out.println("get switch step 2");
            DocumentBuilder builder = factory.newDocumentBuilder();

            // Build the intermediate XML describing the switch and its ports, then turn it into SVG via XSL
            Document xmlSchema = builder.newDocument();
            Element root = xmlSchema.createElement("data");
            xmlSchema.appendChild(root);
            root.setAttribute("objectid", switchID.toString());
            root.setAttribute("logicalid", logicalID.toString());

            for (int i = 0; i < interfaces.size(); i++) {
                LogicalNodesConf iface = interfaces.get(i);
                Element port = xmlSchema.createElement("port");
                port.setAttribute("objectid", iface.getObjectID().toString());
                port.setAttribute("logicalid", iface.getID().toString());
                // Order is 1-based, so the third interface in the vector (i = 2) gets order "3".
                // Speed is written as the fixed value "100" for every port.
                port.setAttribute("order", Integer.toString(i + 1));
                port.setAttribute("speed", "100");
                root.appendChild(port);
            }
            TransformerFactory transformerFactory = TransformerFactory.newInstance();

            StreamSource xsl = new StreamSource(mnemoXSL);

            Transformer transformer = transformerFactory.newTransformer(xsl);

            DOMSource xml = new DOMSource(xmlSchema);
            
            // An empty DOMResult lets the transformer create its own result document, which
            // getNode then returns.
            DOMResult domResult = new DOMResult();

            transformer.transform(xml, domResult);

            Document svg = (Document) domResult.getNode();

            if (svg != null) {

                DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();

                // The deep clone rebuilds the transformed tree through Batik's SVG DOM
                // implementation, not the transformer's generic DOM.
                svg = DOMUtilities.deepCloneDocument(svg, impl);

                // The model record is found by the device's system type and the type record by its
                // device type. Both records are used to fill the SVG's object parameters.
                Types model = manager.find(Types.class, device.getSystemType());

                Types type = manager.find(Types.class, device.getType());

                fillObjectParameters(device, model, type, svg);

                return svg;
            }
            else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Relies on getDevice for the switch drawing and on SVGMnemoCard for the card, both scoped to
     * the user's group.
     */
    @Override
    public String getSVGDocument(Long logicalID, String username) {

        System.out.println("try get switch");

        try {
            ctx = getContext();
        } catch (SVGMnemoException e) {
            e.printStackTrace();
            return null;
        }

        try {
            manager = getDBConnection();
        } catch (SVGMnemoException e) {
            e.printStackTrace();
            return null;
        }

        File mnemoXSL = LocalesHelper.getConfFile("switch.xsl", "Switch", ctx);

        if (!mnemoXSL.exists()) {
            return null;
        }

        VirtualStorageProxy server = ServerHelper.getVirtualStorage();
        
        // The group name scopes the node lookup here, the port lookup in getDevice, and the card
        // lookup.
        String groupname = server.getGroup(username);
        
        LogicalNodesConf device = server.getNode(logicalID, groupname);
        
        Long switchID = device.getObjectID();

        Document svg = getDevice(device, groupname);

        SVGMnemoCard svgMnemoCard = new SVGMnemoCard(ctx, manager);

        SVGDocument svgCard = svgMnemoCard.getSVGCard(logicalID, groupname);

        // Combines the switch drawing and its card into one document, keyed by the switch's object
        // ID rather than its logical ID.
        svg = ConcateDocumnets.concate(new SVGDocument[]{(SVGDocument) svg, svgCard}, switchID);

        return XMLHelper.XMLToString(svg);
    }
}

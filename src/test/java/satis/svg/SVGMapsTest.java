/*
 * Checks the SVG maps, cards and device images that the SVGMaps and SVGDocument beans render. Each
 * result is parsed as namespace-aware XML, and elements are looked up by 'id' attributes of the
 * form '<logicalID>.<part>', sometimes with a '(1)' suffix. Class setup inserts several small
 * trees: a net, a controller's system tree, two cards, a route, a switch, a router, a server and
 * two duplex channels. It loads them into the virtual storage and logs in as root. Most tests only
 * read that data, while the controller and schema tests add their own objects.
 */
package satis.svg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jboss.TestServer;
import org.jboss.device.ControllerStandIn;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.server.ServerHelper;

/**
 * The SVG maps and cards as the client gets them (SVGMaps, SVGDocument), built from the templates
 * of server/clientconf. Object ids equal logical ids; the names are Cyrillic where the output
 * must keep them.
 */
public class SVGMapsTest {

	/**
	 * Looked up once in setup, after the root login.
	 */
	static SVGMaps maps;
	/**
	 * Kept so that tests can load objects they add later.
	 */
	static VirtualStorageProxy storage;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// The severity and childSeverity columns here feed the checks below, for example 17001's
		// severity 4 and child severity 1, and the routes' 2 and 0.
		TestServer.exec(
				// a net with three devices of model 160 (two of them alike) and a controller
				// whose system tree holds a leaf and, under a plain node, another device
				"insert ignore into objecttable(nodeID,name,model,type,active,severity) values (17000,'Net',-1,0,0,0),"
						+ "(17001,'Модем1',160,1,0,4),(17002,'Modem2',160,1,0,0),(17003,'Modem2',160,1,0,0),"
						+ "(17010,'Ctrl',2,2,0,0),(17012,'Leaf',160,1,0,0),(17013,'Folder',-1,0,0,0),(17014,'Deep',160,1,0,0)",
				"insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType,childSeverity,parentRole,childRole) values "
						+ "(17000,17000,NULL,0,-1,0,0),(17001,17001,17000,0,1,0,0),(17002,17002,17000,0,-1,0,0),(17003,17003,17000,0,-1,0,0),"
						+ "(17010,17010,NULL,0,-1,0,0),(17011,17010,NULL,1,-1,0,0),(17012,17012,17011,1,-1,0,0),(17013,17013,17011,1,-1,0,0),"
						+ "(17014,17014,17013,1,-1,0,0)",
				// cards: model 162 (mnemo.svg) with the polled Temp, model 163 (mnemo.xml)
				"insert ignore into objecttable(nodeID,name,model,type,active,severity) values (17020,'Датчик',162,1,0,0),(17030,'Xsl',163,1,1,0)",
				"insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType) values (17020,17020,NULL,0),(17030,17030,NULL,0)",
				"insert ignore into pollingparam(nodeID,parentID,name,caption,lastPoll,time,status) values "
						+ "(17031,17030,'Temp','Temperature','7',0,0)",
				// a route: sender and receiver modems and a carrier, whose own logical sits under
				// a transponder and a satellite
				"insert ignore into objecttable(nodeID,name,model,type) values (17040,'Route',4002,4002),(17041,'Tx',4003,4003),(17042,'Rx',4004,4004),"
						+ "(17043,'Carrier',25,25),(17044,'TP',23,23),(17045,'Sat',22,22)",
				"insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType,childRole) values (17040,17040,NULL,0,0),(17041,17041,17040,0,4003),"
						+ "(17042,17042,17040,0,4004),(17045,17045,NULL,2,0),(17044,17044,17045,2,0),(17043,17043,17044,2,0)",
				// a switch and a router with two ports each, a server with two services
				"insert ignore into objecttable(nodeID,name,model,type,severity) values (17050,'Switch',97,97,0),(17051,'p1',-1,0,0),(17052,'p2',-1,0,0),"
						+ "(17055,'Router',100,100,0),(17056,'eth0',-1,0,0),(17057,'eth1',-1,0,3),"
						+ "(17060,'Server',4005,4005,0),(17061,'http',160,1,0),(17062,'ftp',-1,0,0)",
				"insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType) values (17050,17050,NULL,0),(17051,17051,17050,0),(17052,17052,17050,0),"
						+ "(17055,17055,NULL,0),(17056,17056,17055,0),(17057,17057,17055,0),(17060,17060,NULL,0),(17061,17061,17060,0),(17062,17062,17060,0)",
				// duplex channels: 1027 with two routes, 1029 with one route and an internet router
				"insert ignore into objecttable(nodeID,name,model,type) values (17070,'Канал',1027,1027),(17071,'R1',4002,4002),(17072,'R2',4002,4002),"
						+ "(17075,'Inet',1029,1029),(17076,'R3',4002,4002),(17077,'Gw',100,100),(17078,'if0',-1,0)",
				"insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType,childSeverity,childRole) values (17070,17070,NULL,0,-1,0),"
						+ "(17071,17071,17070,0,2,4002),(17072,17072,17070,0,0,4002),(17075,17075,NULL,0,-1,0),(17076,17076,17075,0,-1,4002),"
						+ "(17077,17077,17075,0,-1,96),(17078,17078,17077,0,-1,0)");
		// Stamped with the current time, which the card shows as a clock time.
		TestServer.update("insert ignore into pollingparam(nodeID,parentID,name,caption,lastPoll,time,status) values (17021,17020,'Temp','Temperature','21.5',?,0)",
				System.currentTimeMillis());
		// This card name from pollconf replaces the caption 'Temperature' on the 17020 card, while
		// 17030, which has no such row, keeps the caption.
		TestServer.exec("insert ignore into pollconf(id,name,value) values (17021,'MnemoCardName','Температура')");
		storage = ServerHelper.getVirtualStorage();
		// Loads each listed logical ID, including satellite 17045 before route 17040.
		for (long id : new long[] { 17000, 17010, 17020, 17030, 17045, 17040, 17050, 17055, 17060, 17070, 17075 })
			storage.updateVirtualObject(id, 1);
		// the carrier's place in the route, added once both its parents are in the storage
		TestServer.exec("insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType,childRole) values (17046,17043,17040,0,25)");
		// Registers only the new logical 17046, once its row exists.
		storage.updateVirtualLogical(17046L);
		TestServer.loginRoot();
		maps = (SVGMaps) new InitialContext().lookup("SVGMaps");
	}

	static Document parse(String svg) throws Exception {
		assertNotNull(svg);
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getAttributeNS with the 'satis' namespace. The
		// assertNotNull above fails a null result before parsing.
		f.setNamespaceAware(true);
		// Encoded as UTF-8, so Cyrillic names survive parsing.
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8)));
	}

	/** The element with this id, or null. */
	static Element byId(Document doc, String id) {
		// Scans every element in document order and returns the first whose id matches, so with
		// duplicate ids the earlier element wins. It returns null when nothing matches.
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++)
			if (id.equals(((Element) all.item(i)).getAttribute("id")))
				return (Element) all.item(i);
		return null;
	}

	static String text(Document doc, String id) {
		Element e = byId(doc, id);
		// Fails with the id as the message when the element is absent.
		assertNotNull(id, e);
		return e.getTextContent();
	}

	@Test
	public void defaultMapPlacesEachVisibleChild() throws Exception {
		Document map = parse(maps.getSvgDefaultMap(17000L));
		// sorted by type, systemType, name: the two alike Modem2 both drawn, then Модем1
		assertEquals("matrix(1,0,0,1,15,15)", byId(map, "17002.dev").getAttribute("transform"));
		assertEquals("matrix(1,0,0,1,150,15)", byId(map, "17003.dev").getAttribute("transform"));
		assertEquals("matrix(1,0,0,1,285,15)", byId(map, "17001.dev").getAttribute("transform"));
		assertEquals("17001", byId(map, "17001.dev").getAttributeNS("satis", "logicalid"));
		assertEquals("Модем1", text(map, "17001.name"));
		assertEquals("visible", byId(map, "17001.nameVisibility").getAttribute("visibility"));
		assertEquals("Model160", text(map, "17001.type"));
		assertEquals("Teleport", text(map, "17001.grouptype"));
		assertEquals("4", byId(map, "17001.severity").getAttribute("class"));
		assertEquals("1", text(map, "17001.childseverity"));
		// One row of three devices gives a 600 by 115 view box.
		assertEquals("0 0 600 115", map.getDocumentElement().getAttribute("viewBox"));

		// a controller's map shows the devices of its system tree, not the plain nodes between
		Document ctrl = parse(maps.getSvgDefaultMap(17010L));
		assertEquals("Leaf", text(ctrl, "17012.name"));
		assertEquals("Deep", text(ctrl, "17014.name"));
		// The plain node 17013 gets no device group, though its child 17014 is drawn.
		assertNull(byId(ctrl, "17013.dev"));
	}

	@Test
	public void mnemoCardFromMnemoSvg() throws Exception {
		Document card = parse(maps.getSvgCard(17020L));
		assertEquals("17020", byId(card, "17020.dev").getAttributeNS("satis", "logicalid"));
		assertEquals("Датчик", text(card, "17020.name"));
		assertEquals("Model162", text(card, "17020.type"));
		assertEquals("Норма", text(card, "17020.curstatus"));
		assertEquals("21.5", text(card, "17020.poll.Temp"));
		assertEquals("Температура", text(card, "17020.name.Temp"));
		// Only the HH:mm:ss shape is checked, because the value comes from the time of setup.
		assertTrue(text(card, "17020.time").matches("\\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void mnemoCardFromMnemoXmlThroughTheXsl() throws Exception {
		Document card = parse(maps.getSvgCard(17030L));
		assertEquals("Model163", byId(card, "17030.dev").getAttributeNS("satis", "devicetype"));
		assertEquals("Xsl", text(card, "17030.name"));
		// 17030 was inserted with active=1 and shows 'Не активен', while 17020 with 0 shows
		// 'Норма'.
		assertEquals("Не активен", text(card, "17030.curstatus"));
		assertEquals("Temperature", text(card, "17030.name.Temp"));
		assertEquals("7", text(card, "17030.poll.Temp"));
		// There is no polled row for Level, so its text is empty.
		assertEquals("", text(card, "17030.poll.Level"));
	}

	@Test
	public void routeCard() throws Exception {
		Document card = parse(maps.getSvgCard(17040L));
		assertEquals("Route", text(card, "17040.name(1)"));
		assertEquals("17041", byId(card, "17041.dev(1)").getAttributeNS("satis", "logicalid"));
		assertEquals("Tx", text(card, "17041.name(1)"));
		assertEquals("Rx", text(card, "17042.name(1)"));
		// The carrier 17043 reaches the route card through logical 17046, and its transponder and
		// satellite come from its tree-2 parents.
		assertEquals("Норма", text(card, "17043.curstatus(1)"));
		assertEquals("TP", text(card, "17044.name(1)"));
		assertEquals("Sat", text(card, "17045.name(1)"));
	}

	@Test
	public void switchAndRouterCardsJoinTheirPortsAndModelCard() throws Exception {
		Document sw = parse(maps.getSvgCard(17050L));
		assertEquals("17051", byId(sw, "17051.dev").getAttributeNS("satis", "logicalid"));
		assertNotNull(byId(sw, "17052.dev"));
		// The switch with two ports gets a 300 by 130 view box, while the router with two ports
		// below gets 600 by 140.
		assertEquals("0 0 300 130", sw.getDocumentElement().getAttribute("viewBox"));
		assertEquals("Switch", text(sw, "17050.name"));

		Document router = parse(maps.getSvgCard(17055L));
		assertEquals("eth0", text(router, "17056.name"));
		// eth1 was inserted with severity 3, which shows as the class severity3 on its first rect.
		assertEquals("severity3", ((Element) byId(router, "17057.dev").getElementsByTagName("rect").item(0)).getAttribute("class"));
		assertEquals("0 0 600 140", router.getDocumentElement().getAttribute("viewBox"));
		assertEquals("Router", text(router, "17055.name"));
	}

	@Test
	public void serverCardListsItsServices() throws Exception {
		Document server = parse(maps.getSvgCard(17060L));
		assertEquals("Server", text(server, "17060.name"));
		assertEquals("Норма", text(server, "17060.curstatus"));
		assertEquals("http", text(server, "17061.name"));
		assertEquals("Model160", text(server, "17061.type"));
		// ftp, with model -1, shows type 'Undefined', while http, with model 160, shows Model160.
		assertEquals("Undefined", text(server, "17062.type"));
	}

	@Test
	public void duplexChannelCards() throws Exception {
		Document duplex = parse(maps.getSvgCard(17070L));
		assertEquals("Канал", text(duplex, "17070.name(1)"));
		assertEquals("Норма", text(duplex, "17070.curstatus(1)"));
		// Each route shows its own childSeverity column: 2 for 17071 and 0 for 17072.
		assertEquals("2", text(duplex, "17071.childseverity(1)"));
		assertEquals("0", text(duplex, "17072.childseverity(1)"));

		// 1029: the internet router's interfaces below the channel
		Document inet = parse(maps.getSvgCard(17075L));
		assertEquals("Inet", text(inet, "17075.name(1)"));
		// The interface 17078 sits under router 17077, and its ids carry no '(1)' suffix.
		assertEquals("if0", text(inet, "17078.name"));
		assertEquals("0 0 600 220", inet.getDocumentElement().getAttribute("viewBox"));
	}

	@Test
	public void deviceImages() throws Exception {
		Document dev = parse(maps.getSVGDeviceForLogical(17001L));
		assertEquals("17001", byId(dev, "17001.dev").getAttributeNS("satis", "logicalid"));
		assertEquals("Модем1", text(dev, "17001.name"));
		assertEquals("Model160", text(dev, "17001.type"));
		assertEquals("Teleport", text(dev, "17001.grouptype"));

		// no device.svg for a node without a model: defobject.svg with a name label below
		Document obj = parse(maps.getSVGDeviceForObject(17013L));
		assertEquals("Folder", text(obj, "17013.name"));
		// The name label sits 45 below the image.
		assertEquals("translate(0,45)", byId(obj, "17013.nameVisibility").getAttribute("transform"));

		Document type = parse(maps.getSVGDeviceForType(160, 1));
		// With model 160 and type 1, the image names the group Teleport.
		assertEquals("Model160", byId(type, "device").getAttributeNS("satis", "devicetype"));
		assertTrue(type.getDocumentElement().getTextContent().contains("Teleport"));
		Document model = parse(maps.getSVGDeviceForType(164));
		// With only the model, the text must hold Model164 twice and then Name, in that order;
		// (?s) lets '.' match across newlines.
		assertTrue(model.getDocumentElement().getTextContent().matches("(?s).*Model164.*Model164.*Name.*"));
	}

	@Test
	public void emptyMapIsTheDefaultMapTemplate() throws Exception {
		Document map = parse(maps.getEmtyDocument());
		// The empty document is 600 wide, the same as the default map's view box.
		assertEquals("600", map.getDocumentElement().getAttribute("width"));
		assertNotNull(byId(map, "textpathelement"));
	}

	@Test
	public void liveValuesFromTheControllerScaledByTheTemplate() throws Exception {
		// Stopped in finally even when an assertion fails.
		ControllerStandIn controller = new ControllerStandIn(0);
		try {
			TestServer.exec("insert ignore into objecttable(nodeID,name,model,type) values (17080,'C17080',2,2),(17081,'D17081',163,1)",
					"insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType) values (17080,17080,NULL,1),(17081,17081,17080,1)",
					"insert ignore into systemconf(id,name,value) values (17080,'Address','127.0.0.1'),(17081,'Address','127.0.0.1')");
			TestServer.update("insert ignore into systemconf(id,name,value) values (17080,'HTTPPort',?)", controller.getPort());
			// Loaded after its rows, so the storage sees the controller's address and port and its
			// device 17081.
			storage.updateVirtualObject(17080L, 1);
			// the device's values as the controller holds them, under the OIDs of Model163/defaultMain.xml
			String rows = "<data><row><col name=\"Name\">1.3.6.1.4.1.17.1</col><col name=\"NodeID\">17081</col><col name=\"Value\">12345</col></row>"
					+ "<row><col name=\"Name\">1.3.6.1.4.1.17.2</col><col name=\"NodeID\">17081</col><col name=\"Value\">4</col></row></data>";
			// Posts the rows URL-encoded as the form field 'xml', the way a controller update is
			// sent.
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + controller.getPort() + "/cgi-bin/update.pl?type=upd").openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(("xml=" + URLEncoder.encode(rows, "UTF-8")).getBytes(StandardCharsets.UTF_8));
			}
			assertEquals(200, c.getResponseCode());

			Hashtable<String, String> values = maps.getSvgRealParameter(new Vector<String>(Arrays.asList("17081.poll.Temp", "17081.poll.Level", "17081.poll.Gone")));
			// The template turns 12345 into 12.345 and 4 into 10, and an id with no value gives
			// 'n/a'.
			assertEquals("12.345", values.get("17081.poll.Temp"));
			assertEquals("10", values.get("17081.poll.Level"));
			assertEquals("n/a", values.get("17081.poll.Gone"));
		} finally {
			controller.stop();
		}
	}

	@Test
	public void refreshedSchemaMarksDeletedDevicesAndRenamesTheOthers() throws Exception {
		TestServer.exec("insert ignore into objecttable(nodeID,name,model,type) values (17090,'Хаб',160,1)");
		storage.updateVirtualObject(17090L, 1);
		// The saved schema calls 17090 'old' and marks it deleted, and marks 17099, which has no
		// object, as live.
		String schema = "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:satis=\"satis\">"
				+ "<g id=\"17090.dev\" satis:device=\"yes\"><text id=\"17090.name\">old</text><g id=\"17090.isDeleted\" visibility=\"visible\"/></g>"
				+ "<g id=\"17099.dev\" satis:device=\"yes\"><text id=\"17099.name\">Удалённый</text><g id=\"17099.isDeleted\" visibility=\"hidden\"/></g></svg>";
		SVGDocument bean = (SVGDocument) new InitialContext().lookup("SVGDocument");
		Document doc = parse(bean.getSVGDocument(schema, "root"));
		// The existing 17090 gets its stored name and its deleted mark hidden, while the missing
		// 17099 keeps its saved name and is marked deleted.
		assertEquals("Хаб", text(doc, "17090.name"));
		assertEquals("hidden", byId(doc, "17090.isDeleted").getAttribute("visibility"));
		assertEquals("visible", byId(doc, "17099.isDeleted").getAttribute("visibility"));
		assertEquals("Удалённый", text(doc, "17099.name"));
	}
}

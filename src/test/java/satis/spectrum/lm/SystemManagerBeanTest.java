/*
 * Checks SystemManager through its remote bean: tree reads and the type table first, then how
 * adding, moving and removing a carrier under transponder 16210 creates, moves and deletes its
 * section carriers. Class setup inserts the teleport, section, band and transponder rows, logs in
 * as root, and loads each object into the virtual storage and the XML configuration. The carrier
 * test reads the section carriers' 'bandid' rows directly from the database through bands(), so it
 * does not depend on the bean to report them.
 */
package satis.spectrum.lm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import javax.naming.InitialContext;

import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.clienttree.LogicalNodesConf;
import satis.server.ServerHelper;
import satis.spectrum.sm.CarrierBorderException;
import satis.spectrum.sm.SystemUtil;
import satis.xmlconf.Datas;
import satis.xmlconf.XMLSystemConf;

/**
 * Section carriers kept by SystemManager. Tree 1: teleport 16201 with the sections 16202 (bands
 * 16203: 999000-1001000, 16204: 1001000-1003000), 16205 (band 16206: 999500-1001500) and 16207
 * (band 16208: 999000-1001000), all of transponder 16210 (tree 2). Objects are logical ID + 100.
 */
public class SystemManagerBeanTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		TestServer.exec("insert ignore into objecttable(nodeID,name,model,type) values (16301,'T',1,1),(16302,'S1',40,40),(16303,'A',1012,1012),(16304,'A2',1012,1012),"
				+ "(16305,'S2',40,40),(16306,'C',1012,1012),(16307,'S3',40,40),(16308,'D',1012,1012),(16310,'Tr',23,23)",
				"insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType) values (16201,16301,NULL,1),(16202,16302,16201,1),(16203,16303,16202,1),(16204,16304,16202,1),"
				+ "(16205,16305,16201,1),(16206,16306,16205,1),(16207,16307,16201,1),(16208,16308,16207,1),(16210,16310,NULL,2)",
				"insert ignore into systemconf(id,name,value) values (16302,'tid','16210'),(16305,'tid','16210'),(16307,'tid','16210'),"
				+ "(16304,'minfr','1001000'),(16304,'maxfr','1003000'),(16306,'minfr','999500'),(16306,'maxfr','1001500')");
		// The bean calls and configuration reads below run as root.
		TestServer.loginRoot();
		for (long id : new long[] { 16301, 16302, 16303, 16304, 16305, 16306, 16307, 16308, 16310 }) {
			// Each of the nine objects is loaded into the storage and has its configuration read,
			// in the same loop.
			ServerHelper.getVirtualStorage().updateVirtualObject(id, 1);
			((XMLSystemConf) new InitialContext().lookup("XMLSystemConf")).getConf(id);
		}
	}

	/**
	 * Looks the bean up again on each call instead of keeping a reference.
	 */
	static SystemManager manager() throws Exception {
		return (SystemManager) new InitialContext().lookup("SystemManagerRemote");
	}

	/** The bandid values of the carrier's section carriers, sorted. */
	static String bands(Long carrier) throws Exception {
		// Joins the carrier's children to their 'bandid' rows. group_concat returns one
		// comma-separated string ordered by value, or null when the carrier has no section
		// carriers, which the removal check relies on.
		return TestServer.query("select group_concat(s.value order by s.value) from systemconf s, logicalnodes l where l.ParentID=?"
				+ " and s.id=l.NodeID and s.name='bandid'", carrier);
	}

	@Test
	public void treeReadsAndTypes() throws Exception {
		// Object 16303 has the single logical 16203, and section 16202 has two children, bands
		// 16203 and 16204.
		assertEquals(Arrays.asList(16203L), manager().getLogicalByObject(16303L, -1));
		assertEquals(2, manager().getNodesDownLevel(16202L).size());
		assertEquals("Band", manager().getAllTypes().get(1012).getName());
	}

	@Test
	public void sectionCarriersFollowTheCarrier() throws Exception {
		SystemManager m = manager();
		LogicalNodesConf node = new LogicalNodesConf();
		node.setName("Car");
		node.setType(SystemUtil.CARRIER);
		node.setSystemType(SystemUtil.CARRIER);
		node.setParent(16210L);
		try {
			// addNode must throw, yet the carrier is still stored, because the query below finds
			// it under 16210.
			m.addNode(node, m.getDefaultParameters(SystemUtil.CARRIER));
			fail();
		} catch (CarrierBorderException exc) {
			assertEquals(CarrierBorderException.BANDS, exc.getType());
			// Band 16206 spans 999500-1001500, so the carrier's range 999078.4-1000921.6 overlaps
			// it without lying inside it (999078.4 < 999500).
			assertEquals(Collections.singleton(16206L), exc.getObjects());
		}
		// The new carrier is the only child of 16210, so this returns its logical ID.
		Long carrier = Long.valueOf(TestServer.query("select LogicalID from logicalnodes where ParentID=16210"));
		// one section carrier in each section whose band holds 999078.4-1000921.6
		assertEquals("16203,16208", bands(carrier));

		// moved to 1001078.4-1002921.6: into band 16204 of section 16202, out of section 16207
		node = m.getNode(carrier);
		Datas datas = m.getParameters(node.getObjectID());
		HashMap<String, String> p = new HashMap<String, String>();
		// The range is the centre ± 921.6. The earlier centre 1000000 gave 999078.4-1000921.6, and
		// 1002000 gives 1001078.4-1002921.6.
		p.put("rxfrequency", "1002000");
		SystemUtil.setParameters(datas, p);
		try {
			// Band 16206 still overlaps the low end of the new range, since 1001078.4 < 1001500,
			// so the save throws again.
			m.saveNode(node, datas);
			fail();
		} catch (CarrierBorderException exc) {
			assertEquals(new HashSet<Long>(Arrays.asList(16206L)), exc.getObjects());
		}
		// Band 16204 (1001000-1003000) holds the new range, while 16203 and 16208 end at 1001000,
		// below its start.
		assertEquals("16204", bands(carrier));

		// Gives band 16204 a noise point and a stored spectrum, so the removal can be seen to
		// clear them.
		TestServer.exec("insert into noisepoints(BandID,Freq,Sign) values (16204,1,1)", "insert into lastspectrum_blb(bandid,time) values (16204,1)");
		// Removing band 16204 with true deletes its section carrier, after which bands() returns
		// null, and clears its noise and spectrum rows.
		m.remove(16204L, true);
		assertNull(bands(carrier));
		assertNull(TestServer.query("select bandid from noisepoints where bandid=16204"));
		assertNull(TestServer.query("select bandid from lastspectrum_blb where bandid=16204"));
		// The object of the other band, 16203, must survive the removal.
		assertNotNull(TestServer.query("select nodeID from objecttable where nodeID=16303"));
	}
}

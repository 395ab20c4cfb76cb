/*
 * Tests the spectrum path end to end. A band spectrum posted to SpectrumServlet over HTTP is
 * analysed into stored spectra, band and section-carrier parameters, polling values, and a
 * SpectrumEvent on the root topic. The SpectrumManager, SCbyDeviceSetter and SCPDController beans
 * are then checked against those rows. Class setup inserts both trees, logs in as root, loads
 * every object into the virtual storage and the XML configuration, and opens a topic consumer. The
 * one posted spectrum is shared through analyse(), which each test that reads its results calls
 * first and which posts at most once after a success.
 */
package satis.spectrum.sm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.messaging.Message;
import satis.messaging.ObjectMessage;
import satis.server.ServerHelper;
import satis.xmlconf.XMLSystemConf;

/**
 * Spectrum analysis on a teleport 16001 / section 16002 / band 16003 (tree 1) and a transponder
 * 16010 / carrier 16011 / section carriers 16012 (active) and 16013 (not active) (tree 2); the
 * objects are 16101.. (logical ID + 100). The band is measured by the analyser 16150.
 */
public class SpectrumTest {

	/** A consumer of topic/root, where the spectrum events of the root group go. */
	static int consumer;
	/**
	 * Read and set only inside the synchronized analyse(). It becomes true only after the analysis
	 * shows in the database, so a failed wait lets a later test post again.
	 */
	static boolean analysed;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		TestServer.exec("insert ignore into objecttable(nodeID,name,model,type) values (16101,'Teleport',1,1),(16102,'Section',40,40),(16103,'Band',1012,1012),"
				+ "(16110,'Transponder',23,23),(16111,'Carrier',25,25),(16112,'SC1',79,75),(16113,'SC2',79,75)",
				"insert ignore into objecttable(nodeID,name,model,type,active) values (16114,'SC3',79,75,1)",
				"insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType) values (16001,16101,NULL,1),(16002,16102,16001,1),(16003,16103,16002,1),"
				+ "(16010,16110,NULL,2),(16011,16111,16010,2),(16012,16112,16011,2),(16013,16113,16011,2),(16014,16114,NULL,2)",
				"insert ignore into systemconf(id,name,value) values (16102,'tid','16010'),(16103,'said','16150'),"
				+ "(16112,'bandid','16003'),(16113,'bandid','16003'),(16113,'Active','1'),(16114,'Active','1')",
				"insert ignore into lastcarriers(id,time,num,numok,signalnoisestatus) values (16113,1,1,1,3)");
		TestServer.loginRoot();
		for (long id : new long[] { 16101, 16102, 16103, 16110, 16111, 16112, 16113, 16114 }) {
			ServerHelper.getVirtualStorage().updateVirtualObject(id, 1);
			((XMLSystemConf) new InitialContext().lookup("XMLSystemConf")).getConf(id);
		}
		// Opened in setup, before anything is posted, so the SpectrumEvent of the analysis is
		// already queued when the test reads it.
		consumer = ServerHelper.getMessageManager().addConsumer("topic/root", "root");
	}

	/** Little-endian int32 thousandths of dB. */
	static byte[] body(int... values) {
		// Four bytes per value, low byte first: 1 becomes 01 00 00 00, and a negative value such
		// as -60000 keeps its two's-complement sign bits in the high bytes.
		byte[] b = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++)
			for (int k = 0; k < 4; k++)
				b[i * 4 + k] = (byte) (values[i] >> (8 * k));
		return b;
	}

	static String http(String query, byte[] body) throws Exception {
		// The query string carries the band, time, frequency range and point format, and the body
		// carries the samples.
		HttpURLConnection c = (HttpURLConnection) new URL(TestServer.HTTP + "/SpectrumServlet?" + query).openConnection();
		// A null body sends no request body, as the stat=1 call does.
		if (body != null) {
			c.setDoOutput(true);
			// Declares the exact body length up front, so the body is sent with that
			// Content-Length rather than chunked.
			c.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		try (InputStream in = c.getInputStream()) {
			// Replies are decoded as windows-1251 and trimmed, so a trailing newline does not
			// upset the equality checks.
			return new String(in.readAllBytes(), "windows-1251").trim();
		}
	}

	/**
	 * Retries every 100 ms up to 100 times, about ten seconds, because the analysis results may
	 * appear after the servlet has replied. On timeout it returns null, which the callers'
	 * assertNotNull turns into a failure.
	 */
	static String poll(String sql) throws Exception {
		for (int i = 0; i < 100; i++) {
			String v = TestServer.query(sql);
			if (v != null)
				return v;
			Thread.sleep(100);
		}
		return null;
	}

	/** Posts one spectrum of band 16103 (5 points, 999000..1001000 kHz) and waits for its analysis. */
	static synchronized void analyse() throws Exception {
		if (analysed)
			return;
		// Five points across 999000..1001000 lie 500 apart, and the samples -60000..-50000 are
		// -60..-50 dB in thousandths.
		assertEquals("OK", http("bandid=16103&time=1700000000&minf=999000&maxf=1001000&points=5&bits=32",
				body(-60000, -55000, -50000, -55000, -60000)));
		// the band's parameters are written last but for the topic message
		assertNotNull(poll("select value from systemconf where id=16103 and name='lasttime' and value='1700000000000'"));
		analysed = true;
	}

	@Test
	public void acceptsAndAnalysesASpectrum() throws Exception {
		analyse();
		// The spectrum tables are keyed by the band's logical ID 16003, while the servlet was
		// given its object ID 16103.
		assertEquals("1700000000000", TestServer.query("select time from lastspectrum_blb where bandid=16003 and acttime=0"));
		// For 5 points, the last spectrum takes 160 bytes (32 per point) and the average 80 (16
		// per point).
		assertEquals("160", TestServer.query("select length(data) from lastspectrum_blb where bandid=16003"));
		assertEquals("80", TestServer.query("select length(data) from avgsign_blb where bandid=16003"));
		assertEquals("1700000000000", TestServer.query("select value from systemconf where id=16103 and name='lasttime'"));
		// no earlier noise curve, so no noise shift
		assertNotNull(poll("select value from systemconf where id=16103 and name='deltanoiselevel' and value='0.0'"));
		// The section carrier's lastcarriers time stays in seconds, while its lasttime parameter
		// is in milliseconds.
		assertEquals("1700000000", TestServer.query("select time from lastcarriers where id=16112"));
		assertEquals("1700000000000", TestServer.query("select value from systemconf where id=16112 and name='lasttime'"));
		String signalNoise = TestServer.query("select lastPoll from pollingparam where parentID=16112 and name='signal-noise'");
		// Only checks that the value parses as a number; a NumberFormatException fails the test.
		Double.valueOf(signalNoise);
		assertEquals(signalNoise, TestServer.query("select d.value from polldata d, pollingparam p where d.id=p.nodeID and p.parentID=16112 and p.name='signal-noise'"));
		// the inactive section carrier's statuses are cleared
		assertEquals("0", TestServer.query("select signalnoisestatus from lastcarriers where id=16113"));
		SpectrumEvent evt = null;
		// Makes up to ten reads of 500 ms each and keeps a SpectrumEvent found among any other
		// messages. If none arrives, evt stays null and the next line fails.
		for (int i = 0; i < 10 && evt == null; i++)
			for (Message m : ServerHelper.getMessageManager().getMessage(consumer, 500))
				if (((ObjectMessage) m).getObject() instanceof SpectrumEvent)
					evt = (SpectrumEvent) ((ObjectMessage) m).getObject();
		// The event carries the analyser named by the band's 'said' row and the spectrum time in
		// milliseconds.
		assertEquals(Long.valueOf(16150), evt.getSAID());
		assertEquals(1700000000000L, evt.getTime());

		// The declared points=4 does not match the five values in the body, and the reply reports
		// both counts.
		assertTrue(http("bandid=16103&time=1700000001&minf=999000&maxf=1001000&points=4", body(1, 2, 3, 4, 5)).startsWith("Received wrong number of points: count = 5, must be 4"));
		// The sum of the values 1, 2 and 3 is 6, not the declared checkSum of 7.
		assertEquals("Invalid check sum. Sum=6, must be 7.\nData can't be parsed", http("bandid=16999&time=1700000001&minf=999000&maxf=1001000&checkSum=7", body(1, 2, 3)));
		// A request without maxf is refused.
		assertEquals("Null max freq\nData can't be parsed", http("bandid=16103&time=1700000002&minf=999000&points=5&bits=32", body(1, 2, 3, 4, 5)));
		// stat=1 with no body returns connection statistics.
		assertTrue(http("stat=1", null).contains("Connection count = "));
	}

	@Test
	public void sectionCarriersOfADeviceGetAParameter() throws Exception {
		// The band of section carriers 16012 and 16013 names analyser 16150 in its 'said' row, so
		// set reaches both. finished is checked before last is read.
		SCbyDeviceSetter setter = (SCbyDeviceSetter) new InitialContext().lookup("SCbyDeviceSetterRemote");
		setter.set(16150L, "hindrActive", "0");
		assertTrue(setter.finished());
		ArrayList<Long> done = setter.last();
		// Sorted so the comparison does not depend on the order in which last returns the IDs.
		done.sort(null);
		assertEquals(Arrays.asList(16012L, 16013L), done);
		assertEquals("0", TestServer.query("select value from systemconf where id=16112 and name='hindrActive'"));
	}

	@Test
	public void pollDataIsReadOnce() throws Exception {
		// Gives 16113 a known reading and time so that read can be compared with them.
		TestServer.exec("update pollingparam set time=1700000005000, lastPoll='12.3' where parentID=16113 and name='signal-noise'");
		SCPDController controller = (SCPDController) new InitialContext().lookup("SCPDControllerRemote");
		// set chooses which section carriers to watch. After the first read, a second read with no
		// new poll returns nothing.
		controller.set(new ArrayList<Long>(Arrays.asList(16113L)));
		HashMap<Long, SectionCarrierPollData> data = controller.read();
		// The lastPoll text '12.3' comes back as the signal level, and the row's time as the data
		// time.
		assertEquals(12.3, data.get(16113L).getSignalLevel(), 0);
		assertEquals(1700000005000L, data.get(16113L).getTime());
		assertTrue(controller.read().isEmpty());
	}

	static SpectrumManager manager() throws Exception {
		return (SpectrumManager) new InitialContext().lookup("SpectrumManagerRemote");
	}

	@Test
	public void spectrumManagerReadsBack() throws Exception {
		analyse();
		SpectrumManager m = manager();
		// The band's transponder comes from its section's 'tid' row, 16010.
		Band band = m.getSectionBands(16002L, true).get(0);
		assertEquals(Long.valueOf(16003), band.getBandID());
		assertEquals(Long.valueOf(16010), band.getTransponderID());
		assertEquals(999000, band.getMinFr(), 0);
		band = m.getBand(16002L, 16003L, true);
		band.getCarriers().sort(null);
		// Both section carriers of the band are listed, including 16113.
		assertEquals(Arrays.asList(16112L, 16113L), band.getCarriers());

		// The last spectrum arrives compressed and serialized, so it is decompressed and then
		// deserialized into its container, which holds all 5 points.
		SpectrumDataContainer last = (SpectrumDataContainer) SystemUtil.getObject(SystemUtil.decompress(m.getLastSpectrumForBand(16003L)));
		assertEquals(1700000000000L, last.getTime());
		assertEquals(5, last.getSign().length);
		// Results are keyed by section, each with a list of spectra.
		assertEquals(1700000000000L, m.getLastSpectrumForTransponder(16010L, false).get(16002L).get(0).getTime());

		assertEquals(1000000, m.getCarrier(16011L).getRxFrequency(), 0);
		SectionCarrier sc = m.getSectionCarriers(new ArrayList<Long>(Arrays.asList(16012L))).get(0);
		assertEquals(Long.valueOf(16003), sc.getBandID());
		assertEquals(Long.valueOf(16011), sc.getCarrier().getLogicalID());
		assertEquals(Long.valueOf(16011), m.getCarriers(16003L).get(0).getLogicalID());
		// Polling data values are strings, and time is in seconds here.
		assertEquals("1700000000", m.getCarrierPollingData(16112L).get("time"));
		assertEquals(1012, m.getBandsDevices().get(1012).get(1025).getBandType());
	}

	@Test
	public void switchingASectionCarrierSwitchesItsObject() throws Exception {
		SectionCarrier sc = new SectionCarrier();
		sc.setNodeID(16114L);
		sc.setBandID(16004L);
		sc.setActive(true);
		// Moves section carrier 16114, inserted with active=1, to band 16004 as active.
		manager().updateSectionCarriers(new ArrayList<SectionCarrier>(Arrays.asList(sc)));
		assertEquals("16004", TestServer.query("select value from systemconf where id=16114 and name='bandid'"));
		// Polled because the object's active flag may change only after the call returns.
		assertNotNull(poll("select nodeID from objecttable where nodeID=16114 and active=0"));
	}

	@Test
	public void faultSpectrumIsReadBack() throws Exception {
		ArrayList<Region> regions = new ArrayList<Region>();
		regions.add(new Region(999500, 1000500));
		Noise noise = new Noise(0, new double[] { 1, 2, 3, 4 });
		try (Connection c = ((DataSource) new InitialContext().lookup("java:/MonitoringDS")).getConnection()) {
			// Stores a fault spectrum directly through the mediator, with a time of 1700000009000
			// ms. The bean then reads it back by transponder and that time.
			DBMediatorAbstract.getInstance().saveFaultSpectrum(c, 16010L, 16002L, 16003L, 1700000009000.0, 999000, 1001000, noise, new byte[] { 1 }, new byte[] { 2 }, regions);
		}
		CompressedSpectrum f = manager().getFaultSpectrum(16010L, 1700000009000L);
		assertEquals(Long.valueOf(16003), f.getBandID());
		assertArrayEquals(new byte[] { 1 }, f.getSpectrum());
		// Coefficient index 3 is the fourth, which is 4.
		assertEquals(4, f.getNoise().getKoef(3), 0);
		assertEquals(999500, f.getRegions().get(0).getMinFr(), 0);
	}

	@Test
	public void noisePoints() throws Exception {
		SpectrumManager m = manager();
		m.addNoisePoints(16900L, new double[] { 1000, 2000, 3000 }, new double[] { -10, -20, -30 });
		m.setNoisePoints(16900L, new double[] { 2000 }, new double[] { -25 });
		// Removing 2990 drops the point at 3000, so removal matches a nearby frequency rather than
		// only an exact one. Setting 2000 had already replaced -20 with -25.
		m.removeNoisePoints(16900L, new double[] { 2990 });
		double[][] points = m.getNoisePoints(16900L);
		assertArrayEquals(new double[] { 1000, 2000 }, points[0], 0);
		assertArrayEquals(new double[] { -10, -25 }, points[1], 0);
	}

	@Test
	public void masksAreSavedAndReadBack() throws Exception {
		analyse();
		SpectrumManager m = manager();
		HashMap<String, Object> mask = new HashMap<String, Object>();
		mask.put("freq", new double[] { 1, 2 });
		mask.put("sign", new double[] { -3, -4 });
		HashMap<Long, HashMap<String, Object>> masks = new HashMap<Long, HashMap<String, Object>>();
		masks.put(16901L, mask);
		m.saveMask(masks);
		// Reading at the saved frequencies 1 and 2 returns the saved levels.
		assertArrayEquals(new double[] { -3, -4 }, readMask(16901L, new double[] { 1, 2 }), 0);

		// the band's last spectrum becomes its manual mask, relative to the noise
		m.saveMask(16003L, 16150L, new Noise(0, new double[] { 5, 0, 0, 0 }), 0, 0);
		SpectrumDataContainer last = (SpectrumDataContainer) SystemUtil.getObject(SystemUtil.decompress(m.getLastSpectrumForBand(16003L)));
		double[] relative = last.getSign().clone();
		for (int i = 0; i < relative.length; i++)
			relative[i] -= 5;
		// Read at the five spectrum frequencies, 500 apart.
		assertArrayEquals(relative, readMask(16003L, new double[] { 999000, 999500, 1000000, 1000500, 1001000 }), 1e-9);
	}

	/** The manual mask as SpectrumServlet reads it. */
	static double[] readMask(Long bandID, double[] freq) throws Exception {
		try (Connection c = ((DataSource) new InitialContext().lookup("java:/MonitoringDS")).getConnection(); Statement st = c.createStatement()) {
			return DBMediatorAbstract.getInstance().getMask(st, false, bandID, freq);
		}
	}
}

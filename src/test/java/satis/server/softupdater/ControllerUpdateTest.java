/*
 * Exercises the controller software updater bean. It lists the devices with their teleport and
 * current version. It uploads, lists and deletes update packages in the tool directories and
 * rejects other directories. It runs the update scripts and stops them. The first three tests
 * share one ControllerUpdater looked up after a root login. Progress is polled with getState, and
 * each call returns the lines written since the previous call. The last test runs a
 * ShellUpdateProcess directly on a command that writes a lot to its error output.
 */
package satis.server.softupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;

import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.server.ServerHelper;

/**
 * The software update of the controllers 14101 (no teleport, no version) and 14102 (under the
 * teleport 14100, version 2.5) and the M200 14110 under the same teleport, with the update tools
 * of stubs/scripts in /home/admin/cupd and /home/admin/m200.
 */
public class ControllerUpdateTest {

	static ControllerUpdater updater;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// 14101 gets no logicalnodes row, so it has no teleport. 14102 and 14110 are children of
		// 14100, which is their teleport.
		TestServer.exec("insert ignore into objecttable(nodeID,name,model,type) values (14100,'Teleport',1,1),(14101,'C1',2,2),(14102,'C2',2,2),(14110,'M',108,108)",
				"insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType) values (14100,14100,NULL,1),(14102,14102,14100,1),(14110,14110,14100,1)",
				"insert ignore into systemconf(id,name,value) values (14101,'Address','127.0.0.1'),(14101,'HTTPPort','1'),(14102,'Address','127.0.0.1'),(14102,'HTTPPort','2'),"
						+ "(14110,'Address','127.0.0.110'),(14110,'Version','smp3')",
				"insert ignore into pollingparam(nodeID,parentID,name,type,lastPoll) values (14103,14102,'Version',5,'2.5')");
		ServerHelper.getVirtualStorage().updateVirtualObject(14100L, 1);
		TestServer.loginRoot();
		updater = (ControllerUpdater) new InitialContext().lookup("ControllerUpdaterRemote");
	}

	static String describe(Controller c) {
		// A controller outside any teleport shows as "null 0 null", as the listing for C1 asserts.
		return c.getControllerSocket() + " " + c.getTeleportName() + " " + c.getTeleportId() + " " + c.getCurrentVersion();
	}

	@Test
	public void listsTheDevicesToUpdate() throws Exception {
		List<String> found = new ArrayList<String>();
		for (Controller c : updater.getControllerInfo())
			if (c.getControllerId() > 14100 && c.getControllerId() < 14110)
				found.add(c.getControllerName() + " " + describe(c));
		assertEquals(Arrays.asList("C1 127.0.0.1:1 null 0 null", "C2 127.0.0.1:2 Teleport 14100 2.5"), found);

		for (M200Device m : updater.getM200Info())
			if (m.getIdM200() == 14110)
				found.add(m.getM200Name() + " " + m.getAddress() + " " + m.getTeleportName() + " " + m.getIdTeleport() + " " + m.getCurrentVersion());
		// Index 2, because found already holds the two controllers.
		assertEquals("M 127.0.0.110 Teleport 14100 smp3", found.get(2));
	}

	@Test
	public void keepsThePackages() throws Exception {
		// Answers 1 when the file lands in a known tool directory, 0 for a missing directory below
		// one, and -1 for a directory outside them, as the asserts show. The -1 case writes
		// nothing.
		assertEquals(1, updater.uploadFile(new byte[] { 1 }, "/home/admin/cupd", "controller-14.2.tar.bz2"));
		assertEquals(1, updater.uploadFile(new byte[] { 1 }, "/home/admin/m200", "smp14.bn1"));
		assertEquals(0, updater.uploadFile(new byte[] { 1 }, "/home/admin/cupd/none", "controller-14.3.tar.bz2"));
		assertEquals(-1, updater.uploadFile(new byte[] { 1 }, "/tmp", "controller-14.4.tar.bz2"));
		assertFalse(new File("/tmp/controller-14.4.tar.bz2").exists());
		// Mode 1 lists version numbers, such as "14.2" from controller-14.2.tar.bz2. Mode 0 lists
		// the file names.
		assertTrue(updater.getAllVersions(1, "controller").contains("14.2"));
		assertTrue(updater.getAllVersions(0, "controller").contains("controller-14.2.tar.bz2"));
		assertTrue(updater.getAllVersions(0, "m200").contains("smp14.bn1"));

		updater.deleteFile("/home/admin/cupd/controller-14.2.tar.bz2");
		updater.deleteFile("/home/admin/m200/smp14.bn1");
		assertFalse(updater.getAllVersions(0, "controller").contains("controller-14.2.tar.bz2"));
		assertFalse(updater.getAllVersions(0, "m200").contains("smp14.bn1"));
		// A file with the same name prefix but outside the tool directories. deleteFile leaves it
		// in place, so the test's own delete still returns true.
		File other = File.createTempFile("controller-", ".txt");
		updater.deleteFile(other.getPath());
		assertTrue(other.delete());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void runsTheUpdateScripts() throws Exception {
		updater.startUpdateDevice(14102, "controller", "127.0.0.1", "14.2");
		List<String> lines = new ArrayList<String>();
		Map<String, Object> state = null;
		// Polls up to 100 times at 100 ms until the line "The end" has been collected.
		for (int i = 0; i < 100 && !lines.contains("The end"); i++) {
			state = updater.getState(14102);
			lines.addAll((List<String>) state.get("state"));
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList("Updating 127.0.0.1 with controller-14.2.tar.bz2", "Step 1 of 3", "Step 2 of 3", "Step 3 of 3",
				"Controller 127.0.0.1 updated with controller-14.2.tar.bz2", "The end"), lines);
		// After the script ends, the state answers "Updating stopped" instead of new lines.
		assertEquals(Arrays.asList("Updating stopped"), updater.getState(14102).get("state"));

		updater.startUpdateDevice(14110, "m200", "127.0.0.110", "smp3");
		// getDeviceInProgress lists the ids of running updates of that device kind as Longs.
		assertEquals(Arrays.asList(14110L), updater.getDeviceInProgress("m200"));
		updater.stopUpdateDevice(14110);
		assertTrue(updater.getDeviceInProgress("m200").isEmpty());
		assertEquals(Arrays.asList("Updating stopped"), updater.getState(14110).get("state"));
	}

	/**
	 * The 10 s timeout fails the test if the process never reaches "The end".
	 */
	@Test(timeout = 10000)
	public void aToolThatWritesMuchToItsErrorOutputEnds() throws Exception {
		// One million zero bytes go to the error output before Done is printed. Only Done and "The
		// end" are expected among the state lines.
		ShellUpdateProcess process = new ShellUpdateProcess(14120, "controller", "/home/admin/cupd",
				new String[] { "sh", "-c", "head -c 1000000 /dev/zero >&2; echo Done" });
		process.start();
		List<String> lines = new ArrayList<String>();
		while (!lines.contains("The end")) {
			lines.addAll(process.getState());
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList("Done", "The end"), lines);
	}
}

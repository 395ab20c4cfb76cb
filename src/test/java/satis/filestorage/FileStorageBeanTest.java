/*
 * Checks FileStorage paths of the form server:/… against the files they produce under a temporary
 * base folder. Root works in the base itself, while a user of group i15fg is confined to
 * base/groups/i15fg. Setup creates the base, points the filestorage property at it, and adds the
 * group and user both as database rows and to the server's virtual storage.
 */
package satis.filestorage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import javax.naming.InitialContext;

import org.jboss.Main;
import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.server.ServerHelper;

/**
 * FileStorage under a base given by -Dfilestorage (a new folder), for root (the base) and for the
 * user i15fs of the group i15fg (base/groups/i15fg).
 */
public class FileStorageBeanTest {

	static File base;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// A new temporary folder is made per run, so files left by earlier runs can't sway the
		// existence checks.
		base = Files.createTempDirectory("filestorage").toFile();
		System.setProperty("filestorage", base.getPath());
		TestServer.exec("insert ignore into grouptable(groupName) values ('i15fg')",
				"insert ignore into usertable(username,groupname,password,alias,role) values ('i15fs','i15fg','p15','F','operator')");
		// The group and user are registered with the virtual storage as well as inserted as rows.
		ServerHelper.getVirtualStorage().addGroup("i15fg");
		ServerHelper.getVirtualStorage().addUser("i15fs", "i15fg");
	}

	@Test
	public void rootWorksInTheBase() throws Exception {
		// Calls run as root, whose server:/ is the base itself.
		TestServer.loginRoot();
		// Root looks up the bean as FileStorage and the group user as FileStorageRemote. Both are
		// used through FileStorageRemote.
		FileStorageRemote storage = (FileStorageRemote) new InitialContext().lookup("FileStorage");
		assertTrue(storage.mkdir("server:/docs"));
		FileDescr docs = null;
		// The listing gives full paths, so the new folder is found as 'server:/docs'. If it were
		// missing, docs would stay null and the next line would throw.
		for (FileDescr f : storage.listFiles("server:/"))
			if (f.path.equals("server:/docs"))
				docs = f;
		assertTrue(docs.isDir);
		// Each operation is also checked on disk: rename moves base/docs to base/papers, and
		// delete removes it.
		assertTrue(storage.rename("server:/docs", "server:/papers"));
		assertTrue(new File(base, "papers").isDirectory());
		assertTrue(storage.delete("server:/papers"));
		assertFalse(new File(base, "papers").exists());
	}

	@Test
	public void aGroupWorksInItsFolderAndCannotLeaveIt() throws Exception {
		// Logs in as the group's user, whose server:/ maps to base/groups/i15fg.
		Main.login("i15fs", "p15");
		FileStorageRemote storage = (FileStorageRemote) new InitialContext().lookup("FileStorageRemote");
		assertTrue(storage.mkdir("server:/mine"));
		assertTrue(new File(base, "groups/i15fg/mine").isDirectory());
		try {
			// Two parent steps from the group folder would reach the base. The call must throw and
			// must create nothing there.
			storage.mkdir("server:/../../escaped");
			fail();
		} catch (RuntimeException e) {
			assertFalse(new File(base, "escaped").exists());
		}
	}
}

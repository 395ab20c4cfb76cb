/*
 * Seeds a net with one child, loads the net into virtual storage and looks up the security bean
 * once. The tests check that group, user, visibility and group-settings changes show up in the
 * bean, the virtual storage, the message topics and the tables. They also check that a non-root
 * admin is refused.
 */
package securityconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import javax.ejb.EJBAccessException;
import javax.naming.InitialContext;
import javax.security.auth.login.LoginException;

import org.jboss.Main;
import org.jboss.TestServer;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.mail.GroupSettings;
import satis.server.ServerHelper;

/**
 * Groups, users, visibility and group settings as root, on the net 13001 with the child 13002.
 */
public class SecurityConfBeanTest {

	static SecurityConf conf;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		TestServer.exec("insert ignore into objecttable(nodeID,name,model,type) values (13001,'Net',1,1),(13002,'C',2,2)",
				"insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType) values (13001,13001,NULL,1),(13002,13002,13001,1)");
		ServerHelper.getVirtualStorage().updateVirtualObject(13001L, 1);
		conf = (SecurityConf) new InitialContext().lookup("SecurityConfRemote");
	}

	@Before
	public void login() throws Exception {
		TestServer.loginRoot();
	}

	@Test
	public void groupsComeAndGo() throws Exception {
		conf.addGroup("ops13");
		assertTrue(conf.getGroups().contains("ops13"));
		assertTrue(ServerHelper.getVirtualStorage().allGrous().contains("ops13"));
		// Topic names are newline-separated. The trailing newline stops "ops13" from matching a
		// longer name such as "topic/ops130".
		assertTrue(ServerHelper.getMessageManager().getTopicsName().contains("topic/ops13\n"));
		// The group gets a role row and a document row, so deleteGroup has to remove both; the
		// summed count below must be 0.
		conf.addLogicalToGroup(new Vector<Long>(Arrays.asList(13002L)), "ops13");
		TestServer.exec("insert into objectdocumentgroup(objectID,groupName,name,type) values (13002,'ops13','d','t')");
		conf.deleteGroup("ops13");
		assertEquals("0", TestServer.query("select (select count(*) from objectroles where groupName='ops13')"
				+ " + (select count(*) from objectdocumentgroup where groupName='ops13')"));
		assertFalse(conf.getGroups().contains("ops13"));
		assertFalse(ServerHelper.getVirtualStorage().allGrous().contains("ops13"));
		assertFalse(ServerHelper.getMessageManager().getTopicsName().contains("topic/ops13\n"));
	}

	@Test
	public void usersAreManaged() throws Exception {
		conf.addGroup("users13");
		conf.addUser("u13", "old", "operator", "root", "U");
		// updateUser moves u13 into users13, which getUserInfo reports later.
		conf.updateUser("u13", "old", "admin", "users13", "U2");
		conf.changePassword("u13", "new");
		// Only the new password may work. fail() fails the test if the old one is still accepted.
		Main.login("u13", "new");
		try {
			Main.login("u13", "old");
			fail();
		} catch (LoginException e) {
		}
		// Logging in as u13 switched the session, so root is restored before the next bean calls.
		TestServer.loginRoot();
		conf.changeRole("u13", "user");
		conf.changeAlias("u13", "U3");
		Properties info = conf.getUserInfo("u13");
		assertEquals(Arrays.asList("u13", "users13", "user", "U3"),
				Arrays.asList(info.get("userName"), info.get("userGroup"), info.get("userRole"), info.get("alias")));
		assertEquals(Arrays.asList("u13"), conf.getUserForGroup("users13"));
		conf.changeGroup("u13", "root");
		// A group change must also reach virtual storage.
		assertEquals("root", ServerHelper.getVirtualStorage().getGroup("u13"));
		conf.deleteUser("u13");
		assertNull(conf.getUserInfo("u13"));
	}

	@Test
	public void visibilityFollowsTheGroup() throws Exception {
		conf.addGroup("see13");
		conf.addLogicalToGroup(new Vector<Long>(Arrays.asList(13002L)), "see13");
		assertTrue(conf.getSystemIDForGroup("see13").contains(13002L));
		// Here logical and object ids are both 13002, and the 1 matches the seeded treeType.
		assertTrue(conf.getLogicalIDForGroup("see13", 1).contains(13002L));
		// The removal takes the group first and the ids second, the reverse of addLogicalToGroup.
		conf.RemoveLogicalFromGroup("see13", new Vector<Long>(Arrays.asList(13002L)));
		assertFalse(conf.getSystemIDForGroup("see13").contains(13002L));
	}

	@Test
	public void groupSettingsRoundTrip() throws Exception {
		conf.addGroup("mail13");
		// Starts from the stored settings of a new group, edits them and saves the whole object.
		GroupSettings s = conf.getGroupSettings("mail13");
		s.setSendEmail(true);
		s.setSeverities(Arrays.asList(3, 4));
		GroupSettings.UserMail mail = new GroupSettings.UserMail();
		mail.mail = "ops@localhost";
		mail.active = true;
		s.getMails().add(mail);
		GroupSettings.UserSms sms = new GroupSettings.UserSms();
		// active is never set on the sms, and sendSms is never set; both come back false.
		sms.sms = "100";
		s.getSmses().add(sms);
		conf.saveGroupSettings(s);
		GroupSettings back = conf.getGroupSettings("mail13");
		assertTrue(back.isSendEmail());
		assertFalse(back.isSendSms());
		assertEquals(Arrays.asList(3, 4), back.getSeveritys());
		assertEquals("ops@localhost", back.getMails().get(0).mail);
		assertTrue(back.getMails().get(0).active);
		assertEquals("100", back.getSmses().get(0).sms);
		assertFalse(back.getSmses().get(0).active);
	}

	@Test
	public void onlyRootManagesSecurity() throws Exception {
		// admin13 is in the root group with role admin, and the bean must still refuse it.
		TestServer.exec("insert ignore into usertable(username,groupname,password,alias,role) values ('admin13','root','a','A','admin')");
		Main.login("admin13", "a");
		try {
			conf.getGroups();
			fail();
		} catch (EJBAccessException e) {
		}
	}
}

package satis.faultmanagement;

import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Vector;

import javax.ejb.EJBAccessException;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.jboss.Main;
import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.clientfe.ClientFaultAPI;

public class ClientFaultAPIBeanTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		DataSource ds = (DataSource) new InitialContext().lookup("java:/MonitoringDS");
		try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
			st.executeUpdate("insert ignore into usertable(username,groupname,password,alias,role) values ('viewer','root','v','Viewer','user')");
		}
	}

	@Test
	public void onlyAllowedRolesChangeTheStatesOfAType() throws Exception {
		ClientFaultAPI api = (ClientFaultAPI) new InitialContext().lookup("ClientFaultAPIRemote");
		Main.login("viewer", "v");
		try {
			api.setStatesForType(new Vector<Object>(), 5, "p");
			fail();
		} catch (EJBAccessException e) {
		}
		Main.login("root", Files.readAllLines(new File(Main.getServerHome(), "conf/pwd.txt").toPath()).get(0));
		api.setStatesForType(new Vector<Object>(), 5, "p");
	}
}

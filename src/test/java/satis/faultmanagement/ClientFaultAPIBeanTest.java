package satis.faultmanagement;

import static org.junit.Assert.fail;

import java.util.Vector;

import javax.ejb.EJBAccessException;
import javax.naming.InitialContext;

import org.jboss.Main;
import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.clientfe.ClientFaultAPI;

public class ClientFaultAPIBeanTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		TestServer.exec("insert ignore into usertable(username,groupname,password,alias,role) values ('viewer','root','v','Viewer','user')");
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
		TestServer.loginRoot();
		api.setStatesForType(new Vector<Object>(), 5, "p");
	}
}

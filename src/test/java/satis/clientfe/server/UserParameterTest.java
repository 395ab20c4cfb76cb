/*
 * Checks the user parameter bean on rows written directly. It covers an object's own data groups
 * and parameter values, data an object inherits from its model, editable lists with options, and
 * the per-user change log. Tests run as root after the setup login.
 */
package satis.clientfe.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;

import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.clientfe.UserParameter;
import satis.parameter.ListTreeNode;
import satis.parameter.ObjectData;
import satis.parameter.ObjectParameter;
import satis.parameter.Option;

/**
 * User data of the object 10300 (group g1 with the parameter p1) and of the model 18, which the
 * object 10301 without data of its own inherits; change log rows (type 6) of 10300.
 */
public class UserParameterTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		TestServer.exec("insert ignore into objecttable(nodeID,name,model,type) values (10300,'C',2,2),(10301,'M',18,18)",
				"insert ignore into datagroup(objectID,code,parent) values (10300,'g1',NULL)",
				"insert ignore into datagroupname(objectID,code,lang,name) values (10300,'g1','ru','General')",
				"insert ignore into objectparameter(objectID,groupcode,code,type) values (10300,'g1','p1','String')",
				"insert ignore into objectparametervalue(objectID,groupcode,code,lang,name,value) values (10300,'g1','p1','ru','Serial','123')",
				"insert ignore into typedatagroup(typeID,code,parent) values (18,'tg',NULL)",
				"insert ignore into typedatagroupname(typeID,code,lang,name) values (18,'tg','ru','Model')",
				"insert ignore into confhistory(objectID,name,type,time,value,whochange) values (10300,'a',6,100,'x','root'),(10300,'b',6,100,NULL,'root')");
		TestServer.loginRoot();
	}

	static UserParameter bean() throws Exception {
		return (UserParameter) new InitialContext().lookup("UserParameterRemote");
	}

	@Test
	public void userDataOfAnObjectAndOfItsType() throws Exception {
		// Group and parameter names come from the ru rows, which match root's default login
		// language.
		ObjectData data = bean().getUserData(10300L);
		assertEquals("g1", data.getRoot().getKey());
		assertEquals("General", data.getRoot().getName());
		ObjectParameter p = data.getRoot().getParameters().get(0);
		assertEquals("Serial", p.getName());
		assertEquals("123", p.getValue());

		p.setValue("456");
		// Saving with an empty list as the third argument writes the new value back to the ru row
		// of objectparametervalue.
		bean().saveUserData(10300L, data, new ArrayList<Object>());
		assertEquals("456", TestServer.query("select value from objectparametervalue where objectID=10300 and code='p1' and lang='ru'"));

		// 10301 has no data of its own, so it gets the group of its model 18, marked changed;
		// asking by model id 18 gives the same group.
		ObjectData inherited = bean().getUserData(10301L);
		assertEquals("Model", inherited.getRoot().getName());
		assertTrue(inherited.getRoot().isChanged());
		assertEquals("Model", bean().getUserData(18).getRoot().getName());
	}

	@Test
	public void listsAndTheirOptions() throws Exception {
		ListTreeNode node = new ListTreeNode();
		node.setName("L10");
		// addNode returns the stored node, whose id the options are saved under.
		Long id = bean().addNode(node).getId();
		// The first call adds options 1 and 2; the second passes option 1 in the second list and
		// removes it, leaving only two.
		bean().saveOption(id, Arrays.asList(option(1, "one"), option(2, "two")), new ArrayList<Option>());
		bean().saveOption(id, new ArrayList<Option>(), Arrays.asList(option(1, null)));
		ListTreeNode saved = null;
		// The list tree also holds lists from other runs, so the new one is found by id.
		for (ListTreeNode n : bean().getListTree())
			if (n.getId().equals(id))
				saved = n;
		assertEquals("L10", saved.getName());
		assertEquals(1, saved.getOptions().size());
		assertEquals("two", saved.getOptions().get(0).getName());
	}

	static Option option(int value, String name) {
		Option o = new Option();
		o.setValue(value);
		o.setName(name);
		return o;
	}

	@Test
	public void deviceLog() throws Exception {
		// The log is an array of parallel lists of change times and who made them; the two rows at
		// time 100 by root give a single entry.
		List<?>[] log = bean().getDeviceLog(10300L);
		assertEquals(Arrays.asList(100L), log[0]);
		assertEquals(Arrays.asList("root"), log[1]);
		Map<String, String> change = bean().getDeviceLogForUser(10300L, 100L, "root");
		assertEquals("x", change.get("a"));
		// A NULL value comes back as an empty string.
		assertEquals("", change.get("b"));
	}
}

/*
 * Checks what DBInitService leaves behind once the test server has started: root's password from
 * conf/pwd.txt, each table named in conf/monitoringTables.txt and no other table, and the base
 * rows for types and groups. The second test starts a fresh service on the filled database and
 * compares row counts before and after.
 */
package satis.dbinit;

import static org.junit.Assert.assertEquals;
import static org.jboss.TestServer.query;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.Main;
import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

public class DBInitServiceTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	public void startCreatesTheSchemaTheRowsAndRoot() throws Exception {
		File conf = new File(Main.getServerHome(), "conf");
		// The first line of pwd.txt is compared with root's stored password exactly as read.
		String password = Files.readAllLines(new File(conf, "pwd.txt").toPath()).get(0);
		assertEquals(password, query("select password from usertable where username='root'"));
		// Each CREATE TABLE IF NOT EXISTS in the script yields one table name, e.g. 'CREATE TABLE
		// IF NOT EXISTS types (' gives types.
		Matcher m = Pattern.compile("CREATE TABLE IF NOT EXISTS (\\w+)")
				.matcher(new String(Files.readAllBytes(new File(conf, "monitoringTables.txt").toPath())));
		int tables = 0;
		while (m.find()) {
			// Querying each name checks that the table exists, and the count feeds the exact
			// comparison below.
			query("select count(*) from " + m.group(1));
			tables++;
		}
		// Equal counts mean the schema holds exactly the script's tables, with none extra.
		assertEquals(String.valueOf(tables), query("select count(*) from information_schema.tables where table_schema=database()"));
		assertEquals("Controller", query("select typeName from types where type=2"));
		assertEquals("root", query("select groupName from grouptable where groupName='root'"));
	}

	@Test
	public void secondStartOnAFilledDatabaseChangesNothing() throws Exception {
		String types = query("select count(*) from types");
		String users = query("select count(*) from usertable");
		// Runs initialization again in place. Unchanged counts of types and users show that it
		// adds no duplicate rows.
		new DBInitService().start();
		assertEquals(types, query("select count(*) from types"));
		assertEquals(users, query("select count(*) from usertable"));
	}
}

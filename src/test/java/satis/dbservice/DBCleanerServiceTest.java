/*
 * Seeds rows on both sides of a 10-day retention, plus rows tied to a band with no object and to
 * an id with no pollingparam row. It then runs the poll, event, chat and state-history cleaner
 * tasks once each and checks what survives. The retention properties are set before the service is
 * created, and the tasks run directly on the test thread, so their results can be queried at once.
 */
package satis.dbservice;

import static org.junit.Assert.assertEquals;

import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A run of each cleaner task, as the service's timers start them, with retentions of 10 days
 * (satis.TimeToSave…InDay): rows of 20 days ago go, rows of 1 day ago stay.
 */
public class DBCleanerServiceTest {

	/**
	 * 20 days back: 20 × 86,400,000 ms = 1,728,000,000 ms before the class loads, well past a
	 * 10-day retention.
	 */
	static long old = System.currentTimeMillis() - 20 * 86400000L;
	/**
	 * One day back, inside the retention.
	 */
	static long recent = System.currentTimeMillis() - 86400000L;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// Only 13101 exists in objecttable, so the rows of band 13110 have no object behind them.
		// The lastpollbystatus id 13199 has no pollingparam row.
		TestServer.exec("insert ignore into objecttable(nodeID,name,model,type) values (13101,'C',2,2)",
				"insert ignore into pollingparam(nodeID,parentID,name,type) values (13102,13101,'Freq',83)",
				"insert ignore into lastpollbystatus(id,status,time,value) values (13199,0,1,'x')",
				// band 13101 stands, band 13110 was removed
				"insert ignore into noisepoints(bandid,freq) values (13101,1),(13110,1)",
				"insert ignore into mask_blb(bandid) values (13101),(13110)",
				"insert ignore into avgsign_blb(bandid) values (13101),(13110)",
				"insert ignore into lastcarriers(id) values (13101),(13110)");
		// Three poll values of parameter 13102, stamped old − 1, old and recent.
		TestServer.update("insert ignore into polldata(id,time,value) values (13102,?,'1'),(13102,?,'2'),(13102,?,'3')", old - 1, old, recent);
		// Event 13103 went down 20 days ago, 13104 one day ago, and 13105 has timeDown 0.
		TestServer.update("insert ignore into events(id,nodeID,timeDown) values (13103,13101,?),(13104,13101,?),(13105,13101,0)", old, recent);
		TestServer.update("insert ignore into chat(id,time,message) values (13106,?,'a'),(13107,?,'b')", old, recent);
		TestServer.update("insert ignore into stateshistory(id,time) values (13108,?),(13109,?)", old, recent);
		// Spectrum rows at acttime 0, old and recent.
		TestServer.update("insert ignore into lastspectrum_blb(bandid,acttime) values (13101,0),(13101,?),(13101,?)", old, recent);
	}

	@Test
	public void aRunDeletesWhatIsOlderThanTheRetention() throws Exception {
		for (String setting : new String[] { "PollData", "EventData", "ChatMessage", "StatesHistory" })
			System.setProperty("satis.TimeToSave" + setting + "InDay", "10");
		DBCleanerService service = new DBCleanerService();
		// The service is started and stopped, and then the tasks are run by hand, in this order,
		// on this thread.
		service.start();
		service.stop();
		new MySQLPollCleanerTask(service).run();
		new MySQLEventCleanerTask(service).run();
		new MySQLChatCleanerTask(service).run();
		new MySQLStateHistoryCleanerTask(service).run();

		// Of the three poll rows, only value 3, written one day ago, is left.
		assertEquals("3", TestServer.query("select group_concat(value) from polldata where id=13102"));
		// lastpollconf holds '2', the value stamped exactly old, which is the newest of the
		// deleted poll rows.
		assertEquals("2", TestServer.query("select value from lastpollconf where id=13102"));
		assertEquals("0", TestServer.query("select count(*) from lastpollbystatus where id=13199"));
		// Across the four band tables, band 13110 has no rows left and 13101 keeps its one row in
		// each, giving '0,4'.
		assertEquals("0,4", TestServer.query("select concat(sum(id=13110),',',sum(id=13101)) from (select bandid id from noisepoints union all select bandid from mask_blb"
				+ " union all select bandid from avgsign_blb union all select id from lastcarriers) t"));
		// The row with acttime old is gone. Acttime 0 and the recent one remain, sorted as
		// '0,<recent>'.
		assertEquals("0," + recent, TestServer.query("select group_concat(acttime order by acttime) from lastspectrum_blb where bandid=13101"));
		// Events, chat and state history keep only their one-day-old rows, and the event with
		// timeDown 0 stays too.
		assertEquals("13104,13105", TestServer.query("select group_concat(id order by id) from events where nodeID=13101"));
		assertEquals("b", TestServer.query("select group_concat(message) from chat where id in (13106,13107)"));
		assertEquals("13109", TestServer.query("select group_concat(id) from stateshistory where id in (13108,13109)"));
	}
}

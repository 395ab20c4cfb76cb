/*
 * Checks the poll data bean. It covers a controller's parameter lists, stored value series and
 * their time bounds, configuration series merged onto one time axis, and the alarm state history
 * over a window. The setup writes objects, poll parameters, values at small times and one alarm
 * directly. It also writes one value a minute before the class loads, which is the only one inside
 * the last day.
 */
package satis.clientfe.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.InitialContext;

import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.clientfe.PoolBeanFE;

/**
 * The controller 10200 (logical 10200, tree 1) with the poll parameters 10201 (Temperature, type
 * 5), 10202 (PollPeriod, type 83), 10203 (inactive) and 10204 (Mode, type 83); one alarm 10..20;
 * the controller 10205 created after the windows asked for.
 */
public class PoolBeanFETest {

	/**
	 * Fixed when the class loads, so the recent value and the expected interval end use the same
	 * timestamp.
	 */
	static long now = System.currentTimeMillis();

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		TestServer.exec("insert ignore into objecttable(nodeID,name,model,type,creationTime) values (10200,'C',2,2,0),(10205,'New',2,2,1000)",
				"insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType) values (10200,10200,NULL,1)",
				"insert ignore into pollingparam(nodeID,parentID,name,caption,type,active) values (10201,10200,'Temperature','t',5,0),(10202,10200,'PollPeriod','p',83,0),(10203,10200,'Off','o',5,1),(10204,10200,'Mode','m',83,0)",
				"insert ignore into pollconf(id,name,value) values (10201,'Max','60')",
				"insert ignore into systemconf(id,name,value) values (10200,'Interval','1')",
				"insert ignore into polldata(id,time,value) values (10201,10,'20'),(10201,50,'21'),(10202,10,'1'),(10202,30,'2'),(10204,20,'a')",
				"insert ignore into events(id,nodeID,timeUp,timeDown,status,severity,isAlarm) values (10210,10200,10,20,1,4,1)");
		// Inserted with a bind parameter because its time is computed; 60000 ms before now keeps
		// it within the last day.
		TestServer.update("insert ignore into polldata(id,time,value) values (10201,?,'22')", now - 60000);
		TestServer.loginRoot();
	}

	static PoolBeanFE pool() throws Exception {
		return (PoolBeanFE) new InitialContext().lookup("PoolBeanFE");
	}

	@Test
	public void pollParameterLists() throws Exception {
		// Only 10201 is listed: 10203, whose active flag is 1, is left out, and the type 83
		// parameters are listed by getConfPollName instead.
		Hashtable<?, ?> names = pool().getPollName(10200L);
		assertEquals(Arrays.asList("Temperature"), names.get("name"));
		assertEquals(Arrays.asList(10201L), names.get("id"));
		assertEquals(Arrays.asList("Temperature"), names.get("caption"));
		assertEquals(Arrays.asList("C"), names.get("dimension"));
		assertEquals(Arrays.asList(1), names.get("default"));
		assertEquals(names, pool().getLogicalPollName(10200L));
		assertEquals(names, pool().getPollNameByParentID(10200L));
		// Compared as sets because the order of the configuration names is not asserted.
		assertEquals(new HashSet<String>(Arrays.asList("PollPeriod", "Mode")), new HashSet<Object>((Vector<?>) pool().getConfPollName(10200L).get("name")));
		assertEquals("Parameter", pool().getPollType(10201L));
	}

	@Test
	public void series() throws Exception {
		// The window 0 to 100 takes the two old values at 10 and 50 but not the recent one; Max
		// comes from the pollconf row.
		Hashtable<?, ?> data = pool().getDataForInterval(10201L, 0, 100);
		assertEquals(Arrays.asList(10L, 50L), data.get("times"));
		assertEquals(Arrays.asList("20", "21"), data.get("values"));
		assertEquals("60", data.get("Max"));
		assertEquals("60", data.get("Interval"));
		assertEquals(Arrays.asList("22"), pool().getLastDayData(10201L).get("values"));
		// The interval runs from the earliest to the latest stored time of 10201, that is 10 to
		// now - 60000; for a list of ids the start is the earliest over all of them.
		Hashtable<?, ?> interval = pool().getTimeInterval(10201L);
		assertEquals(10L, interval.get("start"));
		assertEquals(now - 60000, interval.get("end"));
		assertEquals(10L, pool().getTimeInterval(new Vector<Long>(Arrays.asList(10204L, 10201L))).get("start"));
	}

	@Test
	public void pollConfSeriesShareOneTimeAxis() throws Exception {
		// The times are the union of both series, 10, 20 and 30. Each series carries its last
		// value forward, so PollPeriod reads 1, 1, 2. Before its first value Mode reads n/a.
		Hashtable<?, ?> all = pool().getPollConfDataForInterval(new Long[] { 10202L, 10204L }, 0, 100);
		Hashtable<?, ?> period = (Hashtable<?, ?>) all.get(10202L);
		Hashtable<?, ?> mode = (Hashtable<?, ?>) all.get(10204L);
		assertEquals(Arrays.asList(10L, 20L, 30L), period.get("times"));
		assertEquals(Arrays.asList("1", "1", "2"), period.get("values"));
		assertEquals(Arrays.asList("n/a", "a", "a"), mode.get("values"));
		assertEquals(Arrays.asList(-1, -1, 2), period.get("status"));
	}

	@Test
	public void statesHistoryWithOneAlarm() throws Exception {
		// The history is a pair of arrays, times and states, with two points per segment: 0 to 10
		// in state 0, 10 to 20 in state 2 during the alarm, and 20 to 30 in state 0.
		Vector<?> history = (Vector<?>) pool().getStatesHistory(10200L, 0, 30);
		assertArrayEquals(new long[] { 0, 10, 10, 20, 20, 30 }, (long[]) history.get(0));
		assertArrayEquals(new int[] { 0, 0, 2, 2, 0, 0 }, (int[]) history.get(1));
		// Aggregated times hold a duration per state index: 20 of the 30 units in state 0 and 10
		// in state 2.
		long[] times = (long[]) ((Vector<?>) pool().getStatesHistoryAggregated(10200L, 0, 30)).get(0);
		assertEquals(20, times[0]);
		assertEquals(10, times[2]);

		// an object created after the window is undefined (3) over the whole window
		history = (Vector<?>) pool().getStatesHistory(10205L, 0, 30);
		assertArrayEquals(new long[] { 0, 30, 30, 30 }, (long[]) history.get(0));
		assertArrayEquals(new int[] { 3, 3, 0, 0 }, (int[]) history.get(1));
		// For 10205 all 30 units land in index 3.
		assertEquals(30, ((long[]) ((Vector<?>) pool().getStatesHistoryAggregated(10205L, 0, 30)).get(0))[3]);
	}
}

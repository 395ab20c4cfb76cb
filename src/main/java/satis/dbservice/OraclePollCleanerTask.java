/*
 * Drops POLLDATA partitions whose upper time bound is older than the service's poll-data
 * retention, first merging each partition's newest values into lastpollconf. It then runs six
 * further cleanups: orphaned spectrum rows, spectrum sessions older than three days, the
 * err$_confhistory and err$_polldata tables, and LASTPOLLBYSTATUS and lastpollconf rows whose id
 * is gone from pollingparam. Each step gets, commits and closes its own connection from
 * ServerHelper and reports failures only by printing the stack trace. The service's last-clean
 * time and duration are set only when the partition step succeeds.
 */
package satis.dbservice;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import satis.server.ServerHelper;

public class OraclePollCleanerTask extends CleanerTask
{
	public OraclePollCleanerTask(DBCleanerService service)
	{
		super(service);
	}
	
	/**
	 * If no connection can be had, run returns at once and none of the follow-up cleanups at the
	 * end run. An SQLException during the partition step is only printed and rolled back, and the
	 * cleanups below still run.
	 */
	public void run()
	{
		System.out.println("****************start clean poll**************************");
		Connection con = null;
		Statement st = null;
		try
		{
			con = ServerHelper.getConnection();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		try
		{
			// Autocommit is off, but Oracle commits implicitly around each ALTER TABLE, so
			// partitions dropped before a failure stay dropped whatever the rollback below does.
			con.setAutoCommit(false);
			long start = System.currentTimeMillis();
			String sql = "select PARTITION_NAME,HIGH_VALUE from USER_TAB_PARTITIONS where table_name='POLLDATA'";
			st = con.createStatement();
			ResultSet res = st.executeQuery(sql);
			// Keyed by partition bound, so after the bounds are sorted each one leads back to its
			// partition name.
			Map<Long, String> partitionByBound = new HashMap<Long, String>();
			List<Long> times = new ArrayList<Long>();
			// Cutoff in milliseconds: a retention of 30 days gives now minus 30 × 86,400,000 =
			// 2,592,000,000 ms. The long literals keep the product in long arithmetic.
			long maxtime = System.currentTimeMillis() - service.getTimeToSavePollDataInDay() * 24l * 1000l * 60l * 60l;
			while (res.next())
			{
				String part = res.getString(1);
				String time = res.getString(2);
				// HIGH_VALUE is the partition's exclusive upper bound as text. The open-ended
				// MAXVALUE partition is never dropped, and bounds that do not parse as a number
				// are skipped silently.
				if(time.equals("MAXVALUE"))
				{
					continue;
				}
				try
				{
					long t = Long.parseLong(time);
					// Only a partition whose bound is at or before the cutoff is taken, so every
					// row in it is older than the cutoff.
					if(t <= maxtime)
					{
						times.add(t);
						partitionByBound.put(t, part);
					}
				}
				catch (NumberFormatException e)
				{
				}
			}
			res.close();
			// Ascending order handles the oldest partition first, so when an id appears in several
			// dropped partitions, the newer partition's merge runs later and its values are the
			// ones left in lastpollconf.
			Collections.sort(times);
			for (int i = 0; i < times.size(); i++)
			{
				long t = times.get(i);
				String part = partitionByBound.get(t);
				// The merge must run before the drop, since it reads from the partition being
				// removed.
				saveLastConf(part, st);
				st.executeUpdate("ALTER TABLE polldata DROP PARTITION " + part);
			}
			con.commit();
			st.close();
			// Reached only when every merge and drop succeeded. The duration is read back from the
			// value just stored: a start of 1,000 and an end of 4,500 gives 3,500 ms.
			service.setLastCleanPollData(System.currentTimeMillis());
			service.setTimeToCleanPollData(service.getLastCleanPollData() - start);
		}
		catch (SQLException e1)
		{
			e1.printStackTrace();
			try
			{
				con.rollback();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			if (st != null)
			{
				try
				{
					st.close();
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
			}
		}
		try
		{
			con.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		System.out.println("****************stop clean poll**************************");

		// lastpollconf pruning runs last, after the merges above have added rows to it.
		deleteSpectrumData();
		deleteSpectrumSessions();		
		deleteErrorHistory();
		deleteErrorPollData();
		deleteLatstPoll();
		deleteLastPollConf();
	}

	/**
	 * Runs on run's own statement and transaction, once per partition. Any SQLException
	 * propagates, so run stops dropping and rolls back.
	 */
	private void saveLastConf(String partName, Statement st) throws SQLException
	{
		System.out.println("****************start save pollconf for " + partName + "**************************");
		// Within the named partition, row_number ranks each id's rows by time descending and r=1
		// keeps the newest. Only ids that match a pollingparam nodeid of type 83 are taken, and
		// lastpollconf either has that id's time, value and status updated or gets a new row.
		String sql = ("merge into lastpollconf lp using (select v.id,v.time,v.value,v.status from (select p.time as time ,p.value as value ,p.id as id,p.status as status,row_number() over (partition by p.id order by p.id desc,"
				+ "p.time desc) as r from " + "polldata partition(" + partName + ") p inner join pollingparam param ")
				+ "on p.id=param.nodeid where param.type=83) v where v.r=1) tmp1 on (lp.id=tmp1.id)"
				+ " when matched THEN update set lp.time=tmp1.time,lp.value=tmp1.value," + "lp.status=tmp1.status when not matched THEN " + "insert (lp.id,lp.status,lp.time,lp.value) " + "values (tmp1.id,tmp1.status,tmp1.time,tmp1.value)";
		long start = System.currentTimeMillis();
		System.out.println(sql);
		st.executeUpdate(sql);
		System.out.println("****************start save pollconf for " + partName + " time=" + (System.currentTimeMillis() - start) + "*************************");
	}

	/**
	 * TRUNCATE empties the whole err$_polldata table, with no age filter.
	 */
	private void deleteErrorPollData()
	{
		System.out.println("****************start clean error polldata**************************");
		long start = System.currentTimeMillis();
		Connection con = null;
		Statement st = null;
		try
		{
			con = ServerHelper.getConnection();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		try
		{
			con.setAutoCommit(false);
			st = con.createStatement();
			st.executeUpdate("TRUNCATE TABLE err$_polldata");
			con.commit();
			st.close();
		}
		catch (SQLException e1)
		{
			e1.printStackTrace();
			try
			{
				con.rollback();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			if (st != null)
			{
				try
				{
					st.close();
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
			}
		}
		try
		{
			con.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		System.out.println("****************stop clean error polldata(" + (System.currentTimeMillis() - start) + ")**************************");
	}

	/**
	 * Empties all of err$_confhistory regardless of age, in the same way as the error poll data
	 * cleanup.
	 */
	private void deleteErrorHistory()
	{
		System.out.println("****************start clean error confhistory**************************");
		long start = System.currentTimeMillis();
		Connection con = null;
		Statement st = null;
		try
		{
			con = ServerHelper.getConnection();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		try
		{
			con.setAutoCommit(false);
			st = con.createStatement();
			st.executeUpdate("TRUNCATE TABLE err$_confhistory");
			con.commit();
			st.close();
		}
		catch (SQLException e1)
		{
			e1.printStackTrace();
			try
			{
				con.rollback();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			if (st != null)
			{
				try
				{
					st.close();
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
			}
		}
		try
		{
			con.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		System.out.println("****************stop clean error confhistory(" + (System.currentTimeMillis() - start) + ")**************************");
	}
	
	/**
	 * Removes lastpollconf rows whose id is no longer a pollingparam nodeid. Under NOT IN, a
	 * single null nodeid in pollingparam makes the test unknown for every row, and then nothing is
	 * deleted.
	 */
	private void deleteLastPollConf()
	{
		System.out.println("****************start clean last poll conf**************************");
		long start = System.currentTimeMillis();
		Connection con = null;
		Statement st = null;
		try
		{
			con = ServerHelper.getConnection();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		try
		{
			con.setAutoCommit(false);
			st = con.createStatement();
			st.executeUpdate("delete from lastpollconf where id not in (select nodeid from pollingparam)");
			con.commit();
			st.close();
		}
		catch (SQLException e1)
		{
			e1.printStackTrace();
			try
			{
				con.rollback();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			if (st != null)
			{
				try
				{
					st.close();
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
			}
		}
		try
		{
			con.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		System.out.println("****************stop clean last pollconf (" + (System.currentTimeMillis() - start) + ")**************************");
	}
	/**
	 * Same pruning rule as lastpollconf, applied to LASTPOLLBYSTATUS.
	 */
	private void deleteLatstPoll()
	{
		System.out.println("****************start clean last poll**************************");
		long start = System.currentTimeMillis();
		Connection con = null;
		Statement st = null;
		try
		{
			con = ServerHelper.getConnection();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		try
		{
			con.setAutoCommit(false);
			st = con.createStatement();
			st.executeUpdate("delete from LASTPOLLBYSTATUS where id not in (select nodeid from pollingparam)");
			con.commit();
			st.close();
		}
		catch (SQLException e1)
		{
			e1.printStackTrace();
			try
			{
				con.rollback();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			if (st != null)
			{
				try
				{
					st.close();
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
			}
		}
		try
		{
			con.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		System.out.println("****************stop clean last poll(" + (System.currentTimeMillis() - start) + ")**************************");
	}

	/**
	 * Deletes noisepoints, mask_blb and avgsign_blb rows whose bandid, and lastcarriers rows whose
	 * id, is not a nodeid in objecttable.
	 */
	private void deleteSpectrumData()
	{
		System.out.println("****************start clean spectrum**************************");
		Connection con = null;
		Statement st = null;
		try
		{
			con = ServerHelper.getConnection();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		try
		{
			con.setAutoCommit(false);
			st = con.createStatement();
			st.executeUpdate("DELETE FROM noisepoints WHERE bandid not in (select nodeid from objecttable)");
			// Each delete is committed at once, so if a later one fails, the rollback undoes only
			// that one and the earlier deletes stay.
			con.commit();
			st.executeUpdate("DELETE FROM mask_blb WHERE bandid not in (select nodeid from objecttable)");
			con.commit();
			st.executeUpdate("DELETE FROM avgsign_blb WHERE bandid not in (select nodeid from objecttable)");
			con.commit();
			st.executeUpdate("DELETE FROM lastcarriers WHERE id not in (select nodeid from objecttable)");
			con.commit();
			st.close();
		}
		catch (SQLException e1)
		{
			e1.printStackTrace();
			try
			{
				con.rollback();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			if (st != null)
			{
				try
				{
					st.close();
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
			}
		}
		try
		{
			con.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		System.out.println("****************stop clean spectrum**************************");
	}
	
	private void deleteSpectrumSessions()
	{
		System.out.println("****************start clean spectrum 2**************************");
		Connection con = null;
		Statement st = null;
		try
		{
			con = ServerHelper.getConnection();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		try
		{
			con.setAutoCommit(false);
			st = con.createStatement();
			// Cutoff three days back: 3 × 86,400,000 = 259,200,000 ms before now. Rows whose
			// acttime is 0 are kept whatever their age.
			long time = System.currentTimeMillis() - 3l * 24l * 60l * 60l * 1000l;
			st.executeUpdate("delete from  lastspectrum_blb where acttime<" + time + " and acttime<>0");
			st.close();
		}
		catch (SQLException e1)
		{
			e1.printStackTrace();
			try
			{
				con.rollback();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			if (st != null)
			{
				try
				{
					st.close();
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
			}
		}
		try
		{
			// The commit runs whether or not the delete succeeded. After the rollback above there
			// is nothing left for it to commit.
			con.commit();
		}
		catch (SQLException e1)
		{
			e1.printStackTrace();
		}
		try
		{
			con.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}		
		System.out.println("****************stop clean spectrum 2**************************");
	}

}

/*
 * Drops STATESHISTORY partitions whose numeric upper bound is at or before a cutoff taken from the
 * service's poll-data retention in days, then records the run's end time and duration on the
 * service. A failure to get a connection returns at once. An SQLException is printed and rolled
 * back, and the statistics are left unchanged.
 */
package satis.dbservice;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import satis.server.ServerHelper;

public class OracleStateHistoryCleanerTask extends CleanerTask
{
	public OracleStateHistoryCleanerTask(DBCleanerService service)
	{
		super(service);
	}
	
	public void run()
	{
		System.out.println("****************start clean states**************************");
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
			long start = System.currentTimeMillis();
			String sql = "select PARTITION_NAME,HIGH_VALUE from USER_TAB_PARTITIONS where table_name='STATESHISTORY'";
			st = con.createStatement();
			ResultSet res = st.executeQuery(sql);
			Vector<String> partitionsToDrop = new Vector<String>();
			// Uses the same retention setting as the poll-data cleaner: 7 days gives now minus
			// 604,800,000 ms.
			long maxtime = System.currentTimeMillis() - service.getTimeToSavePollDataInDay() * 24l * 1000l * 60l * 60l;
			while (res.next())
			{
				String part = res.getString(1);
				String time = res.getString(2);
				// MAXVALUE and unparsable bounds are skipped. Nothing is saved before a drop, and
				// partitions are dropped in the order the query returns them.
				if(time.equals("MAXVALUE"))
				{
					continue;
				}
				try
				{
					long t = Long.parseLong(time);
					if(t <= maxtime)
					{
						partitionsToDrop.add(part);
					}
				}
				catch (NumberFormatException e)
				{
				}
			}
			res.close();
			for (int i = 0; i < partitionsToDrop.size(); i++)
			{
				String part = partitionsToDrop.get(i);
				st.executeUpdate("ALTER TABLE STATESHISTORY DROP PARTITION " + part);
			}
			con.commit();
			st.close();
			// A single timestamp serves as both the last-clean time and the end of the measured
			// duration.
			long now = System.currentTimeMillis();
			service.setLastCleanStatesHistory(now);
			service.setTimeToCleanStatesHistory(now - start);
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
		System.out.println("****************stop clean states**************************");
	}

}

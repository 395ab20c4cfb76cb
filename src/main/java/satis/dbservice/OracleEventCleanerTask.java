/*
 * Frees old event data by dropping whole EVENTS partitions, rather than deleting rows, once a
 * partition's numeric upper bound is at or before the retention cutoff. It then commits and
 * reports the finish time and duration to the service. The partition names come from
 * USER_TAB_PARTITIONS, and the same Statement runs both the query and the drops.
 */
package satis.dbservice;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import satis.server.ServerHelper;

public class OracleEventCleanerTask extends CleanerTask {
    public OracleEventCleanerTask(DBCleanerService service) {
        super(service);

    }

    @Override
	public void run() {
        System.out
                .println("****************start clean event**************************");
        // If no connection is available, the task returns early and the statistics stay unchanged.
        Connection con = null;
        try {
            con = ServerHelper.getConnection();
        } catch (Exception e2) {
            e2.printStackTrace();
            return;
        }
        Statement st = null;

        try {
            con.setAutoCommit(false);
            long start = System.currentTimeMillis();
            // partitions whose upper bound is older than the retention period are dropped
            String sql = "select PARTITION_NAME,HIGH_VALUE from USER_TAB_PARTITIONS where table_name='EVENTS'";
            st = con.createStatement();
            ResultSet res = st.executeQuery(sql);
            String part, time;
            // Names are collected first and dropped only after the ResultSet is closed. Under
            // JDBC, executing another statement on the same Statement closes its open ResultSet.
            Vector<String> partitionsToDrop = new Vector<String>();
            // With 30 retention days, the cutoff is now minus 2,592,000,000 ms, computed in long
            // arithmetic.
            long maxtime = System.currentTimeMillis()
                    - (service.getTimeToSaveEventDataInDay() * 24L * 1000L * 60L * 60L);
            long t;
            while (res.next()) {
                part = res.getString(1);
                time = res.getString(2);
                // The MAXVALUE catch-all partition has no numeric bound and is never dropped.
                if (time.equals("MAXVALUE")) {
                    continue;
                }
                try {
                    // The bound is parsed as epoch milliseconds. A bound at or before the cutoff
                    // is queued, but a bound of 0 or 1 is kept because of the t > 1 test. Bound
                    // text that does not parse as a long is skipped silently.
                    t = Long.parseLong(time);
                    if (t <= maxtime) {
                        if (t > 1)
                            partitionsToDrop.add(part);
                    }
                } catch (NumberFormatException e) {

                }
            }
            res.close();
            // The drops run one by one in the order the query returned the names.
            for (int i = 0; i < partitionsToDrop.size(); i++) {
                part = partitionsToDrop.get(i);
                st.executeUpdate("ALTER TABLE EVENTS DROP PARTITION " + part);
            }
            con.commit();
            st.close();
            // The statistics are updated only after every drop and the commit succeed.
            service.setLastCleanEventData(System.currentTimeMillis());
            service.setTimeToCleanEventData((service.getLastCleanEventData() - start));
        } catch (SQLException e1) {
            e1.printStackTrace();
            // After a SQLException the task rolls back, closes the statement if it exists, and
            // leaves the statistics as they were.
            try {
                con.rollback();
            } catch (SQLException e) {

                e.printStackTrace();
            }
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            con.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        System.out
                .println("****************stop clean event**************************");
    }
}

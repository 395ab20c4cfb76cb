/*
 * Removes closed event rows whose closing time is older than the event retention period, in one
 * transaction, and reports the finish time and duration to the service.
 */
package satis.dbservice;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import satis.server.ServerHelper;

public class MySQLEventCleanerTask extends CleanerTask {
    public MySQLEventCleanerTask(DBCleanerService service) {
        super(service);

    }

    @Override
	public void run() {
        System.out
                .println("****************start clean event**************************");
        // A failed connection attempt returns at once; no statistics change and the next daily run
        // tries again.
        Connection con = null;
        try {
            con = ServerHelper.getConnection();
        } catch (Exception e2) {
            e2.printStackTrace();
            return;
        }
        Statement st = null;

        try {
            long start = System.currentTimeMillis();
            con.setAutoCommit(false);
            // With the default 30 days, the cutoff is now minus 2,592,000,000 ms. The long
            // literals prevent int overflow, since that product is larger than Integer.MAX_VALUE.
            long deleteFrom = System.currentTimeMillis()
                    - (service.getTimeToSaveEventDataInDay() * 24L * 60L * 60L * 1000L);
            // only closed events (timeDown set) are removed
            String sql = "delete from events where timeDown<" + deleteFrom + " and timeDown<>0";
            // Rows with timeDown equal to 0 are never matched, however old they are; a row is
            // deleted only when its timeDown is non-zero and below the cutoff.
            st = con.createStatement();
            st.executeUpdate(sql);
            con.commit();
            st.close();
            // Only reached after the commit, so the last-clean time and duration reflect
            // successful runs only.
            service.setLastCleanEventData(System.currentTimeMillis());
            service.setTimeToCleanEventData((service.getLastCleanEventData() - start));
        } catch (SQLException e1) {
            e1.printStackTrace();
            // Rolling back undoes the uncommitted delete. The statement is then closed if it was
            // created.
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
        // The connection is closed whether the delete succeeded or failed.
        try {
            con.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        System.out
                .println("****************stop clean event**************************");
    }

}

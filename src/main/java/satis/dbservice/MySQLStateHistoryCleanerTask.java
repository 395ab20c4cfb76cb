/*
 * Deletes STATESHISTORY rows older than the states retention period in one transaction, then
 * stores the finish time and duration on the service.
 */
package satis.dbservice;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import satis.server.ServerHelper;

public class MySQLStateHistoryCleanerTask extends CleanerTask {
    public MySQLStateHistoryCleanerTask(DBCleanerService service) {
        super(service);

    }

    @Override
	public void run() {
        System.out
                .println("****************start clean states**************************");
        // If ServerHelper cannot supply a connection, the task prints the error and returns,
        // leaving the service statistics as they were.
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
            // The retention period comes from getTimeToSaveStatesHistoryInDay. For 30 days the
            // cutoff is now minus 2,592,000,000 ms, and the L suffixes keep the multiplication in
            // long arithmetic.
            long deleteFrom = System.currentTimeMillis()
                    - (service.getTimeToSaveStatesHistoryInDay() * 24L * 60L * 60L * 1000L);
            // The time column holds epoch milliseconds. The strict less-than keeps rows stamped
            // exactly at the cutoff.
            String sql = "delete from STATESHISTORY where time<" + deleteFrom;
            st = con.createStatement();
            st.executeUpdate(sql);
            con.commit();
            st.close();
            // The finish time and duration are set only after the commit succeeds; for example, a
            // start of 1,000 and a finish of 1,450 give 450 ms.
            service.setLastCleanStatesHistory(System.currentTimeMillis());
            service.setTimeToCleanStatesHistory((service.getLastCleanStatesHistory() - start));
        } catch (SQLException e1) {
            // On failure the transaction is rolled back and the statement is closed if it exists,
            // leaving the statistics unchanged.
            e1.printStackTrace();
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
        // The connection is closed on every path once it has been obtained.
        try {
            con.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        System.out
                .println("****************stop clean states**************************");
    }
}

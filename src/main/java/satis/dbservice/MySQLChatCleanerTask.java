/*
 * Deletes chat rows older than the chat retention period in one transaction, then records the
 * finish time and duration on the service.
 */
package satis.dbservice;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import satis.server.ServerHelper;

public class MySQLChatCleanerTask extends CleanerTask {
    public MySQLChatCleanerTask(DBCleanerService service) {
        super(service);

    }

    @Override
	public void run() {
        System.out
                .println("****************start clean chat**************************");
        // If no connection can be obtained, the method returns before touching the service, so the
        // previous last-clean time stays as it was until a later daily run succeeds.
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
            // For 30 days the offset is 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 ms. The L
            // suffixes keep the product in long arithmetic, because that value exceeds
            // Integer.MAX_VALUE (2,147,483,647).
            long deleteFrom = System.currentTimeMillis()
                    - (service.getTimeToSaveChatMessageInDay() * 24L * 60L * 60L * 1000L);
            // The time column is compared as epoch milliseconds; because the test is strict, a row
            // exactly at the cutoff is kept.
            String sql = "delete from chat where time<" + deleteFrom;
            st = con.createStatement();
            st.executeUpdate(sql);
            con.commit();
            st.close();
            // These statistics are written only after a successful commit; the duration is the
            // finish time minus start.
            service.setLastCleanChatMessage(System.currentTimeMillis());
            service.setTimeToCleanChatMessage((service.getLastCleanChatMessage() - start));
        } catch (SQLException e1) {
            // On any SQL failure the delete is rolled back, and the statistics keep their previous
            // values.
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
        // Reached on both the success and the failure path, so the connection is closed either
        // way.
        try {
            con.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        System.out
                .println("****************stop clean chat**************************");
    }
}

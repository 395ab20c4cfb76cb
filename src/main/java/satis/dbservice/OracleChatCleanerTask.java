/*
 * Deletes chat rows older than the chat retention period in one transaction and records the run's
 * finish time and duration on the service; the SQL is the same as the MySQL chat task's.
 */
package satis.dbservice;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import satis.server.ServerHelper;

public class OracleChatCleanerTask extends CleanerTask {
    public OracleChatCleanerTask(DBCleanerService service) {
        super(service);

    }

    @Override
	public void run() {
        System.out
                .println("****************start clean chat**************************");
        // A failure to get a connection prints the error and returns, so the last-clean date and
        // duration keep their earlier values.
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
            // With 30 retention days, the subtrahend is 2,592,000,000 ms. Without the long
            // literals the int product would overflow, because it exceeds 2,147,483,647.
            long deleteFrom = System.currentTimeMillis()
                    - (service.getTimeToSaveChatMessageInDay() * 24L * 60L * 60L * 1000L);
            // A row is removed only when its epoch-millisecond time is strictly below the cutoff.
            String sql = "delete from chat where time<" + deleteFrom;
            st = con.createStatement();
            st.executeUpdate(sql);
            con.commit();
            st.close();
            // Written only on success; getTimeToCleanChatMessageDate later shows this duration
            // with " ms" appended.
            service.setLastCleanChatMessage(System.currentTimeMillis());
            service.setTimeToCleanChatMessage((service.getLastCleanChatMessage() - start));
        } catch (SQLException e1) {
            e1.printStackTrace();
            // The rollback discards the uncommitted delete after any SQLException.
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
        // The connection is closed on both the success path and the failure path.
        try {
            con.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        System.out
                .println("****************stop clean chat**************************");
    }
}

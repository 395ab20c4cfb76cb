package satis.dbservice;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import satis.server.ServerHelper;

public class MySQLPollCleanerTask extends CleanerTask {
    public MySQLPollCleanerTask(DBCleanerService service) {
        super(service);

    }

    /**
     * Deletes POLLDATA rows older than the poll-data retention. Before that, the newest of those
     * rows of each type-83 parameter is kept in lastpollconf; after it, lastpollbystatus and
     * lastpollconf rows whose parameter is gone are deleted, and so are the spectrum rows of
     * removed bands and carriers and old spectrum sessions. If no connection is obtained, it
     * returns without touching the last-clean values.
     */
    @Override
	public void run() {
        System.out
                .println("****************start clean poll**************************");
        Connection con = null;
        try {
            con = ServerHelper.getConnection();
        } catch (Exception e2) {
            e2.printStackTrace();
            return;
        }
        PreparedStatement ps = null;
        Statement st = null;

        try {
            long start = System.currentTimeMillis();
            // All statements are committed as one transaction, or rolled back on SQLException.
            con.setAutoCommit(false);
            long deleteFrom = System.currentTimeMillis()
                    - (service.getTimeToSavePollDataInDay() * 24L * 60L * 60L * 1000L);
            ps = con.prepareStatement("replace into lastpollconf (id,status,time,value) select p.id,p.status,p.time,p.value from polldata p"
                    + " inner join pollingparam param on p.id=param.nodeid where param.type=83 and p.time<?"
                    + " and p.time=(select max(p2.time) from polldata p2 where p2.id=p.id and p2.time<?)");
            ps.setLong(1, deleteFrom);
            ps.setLong(2, deleteFrom);
            ps.executeUpdate();
            ps.close();
            ps = con.prepareStatement("delete from polldata where time<?");
            ps.setLong(1, deleteFrom);
            ps.executeUpdate();
            ps.close();
            st = con.createStatement();
            st.executeUpdate("delete from lastpollbystatus where id not in (select nodeid from pollingparam)");
            st.executeUpdate("delete from lastpollconf where id not in (select nodeid from pollingparam)");
            st.executeUpdate("delete from noisepoints where bandid not in (select nodeid from objecttable)");
            st.executeUpdate("delete from mask_blb where bandid not in (select nodeid from objecttable)");
            st.executeUpdate("delete from avgsign_blb where bandid not in (select nodeid from objecttable)");
            st.executeUpdate("delete from lastcarriers where id not in (select nodeid from objecttable)");
            // Spectrum sessions older than 3 days; the current one (acttime 0) stays.
            ps = con.prepareStatement("delete from lastspectrum_blb where acttime<? and acttime<>0");
            ps.setLong(1, System.currentTimeMillis() - 3L * 24L * 60L * 60L * 1000L);
            ps.executeUpdate();
            ps.close();
            con.commit();
            st.close();
            service.setLastCleanPollData(System.currentTimeMillis());
            service.setTimeToCleanPollData((service.getLastCleanPollData() - start));
        } catch (SQLException e1) {
            e1.printStackTrace();
            try {
                con.rollback();
            } catch (SQLException e) {

                e.printStackTrace();
            }
            try {
                if (ps != null)
                    ps.close();
                if (st != null)
                    st.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        try {
            // Closed after both outcomes.
            con.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        System.out
                .println("****************stop clean poll**************************");
    }
}

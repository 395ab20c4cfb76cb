/*
 * Keeps range partitions ready ahead of time for the POLLDATA, EVENTS and STATESHISTORY tables,
 * whose partition bounds are epoch-millisecond numbers. For each table it reads the highest
 * numeric bound, adds a partition if that bound is near or already past, and schedules a one-shot
 * DBJob on that table's own Timer. Each DBJob adds a partition and schedules the next one, forming
 * a chain. cancel stops every timer.
 */
package satis.dbinit;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import satis.server.ServerHelper;

public class OracleSpecificOperation implements DBSpecificInit{

    /**
     * 172800000 ms is 48 hours. Each new partition's bound is its start time plus delta, and the
     * next check comes after delta/2, which is 24 hours.
     */
    private static long delta = 172800000;//毫秒

    /**
     * Holds one Timer per table name, created on first use. DBJob.run looks it up to reschedule,
     * and cancel walks the whole map.
     */
    private Hashtable<String,Timer> timers = new Hashtable<String,Timer>();

    @Override
    public void specificOperation() {
        Connection con = ServerHelper.getConnection();
        try {
            con.setAutoCommit(true);
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }

        try{
            // The tables share one try block, so an exception on one table skips the tables after
            // it.
            specificOperation(con,"POLLDATA");
            specificOperation(con,"EVENTS");
            specificOperation(con,"STATESHISTORY");
            con.close();
        }catch(Exception e){
            e.printStackTrace();
            try {
                con.close();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
        
    }
    
    @Override
    public void cancel(){
        Iterator<Map.Entry<String,Timer>> it = timers.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String,Timer> entry = it.next();
            Timer timer = entry.getValue();
            timer.cancel();
        }
    }
    
    /**
     * Example: a bound 10 hours ahead (within 24 hours) gets a partition at bound + 48 hours. A
     * bound 30 hours ahead only waits 24 hours. A past bound, or no numeric bound (currentHigh
     * stays 0), gets a partition at now + 48 hours.
     */
    private void specificOperation(Connection con,String tableName)throws Exception{
        long nextTime = 0;
        Timer timer = timers.get(tableName);
        if(timer == null){
            timer = new Timer("DBJob_"+tableName);
            timers.put(tableName, timer);
        }
        Statement st = con.createStatement();
        ResultSet res = st.executeQuery("select PARTITION_NAME,HIGH_VALUE from USER_TAB_PARTITIONS where table_name='"+tableName+"'");
        long currentHigh = 0;
        while(res.next()){
            String time = res.getString(2);
            // MAXVALUE and any bound that does not parse as a number are ignored when finding the
            // highest bound.
            if(time.equals("MAXVALUE"))
                continue;
            try{
                long temp = Long.parseLong(time);
                if(temp > currentHigh)
                    currentHigh = temp;
            }catch(NumberFormatException e){
            }
        }
        res.close();
        st.close();
        
        long curTime = System.currentTimeMillis();
        if(currentHigh > curTime){
            if(currentHigh - curTime <= delta/2){
                nextTime = createPartiotion(tableName,currentHigh);
            }else{
                nextTime = delta/2;
            }
        }else{
            nextTime = createPartiotion(tableName,curTime);
        }
        // A result of 0 means creating the partition failed, so the table is retried after 5
        // minutes (300000 ms).
        if(nextTime == 0)
            nextTime = 1000*60*5;
        timer.schedule(new DBJob(tableName), nextTime);
    }


    /**
     * One-shot task. It reads the inner class's enclosing instance's timers map, so its successor
     * runs on the same Timer thread until cancel.
     */
    public class DBJob extends TimerTask{
        String tableName = null;

        public DBJob(String tableName){
            this.tableName = tableName;
        }

        @Override
        public void run() {
            System.out.println("**********************************************");
            System.out.println("start DBJob for "+tableName);
            long curTime = System.currentTimeMillis();
            Timer timer = timers.get(tableName);
            // The new bound is based on the current time, not on the previous bound.
            long newTime = createPartiotion(tableName,curTime);
            if(newTime == 0)
                newTime = 1000*60*5;
            timer.schedule(new DBJob(tableName), newTime);
            System.out.println("stop DBJob for "+tableName);
            System.out.println("**********************************************");
        }
    }

    /**
     * Uses its own connection and returns 0 on any failure, so a failed table is retried by its
     * timer and the other tables still go on.
     */
    private long createPartiotion(String tableName,long time){
        Connection con = ServerHelper.getConnection() ;
        try{
            long newtime = createPartiotion(tableName,time,con);
            con.close();
            return newtime;
        }catch(Exception e){
            e.printStackTrace();
            try {
                con.close();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            return 0;
        }
    }
    
    /**
     * With time T, the bound is T+172800000. The partition name is the table name followed by that
     * bound formatted as HH_mm_ss_dd_MM_yy in the default time zone. A failed ALTER closes the
     * statement and rethrows. On success it returns delta/2.
     */
    private long createPartiotion(String tableName,long time,Connection con) throws Exception{
        SimpleDateFormat simp = new SimpleDateFormat("HH_mm_ss_dd_MM_yy");
        long partTime = time + delta;
        Date dT = new Date(partTime);
        String sql = "alter table "+tableName+" add partition "+tableName+simp.format(dT)+" values less than ("+partTime+")";
        System.out.println("**********************************************");
        System.out.println("start cerate new partition for table "+tableName +simp.format(dT));
        Statement st = con.createStatement();
        try{
            st.executeUpdate(sql);
        } catch(SQLException e){
            st.close();
            throw e;
        }
        st.close();
        System.out.println("stop cerate new partition for table "+tableName +simp.format(dT));
        System.out.println("**********************************************");
        
        return delta/2;
    }
}

/*
 * Reads recent chat rows over JDBC: at most the 1000 newest messages of the last 72 hours. Reads
 * can be limited to ids after a known one and to messages for given groups or broadcast to all.
 * Results come back oldest first, behind a leading highest-id element.
 */
package satis.chat.sisql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import satis.faultmanagement.sisql.FaultMng;
import satis.server.ServerHelper;

public class ChatMng
{

    public static final long serialVersionUID = 1L;

    // only messages from the last 72 hours are read
    final static long last = 72*3600*1000;

    /**
     * A null or root group means no recipient filter, so root sees every message.
     */
    public static Vector getMsgs(long max, String group) {
        return getMsgs(max,
                group!=null && !"root".equals(group)? new String[]{group} : null
        );
    }

    // element 0 is the highest message id seen, followed by the message rows, oldest first
    public static Vector getMsgs(long max, String[] groups) {
        Vector v = new Vector();
        StringBuffer sb = new StringBuffer(222);
        sb.append("SELECT id,message,servertime,sndname,sndalias,rcptname FROM chat WHERE servertime>")
        .append(System.currentTimeMillis()-last);
        // Matches group messages (type 3) for any listed group, plus broadcasts (type 0). There is
        // one placeholder per group, bound in the same order below.
        if(groups!=null && groups.length>0){
        	sb.append(" AND ((rcpttype=3 AND rcptname IN (?");
        	for(int i=1; i<groups.length; i++) {
        		sb.append(",?");
        	}
        	sb.append(")) OR rcpttype=0)");
        }
        // Only ids above the caller's last seen id are read. A negative max reads the whole
        // window.
        if(max>=0)sb.append(" AND id>").append(max);
        sb.append(" ORDER BY servertime DESC");
        Connection con = ServerHelper.getConnection();
        // Without a connection the vector is empty, with no id element at index 0.
        if(con == null) return v;
        v.add(new Long(max));
        try	{
            String sql;
            // The 1000-row cap is LIMIT for MySQL and a ROWNUM wrapper otherwise. Both apply after
            // the newest-first ordering, so the newest rows are kept.
            if(FaultMng.DB_TYPE == FaultMng.DB_MYSQL) {
            	sql = sb.append(" LIMIT 1000").toString();
            } else {
                sql = sb.insert(0,"SELECT * FROM (").append(") WHERE ROWNUM <= 1000").toString();
            }
            PreparedStatement st = con.prepareStatement(sql);
            if(groups!=null && groups.length>0){
            	for(int i=0; i<groups.length; i++) {
            		st.setString(i+1, groups[i]);
            	}
            }
            ResultSet rs = st.executeQuery();
            while(rs.next()){
                if(rs.getLong(1)>max)max=rs.getLong(1);
                // Rows arrive newest first and each is inserted at index 1, so the result ends up
                // oldest first.
                v.add(1, new Object[]{
                        new Long(rs.getLong(3)),
                        rs.getString(2),
                        rs.getString(5),
                        rs.getString(4),
                        rs.getString(6)
                });
            }
            // On an SQL error this step is skipped and index 0 keeps the input max.
            v.set(0,new Long(max));
            
            rs.close();
            st.close();
        } catch(SQLException e) {
            e.printStackTrace();
        }
        try {
            con.close();
        } catch(Exception e){
            System.out.println(">>ChatMng<< Cannot close connection to database");
        }
        return v;
    }

}

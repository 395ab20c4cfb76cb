/*
 * Reads and writes fault-management tables: per-node alarms, and the States table that maps a
 * device type or a single node to its statuses with severity, category, message and trap/e-mail
 * flags. Each public method takes its own connection from ServerHelper.getConnection and closes it
 * before returning; the writers turn off auto-commit so that each call commits as one transaction.
 * loadStates fills type-level States rows (node 0) from XML event elements, and coldStart later
 * reads those rows to add missing events for nodes at cold start. Parameter names go through
 * getString, and an empty name becomes STATES_DEFAULT_PARAM.
 */
package satis.faultmanagement.sisql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.jdom.Element;

import satis.clientfe.FaultException;
import satis.faultmanagement.PreEvent;
import satis.server.ServerHelper;
import satis.util.Logger;

public class FaultMng {
    private static final long serialVersionUID=3L;
    /**
     * Picks the SQL dialect loadStates uses. It is set once by the static block below.
     */
    public static int DB_TYPE;
    public static final int DB_MYSQL=1;
    public static final int DB_ORACLE=0;
    /**
     * A single space, stored as paramname whenever a caller gives no parameter name.
     * setStatesForType compares it by identity, so it has to stay the same instance.
     */
    public static String STATES_DEFAULT_PARAM=" ";


    static{
        // Only the exact, case-sensitive value "MySQL" selects MySQL; a missing or different
        // property selects Oracle.
        String ver=System.getProperty("DBVersion");
        if("MySQL".equals(ver)){
            DB_TYPE=DB_MYSQL;
        }else{
            DB_TYPE=DB_ORACLE;
        }
    }
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }


    /**
     * Returns four parallel vectors for the node's alarms, excluding severity -1: paramID (Long),
     * status (Integer), message (String) and paramStatus (Integer). Index i in each vector belongs
     * to the same row. Returns null when there is no connection or the query fails.
     */
    public static Vector[] clearAlarmsForNode(Long nodeID){
        Connection condb=null;
        Statement stdb=null;
        Vector vecP=new Vector();
        Vector vecS=new Vector();
        Vector vecM=new Vector();
        Vector vecPS=new Vector();
        // ABS(status+4) sorts by distance from status -4. For example, -4 gives 0 and comes first,
        // -3 and -5 give 1, and 0 gives 4.
        String query=new StringBuilder("SELECT paramID,status,message,paramStatus FROM Alarms WHERE nodeID=").append(nodeID).append(" AND severity!=-1 ORDER BY ABS(status+4) ASC").toString();
        try{
            condb=ServerHelper.getConnection();
            if(condb == null){
                sysOut("no connection to database");
                return null;
            }
            stdb=condb.createStatement();
            ResultSet rsdb=stdb.executeQuery(query);
            while(rsdb.next()){
                vecP.add(new Long(rsdb.getLong(1)));
                vecS.add(new Integer(rsdb.getInt(2)));
                vecM.add(rsdb.getString(3));
                vecPS.add(Integer.valueOf(rsdb.getInt(4)));
            }
            rsdb.close();
            stdb.close();
            condb.close();
        }catch(SQLException ex){
            ex.printStackTrace();
            try{
                if(stdb!=null)stdb.close();
                condb.close();
            }catch(SQLException e){
                sysOut("Ne smog zakryt' condb");
            }
            return null;
        }

        return new Vector[]{vecP,vecS,vecM,vecPS};
    }

    /**
     * Upserts one States row with node 0 per distinct status:param pair found in the event
     * elements. It returns ": loaded", ": failed" if any element failed partway, or ": SQL
     * Exception" if setup, commit or close failed.
     */
    public static String loadStates(int type, Iterator events, Iterator generalEvents){
        Connection condb=null;
        PreparedStatement pst=null;
        HashSet hs=new HashSet(33);
        boolean failure=false;
        try{
            condb=ServerHelper.getConnection();
            // Rows written before a failing element are still committed at the end, because the
            // inner catch only sets the failure flag.
            condb.setAutoCommit(false);
            // Both statements take their seven placeholders in the same order (status, param,
            // severity, isAlarm, category, message, description), so one binding loop serves
            // either dialect. The type is written into the SQL text itself.
            if(DB_TYPE == DB_MYSQL)
                pst=condb.prepareStatement(new StringBuilder("INSERT INTO States (node,type,status,paramName,severity,isAlarm,category,message,description) VALUES (0,").append(type).append(",?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE severity=VALUES(severity),isAlarm=VALUES(isAlarm),category=VALUES(category),message=VALUES(message),description=VALUES(description)").toString());
            else
                pst=condb.prepareStatement(new StringBuilder("MERGE INTO States p USING (SELECT ? st, ? pa, ? se, ? isA, ? ca, ? me, ? de from Dual) d ON (p.node=0 and p.status=d.st and p.paramname=d.pa and p.type=").append(type).append(") WHEN MATCHED THEN UPDATE SET p.severity=d.se,p.isAlarm=d.isA,p.category=d.ca,p.message=d.me,p.description=d.de WHEN NOT MATCHED THEN INSERT (p.node,p.type,p.status,p.paramname,p.severity,p.isAlarm,p.category,p.message,p.description) VALUES (0,").append(type).append(",d.st,d.pa,d.se,d.isA,d.ca,d.me,d.de)").toString());
            try{
                // walk the type events first, then the general ones; the first status:param pair wins
                while(events!=null){
                    // When the first iterator runs out it is replaced by generalEvents, and the
                    // loop ends when that one runs out too. If events is null at the start,
                    // neither list is read.
                    if(!events.hasNext()){events=generalEvents; generalEvents=null; continue;}
                    Element e=(Element)events.next();
                    int status = Integer.parseInt(e.getAttributeValue("status"));
                    String param = e.getAttributeValue("param");
                    if(param == null || param.length()==0) param=STATES_DEFAULT_PARAM;

                    // The key is claimed before the nouse check. A nouse element therefore also
                    // blocks any later element with the same status and param, including general
                    // ones.
                    if(!hs.add(status+":"+param) || e.getAttribute("nouse")!=null) continue;

                    pst.setInt(1,status);
                    pst.setString(2,param);
                    pst.setInt(3,Integer.parseInt(e.getAttributeValue("severity")));
                    // Only "true" in any letter case gives 1. A missing attribute gives 0.
                    pst.setInt(4,"true".equalsIgnoreCase(e.getAttributeValue("isAlarm"))?1:0);
                    pst.setString(5,e.getAttributeValue("category"));
                    pst.setString(6,e.getAttributeValue("message"));
                    String descr = e.getText();
                    // An element without text uses its message attribute as the description.
                    if(descr==null || descr.length()==0) descr=e.getAttributeValue("message");
                    pst.setString(7,descr);
                    pst.execute();
                }
            }catch(Exception exx){
                exx.printStackTrace();
                // A non-numeric or missing status or severity attribute ends the loop here with a
                // NumberFormatException. The remaining elements are not written.
                failure=true;
            }
            condb.commit();
            pst.close();
            condb.close();
        }catch(Exception ex){
            // This also catches a null connection: setAutoCommit then throws NullPointerException,
            // pst is still null, and the method returns ": SQL Exception".
            try{
                if(pst!=null)pst.close();
                try{
                    if(condb!=null) condb.rollback();
                }catch(SQLException e){
                }
                if(condb!=null) condb.close();
            }catch(SQLException e){
            }
            ex.printStackTrace();
            return ": SQL Exception";
        }

        return (failure)? ": failed" : ": loaded";
    }

    /**
     * Adds events to vec in place. Each node that heads PollingParam children gets a status-0
     * event per child that vec lacks, and loses its own status-0 event. Every remaining parent or
     * input node gets an event for each type-level state of its model that vec lacks. It throws
     * FaultException when there is no connection and rethrows query failures.
     */
    public static void coldStart(Vector vec) throws Exception{
        if(vec==null || vec.isEmpty()) return;
        // This marks nodes whose model is not yet known. The types.get(..)==empty test below
        // compares by identity, while containsValue uses equals.
        Integer empty=new Integer(-17);
        Hashtable types=new Hashtable(19);
        Hashtable time=new Hashtable(19);
        Hashtable n_s=new Hashtable(19);
        HashSet nodes=new HashSet(19);
        StringBuffer sql=new StringBuffer(999);
        for(int i=0;i<vec.size();i++){
            PreEvent pe=(PreEvent)vec.get(i);
            pe.setColdStart(true);
            // n_s holds two kinds of keys. "node:status" strings map to the event, and the bare
            // node maps to a marker string, so that containsKey(child) below tells whether a node
            // came in vec.
            n_s.put(pe.node+":"+pe.status,pe);
            n_s.put(pe.node,new StringBuilder(":").append(pe.status).toString());
            // Builds the comma-separated list of input nodes, for example "12,15,". The trailing
            // comma is cut off right after the loop.
            sql.append(pe.node).append(',');
            types.put(pe.node,empty);
            time.put(pe.node,pe.time);
        }
        sql.deleteCharAt(sql.length()-1);
        Connection condb=ServerHelper.getConnection();
        if(condb==null) throw new FaultException("No connection to DataBase");
        Statement st=condb.createStatement();
        ResultSet rs=null;
        try{
            // Finds rows where an input node is either the parent or the child, together with the
            // parent's model from objecttable.
            rs=st.executeQuery(
                            new StringBuilder("SELECT parentid,nodeid,name,(SELECT model FROM objecttable WHERE nodeid=p.parentid) FROM PollingParam"+
		            " p WHERE parentid IN (").append(sql.toString()).append(") OR nodeid IN (").append(sql.toString()).append(")").toString());
        }catch(SQLException e){
            try{rs.close(); }catch(Exception e2){e2.printStackTrace();}
            try{st.close(); }catch(Exception e1){e1.printStackTrace();}
            condb.close();
            e.printStackTrace();
            throw e;
        }
        try{
        Long child,node,t;
        // Column 1 (parentid) goes into node, column 2 (nodeid) into child.
        while(rs.next()){
            child=new Long(rs.getLong(2));
            node=new Long(rs.getLong(1));
            t=null;
            // The parent's model overwrites the empty marker, or adds the parent if it was not an
            // input node.
            types.put(node,new Integer(rs.getInt(4)));
            while(types.remove(child)!=null);
            nodes.add(node);
            // A parent that was not in vec takes the time of its child's event.
            t=(Long)time.get(node);
            if(t==null){
                t=(Long)time.get(child);
                time.put(node,t);
            }
            // The new child event has status 0. It is not added to n_s, so the state loop never
            // looks it up.
            if(!n_s.containsKey(child)) vec.add(new PreEvent(child,0,t,"",null,false,null,null,null,null,false,PreEvent.EVENT_DEFAULT));
            PreEvent pe=(PreEvent)n_s.get(node+":0");
            // A parent with children loses its own status-0 event from the input.
            if(pe!=null) vec.remove(pe);

        }
        rs.close();
        // Nodes still mapped to the marker were not found as parents in PollingParam, so their
        // model is read directly from objecttable.
        if(types.containsValue(empty)){
            sql.delete(0,sql.length()).append("SELECT nodeid,model FROM objecttable WHERE nodeid IN (");
            for(int i=0;i<vec.size();i++){
                // Children added above map to null here, not to the marker, so they are skipped.
                if(types.get(((PreEvent)vec.get(i)).node)==empty)
                    sql.append(((PreEvent)vec.get(i)).node).append(',');
            }
            // Turns the trailing comma into the closing parenthesis, for example "IN (12,15,"
            // becomes "IN (12,15)".
            sql.setCharAt(sql.length()-1,')');
            rs=st.executeQuery(sql.toString());
            while(rs.next()){
                nodes.add(new Long(rs.getLong(1)));
                types.put(new Long(rs.getLong(1)),new Integer(rs.getInt(2)));
            }
            rs.close();
        }
        sql.delete(0,sql.length());
        // Only type-level rows (node 0) for the default parameter count as cold-start states.
        sql.append("SELECT type,status FROM states WHERE node=0 AND paramname='").append(STATES_DEFAULT_PARAM).append("' AND type IN (");
        // The HashSet removes duplicate models, so each type appears once in the IN list and gets
        // one vector in states.
        Iterator it=new HashSet<Integer>(types.values()).iterator();
        Integer typ;
        Hashtable states=new Hashtable();
        while(it.hasNext()){
            typ=(Integer)it.next();
            states.put(typ,new Vector());
            sql.append(typ.intValue()).append(',');
        }
        sql.setCharAt(sql.length()-1,')');
        // Status 0 is left out, and so are statuses of -5 or lower.
        rs=st.executeQuery(sql.append(" AND status>-5 AND status!=0").toString());
        while(rs.next()){
            ((Vector)states.get(new Integer(rs.getInt(1)))).add(new Integer(rs.getInt(2)));
        }
        rs.close();
        if(st!=null){
            try{st.close();}catch(SQLException ex){sysOut("Cannot close statement to Oracle");}
        }
        if(condb!=null){
            try{condb.close();}catch(SQLException ex){sysOut("Cannot close connection to Oracle");}
        }
        Enumeration en=types.keys();
        while(en.hasMoreElements()){
            node=(Long)en.nextElement();
            Logger.log("sf01",null,node);
            Vector v=(Vector)states.get(types.get(node));
            for(int i=0;i<v.size();i++){
                // Adds an event only for statuses the input did not already carry for this node,
                // so existing events are never duplicated.
                if(!n_s.containsKey(node+":"+v.get(i))) vec.add(new PreEvent(node,((Integer)v.get(i)).intValue(),(Long)time.get(node),"",null,true,null,null,null,null,true,PreEvent.EVENT_DEFAULT));
            }
        }
        }catch(SQLException e){
            try{st.close();}catch(SQLException e1){}
            try{condb.close();}catch(SQLException e1){}
            throw e;
        }
    }

    private static void sysOut(String msg){
        System.out.println(new StringBuilder(">>FaultMng<< ").append(msg).toString());
    }

    /**
     * Formats milliseconds with truncation, not rounding. For example 320 gives "320ms", 1234
     * gives "1.2s" (1234/1000=1, 234/100=2), 750 gives "0.7s", and 12345 gives "12s".
     */
    private static String timeMsg(long time){
        if(time<500) return new StringBuilder(time+"").append("ms").toString();
        else if(time<5000) return new StringBuilder(time/1000+"").append(".").append(time%1000/100).append("s").toString();
        else return new StringBuilder(time/1000+"").append("s").toString();
    }

    /**
     * Lists the type-level (node 0) states of one type and parameter, ordered by status. It
     * returns null when there are no rows and throws FaultException on a database error.
     */
    public static Vector getStatesForType(int type,String param) throws FaultException{
        if(param==null || param.length()==0) param=STATES_DEFAULT_PARAM;
        Vector table=new Vector(22,22);
        Connection condb=ServerHelper.getConnection();
        PreparedStatement stdb=null;
        ResultSet rsdb=null;
        Vector row;
        if(condb==null) throw new FaultException("No connection to DataBase");
        try{
            stdb=condb.prepareStatement("SELECT status,severity,category,message,isalarm,description,isloctrap,isremtrap,trap,trapstatus,isemail FROM states WHERE type=? AND node=0 AND paramname=? ORDER BY status ASC");
            stdb.setInt(1,type);
            // The name is passed through getString, so an apostrophe in it is matched as a
            // backtick, the same way the setters store it.
            stdb.setString(2,getString(param));
            rsdb=stdb.executeQuery();
            String s;
            while(rsdb.next()){
                s=rsdb.getString(3); if(s==null) s="";
                row=new Vector(6);
                // Row layout: status, message, isAlarm, severity, category ("" when null),
                // description, isloctrap, isremtrap, trap, trapstatus (Integer or null), isemail.
                row.addElement(rsdb.getString(1));
                row.addElement(rsdb.getString(4));
                row.addElement(new Boolean(rsdb.getBoolean(5)));
                row.addElement(new Integer(rsdb.getInt(2)));
                row.addElement(s);
                row.addElement(rsdb.getString(6));
                row.addElement(new Boolean(rsdb.getBoolean(7)));
                row.addElement(new Boolean(rsdb.getBoolean(8)));
                row.addElement(rsdb.getString(9));
                s=rsdb.getString(10);
                row.addElement((s!=null)?Integer.valueOf(s):null);
                row.addElement(new Boolean(rsdb.getBoolean(11)));
                table.add(row);
            }
            rsdb.close();
            stdb.close();
            condb.close();
        }catch(SQLException ex){
            try{if(rsdb!=null) rsdb.close();}catch(SQLException e){}
            try{if(stdb!=null) stdb.close();}catch(SQLException e){}
            try{condb.close();}catch(SQLException e){}
            throw new FaultException("DB exception");
        }
        // An empty result becomes null, so callers have to check for null rather than for an empty
        // vector.
        if(table.size()>0)
            return table;
        else
            return null;
    }

    /**
     * Lists the states stored for a single node and parameter, across all types, ordered by
     * status. It returns null when there are no rows.
     */
    public static Vector getStatesForNode(Long node,String param) throws FaultException{
        if(param==null || param.length()==0) param=STATES_DEFAULT_PARAM;
        Vector table=new Vector(22,22);
        Connection condb=ServerHelper.getConnection();
        PreparedStatement stdb=null;
        ResultSet rsdb=null;
        Vector row;
        if(condb==null) throw new FaultException("No connection to DataBase");
        try{
            stdb=condb.prepareStatement("SELECT status,severity,category,description,isAlarm,isloctrap,isremtrap,trap,trapstatus,isemail FROM states WHERE node=? AND paramname=? ORDER BY status ASC");
            setValue(stdb,1,node);
            stdb.setString(2,getString(param));
            rsdb=stdb.executeQuery();
            String s;
            while(rsdb.next()){
                s=rsdb.getString(3); if(s==null) s="";
                row=new Vector(5);
                // Row layout: status, isAlarm, severity, category, description, isloctrap,
                // isremtrap, trap, trapstatus, isemail. There is no message column, and the
                // setters read rows in this same order.
                row.addElement(rsdb.getString(1));
                row.addElement(new Boolean(rsdb.getBoolean(5)));
                row.addElement(new Integer(rsdb.getInt(2)));
                row.addElement(s);
                row.addElement(rsdb.getString(4));
                row.addElement(new Boolean(rsdb.getBoolean(6)));
                row.addElement(new Boolean(rsdb.getBoolean(7)));
                row.addElement(rsdb.getString(8));
                s=rsdb.getString(9);
                row.addElement((s!=null)?Integer.valueOf(s):null);
                row.addElement(new Boolean(rsdb.getBoolean(10)));
                table.add(row);
            }
            rsdb.close();
            stdb.close();
            condb.close();
        }catch(SQLException ex){
            try{if(rsdb!=null) rsdb.close();}catch(SQLException e){}
            try{if(stdb!=null) stdb.close();}catch(SQLException e){}
            try{condb.close();}catch(SQLException e){}
            throw new FaultException("DB exception");
        }
        if(table.size()>0)
            return table;
        else
            return null;
    }

    /**
     * Writes type-level (node 0) states for a type in one transaction. It expects rows laid out as
     * getStatesForNode returns them.
     */
    public static void setStatesForType(Vector table,int type,String param) throws FaultException{
        // An empty table is allowed only with a non-null param. In that case every row for the
        // type and param is deleted.
        if(table==null || (table.size()==0 && param==null)) throw new FaultException("Table is NULL or empty");
        if(param==null || param.length()==0) param=STATES_DEFAULT_PARAM;
        String query;
        boolean showExc=true;
        Connection condb=ServerHelper.getConnection();
        PreparedStatement stdb=null;
        Vector row;
        if(condb==null) throw new FaultException("No connection to DataBase");
        try{
            condb.setAutoCommit(false);
            // True when the default was substituted above, or when the caller passed the same
            // String instance, such as an interned " " literal.
            if(param==STATES_DEFAULT_PARAM){
                // For the default parameter, only existing rows are updated. A status that has no
                // row is not added.
                query="UPDATE states SET severity=?, description=?, category=?, isAlarm=?, isloctrap=?, isremtrap=?, trap=?, trapstatus=?,isemail=? WHERE node=0 AND status=? AND type=? AND paramname=?";
                stdb=condb.prepareStatement(query);
                for(int i=0;i<table.size();i++){
                    row=(Vector)table.elementAt(i);
                    setValue(stdb,1,row.elementAt(2));
                    stdb.setString(2,getString(row.elementAt(4)));
                    stdb.setString(3,getString(row.elementAt(3)));
                    stdb.setInt(4,((Boolean)row.elementAt(1)).booleanValue()?1:0);
                    stdb.setInt(5,((Boolean)row.elementAt(5)).booleanValue()?1:0);
                    stdb.setInt(6,((Boolean)row.elementAt(6)).booleanValue()?1:0);
                    stdb.setString(7,getString(row.elementAt(7)));
                    setNumber(stdb,8,row.elementAt(8));
                    stdb.setInt(9,((Boolean)row.elementAt(9)).booleanValue()?1:0);
                    setValue(stdb,10,row.elementAt(0));
                    stdb.setInt(11,type);
                    stdb.setString(12,getString(param));
                    stdb.addBatch();
                }
            }else{
                // For other parameters, all rows for the type and parameter are replaced by the
                // table.
                stdb=condb.prepareStatement("DELETE FROM states WHERE node=0 AND type=? AND paramname=?");
                stdb.setInt(1,type);
                stdb.setString(2,getString(param));
                stdb.executeUpdate();
                stdb.close();
                query="INSERT INTO states (severity,description,category,isAlarm,node,status,type,paramname,isloctrap,isremtrap,trap,trapstatus,isemail) values (?,?,?,?,0,?,?,?,?,?,?,?,?)";
                stdb=condb.prepareStatement(query);
                for(int i=0;i<table.size();i++){
                    row=(Vector)table.elementAt(i);
                    setValue(stdb,1,row.elementAt(2));
                    stdb.setString(2,getString(row.elementAt(4)));
                    stdb.setString(3,getString(row.elementAt(3)));
                    stdb.setInt(4,((Boolean)row.elementAt(1)).booleanValue()?1:0);
                    setValue(stdb,5,row.elementAt(0));
                    stdb.setInt(6,type);
                    stdb.setString(7,getString(param));
                    stdb.setInt(8,((Boolean)row.elementAt(5)).booleanValue()?1:0);
                    stdb.setInt(9,((Boolean)row.elementAt(6)).booleanValue()?1:0);
                    stdb.setString(10,getString(row.elementAt(7)));
                    setNumber(stdb,11,row.elementAt(8));
                    stdb.setInt(12,((Boolean)row.elementAt(9)).booleanValue()?1:0);
                    stdb.addBatch();
                }
            }
            stdb.executeBatch();
            stdb.close();
            condb.commit();
            condb.close();
        }catch(SQLException ex){
            try{if(stdb!=null) stdb.close();}catch(SQLException e){}
            // Any SQL failure rolls back the whole update or delete-and-insert, so a partly
            // written table is not committed.
            try{condb.rollback();}catch(SQLException e){}
            try{condb.close();}catch(SQLException e){}
            if(showExc) ex.printStackTrace();
            throw new FaultException("DB exception");
        }
    }

    /**
     * Returns Numbers unchanged and parses Strings as Double. Anything else gives the non-Number
     * "null", which setNumber writes as SQL NULL.
     */
    private static Object getNumber(Object s){
        if(s instanceof Number) return s;
        if(s instanceof String) try{
            return new Double(Double.parseDouble((String)s));
        }catch(Exception e){}
        return "null";
    }

    /**
     * Replaces apostrophes with backticks and turns null into "". For example, "o'k" becomes
     * "o`k".
     */
    private static String getString(Object s){
        if(s instanceof String) return ((String)s).replace('\'','`');
        if(s!=null) return s.toString().replace('\'','`');
        return "";
    }

    /**
     * A null value is bound as a NUMERIC NULL, whatever the column's type.
     */
    private static void setValue(PreparedStatement pst,int index,Object v) throws SQLException{
        if(v==null) pst.setNull(index,Types.NUMERIC);
        else pst.setObject(index,v);
    }

    /**
     * Binds trapstatus: "5" becomes 5.0, and "abc" or null become NULL.
     */
    private static void setNumber(PreparedStatement pst,int index,Object v) throws SQLException{
        Object n=getNumber(v);
        if(n instanceof Number) pst.setObject(index,n);
        else pst.setNull(index,Types.NUMERIC);
    }

    /**
     * Replaces all of a node's states for one parameter in one transaction, tagging every new row
     * with the given type.
     */
    public static void setStatesForNode(Vector table,Long node,int type,String pn) throws FaultException{
        if(table==null) throw new FaultException("Table is NULL");
        if(pn==null || pn.length()==0) pn=STATES_DEFAULT_PARAM;
        Vector row;
        String query;
        boolean showExc=true;
        Connection condb=ServerHelper.getConnection();
        PreparedStatement stdb=null;
        if(condb==null) throw new FaultException("No connection to DataBase");
        try{
            condb.setAutoCommit(false);
            // The delete does not filter on type, so rows of every type for this node and
            // parameter are removed. An empty table leaves none.
            stdb=condb.prepareStatement("DELETE FROM states WHERE node=? AND paramname=?");
            setValue(stdb,1,node);
            stdb.setString(2,getString(pn));
            stdb.executeUpdate();
            stdb.close();
            query="INSERT INTO states (severity,description,category,isAlarm,node,status,type,paramname,isloctrap,isremtrap,trap,trapstatus,isemail) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            stdb=condb.prepareStatement(query);
            for(int i=0;i<table.size();i++){
                row=(Vector)table.elementAt(i);
                setValue(stdb,1,row.elementAt(2));
                stdb.setString(2,getString(row.elementAt(4)));
                stdb.setString(3,getString(row.elementAt(3)));
                stdb.setInt(4,((Boolean)row.elementAt(1)).booleanValue()?1:0);
                setValue(stdb,5,node);
                setValue(stdb,6,row.elementAt(0));
                stdb.setInt(7,type);
                stdb.setString(8,getString(pn));
                stdb.setInt(9,((Boolean)row.elementAt(5)).booleanValue()?1:0);
                stdb.setInt(10,((Boolean)row.elementAt(6)).booleanValue()?1:0);
                stdb.setString(11,getString(row.elementAt(7)));
                setNumber(stdb,12,row.elementAt(8));
                stdb.setInt(13,((Boolean)row.elementAt(9)).booleanValue()?1:0);
                stdb.addBatch();
            }
            stdb.executeBatch();
            stdb.close();
            condb.commit();
            condb.close();
        }catch(SQLException ex){
            try{if(stdb!=null) stdb.close();}catch(SQLException e){}
            try{condb.rollback();}catch(SQLException e){}
            try{condb.close();}catch(SQLException e){}
            if(showExc) ex.printStackTrace();
            throw new FaultException("DB exception");
        }
    }
}

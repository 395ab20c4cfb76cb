package satis.clientlight.sisql;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

import satis.server.ServerHelper;

/**
 * Data requests from clients: polling parameters, node states and
 * mnemo scheme containers.
 */
public class DataMng {

	/**
	 * Get IDs of nodes by equal ParentID, name composite index value.
	 * Requested parameter can be identified by NodeID only.
	 * @param	ids	Array of keys in form <code>parentid.name</code>
	 * @return	Array of nodes ids (0 where not found), or null for empty input
	 */
	public static long[] getNodeIDs(String ids[]) {
		// A timing that stays -1 in the log means that stage was never reached.
		long t1=System.currentTimeMillis(),t2=-1,t3=-1;
		// Null or empty input returns null, not an empty array.
		if(ids==null || ids.length<1) return null;
		long nids[]=new long[ids.length];
		try {
			Connection conOra=ServerHelper.getConnection();
			// Without a connection every slot stays 0, which reads the same as "key not found".
			if(conOra == null) return nids;
			// There is one OR clause per key, so there are twice as many placeholders as keys: 3
			// keys give 6.
			StringBuffer sb = new StringBuffer("SELECT parentid,name,nodeid FROM pollingparam WHERE (parentid=? AND name=?)");
			for(int i = 1; i < ids.length; i++)
			    sb.append(" OR (parentid=? AND name=?)");
			try {
				PreparedStatement st=conOra.prepareStatement(sb.toString());
				// each key is split at its first dot into parentid and name
				for(int i = 0; i < ids.length; i++) {
				    int dot=ids[i].indexOf('.');
				    // A key without a dot is used whole as parentid with an empty name. Such a key
				    // has no dot, so it can never equal a built "parentid.name" lookup key and
				    // always yields 0.
				    st.setString(2*i+1, dot<0?ids[i]:ids[i].substring(0,dot));
				    st.setString(2*i+2, dot<0?"":ids[i].substring(dot+1));
				}
				t2=System.currentTimeMillis();
				ResultSet rs=st.executeQuery();
				t3=System.currentTimeMillis();t2=t3-t2;
				Hashtable nh=new Hashtable(ids.length*2);
				while(rs.next()) {
					// Rows are keyed back to the "parentid.name" text so results map onto request
					// order. Duplicate keys in the request all receive the same id.
					nh.put(rs.getString(1)+"."+rs.getString(2),new Long(rs.getLong(3)));
				}
				rs.close();st.close();
				for(int i=0;i<ids.length;i++)
					if(nh.containsKey(ids[i]))
						nids[i]=((Long)nh.get(ids[i])).longValue();
				t3=System.currentTimeMillis()-t3;
			} catch(SQLException ex) {
				System.out.println(">>DataFE<< SQL: "+sb.toString());
				ex.printStackTrace();				
			}
			conOra.close();
		} catch(SQLException ex) {}
		t1 = System.currentTimeMillis()-t1;
		System.out.println(">>DataFE<< N: Time to sql execute "+t2+", to get RS "+t3+", total="+t1);
		return nids;
	}

    /**
     * Return status, time and other states of polling parameters and nodes.
     * All data is sent from server to client side in arrays of base Java types.
     * <p>
     * Result value contains a fixed number of columns in the list, each column
     * contains one type of values. All columns have equal count of elements
     * (parameters first, then nodes) and are aligned by index. <br>
     * Result columns descriptions: <br>
     * <b>id</b>		is int64 array and contains ids of found parameters and nodes; <br>
     * <b>time</b>		is int64 array, every element is the maximum time stamp found; <br>
     * <b>value</b>		is string array and contains last polling values; <br>
     * <b>status</b>	is int32 array and contains status; <br>
     * <b>severity</b>	is int32 array and contains severity; <br>
     * <b>active</b>	is int32 array and contains activity state; for a parameter
     *					it is 1 when its node is inactive; <br>
     * <b>dimension</b>	is string array and contains parameter dimensions; <br>
     * @param userName Caller name, used for logging
     * @param ids IDs of requested params
     * @param nodes IDs of requested nodes
     * @return Complex result value as a Vector object, or null for empty ids.
     */
	public static Vector getPollValues(String userName,long ids[],long nodes[]) {
	    String sqls1="NULL",sqls2="NULL";
		long t1=System.currentTimeMillis(),t2=-1,t3=-1,t4=0,t5=0;
		// Returns null for empty ids and an empty Vector when there is no connection. The seven
		// columns are added only after the first query succeeds.
		if(ids==null || ids.length<1) return null;
		if(nodes==null) nodes=new long[0];
		Vector v=new Vector();
    		Connection conOra=ServerHelper.getConnection();
    	if(conOra == null) return v;
    	Statement st=null;
    	StringBuffer sb=new StringBuffer("SELECT pp.nodeid,pp.time,pp.lastpoll,pp.status,a.severity,pp.active,o.active,pp.dimension FROM PollingParam pp LEFT JOIN Alarms a ON (pp.nodeid=a.paramid and a.status=-999 and a.isalarm=1) LEFT JOIN ObjectTable o ON (o.nodeid=pp.parentid) WHERE pp.nodeid IN (");
		try {
			// The ids are longs appended literally, so {5,7} gives "IN (5,7)".
			sb.append(ids[0]);
    		for(int i=1;i<ids.length;i++)
    			sb.append(',').append(ids[i]);
    		sb.append(") order by pp.nodeid");
    		try {
                st=conOra.createStatement();
    			// Every column holds ids+nodes slots. Parameter rows fill from slot 0 in ascending
    			// nodeid order, not in request order. Parameters that are not found leave
    			// zero/null slots at the end of the parameter block.
    			long id[]=new long[ids.length+nodes.length];
    			long time[]=new long[ids.length+nodes.length];
    			int status[]=new int[ids.length+nodes.length];
    			int severity[]=new int[ids.length+nodes.length];
    			String dimension[]=new String[ids.length+nodes.length];
    			String value[]=new String[ids.length+nodes.length];
    			int active[]=new int[ids.length+nodes.length];
        		int i=0;
				t2=System.currentTimeMillis();
				sqls1=sb.toString();
				ResultSet rs=st.executeQuery(sqls1);
				t3=System.currentTimeMillis();t2=t3-t2;
		        int cnt=0;
		    	long timemax=0;
				while(rs.next()) {
					id[i]=rs.getLong(1);
					// When the owning object's active column is 1 the slot is 1, whatever the
					// parameter's own value. A missing object row reads as 0, because getInt
					// returns 0 for SQL NULL.
					active[i]=(rs.getInt(7)==1)?1:rs.getInt(6);
					time[i]=rs.getLong(2);
					if(time[i]>timemax) timemax=time[i];
					value[i]=rs.getString(3);
					status[i]=rs.getInt(4);
					// Without a matching alarm row the LEFT JOIN gives NULL, which reads as
					// severity 0.
					severity[i]=rs.getInt(5);
					dimension[i]=rs.getString(8);
					i++;cnt++;
				}
				rs.close();
				t3=System.currentTimeMillis()-t3;
				// The subquery gives each node its newest parameter time, or 0 when the node has
				// no parameters.
				StringBuffer sbb=new StringBuffer("SELECT n.nodeid,n.status,n.severity,(SELECT MAX(time) FROM PollingParam WHERE parentid=n.nodeid),n.active FROM objecttable n WHERE n.nodeid IN (");
				if(nodes!=null && nodes.length>0) {
					try {
		        		sbb.append(nodes[0]);
		        		for(i=1;i<nodes.length;i++)
		        			sbb.append(',').append(nodes[i]);
		        		sbb.append(")");
		        		t4=System.currentTimeMillis();
		        		sqls2=sbb.toString();
		        		rs=st.executeQuery(sqls2);
		        		t5=System.currentTimeMillis();t4=t5-t4;
		        		// node rows follow the parameter slots
		        		i=ids.length;
		        		while(rs.next()) {
		        			id[i]=rs.getLong(1);
		        			active[i]=rs.getInt(5);
		        			time[i]=rs.getLong(4);
		    				if(time[i]>timemax) timemax=time[i];
		        			status[i]=rs.getInt(2);
		        			severity[i]=rs.getInt(3);
		        			i++;
		        		}
		        		rs.close();
		        		t5=System.currentTimeMillis()-t5;
	    			} catch(Exception ex) {
	    				System.out.println(">>DataFE<< SBBSQL: "+sbb.toString());
	    				ex.printStackTrace();
	    			}
				}
    			// Clients read the columns by position: id, time, value, status, severity, active,
    			// dimension. Node slots have null value and dimension.
    			v.add(id);
    			// Every time slot is overwritten with the single maximum over both queries: times
    			// 100, 250 and 180 all become 250.
    			for(i=0;i<time.length;i++)
    				time[i]=timemax;
    			v.add(time);
    			v.add(value);
    			v.add(status);
    			v.add(severity);
    			v.add(active);
    			v.add(dimension);
    			st.close();
		    } catch (SQLException ex) {
		    	System.out.println(">>DataFE<< SBSQL: "+sb.toString());
				ex.printStackTrace();
		    }
			conOra.close();
			} catch (Exception ex) {
	    		try{if(st!=null)st.close();} catch (SQLException e){}
   	    		try{conOra.close();} catch (SQLException e){e.printStackTrace();}
				ex.printStackTrace();
				System.out.println(">>DataFE<< SBSQL: "+sb.toString());
		    } 
		t1 = System.currentTimeMillis()-t1;
		System.out.println(">>DataFE<< "+userName+"\tids: "+ids.length+"\tnodes: "+nodes.length+"\n>>DataFE<< First SQL: "+sqls1+"\n>>DataFE<< Second SQL: "+sqls2+"\n>>DataFE<< P: Time to first sql execute "+t2+", to get RS "+t3+", to second sql execute "+t4+", to get RS "+t5+", total="+t1);
		return v;
	}

	/**
     * Writes all map container descriptors from database as XML to the
     * servlet output. Each container gets name, time-stamp, file name and
     * id of the map mnemo container; the id is the type without the prefix.
     * @param	response	Servlet response instance
     * @param	out			Servlet out stream object
     * @param	prefix		Type prefix of the containers
     * @return	Is successfully
     */
    public static boolean mnemoServletRoot(HttpServletResponse response, ServletOutputStream out, String prefix) {
		boolean ret=false;
		Connection con=ServerHelper.getConnection();
		if(con == null)return false;
		PreparedStatement st;
    	try{
    		st=con.prepareStatement("SELECT name,time,type FROM groupconftable WHERE type like ?");
    	} catch(Exception ex) {
    		try{if(con != null)con.close();} catch(Exception e){System.out.println(">>DataMng<< Cannot close connection to database");}
    		ex.printStackTrace();
    		return false;
    	}
    	try {
			Element root=new Element("containers");
			// The prefix is a LIKE pattern, so any % or _ inside it also acts as a wildcard.
			st.setString(1,prefix+"%");
	        ResultSet rs=st.executeQuery();
    	    while(rs.next()) {
        		// The id is the type with the prefix length cut off: prefix "map" and type "map12"
        		// give id "12" and file "12.svg".
        		String mapID=rs.getString(3).substring(prefix.length());
    	    	Element el=new Element("container");
    	    	el.setAttribute("name",rs.getString(1));
    	    	el.setAttribute("time",rs.getString(2));
    	    	el.setAttribute("file",mapID+".svg");
    	    	el.setAttribute("id",mapID);
    	    	root.addContent(el);
    	    }
    	    rs.close();
    	    // ret is already true here, so a failure while writing the XML still returns true.
    	    ret=true;
			response.setContentType("text/xml");
			Document doc=new Document(root);
			XMLOutputter xmlOut =new XMLOutputter();
			xmlOut.output(doc,out);
			out.flush();
			out.close();
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
    	if(st != null) try{st.close();} catch(Exception e){System.out.println(">>DataMng<< Cannot close statement");}
    	if(con != null) try{con.close();} catch(Exception e){System.out.println(">>DataMng<< Cannot close connection to database");}
    	return ret;
    }

    /**
     * Return mnemo scheme as BLOB value. The newest scheme of the given type
     * (filename) is written to the servlet output.
     * @param	response	Servlet response instance
     * @param	out			Servlet out stream object
     * @param	fileName	type of map (name scheme)
     * @return	Is a scheme found
     */
    public static boolean mnemoServletSVG(HttpServletResponse response,ServletOutputStream out,String fileName) {
		boolean ret=false;
		Connection con=ServerHelper.getConnection();
		if(con == null)return false;
		PreparedStatement st;
    	try{
    		// Newest first, and only the first row is read.
    		st=con.prepareStatement("SELECT confobject FROM groupconftable WHERE type=? ORDER BY time DESC");
    	} catch(Exception ex) {
    		try{if(con != null)con.close();} catch(Exception e){System.out.println(">>DataMng<< Cannot close connection to database");}
    		ex.printStackTrace();
    		return false;
    	}
		try {
			st.setString(1,fileName);
			ResultSet rs=st.executeQuery();
			if(rs.next()) {
				Blob bl=rs.getBlob(1);
				// The length is cast to int, so the header is exact only for blobs under 2^31
				// bytes.
				response.setContentLength((int)bl.length());
				ret=true;
				InputStream is=bl.getBinaryStream();
				try {
					byte[] bytes=new byte[40*1024];
					int nRead=is.read(bytes);
					// Copies in 40 KB chunks until -1. Zero-length reads write nothing.
					while(nRead != -1) {
						if(nRead > 0) out.write(bytes,0,nRead);
						nRead=is.read(bytes);
					}
				} finally {
					is.close();
				}
				out.flush();
				out.close();
			}
			rs.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		if(st != null) try{st.close();} catch(Exception e){System.out.println(">>DataMng<< Cannot close statement");}
    	if(con != null) try{con.close();} catch(Exception e){System.out.println(">>DataMng<< Cannot close connection to database");}
		return ret;
    }
}

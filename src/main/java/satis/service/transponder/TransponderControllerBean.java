/*
 * Builds the route table for one transponder as a remote stateless EJB. getTransponderRoutes finds
 * the transponder node visible to the caller's group and takes its children as carriers. From each
 * carrier it walks up to the parent routes, making one RouteInfoObject per route. It then runs
 * three batched SQL queries over one Statement: carrier settings, receiving-modem EbNo, and
 * sending-modem readings. Each step re-sorts the shared list by its own key so it can match
 * ordered result rows in one forward pass, and a last sort orders rows by frequency. The parsed
 * carrier XML config and a by-name lookup cache live in instance fields and are loaded on first
 * use.
 */
package satis.service.transponder;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jboss.logging.Logger;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.LogicalNodesConf;
import satis.server.LocalesHelper;
import satis.server.ServerHelper;
import satis.xmlconf.ConvertXmlToObject;
import satis.xmlconf.Datas;
import satis.xmlconf.Parameter;

/**
 * Reachable under two JNDI names, one through a named invoker, with container-managed transactions
 * and the "satis" security domain.
 */
@Stateless(name="TransponderControllerBean")
@SecurityDomain("satis")
@Remote(TransponderController.class)
@RemoteBindings(
      { 
         @RemoteBinding(jndiBinding = "TransponderControllerRemote"),
         @RemoteBinding(jndiBinding = "TransponderController",invokerName = "SatisInvokerConnector") 
      }
    )
@TransactionManagement(TransactionManagementType.CONTAINER)
public class TransponderControllerBean implements TransponderController {
    
    static Logger log =  org.jboss.logging.Logger.getLogger(TransponderControllerBean.class);
    
    public TransponderControllerBean() {
        
    }

    // Returns an empty list when no node matches trID for the caller's group. Any exception from
    // the SQL steps is printed and swallowed, so the caller still gets every row, carrying
    // whatever parameters were filled before the failure. The Statement and Connection are closed
    // either way.
    @Override
    public List<RouteInfoObject> getTransponderRoutes(Long trID) {
        long time=System.currentTimeMillis();
    	List<RouteInfoObject> info=new ArrayList<RouteInfoObject>();
        VirtualStorageProxy virtual=ServerHelper.getVirtualStorage();
        // The caller's principal selects a group that filters every node lookup below, so two
        // callers may get different rows for the same trID.
        String name=ServerHelper.getCallerName();
        String group=virtual.getGroup(name);
        // Only the first node returned is used as the transponder.
        Vector<LogicalNodesConf> cc=virtual.getLogicalsObjectForObject(trID, 2, group);
        LogicalNodesConf tr=null;
        if(cc!=null && cc.size()>0)
        	tr=cc.get(0);
        if(tr==null)
        	return info;
        // Every child of the transponder is treated as a carrier. A route found from two carriers
        // is added once for each, giving two rows.
        Vector<LogicalNodesConf> carriers=virtual.getNodesDownLevel(tr.getID(),group);
        for(LogicalNodesConf c:carriers){
            fill(info,c,virtual,group);
        }
        log.info("get all object time = "+(System.currentTimeMillis()-time));
        // One Statement serves all three steps in turn. Each step closes its own ResultSet before
        // returning.
        Connection con=ServerHelper.getConnection();
        java.sql.Statement st=null;
        try{
            st=con.createStatement();
            
            // Each step re-sorts info by its own key, so after these calls the list is ordered by
            // sending modem until the final sort.
            fillCarrierParameters(info,st);    
            
            fillModemRecieverParam(info,st);

            fillModemSenderParam(info,st);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            if(st!=null){
                try{st.close();}
                catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            try{con.close();}
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Final order is by received frequency, with missing or non-numeric values first. This
        // sort runs even when the SQL steps failed.
        Collections.sort(info, new CompareByCarrierFreq());
        log.info("all time = "+(System.currentTimeMillis()-time));
        return info;
    }
    // Adds one row per route found above carrier. Child roles pick the fields: 4003 sets
    // the sending modem, 4004 the receiving modem, 25 the carrier and the row's active flag.
    private void fill(List<RouteInfoObject> info, LogicalNodesConf carrier,VirtualStorageProxy virtual,String group){
        List<LogicalNodesConf> routes=virtual.findParentObject(carrier.getObjectID(), 4, 4002, 4002, group);
        if(routes==null || routes.size()<1)
            return;
        for(LogicalNodesConf route:routes){
            RouteInfoObject ri=new RouteInfoObject();
            ri.route=route;
            // Children are scanned in order. If two children share a role, the later one
            // overwrites the earlier.
            Vector<LogicalNodesConf> mds=virtual.getNodesDownLevel(route.getID(), group);
            for(int i=0;i<mds.size();i++){
                LogicalNodesConf ln=mds.get(i);
                if(ln.getChildRole()==4003){
                    ri.sndModem=ln.getObjectID();
                    // The sending modem's active flag goes onto the three placeholders that
                    // fillModemSenderParam later checks to decide whether to force a fetched value
                    // active.
                    ri.getRemoteEbNo().setActive(ln.getActive());
                    ri.getAUPC().setActive(ln.getActive());
                    ri.getTxPwr().setActive(ln.getActive());

                }
                if(ln.getChildRole()==4004){
                    ri.recModem=ln.getObjectID();
                    // The receiving modem's flag goes onto the EbNo placeholder, which
                    // fillModemRecieverParam checks later.
                    ri.getEbNo().setActive(ln.getActive());
                }

                if(ln.getChildRole()==25){
                    ri.carrier=ln.getObjectID();
                    ri.active=ln.getActive();
                }
            }
            // The row is added even when no child had role 25, leaving carrier null and active at
            // 1.
            info.add(ri);
        }
    }
    // Parsed carrier XML config, loaded by getConfParam on first need and kept for the life of
    // this bean instance. parametersConf caches Parameter lookups by name.
    Datas confCar=null;
    Map<String,Parameter> parametersConf=new HashMap<String, Parameter>();
    // Returns null when the config file is missing or the parse yields null. Callers then keep the
    // raw database value. While confCar is null, each call checks the file again. Names the config
    // does not hold are not cached, so they are searched again on every call.
    private Parameter getConfParam(String name){
        if(confCar==null){
            File xml=LocalesHelper.getConfFile("defaultMain.xml","Carrier");
            if(!xml.exists())
                return null;
            confCar=ConvertXmlToObject.convertXMLToObject(xml);
        }
        if(confCar!=null){
            Parameter p=parametersConf.get(name);
            if(p==null){
                p=confCar.findSystemParameter(name);
                if(p!=null)
                    parametersConf.put(name, p);
            }
            return p;
        }
        return null;
    }
    // Loads up to six carrier settings for all rows that have a carrier, in one query. Both the
    // list, sorted by carrier here, and the result set, ordered by s.id, run in ascending ID
    // order, so a cursor index only moves forward while matching. Rows that share a carrier
    // receive their values in the copy pass at the end.
    private void fillCarrierParameters(List<RouteInfoObject> info,Statement st) throws Exception{
        StringBuffer sql=new StringBuffer("select s.id,s.name,s.value,s.dimension,s.type from objecttable o inner join systemconf s on o.nodeid=s.id where s.name in ('rxfrequency','rxrate','modtype','coding','codingrate','overheadtype') and (o.nodeid in (");
        int index=0;
        Collections.sort(info, new CompareByCarrier());
        for(int i=0;i<info.size();i++){
            RouteInfoObject r=info.get(i);
            if(r.carrier==null)
                continue;
            // IDs go into IN lists of at most 100 each, joined by OR. With 250 carrier rows the
            // clause becomes "o.nodeid in (100 ids) or o.nodeid in (100 ids) or o.nodeid in (50
            // ids)", and the first ID of each list is written without a leading comma.
            if(index==100){
                index=0;
                sql.append(") or o.nodeid in (");
                index=0;
            }
            if(index==0)
                sql.append(r.carrier);
            else{
                sql.append(',');
                sql.append(r.carrier);
            }
            index++;
        }
        // When no row has a carrier, no query runs and every row keeps its placeholders.
        if(index<1)
            return;
        sql.append(")) order by s.id");
        log.info(sql.toString());
        ResultSet res=st.executeQuery(sql.toString());
        index=0;
        while(res.next()){
            long id=res.getLong(1);
            String name=res.getString(2);
            String val=res.getString(3);
            String dim=res.getString(4);
            String type=res.getString(5);
            RouteInfoObject ri=null;
            // The scan starts at the last matched position, so all result rows for one carrier
            // land on the first list row holding that ID.
            for(int i=index;i<info.size();i++){
                ri=info.get(i);
                if(ri.carrier!=null && ri.carrier.longValue()==id){
                    index=i;
                    break;
                }
            }
            if(index==info.size())
                break;
            ParameterValue p=new ParameterValue();
            p.paramName=name;
            p.severity=-1;
            p.status=0;
            p.type=type;
            p.dimention=dim;
            p.value=val;
            // Frequency and rate are stored as returned. The four coded settings are replaced by
            // what findValueDescription gives for the stored value, but only when the config holds
            // that parameter.
            if(name.equals("rxfrequency")){
                ri.rxfrequency=p;
            }
            else if(name.equals("rxrate")){
                ri.rxrate=p;
            }
            else if(name.equals("modtype")){
                Parameter pc=getConfParam("modtype");
                if(pc!=null){
                    p.value=pc.findValueDescription(p.value);
                }
                ri.modtype=p;
            }
            else if(name.equals("coding")){
                Parameter pc=getConfParam("coding");
                if(pc!=null){
                    p.value=pc.findValueDescription(p.value);
                }
                ri.coding=p;
            }
            else if(name.equals("overheadtype")){
                Parameter pc=getConfParam("overheadtype");
                if(pc!=null){
                    p.value=pc.findValueDescription(p.value);
                }
                ri.overheadtype=p;
            }
            else if(name.equals("codingrate")){
                Parameter pc = getConfParam("codingrate");
                if(pc != null){
                    p.value = pc.findValueDescription(p.value);
                }
                ri.codingrate=p;
            }
        }
        res.close();
        // Because the list is sorted by carrier, each row whose carrier equals the previous row's
        // takes that row's objects. For example, three rows for carrier 7 all end up pointing to
        // the first row's values. The ParameterValue instances are shared, not copied, so a change
        // to one shows in all of them. Rows with a null carrier sit at the front and are skipped.
        if(info.size()>0){
            RouteInfoObject prev=info.get(0);
            for(int i=1;i<info.size();i++){
                RouteInfoObject cur=info.get(i);
                if(prev.getCarrier()!=null && cur.getCarrier()!=null){
                    if(!prev.getCarrier().equals(cur.getCarrier())){
                        prev=cur;
                        continue;
                    }
                    cur.rxfrequency=prev.rxfrequency;
                    cur.rxrate=prev.rxrate;
                    cur.modtype=prev.modtype;
                    cur.coding=prev.coding;
                    cur.overheadtype=prev.overheadtype;
                    cur.codingrate = prev.codingrate;
                }
                prev=cur;
            }
        }
    }
    // Works like fillCarrierParameters but is keyed by receiving modem. It reads only the EbNo
    // polling parameter, together with any matching alarm's severity from the left outer join.
    // Result rows are ordered by parentid, which matches the list's sort by receiving modem.
    private void fillModemRecieverParam(List<RouteInfoObject> info,Statement st) throws Exception{
        StringBuffer sql=new StringBuffer("select p.parentid,p.nodeid,p.name,p.time,p.lastpoll,p.status,p.dimension,a.severity,p.active from pollingparam p left outer join alarms a on (p.parentid=a.nodeid and p.nodeid=a.paramid and a.status=-999 and a.isalarm=1) where p.name='EbNo' and (p.parentid in (");
        int index=0;
        Collections.sort(info, new CompareByRecModem());
        for(int i=0;i<info.size();i++){
             RouteInfoObject r=info.get(i);
            if(r.recModem==null)
                continue;
            if(index==100){
                index=0;
                sql.append(") or p.parentid in (");
                index=0;
            }
            if(index==0)
                sql.append(r.recModem);
            else{
                sql.append(',');
                sql.append(r.recModem);
            }
            index++;
        }
        if(index<1)
            return;
        sql.append(")) order by p.parentid");
        log.info(sql.toString());
        ResultSet res=st.executeQuery(sql.toString());
        index=0;
        while(res.next()){
            long id=res.getLong(1);
            long pid=res.getLong(2);
            String name=res.getString(3);
            // Column 4 is read and discarded. The stored value comes from column 5, lastpoll.
            res.getLong(4);
            String val=res.getString(5);
            int status=res.getInt(6);
            String dim=res.getString(7);
            String s=res.getString(8);
            int active=res.getInt(9);
            // Severity stays -1 when no alarm row joined or the column text is not an integer.
            int severity=-1;
            if(s!=null){
                try{
                    severity=Integer.parseInt(s);
                }
                catch (Exception e) {
                    
                }
            }
            RouteInfoObject ri=null;
            for(int i=index;i<info.size();i++){
                ri=info.get(i);
                if(ri.recModem!=null && ri.recModem.longValue()==id){
                    index=i;
                    break;
                }
            }
            if(index==info.size())
                break;
            ParameterValue p=new ParameterValue();
            p.paramName=name;
            p.severity=severity;
            p.status=status;
            p.type="Double";
            p.parId=pid;
            p.dimention=dim;
            p.value=val;
            p.active=active;
            // The fetched active flag is raised to 1 when the EbNo currently on the row is active,
            // as set from the receiving-modem child in fill. Otherwise the database value stands.
            if(name.equals("EbNo")){
                if(ri.getEbNo().active==1)
                    p.setActive(1);
                ri.EbNo=p;
            }
        }
        res.close();
        // Rows sharing a receiving modem take the first such row's EbNo object.
        if(info.size()>0){
            RouteInfoObject prev=info.get(0);
            for(int i=1;i<info.size();i++){
                RouteInfoObject cur=info.get(i);
                if(prev.getRecModem()!=null && cur.getRecModem()!=null){
                    if(!prev.getRecModem().equals(cur.getRecModem())){
                        prev=cur;
                        continue;
                    }
                    cur.EbNo=prev.EbNo;
                }
                prev=cur;
            }
        }
    }

    // Same batching and forward matching, keyed by sending modem, over five polling parameters.
    // TxPower goes to TxPwr and RemoteEbNo to RemoteEbNo. AUPCPwrOffset, PLI and TxPowerOffset all
    // go to AUPC, so whichever of them arrives last for a modem is kept; the query orders only by
    // parentid, which leaves that order open.
    private void fillModemSenderParam(List<RouteInfoObject> info,Statement st) throws Exception{
        StringBuffer sql=new StringBuffer("select p.parentid,p.nodeid,p.name,p.time,p.lastpoll,p.status,p.dimension,a.severity,p.active from pollingparam p left outer join alarms a on (p.parentid=a.nodeid and p.nodeid=a.paramid and a.status=-999 and a.isalarm=1) where p.name in ('RemoteEbNo','TxPower','AUPCPwrOffset','PLI', 'TxPowerOffset') and (p.parentid in (");
        int index=0;
        Collections.sort(info, new CompareBySndModem());
        for(int i=0;i<info.size();i++){
             RouteInfoObject r=info.get(i);
            if(r.sndModem==null)
                continue;
            if(index==100){
                index=0;
                sql.append(") or p.parentid in (");
                index=0;
            }
            if(index==0)
                sql.append(r.sndModem);
            else{
                sql.append(',');
                sql.append(r.sndModem);
            }
            index++;
        }
        if(index<1)
            return;
        sql.append(")) order by p.parentid");
        log.info(sql.toString());
        ResultSet res=st.executeQuery(sql.toString());
        index=0;
        while(res.next()){
            long id=res.getLong(1);
            long pid=res.getLong(2);
            String name=res.getString(3);
            // As in the receiver step, column 4 is discarded and the value is lastpoll.
            res.getLong(4);
            String val=res.getString(5);
            int status=res.getInt(6);
            String dim=res.getString(7);
            String s=res.getString(8);
            int active=res.getInt(9);
            int severity=-1;
            if(s!=null){
                try{
                    severity=Integer.parseInt(s);
                }
                catch (Exception e) {
                    
                }
            }
            RouteInfoObject ri=null;
            for(int i=index;i<info.size();i++){
                ri=info.get(i);
                if(ri.sndModem!=null && ri.sndModem.longValue()==id){
                    index=i;
                    break;
                }
            }
            if(index==info.size())
                break;
            ParameterValue p=new ParameterValue();
            p.paramName=name;
            p.severity=severity;
            p.status=status;
            p.type="Double";
            p.parId=pid;
            p.dimention=dim;
            p.value=val;
            p.active=active;
            if(name.equals("RemoteEbNo")){
                if(ri.getRemoteEbNo().active==1)
                    p.setActive(1);
                ri.RemoteEbNo=p;
            }
            else if(name.equals("TxPower")){
                if(ri.getTxPwr().active==1)
                    p.setActive(1);
                ri.TxPwr=p;
            }
            else if(name.equals("AUPCPwrOffset")){
                // For the three AUPC names, the check reads whatever AUPC holds at that moment.
                // After the first of them is stored, that is the previously fetched value rather
                // than the placeholder set in fill.
                if(ri.getAUPC().active==1)
                    p.setActive(1);
                ri.AUPC=p;
            }
            else if(name.equals("PLI")){
                if(ri.getAUPC().active==1)
                    p.setActive(1);
                ri.AUPC=p;
            }
            else if(name.equals("TxPowerOffset")){
                if(ri.getAUPC().active==1)
                    p.setActive(1);
                ri.AUPC=p;
            }
        }
        res.close();
        // Rows sharing a sending modem take the first such row's TxPwr, RemoteEbNo and AUPC
        // objects.
        if(info.size()>0){
            RouteInfoObject prev=info.get(0);
            for(int i=1;i<info.size();i++){
                RouteInfoObject cur=info.get(i);
                if(prev.getSndModem()!=null && cur.getSndModem()!=null){
                    if(!prev.getSndModem().equals(cur.getSndModem())){
                        prev=cur;
                        continue;
                    }
                    cur.TxPwr=prev.TxPwr;
                    cur.RemoteEbNo=prev.RemoteEbNo;
                    cur.AUPC=prev.AUPC;
                }
                prev=cur;
            }
        }
    }
}

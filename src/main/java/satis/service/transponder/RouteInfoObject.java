/*
 * Holds one row of a transponder's route table: the route and chanel nodes, the object IDs of the
 * route's carrier and of its sending and receiving modems, and one ParameterValue per carrier
 * setting or modem reading. It is Serializable so the remote bean can return a list of rows to its
 * callers. The bean sets the three IDs from the route's child nodes, then replaces the
 * ParameterValue fields with database results. Fields are package-private, so the comparators and
 * the bean in this package read and write them directly rather than through the accessors.
 */
package satis.service.transponder;

import java.io.Serializable;

import satis.clienttree.LogicalNodesConf;

public class RouteInfoObject implements Serializable {
    public LogicalNodesConf getRoute() {
        return route;
    }
    public void setRoute(LogicalNodesConf route) {
        this.route = route;
    }
    public LogicalNodesConf getChanel() {
        return chanel;
    }
    public void setChanel(LogicalNodesConf chanel) {
        this.chanel = chanel;
    }
    public Long getRecModem() {
        return recModem;
    }
    public void setRecModem(Long recModem) {
        this.recModem = recModem;
    }
    public Long getSndModem() {
        return sndModem;
    }
    public void setSndModem(Long sndModem) {
        this.sndModem = sndModem;
    }
    public Long getCarrier() {
        return carrier;
    }
    public void setCarrier(Long carrier) {
        this.carrier = carrier;
    }
    public ParameterValue getRxfrequency() {
        return rxfrequency;
    }
    public void setRxfrequency(ParameterValue rxfrequency) {
        this.rxfrequency = rxfrequency;
    }
    public ParameterValue getRxrate() {
        return rxrate;
    }
    public void setRxrate(ParameterValue rxrate) {
        this.rxrate = rxrate;
    }
    public ParameterValue getModtype() {
        return modtype;
    }
    public void setModtype(ParameterValue modtype) {
        this.modtype = modtype;
    }
    public ParameterValue getCoding() {
        return coding;
    }
    public void setCoding(ParameterValue coding) {
        this.coding = coding;
    }
    public ParameterValue getOverheadtype() {
        return overheadtype;
    }
    public void setOverheadtype(ParameterValue overheadtype) {
        this.overheadtype = overheadtype;
    }
    public ParameterValue getEbNo() {
        return EbNo;
    }
    public void setEbNo(ParameterValue ebNo) {
        EbNo = ebNo;
    }
    
    public ParameterValue getRemoteEbNo() {
        return RemoteEbNo;
    }
    public void setRemoteEbNo(ParameterValue remoteEbNo) {
        RemoteEbNo = remoteEbNo;
    }
    public ParameterValue getTxPwr() {
        return TxPwr;
    }
    public void setTxPwr(ParameterValue txPwr) {
        TxPwr = txPwr;
    }
    public ParameterValue getAUPC() {
        return AUPC;
    }
    public void setAUPC(ParameterValue aUPC) {
        AUPC = aUPC;
    }
    
    LogicalNodesConf route=null;
    LogicalNodesConf chanel=null;
    /**
     * These object IDs stay null when the route has no child with the matching role. The
     * comparators sort such rows first, and the bean's queries skip them.
     */
    Long  recModem=null;
    Long sndModem=null;
    Long carrier=null;
    /**
     * Each reading starts as an empty ParameterValue rather than null. This lets the bean call
     * setActive on EbNo, RemoteEbNo, TxPwr and AUPC before any database row arrives, and a row
     * with no matching data keeps this non-null placeholder.
     */
    ParameterValue rxfrequency=new ParameterValue();
    ParameterValue rxrate=new ParameterValue();
    ParameterValue modtype=new ParameterValue();
    ParameterValue coding=new ParameterValue();
    ParameterValue codingrate = new ParameterValue();
    
    public ParameterValue getCodingrate() {
        return codingrate;
    }
    public void setCodingrate(ParameterValue codingrate) {
        this.codingrate = codingrate;
    }

    ParameterValue overheadtype=new ParameterValue();
    ParameterValue EbNo=new ParameterValue();
    ParameterValue RemoteEbNo=new ParameterValue();
    ParameterValue TxPwr=new ParameterValue();
    ParameterValue AUPC=new ParameterValue();
    /**
     * Copied from the carrier child node's active flag. It stays 1 when the route has no carrier
     * child.
     */
    int active=1;
    
    public int getActive() {
        return active;
    }
    public void setActive(int active) {
        this.active = active;
    }
}

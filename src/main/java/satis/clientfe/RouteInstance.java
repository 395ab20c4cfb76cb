/*
 * Serializable bean grouping the configuration nodes of one route: transponder, satellite, two
 * sites, two stations, the channel and the route node itself, plus a channel code. The accessors
 * only store and return references, with no checks, so every field is null until it is set.
 * Serializing an instance also needs each LogicalNodesConf it holds to be serializable.
 */
package satis.clientfe;

import java.io.Serializable;

import satis.clienttree.LogicalNodesConf;

public class RouteInstance implements Serializable {
	
	LogicalNodesConf transponder;
	LogicalNodesConf satellite;
	/**
	 * Sites and stations come in numbered pairs, 1 and 2, and nothing here ties a station to a
	 * site.
	 */
	LogicalNodesConf site1;
	LogicalNodesConf site2;
	LogicalNodesConf station1;
	LogicalNodesConf station2;
	LogicalNodesConf channel;
	LogicalNodesConf route;
	
	String channelCode;
	
	
	
	public LogicalNodesConf getChannel() {
		return channel;
	}



	public void setChannel(LogicalNodesConf channel) {
		this.channel = channel;
	}



	public String getChannelCode() {
		return channelCode;
	}



	public void setChannelCode(String channelCode) {
		this.channelCode = channelCode;
	}



	public LogicalNodesConf getRoute() {
		return route;
	}



	public void setRoute(LogicalNodesConf route) {
		this.route = route;
	}



	public LogicalNodesConf getSite1() {
		return site1;
	}



	public void setSite1(LogicalNodesConf site1) {
		this.site1 = site1;
	}



	public LogicalNodesConf getSite2() {
		return site2;
	}



	public void setSite2(LogicalNodesConf site2) {
		this.site2 = site2;
	}



	public LogicalNodesConf getStation1() {
		return station1;
	}



	public void setStation1(LogicalNodesConf station1) {
		this.station1 = station1;
	}



	public LogicalNodesConf getStation2() {
		return station2;
	}



	public void setStation2(LogicalNodesConf station2) {
		this.station2 = station2;
	}



	public LogicalNodesConf getTransponder() {
		return transponder;
	}



	public void setTransponder(LogicalNodesConf transponder) {
		this.transponder = transponder;
	}



	public LogicalNodesConf getSatellite() {
		return satellite;
	}



	public void setSatellite(LogicalNodesConf satellite) {
		this.satellite = satellite;
	}
	
	

}

/*
 * Management operations of EventManager: batch submission per ip:port with optional timeout, poll
 * data submission, exception lookup, an HTML load report and the master flag.
 */
package satis.faultmanagement;

import java.util.Vector;

public interface EventManagerMBean {


	public Vector getExceptions(String ip);
	@Deprecated public boolean limitEvents(String ip,int port, Vector events);
	@Deprecated public boolean addEvents(String ip,int port, Vector events);
	public boolean limitEvents(String ip,int port, Vector events, long timeout);
	public boolean addEvents(String ip,int port, Vector events, long timeout);
	public OperationController addPollData(Vector polls, boolean high);
	public void addPollDataNoWaite(Vector polls, boolean high);
	public String showLoadStats();
	public boolean getMaster();
	
	
}

/*
 * Unchangeable copy of one poller's node id, address, port, name and active flag, built by
 * PollScheduler.getContraParams; the values are copied, so later changes to the poller don't show
 * here.
 */
package satis.pollscheduler;

/**Raw parameters of a diag node (controller), taken from its Poller. */
public class ContraParams {
	private String name;
	private String ip;
	private Long nodeID;
	private int port;
	private boolean active;

	public ContraParams(Long nodeID, String ip, int port, String name, boolean active){
		this.nodeID = nodeID;
		this.ip = ip;
		this.port = port;
		this.name = name;
		this.active = active;
	}

	public boolean isActive(){
		return active;
	}

	public Long getNodeID(){
		return nodeID;
	}

	public String getIP(){
		return ip;
	}

	public String getName(){
		return name;
	}

	public int getPort(){
		return port;
	}
}

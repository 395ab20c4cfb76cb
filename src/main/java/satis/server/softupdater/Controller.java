/*
 * Holds one controller's names, ids, address, port and installed version as a serializable value
 * that DataBaseConnection fills from several queries and ControllerUpdate returns to remote
 * callers; the socket string is derived from address and port only when setControllerSocket is
 * called.
 */
package satis.server.softupdater;

import java.io.Serializable;

public class Controller implements Serializable{
	private static final long serialVersionUID = -6514343681153022812L;
	//teleport name
	private String teleportName;
	//teleport id
	private long idTeleport;
	//controller name
	private String controllerName;
	//idcontroller
	private long idController;
	//version software installe on the controller
	private String currentVersion;
	//controller address
	private String controllerAddress;
	//controller port
	private String controllerPort;
	//controller socket
	private String controllerSocket;
	
	/**
	 * Leaves the teleport id at 0 and the version and socket null, so setControllerSocket must
	 * still be called to build the socket.
	 */
	public Controller(String tName, String cName, long idCont, String address, String port) {
		teleportName = tName;
		controllerName = cName;
		idController = idCont;
		controllerAddress = address;
		controllerPort = port;
	}

	public Controller() {
		
	}

	public String getTeleportName() {
		return teleportName;
	}

	public String getControllerName() {
		return controllerName;
	}

	public String getCurrentVersion() {
		return currentVersion;
	}
	
	public String getControllerSocket() {
		return controllerSocket;
	}
	public String getControllerAddress() {
		return controllerAddress;
	}

	public long getControllerId() {
		return idController;
	}
	
	public long getTeleportId() {
		return idTeleport;
	}
	
	public void setTeleportName(String name) {
		teleportName = name;
	}
	
	public void setControllerName(String name) {
		controllerName = name;
	}
	
	public void setCurrentVersion(String version) {
		currentVersion = version;
	}

	public void setTeleporId(long id) {
		idTeleport = id;
	}
	
	public void setControllerId(long id) {
		idController = id;
	}

	public void setControllerAddress(String address) {
		controllerAddress = address;
	}

	public void setControllerPort(String port) {
		controllerPort = port;
	}

	/**
	 * Joins the current address and port with a colon, so ctl1 and 8080 give ctl1:8080; call it
	 * after both are set, since later setter calls do not refresh it.
	 */
	public void setControllerSocket() {
		controllerSocket = controllerAddress + ":" + controllerPort;
	}

}

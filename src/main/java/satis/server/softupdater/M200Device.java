/*
 * Serializable value for one M200 device, filled by DataBaseConnection.getM200 and returned to
 * remote callers through ControllerUpdate.
 */
package satis.server.softupdater;

import java.io.Serializable;

public class M200Device implements Serializable{

	/**
	 * Every field starts as an empty string or 0, so a device with no teleport or Address setting
	 * reads as empty rather than null.
	 */
	private String teleportName = "";
	private long idTeleport = 0;
	private String M200Name = "";
	private long idM200 = 0;
	private String currentVersion = "";
	private String Address = "";
	public String getCurrentVersion() {
		return currentVersion;
	}
	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}
	public long getIdM200() {
		return idM200;
	}
	public void setIdM200(long idM200) {
		this.idM200 = idM200;
	}
	public long getIdTeleport() {
		return idTeleport;
	}
	public void setIdTeleport(long idTeleport) {
		this.idTeleport = idTeleport;
	}
	public String getM200Name() {
		return M200Name;
	}
	public void setM200Name(String name) {
		M200Name = name;
	}
	public String getTeleportName() {
		return teleportName;
	}
	public void setTeleportName(String teleportName) {
		this.teleportName = teleportName;
	}
	public String getAddress() {
		return Address;
	}
	public void setAddress(String address) {
		Address = address;
	}
	
}

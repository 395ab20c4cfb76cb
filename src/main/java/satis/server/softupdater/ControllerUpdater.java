/*
 * Remote contract of ControllerUpdate: device listings, package upload, deletion and version
 * listing, and start, stop and state of updates for devices identified by id and type.
 */
package satis.server.softupdater;

import java.util.List;
import java.util.Map;

public interface ControllerUpdater {

	public List<Controller> getControllerInfo();
	
	public List<M200Device> getM200Info();
	
	public int uploadFile(byte[] data, String dir, String name); 
	
	public void deleteFile(String fileName);
	
	public void startUpdateDevice(long id, String type, String address, String version);

	public Map<String, Object> getState(long id);
	
	public List<Long> getDeviceInProgress(String type);
	
	public void stopUpdateDevice(long id);
	
	public void stopUpdateAllDevices(String type);
	
	public List<String> getAllVersions(int key, String type);
}

/*
 * Management interface for a service that starts, tracks and stops update processes for devices,
 * addressed by device id or address.
 */
package satis.server.softupdater;

import java.util.List;
import java.util.Map;

public interface ControllerUpdaterServiceMBean {
	boolean isStarted();

	List<Long> getDeiviceInProgress(String address);

	Map<String, Object> getState(long deviceId);

	void startUpdateDevice(long deviceId, String adderes, String[] args);

	void stopUpdateDevice(long deviceId);

	void stopUpdateAllDevices(String adderes);

	Map<Long, UpdateProcess> getAll();
}

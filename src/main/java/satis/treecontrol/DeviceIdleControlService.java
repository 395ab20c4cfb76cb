/*
 * Contract for a service reporting idle and clearable device id lists, per-device updates and
 * whether it has started.
 */
package satis.treecontrol;

import java.util.Vector;

public interface DeviceIdleControlService {
	public int getIdleCont();
	public void clearAll();
	public Vector<Long> getObjectForClaer();
	public Vector<Long> getObjectTimeoted();
	public void updateObject(Long id);
	public boolean isStarted();
}

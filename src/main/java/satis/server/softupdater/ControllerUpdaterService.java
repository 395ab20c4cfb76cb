/*
 * Keeps the device update jobs in a registry keyed by device id. The registry is a static
 * synchronized map, so every instance of this service shares it. startUpdateDevice builds a script
 * command, then registers and starts a job. Callers poll getState for new output, and stop methods
 * end jobs through stopUpdating. Multi-step map work runs inside synchronized (this).
 */
package satis.server.softupdater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jboss.logging.Logger;

public class ControllerUpdaterService implements
		ControllerUpdaterServiceMBean {
	private static Logger log = Logger
			.getLogger(ControllerUpdaterService.class);
	private boolean isStarted = false;
	/**
	 * Being static, the map and its jobs are shared by all instances; the wrapper guards single
	 * calls.
	 */
	private static Map<Long, UpdateProcess> runningProcesses = Collections
			.synchronizedMap(new HashMap<Long, UpdateProcess>());

	/**
	 * Hands out the live map itself, so changes made through it reach the registry.
	 */
	public Map<Long, UpdateProcess> getAll() {
		return runningProcesses;
	}

	public boolean isStarted() {
		return this.isStarted;
	}

	public void start() {
		this.isStarted = true;
	}

	public void stop() {
		this.isStarted = false;
		synchronized (this) {
			try {
				Iterator<UpdateProcess> it = runningProcesses.values()
						.iterator();
				while (it.hasNext()) {
					UpdateProcess p = it.next();
					p.stopUpdating();
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			// Clearing comes after the loop, so each job is first told to stop. A RuntimeException
			// from one job ends the loop early, but the map is still cleared.
			runningProcesses.clear();
		}
	}

	public Map<String, Object> getState(long id) {
		Map<String, Object> map = new HashMap<String, Object>();
		synchronized (this) {
			UpdateProcess p = runningProcesses.get(id);
			if (p != null) {
				if (p.isRunning()) {
					map.put("run", true);
					map.put("state", p.getState());
					return map;
				} else {
					// A finished job reports its last drained lines once, with run false, and is
					// then removed. The next poll for that id gets the Updating stopped reply
					// below.
					map.put("run", false);
					map.put("state", p.getState());
					removeFromUpdate(id);
					return map;
				}
			}
			ArrayList<String> list = new ArrayList<String>();
			list.add("Updating stopped");
			map.put("run", false);
			map.put("state", list);
			return map;
		}
	}

	private void removeFromUpdate(long id) {
		runningProcesses.remove(id);
	}

	public void startUpdateDevice(long id, String type, String[] args) {
		synchronized (this) {
			if (type.equals("controller")) {
				// For example args[1] of 1.2 gives controller-1.2.tar.bz2, passed with args[0] to
				// the script. args needs at least two elements, and other types start nothing.
				String newVersion = "controller-" + args[1] + ".tar.bz2";
				String[] cmd = { "/home/admin/cupd/update_controller.sh", newVersion, args[0] };
				startUpdateObject(id, type, cmd, "/home/admin/cupd");
			} else if (type.equals("m200")) {
				String[] cmd = { "/home/admin/m200/gunin.sh", args[1], args[0] };
				startUpdateObject(id, type, cmd, "/home/admin/m200");				
			}
		}
	}
	
	private void startUpdateObject(long id, String type, String cmd, String dir) {
		UpdateProcess process = new ShellUpdateProcess(id, type, dir, cmd);
		// put replaces any entry already held under the same id.
		runningProcesses.put(id, process);
		process.start();
	}

	private void startUpdateObject(long id, String type, String[] cmd, String dir) {
		UpdateProcess process = new ShellUpdateProcess(id, type, dir, cmd);
		runningProcesses.put(id, process);
		process.start();
	}

	public List<Long> getDeiviceInProgress(String type) {
		synchronized (this) {
			List<Long> keys = new ArrayList<Long>();

			Iterator<UpdateProcess> it = runningProcesses.values().iterator();
			while (it.hasNext()) {
				UpdateProcess p = it.next();
				if (p.getType().equals(type)) {
					keys.add(p.getId());
				}
			}
			return keys;
		}
	}

	public void stopUpdateDevice(long id) {
		synchronized (this) {
			try {
				UpdateProcess p = runningProcesses.get(id);
				if (p != null) {
					p.stopUpdating();
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			removeFromUpdate(id);
		}
	}

	public void stopUpdateAllDevices(String type) {
		synchronized (this) {
			List<UpdateProcess> forStop = new ArrayList<UpdateProcess>();
			if (type != null) {
				Iterator<UpdateProcess> it = runningProcesses.values()
						.iterator();
				while (it.hasNext()) {
					UpdateProcess p = it.next();
					if (p.getType().equals(type)) {
						forStop.add(p);
					}
				}
			} else {
				forStop.addAll(runningProcesses.values());
				runningProcesses.clear();
			}
			for (int i = 0; i < forStop.size(); i++) {
				UpdateProcess p = forStop.get(i);
				p.stopUpdating();
			}
		}
	}
}

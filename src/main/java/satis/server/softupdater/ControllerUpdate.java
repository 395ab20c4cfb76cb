/*
 * Remote stateless bean that serves controller and M200 lists straight from DataBaseConnection and
 * forwards update start, stop and state calls to the updater service, looked up on each call. It
 * also manages package files: uploads and deletions are limited to files whose canonical parent is
 * the cupd or m200 folder, and getAllVersions lists the packages in those folders by type.
 */
package satis.server.softupdater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;
import org.jboss.ejb3.annotation.SecurityDomain;

import satis.server.ServerHelper;

@Stateless(name="ControllerUpdateBean")
@SecurityDomain("satis")
@Remote(ControllerUpdater.class)
@RemoteBindings({
	@RemoteBinding(jndiBinding = "ControllerUpdaterRemote"),
	@RemoteBinding(jndiBinding = "ControllerUpdater", invokerName = "SatisInvokerConnector")
})
public class ControllerUpdate implements ControllerUpdater{

	// Looks the service up anew on every call; a lookup failure becomes an unchecked
	// IllegalStateException, so the remote method fails instead of working on null.
	public ControllerUpdaterServiceMBean getService() {
		try {
			return ServerHelper.getControllerUpdaterService();
		} catch (Exception e) {
			throw new IllegalStateException("Controller updater service lookup failed", e);
		}
	}

	@Override
	public List<Controller> getControllerInfo() {

		DataBaseConnection db = new DataBaseConnection();
		return db.getControllers();
	}

	@Override
	public List<M200Device> getM200Info() {

		DataBaseConnection db = new DataBaseConnection();

		return db.getM200();
	}

	@Override
	public void startUpdateDevice(long id, String type, String address, String version) {
		// The service takes address and version packed in one array, in that order.
		getService().startUpdateDevice(id, type, new String[] { address, version });

	}

	@Override
	public Map<String, Object> getState(long id) {
		return getService().getState(id);
	}

	@Override
	public List<Long> getDeviceInProgress(String type) {
		return getService().getDeiviceInProgress(type);
	}

	@Override
	public void stopUpdateDevice(long id) {
		getService().stopUpdateDevice(id);
	}

	@Override
	public void stopUpdateAllDevices(String type) {
		getService().stopUpdateAllDevices(type);
	}

	// Returns 0 when dir does not exist, -1 when the target is outside the package folders or
	// writing fails, and 1 once the file exists.
	@Override
	public int uploadFile(byte[] data, String dir, String name) {

		File cupdDir = new File(dir);
		if (!cupdDir.exists()) {
			return 0;
		}
		// The name may hold path parts: ../x resolves one level up, its parent is then no package
		// folder, and the upload returns -1 before anything is written.
		File file = new File(dir + "/" + name);
		if (!inUpdateDir(file)) {
			return -1;
		}
		
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(data);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// Removes a partly written file so a failed upload leaves nothing behind.
			file.delete();
			return -1;
		}

		if (file.exists()) {
			return 1;
		} else {
			return -1;
		}
	}

	@Override
	public void deleteFile(String fileName) {
		File file = new File(fileName);
		if (inUpdateDir(file)) {
			file.delete();
		}

	}

	/**
	 * True when the file lies directly in one of the folders the update packages are kept in.
	 */
	private static boolean inUpdateDir(File file) {
		try {
			// Canonical paths resolve .. and symbolic links before comparing, so only the real
			// parent folder counts.
			String dir = file.getCanonicalFile().getParent();
			return new File("/home/admin/cupd").getCanonicalPath().equals(dir) || new File("/home/admin/m200").getCanonicalPath().equals(dir);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public List<String> getAllVersions(int key, String type) {
		List<String> versions = new ArrayList<>();
		
		File fdir;
		// Any type other than m200 lists controller archives from the cupd folder.
		if(!type.equals("m200")) {
			String dir = "/home/admin/cupd";
			fdir = new File(dir);
			if (fdir.exists() && fdir.isDirectory()) {
				File[] files = fdir.listFiles();
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					String name = file.getName();
					if (name.contains("controller-")) {
						// key 1: only the version part of the archive name
						if (key == 1) {
							// Worked case: controller-1.2.3.tar.gz gives startIndex 11, s =
							// 1.2.3.tar.g once the last character is dropped, endIndex 5 and
							// version 1.2.3.
							int startIndex = name.lastIndexOf("controller-") + 11;
							String s = name.substring(startIndex, name.length() - 1);
							int endIndex = s.indexOf(".tar");
							String vers = s.substring(0, endIndex);
							versions.add(vers);
						} else {
							versions.add(name);
						}
					}
					
				}
			}
			return versions;
		}
		
		String dir = "/home/admin/m200";
		fdir = new File(dir);
		if (fdir.exists() && fdir.isDirectory()) {
			File[] files = fdir.listFiles();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				String name = file.getName();
				// M200 packages are the names starting with smp and ending in .bn1, returned whole
				// whatever key is.
				if (name.startsWith("smp") && name.endsWith(".bn1")) {
					versions.add(name);
				}
				
			}
		}
		return versions;
	}
}

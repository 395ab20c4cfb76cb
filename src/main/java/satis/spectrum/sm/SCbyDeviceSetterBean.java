/*
 * Writes one configuration value to every carrier of a device and lets the client poll which
 * section carriers were changed. set() walks the device's bands, then each band's carriers, loads
 * the SystemConf row for the carrier's object and parameter, updates it and pushes the section
 * carrier ID onto a list. last() drains that list, and finished() reports whether set() is still
 * running. The list is guarded by its own lock so it can be polled while set() is adding to it.
 */
package satis.spectrum.sm;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.annotation.Resource;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;
import org.jboss.ejb3.annotation.SecurityDomain;

import satis.monitoringdata.SystemConf;
import satis.monitoringdata.SystemConfPK;
import satis.server.ServerHelper;

@Stateful(name = "SCbyDeviceSetterBean")
@SecurityDomain("satis")
@Remote(SCbyDeviceSetter.class)
@RemoteBindings({
		@RemoteBinding(jndiBinding = "SCbyDeviceSetterRemote"),
		@RemoteBinding(jndiBinding = "SCbyDeviceSetter", invokerName = "SatisInvokerConnector") })
public class SCbyDeviceSetterBean implements SCbyDeviceSetter {

	@Resource
	SessionContext sessionContext;

	EntityManager manager1 = null;

	EntityManager getEntityManager() {
		if (manager1 == null)
			manager1 = ServerHelper.getPersistanceManager();
		return manager1;
	}

	private ArrayList<Long> stack = new ArrayList<Long>();

	// Each ID is handed out once, because the copy is returned and the list emptied; null, not an
	// empty list, means nothing new.
	public ArrayList<Long> last() {
		synchronized (stack) {
			if (stack.size() > 0) {
				ArrayList<Long> stack = new ArrayList<Long>(this.stack);
				this.stack.clear();
				return stack;
			} else
				return null;
		}
	}

	// Starts true so finished() reports done before any set() call.
	private boolean isFinished = true;

	public boolean finished() {
		return isFinished;
	}

	private DBMediator mediator = DBMediatorAbstract.getInstance();

	// Invalid input (null or empty) changes nothing and still ends with finished() true.
	public void set(final Long deviceID, final String parameter,
			final String value) {
		isFinished = false;
		synchronized (stack) {
			// Emptying the list keeps IDs from a previous run out of this run's results.
			stack.clear();
		}
		if ((deviceID != null) && (parameter != null)
				&& (parameter.length() > 0) && (value != null)
				&& (value.length() > 0)) {
			try {
				mediator.workWithDB(new Executor() {
					public void doIt(Connection conn, Statement st)
							throws Exception {
						HashMap<Long, String> bands = mediator.getBandsByDevice(
								st, deviceID, "NodeID");
						Iterator<Long> bands_iter = bands.keySet().iterator();
						while (bands_iter.hasNext()) {
							Long bandID = bands_iter.next();
							// bandid holds the band's logical id (the key here)
							HashMap<Long, String> carriers = mediator
									.getCarriersByBand(st, bandID,
											"NodeID");
							// рассматриваем все их несущие
							Iterator<Long> iter = carriers.keySet().iterator();
							while (iter.hasNext()) {
								Long sectionCarreriID = iter.next();
								// The carrier map's value is the object ID as text; a non-numeric
								// value throws NumberFormatException out of doIt.
								Long objectID = Long.valueOf(carriers
										.get(sectionCarreriID));
								SystemConf conf = getEntityManager()
										.find(SystemConf.class,
												new SystemConfPK(objectID,
														parameter));
								// Carriers with no stored row for this parameter are skipped and
								// not reported.
								if (conf == null)
									continue;
								// The change is made on the entity just found; no explicit merge
								// or flush is done here.
								conf.setValue(value);
								synchronized (stack) {
									stack.add(sectionCarreriID);
								}
							}
						}
					}
				});
			} catch (Exception exc) {
				// Errors are only printed and finished() still turns true, so callers see success
				// or failure only through the IDs from last().
				exc.printStackTrace();
			}
		}
		isFinished = true;
	}
}

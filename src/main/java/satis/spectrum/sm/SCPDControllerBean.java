/*
 * Reads signal-to-noise poll data for a client-chosen list of section carriers and returns only
 * readings newer than those already reported to the same session. set() stores the carrier IDs and
 * empties the per-session cache; read() then queries each ID through the shared DBMediator inside
 * one workWithDB call. The cache, keyed by carrier ID, is shared state between the two methods,
 * and both lock on it. Call set() before read(), or read() returns an empty map.
 */
package satis.spectrum.sm;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.Resource;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;
import org.jboss.ejb3.annotation.SecurityDomain;

import satis.server.ServerHelper;

@Stateful(name = "SCPDControllerBean")
@SecurityDomain("satis")
@Remote(SCPDController.class)
@RemoteBindings({
		@RemoteBinding(jndiBinding = "SCPDControllerRemote"),
		@RemoteBinding(jndiBinding = "SCPDController", invokerName = "SatisInvokerConnector") })
public class SCPDControllerBean implements SCPDController {

	@Resource
	SessionContext sessionContext;

	EntityManager manager1 = null;

	EntityManager getEntityManager() {
		if (manager1 == null)
			manager1 = ServerHelper.getPersistanceManager();
		return manager1;
	}

	private ArrayList<Long> objectSectionCarrierIDS;

	// Clearing the cache here means the next read() reports every listed carrier again, whatever
	// its time.
	public void set(ArrayList<Long> objectSectionCarrierIDS) {
		synchronized (poll_data_cache) {
			this.objectSectionCarrierIDS = objectSectionCarrierIDS;
			poll_data_cache.clear();
		}
	}

	private static DBMediator mediator = DBMediatorAbstract.getInstance();

	private HashMap<Long, SectionCarrierPollData> poll_data_cache = new HashMap<Long, SectionCarrierPollData>();

	// Example: cached time 100, database time 100 gives no entry; database time 120 gives an entry
	// and replaces the cached one.
	public HashMap<Long, SectionCarrierPollData> read() throws RemoteException {
		HashMap<Long, SectionCarrierPollData> poll_data = new HashMap<Long, SectionCarrierPollData>();
		synchronized (poll_data_cache) {
			if ((objectSectionCarrierIDS != null)
					&& (objectSectionCarrierIDS.size() > 0)) {
				// A one-slot array lets the anonymous Executor hand an SQLException back out,
				// since captured locals must be final.
				final SQLException[] failure = new SQLException[1];
				mediator.workWithDB(new Executor() {
					public void doIt(Connection conn, Statement st)
							throws Exception {
						for (int i = 0; i < objectSectionCarrierIDS.size(); i++) {
							Long id = objectSectionCarrierIDS.get(i);
							try {
								HashMap<?, ?> data = mediator
										.getSectionCarrierPollData(st, id);
								long time = (Long) data.get("time");
								double signalnoise = (Double) data
										.get("signalnoise");
								if (poll_data_cache.containsKey(id)) {
									SectionCarrierPollData pd = poll_data_cache
											.get(id);
									// An equal or older time means nothing new for this carrier.
									if (pd.getTime() >= time)
										continue;
								}
								SectionCarrierPollData pd = new SectionCarrierPollData(
										id, time, signalnoise);
								poll_data.put(id, pd);
								poll_data_cache.put(id, pd);
							} catch (SQLException exc) {
								failure[0] = exc;
								// An SQL error stops the loop; any other exception, such as
								// unboxing a missing "time" value, skips only that carrier.
								return;
							} catch (Exception exc) {
								continue;
							}
						}
					}
				});
				if (failure[0] != null) {
					// Dropping the IDs cached in this call makes a retried read() report them
					// again.
					poll_data_cache.keySet().removeAll(poll_data.keySet());
					throw new RemoteException("Section carrier poll data could not be read", failure[0]);
				}
			}
		}
		return poll_data;
	}
}

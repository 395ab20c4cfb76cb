/*
 * Abstract subclass that adds nothing beyond a constructor forwarding both persistence and session
 * state.
 */
package satis.object;

import javax.ejb.SessionContext;
import javax.persistence.EntityManager;

public abstract class RouteParameterChanger extends DeviceParameterChanger {

	public RouteParameterChanger(EntityManager persistanceManager, SessionContext context) {
		super(persistanceManager, context);
	}
}

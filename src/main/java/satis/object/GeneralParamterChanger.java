/*
 * Default changer that passes parameter data through unchanged.
 */
package satis.object;

import java.util.Hashtable;

import javax.ejb.SessionContext;
import javax.persistence.EntityManager;

import satis.monitoringdata.ObjectTable;
import satis.server.ServerInnerException;
import satis.xmlconf.Datas;

public class GeneralParamterChanger extends DeviceParameterChanger {

	public GeneralParamterChanger(EntityManager persistanceManager, SessionContext context) {
		super(persistanceManager, context);
	}

	/**
	 * Returns a new one-entry table that maps the object's node ID to the same Datas instance it
	 * was given.
	 */
	@Override
	public Hashtable<Long, Datas> UpdateParameters(ObjectTable object, Datas data) throws ServerInnerException  {
		Hashtable<Long, Datas> result = new Hashtable<Long, Datas> ();
		result.put(object.getNodeID(), data);
		return result;
	}

}

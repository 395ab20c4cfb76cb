/*
 * Static lookups on the ServerCacher singleton: band check by type key loaded from bands.xml, and
 * type descriptor by id.
 */
package satis.spectrum.sm;

import java.rmi.RemoteException;

import satis.clientfe.TypeDescr;

public class ServerUtil {

	public static boolean isBand(int type) throws RemoteException {
		return ServerCacher.getInstance().getBandsDevices().containsKey(type);
	}
	
	public static TypeDescr getType(int type){
		return ServerCacher.getInstance().getTypes().get(type);
	}
}

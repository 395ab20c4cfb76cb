/*
 * Remote contract for talking to a controller by object id: get and set requests, gets with vector
 * parameters, immediate updates, tasks and terminal info. Each method can fail with
 * RemoteException. PAUSE and XML_DIVIDER are shared string markers.
 */
package satis.connection;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

public interface ToContra {	
	public static final String PAUSE = "pause";
	public static final String XML_DIVIDER = "-=xml=-";
	public Hashtable<?,?> sendGet(Long id , StringBuffer req) throws RemoteException;
	public Hashtable<?,?> sendSet(Long id , StringBuffer vec) throws RemoteException;
	public Hashtable<?,?> sendGetByVector(Long id, Vector<?>  params)throws RemoteException;
	public String updateNow(Long objectID) throws RemoteException;
	public String sendTask(Vector<?> v,Hashtable<?,?> p) throws RemoteException;
	public Hashtable<?,?>  getTerminal(Long objectID) throws  RemoteException;	
}

/*
 * Local counterpart of ToContra, with the same constants and operations, but every method declares
 * plain Exception instead of RemoteException.
 */
package satis.connection;

import java.util.Hashtable;
import java.util.Vector;

public interface ToContraLocal {	
	public static final String PAUSE = "pause";
	public static final String XML_DIVIDER = "-=xml=-";
	public Hashtable<?,?> sendGet(Long id , StringBuffer req) throws Exception;
	public Hashtable<?,?> sendSet(Long id , StringBuffer vec)throws Exception;
	public Hashtable<?,?> sendGetByVector(Long id, Vector<?>  params)throws Exception;
	public String updateNow(Long objectID)throws Exception;
	public String sendTask(Vector<?> v,Hashtable<?,?> p) throws Exception;
	public Hashtable<?,?>  getTerminal(Long objectID) throws  Exception;	
}

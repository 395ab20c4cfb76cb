/*
 * Remote exception reporting carriers that fall on a band border. It carries a set of ids and a
 * type, BANDS or CARRIERS, that says which kind of object the ids name.
 */
package satis.spectrum.sm;

import java.rmi.RemoteException;
import java.util.Set;

public class CarrierBorderException extends RemoteException
{
	public static int BANDS = 0;
	public static int CARRIERS = 1;
	
	private Set<Long> ids;
	private int type;
		
	public CarrierBorderException(Set<Long> ids, int type)
	{
		super("Carrier fall into border of the band.");
		this.ids = ids;
		this.type = type;
	}
	
	public Set<Long> getObjects()
	{
		return ids;
	}
	
	public int getType()
	{
		return this.type;
	}
	
}

/*
 * Contract: pass a list of Long IDs to set, then read back SectionCarrierPollData keyed by Long.
 */
package satis.spectrum.sm;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;

public interface SCPDController {
	
	public void set(ArrayList<Long> scIDs);
	
	public HashMap<Long,SectionCarrierPollData> read() throws RemoteException;
	

}

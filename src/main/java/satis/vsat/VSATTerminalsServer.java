package satis.vsat;

import java.util.List;

/**
 * Interface of VSAT Terminals Server
 *
 */
public interface VSATTerminalsServer {
/**
 * Returns vsat terminals whose GCU id equals the address of the specified object
 * and which have the same logical parent
 * @param objectID - id of the object holding the address
 * @return list of terminals, or null if the object has no address or no logical parent
 */
	List<VSATTerminal> getTerminals(Long objectID);
/**
 * Returns id of GCU object for specified vsat terminal
 * @param objectID
 * @return id of the GCU, or null if none is found
 */
	Long findGCUForTerminal(Long objectID);
/**
 * Returns data of all terminals and all GCUs for VSAT Hub  
 * @param objectID
 * @return list of terminal and GCU instances
 */
	List<VSATTerminalInstance> getViewForHub(Long objectID);
}

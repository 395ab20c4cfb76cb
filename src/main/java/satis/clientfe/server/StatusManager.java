/*
 * Local contract for recomputing child severity from an object id or logical id.
 */
package satis.clientfe.server;

public interface StatusManager {
	
	void updateChildSeverityForObjectParent(Long objectID);
	
	void updateChildSeverityForObject(Long objectID);
	
	void updateChildSeverityForLogical(Long logicalID);
}

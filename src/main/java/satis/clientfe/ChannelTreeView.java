/*
 * Declares a lookup that returns the RouteInstance list for a given Long id.
 */
package satis.clientfe;

import java.util.List;

public interface ChannelTreeView 
{
	public List<RouteInstance> getRoutes(Long id);  
}

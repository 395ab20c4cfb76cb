/*
 * Declares the remote contract for fetching map object features.
 */
package satis.server.geomap;

import java.util.List;

public interface ServerObjectLayer {

	public List<ObjectFeature> getObjectFeature();
}

/*
 * Contract for setting a named parameter value per device ID, then querying progress.
 */
package satis.spectrum.sm;

import java.util.ArrayList;

public interface SCbyDeviceSetter {
	public void set(Long deviceID,String parameter,String value);
	public ArrayList<Long> last();
	public boolean finished();
}

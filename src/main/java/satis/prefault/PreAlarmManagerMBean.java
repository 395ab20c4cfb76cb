/*
 * JMX management interface for accepting event batches and reporting endpoint load.
 */
package satis.prefault;

import java.util.Vector;

public interface PreAlarmManagerMBean {

	public boolean addEvents(String addr, int port,Vector ev);
	public String showLoadStats();

}

/*
 * Management interface of PollStarter; the PollStarter and PollStarterMBean name pair follows the
 * JMX standard MBean pattern, exposing status checks, log silencing, controller updates and
 * start/stop.
 */
package satis.pollscheduler;

public interface PollStarterMBean{
	boolean isMaster();
	boolean isPollAlive();
	boolean isUpdateAlive();
	String getGBCounters();

	void pollSchedulerSilence(boolean setSilent);
	void pollerSilence(Long controllerID, boolean setSilent);
	void updateSchedulerSilence(boolean setSilent, boolean silentCindy);

	void updateController(Long controllerID, boolean rightNow);
	void stopUpdating(Long controllerID);
	String showUpdateSchedule();

	ContraParams getContraParams(Long id);
	String showPollerSteps(boolean simple);
	String showPollerErrors(Long id);

	void start();
	void stop();
}

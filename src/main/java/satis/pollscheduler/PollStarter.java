/*
 * Management bean that owns the scheduler pair: start() runs a new PollScheduler on a daemon
 * thread and creates an UpdateScheduler tied to this bean, and stop() asks both to stop. The other
 * methods forward status, silence and refresh requests to them and expect start() to have run.
 */
package satis.pollscheduler;

public class PollStarter implements PollStarterMBean{
	private PollScheduler pollSch = null;
	private UpdateScheduler updSch = null;
	private Thread threadPoll;
	private boolean isMaster = false;
	private boolean active = false;

	public PollStarter(){
	}

	@Override
	public boolean isMaster() { return isMaster; }
	@Override
	public boolean isPollAlive() { return (threadPoll != null && threadPoll.isAlive()); }
	@Override
	public boolean isUpdateAlive() { return true; }
	@Override
	public String getGBCounters(){
		if(updSch == null) return "UpdateScheduler is not alive";
		return new StringBuilder(String.valueOf(updSch.getGoodCount())).append(" + ").append(updSch.getBadCount()).toString();
	}

	@Override
	public void pollSchedulerSilence(boolean setSilent){ pollSch.silentMode = setSilent; }
	@Override
	public void pollerSilence(Long controllerID, boolean setSilent){ pollSch.pollShutUp(controllerID, setSilent); }
	/**
	 * These are static fields, so the setting applies to every UpdateScheduler.
	 */
	@Override
	public void updateSchedulerSilence(boolean setSilent, boolean silentCindy){ UpdateScheduler.silentMode = setSilent; UpdateScheduler.silentCindy = silentCindy; }

	@Override
	public void updateController(Long controllerID, boolean rightNow){
		// The poller is refreshed from the database first; the controller is queued for update
		// only if a poller for it exists afterwards.
		if(pollSch.updatePoller(controllerID)) updSch.add2update(controllerID, rightNow);
		else sysOut(new StringBuilder("Controller is not found: ").append(controllerID).toString());
	}
	@Override
	public void stopUpdating(Long controllerID){
		updSch.stopUpdatingContra(controllerID);
	}
	@Override
	public String showUpdateSchedule(){
		if(updSch == null) return "UpdateScheduler is not alive";
		return updSch.showUpdateSchedule();
	}
	@Override
	public ContraParams getContraParams(Long id){
		return pollSch.getContraParams(id);
	}
	@Override
	public String showPollerSteps(boolean simple){
		if(pollSch != null) return pollSch.showPollerSteps(simple);
		return "pollSch is NULL";
	}
	@Override
	public String showPollerErrors(Long id){
		if(pollSch != null) return pollSch.showPollerErrors(id);
		return "pollSch is NULL";
	}

	@Override
	public void start(){
		// A second start while active is refused; stop() clears the flag so a later start()
		// creates new schedulers.
		if(active){//doesn't allow to start once more
			sysOut("Already running");
			return;
		}
		pollSch = new PollScheduler();
		threadPoll = new Thread(pollSch);
		// Daemon, so this thread doesn't keep the JVM running.
		threadPoll.setDaemon(true);
		threadPoll.start();

		updSch = new UpdateScheduler(this);
		active = true;
		isMaster = true;
	}

	private void sysOut(String text){
		System.out.println(new StringBuilder(">>PollStarter<< ").append(text).toString());
	}

	@Override
	public void stop(){
		// Only sets the stop flags; it doesn't wait for the poll thread to end.
		if(pollSch != null) pollSch.stopMeNow();
		if(updSch != null) updSch.stopMeNow();
		active = false;
		isMaster = false;
	}
}

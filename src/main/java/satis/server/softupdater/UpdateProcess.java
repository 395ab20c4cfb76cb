/*
 * Contract for one device update job: started once, polled for drained output lines, stopped on
 * request.
 */
package satis.server.softupdater;

import java.util.List;

public interface UpdateProcess extends Runnable{

	public abstract void start();

	public abstract List<String> getState();

	public abstract boolean isRunning();

	public abstract void stopUpdating();

	public abstract String getType();

	public abstract long getId();

	public abstract void run();

}

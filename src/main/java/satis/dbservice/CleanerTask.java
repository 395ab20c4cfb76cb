/*
 * Base TimerTask for the periodic cleanups; it holds the DBCleanerService that subclasses read
 * settings from and report to.
 */
package satis.dbservice;

import java.util.TimerTask;

public abstract class CleanerTask extends TimerTask {

    DBCleanerService service;

    public CleanerTask(DBCleanerService service) {
        this.service = service;
    }


   
    @Override
	public abstract void run();

	
}

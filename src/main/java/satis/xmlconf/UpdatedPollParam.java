/*
 * An UpdatedParam for one poll, carrying the poll id and type, an alarm-clearing flag and a nested
 * list of updated configuration parameters. getConfParam creates that list on first use.
 */
package satis.xmlconf;

import java.util.Vector;

public class UpdatedPollParam extends UpdatedParam {
	private Long                          pollID;
	private int                           pollType;
	Vector                  <UpdatedParam>confParam;
	private boolean clearAlarm          = false;

	public UpdatedPollParam(String name) {
	    super( name);
    }

    @Override
    public boolean equels(Object o) {
        if ( o instanceof UpdatedPollParam)
                return (name.equals( ((UpdatedPollParam)o).getName()));
        return false;
    }
	public boolean isClearAlarm() {
		return clearAlarm;
	}

	public void setClearAlarm(boolean clearAlarm) {
		this.clearAlarm = clearAlarm;
	}

	public Vector <UpdatedParam>getConfParam() {
		if (confParam == null)
			confParam = new Vector<UpdatedParam>();
		return confParam;
	}

	public void setConfParam(Vector<UpdatedParam>confParam) {
		this.confParam = confParam;
	}

	public Long getPollID() {
		return pollID;
	}

	public void setPollID(Long pollID) {
		this.pollID = pollID;
	}

	public int getPollType() {
		return pollType;
	}

	public void setPollType(int pollType) {
		this.pollType = pollType;
	}
	
	/**
	 * Returns null when confParam was never created or holds no element the probe's equals
	 * accepts; otherwise it returns the stored element found by indexOf.
	 */
	public UpdatedParam getUpdatedParam(String name)
	{
    	    if (confParam == null)
    		return null;
    	UpdatedParam p = new UpdatedParam(name);
    	int i = confParam.indexOf(p);
    	if (i < 0)
    		return null;
    	return confParam.get(i);
	}

}

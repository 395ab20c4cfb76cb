/*
 * Collects the outcome of an update for one object: its id, model and type, flags for a full
 * controller update, alarm clearing and change, and three lists of updated system, configuration
 * and poll parameters. The list getters create empty lists on demand. The by-name lookups return
 * null when a list was never created or holds no match.
 */
package satis.xmlconf;

import java.util.Vector;

public class UpdateResult {
	private boolean updateControllerFull = false;
	private boolean clearAlarm           = false;
	private Long                           objectID;
	private int                            model;
	private int                            type;
	private Vector <UpdatedParam    >      updateSystemParam;
	private Vector <UpdatedPollParam>      updatedPollParam;
	
	private Vector <UpdatedParam    >      updateConfParam;
	private boolean changed;
	
	public boolean isClearAlarm() {
		return clearAlarm;
	}
	public void setClearAlarm(boolean clearAlarm) {
		this.clearAlarm = clearAlarm;
	}
	public int getModel() {
		return model;
	}
	public void setModel(int model) {
		this.model = model;
	}
	public Long getObjectID() {
		return objectID;
	}
	public void setObjectID(Long objectID) {
		this.objectID = objectID;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	/**
	 * Creates the list on first call so entries can be appended; the three list getters all follow
	 * this pattern.
	 */
	public Vector<UpdatedParam> getUpdateConfParam() {
		if (updateConfParam == null)
			updateConfParam = new Vector<UpdatedParam>();
		return updateConfParam;
	}
	public void setUpdateConfParam(Vector<UpdatedParam> updateConfParam) {
		this.updateConfParam = updateConfParam;
	}
	public boolean isUpdateControllerFull() {
		return updateControllerFull;
	}
	public void setUpdateControllerFull(boolean updateControllerFull) {
		this.updateControllerFull = updateControllerFull;
	}
	public Vector<UpdatedPollParam> getUpdatedPollParam() {
		if (updatedPollParam == null)
			updatedPollParam = new Vector<UpdatedPollParam>();
		return updatedPollParam;
	}
	public void setUpdatedPollParam(Vector<UpdatedPollParam> updatedPollParam) {
		this.updatedPollParam = updatedPollParam;
	}
	public Vector<UpdatedParam> getUpdateSystemParam() {
		if (updateSystemParam == null)
			updateSystemParam = new Vector<UpdatedParam>();
		return updateSystemParam;
	}
	public void setUpdateSystemParam(Vector<UpdatedParam> updateSystemParam) {
		this.updateSystemParam = updateSystemParam;
	}
	public boolean isChanged() {
		return changed;
	}
	public void setChanged(boolean changed) {
		this.changed = changed;
	}
	/**
	 * Builds a probe UpdatedParam from name and lets indexOf find the first element the probe's
	 * equals accepts. It returns the stored element, not the probe, and reads the field without
	 * creating the list.
	 */
	public UpdatedParam getUpdatedSysParam(String name)
	{
		if (updateSystemParam == null)
			return null;
		UpdatedParam p = new UpdatedParam(name);
		int i = updateSystemParam.indexOf(p);
		if (i < 0)
			return null;
		return updateSystemParam.get(i);
	}
	/**
	 * Same probe-and-indexOf lookup as getUpdatedSysParam, over the configuration list.
	 */
	public UpdatedParam getUpdatedConfParam(String name)
	{
		if (updateConfParam == null)
			return null;
		UpdatedParam p = new UpdatedParam(name);
		int i = updateConfParam.indexOf(p);
		if (i < 0)
			return null;
		return updateConfParam.get(i);
	}
	/**
	 * Same lookup, using an UpdatedPollParam as the probe. Unlike the no-argument overload, it
	 * never creates the list.
	 */
	public UpdatedPollParam getUpdatedPollParam(String name)
	{
		if (updatedPollParam == null)
			return null;
		UpdatedPollParam p = new UpdatedPollParam(name);
		int i = updatedPollParam.indexOf(p);
		if (i < 0)
			return null;
		return updatedPollParam.get(i);
	}
	
	
}

/*
 * Records an action against a user and a device: who asked, the action's status and the backup
 * progress in odStatus. MSServiceImpl inserts it and returns the generated id. It later finds the
 * record by that id and sets odStatus to COMPLETED.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class EventHub {

	/**
	 * Stored by name as a string in odStatus. A record with no odStatus still counts as not done
	 * when a device's events are queried.
	 */
	public enum ODSTATUS {
		STARTED, COMPLETED
	}

	private ObjectId id;

	private String action;

	private String actionBy;

	private String actionStatus;

	private String actionToUserName;

	private String actionToDeviceUUID;

	private String odStatus;

	public ObjectId getId() {
		return this.id;
	}

	public String getAction() {
		return this.action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public void setActionStatus(String actionStatus) {
		this.actionStatus = actionStatus;
	}

	public void setActionToUserName(String actionToUserName) {
		this.actionToUserName = actionToUserName;
	}

	public void setActionToDeviceUUID(String actionToDeviceUUID) {
		this.actionToDeviceUUID = actionToDeviceUUID;
	}

	public void setOdStatus(String odStatus) {
		this.odStatus = odStatus;
	}
}

/*
 * A read-only schedule entry of a policy: a name, a start time, the week days it runs on and a
 * backup type string.
 */
package com.parablu.pcbd.domain;

import java.util.List;

public class Schedule {

	private String scheduleName;

	/** "HH:mm" */
	private String time;

	/** Days of the week, 1 = Sunday to 7 = Saturday. */
	private List<Integer> dayArray;

	private String backupType;

	public String getScheduleName() {
		return this.scheduleName;
	}

	public String getTime() {
		return this.time;
	}

	public List<Integer> getDayArray() {
		return this.dayArray;
	}

	public String getBackupType() {
		return this.backupType;
	}
}

/*
 * Carries a single schedule whose fields are set one by one: a name, a start time, the days, a
 * backup type and a container name. Only the start time and days can be read back; the others have
 * setters only.
 */
package com.pg.graph.helper;

import java.util.List;

public class ScheduleTO {

	private String scheduleName;

	private String startTime;

	private List<Integer> dayArray;

	private String backupType;

	private String containerName;

	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}

	public String getStartTime() {
		return this.startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public List<Integer> getDayArray() {
		return this.dayArray;
	}

	public void setDayArray(List<Integer> dayArray) {
		this.dayArray = dayArray;
	}

	public void setBackupType(String backupType) {
		this.backupType = backupType;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}
}

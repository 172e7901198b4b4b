/*
 * The last backup status of a device and the reason for it, found by device UUID.
 */
package com.parablu.pcbd.domain;

public class DeviceBackupOverView {

	private String deviceUUID;

	private String lastBkpStatus;

	private String reason;

	public String getLastBkpStatus() {
		return this.lastBkpStatus;
	}

	public String getReason() {
		return this.reason;
	}
}

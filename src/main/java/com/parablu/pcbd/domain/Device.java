package com.parablu.pcbd.domain;

public class Device {

	private String deviceUUID;

	private String userName;

	private boolean blocked;

	private boolean deleted;

	/** Which backup the device stands for: ONEDRIVE or EXCHANGE. */
	private String deviceType;

	public String getDeviceUUID() {
		return this.deviceUUID;
	}

	public String getUserName() {
		return this.userName;
	}

	public boolean isBlocked() {
		return this.blocked;
	}

	public boolean isDeleted() {
		return this.deleted;
	}
}

/*
 * The restore state of a device, found by UUID, with a suspend flag.
 */
package com.parablu.pcbd.domain;

public class RestoreEvents {

	private String deviceUUID;

	private boolean suspendBackup;

	public boolean isSuspendBackup() {
		return this.suspendBackup;
	}
}

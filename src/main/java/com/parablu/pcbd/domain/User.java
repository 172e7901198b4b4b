/*
 * A user of the backup: a name, an active flag, flags for whether OneDrive and Exchange backup are
 * on, and the policy name MSServiceImpl uses to find the user's policy and a policy's users.
 */
package com.parablu.pcbd.domain;

public class User {

	private String userName;

	private boolean active;

	private boolean onedriveBkpEnabled;

	private boolean exchangeBkpEnabled;

	private String officePolicyName;

	public String getUserName() {
		return this.userName;
	}

	public boolean isActive() {
		return this.active;
	}

	public boolean isOnedriveBkpEnabled() {
		return this.onedriveBkpEnabled;
	}

	public boolean isExchangeBkpEnabled() {
		return this.exchangeBkpEnabled;
	}

	public String getOfficePolicyName() {
		return this.officePolicyName;
	}
}

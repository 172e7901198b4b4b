package com.parablu.pcbd.domain;

/** Stands for a OneDrive pass under way for one user of a policy. */
public class ODBBackupBatch {

	private String policyName;

	private String userName;

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}

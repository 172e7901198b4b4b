/*
 * A cloud record read from the store, holding its id, name, customisable details and thread size.
 * MSServiceImpl finds it by cloudId and uses the name as a directory level under backupDir.
 */
package com.parablu.pcbd.domain;

import java.util.List;

public class Cloud {

	private int cloudId;

	private String cloudName;

	private List<CloudCustomisableDetails> cloudCustomisableDetails;

	private int threadSize;

	public int getCloudId() {
		return this.cloudId;
	}

	public String getCloudName() {
		return this.cloudName;
	}

	public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
		return this.cloudCustomisableDetails;
	}

	public int getThreadSize() {
		return this.threadSize;
	}
}

/*
 * A single named detail listed under a cloud, read-only here.
 */
package com.parablu.pcbd.domain;

public class CloudCustomisableDetails {

	private String name;

	public String getName() {
		return this.name;
	}
}

/*
 * A single gateway of a policy's mail side, named by its address.
 */
package com.parablu.pcbd.domain;

public class PrivacyGateway {

	/** host:port, e.g. "localhost:8443" */
	private String gatewayName;

	public String getGatewayName() {
		return this.gatewayName;
	}
}

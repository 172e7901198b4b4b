/*
 * Starts the stand-ins for the outside servers, on the ports that settings.properties and
 * stubs/seed.json name: MongoDB (loaded with stubs/seed.json) on 27017, Microsoft Graph (serving
 * stubs/data) on 8081 and the privacy gateway on 8443.
 */
package com.pg.stubs;

import java.nio.file.Files;
import java.nio.file.Paths;

import com.pg.helper.constant.PCHelperConstant;

public class StandIns {

	public static void main(String[] args) throws Exception {
		MongoStandIn.start(27017, PCHelperConstant.getSetting("mongo.database"),
				Files.readString(Paths.get("stubs/seed.json")));
		GraphStandIn.start(8081, Paths.get("stubs/data"));
		GatewayStandIn.start(8443);
		System.out.println("Stand-ins are up; Ctrl-C stops them.");
		Thread.currentThread().join();
	}
}

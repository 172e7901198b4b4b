/*
 * Starts the stand-ins for the outside servers, on the ports that settings.properties names:
 * MongoDB (loaded with stubs/seed.json) on 27017.
 */
package com.pg.stubs;

import java.nio.file.Files;
import java.nio.file.Paths;

import com.pg.helper.constant.PCHelperConstant;

public class StandIns {

	public static void main(String[] args) throws Exception {
		MongoStandIn.start(27017, PCHelperConstant.getSetting("mongo.database"),
				Files.readString(Paths.get("stubs/seed.json")));
		System.out.println("Stand-ins are up; Ctrl-C stops them.");
		Thread.currentThread().join();
	}
}

/*
 * Runs MSDownloadJob.processUser for users that are each seeded into one skip condition, then
 * counts START_BACKUP records in eventHub per device. Only an in-memory Mongo is started, and no
 * assertion here looks at Graph or at backed-up files. Each test touches only its own users, so
 * the two tests don't depend on the order they run in.
 */
package com.pg.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.MongoTemplate;

import com.mongodb.client.MongoClients;
import com.pg.stubs.MongoStandIn;
import com.pg.timer.MSDownloadJob;

import de.bwaldvogel.mongo.MongoServer;

/** The rules that keep MSDownloadJob.processUser from starting a backup, over the real service. */
class ProcessUserSkipRulesTest {

	/**
	 * One user and one ONEDRIVE device per condition, each named after its condition; free and
	 * again meet none of them.
	 */
	private static final String SEED = """
			{ "cloud": [ { "cloudId": 1, "cloudName": "test" } ],
			  "officeBackupPolicy": [ { "policyName": "P" } ],
			  "user": [ { "userName": "blocked", "officePolicyName": "P" }, { "userName": "deferred", "officePolicyName": "P" },
			            { "userName": "full", "officePolicyName": "P" }, { "userName": "started", "officePolicyName": "P" },
			            { "userName": "batch", "officePolicyName": "P" }, { "userName": "free", "officePolicyName": "P" },
			            { "userName": "again", "officePolicyName": "P" } ],
			  "device": [ { "deviceUUID": "blocked-od", "userName": "blocked", "deviceType": "ONEDRIVE", "blocked": true },
			              { "deviceUUID": "deferred-od", "userName": "deferred", "deviceType": "ONEDRIVE" },
			              { "deviceUUID": "full-od", "userName": "full", "deviceType": "ONEDRIVE" },
			              { "deviceUUID": "started-od", "userName": "started", "deviceType": "ONEDRIVE" },
			              { "deviceUUID": "batch-od", "userName": "batch", "deviceType": "ONEDRIVE" },
			              { "deviceUUID": "free-od", "userName": "free", "deviceType": "ONEDRIVE" },
			              { "deviceUUID": "again-od", "userName": "again", "deviceType": "ONEDRIVE" } ],
			  "deviceBackupOverView": [ { "deviceUUID": "deferred-od", "lastBkpStatus": "INTERRUPTED", "reason": "1996" } ],
			  "eventHub": [ { "actionToDeviceUUID": "full-od", "action": "FULL_BACKUP" },
			                { "actionToDeviceUUID": "started-od", "action": "START_BACKUP", "odStatus": "STARTED" } ],
			  "oDBBackupBatch": [ { "policyName": "P", "userName": "batch" } ] }
			""";

	private static MongoServer server;

	private static MongoTemplate mongoTemplate;

	private static MSService msService;

	@BeforeAll
	static void start() {
		server = MongoStandIn.start(0, "test", SEED);
		mongoTemplate = new MongoTemplate(MongoClients.create(server.getConnectionString()), "test");
		msService = new MSServiceImpl(mongoTemplate, "http://localhost:1", "target/unused");
	}

	@AfterAll
	static void stop() {
		server.shutdownNow();
	}

	@Test
	void eachSkipRuleLeavesNoNewStartBackupEvent() {
		for (String user : new String[] { "blocked", "deferred", "full", "started", "batch", "free" }) {
			runProcessUser(user);
		}
		assertEquals(0, startBackupEvents("blocked-od"), "blocked device");
		assertEquals(0, startBackupEvents("deferred-od"), "INTERRUPTED with reason 1996");
		assertEquals(0, startBackupEvents("full-od"), "open FULL_BACKUP event");
		// The seeded START_BACKUP is counted here, so 1 means no second one was added.
		assertEquals(1, startBackupEvents("started-od"), "open START_BACKUP event: only that one");
		assertEquals(0, startBackupEvents("batch-od"), "current batch");
		assertEquals(1, startBackupEvents("free-od"), "nothing in the way");
	}

	/**
	 * Two runs for again: an event left open by the first run would block the second, as the
	 * seeded STARTED event does for started; both runs' events end COMPLETED.
	 */
	@Test
	void anEventMarkedDoneNoLongerBlocksTheNextRun() {
		runProcessUser("again");
		runProcessUser("again");
		assertEquals(2, startBackupEvents("again-od"));
		assertEquals(2, mongoTemplate.count(query(where("actionToDeviceUUID").is("again-od").and("odStatus")
				.is("COMPLETED")), "eventHub"));
	}

	/**
	 * Uses a fresh job each run and picks the user out of policy P's users by name; get throws
	 * NoSuchElementException for a name not in the seed. The same policy goes in as both policy
	 * arguments, and the flag is false.
	 */
	private static void runProcessUser(String userName) {
		MSDownloadJob job = new MSDownloadJob();
		job.setMsService(msService);
		job.processUser(
				msService.getAllUsersForOfficeBackupPolicy(1, "P").stream()
						.filter(user -> user.getUserName().equals(userName)).findFirst().get(),
				msService.getCloud(1), msService.getOfficeBackupPolicyForUserName(1, userName),
				msService.getOfficeBackupPolicyForUserName(1, userName), false, System.currentTimeMillis());
	}

	/**
	 * Counts START_BACKUP records whatever their odStatus, seeded ones included.
	 */
	private static long startBackupEvents(String deviceUUID) {
		return mongoTemplate.count(query(where("actionToDeviceUUID").is(deviceUUID).and("action").is("START_BACKUP")),
				"eventHub");
	}
}

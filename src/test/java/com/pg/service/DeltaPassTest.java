package com.pg.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

import com.mongodb.client.MongoClients;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.stubs.GatewayStandIn;
import com.pg.stubs.GraphStandIn;
import com.pg.stubs.MongoStandIn;
import com.pg.timer.MSDownloadJob;
import com.pg.timer.MailAutoScheduleJob;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import de.bwaldvogel.mongo.MongoServer;

/** Both jobs' processUser and upload refill through the real delta passes, against the Graph and gateway stand-ins. */
class DeltaPassTest {

	/**
	 * The gateway's port is known only once it starts, so start fills each %1$d in with
	 * String.formatted. Policy P excludes /Private from OneDrive and Junk from mail, while F
	 * excludes nothing; user a's own Inbox exclusion on a-mail is what the last test checks. u
	 * sets none of the active or backup-enabled flags, while v, used by the refill test, has all
	 * three true.
	 */
	private static final String SEED = """
			{ "cloud": [ { "cloudId": 1, "cloudName": "test" } ],
			  "officeBackupPolicy": [ { "policyName": "P", "odExcludedFolders": [ { "folderPath": "/Private" } ],
			      "mailExcludedFolders": [ { "folderPath": "Junk" } ], "mailPrivacyGateways": [ { "gatewayName": "localhost:%1$d" } ] },
			    { "policyName": "F", "mailPrivacyGateways": [ { "gatewayName": "localhost:%1$d" } ] } ],
			  "userDefinedFolders": [ { "deviceUUID": "a-mail", "userName": "a", "folderPath": "Inbox", "exclusion": true } ],
			  "user": [ { "userName": "u", "officePolicyName": "P" },
			            { "userName": "v", "officePolicyName": "P", "active": true, "onedriveBkpEnabled": true, "exchangeBkpEnabled": true } ],
			  "device": [ { "deviceUUID": "u-od", "userName": "u", "deviceType": "ONEDRIVE" },
			              { "deviceUUID": "u-mail", "userName": "u", "deviceType": "EXCHANGE" },
			              { "deviceUUID": "v-od", "userName": "v", "deviceType": "ONEDRIVE" },
			              { "deviceUUID": "v-mail", "userName": "v", "deviceType": "EXCHANGE" } ] }
			""";

	@TempDir
	static Path data;

	/**
	 * Backup destination given to MSServiceImpl; the assertions find files under
	 * {cloudName}/{user}/drive or mail, where the seeded cloud name is test.
	 */
	@TempDir
	static Path backup;

	private static MongoServer mongo;

	private static HttpServer graph;

	/**
	 * Reassigned by the mail test, which stops this server and starts a new one on the same port.
	 */
	private static HttpsServer gateway;

	private static MongoTemplate mongoTemplate;

	private static MSService msService;

	@BeforeAll
	static void start() throws Exception {
		// Started before Mongo because the seed needs its port.
		gateway = GatewayStandIn.start(0);
		mongo = MongoStandIn.start(0, "test", SEED.formatted(gateway.getAddress().getPort()));
		graph = GraphStandIn.start(0, data);
		mongoTemplate = new MongoTemplate(MongoClients.create(mongo.getConnectionString()), "test");
		msService = new MSServiceImpl(mongoTemplate, "http://localhost:" + graph.getAddress().getPort() + "/v1.0",
				backup.toString());
	}

	@AfterAll
	static void stop() {
		graph.stop(0);
		gateway.stop(0);
		mongo.shutdownNow();
	}

	/**
	 * Three runs of the OneDrive pass for u: the first lists every file but skips /Private, the
	 * second gets only the changed a.txt through the stored delta link, and the third, with the
	 * fifth argument true, lists everything again.
	 */
	@Test
	void drivePassTakesIncludedFilesThenOnlyChangedOnesAndAllAgainWhenThePolicyChanged() throws IOException {
		write("u/drive/Docs/a.txt", "a");
		write("u/drive/Docs/b.txt", "b");
		write("u/drive/Private/c.txt", "c");
		MSDownloadJob job = new MSDownloadJob();
		job.setMsService(msService);

		job.processUser(user(), msService.getCloud(1), policy(), policy(), false, System.currentTimeMillis());
		assertEquals(List.of("Docs/a.txt", "Docs/b.txt"), backedUp("test/u/drive"));

		cleanBackup();
		Files.setLastModifiedTime(write("u/drive/Docs/a.txt", "a2"),
				FileTime.fromMillis(System.currentTimeMillis() + 1000));
		job.processUser(user(), msService.getCloud(1), policy(), policy(), false, System.currentTimeMillis());
		assertEquals(List.of("Docs/a.txt"), backedUp("test/u/drive"));
		assertEquals("a2", Files.readString(backup.resolve("test/u/drive/Docs/a.txt")));

		cleanBackup();
		job.processUser(user(), msService.getCloud(1), policy(), policy(), true, System.currentTimeMillis());
		assertEquals(List.of("Docs/a.txt", "Docs/b.txt"), backedUp("test/u/drive"));
		assertEquals(0, mongoTemplate.getCollection("oDBBackupBatch").countDocuments(), "batch removed at the end");
	}

	/**
	 * Mail pass for u: policy P drops Junk, and with the gateway stopped the pass backs nothing
	 * up.
	 */
	@Test
	void mailPassTakesFoldersTheGatewayLetsThrough() throws Exception {
		write("u/mail/Inbox/m1.eml", "Subject: one");
		write("u/mail/Junk/m2.eml", "Subject: two");
		MailAutoScheduleJob job = new MailAutoScheduleJob();
		job.setMsService(msService);

		job.processUser(user(), msService.getCloud(1), policy(), policy(), false, System.currentTimeMillis());
		List<String> messages = backedUp("test/u/mail");
		assertEquals(1, messages.size());
		// The job picks message file names, so the one file is found by listing the folder and
		// checked by its content.
		assertEquals("Subject: one", Files.readString(backup.resolve("test/u/mail").resolve(messages.get(0))));
		assertFalse(Files.exists(backup.resolve("test/u/mail/Junk")));

		int gatewayPort = gateway.getAddress().getPort();
		// The port is kept so the gateway can come back where the seeded policies point.
		gateway.stop(0);
		cleanBackup();
		job.processUser(user(), msService.getCloud(1), policy(), policy(), true, System.currentTimeMillis());
		// Restarted before the assertions, so a failure below still leaves the gateway up for the
		// other tests that share it.
		gateway = GatewayStandIn.start(gatewayPort);
		assertFalse(Files.exists(backup.resolve("test/u/mail")), "gateway down: nothing backed up");
		assertEquals(1, mongoTemplate.count(query(where("actionToDeviceUUID").is("u-mail")), "eventHub"));
	}

	/**
	 * Each job gets a completion service whose one task has already finished and a list holding
	 * only v; the test then polls eventHub for up to 30 seconds for COMPLETED START_BACKUP events
	 * before it checks the files.
	 */
	@Test
	void eachJobsRefillBacksUpTheListOnceATaskInTheCallersPoolHasFinished() throws Exception {
		// Snapshot taken first so batchPoolsEnded can tell threads started during this test from
		// those that already existed.
		Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
		write("v/drive/Docs/d.txt", "d");
		write("v/mail/Inbox/m.eml", "Subject: refill");
		// Index 1 is v, the second user of policy P in seed order.
		User v = msService.getAllUsersForOfficeBackupPolicy(1, "P").get(1);
		MSDownloadJob driveJob = new MSDownloadJob();
		driveJob.setMsService(msService);
		MailAutoScheduleJob mailJob = new MailAutoScheduleJob();
		mailJob.setMsService(msService);
		ExecutorService driveExecutor = Executors.newSingleThreadExecutor();
		ExecutorService mailExecutor = Executors.newSingleThreadExecutor();
		try {
			driveJob.checkThreadStatusAndStartUpload(msService.getCloud(1), poolWithAFinishedTask(driveExecutor), List.of(v));
			mailJob.checkThreadStatusAndStartUpload(msService.getCloud(1), poolWithAFinishedTask(mailExecutor), List.of(v));
			assertTrue(backupCompleted("v-od") && backupCompleted("v-mail"), "both START_BACKUP events COMPLETED");
		} finally {
			// Both executors also name their threads pool-N-thread-M, so they are shut down before
			// batchPoolsEnded looks for such threads.
			driveExecutor.shutdownNow();
			mailExecutor.shutdownNow();
		}
		assertEquals(List.of("Docs/d.txt"), backedUp("test/v/drive"));
		List<String> messages = backedUp("test/v/mail");
		assertEquals(1, messages.size());
		assertEquals("Subject: refill", Files.readString(backup.resolve("test/v/mail").resolve(messages.get(0))));
		assertTrue(batchPoolsEnded(threadsBefore), "each batch's pool ends once its workers are done");
	}

	/**
	 * Six users share policy F and go through one call; only a has an Inbox exclusion of its own,
	 * so a's Inbox must stay empty while b1 to b5 each get their one message.
	 */
	@Test
	void aMailBatchKeepsEachUsersOwnFoldersToThatUser() throws Exception {
		List<String> names = List.of("a", "b1", "b2", "b3", "b4", "b5");
		for (String name : names) {
			mongoTemplate.insert(new Document("userName", name).append("officePolicyName", "F").append("active", true)
					.append("exchangeBkpEnabled", true), "user");
			mongoTemplate.insert(new Document("deviceUUID", name + "-mail").append("userName", name)
					.append("deviceType", "EXCHANGE"), "device");
			write(name + "/mail/Inbox/m.eml", "Subject: " + name);
		}
		MailAutoScheduleJob job = new MailAutoScheduleJob();
		job.setMsService(msService);
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			job.checkThreadStatusAndStartUpload(msService.getCloud(1), poolWithAFinishedTask(executor),
					msService.getAllUsersForOfficeBackupPolicy(1, "F"));
			for (String name : names) {
				assertTrue(backupCompleted(name + "-mail"), name + "'s START_BACKUP event COMPLETED");
			}
		} finally {
			executor.shutdownNow();
		}
		assertEquals(List.of(), backedUp("test/a/mail/Inbox"), "a excludes its Inbox");
		for (String name : names.subList(1, names.size())) {
			assertEquals(1, backedUp("test/" + name + "/mail/Inbox").size(), name + "'s Inbox");
		}
	}

	/** Waits at most 20 s for the worker threads that the batches started to end. */
	private static boolean batchPoolsEnded(Set<Thread> threadsBefore) throws InterruptedException {
		// Checks once a second; true as soon as no thread outside the snapshot has a name in the
		// pattern that the Executors default thread factory uses.
		for (int second = 0; second < 20; second++) {
			if (Thread.getAllStackTraces().keySet().stream().noneMatch(
					thread -> !threadsBefore.contains(thread) && thread.getName().matches("pool-\\d+-thread-\\d+"))) {
				return true;
			}
			Thread.sleep(1000);
		}
		return false;
	}

	/**
	 * Submitting and then waiting on get leaves the finished future in the completion queue,
	 * because nothing takes it, so a poll or take on the returned service finds a finished task at
	 * once.
	 */
	private static CompletionService<String> poolWithAFinishedTask(ExecutorService executor) throws Exception {
		CompletionService<String> pool = new ExecutorCompletionService<>(executor);
		pool.submit(() -> "").get();
		return pool;
	}

	/**
	 * Up to 30 checks a second apart, then one more, so a record written during the last sleep
	 * still counts.
	 */
	private static boolean backupCompleted(String deviceUUID) throws InterruptedException {
		Query completed = query(where("actionToDeviceUUID").is(deviceUUID).and("odStatus").is("COMPLETED"));
		for (int second = 0; second < 30 && !mongoTemplate.exists(completed, "eventHub"); second++) {
			Thread.sleep(1000);
		}
		return mongoTemplate.exists(completed, "eventHub");
	}

	/**
	 * The first user of policy P in seed order, u.
	 */
	private static User user() {
		return msService.getAllUsersForOfficeBackupPolicy(1, "P").get(0);
	}

	/**
	 * u's policy, P; the tests pass it as both policy arguments.
	 */
	private static OfficeBackupPolicy policy() {
		return msService.getOfficeBackupPolicyForUserName(1, "u");
	}

	/**
	 * Creates parent folders and returns the file's path so callers can change its modified time.
	 */
	private static Path write(String file, String content) throws IOException {
		Path path = data.resolve(file);
		Files.createDirectories(path.getParent());
		return Files.writeString(path, content);
	}

	/**
	 * Reverse order deletes children before their folders, which must be empty to be deleted; the
	 * backup root itself stays, and a failed File.delete is ignored.
	 */
	private static void cleanBackup() throws IOException {
		try (Stream<Path> walk = Files.walk(backup)) {
			walk.sorted(Comparator.reverseOrder()).filter(path -> !path.equals(backup)).forEach(path -> path.toFile().delete());
		}
	}

	/**
	 * Paths relative to the folder, sorted so assertions can compare lists; a folder that was
	 * never created reads as empty.
	 */
	private static List<String> backedUp(String folder) throws IOException {
		Path root = backup.resolve(folder);
		if (!Files.exists(root)) {
			return List.of();
		}
		try (Stream<Path> walk = Files.walk(root)) {
			return walk.filter(Files::isRegularFile).map(file -> root.relativize(file).toString()).sorted().toList();
		}
	}
}

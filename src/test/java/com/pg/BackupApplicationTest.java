/*
 * Starts an in-memory Mongo server seeded with SEED, a Graph server over the temporary data
 * directory and an HTTPS gateway, all on free ports. It points the program's settings at them
 * through system properties and boots the real context once for every test. The tests then poll
 * the eventHub collection, MemoryStore and the Quartz scheduler until the backups appear in the
 * temporary backup directory. MethodOrderer.OrderAnnotation runs the @Order(1) test before the
 * unordered ones.
 */
package com.pg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;

import com.pg.helper.utils.MemoryStore;
import com.pg.stubs.GatewayStandIn;
import com.pg.stubs.GraphStandIn;
import com.pg.stubs.MongoStandIn;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import de.bwaldvogel.mongo.MongoServer;

/**
 * Both jobs as the program starts them, on a schedule two minutes ahead: each waits for its
 * backup (the jobs hold the policy a minute before they start it) and its event marked done. The
 * Idle policy, with no users, shares the schedule.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BackupApplicationTest {

	/**
	 * %1$s is the schedule time, filled in for both schedules of both policies, and %2$d is the
	 * gateway port. No user names Idle, so it has no users. E2E excludes "/Private", so c.txt must
	 * not be backed up.
	 */
	private static final String SEED = """
			{ "cloud": [ { "cloudId": 1, "cloudName": "test",
			      "cloudCustomisableDetails": [ { "name": "OneDrive Backup Enabled" }, { "name": "Exchange Backup Enabled" } ] } ],
			  "officeBackupPolicy": [ { "policyName": "E2E", "lastModifiedTimestamp": 1,
			      "odSchedules": [ { "time": "%1$s", "dayArray": [1, 2, 3, 4, 5, 6, 7] } ],
			      "mailSchedules": [ { "time": "%1$s", "dayArray": [1, 2, 3, 4, 5, 6, 7] } ],
			      "odExcludedFolders": [ { "folderPath": "/Private" } ], "mailPrivacyGateways": [ { "gatewayName": "localhost:%2$d" } ] },
			    { "policyName": "Idle", "odSchedules": [ { "time": "%1$s", "dayArray": [1, 2, 3, 4, 5, 6, 7] } ],
			      "mailSchedules": [ { "time": "%1$s", "dayArray": [1, 2, 3, 4, 5, 6, 7] } ] } ],
			  "user": [ { "userName": "u", "officePolicyName": "E2E", "active": true, "onedriveBkpEnabled": true, "exchangeBkpEnabled": true } ],
			  "device": [ { "deviceUUID": "u-od", "userName": "u", "deviceType": "ONEDRIVE" },
			              { "deviceUUID": "u-mail", "userName": "u", "deviceType": "EXCHANGE" } ] }
			""";

	@TempDir
	static Path data;

	@TempDir
	static Path backup;

	private static MongoServer mongo;

	private static HttpServer graph;

	private static HttpsServer gateway;

	private static AnnotationConfigApplicationContext context;

	@BeforeAll
	static void start() throws Exception {
		// Paths under data start with the user name. The drive tests expect Docs/a.txt copied and
		// Private/c.txt skipped.
		write("u/drive/Docs/a.txt", "a");
		write("u/drive/Private/c.txt", "c");
		write("u/mail/Inbox/m1.eml", "Subject: one");
		// Port 0 picks a free port, which is read back through getAddress for the seed data.
		gateway = GatewayStandIn.start(0);
		// Every day of the week is listed, so wrapping past midnight still schedules a run. For
		// example, 23:59:30 gives "00:01".
		String inTwoMinutes = LocalTime.now().plusMinutes(2).format(DateTimeFormatter.ofPattern("HH:mm"));
		mongo = MongoStandIn.start(0, "e2e", SEED.formatted(inTwoMinutes, gateway.getAddress().getPort()));
		graph = GraphStandIn.start(0, data);
		// Set before the context exists because getSetting prefers system properties and the beans
		// read their settings when they are created.
		System.setProperty("mongo.uri", mongo.getConnectionString());
		System.setProperty("mongo.database", "e2e");
		System.setProperty("graph.url", "http://localhost:" + graph.getAddress().getPort() + "/v1.0");
		System.setProperty("backup.dir", backup.toString());
		// Building the context starts the scheduler, which fires both jobs at once and then at the
		// configured interval.
		context = new AnnotationConfigApplicationContext(BackupApplication.class);
	}

	@AfterAll
	static void stop() {
		// The context closes first, so the jobs stop before the servers they call go away.
		context.close();
		graph.stop(0);
		gateway.stop(0);
		mongo.shutdownNow();
	}

	@Test
	void oneDriveJobBacksUpTheIncludedFilesAtTheSchedule() throws IOException {
		awaitEventDone("u-od");
		assertEquals("a", Files.readString(backup.resolve("test/u/drive/Docs/a.txt")));
		// Exclusion stops every file under Private from being written, so not even its directory
		// is created.
		assertFalse(Files.exists(backup.resolve("test/u/drive/Private")));
	}

	@Test
	void mailJobBacksUpTheMessagesAtTheSchedule() throws IOException {
		awaitEventDone("u-mail");
		// Files are named by message id. There is a single message, so the first file listed is
		// it.
		try (Stream<Path> messages = Files.list(backup.resolve("test/u/mail/Inbox"))) {
			assertEquals("Subject: one", Files.readString(messages.findFirst().get()));
		}
	}

	/**
	 * The Idle policy has no users: each job lets it go at its schedule, to start it again later.
	 * Runs first, so that it sees each job's marker while it is set.
	 */
	@Test
	@Order(1)
	void aPolicyWithNoUsersAtItsScheduleLosesItsMarker() {
		List<String> markers = List.of("SCH_Idle", "Idle");
		Set<String> seen = new HashSet<>();
		await(() -> {
			// seen keeps every marker that has ever been set, and the wait ends only when both
			// were seen and both are gone again.
			markers.stream().filter(marker -> MemoryStore.get(marker) != null).forEach(seen::add);
			return seen.size() == 2 && markers.stream().allMatch(marker -> MemoryStore.get(marker) == null);
		}, "each job's marker for Idle set a minute before its schedule and deleted at it");
	}

	@Test
	void aLaterRunOfEachJobStartsNoMoreTimers() throws SchedulerException, InterruptedException {
		awaitEventDone("u-od");
		awaitEventDone("u-mail");
		// The baseline count is taken after both scheduled backups are done, so their timer
		// threads are already counted.
		long timers = timerThreads();
		Scheduler scheduler = context.getBean(Scheduler.class);
		int runs = scheduler.getMetaData().getNumberOfJobsExecuted();
		// triggerJob fires each job once more outside its schedule.
		for (JobKey job : scheduler.getJobKeys(GroupMatcher.anyJobGroup())) {
			scheduler.triggerJob(job);
		}
		// Waits up to 30 seconds for the two extra runs to be counted and for no job to be
		// running.
		for (int second = 0; second < 30 && (scheduler.getMetaData().getNumberOfJobsExecuted() < runs + 2
				|| !scheduler.getCurrentlyExecutingJobs().isEmpty()); second++) {
			Thread.sleep(1000);
		}
		assertEquals(runs + 2, scheduler.getMetaData().getNumberOfJobsExecuted());
		assertEquals(timers, timerThreads());
	}

	/**
	 * Counts threads whose names start with "Timer-", the default naming of java.util.Timer
	 * threads.
	 */
	private static long timerThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-"))
				.count();
	}

	private static void awaitEventDone(String deviceUUID) {
		MongoTemplate mongoTemplate = context.getBean(MongoTemplate.class);
		// Waits for exactly one completed START_BACKUP event for the device.
		await(() -> mongoTemplate.getCollection("eventHub").countDocuments(new Document("actionToDeviceUUID", deviceUUID)
				.append("action", "START_BACKUP").append("odStatus", "COMPLETED")) == 1,
				"START_BACKUP event of " + deviceUUID + " marked done");
	}

	/** Waits at most four minutes for the condition. */
	private static void await(BooleanSupplier condition, String what) {
		// Polls once a second. The final assert checks the condition again, so success on the last
		// poll still passes.
		long end = System.currentTimeMillis() + 240000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag rather than dropping it.
				Thread.currentThread().interrupt();
			}
		}
		assertTrue(condition.getAsBoolean(), what);
	}

	private static void write(String file, String content) throws IOException {
		Path path = data.resolve(file);
		// Creates the parent directories so nested paths such as u/drive/Docs can be written.
		Files.createDirectories(path.getParent());
		Files.writeString(path, content);
	}
}

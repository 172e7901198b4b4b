/*
 * Runs as a Quartz job that, when the cloud with id 1 has a "OneDrive Backup Enabled" setting,
 * starts a self-refilling set of policy workers and leaves them running after the job returns.
 * Each policy worker takes the next OneDrive backup policy from a shared static queue. When that
 * policy's next schedule is one minute away, the worker marks it with an SCH_ key in MemoryStore,
 * waits that minute and hands the policy's backup-enabled users to uploadFiles on a cached pool.
 * uploadFiles stores those users in the static policyUserMap, where five workers pull them one at
 * a time through getUserForProcessing and back each one up through MSService, recording an event
 * hub entry. Timers take finished futures from the completion services and submit a replacement
 * task for each, so a fixed number of tasks keeps circling, while getNextScheduledMinute turns
 * day-of-week and HH:mm schedules into minutes until the next run.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.Schedule;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.pg.graph.helper.ScheduleTO;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.service.MSService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class MSDownloadJob extends QuartzJobBean implements Job {

	private MSService msService;

	public void setMsService(MSService msService) {
		this.msService = msService;
	}

	/**
	 * Usernames whose backup is running. getUserForProcessing adds a name when it hands the user
	 * out, and uploadUserFiles and initiateBackup remove it when that user is done, so a user
	 * already in the set is dropped from any other batch that reaches it.
	 */
	private Set<String> userUnderProcess = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Names of policies handed out by getPolicyForProcessing; scheduleUsersForPolicy removes a
	 * name only when the policy has no backup-enabled users. Membership does not stop a policy
	 * from being returned again.
	 */
	private Set<String> policyUnderProcess = Collections.synchronizedSet(new HashSet<String>());

	private static Logger logger = LoggerFactory.getLogger(MSDownloadJob.class);

	/**
	 * Queue of policies still to be scheduled; getPolicyForProcessing pops the head and refills
	 * the queue from MSService once it is empty, so the policies go round in turn.
	 */
	private static List<OfficeBackupPolicy> officeBackupPolicyList = null;

	/**
	 * Only checkThreadStatusAndStartUpload sets this task and this timer.
	 */
	private TimerTask userTimerTask = null;
	private Timer userTimer = null;
	private TimerTask policyTimerTask = null;
	/** Set by the first run with backup on; its policy tasks and timers go on for good. */
	private static Timer policyTimer = null;

	/**
	 * Cached pool for uploadFiles runs, so each policy's batch gets a thread of its own and never
	 * waits behind the five-thread policy pool.
	 */
	CompletionService<String> userPool = null;
	/**
	 * Policy name to the users still waiting in that policy's batch; uploadFiles replaces the
	 * entry and the backup workers empty it from the head.
	 */
	private static Map<String, List<User>> policyUserMap = new ConcurrentHashMap<>();
	/**
	 * Set by the first uploadFiles call on this instance; later calls keep the first timer task.
	 */
	private Timer userBackupTimer = null;
	private TimerTask userBackupTimerTask = null;

	/**
	 * Gates the run, then either starts the long-lived policy machinery while policyTimer is still
	 * null or, when OneDrive backup is off, holds this execution for 20 minutes. Any exception
	 * after the gate is logged and the job ends normally, so Quartz sees no JobExecutionException.
	 */
	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

		try {
			// getCurrentlyExecutingJobs includes this execution, so the loop skips its own
			// instance and returns only when a different instance is running under the same
			// trigger. A SchedulerException here is logged and the run goes on.
			List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();
			if (jobs != null && !jobs.isEmpty()) {
				for (JobExecutionContext job : jobs) {
					if (job.getTrigger().equals(context.getTrigger())) {
						if (job.getJobInstance().equals(this)) {
							continue;
						} else {
							logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : " + this);
							return;
						}
					}
				}
			}
		} catch (SchedulerException e) {
			logger.debug("" + e);
			logger.error("" + e.getCause());
		}

		logger.debug("....msDownload job started...");
		ExecutorService executor = null;
		try {
			int cloudId = 1;

			Cloud cloud = this.msService.getCloud(cloudId);
			boolean isOneDriveForBusinessBackupEnabled = isOneDriveForBusinessBackupEnabled(cloud);

			// A later run leaves the first run's policy tasks, pools and timers to go on, and starts
			// none of its own.
			if (isOneDriveForBusinessBackupEnabled && policyTimer == null) {

				if (cloud != null) {
					logger.debug("......cloud val...." + cloud.getCloudName());
				}
				// A thread size of 0 from the service falls back to
				// PCHelperConstant.getThreadLimit(). The value sets how many policy workers are
				// submitted, not the size of the pool.
				long threadSize = this.msService.getThreadSize(cloud.getCloudId(), cloud.getCloudName());

				if (threadSize == 0) {
					threadSize = PCHelperConstant.getThreadLimit();
				}
				logger.debug(" threads val........" + threadSize);
				int threadSizeVal = (int) threadSize;

				// The policy pool has five threads whatever threadSizeVal is; with a thread size
				// of 8, five workers run and three wait in the executor queue until a thread
				// frees.
				executor = Executors.newFixedThreadPool(5);
				CompletionService<String> pool = new ExecutorCompletionService<String>(executor);

				ExecutorService userExecutor = Executors.newCachedThreadPool();
				this.userPool = new ExecutorCompletionService<String>(userExecutor);

				// This static list is emptied by the first run with backup on. getPolicyForProcessing
				// refills it on demand.
				officeBackupPolicyList = new ArrayList<>();

				logger.debug("... get officeBackupPolicyList list ... " + officeBackupPolicyList.size());

				// The timer replaces each finished policy worker with one new worker, keeping the
				// count in flight at threadSizeVal, with each replacement lagging by up to one
				// timer period.
				checkThreadStatusAndStartScheduleForPolicy(cloud, executor, pool);

				for (int i = 0; i < threadSizeVal; i++) {
					logger.debug("Creating thread for first time policy >>>>>>>>> i value::" + i);
					initiatePolicySchedules(cloud, executor, pool);

				}
			} else if (!isOneDriveForBusinessBackupEnabled) {
				logger.debug("...odb not enabled.... so sleep for 20 mins...");
				// 1,200,000 ms is 20 minutes; this execution keeps its Quartz thread for that
				// whole time.
				Thread.sleep(1200000);
			}

			logger.debug(" exit upload part.........." + isOneDriveForBusinessBackupEnabled);

		} catch (Exception e) {
			logger.error(" exception in backup upload job......." + e.getMessage());
			logger.trace("exception in backup upload job ......." + e);
		}
		logger.debug("....msDownload job ended...");
	}

	/**
	 * True as soon as any non-null entry is named "OneDrive Backup Enabled", ignoring case; the
	 * entry's value is never read. removeAll strips null entries from the list the getter returns
	 * before the scan.
	 */
	private boolean isOneDriveForBusinessBackupEnabled(Cloud cloud) {

		boolean isOneDriveBackupEnabled = false;

		List<CloudCustomisableDetails> list = cloud.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));

		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudCustomisableDetails : list) {
				if (cloudCustomisableDetails != null && !StringUtils.isEmpty(cloudCustomisableDetails.getName())
						&& "OneDrive Backup Enabled".equalsIgnoreCase(cloudCustomisableDetails.getName())) {
					isOneDriveBackupEnabled = true;
					break;
				}
			}
		}

		return isOneDriveBackupEnabled;
	}

	/**
	 * Wraps one scheduleUsersForPolicy pass as a task on the policy pool; its Future, with result
	 * "", is what the policy timer later takes.
	 */
	private void initiatePolicySchedules(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {

		logger.debug("starting policy schedules ............... :");

		Runnable schedulePolicyJob = () -> {

			scheduleUsersForPolicy(cloud, executor, pool);

		};

		pool.submit(schedulePolicyJob, "");

	}

	/**
	 * Installs one timer task per instance: every 10 seconds after a 1 second delay it blocks in
	 * pool.take() until a policy worker finishes, then submits a replacement. Futures from take()
	 * are already complete, so the isDone check always passes. Because take() blocks inside the
	 * single timer thread, three workers finishing together are replaced one per run, roughly ten
	 * seconds apart.
	 */
	private void checkThreadStatusAndStartScheduleForPolicy(Cloud cloud, ExecutorService executor,
			CompletionService<String> pool) {

		if (policyTimer == null) {
			policyTimer = new Timer();
		}
		if (this.policyTimerTask == null) {
			this.policyTimerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						logger.error("Check the task is completed schedule policy >>>>>>>>");
						Future<String> future = pool.take();
						if (future.isDone()) {
							logger.debug(
									"Thread is completed for schedule policy so assign new task with future>>>>>>>>>>>"
											+ future.get());
							initiatePolicySchedules(cloud, executor, pool);
						}

					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartScheduleForPolicy", e);
						logger.trace("" + e);
					}
				}

			};

			logger.debug(".......inside checkThreadStatusAndStartScheduleForPolicy....  ");
			policyTimer.schedule(this.policyTimerTask, 1000, 10000);

		}
	}

	/**
	 * Same refill pattern as the policy timer, but running every second and resubmitting
	 * uploadFiles for the same usersList each time a task on the given pool finishes.
	 */
	public void checkThreadStatusAndStartUpload(Cloud cloud, CompletionService<String> pool, List<User> usersList) {

		if (this.userTimer == null) {
			this.userTimer = new Timer();
		}
		if (this.userTimerTask == null) {
			this.userTimerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						logger.error("Check the task is completed>>>>>>>>");
						Future<String> future = pool.take();
						if (future.isDone()) {
							logger.debug("Thread is completed so assign new task>>>>>>>>>>>");
							initiateMSDeltaQueries(cloud, pool, usersList);

						}

					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartUpload", e);
						logger.trace("" + e);
					}
				}

			};

			this.userTimer.schedule(this.userTimerTask, 1000, 1000);

		}
	}

	/**
	 * Submits one uploadFiles run for usersList to the given pool; scheduleUsersForPolicy passes
	 * userPool, so the policy worker returns without waiting for the backup.
	 */
	private void initiateMSDeltaQueries(Cloud cloud, CompletionService<String> pool, List<User> usersList) {

		logger.debug("Files to backup ............... :");

		Runnable uploadJob = () -> {

			uploadFiles(cloud, pool, usersList);

		};

		pool.submit(uploadJob, "");

	}

	/**
	 * One policy worker pass: take the next policy and, if no SCH_ marker exists and
	 * isBackupAllowed claims it, wait, collect its backup-enabled users and start uploadFiles. Any
	 * failure is logged and the pass ends, which lets the timer submit the next one.
	 */
	private void scheduleUsersForPolicy(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {
		try {

			OfficeBackupPolicy oneDriveBackupPolicy = getPolicyForProcessing(cloud.getCloudId());
			logger.debug("... entering scheduleusersforpolicy... " + oneDriveBackupPolicy);

			if (oneDriveBackupPolicy != null) {
				logger.debug(policyUnderProcess.contains(oneDriveBackupPolicy.getPolicyName())
						+ "... entering scheduleusersforpolicy... " + oneDriveBackupPolicy);
				// This unsynchronized check only skips claimed policies early; isBackupAllowed
				// repeats it under the instance lock before adding the marker, so two workers of
				// this instance can't both claim the same policy.
				if (MemoryStore.get("SCH_" + oneDriveBackupPolicy.getPolicyName()) == null) {
					boolean isBackupAllowed = isBackupAllowed(oneDriveBackupPolicy);
					logger.debug(oneDriveBackupPolicy.getPolicyName() + "... is Backup allowed.... " + isBackupAllowed);
					if (isBackupAllowed) {
						logger.debug(
								"....inside scheduleUsersForPolicy.........." + oneDriveBackupPolicy.getPolicyName());
						try {
							// isBackupAllowed only passes when the schedule is one minute away, so
							// this 60 second wait brings the user lookup up to roughly the
							// scheduled time. An interrupt cuts the wait short and is ignored.
							Thread.sleep(60000);
						} catch (InterruptedException e) {
						}
						List<User> allUsersForOfficeBackupPolicy = this.msService.getAllUsersForOfficeBackupPolicy(
								cloud.getCloudId(), oneDriveBackupPolicy.getPolicyName());

						// Users without OneDrive backup enabled are dropped; the rest go to
						// uploadFiles, which reads the policy from the first of them.
						List<User> users = new ArrayList<>();
						for (User user : allUsersForOfficeBackupPolicy) {
							if (!user.isOnedriveBkpEnabled()) {
								continue;
							}
							users.add(user);
						}

						// With no eligible users the policy leaves policyUnderProcess and loses its
						// SCH_ marker, so a later task can start it at its next schedule.
						if (CollectionUtils.isEmpty(users)) {
							logger.debug(
									"... no users available for policy.... " + oneDriveBackupPolicy.getPolicyName());
							this.policyUnderProcess.remove(oneDriveBackupPolicy.getPolicyName());
							MemoryStore.delete("SCH_" + oneDriveBackupPolicy.getPolicyName());
						} else {
							logger.debug("... get users list ... " + users.size());
							logger.debug("Creating thread for users for policy name ::"
									+ oneDriveBackupPolicy.getPolicyName());
							// The marker is deleted before the batch is handed off, and
							// uploadFiles deletes it again after its own 50 second wait.
							MemoryStore.delete("SCH_" + oneDriveBackupPolicy.getPolicyName());
							initiateMSDeltaQueries(cloud, this.userPool, users);
						}
						logger.debug("Thread ready for next File11 .... " + officeBackupPolicyList.size());

					}
				}
			} else {
				logger.error(".. no policy for ");
			}

		} catch (Exception e) {
			logger.error("exception inside BackupUploadJob .... " + e.getMessage());
			logger.trace("exception inside BackupUploadJob ...." + e);
		}
		logger.error("completed users for schedule wait for next retry>>>>");
	}

	/**
	 * Returns true only when the next schedule is exactly one minute away and no SCH_ marker
	 * exists, adding the marker with 90000 in the same step. With a schedule at 10:00 checked at
	 * any time during 09:59, the minute count is 1, so the first worker to get here claims the
	 * policy and later ones see the marker. Any other minute count returns false.
	 */
	private synchronized boolean isBackupAllowed(OfficeBackupPolicy oneDriveBackupPolicy) {

		boolean isBackupAllowed = false;
		long nextSchedule = getNextScheduledMinute(oneDriveBackupPolicy);
		String policyName = oneDriveBackupPolicy.getPolicyName();

		if (nextSchedule == 1) {
			logger.debug("... wait for backup schedule to start in 1 min for policy ..." + policyName);
			if (MemoryStore.get("SCH_" + policyName) == null) {
				logger.debug("... enable backup for policy ... " + policyName);
				MemoryStore.add("SCH_" + policyName, 90000);
				isBackupAllowed = true;
			} else {
				logger.debug("... already backup enable for policy ... " + policyName);
				isBackupAllowed = false;
			}

		}
		return isBackupAllowed;
	}

	/**
	 * Appends every policy from MSService to the static queue and returns that same list; it is
	 * only called when the queue is empty, so the result is a fresh round of policies.
	 */
	private List<OfficeBackupPolicy> getPolicyListForProcessing(int cloudId) {
		List<OfficeBackupPolicy> policyList = this.msService.getAllOfficeBackupPolicies(cloudId);

		for (OfficeBackupPolicy policy : policyList) {
			officeBackupPolicyList.add(policy);
		}
		return officeBackupPolicyList;
	}

	/**
	 * Runs one policy batch: publishes the users in policyUserMap, starts five backup workers that
	 * share that list, then holds this userPool thread for 50 seconds before clearing the SCH_
	 * marker. usersList must hold at least one user because the policy is read from its first
	 * entry; scheduleUsersForPolicy only passes a non-empty list.
	 */
	private void uploadFiles(Cloud cloud, CompletionService<String> pool1, List<User> usersList) {

		User firstUser = usersList.get(0);

		OfficeBackupPolicy officeBackupPolicy = this.msService
				.getOfficeBackupPolicyForUserName(cloud.getCloudId(), firstUser.getUserName());

		OfficeBackupPolicy officeBackupPolicyFromLocal = this.msService
				.getOfficeBackupPolicyFromLocal(cloud.getCloudId(), officeBackupPolicy.getPolicyName());

		// Taken once per batch and passed to every user's backup, so all users in this run share
		// one batch start time.
		long batchStartTime = System.currentTimeMillis();

		if (this.userUnderProcess == null) {
			this.userUnderProcess = new HashSet<>();
		}

		List<User> userInfoListlocal = new ArrayList<>();
		userInfoListlocal.addAll(usersList);
		if (policyUserMap == null) {
			policyUserMap = new HashMap<>();
		}
		logger.debug(
				"....policy and users..." + officeBackupPolicy.getPolicyName() + "..." + userInfoListlocal.size());
		// Replaces any list left from an earlier batch of the same policy; a worker still looping
		// on that policy name reads the new list from then on.
		policyUserMap.put(officeBackupPolicy.getPolicyName(), userInfoListlocal);

		int threadSizeVal = 5;

		if (CollectionUtils.isEmpty(userInfoListlocal)) {
			logger.debug("...no users to process... ");
		}

		// Each call makes a new pool of 5, shut down once its workers are submitted. Only the first
		// call installs the refill timer, which stays bound to that call's pool, policies and batch
		// start time; its submits to the shut-down pool throw RejectedExecutionException, which the
		// timer task logs.
		ExecutorService executor = Executors.newFixedThreadPool(threadSizeVal);
		CompletionService<String> pool = new ExecutorCompletionService<String>(executor);

		checkThreadStatusAndStartBackupForUser(cloud, executor, pool, officeBackupPolicy, officeBackupPolicyFromLocal,
				batchStartTime);

		for (int i = 0; i < threadSizeVal; i++) {
			logger.debug("Creating thread for first time policy >>>>>>>>> i value::" + i);
			initiateODBackup(cloud, executor, pool, officeBackupPolicy, officeBackupPolicyFromLocal, batchStartTime);
		}
		// shutdown lets the five submitted workers finish but accepts no new tasks.
		executor.shutdown();

		try {
			logger.debug("...wait to start next process... ");
			// 50,000 ms, so the SCH_ marker is cleared about 50 seconds after the workers start,
			// whether or not they have finished.
			Thread.sleep(50000);
		} catch (Exception e) {
		}
		MemoryStore.delete("SCH_" + officeBackupPolicyFromLocal.getPolicyName());

		logger.debug(".... completed usersList....................");

	}

	/**
	 * Submits one initiateBackup worker; the backup timer takes its Future when the worker ends.
	 */
	private void initiateODBackup(Cloud cloud, ExecutorService executor, CompletionService<String> pool,
			OfficeBackupPolicy officeBackupPolicy, OfficeBackupPolicy officeBackupPolicyFromLocal, long batchStartTime) {

		logger.debug("starting policy schedules ............... :");

		Runnable backupJob = () -> {

			initiateBackup(cloud, executor, pool, officeBackupPolicy, officeBackupPolicyFromLocal, batchStartTime);

		};

		pool.submit(backupJob, "");

	}

	/**
	 * Worker loop: keeps taking users from the policy's shared list until it is empty, backing
	 * each one up and then releasing its name from userUnderProcess even if the upload threw. Once
	 * the list is empty it sleeps PCHelperConstant.getDelayInUploadInSec() seconds, or 5 when that
	 * is 0, before the task ends.
	 */
	private void initiateBackup(Cloud cloud, ExecutorService executor, CompletionService<String> pool,
			OfficeBackupPolicy officeBackupPolicy, OfficeBackupPolicy officeBackupPolicyFromLocal, long batchStartTime) {

		do {
			logger.debug("....inside while loop..........");
			User user = null;
			try {
				List<User> userInfoList = policyUserMap.get(officeBackupPolicy.getPolicyName());
				user = getUserForProcessing(officeBackupPolicy.getPolicyName());

				logger.debug(officeBackupPolicy.getPolicyName() + "overall users list......................................."
						+ userInfoList.size());

				if (user != null) {
					uploadUserFiles(cloud, user, batchStartTime);
					logger.error(" %%%%%%% upload completed for file ...." + user.getUserName());
				}

				logger.debug("Thread ready for next File .... " + userInfoList.size());
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("exception inside BackupUploadJob .... " + e.getMessage());
				logger.trace("exception inside BackupUploadJob ...." + e);
			}

			// Released here as well as in uploadUserFiles, because uploadUserFiles returns without
			// releasing when the device is missing, when a restore suspends backup, or when the
			// user is inactive or not enabled.
			if (user != null && StringUtils.isNotEmpty(user.getUserName())) {
				userUnderProcess.remove(user.getUserName());
			}

		} while (!CollectionUtils.isEmpty(policyUserMap.get(officeBackupPolicy.getPolicyName())));

		logger.error("no users to process  so wait and then retry>>>>");

		try {
			int timeToSleep = PCHelperConstant.getDelayInUploadInSec();
			logger.debug("Sleep for " + timeToSleep + " secs");
			if (timeToSleep != 0) {
				Thread.sleep(TimeUnit.SECONDS.toMillis(timeToSleep));
				logger.debug("Sleep for " + timeToSleep + " secs completed");
			} else {
				logger.debug("Sleep for 5 secs");
				Thread.sleep(TimeUnit.SECONDS.toMillis(5));
				logger.debug("Sleep for 5 secs completed");
			}
		} catch (InterruptedException e) {

		}

	}

	/**
	 * Hands out the head of the policy's remaining list under the instance lock, so workers of
	 * this instance never take the same entry. A head whose user is already in userUnderProcess is
	 * removed and skipped by recursing: with [a, b] and a still running elsewhere, a is dropped
	 * and b is returned and marked. Returns null once the list is empty.
	 */
	private synchronized User getUserForProcessing(String policyName) {

		List<User> usersLeft = policyUserMap.get(policyName);
		logger.debug(usersLeft.size() + "..processing user from map ..." + policyName);

		if (!CollectionUtils.isEmpty(usersLeft)) {
			User user = usersLeft.get(0);

			if (user != null) {

				logger.debug("..inside user...." + user.getUserName());
				if (userUnderProcess.contains(user.getUserName())) {
					logger.debug("..inside user1...." + user.getUserName());
					usersLeft.remove(user);
					policyUserMap.put(policyName, usersLeft);
					return getUserForProcessing(policyName);
				} else {
					logger.debug("..inside user2...." + user.getUserName());
					usersLeft.remove(user);
					policyUserMap.put(policyName, usersLeft);
					userUnderProcess.add(user.getUserName());
					logger.debug("..user ready for process..." + user.getUserName());
				}
			}

			logger.debug(user.getUserName() + "...after list size....." + policyUserMap.get(policyName).size());
			return user;
		} else {
			return null;
		}

	}

	/**
	 * Installs the per-instance backup refill timer: every 10 seconds after a 1 second delay it
	 * waits for a worker on the given pool to finish and submits another initiateBackup worker
	 * with the same arguments.
	 */
	private void checkThreadStatusAndStartBackupForUser(Cloud cloud, ExecutorService executor,
			CompletionService<String> pool, OfficeBackupPolicy officeBackupPolicy,
			OfficeBackupPolicy officeBackupPolicyFromLocal, long batchStartTime) {

		if (this.userBackupTimer == null) {
			this.userBackupTimer = new Timer();
		}
		if (this.userBackupTimerTask == null) {
			this.userBackupTimerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						logger.error("Check the task is completed schedule policy >>>>>>>>");
						Future<String> future = pool.take();
						if (future.isDone()) {
							logger.debug(
									"Thread is completed for schedule policy so assign new task with future>>>>>>>>>>>"
											+ future.get());
							initiateODBackup(cloud, executor, pool, officeBackupPolicy, officeBackupPolicyFromLocal,
									batchStartTime);
						}

					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartScheduleForPolicy", e);
						logger.trace("" + e);
					}
				}

			};

			logger.debug(".......inside checkThreadStatusAndStartScheduleForPolicy....  ");
			this.userBackupTimer.schedule(this.userBackupTimerTask, 1000, 10000);

		}

	}

	/**
	 * Prepares one user. It skips users with no OneDrive device or with a restore that suspends
	 * backup, and merges the user's own inclusion and exclusion folders into a freshly fetched
	 * policy. It saves the policy when the local copy is missing or changed, then runs processUser
	 * for active, backup-enabled users.
	 */
	private void uploadUserFiles(Cloud cloud, User user, long batchStartTime) {

		OfficeBackupPolicy officeBackupPolicy = null;
		logger.debug(this.userUnderProcess.size() + "....inside for loopslatest.........." + user.getUserName());
		boolean isPolicyModified = false;

		String userName = user.getUserName();
		Device device = this.msService.getODDeviceForUserName(cloud.getCloudId(), userName);

		if (device == null) {
			logger.debug("...device does not exist for user ... " + userName);
			return;
		}

		RestoreEvents restoreEvents = this.msService.getRestoreEventsByUUID(cloud.getCloudId(),
				device.getDeviceUUID());

		if (restoreEvents != null && restoreEvents.isSuspendBackup()) {
			logger.error(".....restore is running so backup cannot continue...  ");
			return;
		}

		int cloudId = cloud.getCloudId();

		// officeBackupPolicy is always null here, so the policy is fetched per user by user name
		// rather than reused from the batch.
		if (officeBackupPolicy == null) {
			officeBackupPolicy = this.msService.getOfficeBackupPolicyForUserName(cloud.getCloudId(), user.getUserName());
		}

		OfficeBackupPolicy officeBackupPolicyFromLocal = this.msService.getOfficeBackupPolicyFromLocal(cloud.getCloudId(),
				officeBackupPolicy.getPolicyName());

		logger.debug(userName + "... policy..local.. " + officeBackupPolicyFromLocal);

		if (device != null) {
			// UserDefinedFolders entries are copied into BackupFolders by id and path only.
			List<BackupFolders> inclusionbackupFolders = new ArrayList<>();
			List<UserDefinedFolders> userDefinedFoldersList = this.msService.getAllUserDefinedInclusionFolders(cloudId,
					device.getDeviceUUID(), userName);
			if (!CollectionUtils.isEmpty(userDefinedFoldersList)) {

				for (UserDefinedFolders userDefinedFolders : userDefinedFoldersList) {
					BackupFolders backupFolderElement = new BackupFolders();
					backupFolderElement.setId(userDefinedFolders.getId());
					backupFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
					inclusionbackupFolders.add(backupFolderElement);
				}

			}

			List<ExcludedFolders> exclusionbackupFolders = new ArrayList<>();
			List<UserDefinedFolders> exclusionuserDefinedFoldersList = this.msService
					.getAllUserDefinedExclusionFolders(cloudId, device.getDeviceUUID(), userName);
			if (!CollectionUtils.isEmpty(exclusionuserDefinedFoldersList)) {

				for (UserDefinedFolders userDefinedFolders : exclusionuserDefinedFoldersList) {
					ExcludedFolders backupFolderElement = new ExcludedFolders();
					backupFolderElement.setId(userDefinedFolders.getId());
					backupFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
					exclusionbackupFolders.add(backupFolderElement);
				}

			}

			// Empty or null lists are replaced with new ArrayLists so that addAll below has a list
			// to write into.
			if (CollectionUtils.isEmpty(officeBackupPolicy.getOdBackupFolders())) {
				officeBackupPolicy.setOdBackupFolders(new ArrayList<>());
			}
			if (CollectionUtils.isEmpty(officeBackupPolicy.getOdExcludedFolders())) {
				officeBackupPolicy.setOdExcludedFolders(new ArrayList<>());
			}

			// The user's folders are added onto this policy object, which is the one processUser
			// receives and, when the save below runs, the one saved.
			officeBackupPolicy.getOdBackupFolders().addAll(inclusionbackupFolders);
			officeBackupPolicy.getOdExcludedFolders().addAll(exclusionbackupFolders);

		}

		if (officeBackupPolicyFromLocal == null) {
			logger.debug("..... policy local .... null..");

		}

		// A missing local copy is replaced by the fetched policy and counts as unmodified; a
		// differing last-modified timestamp sets isPolicyModified. Either case saves the fetched
		// policy.
		if (officeBackupPolicyFromLocal == null
				|| officeBackupPolicy.getLastModifiedTimestamp() != officeBackupPolicyFromLocal
						.getLastModifiedTimestamp()) {
			if (officeBackupPolicyFromLocal == null) {
				officeBackupPolicyFromLocal = officeBackupPolicy;
			} else {
				isPolicyModified = true;
			}
			this.msService.saveOfficeBackupPolicy(cloud.getCloudId(), officeBackupPolicy);

		}

		try {
			// Only a run that reaches processUser releases the user here; initiateBackup releases
			// the users that leave by the other exits.
			if (user != null && user.isActive() && user.isOnedriveBkpEnabled()) {
				logger.error(user.getUserName() + " %%%%%%% process started for user ...");
				processUser(user, cloud, officeBackupPolicy, officeBackupPolicyFromLocal, isPolicyModified,
						batchStartTime);
				logger.error(user.getUserName() + " %%%%%%% process ended for user ...");
				this.userUnderProcess.remove(user.getUserName());
			}

			logger.debug(user.getUserName() + "Thread ready for next user .... " + this.userUnderProcess.size());
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("exception inside BackupUploadJob .... " + e.getMessage());
			logger.trace("exception inside BackupUploadJob ...." + e);
		}
	}

	/**
	 * Backs up one user, skipping a missing, blocked or deleted OneDrive device and any device
	 * that isBkpBlocked reports busy. Otherwise it records a START_BACKUP event hub, runs the
	 * delta processing and then updates that event's OD status. Failures are logged and swallowed,
	 * so the caller always continues with the next user.
	 */
	public void processUser(User user, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy,
			OfficeBackupPolicy oneDriveBackupPolicyFromLocal, boolean isPolicyModified, long batchStartTime) {

		try {

			String userName = user.getUserName();
			logger.debug("Processing " + userName);
			Device device = this.msService.getODDeviceForUserName(cloud.getCloudId(), userName);
			if (device == null) {
				logger.debug("... no onedrive device for user... " + userName);
				return;
			}

			if (device.isBlocked() || device.isDeleted()) {
				logger.debug("... device blocked for user... " + userName);
				return;
			}

			boolean alreadyBkpStarted = isBkpBlocked(cloud, device, userName,
					oneDriveBackupPolicyFromLocal.getPolicyName());

			logger.debug(userName + "....ready for backup ..." + alreadyBkpStarted);
			if (!alreadyBkpStarted) {

				// updateEventHub returns null when saving fails; eventHubId.toString() then throws
				// into the catch below, and no delta processing runs for this user.
				ObjectId eventHubId = updateEventHub(cloud, device);

				this.msService.processDeltaChangesForUserDrive(user, cloud, oneDriveBackupPolicy,
						oneDriveBackupPolicyFromLocal, isPolicyModified, eventHubId.toString(), batchStartTime);

				this.msService.updateEventHubOdStatus(cloud.getCloudId(), eventHubId);

			} else {
				logger.debug("... backup already forced....");
			}

			logger.debug(" processed user .............. " + userName);

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception inside BackupUploadJob Processor PooledConnectionFactory !" + e.getMessage());
		}
	}

	/**
	 * Returns true on the first of three checks that matches: the device's last backup is
	 * INTERRUPTED with reason "1996", an event hub for the device has action START_BACKUP or
	 * FULL_BACKUP, or MSService reports a current batch for this policy and user. Otherwise it
	 * returns false.
	 */
	private boolean isBkpBlocked(Cloud cloud, Device device, String userName, String policyName) {
		boolean alreadyBkpStarted = false;

		DeviceBackupOverView deviceBackupOverView = this.msService.getDeviceBackupOverViewForDevice(cloud.getCloudId(),
				device.getDeviceUUID());
		if (deviceBackupOverView != null && "INTERRUPTED".equals(deviceBackupOverView.getLastBkpStatus())
				&& "1996".equals(deviceBackupOverView.getReason())) {
			logger.error(".....overload limit reached and deferred so wait..");
			return true;
		}

		List<EventHub> list = this.msService.getEventHubForDeviceUUID(cloud.getCloudId(), device.getDeviceUUID());
		if (!CollectionUtils.isEmpty(list)) {
			for (EventHub eventHub : list) {
				if (eventHub != null && ("START_BACKUP".equalsIgnoreCase(eventHub.getAction())
						|| "FULL_BACKUP".equalsIgnoreCase(eventHub.getAction()))) {
					logger.debug("... already eventhub created for users .... " + userName);
					return true;
				}

			}
		}

		List<ODBBackupBatch> batchlist = this.msService.getCurrentBatch(policyName, userName);
		if (!CollectionUtils.isEmpty(batchlist)) {
			logger.debug("... already batchlist is not empty  .... " + userName);
			return true;
		}

		return alreadyBkpStarted;
	}

	/**
	 * Pops the next policy from the static queue under the instance lock, refilling the queue from
	 * MSService when it is empty. With policies P1 and P2, successive calls return P1, then P2,
	 * then refill and return P1 again. When no policies exist it sleeps 10 seconds and returns
	 * null, which slows idle workers. The head is removed and returned in both branches below;
	 * policyUnderProcess only records the name.
	 */
	private synchronized OfficeBackupPolicy getPolicyForProcessing(int cloudId) {

		if (CollectionUtils.isEmpty(officeBackupPolicyList)) {
			officeBackupPolicyList = this.getPolicyListForProcessing(cloudId);

			if (CollectionUtils.isEmpty(officeBackupPolicyList)) {
				try {
					logger.debug("...no policy to process... ");
					Thread.sleep(10000);
				} catch (Exception e) {

				}
				return null;

			}

		}
		logger.debug("....policy list .... " + officeBackupPolicyList.size());

		OfficeBackupPolicy oneDriveBackupPolicy = null;
		if (!CollectionUtils.isEmpty(officeBackupPolicyList)) {
			oneDriveBackupPolicy = officeBackupPolicyList.get(0);
		}

		if (oneDriveBackupPolicy != null) {
			if (this.policyUnderProcess.contains(oneDriveBackupPolicy.getPolicyName())) {
				officeBackupPolicyList.remove(oneDriveBackupPolicy);
			} else {
				this.policyUnderProcess.add(oneDriveBackupPolicy.getPolicyName());
				officeBackupPolicyList.remove(oneDriveBackupPolicy);
			}

		}

		if (oneDriveBackupPolicy == null) {
			try {
				logger.debug("... wait for next policy... ");
				Thread.sleep(10000);
			} catch (InterruptedException e) {

			}

		}
		logger.debug("...after list size....." + officeBackupPolicyList.size());
		return oneDriveBackupPolicy;

	}

	/**
	 * Minutes from the start of the current minute to the next schedule occurrence, or 12 when the
	 * policy has no schedules. It uses the earliest collected date after now, or else the earliest
	 * date overall; in that case the difference is negative and is counted back from a day, so a
	 * schedule 5 minutes past gives 1440 - 5 = 1435.
	 */
	private static synchronized long getNextScheduledMinute(OfficeBackupPolicy oneDriveBackupPolicy) {
		List<ScheduleTO> list = getSchedulesList(oneDriveBackupPolicy.getOdSchedules());
		if (null != list && !list.isEmpty()) {
			NavigableSet<Date> dates = new TreeSet<>();
			getAppropriateDatesForSchedules(list, dates, 0);
			Date nextDateAfterNow = dates.higher(Calendar.getInstance().getTime());

			NavigableSet<Date> datesToCheckPreviousSchedule = new TreeSet<>();
			getAppropriateDatesForSchedules(list, datesToCheckPreviousSchedule, 1);

			Date nextScheduleDate;
			if (null == nextDateAfterNow) {
				nextScheduleDate = Collections.min(dates);
			} else {
				nextScheduleDate = nextDateAfterNow;
			}
			logger.debug("Next scheduled Date:" + nextScheduleDate);
			long nextScheduleMinute;
			Calendar currentTime = Calendar.getInstance();
			currentTime.set(Calendar.SECOND, 0); // in order not to count the
													// seconds in calculating
													// difference in time.
			currentTime.set(Calendar.MILLISECOND, 0);
			// Seconds and milliseconds are cleared, so at 09:59:40 the base is 09:59:00, and a
			// schedule 60 to 119 seconds later, such as 10:00, floors to 1 minute.
			long timeDiff = nextScheduleDate.getTime() - currentTime.getTime().getTime();
			if (timeDiff <= 0) {
				nextScheduleMinute = 1440 - TimeUnit.MILLISECONDS.toMinutes(Math.abs(timeDiff));
			} else {
				nextScheduleMinute = TimeUnit.MILLISECONDS.toMinutes(Math.abs(timeDiff));
			}

			// A 0 means the schedule is less than a minute after the start of the current minute;
			// the method then recomputes with a fresh clock.
			if (nextScheduleMinute == 0) {
				logger.debug("Next schedule minute is zero");
				nextScheduleMinute = getNextScheduledMinute(oneDriveBackupPolicy);
			}
			logger.debug("NEXT SCHEDULE TIME IN MINUTES:" + nextScheduleMinute);
			return nextScheduleMinute;
		} else {
			logger.debug("Schedule List is null or empty after retry so set default 12 mins");
			return 12; // schedule default to next 12 mins as list is
						// null.
		}
	}

	/**
	 * Strips brackets and whitespace, splits on commas and parses each token, so "[1, 2,3]" gives
	 * {1, 2, 3}. Input with no digits, such as "[]", leaves one empty token, and parseInt throws
	 * NumberFormatException.
	 */
	public static int[] toIntArray1(String input) {
		// remove brackets and spaces
		input = input.replaceAll("\\[|\\]|\\s", "");
		// split up the ints as strings
		String[] tmp = input.split("\\,");

		int[] result = new int[tmp.length];
		for (int i = 0; i < tmp.length; i++) {
			result[i] = Integer.parseInt(tmp[i]);
		}
		return result;
	}

	/**
	 * Copies the name, start time, day array and backup type from each Schedule; a null or empty
	 * input gives an empty list, which makes getNextScheduledMinute return 12.
	 */
	private static List<ScheduleTO> getSchedulesList(List<Schedule> schedulesList) {
		List<ScheduleTO> list = new ArrayList<>();
		if (!CollectionUtils.isEmpty(schedulesList))
			for (Schedule schedule : schedulesList) {
				ScheduleTO scheduleTO = new ScheduleTO();
				scheduleTO.setScheduleName(schedule.getScheduleName());
				scheduleTO.setStartTime(schedule.getTime());
				scheduleTO.setDayArray(schedule.getDayArray());
				scheduleTO.setBackupType(schedule.getBackupType());
				scheduleTO.setContainerName("");
				list.add(scheduleTO);
			}
		return list;
	}

	// checkPrevSchedule 0 collects the upcoming schedule dates, 1 the previous ones
	private static void getAppropriateDatesForSchedules(List<ScheduleTO> list, NavigableSet<Date> dates,
			int checkPrevSchedule) {
		// Day array entries are compared with Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is
		// Saturday, and each entry yields one date at the schedule's HH:mm. A start time that
		// doesn't parse as HH:mm is logged, and that schedule adds nothing.
		Date date1;
		for (ScheduleTO scheduleTO : list) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			try {
				date1 = sdf.parse(scheduleTO.getStartTime());
				Calendar calendar = Calendar.getInstance();
				int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
				if (!CollectionUtils.isEmpty(scheduleTO.getDayArray())) {
					for (Integer i : scheduleTO.getDayArray()) {
						Calendar calendar1 = Calendar.getInstance();
						// Set the seconds to the current seconds while setting
						// the hour and minute
						int currentSeconds = Calendar.getInstance().getTime().getSeconds();
						// On a Wednesday (4), day 6 gives +2 days in mode 0 and 2 - 7 = -5 days in
						// mode 1.
						if (i > dayOfWeek) {
							if (checkPrevSchedule == 0) {
								calendar1.add(Calendar.DAY_OF_MONTH, i - dayOfWeek);
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								// HH:mm parsing leaves the seconds at 0, so dates for other days
								// fall on the whole minute, while their milliseconds stay those of
								// the current instant.
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							} else if (checkPrevSchedule == 1) {
								calendar1.add(Calendar.DAY_OF_MONTH, (i - dayOfWeek) - 7);
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							}
						} else if (i < dayOfWeek) {
							// On a Wednesday (4), day 2 gives 7 - (4 - 2) = +5 days in mode 0 and
							// 2 - 4 = -2 days in mode 1.
							if (checkPrevSchedule == 0) {
								calendar1.add(Calendar.DAY_OF_MONTH, 7 - (dayOfWeek - i));
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							} else if (checkPrevSchedule == 1) {
								calendar1.add(Calendar.DAY_OF_MONTH, i - dayOfWeek);
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							}
						} else if (i == dayOfWeek) {
							calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
							calendar1.set(Calendar.MINUTE, date1.getMinutes());
							calendar1.set(Calendar.SECOND, currentSeconds);

							// a scenario can occur when a schedule has to start
							// on mon, tue,
							// wed, thur, fri and if the backup process occurs on
							// friday
							// (some old processes left), the above condition
							// will result in a date in the past. So the below if
							// condition to fix such cases.
							if (checkPrevSchedule == 0
									&& Calendar.getInstance().getTime().getTime() > calendar1.getTime().getTime()) {
								calendar1.add(Calendar.DAY_OF_MONTH, 7);
							} else if (checkPrevSchedule == 1
									&& Calendar.getInstance().getTime().getTime() < calendar1.getTime().getTime()) {
								calendar1.add(Calendar.DAY_OF_MONTH, -7);
							}

							dates.add(calendar1.getTime());
						}

					}
				}
			} catch (ParseException e) {
				logger.trace("" + e);
				logger.error("Exception getting schedules " + e.getMessage());
			}
		}
	}

	/**
	 * Saves a new START_BACKUP event hub for the device's user, marked as made by "Schedule", with
	 * status CREATED and OD status STARTED, and returns its id, or null if anything throws.
	 * START_BACKUP is one of the two actions that isBkpBlocked checks for.
	 */
	public ObjectId updateEventHub(Cloud cloud, Device device) {
		logger.debug("calling updateEventHub ....");
		ObjectId eventHubId = null;
		try {
			int cloudId = cloud.getCloudId();
			String deviceUUID = device.getDeviceUUID();
			String userName = device.getUserName();
			String actionByUserName = "Schedule";

			logger.debug("... creating event hub....");

			EventHub eventHub = new EventHub();
			eventHub.setActionBy(actionByUserName);
			eventHub.setActionStatus(PCHelperConstant.EVENTHUB_ACTION_STATUS.CREATED.toString());
			eventHub.setActionToUserName(userName);
			eventHub.setActionToDeviceUUID(deviceUUID);
			eventHub.setOdStatus(EventHub.ODSTATUS.STARTED.toString());
			eventHub.setAction(PCHelperConstant.EVENTHUB_ACTION.START_BACKUP.toString());

			eventHubId = this.msService.saveEventHubAction(cloudId, eventHub);
		} catch (Exception e) {
			logger.error("... exception trying to save eventhub ..." + e.getMessage());
		}

		return eventHubId;
	}

}

/*
 * Runs as a Quartz job that, when the cloud's settings switch mail backup on, starts long-lived
 * timers and thread pools that walk the cloud's mail backup policies and back up each policy's
 * users near its scheduled minute. A policy pool's tasks take a policy off a shared static list,
 * wait until one minute before its slot, then hand its mail-enabled users to a user pool as one
 * batch. Each batch gets its own five-thread pool that drains a per-policy user queue held in
 * policyUserMap, checking device, restore state, gateways and event records before recording a
 * START_BACKUP event and running the delta backup. Timer tasks keep each pool busy by taking one
 * finished future and submitting one more task of the same kind. Shared state lives in static
 * fields, synchronized sets and MemoryStore entries keyed by policy name.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.PrivacyGateway;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.Schedule;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.pg.graph.helper.ScheduleTO;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.httpclient.util.HttpClientUtil;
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
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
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

/**
 * Quartz will not run this job detail twice at once, and executeInternal also returns early when
 * another instance holds the same trigger; job data is persisted after each run.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class MailAutoScheduleJob extends QuartzJobBean implements Job {

	/**
	 * Set through setMsService before the job runs; every read and write of clouds, policies,
	 * users, devices and events goes through it. If it is null, the getCloud call throws and the
	 * outer catch only logs it.
	 */
	private MSService msService;

	/**
	 * Names are added by getPolicyForProcessing when a policy is picked, and taken out only when a
	 * policy turns out to have no mail-enabled users.
	 */
	private Set<String> policyUnderProcess = Collections.synchronizedSet(new HashSet<>());
	
	private static Logger logger = LoggerFactory.getLogger(MailAutoScheduleJob.class);
	
	/**
	 * Static work list of policies still to pick. The first enabled run resets it to an empty
	 * list, getPolicyForProcessing reloads it from msService whenever it is empty, and each pick
	 * removes its head.
	 */
	private static List<OfficeBackupPolicy> officeBackupPolicyList = null;
	
	/**
	 * Used only by checkThreadStatusAndStartUpload; each is built once per instance, so a later
	 * call with another pool or list keeps the first task.
	 */
	private TimerTask userTimerTask = null;
	private Timer userTimer = null;
	
	/**
	 * Built once per instance next to the static policyTimer, so a second call on the same
	 * instance schedules nothing new.
	 */
	private TimerTask policyTimerTask = null;
	/**
	 * Static. Set by the first run with mail backup on; its policy tasks and timers go on for good.
	 */
	private static Timer policyTimer = null;
	
	/**
	 * Built on the first call of checkThreadStatusAndStartBackupForUser; later calls on this
	 * instance leave the first task, with the pool, policy and batch time it captured, in place.
	 */
	private Timer userBackupTimer = null;
	private TimerTask userBackupTimerTask = null;
	
	/**
	 * Holds the copy of the most recent batch set by uploadFiles; it is read only for its size in
	 * log lines.
	 */
	private static List<User> userInfoList = null;
	
	/**
	 * Built in executeInternal over a cached pool; scheduleUsersForPolicy submits each policy's
	 * user batch here, so batches run in parallel with the policy pool.
	 */
	CompletionService<String> userPool  = null;
	
	/**
	 * Maps a policy name to the users still waiting in its current batch. uploadFiles puts a fresh
	 * copy, replacing any queue left for the same name, and getUserForProcessing removes from the
	 * head.
	 */
	private static Map<String,List<User>> policyUserMap=new ConcurrentHashMap<>();
	
	/**
	 * User names being backed up right now. A queued user whose name is already here is dropped
	 * instead of being backed up twice at once; the name leaves the set after each pass of
	 * initiateBackup.
	 */
	private Set<String> userUnderProcess = Collections.synchronizedSet(new HashSet<>());
	
	public void setMsService(MSService msService) {
		this.msService = msService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		try {
			// A running job whose trigger equals this run's trigger but whose instance differs
			// makes this run return before any work. A SchedulerException only gets logged, and
			// the run goes on.
			List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();
			if(jobs != null && !jobs.isEmpty()) {
				for(JobExecutionContext job : jobs) {
					if(job.getTrigger().equals(context.getTrigger()) && !job.getJobInstance().equals(this)) {
						logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : "+this);
						return;
					}
				}
			}
		} catch (SchedulerException e) {
			logger.debug(""+e);
			logger.error(""+e.getCause());
		}

		logger.debug("....MailAutoScheduleJob job started...");
		ExecutorService executor = null;
		try {
			// All work is tied to the cloud with id 1.
			int cloudId = 1;
			Cloud cloud = msService.getCloud(cloudId);
			boolean isMailEnabled=isExchangeBackupEnabled(cloud);
			// A later run leaves the first run's policy tasks, pools and timers to go on, and starts
			// none of its own.
			if(isMailEnabled && policyTimer == null) {
				if(cloud != null)
					logger.debug("......cloud val...."+cloud.getCloudName());
				// A stored size of 0 falls back to the constant limit. The value sets how many
				// scheduling tasks are first submitted, while the pool has five threads: with 8,
				// all 8 are queued, 5 run and 3 wait.
				long threadSize = msService.getThreadSize(cloud.getCloudId(),cloud.getCloudName());
				if (threadSize==0)
				threadSize = PCHelperConstant.getThreadLimit();
				logger.debug(" threads val........"+threadSize);

				int threadSizeVal = (int) threadSize;
				executor = Executors.newFixedThreadPool(5);
				CompletionService<String> pool = new ExecutorCompletionService<>(executor);
				
				// Grows a thread for each user batch submitted while earlier batches are still
				// busy.
				ExecutorService userExecutor = Executors.newCachedThreadPool();
				userPool = new ExecutorCompletionService<>(userExecutor);
				
				// Starting from an empty list makes the first getPolicyForProcessing call load the
				// policies from msService.
				officeBackupPolicyList = new ArrayList<OfficeBackupPolicy>();
				logger.debug("... get officeBackupPolicyList list ... "+officeBackupPolicyList.size());

				// The refill timer starts first; each of its runs blocks on take until a
				// scheduling task finishes and then submits one replacement, keeping about the
				// initial count of tasks cycling.
				checkThreadStatusAndStartScheduleForPolicy(cloud,executor,pool);
				
				for (int i = 0; i < threadSizeVal; i++) {
					logger.debug("Creating thread for first time policy >>>>>>>>> i value::"+i);
					initiatePolicySchedules(cloud, executor, pool);
				}
			}else if(!isMailEnabled) {
				logger.debug("...mail not enabled.... so sleep for 20 mins...");
				// 1,200,000 ms is 20 minutes, during which this run holds its thread. An enabled
				// run that finds policyTimer already set returns at once.
				Thread.sleep(1200000); 
			}
			logger.debug(" exit upload part.........."+isMailEnabled);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(" exception in backup upload job......."+e.getMessage());
			logger.trace("exception in backup upload job ......."+e);
		}
		logger.debug("....msDownload job ended...");
	}
	
	/**
	 * True as soon as one non-null customisable detail carries the checked name, compared ignoring
	 * case; its value is never read. Null entries are removed from the cloud's own list in place
	 * before the scan.
	 */
	private boolean isExchangeBackupEnabled(Cloud cloud) {
		boolean isExchangeBackupEnabled=false;
		List<CloudCustomisableDetails> list=cloud.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));
		if(!CollectionUtils.isEmpty(list)) {
			for(CloudCustomisableDetails cloudCustomisableDetails:list) {
				if(cloudCustomisableDetails!=null && !StringUtils.isEmpty(cloudCustomisableDetails.getName())) {
					if("Exchange Backup Enabled".equalsIgnoreCase(cloudCustomisableDetails.getName())) {
						isExchangeBackupEnabled=true;
						break;
					}
				}
			}
		}
		return isExchangeBackupEnabled;
	}
	
	/**
	 * Wraps one scheduleUsersForPolicy pass as a task whose future completes with an empty string,
	 * which the refill timer logs.
	 */
	private void initiatePolicySchedules(Cloud cloud, ExecutorService executor,
			CompletionService<String> pool) {
		logger.debug("starting policy schedules ............... :");
		Runnable schedulePolicyJob = () -> {
			scheduleUsersForPolicy(cloud, executor,pool);
		};
		pool.submit(schedulePolicyJob, "");
	}

	/**
	 * The timer first fires after one second and then every ten seconds; java.util.Timer runs its
	 * tasks on one thread, so a blocked take also delays the next run.
	 */
	private void checkThreadStatusAndStartScheduleForPolicy(Cloud cloud, ExecutorService executor,CompletionService<String> pool) {
		if(policyTimer == null) {
			policyTimer = new Timer();
		}
		if(policyTimerTask == null) {
			policyTimerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						logger.error("Check the task is completed schedule policy >>>>>>>>");
						// A future handed back by take is already complete, so the branch runs for
						// each future taken, and any exception only gets logged.
						Future<String> future = pool.take();
						if(future.isDone()) {
							logger.debug("Thread is completed for schedule policy so assign new task with future>>>>>>>>>>>"+future.get());
							initiatePolicySchedules(cloud, executor, pool);
						}
					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartScheduleForPolicy",e);
						logger.trace(""+e);
					}
					
				}
			};
			
			logger.debug(".......inside checkThreadStatusAndStartScheduleForPolicy....  ");
			policyTimer.schedule(policyTimerTask, 1000, 10000);
		}
	}
	
	/**
	 * Same refill pattern for upload tasks: each run waits for a finished future and submits
	 * another uploadFiles pass over the same user list, once a second.
	 */
	public void checkThreadStatusAndStartUpload(Cloud cloud,CompletionService<String> pool,List<User> usersList) {
		if (userTimer==null)
		userTimer = new Timer();
		if(userTimerTask == null) {
			userTimerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						logger.error("Check the task is completed>>>>>>>>");
						Future<String> future = pool.take();
						if(future.isDone()) {
							logger.debug("Thread is completed so assign new task>>>>>>>>>>>");
							initiateMSDeltaQueries(cloud,pool,usersList);
						}
					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartUpload",e);
						logger.trace(""+e);
					}
					
				}
			};
			userTimer.schedule(userTimerTask, 1000, 1000);
		}
	}
	
	/**
	 * The returned future completes with an empty string once uploadFiles returns, which happens
	 * after its batch's tasks are submitted, not after the users are done.
	 */
	private void initiateMSDeltaQueries(Cloud cloud,CompletionService<String> pool, List<User> usersList) {
		logger.debug("Files to backup ............... :");
		Runnable uploadJob = () -> {
			uploadFiles(cloud,pool,usersList);
		};
		pool.submit(uploadJob, "");
	}
	/**
	 * Each policy-pool thread picks and schedules a policy of its own, so policies that share a
	 * slot wait out the minute before it side by side, as in the OneDrive job.
	 */
	private void scheduleUsersForPolicy(Cloud cloud, ExecutorService executor,
			CompletionService<String> pool) {
		try {
			// Takes a policy off the shared list; a null result means the list was empty even
			// after reloading, and this pass ends.
			OfficeBackupPolicy officeBackupPolicy=getPolicyForProcessing(cloud.getCloudId());
			if(officeBackupPolicy != null) {
				logger.debug(policyUnderProcess.contains(officeBackupPolicy.getPolicyName())+"... entering scheduleusersforpolicy... "+officeBackupPolicy.getPolicyName()+"..."+Thread.currentThread().getName());
				logger.debug((MemoryStore.get(officeBackupPolicy.getPolicyName())==null)+"... entering memstore... "+officeBackupPolicy.getPolicyName()+"..."+Thread.currentThread().getName());
				// A MemoryStore entry under the policy name marks a slot that was allowed and
				// whose batch has not yet been submitted; while it exists this pass does nothing
				// and the refill timer starts another.
				if(MemoryStore.get(officeBackupPolicy.getPolicyName()) == null) {
					logger.debug("... is Backup allowed first.... ");
					// When not allowed, the policy is simply dropped from this round; it returns
					// when the list empties and is reloaded from msService.
					boolean isBackupAllowed = isBackupAllowed(officeBackupPolicy);
					logger.debug("... is Backup allowed.... "+isBackupAllowed);
					if(isBackupAllowed) {
						logger.debug(officeBackupPolicy.getPolicyName()+"..policyThreadname..."+MemoryStore.get(officeBackupPolicy.getPolicyName()+"thread")+"...."+Thread.currentThread().getName());
							logger.debug("....inside scheduleUsersForPolicy.........."+officeBackupPolicy.getPolicyName());
							try {
								// Backup is allowed only one minute before the slot, so this wait
								// makes the user work start at about the scheduled minute.
								Thread.sleep(60*1000);
							} catch (InterruptedException e) {
								
							}
							// Only users with their mail backup flag set are kept; an empty result
							// clears both marks on the policy.
							List<User> allUsersForOfficeBackupPolicy = msService.getAllUsersForOfficeBackupPolicy(cloud.getCloudId(),officeBackupPolicy.getPolicyName());
							List<User> users=new ArrayList<>();
							for (User user : allUsersForOfficeBackupPolicy) {
								if(user.isExchangeBkpEnabled())
									users.add(user);
							}
							// With no exchange-enabled users the name leaves policyUnderProcess and
							// MemoryStore, so the policy can be started at its next slot.
							if(CollectionUtils.isEmpty(users)) {
								logger.debug("... no users available for policy.... "+officeBackupPolicy.getPolicyName());
								policyUnderProcess.remove(officeBackupPolicy.getPolicyName());
								MemoryStore.delete(officeBackupPolicy.getPolicyName());
							}else {
								logger.debug("... get users list ... "+users.size());
								logger.debug("Creating thread for users for policy name ::"+officeBackupPolicy.getPolicyName());
								// The batch goes to userPool rather than the policy pool, so this
								// task finishes right after and its slot is refilled.
								initiateMSDeltaQueries(cloud, userPool, users);
							}
							logger.debug("Thread ready for next File11 .... "+officeBackupPolicyList.size());
						
					}
				}
			}else {
				logger.error(".. no policy for ");
			}
				
		} catch (Exception e) {
			logger.error("exception inside BackupUploadJob .... "+e.getMessage());
			logger.trace("exception inside BackupUploadJob ...."+e);
		}
		logger.error("completed users for schedule wait for next retry>>>>");
	}
	
	
	/**
	 * Synchronized on the job instance so the check and the add of the marker cannot interleave
	 * between two policy threads. For example, a next minute of 1 with no marker stores the name
	 * with value 1 and the name plus "thread" with the current thread name, and returns true; any
	 * other minute returns false.
	 */
	private synchronized boolean isBackupAllowed(OfficeBackupPolicy mailBackupPolicy) {
		boolean isBackupAllowed = false;
		long nextSchedule = getNextScheduledMinute(mailBackupPolicy);
		String policyName = mailBackupPolicy.getPolicyName();
		if(nextSchedule == 1) {
			logger.debug("... wait for backup schedule to start in 1 min for policy ..."+policyName);
			if(MemoryStore.get(policyName) == null) {
				logger.debug("... enable backup for policy ... "+policyName);
				MemoryStore.add(policyName, nextSchedule);
				if(MemoryStore.get(policyName+"thread") == null) {
					MemoryStore.add(policyName+"thread", Thread.currentThread().getName());
				}
				isBackupAllowed  =true;
			}else {
				logger.debug("... already backup enable for policy ... "+policyName);
				isBackupAllowed  =false;
			}
		}
		return isBackupAllowed;
	}
	
	/**
	 * Appends to the static list and returns that same list, so the caller's assignment keeps one
	 * shared list.
	 */
	private List<OfficeBackupPolicy> getPolicyListForProcessing(int cloudId) {
		List<OfficeBackupPolicy> policyList = msService.getAllOfficeBackupPolicies(cloudId);
		for(OfficeBackupPolicy policy : policyList) {
			officeBackupPolicyList.add(policy);
		}
		return officeBackupPolicyList;
	}
	
	/**
	 * Wraps one initiateBackup pass as a task on the batch's own pool.
	 */
	private void initiateMailBackup(Cloud cloud, ExecutorService executor, CompletionService<String> pool,
			OfficeBackupPolicy officeBackupPolicy, OfficeBackupPolicy officeBackupPolicyFromLocal, long batchStartTime) {
		logger.debug("starting policy schedules ............... :");
		Runnable backupJob = () -> {
			initiateBackup(cloud, executor, pool,officeBackupPolicy,officeBackupPolicyFromLocal,batchStartTime);
		};
		pool.submit(backupJob, "");
	
	}
	
	/**
	 * Synchronized on the instance so two batch threads cannot take the same head. A head whose
	 * name is already in userUnderProcess is removed and the method calls itself for the next:
	 * with queue [a, b] and a busy, a is dropped and b is returned and marked busy. An empty queue
	 * returns null.
	 */
	private synchronized User getUserForProcessing(String policyName) {
		List<User> usersLeft=policyUserMap.get(policyName);
		logger.debug(usersLeft.size()+"..processing user from map ..."+policyName);
		if(!CollectionUtils.isEmpty(usersLeft)) {
			User user=usersLeft.get(0);
			if (user !=null) {
				logger.debug("..inside user...."+user.getUserName());
				if (userUnderProcess.contains(user.getUserName())) {
					logger.debug("..inside user1...."+user.getUserName());
					usersLeft.remove(user);
					policyUserMap.put(policyName, usersLeft);
					return getUserForProcessing(policyName);
				} else {
					logger.debug("..inside user2...."+user.getUserName());
					usersLeft.remove(user);
					policyUserMap.put(policyName, usersLeft);
					userUnderProcess.add(user.getUserName());
					logger.debug("..user ready for process..."+user.getUserName());
				}
			}
			logger.debug(user.getUserName()+"...after list size....."+policyUserMap.get(policyName).size());
			return user;
		} else {
			return null;
		}
	}

	/**
	 * Each batch thread loops, taking one user per pass, until its policy's queue is empty, then
	 * sleeps before returning. Because the sleep delays the future's completion, it also delays
	 * the refill timer's next submission.
	 */
	private void initiateBackup(Cloud cloud, ExecutorService executor, CompletionService<String> pool, 
			OfficeBackupPolicy officeBackupPolicy, OfficeBackupPolicy officeBackupPolicyFromLocal,
			long batchStartTime) {
		do {
			logger.debug("....inside mail while loop..........");
			User user = null;
			try {
				// This local list shadows the static userInfoList and is read only for its size.
				List<User> userInfoList=policyUserMap.get(officeBackupPolicy.getPolicyName());
				 user = getUserForProcessing(officeBackupPolicy.getPolicyName());
				logger.debug(officeBackupPolicy.getPolicyName()+"overall users list......................................."
						+ userInfoList.size());
				if (user != null) {
					logger.debug( " %%%%%%% mail backup started for user ...." + user.getUserName());
					uploadMailsForUser(cloud, officeBackupPolicy, officeBackupPolicyFromLocal, 
							batchStartTime, user);
					logger.debug(" %%%%%%% mail backup completed for user ...." + user.getUserName());
				} 
				logger.debug("Thread ready for next File .... " + userInfoList.size());
			} catch (Exception e) {
				logger.error("exception inside BackupUploadJob .... " + e.getMessage());
				logger.trace("exception inside BackupUploadJob ...." + e);
			}
			// The name leaves userUnderProcess even when the upload threw, because the catch above
			// swallows the exception.
			if(user != null && StringUtils.isNotEmpty(user.getUserName())) {
					userUnderProcess.remove(user.getUserName());
				}
		} while(!CollectionUtils.isEmpty(policyUserMap.get(officeBackupPolicy.getPolicyName())));
		logger.error("no users to process  so wait and then retry>>>>");
		try {
			// A configured delay of 30 seconds sleeps 30,000 ms; 0 falls back to 5 seconds.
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
	 * Refills the batch pool: after one second and then every ten seconds it waits for a finished
	 * initiateBackup future and submits another for the captured policy and batch time.
	 */
	private void checkThreadStatusAndStartBackupForUser(Cloud cloud, ExecutorService executor,
			CompletionService<String> pool,OfficeBackupPolicy officeBackupPolicy,OfficeBackupPolicy officeBackupPolicyFromLocal,long batchStartTime) {
		if(userBackupTimer == null) {
			userBackupTimer = new Timer();
		}
		if(userBackupTimerTask == null) {
			userBackupTimerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						logger.error("Check the task is completed schedule policy >>>>>>>>");
						Future<String> future = pool.take();
						if(future.isDone()) {
							logger.debug("Thread is completed for schedule policy so assign new task with future>>>>>>>>>>>"+future.get());
							initiateMailBackup(cloud, executor, pool,officeBackupPolicy,officeBackupPolicyFromLocal,batchStartTime);
						}
					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartScheduleForPolicy",e);
						logger.trace(""+e);
					}
					
				}
			};
			
			logger.debug(".......inside checkThreadStatusAndStartScheduleForPolicy....  ");
			userBackupTimer.schedule(userBackupTimerTask, 1000, 10000);
		}
	}

	
	/**
	 * The policy is looked up from the first user only. The list comes from a single policy, so
	 * all users share its name and schedule marker.
	 */
	private void uploadFiles(Cloud cloud, CompletionService<String> pool1, List<User> usersList) {
		// The list must not be empty; scheduleUsersForPolicy only submits non-empty lists.
		User firstUser = usersList.get(0);
		OfficeBackupPolicy officeBackupPolicy = msService.getOfficeBackupPolicyForUserName(cloud.getCloudId(),
				firstUser.getUserName());
		OfficeBackupPolicy officeBackupPolicyFromLocal = msService
				.getOfficeBackupPolicyFromLocal(cloud.getCloudId(),officeBackupPolicy.getPolicyName());
		
		logger.debug(".... before mail backup...................");
		try {
			// Taken once per batch and passed to every user's backup.
			long batchStartTime = System.currentTimeMillis();
			
			if (userUnderProcess==null) {
				userUnderProcess = new HashSet<String>();
			}
			// A copy, so removals made by getUserForProcessing never reach the caller's list.
			List<User> userInfoListlocal = new ArrayList<User>();

				userInfoListlocal.addAll(usersList);

			if (policyUserMap==null) {
				policyUserMap = new HashMap<String,List<User>>();
			}


			logger.debug("....policy and users..." + officeBackupPolicy.getPolicyName() + "..." + userInfoListlocal.size());

			policyUserMap.put(officeBackupPolicy.getPolicyName(), userInfoListlocal);
			userInfoList = userInfoListlocal;
			
			
			// Five tasks share the one queue, so up to five users of the batch are backed up at a
			// time.
			int threadSizeVal = 5;
			ExecutorService executor = Executors.newFixedThreadPool(threadSizeVal);
			CompletionService<String> pool = new ExecutorCompletionService<>(executor);
			checkThreadStatusAndStartBackupForUser(cloud, executor, pool,officeBackupPolicy,officeBackupPolicyFromLocal,batchStartTime);				
							
			for (int i = 0; i < threadSizeVal; i++) {
				logger.debug("Creating thread for first time policy >>>>>>>>> i value::" + i);
							
				initiateMailBackup(cloud, executor, pool,officeBackupPolicy,officeBackupPolicyFromLocal,batchStartTime);
			}
				
			// Tasks already submitted still run; shutdown does not wait for them.
			executor.shutdown();
						
		} catch (Exception e) {
			logger.error("..error trying to parse user mail..."+e.getMessage());
		}
		// Clears the policy marker once the batch's tasks are submitted, while its users may still
		// be in progress, so isBackupAllowed can pass the policy again at its next slot.
		MemoryStore.delete(officeBackupPolicy.getPolicyName());
		logger.debug(".... completed usersList....................");
		
	}
	
	private void uploadMailsForUser(Cloud cloud,
			OfficeBackupPolicy officeBackupPolicy, OfficeBackupPolicy officeBackupPolicyFromLocal,
			long batchStartTime,User user) {
		boolean isPolicyModified = false;
			logger.debug("....inside for mail loopss.........." + user.getUserName());
			String userName = user.getUserName();
			// No mail device for the user, or a restore event for the device that suspends backup,
			// ends this user without processing.
			Device device = msService.getMailDeviceForUserName(cloud.getCloudId(), userName);
			if(device == null) {
				return;
			}
			RestoreEvents restoreEvents =msService.getRestoreEventsByUUID(cloud.getCloudId(), device.getDeviceUUID());
			if(restoreEvents != null && restoreEvents.isSuspendBackup()) {
				logger.error(".....restore is running so backup cannot continue...  ");
				return ;
			}	
				int cloudId = cloud.getCloudId();
				// The user's folders go into a policy object fetched for this user alone, as the
				// OneDrive job does, so they reach no other user of the batch.
				officeBackupPolicy = msService.getOfficeBackupPolicyForUserName(cloudId, userName);
				if (device != null) {

					// Each user-defined inclusion entry becomes a BackupFolders with the same id
					// and path; exclusions below become ExcludedFolders the same way.
					List<BackupFolders> inclusionbackupFolders = new ArrayList<BackupFolders>();
					List<UserDefinedFolders> userDefinedFoldersList = msService
							.getAllUserDefinedInclusionFolders(cloudId, device.getDeviceUUID(), userName);

					if (!CollectionUtils.isEmpty(userDefinedFoldersList)) {
						for (UserDefinedFolders userDefinedFolders : userDefinedFoldersList) {
							BackupFolders backupFolderElement = new BackupFolders();
							backupFolderElement.setId(userDefinedFolders.getId());
							backupFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
							inclusionbackupFolders.add(backupFolderElement);

						}
					}
					List<ExcludedFolders> exclusionbackupFolders = new ArrayList<ExcludedFolders>();
					List<UserDefinedFolders> exclusionuserDefinedFoldersList = msService
							.getAllUserDefinedExclusionFolders(cloudId, device.getDeviceUUID(), userName);

					if (!CollectionUtils.isEmpty(exclusionuserDefinedFoldersList)) {
						for (UserDefinedFolders userDefinedFolders : exclusionuserDefinedFoldersList) {
							ExcludedFolders backupFolderElement = new ExcludedFolders();
							backupFolderElement.setId(userDefinedFolders.getId());
							backupFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
							exclusionbackupFolders.add(backupFolderElement);

						}
					}

					// Empty folder lists are replaced with new lists so the addAll calls below
					// have a list to add to.
					if (CollectionUtils.isEmpty(officeBackupPolicy.getMailBackupFolders()))
						officeBackupPolicy.setMailBackupFolders(new ArrayList<BackupFolders>());
					if (CollectionUtils.isEmpty(officeBackupPolicy.getMailExcludedFolders()))
						officeBackupPolicy.setMailExcludedFolders(new ArrayList<ExcludedFolders>());
					
					officeBackupPolicy.getMailBackupFolders().addAll(inclusionbackupFolders);
					officeBackupPolicy.getMailExcludedFolders().addAll(exclusionbackupFolders);

				}
				officeBackupPolicy.getMailBackupFolders().forEach(folder -> {
					logger.debug(user.getUserName() + "...folders..." + folder);
					logger.debug(user.getUserName() + "... onedrive policy folder .... " + folder.getFolderPath());
				});
				if (officeBackupPolicyFromLocal == null) {
					logger.debug(user.getUserName() + "..... policy local .... null..");
				}
				
				logger.debug(user.getUserName() + "...officeBackupPolicyFromLocal...");
				OfficeBackupPolicy officeBackupPolicyFromLoc = officeBackupPolicyFromLocal;
				try{
					// A missing local copy makes the fetched policy stand in as the local one; a
					// differing last-modified timestamp sets isPolicyModified. Both cases save the
					// policy, and a failed save is only logged before the user is processed.
					if (officeBackupPolicyFromLocal == null
						|| officeBackupPolicy.getLastModifiedTimestamp() != officeBackupPolicyFromLocal
								.getLastModifiedTimestamp()) {
							if (officeBackupPolicyFromLocal == null)
								officeBackupPolicyFromLoc = officeBackupPolicy;
							else
								isPolicyModified = true;

							msService.saveOfficeBackupPolicy(cloud.getCloudId(), officeBackupPolicy);
					}
				}catch(Exception e) {
					logger.error("...error trying to save local policy");
				}
				
				try {
					logger.debug(
							user.getUserName() + "users list1......................................." + 
									user);
					logger.debug(
							user.isExchangeBkpEnabled() + "users list1......................................." + 
									user.isActive());
					// Inactive users and users without mail backup enabled are skipped here even
					// after the folder work above.
					if (user != null && user.isActive() 
							&& user.isExchangeBkpEnabled()) {
						logger.error( user.getUserName() + " %%%%%%% process started for user ...");
						processUser(user, cloud, officeBackupPolicy, officeBackupPolicyFromLoc, isPolicyModified,
									batchStartTime);
						logger.error( user.getUserName() + " %%%%%%% process ended for user ...");
					}
					logger.debug(user.getUserName() + "Thread ready for next user11 .... " + userInfoList.size());
				} catch (Exception e) {
					logger.error(user.getUserName() + "exception inside BackupUploadJob .... " + e.getMessage());
					logger.trace("exception inside BackupUploadJob ...." + e);
				}
		
	}

	public void processUser(User user, 
			Cloud cloud,OfficeBackupPolicy mailBackupPolicy,
			OfficeBackupPolicy mailBackupPolicyFromLocal, boolean isPolicyModified,
			long batchStartTime){
		try {
			String userName=user.getUserName();
			logger.debug("Processing " + userName);
				// The device is fetched again, and a missing, blocked or deleted device ends
				// processing for this user.
				Device device = msService.getMailDeviceForUserName(cloud.getCloudId(), userName);
				if(device==null){
				logger.debug("... no onedrive device for user... " + userName);
				return;
					}
				if(device.isBlocked() || device.isDeleted()) {
					logger.debug("... device blocked for user... "+userName);
					return;
				}
					// Gateway names go into a set so each one is pinged once; empty names are
					// skipped, and the first reachable gateway stops the loop. With none
					// reachable, the user is not processed.
					List<PrivacyGateway> list = mailBackupPolicy.getMailPrivacyGateways();
					Set<String> gateWays = new HashSet<>();
					for (PrivacyGateway gateway : list) {
						gateWays.add(gateway.getGatewayName());
					}
					boolean isBlukryptRunning = false;
					for(String gateway : gateWays) {
						if(StringUtils.isEmpty(gateway) ) {
							continue;
						}
						isBlukryptRunning = isBluKryptRunning(gateway);
						if(isBlukryptRunning) {
							break;
						}
					}
					if(!isBlukryptRunning) {
						logger.debug("... blukrypt is not running .... ");
						return;
					}
					// An existing start or full-backup event, or a deferred interrupted state,
					// means a backup is already under way, and this user is skipped.
					boolean alreadyBkpStarted = isBkpBlocked(cloud,device,userName,mailBackupPolicyFromLocal.getPolicyName());
					if(alreadyBkpStarted) {
						logger.debug("... backup already forced....");
						return;
					}
					boolean isFullBkp  = isFullBkpStarted(cloud, device, userName);
					
					// The START_BACKUP event saved here is what isBkpBlocked looks for on later
					// passes over this device. If the save fails, eventHubId is null, the toString
					// below throws, and the catch logs it without processing the user.
					ObjectId eventHubId = updateEventHub(cloud,device);
					
					msService.processDeltaChangesForUserMail(user, cloud, mailBackupPolicy, mailBackupPolicyFromLocal, 
							isPolicyModified, isFullBkp,eventHubId.toString(),batchStartTime);
					
					// Updates the event's status once the delta pass returns; exceptions from
					// either call are logged by the catch below.
					msService.updateEventHubOdStatus(cloud.getCloudId(), eventHubId);
					
					logger.debug(" processed user .............. " + userName);
		} catch (Exception e) {
			logger.trace(""+e);
			logger.error("Exception inside BackupUploadJob Processor PooledConnectionFactory !"
					+ e.getMessage());
		}
	}

	/**
	 * True when any non-null event for the device has action FULL_BACKUP, compared ignoring case.
	 */
	private boolean isFullBkpStarted(Cloud cloud, Device device, String userName) {
		boolean fullBkpStarted = false;
		List<EventHub> list = msService.getEventHubForDeviceUUID(cloud.getCloudId(), device.getDeviceUUID());
		if(!CollectionUtils.isEmpty(list)) {
			for(EventHub eventHub : list) {
				if(eventHub == null) {
					continue;
				}else if("FULL_BACKUP".equalsIgnoreCase(eventHub.getAction())) {
					fullBkpStarted = true;
					break;
				}
			}
		}
		return fullBkpStarted;
	}

	private boolean isBkpBlocked(Cloud cloud, Device device, String userName,String policyName) {
		boolean alreadyBkpStarted = false;
		// An overview whose last status is INTERRUPTED with reason "1996" counts as blocked before
		// any event is read.
		DeviceBackupOverView deviceBackupOverView =msService.getDeviceBackupOverViewForDevice(cloud.getCloudId(), device.getDeviceUUID());
		if(deviceBackupOverView != null &&
				"INTERRUPTED".equals(deviceBackupOverView.getLastBkpStatus())
				&& "1996".equals(deviceBackupOverView.getReason())) {
			logger.error(".....overload limit reached and deferred so wait..");
			return true;
		}	
		// Any non-null START_BACKUP or FULL_BACKUP event for the device, compared ignoring case,
		// also counts as blocked.
		List<EventHub> list = msService.getEventHubForDeviceUUID(cloud.getCloudId(), device.getDeviceUUID());
		if(!CollectionUtils.isEmpty(list)) {
			for(EventHub eventHub : list) {
				if(eventHub == null) {
					continue;
				}else if("START_BACKUP".equalsIgnoreCase(eventHub.getAction())) {
					alreadyBkpStarted = true;
					break;
				}
				else if("FULL_BACKUP".equalsIgnoreCase(eventHub.getAction())) {
					alreadyBkpStarted = true;
					break;
				}
			}
		}
		return alreadyBkpStarted;
	}

	/**
	 * This method checks for the blukrypt is running or not
	 * 
	 */
	protected boolean isBluKryptRunning(String blukryptName) {
		boolean isBlukryptRunning = false;
		// Sends a GET over HTTPS to a fixed ping path on the gateway host, using a client from
		// HttpClientUtil; only status 200 counts as running, and any exception returns false.
		String url="https://"+blukryptName+"/BluKryptBuilder/ping/";
		HttpGet httpGet = null;
		HttpClient httpclient =null;
		HttpResponse result =null;
		try {
			httpGet =new   HttpGet(url);
			httpclient = HttpClientUtil.getSSlConnection();
			result = httpclient.execute(httpGet);
			int responseCode = result.getStatusLine().getStatusCode();
			if(responseCode == 200) {
				isBlukryptRunning=true;
			}
			logger.debug(responseCode +"..."+isBlukryptRunning+ "... ableto reach blukrypt ..... " + url);
		}catch(Exception e1) {
			logger.debug(e1.getMessage() +"...... unableto reach blukrypt ..... " + url);
			return isBlukryptRunning;
		} finally {
			httpGet.releaseConnection();
		}
		return isBlukryptRunning;
	}
	
	/**
	 * Synchronized on the instance so two policy threads never take the same head. An empty list
	 * is reloaded; if still empty the thread sleeps ten seconds and returns null. Otherwise the
	 * head is removed and returned, and its name is added to policyUnderProcess unless it is
	 * already there.
	 */
	private synchronized OfficeBackupPolicy getPolicyForProcessing(int cloudId){
		OfficeBackupPolicy mailBackupPolicy = null;
		if(CollectionUtils.isEmpty(officeBackupPolicyList)) {
			officeBackupPolicyList = getPolicyListForProcessing(cloudId);
			if(CollectionUtils.isEmpty(officeBackupPolicyList)) {
				try {
					logger.debug("...no policy to process... ");
					Thread.sleep(10000);
				}catch(Exception e) {
					
				}
				return mailBackupPolicy;
			}
		}
		logger.debug("....policy list .... "+officeBackupPolicyList.size());
		if(!CollectionUtils.isEmpty(officeBackupPolicyList))
			mailBackupPolicy = officeBackupPolicyList.get(0);
		
		if (mailBackupPolicy!=null) {
			if(policyUnderProcess.contains(mailBackupPolicy.getPolicyName())) {
				officeBackupPolicyList.remove(mailBackupPolicy);
			}else {
				policyUnderProcess.add(mailBackupPolicy.getPolicyName());
				officeBackupPolicyList.remove(mailBackupPolicy);
			}
		}
		if(mailBackupPolicy == null) {
			try {
				logger.debug("... wait for next policy... ");
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				// Ignore
			}
		}
		logger.debug("...after list size....."+officeBackupPolicyList.size());
		return mailBackupPolicy;
	}

	
	/**
	 * Static and synchronized, so only one policy's minute is worked out at a time across
	 * instances. Now is truncated to the whole minute before the difference is taken: at 10:30:40
	 * with a same-day slot at 10:31, that slot is set to 10:31:40, the difference from 10:30:00 is
	 * 100 seconds, and the result is 1. A policy with no schedules gives 12.
	 */
	private static synchronized long getNextScheduledMinute(OfficeBackupPolicy mailBackupPolicy) {
		logger.debug(mailBackupPolicy.getPolicyName()+"inside NEXT SCHEDULE TIME IN MINUTES:");
		List<ScheduleTO> list = getSchedulesList(mailBackupPolicy.getMailSchedules());
		if (list != null && !list.isEmpty()) {
			NavigableSet<Date> dates = new TreeSet<Date>();
			getAppropriateDatesForSchedules(list, dates, 0);
			Date nextDateAfterNow = dates.higher(Calendar.getInstance().getTime());
			NavigableSet<Date> datesToCheckPreviousSchedule = new TreeSet<Date>();
			getAppropriateDatesForSchedules(list, datesToCheckPreviousSchedule, 1);
			Date nextScheduleDate;
			// With no slot after now, the earliest date is used, and a negative difference is
			// counted back from 1440 minutes; a result of 0 is worked out again by calling this
			// method once more.
			if (nextDateAfterNow == null)
				nextScheduleDate = Collections.min(dates);
			else
				nextScheduleDate = nextDateAfterNow;

			logger.debug("Next scheduled Date:" + nextScheduleDate);
			Calendar currentTime = Calendar.getInstance();
			currentTime.set(Calendar.SECOND, 0);
			currentTime.set(Calendar.MILLISECOND, 0);
			long timeDiff = nextScheduleDate.getTime() - currentTime.getTime().getTime();
			long nextScheduleMinute;
			if (timeDiff <= 0) {
				// 1 day is 1440 minutes 24*60
				nextScheduleMinute = 1440 - TimeUnit.MILLISECONDS.toMinutes(Math.abs(timeDiff));
			} else {
				nextScheduleMinute = TimeUnit.MILLISECONDS.toMinutes(Math.abs(timeDiff));
			}
			if (nextScheduleMinute == 0) {
				logger.debug("Next schedule minute is zero");
				nextScheduleMinute = getNextScheduledMinute(mailBackupPolicy);
			}
			logger.debug(mailBackupPolicy.getPolicyName()+"NEXT SCHEDULE TIME IN MINUTES:" + nextScheduleMinute);
			return nextScheduleMinute;
		} else {
			logger.debug("Schedule List is null or empty after retry so set default 12 mins");
			return 12;
		}
	}

	/**
	 * Removes brackets and whitespace, splits on commas and parses each part: "[1, 3,5]" gives {1,
	 * 3, 5}. An empty string leaves one empty part, and parseInt throws NumberFormatException.
	 */
	public static int[] toIntArray1(String input) {
		String beforeSplit = input.replaceAll("\\[|\\]|\\s", "");
		String[] split = beforeSplit.split("\\,");
		int[] result = new int[split.length];
		for (int i = 0; i < split.length; i++) {
			result[i] = Integer.parseInt(split[i]);
		}
		return result;
	}

	/**
	 * Copies name, start time, days and backup type into ScheduleTO objects with an empty
	 * container name; null or empty input gives an empty list.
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

	/**
	 * Mode 0 collects each schedule day's next occurrence and mode 1 its previous one, comparing
	 * each day entry with today's Calendar.DAY_OF_WEEK. With today 4, entry 6 moves 2 days ahead
	 * in mode 0 and 5 days back in mode 1; entry 2 moves 5 days ahead or 2 days back.
	 */
	private static void getAppropriateDatesForSchedules(List<ScheduleTO> list, NavigableSet<Date> dates,
			int checkPrevSchedule) {
		for (ScheduleTO scheduleTO : list) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			Date date1;
			try {
				// The start time is read as HH:mm; a schedule that fails to parse is logged and
				// skipped, and the others are still added.
				date1 = sdf.parse(scheduleTO.getStartTime());
				Calendar calendar = Calendar.getInstance();
				int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
				if (!CollectionUtils.isEmpty(scheduleTO.getDayArray()))
					for (Integer i : scheduleTO.getDayArray()) {
						Calendar calendar1 = Calendar.getInstance();
						int currentSeconds = Calendar.getInstance().getTime().getSeconds();
						if (i > dayOfWeek) {
							if (checkPrevSchedule == 0) {
								calendar1.add(Calendar.DATE, i - dayOfWeek);
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							} else if (checkPrevSchedule == 1) {
								calendar1.add(Calendar.DATE, (i - dayOfWeek) - 7);
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							}
						} else if (i < dayOfWeek) {
							if (checkPrevSchedule == 0) {
								calendar1.add(Calendar.DATE, 7 - (dayOfWeek - i));
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							} else if (checkPrevSchedule == 1) {
								calendar1.add(Calendar.DATE, i - dayOfWeek);
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							}
						} else if (i == dayOfWeek) {
							// A same-day slot keeps today's date and the current second, then
							// moves a week ahead in mode 0 once it has passed, or a week back in
							// mode 1 while it is still ahead.
							calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
							calendar1.set(Calendar.MINUTE, date1.getMinutes());
							calendar1.set(Calendar.SECOND, currentSeconds);
							if ((checkPrevSchedule == 0
									&& Calendar.getInstance().getTime().getTime() > calendar1.getTime().getTime()))
								calendar1.add(Calendar.DATE, 7);
							else if (checkPrevSchedule == 1
									&& Calendar.getInstance().getTime().getTime() < calendar1.getTime().getTime())
								calendar1.add(Calendar.DATE, -7);
							dates.add(calendar1.getTime());
						}
					}

			} catch (ParseException e) {
				logger.trace(""+e);
				logger.error("Exception getting schedules " + e.getMessage());

			}

		}

	}
	
	/**
	 * Saves a START_BACKUP event by "Schedule" for the device's user and UUID, with CREATED action
	 * status and STARTED od status. It returns the saved id, or null when building or saving the
	 * event throws.
	 */
	public ObjectId updateEventHub(Cloud cloud,Device device) {
		
		logger.debug("calling updateEventHub ....");
		ObjectId eventHubId = null;
		try {
				int cloudId = cloud.getCloudId();
				String deviceUUID = device.getDeviceUUID();
				
				String userName = device.getUserName();
				String actionByUserName =  "Schedule";
					logger.debug("... creating event hub....");
					EventHub eventHub = new EventHub();
					eventHub.setActionBy(actionByUserName);
					eventHub.setActionStatus(PCHelperConstant.EVENTHUB_ACTION_STATUS.CREATED.toString());
					eventHub.setActionToUserName(userName);
					eventHub.setActionToDeviceUUID(deviceUUID);
					eventHub.setOdStatus(EventHub.ODSTATUS.STARTED.toString());
					eventHub.setAction(PCHelperConstant.EVENTHUB_ACTION.START_BACKUP.toString());
					eventHubId = msService.saveEventHubAction(cloudId, eventHub);
					
		}catch(Exception e) {
			logger.error("... exception trying to save eventhub ..."+e.getMessage());
		}
		return eventHubId;
	}

}

/*
 * Builds the object graph in order. The MongoClient feeds the MongoTemplate, the template feeds
 * MSServiceImpl, and that service goes into the job data of both scheduled jobs. Every value comes
 * from PCHelperConstant.getSetting with the keys mongo.uri, mongo.database, graph.url, backup.dir
 * and job.interval.sec. A system property set before start overrides any of them, which is how the
 * test points the program at its own servers.
 */
package com.pg;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.MSService;
import com.pg.service.MSServiceImpl;
import com.pg.timer.MSDownloadJob;
import com.pg.timer.MailAutoScheduleJob;

/**
 * The program's start: the store, the service, and a scheduler that runs both backup jobs at
 * start and then at the interval in the settings.
 */
@Configuration
public class BackupApplication {

	/**
	 * Creating the context builds every bean, and SchedulerFactoryBean starts the scheduler once
	 * the context is refreshed. The shutdown hook closes the context, and with it the scheduler
	 * and the Mongo client, when the JVM exits.
	 */
	public static void main(String[] args) {
		new AnnotationConfigApplicationContext(BackupApplication.class).registerShutdownHook();
	}

	@Bean
	public MongoClient mongoClient() {
		return MongoClients.create(PCHelperConstant.getSetting("mongo.uri"));
	}

	@Bean
	public MongoTemplate mongoTemplate(MongoClient mongoClient) {
		// Every collection the service uses lives in the single database named by mongo.database.
		return new MongoTemplate(mongoClient, PCHelperConstant.getSetting("mongo.database"));
	}

	@Bean
	public MSService msService(MongoTemplate mongoTemplate) {
		// graph.url is the base that "/users/..." paths are appended to, and backup.dir is the
		// root every backed-up file is written under.
		return new MSServiceImpl(mongoTemplate, PCHelperConstant.getSetting("graph.url"),
				PCHelperConstant.getSetting("backup.dir"));
	}

	@Bean
	public SchedulerFactoryBean scheduler(MSService msService) {
		// Index 0 holds MSDownloadJob and index 1 holds MailAutoScheduleJob. Each trigger below is
		// built for its own job, and both jobs share one MSService.
		JobDetail[] jobs = { job(MSDownloadJob.class, msService), job(MailAutoScheduleJob.class, msService) };
		SchedulerFactoryBean scheduler = new SchedulerFactoryBean();
		scheduler.setJobDetails(jobs);
		scheduler.setTriggers(trigger(jobs[0]), trigger(jobs[1]));
		return scheduler;
	}

	/** QuartzJobBean hands the job data on to the job's setMsService. */
	private static JobDetail job(Class<? extends Job> jobClass, MSService msService) {
		JobDataMap jobData = new JobDataMap();
		jobData.put("msService", msService);
		// storeDurably keeps the job registered even without a trigger. No identity is given, so
		// Quartz generates a distinct key for each job.
		return JobBuilder.newJob(jobClass).usingJobData(jobData).storeDurably().build();
	}

	private static Trigger trigger(JobDetail job) {
		// Both triggers read the same job.interval.sec. A missing or non-numeric value throws
		// NumberFormatException, and the context fails to start. For example, 60 fires the job now
		// and then every 60 seconds with no end.
		int intervalSec = Integer.parseInt(PCHelperConstant.getSetting("job.interval.sec"));
		return TriggerBuilder.newTrigger().forJob(job).startNow()
				.withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(intervalSec)).build();
	}
}

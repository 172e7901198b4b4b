/*
 * Checks two static helpers that MSDownloadJob and MailAutoScheduleJob each have: toIntArray1,
 * which turns a bracketed day list into ints, and the private getNextScheduledMinute, reached by
 * reflection.
 */
package com.pg.timer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.core.convert.NoOpDbRefResolver;
import org.springframework.data.mongodb.core.mapping.MongoMappingContext;

import com.parablu.pcbd.domain.OfficeBackupPolicy;

class ToIntArray1Test {

	@Test
	void bothJobsParseADayListAndRejectAnEmptyOne() {
		// A comma followed by a space or by nothing parses the same.
		assertArrayEquals(new int[] { 1, 2, 7 }, MSDownloadJob.toIntArray1("[1, 2,7]"));
		assertArrayEquals(new int[] { 1, 2, 7 }, MailAutoScheduleJob.toIntArray1("[1, 2,7]"));
		assertThrows(NumberFormatException.class, () -> MSDownloadJob.toIntArray1("[]"));
		assertThrows(NumberFormatException.class, () -> MailAutoScheduleJob.toIntArray1("[]"));
	}

	/**
	 * All through the first second of a minute, a schedule two minutes on is two minutes away for
	 * both jobs, whatever the milliseconds of their clock reads: one minute would start it early.
	 */
	@Test
	void bothJobsCountTwoMinutesToAScheduleTwoMinutesOnInTheFirstSecondOfAMinute() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A zone in which this is the start of a minute
		TimeZone.setDefault(new SimpleTimeZone(20 - (int) (System.currentTimeMillis() % 60000), "start of a minute"));
		try {
			long end = System.currentTimeMillis() + 900;
			// SimpleDateFormat takes the new default zone, so if local now is 10:15:00.020, end is
			// 10:15:00.920 and the schedule is 10:17; every call in the loop must then answer 2,
			// although less than two full minutes remain.
			OfficeBackupPolicy policy = policyScheduledAt(new SimpleDateFormat("HH:mm").format(new Date(end + 120000)));
			Set<Object> minutes = new HashSet<>();
			while (System.currentTimeMillis() < end) {
				for (Class<?> job : new Class<?>[] { MSDownloadJob.class, MailAutoScheduleJob.class }) {
					Method nextScheduledMinute = job.getDeclaredMethod("getNextScheduledMinute", OfficeBackupPolicy.class);
					nextScheduledMinute.setAccessible(true);
					minutes.add(nextScheduledMinute.invoke(null, policy));
				}
			}
			assertEquals(Set.of(2L), minutes);
		} finally {
			// The default zone is JVM-wide, so it is restored even when the assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * Maps a BSON document into OfficeBackupPolicy with Spring Data's converter and no database;
	 * one schedule, on days 1 to 7, serves both OneDrive and mail.
	 */
	private static OfficeBackupPolicy policyScheduledAt(String time) {
		String schedules = "[ { \"time\": \"" + time + "\", \"dayArray\": [1, 2, 3, 4, 5, 6, 7] } ]";
		return new MappingMongoConverter(NoOpDbRefResolver.INSTANCE, new MongoMappingContext()).read(
				OfficeBackupPolicy.class, Document.parse("{ \"odSchedules\": " + schedules + ", \"mailSchedules\": " + schedules + " }"));
	}
}

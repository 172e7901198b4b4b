package com.pg.timer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ToIntArray1Test {

	@Test
	void bothJobsParseADayListAndRejectAnEmptyOne() {
		assertArrayEquals(new int[] { 1, 2, 7 }, MSDownloadJob.toIntArray1("[1, 2,7]"));
		assertArrayEquals(new int[] { 1, 2, 7 }, MailAutoScheduleJob.toIntArray1("[1, 2,7]"));
		assertThrows(NumberFormatException.class, () -> MSDownloadJob.toIntArray1("[]"));
		assertThrows(NumberFormatException.class, () -> MailAutoScheduleJob.toIntArray1("[]"));
	}
}

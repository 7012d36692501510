/*
 * Checks DailyIterator's first time and its daily step against the clock, and checks that
 * Scheduler runs a task again at each time its iterator gives.
 */
package it.dao.derbyserver.scheduler;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SchedulerTest {

	/**
	 * Builds an iterator for the clock time millisFromNow away; milliseconds are dropped, so for
	 * +60000 the first time lies between 59 and 60 seconds after now.
	 */
	private static DailyIterator at(long millisFromNow) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis() + millisFromNow);
		return new DailyIterator(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	@Test
	public void dailyIteratorGivesTodayIfAheadElseTomorrowThenEachDay() {
		long day = TimeUnit.DAYS.toMillis(1);
		long now = System.currentTimeMillis();
		long ahead = at(60000).next().getTime() - now;
		assertTrue("" + ahead, ahead > 58000 && ahead < 61000);

		// A time one minute past makes the constructor move to tomorrow, about a day minus 60
		// seconds ahead, and each later next call steps by one day.
		DailyIterator past = at(-60000);
		Date first = past.next();
		long late = first.getTime() - now;
		assertTrue("" + late, late > day - 62000 && late < day - 59000);
		assertEquals(day, past.next().getTime() - first.getTime());
		assertEquals(2 * day, past.next().getTime() - first.getTime());
	}

	@Test
	public void schedulerRunsTaskAgainAtEachNextTime() throws Exception {
		final CountDownLatch runs = new CountDownLatch(3);
		new Scheduler().schedule(new SchedulerTask() {
			public void run() {
				runs.countDown();
			}
		}, new ScheduleIterator() {
			public Date next() {
				return new Date(System.currentTimeMillis() + 50);
			}
		});
		assertTrue(runs.await(5, TimeUnit.SECONDS));
	}
}

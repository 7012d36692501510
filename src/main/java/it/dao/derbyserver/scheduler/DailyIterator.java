package it.dao.derbyserver.scheduler;

import java.util.Calendar;
import java.util.Date;

/**
 * Gives the same time of day on successive days: today if it is still ahead, else tomorrow.
 */
public class DailyIterator implements ScheduleIterator {

	private final Calendar calendar = Calendar.getInstance();

	public DailyIterator(int hourOfDay, int minute, int second) {
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MILLISECOND, 0);
		if (!calendar.getTime().after(new Date())) {
			calendar.add(Calendar.DATE, 1);
		}
	}

	/**
	 * Returns the next run time; each call is one day after the one before.
	 */
	public Date next() {
		Date time = calendar.getTime();
		calendar.add(Calendar.DATE, 1);
		return time;
	}
}

package it.dao.derbyserver.scheduler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs scheduled tasks on a background timer.
 */
public class Scheduler {

	private final Timer timer = new Timer(true);

	/**
	 * Runs the task at the iterator's next time, and again at each following one.
	 */
	public void schedule(final SchedulerTask task, final ScheduleIterator iterator) {
		timer.schedule(new TimerTask() {
			public void run() {
				task.run();
				schedule(task, iterator);
			}
		}, iterator.next());
	}
}

package it.dao.derbyserver.scheduler;

/**
 * Task run by a Scheduler at each time of its schedule.
 */
public abstract class SchedulerTask implements Runnable {
}

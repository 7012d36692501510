/*
 * Declares a source that hands out successive dates through next().
 */
package it.dao.derbyserver.scheduler;

import java.util.Date;

public interface ScheduleIterator {

	public Date next();
}

/*
 * Stand-in for the WinRun4J launcher's class of the same name: the base of a Windows service,
 * whose serviceMain the launcher runs and whose shutdown flag it sets when the service is asked
 * to stop.
 */
package org.boris.winrun4j;

public abstract class AbstractService {

    protected volatile boolean shutdown = false;

    public abstract int serviceMain(String[] args) throws ServiceException;

    /** The host's request to stop the service. */
    public void requestShutdown() {
        shutdown = true;
    }
}

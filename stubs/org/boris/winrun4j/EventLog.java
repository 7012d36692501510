/*
 * Stand-in for the WinRun4J launcher's class of the same name: instead of the Windows event log,
 * reports go to standard error.
 */
package org.boris.winrun4j;

public class EventLog {

    public static final int ERROR = 1;

    public static void report(String source, int type, String msg) {
        System.err.println(source + ": " + msg);
    }
}

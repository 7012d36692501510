/*
 * Stand-in for the WinRun4J launcher's class of the same name: a failure of a service.
 */
package org.boris.winrun4j;

public class ServiceException extends Exception {
}

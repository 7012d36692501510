/*
 * Plays the host, the WinRun4J service launcher: starts ServiceWrapper with the address and port
 * of its own command line, and asks it to stop when Enter is pressed.
 * Usage: ServiceHost ADDRESS PORT
 */
package org.boris.winrun4j;

import it.dao.derbyserver.ServiceWrapper;

public class ServiceHost {

    public static void main(final String[] args) throws Exception {
        final ServiceWrapper service = new ServiceWrapper();
        Thread main = new Thread() {
            public void run() {
                try {
                    System.out.println("serviceMain returned " + service.serviceMain(args));
                } catch (ServiceException ex) {
                    ex.printStackTrace();
                }
            }
        };
        main.start();
        System.out.println("Service started; press Enter to stop it.");
        System.in.read();
        service.requestShutdown();
        main.join();
    }
}

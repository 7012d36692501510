/*
 * Keeps one NetworkServerControl in a static field for any caller; getServer returns null until
 * setServer runs.
 */
package it.dao.derbyserver;

import org.apache.derby.drda.NetworkServerControl;

public class Singleton {
    
    private static NetworkServerControl p_server = null;
    
    public static void setServer(NetworkServerControl server) {
        p_server = server;
    }
    
    public static NetworkServerControl getServer() {
        return p_server;
    }
}

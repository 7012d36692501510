/*
 * Runs a Derby network server as a winrun4j Windows service: it sets the database home, starts the
 * server on the address and port given as the first two arguments, and polls the inherited
 * shutdown flag until the service is stopped. Then it shuts the server down. Errors go to the
 * Windows event log, and the result is 0 either way.
 */
package it.dao.derbyserver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.derby.drda.NetworkServerControl;
import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.EventLog;
import org.boris.winrun4j.ServiceException;

public class ServiceWrapper extends AbstractService {

    @Override
    public int serviceMain(String[] args) throws ServiceException {
        
        try {
            // Setta la directory di default per i database
            Properties p = System.getProperties();
            // Set before the server starts, so database names resolve under a relative "data"
            // folder.
            p.put("derby.system.home", "data");
            
            String address = args[0];
            int port = Integer.valueOf(args[1]);

            InetAddress inetAdr = InetAddress.getByName(address);

            NetworkServerControl server = new NetworkServerControl(inetAdr, port);
            server.start(null);
            // start returns before the server accepts connections: wait up to five seconds for
            // it to answer ping
            for (int z = 0; z < 50; z++) {
                try {
                    server.ping();
                    break;
                } catch (Exception e) {
                    Thread.sleep(100);
                }
            }
            server.logConnections(true);
            
            // Cicla finché riceve il segnale di stop del servizio
            while (!shutdown) {
                try {
                    // Polling every five seconds means a stop request can take up to five seconds
                    // to act.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    EventLog.report("DerbyServer", EventLog.ERROR, e.getMessage());
                }
            }
            server.shutdown();
                        
        } catch (UnknownHostException ex) {
            EventLog.report("DerbyServer", EventLog.ERROR, ex.getMessage());
        } catch (Exception ex) {
            EventLog.report("DerbyServer", EventLog.ERROR, ex.getMessage());
        }
        
        return 0;
    }
}

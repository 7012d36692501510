/*
 * Runs ServiceWrapper.serviceMain on its own thread with address and port as arguments and checks
 * that the network server accepts a JDBC connection while serviceMain keeps blocking. After
 * requestShutdown, serviceMain must return 0 within 30 seconds and the port must no longer accept
 * connections.
 */
package it.dao.derbyserver;

import static it.dao.derbyserver.Gui.*;
import static org.junit.Assert.*;

import java.sql.DriverManager;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The Windows service, started and stopped as its host does. */
public class ServiceWrapperTest {

    @Test
    public void runsUntilAskedToStop() throws Exception {
        int port = freePort();
        ServiceWrapper service = new ServiceWrapper();
        Future<Integer> result = Executors.newSingleThreadExecutor().submit(
                () -> service.serviceMain(new String[] {"localhost", "" + port}));
        waitFor(() -> answers(port));
        DriverManager.getConnection("jdbc:derby://localhost:" + port + "/memory:svc;create=true").close();
        assertFalse(result.isDone());

        service.requestShutdown();
        assertEquals(0, (int) result.get(30, TimeUnit.SECONDS));
        assertFalse(answers(port));
    }
}

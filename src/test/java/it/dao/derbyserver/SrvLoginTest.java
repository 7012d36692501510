/*
 * Shows the modal login dialog on a background thread, because setVisible blocks until the dialog
 * closes, and confirms it once through Gui.login. On the second showing the dialog is closed by a
 * window-closing event, and isConfirmed must then be false instead of keeping the earlier
 * confirmation.
 */
package it.dao.derbyserver;

import static it.dao.derbyserver.Gui.*;
import static org.junit.Assert.*;

import java.awt.event.WindowEvent;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The login dialog, shown a second time after Conferma. */
public class SrvLoginTest {

    @Test
    public void closingWithWindowButtonAfterConfirmIsNotConfirmed() throws Exception {
        SrvLogin log = new SrvLogin(null, true);
        async(() -> log.setVisible(true));
        login("Conferma", "db", "app", "app");
        assertTrue(log.isConfirmed());

        Future<?> shown = async(() -> log.setVisible(true));
        waitFor(log::isShowing);
        SwingUtilities.invokeAndWait(() -> log.dispatchEvent(new WindowEvent(log, WindowEvent.WINDOW_CLOSING)));
        shown.get(30, TimeUnit.SECONDS);
        assertFalse(log.isConfirmed());
    }
}

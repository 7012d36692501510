/*
 * Starts the program with -min and checks that the window stays hidden while a single tray icon
 * appears, with its tooltip and a popup menu of two items. Calling the first item's listener must
 * show the window again and remove the icon from the tray.
 */
package it.dao.derbyserver;

import static it.dao.derbyserver.Gui.*;
import static org.junit.Assert.*;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The tray mode; the display needs a system tray (.ci/run starts trayer). */
public class TrayTest {

    @Test
    public void minStartsInTrayAndRipristinaRestores() throws Exception {
        // isSupported is polled, because the tray may become available only after the test has
        // started.
        waitFor(SystemTray::isSupported); // trayer may still be starting
        int port = freePort();
        SrvMain frm = start(port, "-min");
        try {
            TrayIcon icon = waitFor(() -> SystemTray.getSystemTray().getTrayIcons().length == 1
                    ? SystemTray.getSystemTray().getTrayIcons()[0] : null);
            assertFalse(frm.isVisible());
            assertEquals("Derby Server", icon.getToolTip());
            PopupMenu menu = icon.getPopupMenu();
            assertEquals(2, menu.getItemCount());
            assertEquals("Stop e chiudi", menu.getItem(1).getLabel());
            MenuItem ripristina = menu.getItem(0);
            assertEquals("Ripristina", ripristina.getLabel());

            // The listener is called directly on the event thread, since code cannot click a tray
            // menu item.
            SwingUtilities.invokeAndWait(() -> ripristina.getActionListeners()[0].actionPerformed(
                    new ActionEvent(ripristina, ActionEvent.ACTION_PERFORMED, "Ripristina")));
            assertTrue(frm.isVisible());
            assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
        } finally {
            // With no @After in this class, the finally block stops the server even when an
            // assertion fails.
            stop(frm, port);
        }
    }
}

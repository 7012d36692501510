/*
 * Covers the main window from start to end: starting on a free port, which buttons are enabled
 * while the server runs and after it stops, a busy port, closing with credentials from the command
 * line, the shutdown hook in a separate JVM, and the daily backup that prunes old folders. Tests
 * that let the program call System.exit first call Gui.trapExit, which turns the exit into a
 * SecurityException. The @After step removes that security manager before stopping the server. In
 * tests that never set them, port and frm stay 0 and null; Gui.stop skips a null window and
 * ignores any failure of the shutdown.
 */
package it.dao.derbyserver;

import static it.dao.derbyserver.Gui.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JButton;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of the window that Main builds: start, stop, start again, close, daily backup. */
public class MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private int port;
    private SrvMain frm;

    @After
    public void stopServer() throws Exception {
        System.setSecurityManager(null);
        stop(frm, port);
    }

    private boolean enabled(String button) {
        return find(frm, JButton.class, button).isEnabled();
    }

    @Test
    public void startStopAndStartAgain() throws Exception {
        port = freePort();
        frm = start(port);
        assertTrue(shows(frm, "Running..."));
        assertTrue(enabled("Stop") && enabled("Compatta") && enabled("Backup") && enabled("Verifica"));
        assertFalse(enabled("Start") || enabled("Upgrade"));
        // Opening an in-memory database through the network server shows that it answers JDBC
        // clients, not only plain sockets.
        DriverManager.getConnection("jdbc:derby://localhost:" + port + "/memory:a;create=true").close();

        click(frm, "Stop");
        // Annulla with empty fields must leave the server running and still accepting connections.
        login("Annulla", "", "");
        assertTrue(answers(port));
        assertTrue(shows(frm, "Running..."));

        click(frm, "Stop");
        login("Conferma", "app", "app");
        waitFor(() -> shows(frm, "Stopped."));
        assertFalse(answers(port));
        assertTrue(enabled("Start") && enabled("Upgrade"));
        assertFalse(enabled("Stop") || enabled("Compatta"));

        click(frm, "Start");
        waitFor(() -> shows(frm, "Running..."));
        waitFor(() -> answers(port));
        // No create=true here, so the in-memory database made before Stop is expected to still
        // exist after the restart.
        DriverManager.getConnection("jdbc:derby://localhost:" + port + "/memory:a").close();
    }

    @Test
    public void busyPortShowsDialogAndEnds() throws Exception {
        try (ServerSocket busy = new ServerSocket(0)) {
            trapExit();
            // Main.main runs on another thread so this thread can answer its dialog; the trapped
            // exit ends that thread with the SecurityException, and Future.get wraps it in an
            // ExecutionException whose cause carries the exit status.
            Future<?> main = async(() -> Main.main(new String[] {"-port", "" + busy.getLocalPort()}));
            assertEquals("1 - Impossibile avviare il server! Porta " + busy.getLocalPort() + " già occupata.",
                    answerMessage());
            try {
                main.get();
                fail("the program goes on");
            } catch (ExecutionException e) {
                assertEquals("exit 0", e.getCause().getMessage());
            }
        }
    }

    @Test
    public void stopAndCloseWithCredentialsAsksNothing() throws Exception {
        port = freePort();
        // With -u and -p given, Stop e Chiudi must close the window and stop the server without
        // showing the login dialog.
        frm = start(port, "-u", "app", "-p", "app");
        trapExit();
        click(frm, "Stop e Chiudi");
        waitFor(() -> !frm.isDisplayable());
        assertFalse(answers(port));
    }

    @Test
    public void shutdownHookStopsServerWhenJvmEnds() throws Exception {
        port = freePort();
        File log = tmp.newFile();
        // The program runs in a separate JVM, because a shutdown hook runs only when its JVM ends;
        // its working directory is the temporary folder and its standard output goes to the log
        // file.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName(), "-port", "" + port)
                .directory(tmp.getRoot()).redirectOutput(log).start();
        waitFor(() -> answers(port));
        // destroy asks the process to end, which lets its shutdown hooks run; the hook is expected
        // to print Exiting. and close the port.
        p.destroy();
        p.waitFor();
        String out = new String(Files.readAllBytes(log.toPath()));
        assertTrue(out, out.contains("Exiting."));
        assertFalse(answers(port));
    }

    @Test
    public void dailyBackupKeepsSevenNewest() throws Exception {
        File dir = tmp.newFolder("bk");
        // Eight old backup folders, 20200101_000000 to 20200108_000000, next to a plain file that
        // pruning must not touch.
        for (int z = 1; z <= 8; z++) {
            new File(dir, "2020010" + z + "_000000").mkdir();
        }
        File note = new File(dir, "note.txt");
        note.createNewFile();
        String db = new File(tmp.getRoot(), "daodb").getPath();
        // The backup time is four seconds from now, as HH:mm:ss, so DailyIterator schedules it for
        // today.
        String at = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() + 4000));
        port = freePort();
        frm = start(port, "-u", "app", "-p", "app", "-bk", at, "-bkdb", db, "-bkpath", dir.getPath());
        DriverManager.getConnection("jdbc:derby://localhost:" + port + "/" + db + ";create=true", "app", "app")
                .close();

        // Waits for the new backup and the pruning: 8 old folders plus 1 new makes 9, and keeping
        // 7 drops the two oldest, so 20200103_000000 becomes the oldest one left.
        String[] kept = waitFor(() -> {
            String[] names = dir.list((d, name) -> new File(d, name).isDirectory());
            return names.length == 7 && !Arrays.asList(names).contains("20200102_000000") ? names : null;
        });
        Arrays.sort(kept);
        assertEquals("20200103_000000", kept[0]);
        // After sorting by name the last folder is the new backup, because its timestamp name
        // sorts after every 2020 folder.
        assertTrue(new File(dir, kept[6] + "/daodb/service.properties").exists());
        assertTrue(note.exists());
    }
}

/*
 * Each test starts the program's window on a free port, creates a Derby database under a temporary
 * folder with a table T of three rows, clicks one of the window's buttons, fills the login dialog
 * with database path, user and password, and reads the message dialog that follows. The @After
 * step disposes the window and shuts the network server down, so every test gets its own server.
 * Verifica runs twice: once on the intact database and once after one index file on disk has been
 * overwritten by another.
 */
package it.dao.derbyserver;

import static it.dao.derbyserver.Gui.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Compatta, Backup, Verifica and Upgrade, on a database with one table in schema APP. */
public class DatabaseButtonsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private int port;
    private SrvMain frm;
    private String db;

    @Before
    public void startWithDatabase() throws Exception {
        // freePort closes its probe socket before returning, so the port is only likely to be free
        // when Main binds it.
        port = freePort();
        frm = start(port);
        db = new File(tmp.getRoot(), "daodb").getPath();
        // The database is created through the program's own network server with user and password
        // app; only this URL has create=true, and later URLs open the existing files.
        try (Connection c = DriverManager.getConnection(url() + ";create=true", "app", "app")) {
            c.createStatement().execute("CREATE TABLE t (n INT)");
            c.createStatement().execute("INSERT INTO t VALUES 1, 2, 3");
        }
    }

    @After
    public void stopServer() throws Exception {
        stop(frm, port);
    }

    private String url() {
        return "jdbc:derby://localhost:" + port + "/" + db;
    }

    @Test
    public void compattaKeepsRows() throws Exception {
        click(frm, "Compatta");
        login("Conferma", db, "app", "app");
        assertEquals("9 - Operazione terminata.", answerMessage());
        try (Connection c = DriverManager.getConnection(url(), "app", "app")) {
            ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM t");
            rs.next();
            assertEquals(3, rs.getInt(1));
        }
    }

    @Test
    public void backupWritesNewFolderAndEmptyUserRunsNothing() throws Exception {
        File backups = new File("backups");
        // Snapshot of the backups folder, relative to the working directory, taken before any
        // click; a missing folder counts as empty, so the later difference holds only folders this
        // test adds.
        Set<String> before = new HashSet<>(Arrays.asList(backups.exists() ? backups.list() : new String[0]));

        click(frm, "Backup");
        // An empty user name must fail with the Derby client's error text and must leave the
        // backups folder unchanged.
        login("Conferma", db, "", "app");
        String error = answerMessage();
        assertTrue(error, error.startsWith("16 - Errore durante la connessione al data-base."));
        assertTrue(error, error.contains("User id length (0) is outside the range of 1 to 255."));
        assertEquals(before, new HashSet<>(Arrays.asList(backups.exists() ? backups.list() : new String[0])));

        click(frm, "Backup");
        login("Conferma", db, "app", "app");
        assertEquals("5 - Procedura terminata.", answerMessage());
        Set<String> added = new HashSet<>(Arrays.asList(backups.list()));
        added.removeAll(before);
        assertEquals(1, added.size());
        String folder = added.iterator().next();
        // The new folder name must be eight digits, an underscore and six digits, and it must hold
        // a copy of the database directory with its service.properties.
        assertTrue(folder, folder.matches("\\d{8}_\\d{6}"));
        assertTrue(new File(backups, folder + "/daodb/service.properties").exists());
    }

    @Test
    public void verificaChecksTables() throws Exception {
        click(frm, "Verifica");
        login("Conferma", db, "app", "app");
        assertEquals("7 - Procedura terminata.", answerMessage());

        // enough tables that the damaged one comes after the rows the server sends at once; it
        // gets the empty index of the first one
        String name = "T".repeat(125);
        Path seg = new File(db, "seg0").toPath();
        Path first, damaged;
        // An embedded URL opens the files directly in this JVM, without the network server, which
        // is why the database is shut down before the file copy below.
        try (Connection c = DriverManager.getConnection("jdbc:derby:" + db)) {
            // With autocommit off, the 301 CREATE TABLE statements and the insert are committed
            // once, at the end.
            c.setAutoCommit(false);
            for (int z = 0; z < 300; z++) {
                c.createStatement().execute("CREATE TABLE " + name + z + " (n INT PRIMARY KEY)");
            }
            c.createStatement().execute("CREATE TABLE damaged (n INT PRIMARY KEY)");
            c.createStatement().execute("INSERT INTO damaged VALUES 1");
            // The code takes the smallest index conglomerate number of the user tables as the
            // first table's index and the largest as the index of DAMAGED, the table created last.
            ResultSet rs = c.createStatement().executeQuery("SELECT MIN(conglomeratenumber),"
                    + " MAX(conglomeratenumber) FROM sys.sysconglomerates g, sys.systables t"
                    + " WHERE g.tableid = t.tableid AND g.isindex AND t.tabletype = 'T'");
            rs.next();
            // The file name is built from the conglomerate number in hexadecimal, as c<hex>.dat
            // under seg0.
            first = seg.resolve("c" + Long.toHexString(rs.getLong(1)) + ".dat");
            damaged = seg.resolve("c" + Long.toHexString(rs.getLong(2)) + ".dat");
            rs.close();
            c.commit();
        }
        try {
            // Shutting down a Derby database always ends in an SQLException, so it is caught and
            // ignored; the shutdown closes the files before they are copied.
            DriverManager.getConnection("jdbc:derby:" + db + ";shutdown=true");
        } catch (SQLException shutDown) {
        }
        // DAMAGED's index file now holds the first table's empty index while the table still has
        // one row, so Verifica must report an error that names APP.DAMAGED.
        Files.copy(first, damaged, StandardCopyOption.REPLACE_EXISTING);

        click(frm, "Verifica");
        login("Conferma", db, "app", "app");
        String error = answerMessage();
        assertTrue(error, error.startsWith("8 - ") && error.contains("'APP.DAMAGED'"));
    }

    @Test
    public void upgradeAfterStop() throws Exception {
        // Upgrade is clicked with the server stopped; the Stop login shows only two fields, user
        // and password, so it gets two values.
        click(frm, "Stop");
        login("Conferma", "app", "app");
        waitFor(() -> shows(frm, "Stopped."));
        click(frm, "Upgrade");
        login("Conferma", db, "app", "app");
        assertEquals("3 - Procedura terminata.", answerMessage());
    }
}

/*
 * Runs an Apache Derby network server inside a Swing window and gives it start, stop and
 * maintenance controls. The caller sets address, port, user and password through the setters
 * before setVisible. setVisible builds a NetworkServerControl, stores it through Singleton, starts
 * it and waits for it to answer ping. The p_running flag, set by the start and stop paths, tells
 * close whether a shutdown is needed before exiting, and showStart and showStop enable the buttons
 * that match that state. Compact, backup and check open a client JDBC connection into the shared
 * p_connection field through connect, run Derby system procedures, then close it; upgrade opens an
 * embedded connection instead, and minimizing swaps the window for a tray icon.
 */
package it.dao.derbyserver;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.derby.drda.NetworkServerControl;

/** The class SrvMain is a GUI manager for Derby server.
 *
 */
public class SrvMain extends javax.swing.JFrame {
    
    /**
     * Host name or IP literal that setVisible resolves with InetAddress.getByName; connect also
     * puts it into the client JDBC URL, so maintenance connects to the same host the server was
     * bound to.
     */
    private String p_address = "";
    /**
     * Stays 0 until setPort is called; it is used both to bind the server and to build the client
     * URL in connect.
     */
    private int p_port = 0;
    /**
     * True while this frame considers its server running; close reads it to decide between
     * shutting down first and exiting at once.
     */
    private boolean p_running = false;
    /* Working variable. */
    private Connection p_connection = null;
    /**
     * Assigned only in impostaAdIcona when the platform supports a tray; the restore menu item
     * uses it to remove p_icon again.
     */
    private SystemTray p_tray;
    private TrayIcon p_icon;
    /**
     * Resolved once in setVisible and reused by butStopActionPerformed and close, so each shutdown
     * targets the address the server was started on.
     */
    private InetAddress p_inetAdr;
    /* User and password for stop server. */
    private String p_user = "";
    /**
     * Together with p_user it prefills every login dialog; when both are non-empty, close shuts
     * the server down without showing the dialog.
     */
    private String p_password = "";
    
    /** Costruttore. Create form SrvMain
     */    
    public SrvMain() {
        // disegna il form
        this.initComponents();
    }
    
    /** Mostra il frame e avvia il Derby server. */
    public void setVisible(boolean b) {
        // Both fields are disabled in initComponents and only display these values, so setAddress
        // and setPort must be called before this method for the server to use them.
        this.jTextField2.setText(String.valueOf(p_port));
        this.jTextField1.setText(p_address);
        try {
            // start server
            Properties p = System.getProperties();
            // set config values
            p.put("derby.system.home", "./data");
            // start derby server at indicated address and port
            p_inetAdr = InetAddress.getByName(p_address);
            // The control object is handed to Singleton so butStartActionPerformed can restart
            // this same instance later through Singleton.getServer.
            Singleton.setServer(new NetworkServerControl(p_inetAdr, p_port));
            // Passing null gives start no console writer; any exception from here jumps to the
            // catch below and leaves the frame in the stopped state.
            Singleton.getServer().start(null);
            // p_running is set only after start returns without an exception and cleared again
            // in the catch, so close() sees a stopped server and exits directly when startup
            // failed.
            p_running = true;
            // start returns before the server accepts connections: wait up to five seconds for
            // it to answer ping
            for (int z = 0; z < 50; z++) {
                // Each failed ping is caught on its own, so after 50 failures, about 50 × 100 ms,
                // the loop just ends and the code carries on as after a successful start.
                try {
                    Singleton.getServer().ping();
                    break;
                } catch (Exception e) {
                    // An InterruptedException from sleep is not caught here; it reaches the outer
                    // catch, which marks the server stopped.
                    Thread.sleep(100);
                }
            }

            // attiva i log (non su Mac OS X)
            if (!System.getProperty("os.name").startsWith("Mac OS X"))
                Singleton.getServer().logConnections(true);
            
            // showStart runs only on a successful start; after a failure the catch shows the
            // stopped state.
            showStart();
        } catch(Exception e) {
            // Cleared before showStop so the flag and the displayed state agree after a failed
            // start.
            p_running = false;
            showStop();
            // mostra eccezione
            JOptionPane.showMessageDialog(this, "2 - " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
            // Builds the second dialog's text from the message plus at most ten stack frames. With
            // a 25-frame trace, frames 0 to 9 are appended, then at z == 10 "..." is added and the
            // loop breaks. With exactly 10 frames, the loop ends before z reaches 10, so no "..."
            // appears.
            String result = e.getMessage() + "\n\n";
            for (int z = 0; z < e.getStackTrace().length; z++) {
                if (z == 10) {
                    result += "...\n";
                    break;
                }
                result += e.getStackTrace()[z].toString() + "\n";
            }
            JOptionPane.showMessageDialog(this, result);
        }
        // visualizza con il metodo della classe padre
        super.setVisible(b);
    }
    
    /** Imposta l'ip address del Derby server da utilizzare
     * @param address - Indirizzo Ip
     */    
    public void setAddress(String address) {
        // Takes effect only at the next setVisible, which resolves the address and creates the
        // server.
        p_address = address;       
    }
    
    /** Restituisce l'indirizzo Ip. */
    public String getAddress() {
        return p_address;        
    }
    
    /** Imposta la porta del Derby server da utilizzare
     * @param port - Porta
     */    
    public void setPort(int port) {
        // Like the address, read only when setVisible creates the server and when connect builds a
        // URL.
        p_port = port;       
    }
    
    /** Restituisce la porta. */
    public int getPort() {
        return p_port;        
    }
    
    /** Imposta l'utente con privilegi per stoppare Derby. */
    public void setUser(String user) {
        // Prefills the login dialogs; an empty user makes close ask for credentials before
        // stopping.
        p_user = user;
    }
    
    /** Restituisce l'utente. */
    public String getUser() {
        return p_user;
    }
    
    /**
     * Stores the password used to prefill each login dialog; with a non-empty user it lets close
     * stop the server without asking.
     */
    public void setPassword(String pwd) {
        p_password = pwd;
    }
    
    /** Restituisce la password. */
    public String getPassword() {
        return p_password;
    }
    
    /** Imposta l'icona accanto all'orologio.
     */
    public void impostaAdIcona() {
        // When no system tray is supported nothing happens here, and the window just stays
        // iconified.
        if (SystemTray.isSupported()) {
            p_tray = SystemTray.getSystemTray();
            
            // The image is loaded from the classpath next to this class through the default
            // toolkit.
            Image image = Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/it/dao/derbyserver/ticon.gif"));
            
            PopupMenu mnuPopUp = new PopupMenu();
            MenuItem mnuRipristina = new MenuItem();
            MenuItem mnuChiudi = new MenuItem();
            
            mnuPopUp.setLabel("PopupMenu");
            mnuRipristina.setLabel("Ripristina");
            mnuChiudi.setLabel("Stop e chiudi");
            
            // Restores the frame to NORMAL, shows it again and removes the icon; because a later
            // iconify creates a new icon, the old one has to leave the tray here.
            mnuRipristina.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    setExtendedState(java.awt.Frame.NORMAL);
                    showWindow(true);
                    p_tray.remove(p_icon);
                }
            });
            
            // close may return without exiting when the shutdown is not confirmed or fails, so
            // choosing this item does not always end the program.
            mnuChiudi.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    close();
                }
            });
            
            mnuPopUp.add(mnuRipristina);
            mnuPopUp.add(mnuChiudi);
            
            // A new TrayIcon is built on every call and replaces the previous reference in p_icon.
            p_icon = new TrayIcon(image, "Derby Server", mnuPopUp);
            
            try {
                // The window is hidden before the icon is added; an AWTException from add is only
                // printed to standard error.
                showWindow(false);
                p_tray.add(p_icon);
            } catch (AWTException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Creates every widget before any layout code refers to it; the Swing fields they are
        // assigned to are declared at the end of the class.
        jPanel1 = new JPanel();
        cmdComp = new JButton();
        cmdBackup = new JButton();
        cmdCheck = new JButton();
        butUpgrade = new JButton();
        jPanel4 = new JPanel();
        jLabel1 = new JLabel();
        jTextField1 = new JTextField();
        jLabel2 = new JLabel();
        jTextField2 = new JTextField();
        jPanel5 = new JPanel();
        butStop = new JButton();
        butStart = new JButton();
        butClose = new JButton();
        lblStato = new JLabel();
        
        // The title-bar close button does nothing by itself, and the listener below has no
        // windowClosing handler, so quitting is left to close, which stops the server first.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Derby Server");
        setResizable(false);
        // Only iconify has an effect: it moves the window to the tray; windowClosed is forwarded
        // to an empty handler.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
            public void windowIconified(WindowEvent evt) {
                formWindowIconified(evt);
            }
        });
        
        cmdComp.setText("Compatta");
        cmdComp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmdCompActionPerformed(evt);
            }
        });
        
        cmdBackup.setText("Backup");
        cmdBackup.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmdBackupActionPerformed(evt);
            }
        });
        
        cmdCheck.setText("Verifica");
        cmdCheck.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmdCheckActionPerformed(evt);
            }
        });
        
        butUpgrade.setText("Upgrade");
        // Starts disabled; only showStop enables it, so it is available only while this frame
        // shows the server as stopped.
        butUpgrade.setEnabled(false);
        butUpgrade.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butUpgradeActionPerformed(evt);
            }
        });
        
        // Lays out the four maintenance buttons in one row, each 93 pixels wide and 57 high.
        org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanel1Layout.createSequentialGroup()
                .add(cmdComp, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 93, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(6, 6, 6)
                .add(cmdBackup, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 93, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(cmdCheck, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 93, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(butUpgrade, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 93, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(cmdComp, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 57, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(cmdBackup, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 57, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(cmdCheck, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 57, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(butUpgrade, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 57, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                );
        jLabel1.setText("Indirizzo IP");
        
        jTextField1.setHorizontalAlignment(javax.swing.JTextField.LEFT);
        // Disabled because these fields only show the values passed to the setters; editing them
        // would change nothing.
        jTextField1.setEnabled(false);
        
        jLabel2.setText("Porta");
        
        jTextField2.setHorizontalAlignment(javax.swing.JTextField.LEFT);
        jTextField2.setEnabled(false);
        
        // Places the two labels in one column and the two text fields, at least 293 pixels wide,
        // in a second column.
        org.jdesktop.layout.GroupLayout jPanel4Layout = new org.jdesktop.layout.GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
                jPanel4Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel4Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jLabel1)
                .add(jLabel2))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel4Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jTextField2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 293, Short.MAX_VALUE)
                .add(jTextField1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 293, Short.MAX_VALUE))
                .addContainerGap())
                );
        jPanel4Layout.setVerticalGroup(
                jPanel4Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel4Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(jLabel1)
                .add(jTextField1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 18, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel4Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(jLabel2)
                .add(jTextField2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 18, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );
        butStop.setText("Stop");
        butStop.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butStopActionPerformed(evt);
            }
        });
        
        butStart.setText("Start");
        butStart.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butStartActionPerformed(evt);
            }
        });
        
        butClose.setText("Stop e Chiudi");
        butClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butCloseActionPerformed(evt);
            }
        });
        
        // Lays out Stop, Start and Stop e Chiudi in one row, 63 pixels high.
        org.jdesktop.layout.GroupLayout jPanel5Layout = new org.jdesktop.layout.GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
                jPanel5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanel5Layout.createSequentialGroup()
                .add(butStop, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 125, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(butStart, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 128, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(butClose, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 125, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                );
        jPanel5Layout.setVerticalGroup(
                jPanel5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanel5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(butStop, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 63, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(butStart, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 63, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(butClose, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 63, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                );
        lblStato.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 18));
        lblStato.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Placeholder text; setVisible always calls showStart or showStop, which replace it before
        // the frame is shown.
        lblStato.setText("jLabel3");
        lblStato.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // All four panels share one column and stretch to the frame width; vertically they run
        // address panel, server buttons, status label, maintenance buttons.
        layout.setHorizontalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                .add(org.jdesktop.layout.GroupLayout.LEADING, jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
                .add(org.jdesktop.layout.GroupLayout.LEADING, lblStato, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(org.jdesktop.layout.GroupLayout.LEADING, jPanel5, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(org.jdesktop.layout.GroupLayout.LEADING, jPanel4, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
                );
        layout.setVerticalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel4, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel5, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(lblStato)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );
        // Centers the fixed 430 × 292 frame: on a 1920 × 1080 screen x = (1920 − 430) / 2 = 745
        // and y = (1080 − 292) / 2 = 394.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setBounds((screenSize.width-430)/2, (screenSize.height-292)/2, 430, 292);
    }
    
    /**
     * Iconifying hands the window over to the tray instead of the taskbar.
     */
    private void formWindowIconified(WindowEvent evt) {
        impostaAdIcona();
    }
    
    /**
     * Calls the JFrame version directly, because the overridden setVisible would build and start a
     * new server each time the window is shown or hidden.
     */
    private void showWindow(boolean show) {
        super.setVisible(show);
    }
    
    /**
     * Opening the embedded connection with upgrade=true is all the work this action does; the
     * connection is closed right after and a completion message is shown.
     */
    private void butUpgradeActionPerformed(java.awt.event.ActionEvent evt) {
        // connect_embedded
        if(this.connect_embedded()) {
            try {
                p_connection.close();
                JOptionPane.showMessageDialog(this, "3 - Procedura terminata.", "Verifica data-base", JOptionPane.INFORMATION_MESSAGE);
            } catch(Exception ex) {
                JOptionPane.showMessageDialog(this, "4 - " + ex.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    /**
     * Runs Derby's online backup through a client connection, then closes it on both the success
     * and the failure path.
     */
    private void cmdBackupActionPerformed(java.awt.event.ActionEvent evt) {
        if(this.connect()) {
            try {
                String backupdirectory;
                SimpleDateFormat sp = new SimpleDateFormat("yyyyMMdd_HHmmss");
                // The directory is relative and named with a timestamp to the second, so two
                // backups in the same second get the same name.
                backupdirectory = "backups/" + sp.format(new GregorianCalendar().getTime());
                CallableStatement cs =
                        p_connection.prepareCall
                        ("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)");
                cs.setString(1, backupdirectory);
                cs.execute();
                cs.close();
                p_connection.close();
                
                JOptionPane.showMessageDialog(this, "5 - Procedura terminata.", "Verifica data-base", JOptionPane.INFORMATION_MESSAGE);
            } catch(Exception ex) {
                // The close error is swallowed so the dialog reports the original failure rather
                // than the cleanup one.
                try { p_connection.close(); } catch (SQLException e) { }
                JOptionPane.showMessageDialog(this, "6 - " + ex.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    private void cmdCheckActionPerformed(java.awt.event.ActionEvent evt) {
        if(this.connect()) {
            try {
                String sql = ""; PreparedStatement st; ResultSet rs;
                // Joins every schema with its tables, system tables included, and calls
                // SYSCS_CHECK_TABLE for each pair as one column.
                sql = "SELECT schemaname, "
                        + "tablename,"
                        + "SYSCS_UTIL.SYSCS_CHECK_TABLE(schemaname, tablename) "
                        + "FROM sys.sysschemas s, sys.systables t "
                        + "WHERE s.schemaid = t.schemaid";
                st = p_connection.prepareStatement(sql);
                // Each row of the query runs SYSCS_CHECK_TABLE on one table when it is fetched,
                // and a table that fails the check raises an SQLException, so every row is read.
                rs = st.executeQuery();
                // The empty body is intended: fetching each row is what runs the check, so the
                // loop must read to the end.
                while (rs.next()) {
                }
                rs.close();
                st.close();
                p_connection.close();
                
                JOptionPane.showMessageDialog(this, "7 - Procedura terminata.", "Verifica data-base", JOptionPane.INFORMATION_MESSAGE);
            } catch(Exception ex) {
                try { p_connection.close(); } catch (SQLException e) { }
                JOptionPane.showMessageDialog(this, "8 - " + ex.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    /**
     * Compresses every base table in schema APP, one system procedure call per table, over a
     * single client connection.
     */
    private void cmdCompActionPerformed(java.awt.event.ActionEvent evt) {
        if (this.connect()) {
            try {
                DatabaseMetaData dbMetaData = p_connection.getMetaData();
                // Asks the metadata for all tables in schema APP, with "<DEFAULT>" as the catalog;
                // only rows whose TABLE_TYPE is exactly "TABLE" are kept, so views and other types
                // are skipped.
                ResultSet rsset = dbMetaData.getTables("<DEFAULT>", "APP", "%", null);
                Vector vt = new Vector();
                while (rsset.next()) {
                    if (rsset.getString("TABLE_TYPE").equals("TABLE")) {
                        vt.add(rsset.getString("TABLE_NAME"));
                    }
                }
                rsset.close();
                
                /* Compatta. */
                String tbl = "";
                CallableStatement cs = null;
                Iterator it = vt.iterator();
                while (it.hasNext()) {
                    tbl = (String)it.next();
                    // The third argument 1 selects Derby's sequential mode for
                    // SYSCS_COMPRESS_TABLE; a failure on any table stops the loop and skips the
                    // remaining tables.
                    cs = p_connection.prepareCall("call SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', ?, 1)");
                    cs.setString(1, tbl);
                    cs.execute();
                    cs.close();
                }
                p_connection.close();
                // Unlike the other actions, these dialogs have a null parent, so they are centered
                // on the screen rather than on the frame.
                JOptionPane.showMessageDialog(null, "9 - Operazione terminata.");
            } catch (SQLException e) {
                try { p_connection.close(); } catch (SQLException ce) { }
                JOptionPane.showMessageDialog(null, "10 - " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
            } catch(Exception ex) {
                try { p_connection.close(); } catch (SQLException e) { }
                JOptionPane.showMessageDialog(null, "11 - " + ex.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    /**
     * Unlike close, this always shows the login dialog, prefilled with the stored user and
     * password, and stops only on confirmation.
     */
    private void butStopActionPerformed(java.awt.event.ActionEvent evt) {
        /* Ferma Derby server. */
        try {            
            // mostra la maschera di login con l'autenticazione
            SrvLogin log = new SrvLogin(this, true);
            log.setShowDbField(false);
            log.setUser(p_user);
            log.setPassword(p_password);
            log.setVisible(true);
            if (log.isConfirmed()) {
                /* Ferma Derby. */
                NetworkServerControl nsc = new NetworkServerControl(p_inetAdr, p_port, log.getUser(), log.getPassword());
                nsc.shutdown();
                // Only reached when shutdown returns without throwing; on failure the flag and the
                // buttons keep their running state.
                p_running = false;
                this.showStop();
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "12 - " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Restarts the control stored by setVisible; unlike setVisible it does not wait for ping, so
     * the state switches to running as soon as start returns.
     */
    private void butStartActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            Singleton.getServer().start(null);
            p_running = true;
            this.showStart();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "13 - " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    private void butCloseActionPerformed(java.awt.event.ActionEvent evt) {
        this.close();
    }
    
    private void formWindowClosed(java.awt.event.WindowEvent evt) {
    }
    
    /**
     * Puts the buttons in running state: Stop and the three maintenance actions on, Start and
     * Upgrade off; showStop sets every one of these the opposite way.
     */
    private void showStart() {
        this.butStop.setEnabled(true);
        this.butStart.setEnabled(false);
        this.butUpgrade.setEnabled(false);
        this.lblStato.setText("Running...");
        this.lblStato.setForeground(Color.GREEN);

        this.cmdComp.setEnabled(true);
        this.cmdBackup.setEnabled(true);
        this.cmdCheck.setEnabled(true);
    }
    
    /**
     * Stopped state: Start and Upgrade on, Stop and the client-connection maintenance buttons off,
     * since those need the network server.
     */
    private void showStop() {
        this.butStart.setEnabled(true);
        this.butStop.setEnabled(false);
        this.butUpgrade.setEnabled(true);
        this.lblStato.setText("Stopped.");
        this.lblStato.setForeground(Color.RED);
        
        this.cmdComp.setEnabled(false);
        this.cmdBackup.setEnabled(false);
        this.cmdCheck.setEnabled(false);
    }
    
    /**
     * When running, the dialog is shown only if the stored user or password is empty. The shutdown
     * runs if the dialog was confirmed or both stored values are non-empty. Example: user set,
     * password empty, dialog cancelled, so no shutdown, p_running stays true and the method
     * returns without exiting.
     */
    private void close() {
        if (p_running == true) {
            try {
                /* mostra la maschera di login con l'autenticazione. */
                SrvLogin log = new SrvLogin(this, true);
                log.setShowDbField(false);
                log.setUser(p_user);
                log.setPassword(p_password);
                if (p_user.equals("") || p_password.equals(""))
                    log.setVisible(true);
                if (log.isConfirmed() || ((!p_user.equals("")) && (!p_password.equals("")))) {
                    /* Ferma Derby. */
                    NetworkServerControl nsc = new NetworkServerControl(p_inetAdr, p_port, log.getUser(), log.getPassword());
                    nsc.shutdown();
                    p_running = false;
                }
            } catch (Exception e) {
                // After a failed shutdown p_running is still true, so the exit check below is
                // skipped and the window stays open.
                JOptionPane.showMessageDialog(this, "14 - " + e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
            }
        }
        // Exits only when the server is known to be stopped, either from the start or after the
        // shutdown above.
        if (p_running == false) {
            this.dispose();
            System.exit(0);
        }
    }
    
    /**
     * Returns true only if the dialog was confirmed and both the driver load and the connection
     * succeeded. A failed driver load still lets the connection attempt run, but the result stays
     * false. On true the caller owns p_connection and must close it.
     */
    private boolean connect() {
        String url = "";
        boolean result = true;
        SrvLogin log = new SrvLogin(this, true);
        log.setUser(p_user);
        log.setPassword(p_password);
        log.setVisible(true);
        if (log.isConfirmed()) {
            try {
                Class.forName("org.apache.derby.jdbc.ClientDriver");
            } catch (Exception _exp) {
                JOptionPane.showMessageDialog(null, "15 - Errore durante il caricamento del driver jdbc Derby.\n" + _exp.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
                result = false;
            }
            try {
                url = "jdbc:derby://" + p_address + ":" + p_port + "/" + log.getDbName();
                p_connection = DriverManager.getConnection(url, log.getUser(), log.getPassword());
            } catch (Exception _exp) {
                JOptionPane.showMessageDialog(null, "16 - Errore durante la connessione al data-base. \n" + _exp.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }
    
    /**
     * Same contract as connect, but it opens the database files in this process through the
     * embedded driver and asks Derby to upgrade them.
     */
    private boolean connect_embedded() {
        String url = "";
        boolean result = true;
        SrvLogin log = new SrvLogin(this, true);
        log.setUser(p_user);
        log.setPassword(p_password);
        // The database field is shown explicitly because the embedded URL is built only from the
        // database name.
        log.setShowDbField(true);
        log.setVisible(true);
        if (log.isConfirmed()) {
            try {
                Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
            } catch (Exception _exp) {
                JOptionPane.showMessageDialog(null, "17 - Errore durante il caricamento del driver jdbc Derby.\n" + _exp.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
                result = false;
            }
            try {
                // For database "mydb" this yields "jdbc:derby:mydb;upgrade=true"; a relative name
                // is resolved by Derby against derby.system.home, which setVisible set to
                // "./data".
                url = "jdbc:derby:" + log.getDbName() + ";upgrade=true";
                p_connection = DriverManager.getConnection(url, log.getUser(), log.getPassword());
            } catch (Exception _exp) {
                JOptionPane.showMessageDialog(null, "18 - Errore durante la connessione al data-base. \n" + _exp.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }
    
    // Variables declaration
    private javax.swing.JButton butClose;
    private javax.swing.JButton butStart;
    private javax.swing.JButton butStop;
    private javax.swing.JButton butUpgrade;
    private javax.swing.JButton cmdBackup;
    private javax.swing.JButton cmdCheck;
    private javax.swing.JButton cmdComp;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JTextField jTextField1;
    /**
     * Shows the server port; it is public while the other widgets are private, so code outside
     * this class can reach it.
     */
    public javax.swing.JTextField jTextField2;
    private javax.swing.JLabel lblStato;
    // End of variables declaration
    
}

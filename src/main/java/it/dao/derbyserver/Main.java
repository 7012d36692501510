/*
 * Reads command-line options for address, port, credentials, a daily backup and tray mode, and
 * passes the connection values to the SrvMain window. It then probes the port with a plain socket.
 * Only a refused connection lets it continue: it may schedule a daily Derby backup that keeps the
 * seven newest folders, registers a shutdown hook that stops the network server at the same
 * address and port, and shows the window. A port that accepts connections leads to an error dialog
 * and exit.
 */
package it.dao.derbyserver;

import it.dao.derbyserver.scheduler.DailyIterator;
import it.dao.derbyserver.scheduler.Scheduler;
import it.dao.derbyserver.scheduler.SchedulerTask;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.derby.drda.NetworkServerControl;

public class Main {
    
    /**
     * Every option is read before the port probe, because the probe's outcome decides whether the
     * backup task, the hook and the window are set up at all.
     */
    public static void main(String[] args) {
        
        SrvMain frm = new SrvMain();
        
        String adr = "localhost";
        int nArg = findArgument(args, "-adr");
        if (nArg != -1) {
            adr = args[nArg + 1];
        }
        frm.setAddress(adr);
        
        // Empty user and password are the defaults; the same values also reach the backup task and
        // the shutdown hook.
        String user = "";
        nArg = findArgument(args, "-u");
        if (nArg != -1) {
            user = args[nArg + 1];
        }
        frm.setUser(user);
        
        String pwd = "";
        nArg = findArgument(args, "-p");
        if (nArg != -1) {
            pwd = args[nArg + 1];
        }
        frm.setPassword(pwd);
                
        int port = NetworkServerControl.DEFAULT_PORTNUMBER;
        nArg = findArgument(args, "-port");
        if (nArg != -1) {
            // A non-numeric value throws NumberFormatException here, ending main before any window
            // is shown.
            port = Integer.parseInt(args[nArg + 1]);
        }
        frm.setPort(port);
        
        // Prova a connettersi alla porta del server
        boolean portaLibera = false;
        Socket sock = null;
        // A successful connect means something already listens on the port, so portaLibera stays
        // false.
        try {
            sock = new Socket(adr, port);
            
            sock.close();
        } catch (Exception e) {
            if (sock != null) {
                if (!sock.isClosed()) {
                    try {
                        sock.close();
                    } catch (IOException ex) {
                        Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            
            e.printStackTrace();
            // Only a failure whose message contains "refused" marks the port free; any other
            // failure, such as an unknown host or a timeout, leads to the error branch.
            if (e.getMessage().contains("refused")) {
                portaLibera = true;
            }
        }
        if (portaLibera) {
            // Se esiste il parametro di backup, pianifica il backup giornaliero
            nArg = findArgument(args, "-bk");
            if (nArg != -1) {
                String orario = args[nArg + 1];
                // The value must have the form hour:minute:second, e.g. "02:30:00" gives hour 2,
                // minute 30, second 0; fewer than three parts throws
                // ArrayIndexOutOfBoundsException.
                String[] orarioParts = orario.split("\\:");
                Scheduler scheduler = new Scheduler();
                
                int hourOfDay = Integer.valueOf(orarioParts[0]);
                int minute = Integer.valueOf(orarioParts[1]);
                int second = Integer.valueOf(orarioParts[2]);
                
                String dbBackup = "daodb";
                nArg = findArgument(args, "-bkdb");
                if (nArg != -1) {
                    dbBackup = args[nArg + 1];
                }
                
                String backupPath = "auto_backups";
                nArg = findArgument(args, "-bkpath");
                if (nArg != -1) {
                    backupPath = args[nArg + 1];
                }
                    
                // The anonymous task can capture only final locals, so the mutable option values
                // are copied into final ones first.
                final String bkAddr = adr;
                final int bkPort = port;
                final String bkDb = dbBackup;
                final String bkUser = user;
                final String bkPwd = pwd;
                final String bkPath = backupPath;
                
                scheduler.schedule(
                        new SchedulerTask() {
                            // Each run opens a client connection, backs the database up into a new
                            // timestamped folder and then prunes old folders; any failure skips
                            // the remaining steps.
                            public void run() {
                                Connection conn = null;
                                try {
                                    Class.forName("org.apache.derby.jdbc.ClientDriver");
                                    String url = "jdbc:derby://" + 
                                            bkAddr + ":" + 
                                            bkPort + "/" + 
                                            bkDb;
                                    
                                    conn = DriverManager.getConnection(url, 
                                            bkUser, bkPwd);
                                    
                                    // The yyyyMMdd_HHmmss folder name sorts as text in time order,
                                    // which the pruning below relies on.
                                    SimpleDateFormat sp = 
                                            new SimpleDateFormat("yyyyMMdd_HHmmss");
                                    String backupdirectory = bkPath + "/" +
                                            sp.format(
                                                new GregorianCalendar().getTime());
                                    
                                    CallableStatement cs;
                                    // Derby's online backup procedure takes the target directory
                                    // as its only parameter.
                                    cs = conn.prepareCall(
                                            "CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)");
                                    cs.setString(1, backupdirectory);
                                    
                                    cs.execute();
                                    cs.close();
                                    conn.close();
                                    
                                    File file = new File(bkPath + "/");
                                    // Only subdirectories count, so plain files in the backup
                                    // folder are neither kept nor deleted.
                                    String[] directories = file.list(new FilenameFilter() {
                                        @Override
                                        public boolean accept(File current, String name) {
                                            return new File(current, name).isDirectory();
                                        }
                                    });
                                    
                                    int nBackup = 7;
                                    // A reverse sort puts the newest names first and indexes from
                                    // 7 up are deleted; with 9 folders, indexes 7 and 8, the two
                                    // oldest, are removed. Any subfolder in bkPath takes part, not
                                    // only backups.
                                    if (directories.length > nBackup) {
                                        Arrays.sort(directories, Collections.reverseOrder());
                                        
                                        for (int z = nBackup; z < directories.length; z++) {
                                            Main.deleteDirectory(
                                                    new File(bkPath + "/" + directories[z]));
                                        }
                                    }
                                } catch (Exception _exp) {
                                    // Driver, connection, backup and pruning errors all end here
                                    // as a dialog showing the exception message, after the
                                    // connection, if open, is closed.
                                    try { if (conn != null) conn.close(); } catch (Exception e) { }
                                    JOptionPane.showMessageDialog(null, _exp.getMessage(), 
                                        "Errore", JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        }, 
                        new DailyIterator(hourOfDay, minute, second));
            }  
            // Effettua un hook in uscita
            Hook hook = new Hook(adr, port, user, pwd);
            // The hook is registered only after the port proved free.
            Runtime.getRuntime().addShutdownHook(hook);

            frm.setVisible(true);
            frm.setExtendedState(JFrame.NORMAL);
            // "-min" takes no value; its presence alone is checked.
            nArg = findArgument(args, "-min");
            if (nArg != -1) {
                // Trasforma l'oggetto in icona del system tray
                frm.impostaAdIcona();
            }        
        }
        else {
            // The port answered or the probe failed in another way; the process ends with status
            // 0.
            JOptionPane.showMessageDialog(null, 
                "1 - Impossibile avviare il server! Porta " 
                    + port + " già occupata.");
            System.exit(0);
        }
    }
    
    /**
     * Recurses depth-first and removes files before their folder, because File.delete removes only
     * empty directories. The result reflects just the top directory's deletion; when listFiles
     * returns null, the method only tries that final delete.
     */
    public static boolean deleteDirectory(
            File directoryToBeDeleted) {
        File[] allContents = directoryToBeDeleted.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        return directoryToBeDeleted.delete();
    }
    
    /**
     * Matches case-insensitively and whole-word, so "-p" never matches "-port"; returns the first
     * match or -1.
     */
    private static int findArgument(String[] argsArray, String find) {
        int result = -1;
        for (int z = 0; z < argsArray.length; z++) {
            if (argsArray[z].equalsIgnoreCase(find)) {
                result = z;
                break;
            }
        }
        return result;
    }
    
    /**
     * Null passes through unchanged; every backslash becomes a forward slash.
     */
    private static String convertToSlashSeparator(String res) {
        if (res == null) {
            return null;
        }
        return res.replace('\\', '/');
    }
    
    /**
     * Keeps the connection values for the shutdown hook, which the JVM runs at exit.
     */
    private static class Hook extends Thread {
     
        private String p_adr;
        private int p_port;
        private String p_user;
        private String p_pwd;

        public Hook(String adr, int port, String user, String pwd) {
            this.p_adr = adr;
            this.p_port = port;
            this.p_user = user;
            this.p_pwd = pwd;
        }
        
        public void run() {
            try {
                // Sends the shutdown command to the server at the stored address and port with the
                // stored credentials; a failure is only logged.
                NetworkServerControl nsc = new NetworkServerControl(
                        InetAddress.getByName(p_adr), p_port, p_user, p_pwd);
                nsc.shutdown();
                
                System.out.println("Exiting.");
            } catch (Exception ex) {
                Logger.getLogger(
                        Main.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}

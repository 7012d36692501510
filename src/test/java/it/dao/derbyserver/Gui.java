package it.dao.derbyserver;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.derby.drda.NetworkServerControl;

/** Drives the program's windows and dialogs as a user would, for the tests. */
class Gui {

    /** Polls until the condition gives a value other than null or false; fails after 30 s. */
    static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int z = 0; z < 300; z++) {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met in 30 s");
    }

    static Future<?> async(Runnable action) {
        return Executors.newSingleThreadExecutor().submit(action);
    }

    /** Runs Main.main with the arguments and returns the window that shows the given port. */
    static SrvMain start(final int port, String... args) throws Exception {
        String[] all = new String[args.length + 2];
        all[0] = "-port";
        all[1] = String.valueOf(port);
        System.arraycopy(args, 0, all, 2, args.length);
        async(() -> Main.main(all)).get(30, TimeUnit.SECONDS);
        return waitFor(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof SrvMain && f.isDisplayable()
                        && ((SrvMain) f).jTextField2.getText().equals(String.valueOf(port))) {
                    return (SrvMain) f;
                }
            }
            return null;
        });
    }

    /** Closes the window and shuts down the server on the port, if it still runs. */
    static void stop(SrvMain frm, int port) {
        if (frm != null) {
            frm.dispose();
        }
        try {
            new NetworkServerControl(InetAddress.getByName("localhost"), port).shutdown();
        } catch (Exception stoppedAlready) {
        }
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static boolean answers(int port) {
        try (Socket s = new Socket("localhost", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Turns System.exit into a SecurityException, until the security manager is set to null; the
     * policy lets Derby's own permission checks pass.
     */
    static void trapExit() {
        Policy.setPolicy(new Policy() {
            public boolean implies(ProtectionDomain domain, Permission perm) {
                return true;
            }
        });
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
    }

    static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(text(child)))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(Component c) {
        return c instanceof AbstractButton ? ((AbstractButton) c).getText()
                : c instanceof JLabel ? ((JLabel) c).getText() : null;
    }

    static void click(Container c, String button) throws Exception {
        AbstractButton b = find(c, AbstractButton.class, button);
        SwingUtilities.invokeLater(() -> b.doClick());
    }

    static boolean shows(Container c, String label) {
        return find(c, JLabel.class, label) != null;
    }

    /** Waits for a message dialog, closes it and returns its message. */
    static String answerMessage() throws Exception {
        JOptionPane pane = waitFor(() -> {
            for (Window w : Window.getWindows()) {
                JOptionPane p = w.isShowing() ? find(w, JOptionPane.class, null) : null;
                if (p != null) {
                    return p;
                }
            }
            return null;
        });
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        return String.valueOf(pane.getMessage());
    }

    /** Waits for the login, fills its visible fields in order and presses the button. */
    static void login(String button, String... values) throws Exception {
        SrvLogin log = waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof SrvLogin && w.isShowing()) {
                    return (SrvLogin) w;
                }
            }
            return null;
        });
        // the dialog fills its fields when shown: let that event run first
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> {
            int z = 0;
            for (Component c : log.getContentPane().getComponents()) {
                if (c instanceof JTextField && c.isVisible()) {
                    ((JTextField) c).setText(values[z++]);
                }
            }
        });
        click(log, button);
        waitFor(() -> !log.isShowing());
    }
}

/*
 * Shows a login dialog that collects database name, user and password. Callers set the starting
 * user, password and DB-field visibility before showing it, and formComponentShown copies them
 * into the fields each time it appears. Conferma copies the fields back and marks the dialog
 * confirmed; Annulla clears the database name and marks it unconfirmed, and both dispose it. When
 * built with modal true, showing it blocks until it closes, after which the getters and
 * isConfirmed give the outcome.
 */
package it.dao.derbyserver;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class SrvLogin extends JDialog {
    
    /**
     * Results live in plain fields rather than the text components, so they stay readable after
     * dispose.
     */
    private String p_dbname = "";
    private String p_user = "";
    private String p_pwd = "";
    private boolean p_showDbField = true;
    /**
     * Reset on every show and set only by Conferma, so closing with the window button leaves it
     * false and keeps earlier values.
     */
    private boolean p_confirmed = false;
    
    private JButton cmdAnnulla;
    private JButton cmdOk;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JTextField txtDbName;
    private JPasswordField txtPwd;
    private JTextField txtUser;
    
    public SrvLogin(Frame parent, boolean modal) {
        super(parent, modal);
        
        this.initComponents();
    }
    
    public String getDbName() {
        return this.p_dbname;
    }
    
    public void setUser(String user) {
        this.p_user = user;
    }
    
    public String getUser() {
        return this.p_user;
    }
    
    public void setPassword(String pwd) {
        this.p_pwd = pwd;
    }
    
    public String getPassword() {
        return this.p_pwd;
    }
    
    /**
     * Takes effect only when set before the dialog is shown, because the flag is read in
     * formComponentShown.
     */
    public void setShowDbField(boolean showDbField) {
        this.p_showDbField = showDbField;
    }
    
    public boolean isConfirmed() {
        return this.p_confirmed;
    }
    
    private void initComponents() {
        this.jLabel1 = new JLabel();
        this.txtDbName = new JTextField();
        this.jLabel2 = new JLabel();
        this.txtUser = new JTextField();
        this.jLabel3 = new JLabel();
        this.txtPwd = new JPasswordField();
        this.cmdAnnulla = new JButton();
        this.cmdOk = new JButton();

        this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        this.setTitle("Login");
        this.setResizable(false);
        // Fires on every show, so values set between two showings still reach the fields.
        this.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        this.jLabel1.setText("Nome DB");

        this.jLabel2.setText("Utente");

        this.jLabel3.setText("Password");

        this.cmdAnnulla.setText("Annulla");
        this.cmdAnnulla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmdAnnullaActionPerformed(evt);
            }
        });

        this.cmdOk.setText("Conferma");
        this.cmdOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmdOkActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this.getContentPane());
        this.getContentPane().setLayout(layout);
        // Labels share one column, then a 46-pixel gap and 190-pixel fields; below, the two
        // buttons start at 127 pixels with a 40-pixel gap, and only Conferma may stretch.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup().addContainerGap()
            .add(layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
            .add(layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createParallelGroup(GroupLayout.TRAILING, false)
            .add(GroupLayout.LEADING, this.jLabel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(GroupLayout.LEADING, this.jLabel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .add(this.jLabel3)).add(46, 46, 46)
            .add(layout.createParallelGroup(GroupLayout.LEADING)
            .add(this.txtDbName, GroupLayout.PREFERRED_SIZE, 190, GroupLayout.PREFERRED_SIZE)
            .add(this.txtUser, GroupLayout.PREFERRED_SIZE, 190, GroupLayout.PREFERRED_SIZE)
            .add(this.txtPwd, GroupLayout.PREFERRED_SIZE, 190, GroupLayout.PREFERRED_SIZE)))
            .add(layout.createSequentialGroup()
            .add(this.cmdAnnulla, GroupLayout.PREFERRED_SIZE, 127, GroupLayout.PREFERRED_SIZE).add(40, 40, 40)
            .add(this.cmdOk, GroupLayout.DEFAULT_SIZE, 127, Short.MAX_VALUE))).addContainerGap()));
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup().addContainerGap()
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
            .add(this.jLabel1)
            .add(this.txtDbName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED)
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
            .add(this.jLabel2)
            .add(this.txtUser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED)
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
            .add(this.jLabel3)
            .add(this.txtPwd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED)
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
            .add(this.cmdAnnulla)
            .add(this.cmdOk)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers a fixed 334 by 166 window; on a 1920 by 1080 screen it lands at x 793, y 457.
        this.setBounds((screenSize.width-334)/2, (screenSize.height-166)/2, 334, 166);
    }

    private void cmdAnnullaActionPerformed(java.awt.event.ActionEvent evt) {
        // Only the database name is reset; user and password keep what the setters gave.
        this.p_dbname = "";
        this.p_confirmed = false;
        this.dispose();
    }
    
    private void cmdOkActionPerformed(java.awt.event.ActionEvent evt) {
        this.p_dbname = this.txtDbName.getText();
        this.p_user = this.txtUser.getText();
        // JPasswordField returns a char array, which is turned into a String so getPassword can
        // return it.
        char[] pwd = this.txtPwd.getPassword();
        this.p_pwd = new String(pwd);
        this.p_confirmed = true;
        this.dispose();
    }
    
    private void formComponentShown(java.awt.event.ComponentEvent evt) {
        this.p_confirmed = false;
        txtUser.setText(this.p_user);
        txtPwd.setText(this.p_pwd);
        this.jLabel1.setVisible(this.p_showDbField);
        this.txtDbName.setVisible(this.p_showDbField);
        // With the DB row hidden, focus moves to the user field so typing starts there.
        if (!this.p_showDbField) {
            txtUser.requestFocus();
        }
    }    
}

/*
 * Swing panel that collects JDBC connection settings on three tabs and opens a Connection from
 * them. The standard tab takes a DBMS type, server, database, user and password and lets Connector
 * build the connection. The advanced tab takes a driver class name, an init flag and a URL, loads
 * the driver, optionally from a jar or zip chosen on the options tab, and calls DriverManager.
 * makeConnection chooses its path only by whether the first tab is selected. The static showDialog
 * methods wrap the panel in a modal OK/Cancel dialog and reshow it after connection failures until
 * a connection is made or the user cancels.
 */
package com.lanrerel.sql;

import com.lanrerel.Settings;
import com.lanrerel.io.ExtensionFileFilter;
import com.lanrerel.util.gui.JFileField;
import com.lanrerel.util.gui.Menus;
import com.lanrerel.util.gui.SelectAllOnFocusGain;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

/**
 * JConnectionLogin represents a component to make a log-in into a JDBC driver.
 */
public class JConnectionLogin extends JPanel {

    private static final long serialVersionUID = 0L;
    /**
     * Serves both paths: it builds standard connections and loads the driver class for the
     * advanced path.
     */
    protected Connector connector = new Connector();
    protected JComboBox dbmsField;
    protected JTextField serverField;
    protected JTextField dbField;
    protected JTextField userField;
    protected JPasswordField pwdField;
    protected JTextField driverField;
    protected JTextField urlField;
    /**
     * Passed as the init flag to Connector.loadDriverClass on the advanced path.
     */
    protected JCheckBox initBox;
    /**
     * Optional driver archive whose URL is handed to the driver loader; with no file chosen, none
     * is passed.
     */
    protected JFileField fileField;
    /**
     * Tab order matters: index 0 is standard, 1 is advanced and 2 is options, and isStandard and
     * setStandard rely on these indexes.
     */
    protected JTabbedPane tp;
    /**
     * Used for every spacing argument of all three grids.
     */
    int padding = 4;

    public JConnectionLogin() {
        // All-null defaults: first DBMS type, empty fields, the built-in default driver class, and
        // the standard tab.
        this(null, null, null, null, null, null, false, null);
    }

    public JConnectionLogin(Connector.DBType dbms, String server, String db, String user, char[] password) {
        this(dbms, server, db, user, password, null, false, null);
    }

    public JConnectionLogin(String driverClass, boolean initClass, String url, String user, char[] password) {
        this(null, null, null, user, password, driverClass, initClass, url);
    }

    public JConnectionLogin(Connector.DBType dbms, String server, String db, String user,
            char[] password, String driverClass, boolean initClass, String url) {
        dbmsField = new JComboBox(Connector.DBType.values());
        // A null dbms clears the selection, so the check below falls back to the first DBMS type.
        dbmsField.setSelectedItem(dbms);
        if (dbmsField.getSelectedItem() == null) {
            dbmsField.setSelectedIndex(0);
        }
        serverField = new JTextField(server);
        dbField = new JTextField(db);
        userField = new JTextField(user);
        // A null password becomes an empty field.
        pwdField = new JPasswordField(password == null ? "" : new String(password));
        // Without a driver class, the advanced tab is prefilled with sun.jdbc.odbc.JdbcOdbcDriver.
        driverField = new JTextField(driverClass == null ? "sun.jdbc.odbc.JdbcOdbcDriver"
                : driverClass);
        urlField = new JTextField(url);
        // Only these four fields get select-all-on-focus and the copy/paste menu; the driver and
        // URL fields do not.
        prepare(serverField, dbField, userField, pwdField);

        initBox = new JCheckBox("initialize driver class instance", initClass);

        fileField = new JFileField();
        // The file chooser shows jar and zip files.
        ExtensionFileFilter eff = new ExtensionFileFilter("jar");
        eff.addType("zip");
        fileField.getJFileChooser().setFileFilter(eff);

        // standard input through server & user / password
        JPanel standard = new JPanel(new SpringLayout());
        standard.add(new JLabel("DBMS: "));
        standard.add(dbmsField);
        standard.add(new JLabel("server: "));
        standard.add(serverField);
        standard.add(new JLabel("database: "));
        standard.add(dbField);
        standard.add(new JLabel("user: "));
        standard.add(userField);
        standard.add(new JLabel("password: "));
        standard.add(pwdField);
        standard.add(new JLabel(""));
        Menus.makeCompactSpringGrid(standard, 0, 2, padding, padding,
                padding, padding);

        // advanced input by driver class and connection String
        JPanel advanced = new JPanel(new SpringLayout());
        advanced.add(new JLabel("driver:"));
        advanced.add(driverField);
        // The empty label fills the label column so the checkbox lines up under the driver field.
        advanced.add(new JLabel(""));
        advanced.add(initBox);
        advanced.add(new JLabel("url:"));
        advanced.add(urlField);
        Menus.makeCompactSpringGrid(advanced, 0, 2,
                padding, padding, padding, padding);

        // options panel to load driver from file
        JPanel options = new JPanel(new SpringLayout());
        options.add(new JLabel("driver jar file"));
        options.add(fileField);
        Menus.makeCompactSpringGrid(options, 0, 1,
                padding, padding, padding, padding);

        // The advanced and options panels sit in BorderLayout.NORTH, so they keep their preferred
        // height at the top of the tab instead of stretching.
        tp = new JTabbedPane();
        tp.addTab("standard", standard);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(advanced, BorderLayout.NORTH);
        tp.addTab("advanced", panel);
        panel = new JPanel(new BorderLayout());
        panel.add(options, BorderLayout.NORTH);
        tp.addTab("options", panel);

        setLayout(new BorderLayout());
        add(tp);
    }

    private void prepare(JTextField... field) {
        for (JTextField f : field) {
            SelectAllOnFocusGain.apply(f);
            Menus.enableCopyPasteMenu(f);
        }
    }

    public String getDBMS() {
        Object item = dbmsField.getSelectedItem();
        return item == null ? null : item.toString();
    }

    public void setDBMS(String dbms) {
        // Matches by the enum's string form; a name that matches no type is passed to
        // setSelectedItem as a plain string.
        for (Connector.DBType type : Connector.DBType.values()) {
            if (type.toString().equals(dbms)) {
                dbmsField.setSelectedItem(type);
                return;
            }
        }
        dbmsField.setSelectedItem(dbms);
    }

    public String getServer() {
        return serverField.getText();
    }

    public void setServer(String server) {
        serverField.setText(server);
    }

    public String getDatabase() {
        return dbField.getText();
    }

    public void setDatabase(String db) {
        dbField.setText(db);
    }

    public String getUser() {
        return userField.getText();
    }

    public void setUser(String user) {
        userField.setText(user);
    }

    public char[] getPassword() {
        return pwdField.getPassword();
    }

    public void setPassword(char[] pwd) {
        // A null array makes the String constructor throw NullPointerException.
        pwdField.setText(new String(pwd));
    }

    public boolean isStandard() {
        // True only for the first tab; while the options tab is showing, makeConnection takes the
        // advanced path.
        return (tp.getSelectedIndex() == 0);
    }

    public void setStandard(boolean flag) {
        // false selects the advanced tab, never the options tab.
        tp.setSelectedIndex(flag ? 0 : 1);
    }

    public String getDriverClass() {
        return driverField.getText();
    }

    public void setDriverClass(String driverClass) {
        driverField.setText(driverClass);
    }

    public String getURL() {
        return urlField.getText();
    }

    public void setURL(String url) {
        urlField.setText(url);
    }

    public boolean getInitDriverClass() {
        return initBox.isSelected();
    }

    public void setInitDriverClass(boolean flag) {
        initBox.setSelected(flag);
    }

    /**
     * Opens a database connection using properties entered in a modal dialog.
     *
     * @param title the title of the dialog window
     * @param parent the parent component for the modal dialog.
     * @return the connection or null, if the user aborted the input.
     */
    public static Connection showDialog(String title, Component parent) {
        return showDialog(title, parent, null, null, null, null, null);
    }

    public static Connection showDialog(String title, Component parent,
            Connector.DBType dbms, String server, String db, String user,
            char[] password) {
        return showDialog(title, parent, dbms,
                server, db, user, password, null, false, null);
    }

    /**
     * Opens a database connection using properties entered in a modal dialog.
     *
     * @param parent the parent component for the modal dialog.
     * @param driverClass the driver class to load.
     * @param url the connection string to connect to.
     * @param user the user name of the data base.
     * @param password the password string.
     * @return the connection or null, if the user aborted the input.
     */
    public static Connection showDialog(String title, Component parent,
            String user, char[] password, String driverClass,
            boolean initDriver, String url) {
        return showDialog(title, parent, null, null, null, user, password,
                driverClass, initDriver, url);
    }

    public static Connection showDialog(String title, Component parent,
            Connector.DBType dbms, String server, String db, String user,
            char[] password, String driverClass, boolean initDriver, String url) {
        JConnectionLogin jsc = new JConnectionLogin(dbms, server, db, user, password,
                driverClass, initDriver, url);

        // A non-empty URL opens the dialog on the advanced tab; a null URL leaves the field empty,
        // so the standard tab stays selected.
        if (jsc.getURL().length() > 0) {
            jsc.setStandard(false);
        }

        // Repeats until OK produces a connection or the dialog is dismissed; each failure shows a
        // warning and redisplays the same panel with its entries kept.
        for (;;) {
            ImageIcon icon = new ImageIcon(
                    Settings.getResource("com/lanrerel/resource/image/data48.gif"));
            int option = JOptionPane.showConfirmDialog(parent, jsc, title,
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
                    icon);

            if (option == JOptionPane.OK_OPTION) {
                try {
                    return jsc.makeConnection();
                } catch (SQLException ex) {
                    Menus.showWarning(parent, ex);
                } catch (MalformedURLException ex) {
                    Menus.showWarning(parent, ex);
                }
            } else {
                // Cancel or closing the window returns null.
                return null;
            }
        }
    }

    public synchronized Connection makeConnection()
            throws SQLException, MalformedURLException {

        Connector.DBType dbms = (Connector.DBType) dbmsField.getSelectedItem();
        if (isStandard()) {
            // An empty server field defaults to localhost, and the password characters are
            // converted to a String for Connector.
            return connector.getConnection(dbms,
                    serverField.getText().isEmpty() ? "localhost" : serverField.getText(),
                    dbField.getText(),
                    userField.getText(),
                    new String(pwdField.getPassword()));
        } else {
            try {
                // With no jar file chosen, the loader receives an empty URL array.
                URL[] urls = new URL[0];
                File file = fileField.getFile();
                if (file != null) {
                    urls = new URL[]{file.toURI().toURL()};
                }
                connector.loadDriverClass(driverField.getText(),
                        initBox.isSelected(), urls);
                return DriverManager.getConnection(urlField.getText(),
                        userField.getText(), new String(pwdField.getPassword()));
            } catch (SQLException ex) {
                throw ex;
            } catch (Exception ex) {
                SQLException exx = new SQLException(ex.toString());
                exx.initCause(ex);
                throw exx;
            }
        }
    }
}

/*
 * Opens connections to the test database in several ways and checks each one by asking the server
 * for its current database name. The routes are prefixed properties, a ConnectorSettings value, a
 * driver class loaded from its jar and found among the registered drivers as a DriverWrapper, and
 * two login panels. The panel part runs on the Swing event thread and is skipped without a
 * display. The helper database closes every connection it is given.
 */
package com.lanrerel.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.net.URI;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * Connections to MariaDB from Connector settings, ConnectorSettings, a driver loaded from its
 * own jar through DriverWrapper, and the JConnectionLogin panel's standard and advanced tabs.
 */
public class ConnectionsTest {

    /**
     * Dropping "jdbc:" makes the URL parseable as a URI; NAME is the path without its leading
     * slash, for example "lanrerel_test".
     */
    private static final URI DB = URI.create(TestDB.URL.substring(5));
    private static final String NAME = DB.getPath().substring(1);

    @Test
    public void connectFromSettingsDriverJarAndDialog() throws Exception {
        // Connecting once first makes an unreachable server skip the test through TestDB, before
        // the other routes could fail.
        TestDB.connect().close();

        // Every key carries the prefix "t.", which is passed to getConnectionFromProperties along
        // with the properties.
        Properties props = new Properties();
        props.setProperty("t.db.type", "MySQL");
        props.setProperty("t.db.server", DB.getHost());
        props.setProperty("t.db.port", String.valueOf(DB.getPort()));
        props.setProperty("t.db.name", NAME);
        props.setProperty("t.db.user", TestDB.USER);
        props.setProperty("t.db.password", TestDB.PASSWORD);
        assertEquals(NAME, database(new Connector().getConnectionFromProperties("t.", props)));

        ConnectorSettings settings = new ConnectorSettings(DB.getHost(), Connector.DBType.MySQL, NAME, DB.getPort(),
                TestDB.USER, TestDB.PASSWORD.toCharArray(), false);
        assertEquals(NAME, database(settings.getRelevantValue()));

        // The location of the jar, or directory, that the MySQL driver class was loaded from.
        URL jar = com.mysql.jdbc.Driver.class.getProtectionDomain().getCodeSource().getLocation();
        assertEquals("com.mysql.jdbc.Driver", new Connector().loadDriverClass("com.mysql.jdbc.Driver", true, jar).getName());
        // Scans the registered drivers and keeps the last DriverWrapper found; loading the driver
        // class above is expected to have registered one.
        Driver wrapper = null;
        for (Driver d : Collections.list(DriverManager.getDrivers()))
            if (d instanceof DriverWrapper) wrapper = d;
        assertNotNull(wrapper);
        assertTrue(wrapper.acceptsURL(TestDB.URL));
        Properties login = new Properties();
        login.setProperty("user", TestDB.USER);
        login.setProperty("password", TestDB.PASSWORD);
        assertEquals(NAME, database(wrapper.connect(TestDB.URL, login)));

        // Skips the Swing part without a display; invokeAndWait runs it on the event thread and
        // waits for it.
        Assume.assumeFalse("needs a display (Xvfb)", GraphicsEnvironment.isHeadless());
        SwingUtilities.invokeAndWait(() -> {
            try {
                JConnectionLogin standard = new JConnectionLogin(Connector.DBType.MySQL, DB.getHost(), NAME,
                        TestDB.USER, TestDB.PASSWORD.toCharArray());
                assertEquals(NAME, database(standard.makeConnection()));
                JConnectionLogin advanced = new JConnectionLogin("com.mysql.jdbc.Driver", false, TestDB.URL,
                        TestDB.USER, TestDB.PASSWORD.toCharArray());
                advanced.setStandard(false);
                assertEquals(NAME, database(advanced.makeConnection()));
            } catch (Exception ex) {
                // A Runnable cannot throw checked exceptions, so they are wrapped. invokeAndWait
                // then reports the error to the test thread, and the test fails.
                throw new AssertionError(ex);
            }
        });
    }

    /**
     * Returns the result of "select database()" and closes the connection whether or not the query
     * succeeds.
     */
    private static String database(Connection con) throws SQLException {
        try {
            ResultSet rs = new ConnectionHelper(con).getResultSet("select database()");
            rs.next();
            return rs.getString(1);
        } finally {
            con.close();
        }
    }
}

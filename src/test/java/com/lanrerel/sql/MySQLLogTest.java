/*
 * Connects through a Connector set up by MySQLHelper.configureLogger to log through MySQLLog. A
 * StringBuilder writer is attached to that log's Logger, and the log's data map is enabled. After
 * a session variable change and an update, both the logged text and the data map must mention
 * them. An unreachable server skips the test.
 */
package com.lanrerel.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrerel.util.logging.AppendableLogWriter;
import com.lanrerel.util.logging.StringLineFormatter;

import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.Assume;
import org.junit.Test;

/**
 * MySQLHelper on MariaDB, with the driver's log and profiler events going into MySQLLog's Logger.
 */
public class MySQLLogTest {

    @Test
    public void profilerEventsAreLogged() throws Exception {
        URI uri = URI.create(TestDB.URL.substring(5));
        Connector connector = MySQLHelper.configureLogger(new Connector(), MySQLLog.class);
        Connection con;
        try {
            con = connector.getMySQLConnection(uri.getHost(), uri.getPort(), uri.getPath().substring(1),
                    TestDB.USER, TestDB.PASSWORD);
        } catch (SQLException ex) {
            // assumeNoException aborts the test by throwing; the return only keeps con definitely
            // assigned for the compiler.
            Assume.assumeNoException("MariaDB not reachable", ex);
            return;
        }
        try {
            MySQLHelper helper = new MySQLHelper(con);
            // The log is reached through the driver's own connection type, which
            // helper.getConnection() must return.
            MySQLLog log = (MySQLLog) ((com.mysql.jdbc.MySQLConnection) helper.getConnection()).getLog();
            StringBuilder sb = new StringBuilder();
            log.getLogger().addWriter(new AppendableLogWriter(sb, new StringLineFormatter()));
            // Enabled before the statements below run, so that they can appear in the data map
            // checked at the end.
            log.setEnableDataMap(true);

            helper.setWaitTimeout(1234);
            // Reading the session variable back confirms that setWaitTimeout reached the server.
            assertEquals("1234", helper.getSessionVariable("wait_timeout"));
            helper.executeUpdate("set @answer = 42");

            assertTrue(sb.toString(), sb.toString().contains("wait_timeout"));
            assertTrue(log.getDataMap().toString(), log.getDataMap().getCategories().stream().anyMatch(k -> k.contains("@answer")));
        } finally {
            con.close();
        }
    }
}

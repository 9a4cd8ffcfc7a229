package com.lanrerel.sql;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Assume;

/**
 * Opens connections to the test database (system properties test.db.url, test.db.user,
 * test.db.password); a test is skipped when MariaDB cannot be reached.
 */
public final class TestDB {

    public static final String URL = System.getProperty("test.db.url", "jdbc:mysql://127.0.0.1:3306/lanrerel_test");
    public static final String USER = System.getProperty("test.db.user", "lanrerel");
    public static final String PASSWORD = System.getProperty("test.db.password", "lanrerel");

    private TestDB() {
    }

    public static Connection connect() {
        return connect(URL);
    }

    public static Connection connect(String url) {
        try {
            return DriverManager.getConnection(url, USER, PASSWORD);
        } catch (SQLException ex) {
            Assume.assumeNoException("MariaDB not reachable", ex);
            return null;
        }
    }

    /** runs the statements of a schema script from the class path */
    public static void script(Connection con, String resource) throws Exception {
        String text;
        try (InputStream in = TestDB.class.getResourceAsStream(resource)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("--[^\n]*", "");
        }
        for (String sql : text.split(";"))
            if (!sql.isBlank()) exec(con, sql);
    }

    /** runs each statement in auto-commit mode */
    public static void exec(Connection con, String... sql) throws SQLException {
        Statement st = con.createStatement();
        try {
            for (String s : sql) st.execute(s);
        } finally {
            st.close();
        }
    }
}

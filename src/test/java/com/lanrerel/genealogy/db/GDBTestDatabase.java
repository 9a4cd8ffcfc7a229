package com.lanrerel.genealogy.db;

import com.lanrerel.util.Factory;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Assume;

/**
 * A fresh MariaDB database holding the shipped GDB and friends schema, for the tests
 * of genealogy, crm and the remote change notification.
 */
public class GDBTestDatabase {
    public static final String NAME = "lanrerel_test_gdb";

    static String property(String key, String def) {
        return System.getProperty(key, def);
    }

    /**
     * Opens a connection on the test server, selecting the given database.
     */
    public static Connection connect(String database) throws SQLException {
        Connection con = DriverManager.getConnection(property("test.db.url", "jdbc:mysql://127.0.0.1:3306/lanrerel_test"),
                property("test.db.user", "lanrerel"), property("test.db.password", "lanrerel"));
        if (database != null)
            con.setCatalog(database);
        return con;
    }

    /**
     * Drops and recreates the test database with the shipped schema; skips the test without MariaDB.
     */
    public static void create() throws Exception {
        Connection con;
        try {
            con = connect(null);
        } catch (SQLException ex) {
            Assume.assumeNoException("MariaDB not reachable", ex);
            return;
        }
        try (Statement st = con.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + NAME);
            st.execute("CREATE DATABASE " + NAME);
            con.setCatalog(NAME);
            runScript(con, "/com/lanrerel/genealogy/db/gdb.sql");
            runScript(con, "/com/lanrerel/crm/friends.sql");
        } finally {
            con.close();
        }
    }

    /**
     * Runs the statements of a schema script from the class path.
     */
    public static void runScript(Connection con, String resource) throws Exception {
        String script;
        try (InputStream in = GDBTestDatabase.class.getResourceAsStream(resource)) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Statement st = con.createStatement()) {
            for (String sql : script.replaceAll("--[^\n]*", "").split(";"))
                if (!sql.isBlank())
                    st.execute(sql);
        }
    }

    public static Factory<Connection> factory() {
        return eo -> connect(NAME);
    }
}

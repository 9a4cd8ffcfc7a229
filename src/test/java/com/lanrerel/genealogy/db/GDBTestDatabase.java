package com.lanrerel.genealogy.db;

import com.lanrerel.sql.TestDB;
import com.lanrerel.util.Factory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A fresh MariaDB database holding the shipped GDB and friends schema, for the tests
 * of genealogy, crm and the remote change notification.
 */
public class GDBTestDatabase {
    public static final String NAME = "lanrerel_test_gdb";

    /**
     * Opens a connection on the test server, selecting the test database.
     */
    public static Connection connect() throws SQLException {
        Connection con = TestDB.connect();
        con.setCatalog(NAME);
        return con;
    }

    /**
     * Drops and recreates the test database with the shipped schema; skips the test without MariaDB.
     */
    public static void create() throws Exception {
        try (Connection con = TestDB.connect()) {
            TestDB.exec(con, "DROP DATABASE IF EXISTS " + NAME, "CREATE DATABASE " + NAME);
            con.setCatalog(NAME);
            TestDB.script(con, "/com/lanrerel/genealogy/db/gdb.sql");
            TestDB.script(con, "/com/lanrerel/crm/friends.sql");
        }
    }

    public static Factory<Connection> factory() {
        return eo -> connect();
    }
}

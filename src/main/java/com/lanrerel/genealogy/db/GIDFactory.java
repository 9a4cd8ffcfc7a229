/*
 * Generates ids through SessionIdGenerator with Character.MAX_RADIX (36), taking each session's
 * prefix from a name-value configuration table over the database connection.
 */
package com.lanrerel.genealogy.db;

import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.SessionIdGenerator;

import java.sql.Connection;

public class GIDFactory extends SessionIdGenerator {
    /**
     * Table name, key and value column names, the row key to read and the prefix separator.
     */
    private String table = "configuration", idColumn = "item_name", sessionKey = "sessionID", valueColumn = "item_value", separator = ".";

    public GIDFactory(Database<Connection> db) {
        super(db, Character.MAX_RADIX);
    }

    @Override
    protected String generateSessionPrefix() throws DatabaseException {
        return generateSQLSessionPrefix((Connection) getDatabase().getDatabaseService(), table, idColumn, sessionKey, valueColumn, separator);
    }
}

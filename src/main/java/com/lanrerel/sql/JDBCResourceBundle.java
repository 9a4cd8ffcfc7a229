/*
 * Serves a database table as a ResourceBundle, reading each value from one column by matching the
 * key in another column. A value lookup queries through ConnectionHelper on every call. Key
 * enumeration first reads the key column of every row returned by the helper into a list. The
 * constructor runs a trial select of both columns, so a bad table or column name fails at
 * construction rather than at first lookup.
 */
package com.lanrerel.sql;

import com.lanrerel.util.AbstractIterator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * A <code>ResourceBundle</code> subclass that retrieves the values from a JDBC
 * connection.
 */
public class JDBCResourceBundle extends ResourceBundle {
    /**
     * Set once by the constructor; handleGetObject and getKeys read them again on every call.
     */
    ConnectionHelper helper;
    String tableName;
    String keyColumn;
    String valueColumn;

    /**
     * Constructor for JDBC connections.
     * 
     * @param con
     *            opened JDBCConnection
     * @param tableName
     *            name of DB table
     * @param keyColumn
     *            name of DB table's column that holds the keys
     * @param valueColumn
     *            name of DB table's column that holds the values
     */
    public JDBCResourceBundle(Connection con, String tableName,
            String keyColumn, String valueColumn) throws InstantiationException {
        this.helper = new ConnectionHelper(con);
        this.tableName = tableName;
        this.keyColumn = keyColumn;
        this.valueColumn = valueColumn;

        Statement stmt = null;
        try {
            stmt = con.createStatement();
            // The result is discarded; this query only proves that the table and both columns can
            // be read with this connection.
            stmt.executeQuery("select " + keyColumn + ", " + valueColumn
                    + " from " + tableName);
        } catch (SQLException ex) {
            InstantiationException iex = new InstantiationException(
                    ex.getMessage());
            // InstantiationException has no cause-taking constructor, so the SQLException is
            // attached here to keep its stack trace and SQL state.
            iex.initCause(ex);
            throw iex;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ignore) {
            }
        }
    }

    public String getTableName() {
        return tableName;
    }

    public String getKeyColumn() {
        return keyColumn;
    }

    public String getValueColumn() {
        return valueColumn;
    }

    @Override
    protected Object handleGetObject(String key) {
        try {
            return helper.getValue(tableName, keyColumn, key, valueColumn);
        } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException from the helper becomes null, which ResourceBundle
            // treats as the key being absent from this bundle.
            return null;
        } catch (SQLException ex) {
            // handleGetObject cannot declare checked exceptions, so database failures are rethrown
            // unchecked.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Enumeration<String> getKeys() {
        try {
            final ResultSet rs = helper.filterTable(tableName, null);
            // Keys are copied into memory before the statement closes, so iterating the returned
            // enumeration never touches the database.
            final List<String> keys = new ArrayList<String>();
            try {
                while (rs.next()) {
                    keys.add(rs.getString(keyColumn));
                }
            } finally {
                rs.getStatement().close();
            }
            final Iterator<String> it = keys.iterator();

            return new AbstractIterator<String>() {
                @Override
                protected String getNextElement() throws SQLException {
                    if (it.hasNext()) {
                        return it.next();
                    }
                    return null;
                }
            };
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }
}

/*
 * Personalises an email for one recipient. It looks up the recipient's row in a database table by
 * an email column, then replaces each ${column} placeholder in the text and HTML bodies with that
 * row's value. One prepared statement, created in the constructor, is reused for every lookup
 * until close() releases it. getAddresses and getInternetAddresses list every address in the
 * table, for use as a recipient list.
 */
package com.lanrerel.net.mail;

import com.lanrerel.db.DatabaseException;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class SQLEmailCustomizer implements EmailCustomizer, Closeable {

    /**
     * close() releases only the prepared statement; this connection stays open and must be closed
     * by its owner.
     */
    Connection con;
    String tableName;
    String emailColumn;
    PreparedStatement prep;

    public SQLEmailCustomizer(Connection con, String tableName, String emailColumn) throws SQLException {
        this.con = con;
        this.tableName = tableName;
        this.emailColumn = emailColumn;
        // The table and column names become part of the SQL text; only the address is bound as a
        // parameter.
        prep = con.prepareStatement("select * from " + tableName + " where (" + emailColumn + "=?)");
    }

    @Override
    public boolean individualizeEmail(Email email, InternetAddress address) throws DatabaseException {
        try {
            // Only the bare address is matched, without any personal name.
            prep.setString(1, address.getAddress());
            ResultSet set = prep.executeQuery();
            if (!set.next()) {
                return false;
            }
            ResultSetMetaData meta = set.getMetaData();
            Map<String, Object> params = new HashMap<String, Object>(meta.getColumnCount());
            // Column indexes start at 1. Values are fetched by column name, so columns that share
            // a name collapse into one map entry.
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                String key = meta.getColumnName(i);
                params.put(key, set.getObject(key));
            }
            customizeReplacement(email, address, params);
            set.close();
        } catch (SQLException ex) {
            throw new DatabaseException(ex);
        }
        return true;
    }

    /**
     * Each key becomes a literal ${key} placeholder and a null value becomes an empty string; for
     * example, NAME=Ann turns "Dear ${NAME}" into "Dear Ann". The text body must be non-null; the
     * HTML body is optional.
     */
    protected void customizeReplacement(Email email, InternetAddress address, Map<String, Object> params) {
        for (Iterator<String> i = params.keySet().iterator(); i.hasNext();) {
            String key = i.next();
            Object obj = params.get(key);
            String value = obj == null ? "" : obj.toString();
            key = "${" + key + "}";
            email.setTextMessage(email.getTextMessage().replace(key, value));
            if (email.getHtmlMessage() != null) {
                email.setHtmlMessage(email.getHtmlMessage().replace(key, value));
            }
        }
    }

    /**
     * Returns one string per row in table order, duplicates included; a row whose email column is
     * null is skipped.
     */
    public String[] getAddresses() throws SQLException {
        String query = "select " + emailColumn + " from " + tableName;
        Statement st = con.createStatement();
        try {
            ResultSet set = st.executeQuery(query);
            ArrayList<String> list = new ArrayList<String>();
            while (set.next()) {
                Object obj = set.getObject(emailColumn);
                if (obj != null) {
                    list.add(obj.toString());
                }
            }
            return list.toArray(new String[list.size()]);
        } finally {
            st.close();
        }
    }

    /**
     * Stops with AddressException at the first string that does not parse as an address.
     */
    public InternetAddress[] getInternetAddresses() throws SQLException, AddressException {
        String[] names = getAddresses();
        ArrayList<InternetAddress> list = new ArrayList<InternetAddress>(names.length);
        for (String n : names) {
            list.add(new InternetAddress(n));
        }
        return list.toArray(new InternetAddress[list.size()]);
    }

    /**
     * Delegates to finalize and wraps its SQLException in an IOException that keeps the original
     * as cause.
     */
    public void close() throws IOException {
        try {
            finalize();
        } catch (SQLException ex) {
            IOException ioex = new IOException(ex.getMessage());
            ioex.initCause(ex);
            throw ioex;
        }
    }

    @Override
    protected void finalize() throws SQLException {
        prep.close();
    }
}

package com.lanrerel.sql;

import com.lanrerel.db.DBTransaction;
import com.lanrerel.db.TransactionalNumberGenerator;
import com.lanrerel.util.ValueRetriever;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.HashMap;

/**
 * Used for automatically creating document numbers.
 *
 * This class uses a database table to keep track of the document or number
 * series that a current value has been assigned. By default the table must
 * consist of three columns:
 * <ul>
 * <li>sache - used for identifying the document or number series</li>
 * <li>zaehlerInterval - used for identifying the current interval of
 * the document number series</li>
 * <li>zaehler - the current value of the document number series</li>
 * </ul>
 */
public class SQLNumberGenerator {

    protected Connection con;
    protected String table = "zaehler";
    protected String itemField = "sache";
    protected String intervalField = "zaehlerInterval";
    protected String countField = "zaehler";
    protected String separator = "/";
    /**
     * The default interval is the four-digit year, so each item's counter starts over in each new
     * year.
     */
    protected java.text.DateFormat dateFormat = new java.text.SimpleDateFormat("yyyy");
    /**
     * The integer instance uses the default locale's grouping, so 1234 prints as "1,234" in an
     * English locale.
     */
    protected java.text.NumberFormat numberFormat = NumberFormat.getIntegerInstance();


    /**
     * Initializes a new SQLNumberGenerator.
     *
     * @param con the database connection used to update and lookup counter
     * values
     */
    public SQLNumberGenerator(Connection con) {
        // Unlike the full constructor, this one does not reject a null connection.
        this.con = con;
    }

    /**
     * Initializes a new SQLNumberGenerator.
     *
     * @param con the database connection used to update and lookup counter
     * values
     * @param table the name of the table used to update and lookup counter
     * values
     * @param itemField the name of the column representing the item name field
     * @param intervalField the name of the column representing the interval
     * field of the counter table
     * @param countField the name of the column representing the counter field
     * @param separator the separator that is placed between the interval and
     * count values
     * @param dateFormat the date format used to format the interval
     */
    public SQLNumberGenerator(Connection con, String table, String itemField,
            String intervalField, String countField,
            String separator, java.text.DateFormat dateFormat) {
        this(con, table, itemField, intervalField, countField, separator, dateFormat, NumberFormat.getIntegerInstance());
    }

    public SQLNumberGenerator(Connection con, String table, String itemField,
            String intervalField, String countField,
            String separator, java.text.DateFormat dateFormat, java.text.NumberFormat numberFormat) {
        this.con = con;
        this.table = table;
        this.itemField = itemField;
        this.intervalField = intervalField;
        this.countField = countField;
        this.separator = separator;
        this.dateFormat = dateFormat;
        this.numberFormat = numberFormat;
        // Any null argument makes construction fail with a bare NullPointerException.
        if (con == null || table == null || itemField == null
                || intervalField == null || countField == null
                || separator == null || dateFormat == null
                || numberFormat == null) {

            throw new NullPointerException();
        }
    }

    /**
     * Returns the database connection that will be used to generate document
     * numbers.
     *
     * @return the database connection used to update and lookup counter values
     */
    public Connection getConnection() {
        return con;
    }

    public synchronized java.text.DateFormat getDateFormat() {
        return dateFormat;
    }

    /**
     * Setters reject null so the format fields are never null after a successful construction.
     */
    public synchronized void setDateFormat(java.text.DateFormat format) {
        if (format == null) {
            throw new NullPointerException();
        }
        dateFormat = format;
    }

    public synchronized java.text.NumberFormat getNumberFormat() {
        return numberFormat;
    }

    public synchronized void setNumberFormat(java.text.NumberFormat numberFormat) {
        if (numberFormat == null) {
            throw new NullPointerException();
        }
        this.numberFormat = numberFormat;
    }

    public synchronized int getCount(String item, java.util.Date date) throws SQLException {
        return getCount(item, date, dateFormat);
    }

    public synchronized int getCount(String item, java.util.Date date, java.text.DateFormat dateFormat) throws SQLException {
        return getCount(item, dateFormat.format(date));
    }

    public synchronized int getCount(String item, String interval) throws SQLException {
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            // Table and column names are concatenated into the SQL text, while item and interval
            // are bound as parameters. The names must therefore be valid identifiers.
            String q = "select max(" + countField + ") as mymaxvalue from " + table
                    + " where (("
                    + itemField + "=?) and (" + intervalField + "=?))";
            pst = con.prepareStatement(q);
            pst.setString(1, item);
            // A null interval is looked up as the empty string, which is how generateNewNumberFor
            // stores counters without an interval.
            pst.setString(2, interval == null ? "" : interval);
            rs = pst.executeQuery();
            // MAX without GROUP BY returns one row even when nothing matches. getInt maps the
            // resulting SQL NULL to 0, so an unknown item yields 0 rather than the exception
            // below.
            if (rs.next()) {
                return rs.getInt(1);
            }
            throw new java.sql.SQLException("no entry found");

        } catch (java.sql.SQLException ex) {
            throw ex;
        } finally {
            if (rs != null) {
                // This is the same statement as pst. Closing an already closed JDBC statement has
                // no effect, so the second close does nothing.
                rs.getStatement().close();
            }
            if (pst != null) {
                pst.close();
            }
        }
    }

    public synchronized void setCount(String item, java.util.Date date, int count) throws SQLException {
        setCount(item, date, dateFormat, count);
    }

    public synchronized void setCount(String item, java.util.Date date, java.text.DateFormat dateFormat, int count) throws SQLException {
        setCount(item, dateFormat.format(date), count);
    }

    public synchronized void setCount(String item, String interval, int count) throws SQLException {
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            String q = "select * from " + table + " where (("
                    + itemField + "=?) and (" + intervalField + "=?))";
            // A scrollable, updatable result set lets the row be changed or inserted without a
            // separate UPDATE or INSERT. The driver must support updatable results, or the update
            // calls throw SQLException.
            pst = con.prepareStatement(q, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            pst.setString(1, item);
            pst.setString(2, interval);
            rs = pst.executeQuery();
            // Overwrites the stored counter with count, with no check against the current value.
            // If no row exists, one is inserted.
            if (rs.next()) {
                rs.updateInt(countField, count);
                rs.updateRow();
            } else {
                rs.moveToInsertRow();
                rs.updateString(itemField, item);
                rs.updateString(intervalField, interval);
                rs.updateInt(countField, count);
                rs.insertRow();
            }
        } catch (java.sql.SQLException ex) {
            throw ex;
        } finally {
            if (rs != null) {
                rs.getStatement().close();
            }
            if (pst != null) {
                pst.close();
            }
        }
    }

    public synchronized int deleteCount(String item, java.util.Date date) throws SQLException {
        // A null date means the current date, formatted with dateFormat.
        date = date == null ? new java.util.Date()
                : date;
        return deleteCount(item, dateFormat.format(date));
    }

    public synchronized int deleteCount(String item, String interval) throws SQLException {
        ConnectionHelper helper = new ConnectionHelper(con);
        HashMap<String, Object> conditions = new HashMap<String, Object>();
        conditions.put(itemField, item);
        conditions.put(intervalField, interval);
        // Deletes the rows whose item and interval columns equal the given values.
        return helper.deleteRows(table, conditions);
    }

    public TransactionalNumberGenerator createTransactionalNumberGenerator(final String item, final String interval,
            DBTransaction tx) {

        // The number is drawn only when the retriever is asked for it. SQLException is wrapped in
        // IOException because getRelevantValue declares only IOException.
        ValueRetriever<Long> retriever = new ValueRetriever<Long>() {

            @Override
            public Long getRelevantValue() throws IOException {
                try {
                    return (long) generateNewCountFor(item, interval);
                } catch (SQLException ex) {
                    throw new IOException(ex);
                }
            }
        };
        return new TransactionalNumberGenerator(retriever, tx);
    }

    /**
     * Generates and returns a new number for the specified item name.
     *
     * @param item the item name
     * @return the document number generated for the specified item name
     * @throws java.sql.SQLException thrown if the current database counter cannot
     * be retrieved or updated
     */
    public synchronized String generateNewNumberFor(String item) throws SQLException {
        return generateNewNumberFor(item, new java.util.Date());
    }

    /**
     * Generates and returns a new number for the specified item name and date.
     *
     * @param item the item name
     * @param date the date that should be used to generate the current
     * interval
     * @return the document number generated for the specified item name
     * @throws java.sql.SQLException thrown if the current database counter cannot
     * be retrieved or updated
     */
    public synchronized String generateNewNumberFor(String item, java.util.Date date) throws SQLException {
        return generateNewNumberFor(item, date, dateFormat);
    }

    /**
     * Generates and returns a new number for the specified item name and date.
     *
     * @param item the item name
     * @param date the date that should be used to generate the current
     * interval
     * @param format the date format that is used for generating the interval
     * @return the document number generated for the specified item name
     * @throws java.sql.SQLException thrown if the current database counter cannot
     * be retrieved or updated
     */
    public synchronized String generateNewNumberFor(String item, java.util.Date date, java.text.DateFormat format) throws SQLException {
        return generateNewNumberFor(item, format.format(date));
    }

    /**
     * Generates and returns a new number for the specified item name and
     * interval.
     *
     * @param item the item name
     * @param interval the current interval that is used to generate document
     * numbers
     * @return the document number generated for the specified item name
     * @throws java.sql.SQLException thrown if the current database counter cannot
     * be retrieved or updated
     */
    public synchronized String generateNewNumberFor(String item, String interval) throws SQLException {
        return generateNewNumberFor(item, interval, numberFormat);
    }

    /**
     * Generates and returns a new number for the specified item name and
     * interval and number format.
     *
     * @param item the item name
     * @param interval the current interval that is used to generate document
     * numbers
     * @param nf the number format used
     * @return the document number generated for the specified item name
     * @throws java.sql.SQLException thrown if the current database counter cannot
     * be retrieved or updated
     */
    public synchronized String generateNewNumberFor(String item, String interval, java.text.NumberFormat nf) throws SQLException {
        // Without an interval only the count is formatted, so 12 gives "12". Otherwise interval,
        // separator and count are joined, so interval "A" with count 12 gives "A/12".
        if (interval == null || interval.length() < 1) {
            return nf.format(generateNewCountFor(item, ""));
        } else {
            return interval + separator + nf.format(generateNewCountFor(item, interval));
        }
    }

    public synchronized int generateNewCountFor(String item) throws SQLException {
        return generateNewCountFor(item, new java.util.Date());
    }

    public synchronized int generateNewCountFor(String item, java.util.Date date) throws SQLException {
        return generateNewCountFor(item, dateFormat.format(date));
    }

    /**
     * Reads and increments the counter in the same updatable result set. A new item and interval
     * pair starts at 1, and later calls return 2, 3 and so on.
     */
    public synchronized int generateNewCountFor(String item, String interval) throws SQLException {
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            String q = "select * from " + table + " where " + itemField + "= ? and " + intervalField + "= ?";
            pst = con.prepareStatement(q, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            pst.setString(1, item);
            pst.setString(2, interval);
            int count = 0;
            rs = pst.executeQuery();
            if (!rs.next()) {
                rs.moveToInsertRow();
                rs.updateString(itemField, item);
                rs.updateString(intervalField, interval);
                count = 1;
                rs.updateInt(countField, count);
                rs.insertRow();
            } else {
                // int arithmetic: at Integer.MAX_VALUE the increment wraps to a negative value.
                count = rs.getInt(countField) + 1;
                rs.updateInt(countField, count);
                rs.updateRow();
            }
            return count;

        } catch (java.sql.SQLException ex) {
            throw ex;
        } finally {
            if (rs != null) {
                rs.getStatement().close();
            }
            if (pst != null) {
                pst.close();
            }
        }
    }

}

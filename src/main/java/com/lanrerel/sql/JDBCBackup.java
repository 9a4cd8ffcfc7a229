package com.lanrerel.sql;

import com.lanrerel.util.Monitor;
import com.lanrerel.util.Placeholder;
import com.lanrerel.util.logging.Level;
import com.lanrerel.util.logging.Logger;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * This class can be used to create and restore backups for a given
 * JDBC <code>Connection</code>
 * <p>
 * <code><pre>
 * Connection con = ...;
 * JDBCBackup backup = new JDBCBackup(con);
 * 
 * // save a backup of the whole database
 * backup.backup(new File("backup.dat"));
 * 
 * // restore the database to its state of the backup above
 * backup.restore(new File("backup.dat"));
 * 
 * // copy the database to another server
 * backup.copyTo(conTarget, null, null, null, (String[]) null);
 * </pre></code>
 */
public class JDBCBackup {

    private final ConnectionHelper helper;

    private static final ObjectInputFilter BACKUP_CLASSES = ObjectInputFilter.Config.createFilter(
            "com.lanrerel.sql.JDBCBackup$*;java.util.HashMap;java.util.Map$Entry;java.util.Date;java.lang.*;java.math.*;java.sql.*;java.time.*;!*");

    /**
     * Encapsulates the beginning of a table in a stream
     */
    protected static class TableBegin implements Serializable {
        private static final long serialVersionUID = 1388983684475744149L;
        private final String tableName;
        private final int count;

        TableBegin(String tableName, int count) {
            super();
            this.tableName = tableName;
            this.count = count;
        }
    }

    /**
     * Encapsulates the end of a table in a stream
     */
    protected static class TableEnd implements Serializable {
        private static final long serialVersionUID = 7653938639771158267L;
        private final String tableName;
        private final int count;

        TableEnd(String tableName, int count) {
            super();
            this.tableName = tableName;
            this.count = count;
        }
    }

    public JDBCBackup(Connection con) {
        super();
        this.helper = new ConnectionHelper(con);
    }

    /**
     * Copies one database to another
     */
    public void copyTo(Connection target, final Logger logger,
            final Monitor backupMonitor, Monitor restoreMonitor,
            final String... tables) throws SQLException, IOException {
        final PipedOutputStream out = new PipedOutputStream();
        PipedInputStream in = new PipedInputStream(out);

        final Placeholder<Exception> backupEx = new Placeholder<Exception>();
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    backup(out, logger, backupMonitor, tables);
                } catch (Exception ex) {
                    backupEx.setValue(ex);
                } finally {
                    try {
                        out.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        };
        t.start();

        JDBCBackup jb = new JDBCBackup(target);
        try {
            jb.deleteRowsInOppositeOrder(tables == null || tables.length == 0 ? null
                    : tables);
            jb.restore(in, restoreMonitor, logger, false);
        } finally {
            in.close();
            try {
                t.join();
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }

        Exception backupError = backupEx.getValue();
        if (backupError instanceof SQLException) {
            throw (SQLException) backupError;
        } else if (backupError instanceof IOException) {
            throw (IOException) backupError;
        } else if (backupError != null) {
            throw new IOException(backupError);
        }
    }

    /**
     * Backs up the complete database (or selected tables) to a file
     * 
     * @throws FileNotFoundException
     * @throws SQLException
     * @throws IOException
     */
    public void backup(File file, String... tables) throws SQLException,
            IOException {
        backup(new FileOutputStream(file), tables);
    }

    /**
     * Backs up the complete database (or selected tables) to a stream
     * 
     * @param out
     *            stream to write to
     * @param tables
     *            tables to back up
     * @throws SQLException
     * @throws IOException
     */
    public void backup(OutputStream out, String... tables)
            throws SQLException, IOException {
        this.backup(out, new Logger(), new Monitor(), tables);
    }

    /**
     * Backs up the complete database (or selected tables) to a stream
     * 
     * @param out
     *            stream to write to
     * @param logger
     *            optional logging object or null
     * @param mon
     *            optional monitor or null
     * @param tables
     *            tables to backup (all tables if none are provided)
     * @throws SQLException
     * @throws IOException
     */
    public synchronized void backup(OutputStream out, Logger logger,
            Monitor mon, String... tables) throws SQLException, IOException {
        mon = mon == null ? new Monitor() : mon;
        logger = logger == null ? new Logger() : logger;

        ObjectOutputStream stream = out instanceof ObjectOutputStream ? (ObjectOutputStream) out
                : new ObjectOutputStream(out);

        try {
            if (tables == null || tables.length == 0) {
                tables = helper.getTableNames();
            }

            mon.setMin(0);
            mon.setMax(tables.length + 1);
            for (String table : tables) {
                int count = helper.getCount(table);
                String msg = "backing up table " + table + " (" + count
                        + " entries)";
                logger.log(this, Level.FINE, msg);
                mon.setMessage(msg);
                mon.setMax(mon.getMax() + count + 1);

                stream.writeObject(new TableBegin(table, count));

                ResultSet rs = helper.filterTable(table, null);
                count = 0;
                try {
                    while (rs.next() && !mon.disabled()) {
                        HashMap<String, Object> map = helper.extractRow(rs);
                        RowItem.loadStreams(map);
                        stream.writeObject(map);
                        count++;
                        stream.reset();
                        mon.increment();
                    }

                    stream.writeObject(new TableEnd(table, count));
                    stream.flush();

                    if (mon.disabled()) {
                        logger.log(this, Level.FINE, "aborted backing up table "
                                + table + " (" + count + " entries)");
                        break;
                    }
                    logger.log(this, Level.FINE, "finished backing up table "
                            + table + " (" + count + " entries)");

                    mon.increment();
                } finally {
                    try {
                        rs.getStatement().close();
                    } catch (SQLException ignore) {
                    }
                }
            }

            if (!mon.disabled()) {
                logger.log(this, Level.SUCCESS, "backup finished");
            }
        } finally {
            mon.done();

            try {
                out.close();
                stream.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Restores a database from a file
     */
    public void restore(File file) throws SQLException, IOException {
        restore(new FileInputStream(file));
    }

    /**
     * Restores a database from a stream
     * 
     * @param in
     *            stream to read from
     * @throws SQLException
     * @throws IOException
     */
    public void restore(InputStream in) throws SQLException, IOException {
        restore(in, new Monitor(), new Logger(), false);
    }

    /**
     * Deletes all rows of the given tables in the opposite order in which the
     * tables are given. This way, dependent records are deleted before records
     * that are referenced by the dependent records.
     * 
     * @param tableNames
     *            optional list of table names (all tables if null)
     * @throws SQLException
     *             in case a database error occurred
     */
    public void deleteRowsInOppositeOrder(String... tableNames)
            throws SQLException {
        if (tableNames == null) {
            tableNames = helper.getTableNames();
        }

        String[] tn = new String[tableNames.length];
        for (int i = 0; i < tn.length; i++) {
            tn[i] = tableNames[tn.length - i - 1];
        }

        for (String table : tn) {
            helper.executeUpdate("delete from " + helper.escape(table));
        }
    }

    /**
     * Restores a database from a stream
     * 
     * @param in
     *            stream to read from
     * @param mon
     *            optional monitor or null
     * @param logger
     *            optional logging object or null
     * @param continueOnInsertionError
     *            whether to continue in case a database error occurred
     * @throws SQLException
     *             in case a database error occurred
     * @throws IOException
     *             in case of an I/O error
     */
    public synchronized void restore(InputStream in, Monitor mon, Logger logger,
            boolean continueOnInsertionError) throws SQLException, IOException {
        mon = mon == null ? new Monitor() : mon;
        logger = logger == null ? new Logger() : logger;

        ObjectInputStream stream;
        try {
            stream = in instanceof ObjectInputStream ? (ObjectInputStream) in
                    : new ObjectInputStream(in);
            // a backup holds table markers and rows of JDBC values, and no other class is read from it
            if (stream != in)
                stream.setObjectInputFilter(BACKUP_CLASSES);
        } catch (IOException ex) {
            in.close();
            throw ex;
        }

        String table = null;
        String msg = "restoring tables";
        int count = 0;

        mon.setMin(0);
        mon.setMax(2);
        try {
            Object obj;
            while (true) {
                try {
                    while ((obj = stream.readObject()) != null) {
                        if (obj instanceof TableBegin) {
                            TableBegin ts = (TableBegin) obj;
                            table = ts.tableName;
                            msg = "restoring table " + table + "; total: "
                                    + ts.count;
                            logger.log(this, Level.FINE, msg);
                            mon.setMessage(msg);

                            // adds estimated number of rows
                            mon.setMax(mon.getMax() + ts.count);
                            count = 0;
                            continue;
                        } else if (obj instanceof TableEnd) {
                            TableEnd te = (TableEnd) obj;
                            logger.log(this, Level.FINE, "done restoring table "
                                    + te.tableName + " (entries: " + count
                                    + " of " + te.count + ")");
                            count = 0;
                        }

                        if (table == null || !(obj instanceof HashMap)) {
                            continue;
                        }
                        HashMap<String, Object> map = castMap(obj);
                        RowItem.prepareStreams(map);

                        try {
                            helper.insertRow(table, map);

                            if (mon.getMax() - 2 < mon.getNumber()) {
                                mon.setMax(mon.getMax() + count + 2);
                            }

                            mon.increment();
                            mon.setMessage(msg + " (" + ++count + ")");

                            if (mon.disabled()) {
                                break;
                            }
                        } catch (SQLException ex) {
                            if (!continueOnInsertionError) {
                                throw ex;
                            }

                            logger.log(this, Level.WARNING, ex, ex.getMessage());
                        }
                    }

                    break;
                } catch (EOFException eofex) {
                    break;
                } catch (ClassNotFoundException cnfe) {
                    throw new IOException(cnfe);
                }
            }

            if (!mon.disabled()) {
                logger.log(this, Level.INFO, "restore finished");
            }
        } finally {
            mon.done();
            in.close();
            stream.close();
        }
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> castMap(Object obj) {
        return (HashMap<String, Object>) obj;
    }
}

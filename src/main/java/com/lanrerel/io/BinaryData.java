/*
 * Holds a replaceable source of binary content as a ValueRetriever of InputStream and opens a
 * fresh stream from it on each read. Constructors and setters wrap byte arrays, files, URLs,
 * streams and database cells into retrievers, and the retriever field is assigned only in
 * setRetriever, which asks vetoable listeners before the swap and notifies property listeners
 * after it. Reads such as toByteArray, storeTo and getReader all go through getRelevantValue,
 * which delegates to the current retriever. Serialization keeps URL and database retrievers as
 * references and copies any other source into a byte array that comes back as an in-memory
 * retriever.
 */
package com.lanrerel.io;

import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBTransaction;
import com.lanrerel.db.DBUtils;
import com.lanrerel.sql.ConnectionHelper;
import com.lanrerel.sql.MappingInfo;
import com.lanrerel.sql.SQLValueRetriever;
import com.lanrerel.util.Misc;
import com.lanrerel.util.OptionNotAvailableWarning;
import com.lanrerel.util.Placeholder;
import com.lanrerel.util.Strings;
import com.lanrerel.util.ValueRetriever;
import com.lanrerel.util.ValueSetter;
import com.lanrerel.util.Wrapped;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Reader;
import java.io.Serializable;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.Callable;

public class BinaryData implements ValueRetriever<InputStream>, ValueSetter<ValueRetriever<InputStream>>,
        Wrapped<ValueRetriever<InputStream>>, Serializable {
    private static final long serialVersionUID = -2075705909653744306L;

    /**
     * Transient because sources such as files or open streams cannot be serialized directly;
     * writeObject and readObject carry the content or reference by hand.
     */
    private transient ValueRetriever<InputStream> retriever;

    /**
     * Serializable retriever that reopens the URL on every call, so each read fetches the resource
     * anew; a null URL yields a null stream instead of an exception.
     */
    static class URLDataRetriever implements ValueRetriever<InputStream>, Serializable {
        private static final long serialVersionUID = 690404425943174786L;

        private final URL url;

        URLDataRetriever(URL url) {
            this.url = url;
        }

        @Override
        public InputStream getRelevantValue() throws IOException {
            return url == null ? null : url.openStream();
        }

        @Override
        public int hashCode() {
            // A null URL hashes to the class hash plus 31, otherwise the URL hash times 31; a URL
            // hash of 10 gives 310, consistent with equals comparing only the URL via Misc.same.
            return url == null ? getClass().hashCode() + 31 : url.hashCode() * 31;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            return Misc.same(url, ((URLDataRetriever) obj).url);
        }
    }

    /**
     * Serializable retriever for one database cell described by an SQLValueRetriever; each call
     * opens its own connection from the connector settings and hands ownership of that connection
     * to the returned stream.
     */
    static class DBDataRetriever implements ValueRetriever<InputStream>, Serializable {
        private static final long serialVersionUID = 3715193303389156324L;

        private SQLValueRetriever sr;

        public DBDataRetriever(SQLValueRetriever sr) {
            this.sr = sr;
        }

        @Override
        public InputStream getRelevantValue() throws IOException {
            Connection opened = null;
            try {
                // The connection is also kept in opened so the catch block can close it if any
                // later SQL step fails.
                final Connection con = opened = sr.getConnectorSettings().createInstance(null);
                ConnectionHelper helper = new ConnectionHelper(con);
                StringBuilder sb = new StringBuilder("select ");
                sb.append(helper.escape(sr.getIdColumn()) + " , ");
                sb.append(helper.escape(sr.getValueColumn()) + " from ");
                sb.append(helper.escape(sr.getTable()));
                // Selects the id and value columns from the table, filtered on the id column equal
                // to the id value.
                final ResultSet rs = helper.filterTable(sb.toString(), sr.getIdColumn(), sr.getIdValue());
                // No matching row means no content: statement and connection are closed here
                // because no stream will exist to close them later.
                if (!rs.next()) {
                    rs.getStatement().close();
                    con.close();
                    return null;
                }
                // A SQL NULL in the value column gives a null stream, handled the same way as a
                // missing row.
                InputStream stream = rs.getBinaryStream(sr.getValueColumn());
                if (stream == null) {
                    rs.getStatement().close();
                    con.close();
                    return null;
                }
                // The wrapper ties the statement and connection to the stream's lifetime, so
                // callers must close the stream to release them; the finally block closes the
                // connection even when closing the statement fails.
                return new FilterInputStream(stream) {
                    public void close() throws IOException {
                        try {
                            rs.getStatement().close();
                        } catch (SQLException ex) {
                            throw new IOException(ex);
                        } finally {
                            try {
                                con.close();
                            } catch (SQLException ex) {
                                throw new IOException(ex);
                            }
                        }
                    }

                    protected void finalize() throws Throwable {
                        close();
                    }
                };
            } catch (SQLException ex) {
                // On SQL failure the connection, if it was opened, is closed quietly so the
                // original SQLException is the one rethrown, wrapped in IOException.
                if (opened != null) {
                    try {
                        opened.close();
                    } catch (SQLException ignored) {
                    }
                }
                throw new IOException(ex);
            }
        }

        @Override
        public int hashCode() {
            // Same hashing scheme as URLDataRetriever, based on the SQLValueRetriever instead of
            // the URL.
            return sr == null ? getClass().hashCode() + 31 : sr.hashCode() * 31;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            return Misc.same(sr, ((DBDataRetriever) obj).sr);
        }
    }

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final VetoableChangeSupport vcs = new VetoableChangeSupport(this);

    public BinaryData() {
        // The cast picks the ValueRetriever constructor among the overloads; the instance starts
        // with no source, so reads return null.
        this((ValueRetriever<InputStream>) null);
    }

    public BinaryData(byte[] array) {
        this();
        setData(array);
    }

    public BinaryData(InputStream in) {
        // The stream is wrapped in a Placeholder retriever.
        this(new Placeholder(in));
    }

    public BinaryData(URL url) {
        this(new URLDataRetriever(url));
    }

    public BinaryData(SQLValueRetriever sr) {
        this(new DBDataRetriever(sr));
    }

    public BinaryData(final File file) {
        // A new FileInputStream is opened on each read, so a missing file shows up as
        // FileNotFoundException at read time, not at construction.
        this(new ValueRetriever<InputStream>() {
            public InputStream getRelevantValue() throws IOException {
                return new FileInputStream(file);
            }
        });
    }

    public BinaryData(Connection con, String table, String keyColumn, String keyValue, String dataColumn) {
        this(con, table, keyColumn, keyValue, dataColumn, null);
    }

    public BinaryData(Connection con, String table, String keyColumn, Object keyValue, String dataColumn,
            DBTransaction tx) {
        this(new Placeholder(con), table, keyColumn, keyValue, dataColumn, tx);
    }

    public BinaryData(ValueRetriever<Connection> conRetriever, String table, String keyColumn,
            Object keyValue, String dataColumn, DBTransaction tx) {
        this(createRetriever(conRetriever, table, keyColumn, keyValue, dataColumn, tx));
    }

    /**
     * Table name and id column come from the store's MappingInfo, and the database service is used
     * directly as the Connection together with the store database's current transaction.
     */
    public BinaryData(DBClassStore<?> store, Object keyValue, String dataColumn) {
        MappingInfo mi = store.getDatabase().queryStoreForInterface(store.getEntryClass(), MappingInfo.class);
        setRetriever(createRetriever(new Placeholder<Connection>((Connection) store.getDatabase().getDatabaseService()),
                mi.getTableName(), mi.getIDColumn(), keyValue, dataColumn, store.getDatabase().getTransaction()));
    }

    /**
     * Unlike DBDataRetriever, the connection comes from the caller's retriever and is never closed
     * here; the returned stream closes only its statement, so the connection's lifetime belongs to
     * whoever supplies conRetriever.
     */
    public static ValueRetriever<InputStream> createRetriever(final ValueRetriever<Connection> conRetriever,
            final String table, final String keyColumn, final Object keyValue, final String dataColumn,
            final DBTransaction tx) {
        return new ValueRetriever<InputStream>() {
            @Override
            public InputStream getRelevantValue() throws IOException {
                Callable<InputStream> call = new Callable<InputStream>() {
                    @Override
                    public InputStream call() throws Exception {
                        ConnectionHelper helper = new ConnectionHelper(conRetriever.getRelevantValue());
                        StringBuilder sb = new StringBuilder("select ");
                        sb.append(helper.escape(keyColumn) + " , ");
                        sb.append(helper.escape(dataColumn) + " from ");
                        sb.append(helper.escape(table));
                        final ResultSet rs = helper.filterTable(sb.toString(), keyColumn, keyValue);
                        // A missing row or a NULL cell yields null after closing the statement.
                        if (!rs.next()) {
                            rs.getStatement().close();
                            return null;
                        }
                        InputStream stream = rs.getBinaryStream(dataColumn);
                        if (stream == null) {
                            rs.getStatement().close();
                            return null;
                        }
                        return new FilterInputStream(stream) {
                            @Override
                            public void close() throws IOException {
                                try {
                                    rs.getStatement().close();
                                } catch (SQLException ex) {
                                    throw new IOException(ex);
                                }
                            }

                            protected void finalize() throws Throwable {
                                close();
                            }
                        };
                    }
                };
                // Without a transaction the query runs directly; IOException passes through
                // unchanged and every other exception is wrapped in IOException.
                if (tx == null) {
                    try {
                        return call.call();
                    } catch (IOException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        throw new IOException(ex);
                    }
                }
                // With a transaction the same query is handed to DBUtils.runInTransaction.
                return DBUtils.runInTransaction(call, tx, false);
            }
        };
    }

    public BinaryData(ValueRetriever<InputStream> retriever) {
        setRetriever(retriever);
    }

    /**
     * The default fields come first, then one extra object that readObject must read back in the
     * same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();

        // URL and database sources are serialized as references; anything else as its bytes
        if (retriever instanceof URLDataRetriever) {
            out.writeObject(retriever);
        } else if (retriever instanceof DBDataRetriever) {
            out.writeObject(retriever);
        } else {
            // Any other source is read fully into memory here, so serializing a large file or
            // stream costs its whole size; a null stream is written as null.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            InputStream stream = getRelevantValue();
            if (stream == null) {
                out.writeObject(null);
            } else {
                Data.transfer(stream, bout);
                out.writeObject(bout.toByteArray());
            }
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // The extra object is a URL retriever, a database retriever, a byte array or null,
        // matching the branches of writeObject.
        Object obj = in.readObject();
        if (obj instanceof URLDataRetriever) {
            setRetriever((URLDataRetriever) obj);
        } else if (obj instanceof DBDataRetriever) {
            setRetriever((DBDataRetriever) obj);
        } else {
            final byte[] bytes = (byte[]) obj;
            // Null content leaves retriever at its default null, so the restored object reads as
            // empty.
            if (bytes == null)
                return;
            // Each read returns a new ByteArrayInputStream over the shared array, so the restored
            // content can be read repeatedly.
            setRetriever(new ValueRetriever<InputStream>() {
                @Override
                public InputStream getRelevantValue() throws IOException {
                    return new ByteArrayInputStream(bytes);
                }
            });
        }
    }

    /**
     * Runs when the stream carries no data for this class; the retriever stays null and the object
     * has no content.
     */
    private void readObjectNoData() throws ObjectStreamException {
    }

    /**
     * Reads the current source once and replaces it with an in-memory copy, so later reads no
     * longer touch the file, URL or database; a null source clears the retriever, and either path
     * fires change events that listeners may veto.
     */
    public synchronized BinaryData convertToByteArray() throws IOException, OutOfMemoryError {
        final InputStream stream = getRelevantValue();
        if (stream == null) {
            setRetriever(null);
        } else {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            Data.transfer(stream, bout);
            final byte[] bytes = bout.toByteArray();
            setRetriever(new ValueRetriever<InputStream>() {
                @Override
                public InputStream getRelevantValue() throws IOException {
                    return new ByteArrayInputStream(bytes);
                }
            });
        }
        return this;
    }

    /**
     * Unlike convertToByteArray, the retriever is left unchanged, so each call reads the source
     * again.
     */
    public synchronized byte[] toByteArray() throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        Data.transfer(getRelevantValue(), bout);
        return bout.toByteArray();
    }

    /**
     * Copies the content to the file, then points this object at it: as a URL retriever when
     * serializeAsURL is true, so serialization writes only the reference, or as a plain file
     * retriever, so serialization copies the bytes.
     */
    public synchronized BinaryData cacheInFile(final File file, boolean serializeAsURL) throws IOException {
        Data.transfer(getRelevantValue(), new FileOutputStream(file));
        if (serializeAsURL) {
            setURL(file.toURI().toURL());
        } else {
            setRetriever(new ValueRetriever<InputStream>() {
                public InputStream getRelevantValue() throws IOException {
                    return new FileInputStream(file);
                }
            });
        }
        return this;
    }

    public synchronized void storeTo(File file) throws IOException {
        Data.transfer(getInputStream(), new FileOutputStream(file));
    }

    /**
     * A null array installs a retriever that returns null, which reads the same as having no
     * retriever but still fires change events.
     */
    public synchronized void setData(final byte[] array) {
        setRetriever(new ValueRetriever<InputStream>() {
            public InputStream getRelevantValue() throws IOException {
                return array == null ? null : new ByteArrayInputStream(array);
            }
        });
    }

    public synchronized void setDatabaseValue(SQLValueRetriever dbdata) {
        setRetriever(new DBDataRetriever(dbdata));
    }

    public synchronized void setURL(URL url) {
        setRetriever(new URLDataRetriever(url));
    }

    public boolean isBasedOnURL() {
        return retriever instanceof URLDataRetriever;
    }

    /**
     * Throws OptionNotAvailableWarning unless the current retriever is a URL retriever.
     */
    public URL getInternalURL() throws OptionNotAvailableWarning {
        if (!isBasedOnURL())
            throw new OptionNotAvailableWarning();
        return ((URLDataRetriever) retriever).url;
    }

    /**
     * A veto raises IllegalArgumentException before the field changes, so the old retriever stays
     * in place; listeners receive retriever objects, not streams.
     */
    public final synchronized void setRetriever(ValueRetriever<InputStream> retriever) throws IllegalArgumentException {
        try {
            vcs.fireVetoableChange("value", this.retriever, retriever);
        } catch (PropertyVetoException ex) {
            throw new IllegalArgumentException(ex);
        }
        ValueRetriever<InputStream> old = this.retriever;
        this.retriever = retriever;
        pcs.firePropertyChange("value", old, retriever);
    }

    /**
     * The stream is wrapped in a Placeholder and installed through the same vetoable path as every
     * other setter.
     */
    public synchronized void setValue(InputStream in) throws IOException, OutOfMemoryError {
        setRelevantValue(new Placeholder(in));
    }

    @Override
    public final synchronized void setRelevantValue(ValueRetriever<InputStream> retriever) {
        setRetriever(retriever);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    public PropertyChangeListener[] getPropertyChangeListeners() {
        return pcs.getPropertyChangeListeners();
    }

    public void addVetoableChangeListener(VetoableChangeListener listener) {
        vcs.addVetoableChangeListener(listener);
    }

    public void removeVetoableChangeListener(VetoableChangeListener listener) {
        vcs.removeVetoableChangeListener(listener);
    }

    public VetoableChangeListener[] getVetoableChangeListeners() {
        return vcs.getVetoableChangeListeners();
    }

    /**
     * Returns the current retriever itself, which is null when no source is set.
     */
    @Override
    public ValueRetriever<InputStream> unwrap() {
        return retriever;
    }

    @Override
    public final InputStream getRelevantValue() throws IOException {
        // A missing retriever yields null here rather than an exception.
        return retriever == null ? null : retriever.getRelevantValue();
    }

    public InputStream getInputStream() throws IOException {
        return getRelevantValue();
    }

    public Reader getReader() throws IOException {
        // Uses the charset from Strings.defaultEncoding().
        return getReader(Strings.defaultEncoding());
    }

    public Reader getReader(String charset) throws IOException {
        // A null source makes the InputStreamReader constructor throw NullPointerException, and an
        // unknown charset name raises UnsupportedEncodingException.
        return new InputStreamReader(getRelevantValue(), charset);
    }
}

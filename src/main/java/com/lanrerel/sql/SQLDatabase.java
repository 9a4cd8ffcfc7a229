package com.lanrerel.sql;

import com.lanrerel.Todo;
import com.lanrerel.Warning;
import com.lanrerel.db.AbstractDatabase;
import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBEntry;
import com.lanrerel.db.DBTransaction;
import com.lanrerel.db.DBUtils;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.PropertyEntryFactory;
import com.lanrerel.db.TransactionRequired;
import com.lanrerel.db.User;
import com.lanrerel.db.WrappedDBClassStore;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Misc;
import com.lanrerel.util.OffsetFilter;
import com.lanrerel.util.logging.LogWriter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A database providing DBClassStore support for SQL databases based on a
 * java.sql.Connection.
 */
public class SQLDatabase extends AbstractDatabase<Connection> {

    private final DBTransaction transaction;
    private ConnectionHelper helper;
    /**
     * The maximum time in seconds to wait for the connection test to complete.
     * A value of 0 means no timeout. Defaults to 0. The field can be updated
     * at any time to take effect on the next call to a validation method.
     */
    protected int connectionCheckTimeout = 0;

    /**
     * Will use the given connection as database and create a transaction using
     * the connection's java.sql.Connection interface.
     *
     * @param con the Connection to use as database
     * @throws SQLException if a database access error occurs
     */
    public SQLDatabase(final Connection con) throws SQLException {
        this(con, null, null);
    }

    /**
     * Constructs with a given database service and initial user and logging
     * service.
     *
     * @param con the database service
     * @param user an optional user with which all services will be accessed
     * @param logWriter an optional LogWriter to log and document important
     * actions this database takes during runtime
     * @throws SQLException if a database access error occurs
     */
    public SQLDatabase(final Connection con, final User user, final LogWriter logWriter) throws SQLException {
        super(con, user, logWriter);
        // Auto-commit is switched off before the transaction is created, so changes take effect
        // only through that transaction's commits.
        con.setAutoCommit(false);
        transaction = createTransaction();

        helper = new ConnectionHelper(con);
    }

    /**
     * Called from the constructor before helper is assigned, so an override sees getHelper()
     * return null.
     */
    protected DBTransaction createTransaction() throws SQLException {
        return new SQLTransaction(this);
    }

    protected final ConnectionHelper getHelper() {
        return helper;
    }

    @Override
    public DBTransaction getTransaction() {
        return transaction;
    }

    @Override
    public void close() throws IOException {
        // The superclass closes first, then the connection. An SQLException is rethrown wrapped in
        // DatabaseException.
        super.close();
        try {
            getDatabaseService().close();
        } catch (SQLException ex) {
            throw new DatabaseException(ex);
        }
    }

    /**
     * Returns if the given connection is valid.
     *
     * @param con the connection to check
     * @return if the given connection is valid
     * @throws SQLException if a database access error occurs
     */
    protected boolean isValid(final Connection con) throws SQLException {
        // A connectionCheckTimeout of 0 waits without a time limit.
        return con.isValid(connectionCheckTimeout);
    }

    /**
     * Returns a GenericPropertyEntryStore instance with the given parameters
     * which can be used to access a SQL table. The given ID column is also
     * used as the display column.
     *
     * @param table the name of the given table
     * @param idColumn the unique ID that identifies each row
     * @return a class store that can be used to access the given SQL table
     * @throws DatabaseException if a database error occurred
     */
    public DBClassStore<RowItem> generateGenericClassStore(final String table, final String idColumn) throws DatabaseException {
        return generateGenericClassStore(table, idColumn, idColumn);
    }

    /**
     * Returns a GenericPropertyEntryStore instance with the given parameters
     * which can be used to access a SQL table.
     *
     * @param table the name of the given table
     * @param idColumn the unique ID that identifies each row
     * @param displayColumn the column to use as representative of all
     * RowItems in the returned class store
     * @return a class store that can be used to access the given SQL table
     * @throws DatabaseException if a database error occurred
     */
    @Warning("NOTE THAT CALLS ON THE INTERFACE STILL NEED TO BE SYNCHRONIZED WITH THE TRANSACTION!")
    @Todo("support inserts with an idFactory")
    public GenericPropertyEntryStore<RowItem> generateGenericClassStore(final String table, final String idColumn, final String displayColumn) throws DatabaseException {
        try {
            ArrayList<String> list = helper.getColumnNames(table);
            // Only the id column is removed, by exact name, so RowItem gets the remaining columns
            // as its properties.
            list.remove(idColumn);

            // The column names are read once, here. Later schema changes are not seen by this
            // store's factory.
            final String[] columnNames = list.toArray(new String[list.size()]);
            PropertyEntryFactory<RowItem> factory = new PropertyEntryFactory<RowItem>() {
                @Override
                public RowItem generatePropertyEntry(final Object id, final Map<String, Object> properties) {
                    return new RowItem(table, idColumn, id, properties, columnNames);
                }
            };

            return new GenericPropertyEntryStore<RowItem>(this, table, idColumn, displayColumn, factory, RowItem.class);
        } catch (SQLException ex) {
            throw new DatabaseException(ex);
        }
    }

    /**
     * Executes a select statement on the database of this instance that
     * returns the table names found in this instance's database.
     *
     * @return the table names found in this instance's database
     * @throws DatabaseException if a database error occurred
     */
    public String[] getTableNames() throws DatabaseException {
        Callable<String[]> c = new Callable<String[]>() {
            @Override
            public String[] call() throws Exception {
                return helper.getTableNames();
            }
        };
        return DBUtils.runInTransaction(c, getTransaction(), false);
    }

    /**
     * Returns the table name of the given store as declared by the store's
     * MappingInfo interface - if it is implemented.
     *
     * @param type the store's entry type
     * @return the MappingInfo's value of the table name of the given store
     */
    public String getTableName(final Class<? extends DBEntry> type) {
        MappingInfo info = super.queryStoreForInterface(type, MappingInfo.class);
        if (info == null) {
            return null;
        }
        return info.getTableName();
    }

    /**
     * Returns the id column of the given store as declared by the store's
     * MappingInfo interface - if it is implemented.
     *
     * @param type the store's entry type
     * @return the MappingInfo's value of the id column of the given store
     */
    public String getIDColumn(final Class<? extends DBEntry> type) {
        MappingInfo info = super.queryStoreForInterface(type, MappingInfo.class);
        if (info == null) {
            return null;
        }
        return info.getIDColumn();
    }

    /**
     * Returns the table query of the given store as declared by the store's
     * MappingInfo interface - if it is implemented.
     *
     * @param type the store's entry type
     * @return the MappingInfo's value of the table query of the given store
     */
    public String getTableQuery(final Class<? extends DBEntry> type) {
        MappingInfo info = super.queryStoreForInterface(type, MappingInfo.class);
        if (info == null) {
            return null;
        }
        return info.getTableQuery();
    }

    /**
     * Returns the display column of the given store as declared by the store's
     * MappingInfo interface - if it is implemented.
     *
     * @param type the store's entry type
     * @return the MappingInfo's value of the display column of the given store
     */
    public String getDisplayColumn(final Class<? extends DBEntry> type) {
        MappingInfo info = super.queryStoreForInterface(type, MappingInfo.class);
        if (info == null) {
            return null;
        }
        return info.getDisplayColumn();
    }

    /**
     * Executes a select statement on the database of this instance that
     * returns the given class's column-names. If the class does not implement
     * the {@link MappingInfo} interface then <code>null</code> is returned.
     *
     * @param type the given class
     * @return the class's column-names
     * @throws DatabaseException if a database error occurred
     */
    public String[] getColumnNames(final Class<? extends DBEntry> type) throws DatabaseException {
        MappingInfo info = super.queryStoreForInterface(type, MappingInfo.class);
        if (info == null) {
            return null;
        }
        // A table query, if set, takes precedence over the table name.
        final String table = info.getTableQuery() == null ? info.getTableName() : info.getTableQuery();
        Callable<String[]> c = new Callable<String[]>() {
            @Override
            public String[] call() throws Exception {
                return helper.getColumnNames(table).toArray(new String[0]);
            }
        };
        return DBUtils.runInTransaction(c, getTransaction(), false);
    }

    /**
     * Executes a select statement on the database of this instance that
     * returns a java.util.Hashtable that maps each column-name of the given 
     * class to the column's SQL type as defined in {@link java.sql.Types} -
     * e.g. {@link java.sql.Types#VARCHAR} and {@link java.sql.Types#INTEGER}.
     * If the class does not implement the {@link MappingInfo} interface then
     * <code>null</code> is returned.
     *
     * @param type the given class
     * @return the class's column-names mapped to their sql types
     * @throws DatabaseException if a database error occurred
     */
    public Hashtable<String, Integer> getColumnTypes(final Class<? extends DBEntry> type) throws DatabaseException {
        MappingInfo info = super.queryStoreForInterface(type, MappingInfo.class);
        if (info == null) {
            return null;
        }
        final String table = info.getTableQuery() == null ? info.getTableName() : info.getTableQuery();

        Callable<Hashtable<String, Integer>> c = new Callable<Hashtable<String, Integer>>() {
            @Override
            public Hashtable<String, Integer> call() throws Exception {
                return helper.mapColumnNamesToSQLTypes(table);
            }
        };
        return DBUtils.runInTransaction(c, getTransaction(), false);
    }

    /**
     * Returns the given interface as implemented by the store of the given
     * class. In addition to the interfaces that the {@link DBClassStore}
     * may implement, this method supports:
     *
     * {@link SQLColumnInfo} - if the store or one of its wrapped underlying
     * stores implements {@link MappingInfo}.
     *
     * Any interface implemented by the row mapper of an underlying
     * {@link JDBCRowStore}; if it requires a transaction, it is wrapped
     * transactionally.
     *
     * @param type a given class that must match a valid store.
     * @param desiredInterface the desired interface
     * @return the store's implementation of the desired interface or
     * <code>null</code> if none was found
     */
    @Override
    public <E extends DBEntry, I> I queryStoreForInterface(final Class<E> type, final Class<I> desiredInterface) {
        // Interfaces found by the superclass win. SQLColumnInfo is built only when it found none.
        I rv = super.queryStoreForInterface(type, desiredInterface);
        if (rv != null) {
            return rv;
        } else if (SQLColumnInfo.class == desiredInterface) {
            DBClassStore<E> store = getOriginalClassStore(type);
            if (store == null) {
                return null;
            }

            // Unwraps until a store implementing MappingInfo turns up or no wrapper is left.
            while (!(store instanceof MappingInfo) && WrappedDBClassStore.class.isAssignableFrom(store.getClass())) {
                store = ((WrappedDBClassStore) store).unwrap();
            }

            if (!MappingInfo.class.isAssignableFrom(store.getClass())) {
                return null;
            }

            SQLColumnInfoStore<E> ss = new SQLColumnInfoStore<E>(store);
            // The column info is wrapped so that its calls run within this database's transaction.
            return desiredInterface.cast(DBUtils.wrapTransactional(getTransaction(), ss, SQLColumnInfo.class));
        }

        // The last fallback asks the row mapper of an underlying JDBCRowStore.
        JDBCRowStore<?> jdbcStore = Misc.unwrap(getOriginalClassStore(type), JDBCRowStore.class);
        if (jdbcStore != null) {
            ObjectRowMapper<?> mapper = jdbcStore.getMapper();
            I i = Misc.unwrap(mapper, desiredInterface);
            // Only interface types can be wrapped transactionally. A TransactionRequired result
            // for a non-interface type is returned unwrapped.
            if (i instanceof TransactionRequired && desiredInterface.isInterface()) {
                return Misc.<I>unsaveCast(DBUtils.wrapTransactional(getTransaction(), i, desiredInterface));
            } else if (i != null) {
                return i;
            }
        }

        return null;
    }

    /**
     * Returns a random entry that matches the given class and filter.
     *
     * @param type the type whose database table records are going to be selected
     * @param filter optional filter to pre-filter the result
     * @return a random entry that matches the given class and filter or
     * <code>null</code> if there is none
     * @throws DatabaseException if a database error occurred
     */
    @Warning("only works properly for classes that are represented by a JDBCRowStore, since it supports an OffsetFilter in the reqired way")
    @Override
    public <T extends DBEntry> T getRandomEntry(final Class<T> type, final Filter<? super T> filter) throws DatabaseException {
        Callable<T> c = new Callable<T>() {
            @Override
            public T call() throws Exception {
                DBClassStore<T> store = getStore(type);
                int size = store.size(filter);
                // Zero matches give null, and a single match is returned without a random offset.
                if (size == 0) {
                    return null;
                } else if (size == 1) {
                    return DBUtils.getFirstEntry(store, filter);
                }

                // r lies between 0 and size - 1. With 5 matches, Math.random() of 0.9 gives offset
                // 4.
                int r = (int) (Math.random() * store.size(filter));
                OffsetFilter<T> of = new OffsetFilter<T>(r, 1, filter);
                return DBUtils.getFirstEntry(store, of);
            }
        };

        return DBUtils.runInTransaction(c, getTransaction(), false);
    }
}

package com.lanrerel.sql;

import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.TransactionException;
import com.lanrerel.util.Factory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.EventObject;

/**
 * A SQLDatabase driver that uses a Factory as database connection source. This
 * means that after a successful transaction a connection will be closed and,
 * after a beginTransaction, will be reopened.
 */
public class SQLFactoryDatabase extends SQLDatabase {
    private final Factory<Connection> factory;
    private final ConnectionWrapper cw;
    private boolean permanentConnection;

    /**
     * Initializes a new SQLFactoryDatabase with the specified connection
     * source.
     *
     * @param factory the connection source that should generate database
     * connections on demand
     *
     * @throws Exception thrown if an exception occurs while creating a new
     * connection
     */
    public SQLFactoryDatabase(Factory<Connection> factory) throws Exception {
        this(factory, true);
    }

    public SQLFactoryDatabase(Factory<Connection> factory, boolean usePermanentConnection) throws Exception {
        // The first connection is created here even when on-demand mode is requested, so a failing
        // factory fails construction. It is wrapped so that later refreshes can swap the
        // underlying connection behind the same service object.
        super(new ConnectionWrapper(factory.createInstance(new EventObject(factory))));
        this.factory = factory;
        // The cast assumes getDatabaseService returns the wrapper handed to super above.
        cw = (ConnectionWrapper) getDatabaseService();
        this.permanentConnection = usePermanentConnection;
    }

    public Factory<Connection> getFactory() {
        return factory;
    }

    public ConnectionWrapper getDatabaseServiceAsWrapper() {
        return cw;
    }

    /**
     * Returns an indication whether this database driver will create a new
     * connection for every transaction and subsequently close it after commit
     * or abort.
     *
     * @return true if a permanent connection will be kept open
     * false if for every transaction a new connection is created
     */
    public boolean isPermanentConnection() {
        return permanentConnection;
    }

    /**
     * Sets whether this SQLFactoryDatabase driver will create permanent
     * connections or will create connections on demand on beginTransaction and
     * close them again after commit or abort.
     *
     * @param disableAutoReconnect set to true to enable permanent connections
     *
     * @throws IllegalStateException if called from within a running transaction
     * @throws SQLException if the connection cannot be created
     */
    public void setPermanentConnection(boolean disableAutoReconnect) throws IllegalStateException, SQLException {
        // Locks on the transaction object so the active check and the mode switch happen as one
        // step for code that synchronizes on the same object.
        synchronized (getTransaction()) {
            if (getTransaction().isActive()) {
                throw new IllegalStateException("must not be called from within a transaction");
            }
            if (permanentConnection == disableAutoReconnect) {
                return;
            }
            // Switching to permanent opens a fresh connection now, because in on-demand mode the
            // previous one was closed after the last commit or abort. Switching off closes the
            // current one, and the next begin opens a new one.
            if (disableAutoReconnect) {
                try {
                    cw.refreshConnection(factory.createInstance(new EventObject(this)));
                } catch (Exception ex) {
                    throw new SQLException(ex);
                }
            } else {
                getDatabaseService().close();
            }
            // The flag changes only after the connection change succeeded, so an exception leaves
            // the old mode in place.
            permanentConnection = disableAutoReconnect;
        }
    }

    @Override
    protected SQLTransaction createTransaction() throws SQLException {
        return new SQLTransaction(this) {

            @Override
            protected synchronized void doBegin() throws TransactionException {
                // Auto-commit is turned off on the new connection before super.doBegin runs. If
                // the factory or the wrapper fails, super.doBegin is never reached.
                if (!permanentConnection) {
                    try {
                        cw.refreshConnection(factory.createInstance(new EventObject(this)));
                        cw.setAutoCommit(false);
                    } catch (Exception ex) {
                        throw new TransactionException(ex);
                    }
                }
                super.doBegin();
            }

            @Override
            protected synchronized void doCommit() throws DatabaseException {
                // The commit runs first. If it throws, the connection is not closed.
                super.doCommit();
                if (!permanentConnection) {
                    try {
                        SQLFactoryDatabase.this.getDatabaseService().close();
                    } catch (SQLException ex) {
                        throw new DatabaseException(ex);
                    }
                }
            }

            @Override
            protected synchronized void doAbort() throws DatabaseException {
                // The abort runs first. If it throws, the connection is not closed.
                super.doAbort();
                if (!permanentConnection) {
                    try {
                        SQLFactoryDatabase.this.getDatabaseService().close();
                    } catch (SQLException ex) {
                        throw new DatabaseException(ex);
                    }
                }
            }

        };
    }
}

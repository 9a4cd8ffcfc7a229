package com.lanrerel.db;

import com.lanrerel.Debug;

import java.util.ArrayList;

/**
 * The most essential things for a transaction are implemented here. Notably the transaction listeners are managed and their
 * methods are called so that the sub-class has only to care about the real implementation of the transaction. In this
 * implementation transactions use only single databases (no cross-database access).
 */
public abstract class AbstractDBTransaction implements DBTransaction {

    private final ArrayList<TransactionListener> listeners = new ArrayList<TransactionListener>();
    /**
     * Hold a reference here since we are dealing with just one database.
     */
    protected Database<?> database;
    private boolean active;
    /**
     * Is true while the committed- or aborted-methods of the listeners are running. This flag prevents starting a new
     * transaction from within those listener methods.
     */
    private boolean transition;
    /**
     * Read-only flag for the next transaction; it is reset after commit or abort.
     */
    private boolean readOnly;

    public AbstractDBTransaction(Database<?> database) {
        this.database = database;
    }

    @Override
    public synchronized boolean addTransactionListener(TransactionListener listener) {
        return listeners.add(listener);
    }

    @Override
    public synchronized boolean removeTransactionListener(TransactionListener listener) {
        return listeners.remove(listener);
    }

    @Override
    public synchronized TransactionListener[] getTransactionListeners() {
        return listeners.toArray(new TransactionListener[listeners.size()]);
    }

    @Override
    public Database<?> getDatabase() {
        return database;
    }

    protected abstract void doBegin() throws TransactionException;

    protected abstract void doCommit() throws DatabaseException;

    protected abstract void doAbort() throws DatabaseException;

    /**
     * Begins the transaction and then calls {@link TransactionListener#transactionBegin(DBTransaction)} on all listeners in
     * the given order; exceptions thrown by listeners are logged.
     */
    @Override
    public final synchronized
            void begin() throws TransactionException {
        if (active) {
            throw
                    new TransactionException("transaction already active");
        }
        if (transition) {
            throw
                    new TransactionException(
                    "transaction is in transition mode (listener is running); wait until listeners are done");
        }
        doBegin();
        active = true;
        for (TransactionListener listener : getTransactionListeners()) {
            try {
                listener.transactionBegin(this);
            } catch (Exception ex) {
                Debug.logger.log(this, ex);
            }
        }
    }

    /**
     * Listener-methods are called the following way:
     * <ol>
     * <li>{@link TransactionListener#finishTransaction(DBTransaction)} is called on all listeners in the given order. If a
     * DatabaseException is thrown at this point <code>abort()</code> is called instead of committing.</li>
     * <li>{@link TransactionListener#prepareToCommit(DBTransaction)} is called on all listeners in the given order</li>
     * <li>{@link TransactionListener#transactionCommitted(DBTransaction)} is called on all listeners in the given order</li>
     * </ol>
     */
    @Override
    public final synchronized void commit() throws TransactionException, DatabaseException {
        if (!active) {
            throw new TransactionException("no active transaction");
        }
        try {
            for (TransactionListener listener : getTransactionListeners()) {
                listener.finishTransaction(this);
            }
        } catch (DatabaseException ex) {
            abort();
            throw ex;
        }
        // first signal preparation to commit
        for (TransactionListener listener : getTransactionListeners()) {
            try {
                listener.prepareToCommit(this);
            } catch (Exception ex) {
                Debug.logger.log(this, ex);
            }
        }
        doCommit();
        active = false;
        transition = true;
        for (TransactionListener listener : getTransactionListeners()) {
            try {
                listener.transactionCommitted(this);
            } catch (Exception ex) {
                Debug.logger.log(this, ex);
            }
        }
        transition = false;
        readOnly = false;
    }

    @Override
    public final synchronized void abort() throws TransactionException, DatabaseException {
        if (!active) {
            throw new TransactionException("no active transaction");
        }
        doAbort();
        active = false;
        transition = true;
        for (TransactionListener listener : getTransactionListeners()) {
            try {
                listener.transactionAborted(this);
            } catch (Exception ex) {
                Debug.logger.log(this, ex);
            }
        }
        transition = false;
        readOnly = false;
    }

    @Override
    public synchronized boolean isActive() {
        return active;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public synchronized void setNextToReadOnly(boolean flag) throws TransactionException, UnsupportedOperationException {
        if (isActive()) {
            throw
                    new TransactionException("setting read-only not allowed while transaction is active");
        }
        readOnly = flag;
    }

}

/*
 * Wraps another store and refuses every write call it overrides, so deletes, inserts and updates
 * never reach the wrapped store, while all other calls pass through the wrapped-store base class.
 * Delete, insert and update throw DBAccessDeniedWarning, while insertAsNew and a disabled
 * generateNewID throw UnsupportedOperationException instead.
 */
package com.lanrerel.db;

import com.lanrerel.util.Filter;

/**
 * Wraps the given store and disables all methods which would permanently change
 * the data in the underlying store.
 *
 * @param <T> the type of elements in the internal store
 */
public class ReadOnlyStore<T extends DBEntry> extends WrappedDBClassStore<T> {
    /**
     * Decides whether generateNewID may reach the wrapped store; it is only set in the
     * constructors, and the one-argument constructor sets it to false.
     */
    private boolean allowGenerateNewID;

    public ReadOnlyStore(DBClassStore<T> store) {
        this(store, false);
    }

    public ReadOnlyStore(DBClassStore<T> store, boolean allowGenerateNewID) {
        super(store);
        this.allowGenerateNewID = allowGenerateNewID;
    }

    @Override
    public boolean deleteEntry(Object id) throws DatabaseException {
        throw new DBAccessDeniedWarning("operation not allowed for this read-only store");
    }

    @Override
    public int deleteEntries(Filter<? super T> filter) throws DatabaseException {
        throw new DBAccessDeniedWarning("operation not allowed for this read-only store");
    }

    @Override
    public void insert(T entry) throws DatabaseException {
        throw new DBAccessDeniedWarning("operation not allowed for this read-only store");
    }

    @Override
    public Object generateNewID() throws DatabaseException, UnsupportedOperationException {
        if (allowGenerateNewID) {
            return super.generateNewID();
        } else {
            throw new UnsupportedOperationException("operation not allowed for this read-only store");
        }
    }

    /**
     * Refused even when ID generation is allowed, so a fresh ID can never be used to insert
     * through this store.
     */
    @Override
    public Object insertAsNew(T entry) throws DatabaseException, UnsupportedOperationException {
        throw new UnsupportedOperationException("operation not allowed for this read-only store");
    }

    @Override
    public void update(T entry) throws DatabaseException, IllegalArgumentException {
        throw new DBAccessDeniedWarning("operation not allowed for this read-only store");
    }
}

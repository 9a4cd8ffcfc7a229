package com.lanrerel.db;

import com.lanrerel.Warning;
import com.lanrerel.io.Data;
import com.lanrerel.util.Filter;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * A class store that contains a collection of objects and
 * which doesn't update the collection unless the changes
 * are part of a transaction.
 * 
 * 
 * <p>You can set whether the objects are stored directly or are serialized.
 * Additionally you can provide an initial data set.</p>
 * 
 */
public class CollectionClassStore<T extends DBEntry>
        implements DBClassStore<T>, Serializable {

    private static final long serialVersionUID = -7613254378345473769L;

    /**
     * Applies the deferred changes in two steps: finishTransaction builds a merged copy in temp,
     * transactionCommitted swaps it in, and an abort throws it away. committedData is never
     * changed in place by a transaction.
     */
    TransactionListener listener = new TransactionListener.Adapter() {
        @SuppressWarnings("unchecked")
        public void transactionAborted(DBTransaction tx) {
            synchronized (CollectionClassStore.this) {
                // An abort drops all pending changes and any prepared copy, leaving committedData
                // as it was before the transaction.
                updates.clear();
                deletes.clear();
                temp = null;
            }
        }

        // Builds the new state in a separate map, so committedData stays intact if anything fails
        // before the commit. If temp is already set, a second call returns without rebuilding it.
        public void finishTransaction(DBTransaction transaction)
                throws DatabaseException {
            // already processed
            if (temp != null)
                return;

            synchronized (CollectionClassStore.this) {
                // make copy
                temp = new Hashtable<Object, Object>();
                // The order is copy, then updates, then deletions. Deletions therefore win: an id
                // that was inserted and then deleted in the same transaction is absent after the
                // commit.
                temp.putAll(committedData);

                // process updates
                for (T entry : updates.values())
                    temp.put(entry.getID(), serialize ? serialize(entry) : entry);

                // process deletions
                for (Object d : deletes)
                    temp.remove(d);
            }
        }

        public void transactionCommitted(DBTransaction transaction) {
            synchronized (CollectionClassStore.this) {
                // if temp isn't set then there is no need to update
                if (temp == null)
                    return;

                // The whole map is replaced with one assignment, so readers see either the old
                // state or the new one, never a mix.
                committedData = temp;
                temp = null;
                updates.clear();
                deletes.clear();
            }
        }
    };

    // entries (or their serialized bytes) keyed by their IDs
    private Hashtable<Object, Object> committedData = new Hashtable<Object, Object>();

    // used during committing transaction
    private Hashtable<Object, Object> temp;

    // deferred updates and deletions while inside a transaction
    private final Hashtable<Object, T> updates = new Hashtable<Object, T>();
    /**
     * May hold ids that are only pending in updates, only committed, or both.
     */
    private final HashSet<Object> deletes = new HashSet<Object>();

    private Database<?> db;
    private Class<T> type;
    private final boolean serialize;
    private IDFactory idFactory;

    /**
     * Creates a new (empty) class store for the provided database.
     * 
     * @param db
     *            the reference to the database
     * @param type
     *            the class of the objects the class store should contain
     * @param serialize
     *            whether or not to serialize the entries in the store. The
     *            benefit is that a copy of the objects is returned which can be
     *            safely processed outside a transaction.
     * @throws NullPointerException
     *             if either db or type is null
     */
    public CollectionClassStore(Database<?> db, Class<T> type, boolean serialize) {
        // db is needed at once, because the listener is registered with its transaction before any
        // data is added.
        if ((db == null) || (type == null))
            throw new NullPointerException();

        this.db = db;
        this.type = type;
        this.serialize = serialize;
        // Without this registration the pending updates and deletes would never reach
        // committedData.
        db.getTransaction().addTransactionListener(listener);
    }

    /**
     * Creates a new class store using the provided data as the initial data set.
     * 
     * @param db
     *            the reference to the database
     * @param type
     *            the class of the objects the class store should contain
     * @param serialize
     *            whether or not to serialize the entries in the store
     * @param col
     *            the initial data set
     * @throws DatabaseException
     *             if the serialization of an entry failed
     */
    public CollectionClassStore(Database<?> db, Class<T> type,
            boolean serialize, Collection<T> col) throws DatabaseException {
        this(db, type, serialize);

        // Initial entries go straight into the committed data, without a transaction. When ids
        // repeat, the later entry replaces the earlier one. A null collection gives an empty
        // store.
        if (col != null)
            for (T t : col)
                committedData.put(t.getID(), serialize ? serialize(t) : t);
    }

    /**
     * Constructor that takes a variable length of objects as an initial data
     * set.
     * 
     * @param db
     *            the database reference
     * @param serialize
     *            whether or not to serialize the entries
     * @param type
     *            the class of the objects in the collection
     * @param entries
     *            the initial data set to seed the class store with
     * @throws DatabaseException
     *             if the serialization of an entry failed
     */
    public CollectionClassStore(Database<?> db, boolean serialize,
            Class<T> type, T... entries) throws DatabaseException {
        this(db, type, serialize);

        // A null varargs array is accepted and leaves the store empty.
        if (entries != null)
            for (T t : entries)
                committedData.put(t.getID(), serialize ? serialize(t) : t);
    }

    /**
     * Puts the specified entry directly into the committed data, replacing any
     * entry with the same id. This method is only allowed if the updates and
     * deletions are empty to defend against data corruption within a
     * transactional block.
     * 
     * <b>CAUTION: The use is not recommended because it uses the collection
     * directly and disregards any transactional boundaries. There are no
     * constraints for this method. USE AT OWN RISK!</b>
     * 
     * @param entry
     *            the entry to put into the collection
     * @throws DatabaseException
     *             if the serialization caused an exception
     * @throws IllegalStateException
     *             if used within a transactional block with pending changes
     */
    @Warning("this method works directly on the committed data and disregards any transactional boundaries")
    public synchronized void put(T entry) throws DatabaseException,
            IllegalStateException {
        // A non-null temp also blocks the window between finishTransaction and
        // transactionCommitted, when pending changes have already been merged into the copy.
        if (temp != null || !updates.isEmpty() || !deletes.isEmpty())
            throw new IllegalStateException();

        committedData.put(entry.getID(), serialize ? serialize(entry) : entry);
    }

    /**
     * Removes the specified entry from the collection without checking if the entry existed
     * before. This method is only allowed if the updates and deletions are empty to defend
     * against data corruption within a transactional block.
     * 
     * <b>CAUTION: The use is not recommended because it uses the collection
     * directly and disregards any transactional boundaries. There are no
     * constraints for this method. USE AT OWN RISK!</b>
     * 
     * @param entry
     *            the entry to delete
     * @throws IllegalStateException
     *             if used within a transactional block with deleted or inserted entries
     */
    @Warning("this method works directly on the committed data and disregards any transactional boundaries")
    public synchronized void remove(T entry) throws IllegalStateException {
        if (temp != null || !updates.isEmpty() || !deletes.isEmpty())
            throw new IllegalStateException();

        committedData.remove(entry.getID());
    }

    /**
     * Returns whether the objects in the collection are stored serialized.
     * 
     * @return whether the objects are serialized before storing and
     *         deserialized after retrieving
     */
    public boolean isSerialized() {
        return serialize;
    }

    public IDFactory getIdFactory() {
        return idFactory;
    }

    public synchronized void setIdFactory(IDFactory idFactory) {
        this.idFactory = idFactory;
    }

    @SuppressWarnings("unchecked")
    private byte[] serialize(Object obj) throws DatabaseException {
        try {
            return Data.serialize(obj);
        } catch (IOException ex) {
            throw new DatabaseException(ex);
        }
    }

    /**
     * ClassNotFoundException is rethrown as an AssertionError, so callers get an Error instead of
     * a DatabaseException.
     */
    private T deserialize(byte[] bytes) throws DatabaseException {
        try {
            return (T) Data.deserialize(bytes);
        } catch (IOException ex) {
            throw new DatabaseException(ex);
        } catch (ClassNotFoundException ex) {
            throw new AssertionError(ex);
        }
    }

    public void finalize() throws Throwable {
        db.getTransaction().removeTransactionListener(listener);
    }

    public Database<?> getDatabase() {
        return db;
    }

    public Class<T> getEntryClass() {
        return type;
    }

    /**
     * deletes is not consulted, so an id marked for deletion still reports true until the commit.
     */
    public synchronized boolean containsID(Object id) throws DatabaseException {
        if (updates.containsKey(id))
            return true;

        return committedData.containsKey(id);
    }

    @SuppressWarnings("unchecked")
    public synchronized boolean deleteEntry(Object id) throws DatabaseException {
        if (!containsID(id))
            return false;

        // Returns false if the id is already marked for deletion in this transaction.
        return deletes.add(id);
    }

    public synchronized int deleteEntries(Filter<? super T> filter)
            throws DatabaseException {
        // A null filter marks every known id without deserializing anything.
        if (filter == null) {
            int before = deletes.size();
            deletes.addAll(committedData.keySet());
            deletes.addAll(updates.keySet());
            return deletes.size() - before;
        }

        // process deferred changes within a transaction
        int count = 0;
        for (T entry : updates.values())
            if (filter.accept(entry) && deletes.add(entry.getID()))
                count++;

        // process committed data
        T entry;
        // With serialize set, every committed value is deserialized just so the filter can test
        // it.
        for (Map.Entry<?, ?> me : committedData.entrySet()) {
            // entries with a pending update were already tested above
            if (updates.containsKey(me.getKey()))
                continue;
            entry = serialize ? deserialize((byte[]) me.getValue()) : 
                                type.cast(me.getValue());
            if (filter.accept(entry) && deletes.add(me.getKey()))
                count++;
        }

        return count;
    }

    public synchronized Object generateNewID()
            throws DatabaseException, UnsupportedOperationException {
        // Generating ids is supported only after an IDFactory has been set.
        if (idFactory == null)
            throw new UnsupportedOperationException();

        return idFactory.generateNewID(type);
    }

    public synchronized void insert(T entry) throws DatabaseException {
        // The new entry stays pending in updates until the transaction commits.
        if (containsID(entry.getID()))
            throw new WrongDataException("entry already exists: " + entry);

        updates.put(entry.getID(), entry);
    }

    public synchronized Object insertAsNew(T entry) throws DatabaseException,
            UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public synchronized void update(T entry) throws DatabaseException {
        // A second update of the same id replaces the earlier pending object.
        if (!containsID(entry.getID()))
            throw new WrongDataException(
                    "entry doesn't exists in this store: " + entry);

        updates.put(entry.getID(), entry);
    }

    public synchronized DBEnumeration<T> fetch(Filter<? super T> filter)
            throws DatabaseException {
        // The transaction counter is captured here. Each enumeration step passes it to checkCount
        // and also rechecks that the transaction is active.
        final DBTransaction tx = db.getTransaction();
        final TransactionCounter tc = TransactionCounter.getTransactionCounter(tx);
        final int txc = tc.getCounter();
        if (!tx.isActive())
            throw new TransactionException("transaction not active");

        // These are live views of the maps. Pending entries come first, then committed ones that
        // were neither deleted nor superseded. Changing the store while enumerating breaks these
        // fail-fast iterators.
        final Iterator<T> u = updates.values().iterator();
        final Iterator<Object> c = committedData.values().iterator();

        AbstractDBEnumeration<T> e = new AbstractDBEnumeration<T>() {
            protected T getNextElement() throws Exception {
                if (!tx.isActive())
                    throw new TransactionException("transaction not active");
                tc.checkCount(txc);

                while (u.hasNext()) {
                    // skip a pending entry that was deleted during a transaction
                    T entry = u.next();
                    if (deletes.contains(entry.getID()))
                        continue;

                    return entry;
                }
                while (c.hasNext()) {
                    Object obj = c.next();
                    // Each committed value is deserialized again on every fetch, so callers get
                    // fresh copies when serialize is set.
                    T entry = serialize ? deserialize((byte[]) obj) : type
                            .cast(obj);

                    // skip entries that were deleted during a transaction
                    if (deletes.contains(entry.getID()))
                        continue;

                    // skip entries that where updated during a transaction
                    if (updates.containsKey(entry.getID()))
                        continue;

                    return entry;
                }
                return null;
            }
        };
        e.setPropagateException(true);
        e.setFilter(filter);
        return e;
    }

    public synchronized DBEnumeration<Stub<T>> fetchStubs(
            Filter<? super Stub<?>> filter) throws DatabaseException {
        // Stubs come from the same transactional view as fetch, and the stub filter is applied on
        // top of it.
        final DBEnumeration<T> ee = fetch(null);
        AbstractDBEnumeration<Stub<T>> e = new AbstractDBEnumeration<Stub<T>>() {
            protected Stub<T> getNextElement() throws Exception {
                if (ee.hasMoreElements())
                    return Stub.asStub(ee.nextElement());

                return null;
            }
        };
        e.setFilter(filter);
        return e;
    }

    @SuppressWarnings("unchecked")
    public synchronized T getEntry(Object id) throws DatabaseException {
        // A pending update takes precedence over the committed value. Deleted ids are still
        // returned until the commit.
        T entry = updates.get(id);
        if (entry != null)
            return entry;

        // When entries are not serialized, a missing id yields null, because Class.cast passes
        // null through.
        return serialize ? deserialize((byte[]) committedData.get(id)) : type
                .cast(committedData.get(id));
    }

    public synchronized Stub<T> getStub(Object id) throws DatabaseException {
        T entry = getEntry(id);
        if (entry == null)
            return null;

        return Stub.asStub(entry);
    }

    public synchronized int size(Filter<? super T> filter)
            throws DatabaseException {
        // Counting walks a full fetch, so it needs an active transaction and deserializes every
        // committed entry.
        DBEnumeration<T> e = fetch(filter);
        int count = 0;
        while (e.hasMoreElements()) {
            e.nextElement();
            count++;
        }

        return count;
    }

}

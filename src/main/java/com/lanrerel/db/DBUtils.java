/*
 * Static helpers that run work against a Database inside its single DBTransaction and read, write,
 * map, delete and list store entries and stubs. Every transactional helper locks the transaction
 * object and then calls runInTransaction or commitTask/commitCall, or begins and commits by hand.
 * Under runInTransaction, a helper begins the transaction only if it is not already active, and
 * only the call that began it commits or aborts it. This lets helpers nest: an outer commitTask or
 * runInTransaction owns the transaction, and inner store or delete calls simply join it. abort is
 * the shared cleanup step, and ensureActive checks the lock-plus-active precondition for code that
 * expects to run inside one of these wrappers.
 */
package com.lanrerel.db;

import com.lanrerel.Debug;
import com.lanrerel.ooffice.OfficeException;
import com.lanrerel.sql.ConnectionHelper;
import com.lanrerel.sql.MappingInfo;
import com.lanrerel.util.AbstractIterator;
import com.lanrerel.util.CancellationWarning;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Handler;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Monitor;
import com.lanrerel.util.OffsetFilter;
import com.lanrerel.util.PatternExtractor;
import com.lanrerel.util.Processor;
import com.lanrerel.util.Task;
import com.lanrerel.util.gui.AncestorAdapter;
import com.lanrerel.util.logging.Level;
import com.lanrerel.util.table.TableModelWrapper;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.event.AncestorEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public final class DBUtils {

    /**
     * No instances; every member is static.
     */
    private DBUtils() {
    }

    /**
     * The entry's own ID serves as the extracted pattern. Passed to mapEntries(store, pe, filter),
     * it yields a table that maps each ID to itself.
     */
    public static <T extends DBEntry> PatternExtractor<T, Object> getIDExtractor() {
        return new PatternExtractor<T, Object>() {

            public Object extractPattern(T entry) {
                return entry.getID();
            }
        };
    }

    /**
     * Builds a dynamic proxy that implements only transactionalInterface and forwards every call
     * to instance. Calls to methods declared directly by that interface run inside tx. Methods
     * declared elsewhere, such as Object's equals, hashCode and toString or methods inherited from
     * a superinterface, are forwarded with no transaction. The caller must pass an instance that
     * implements the interface, because the forwarded reflective calls need it.
     */
    public static <T> T wrapTransactional(final DBTransaction tx, final T instance, Class<T> transactionalInterface) {
        InvocationHandler handler = new InvocationHandler() {

            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // getDeclaringClass is compared by exact equality, so a method that the interface
                // inherits reports its superinterface here and takes the plain branch.
                if (method.getDeclaringClass().equals(transactionalInterface))
                    synchronized (tx) {
                        // flag records whether this call began the transaction. If tx is already
                        // active, the call joins it and leaves commit or abort to whoever began
                        // it.
                        boolean flag = !tx.isActive();
                        if (flag)
                            tx.begin();
                        try {
                            // Reflection wraps anything the target throws in
                            // InvocationTargetException. The catch below unwraps Exception causes,
                            // so callers see the original checked or runtime exception, as if
                            // there were no proxy.
                            Object value = method.invoke(instance, args);
                            if (flag)
                                tx.commit();
                            // Clearing flag after a successful commit keeps the finally block from
                            // aborting. If invoke or commit throws, flag is still true and the
                            // transaction is aborted.
                            flag = false;
                            return value;
                        } catch (InvocationTargetException ex) {
                            Throwable cause = ex.getCause();
                            if (cause instanceof Exception)
                                throw (Exception) cause;
                            throw ex;
                        } finally {
                            if (flag)
                                abort(tx);
                        }
                    }
                else
                    return method.invoke(instance, args);
            }
        };
        // The unchecked cast holds because the proxy's only interface is transactionalInterface,
        // which the caller binds to T.
        return (T) Proxy.newProxyInstance(instance.getClass().getClassLoader(), new Class[]{transactionalInterface},
                handler);
    }

    /**
     * Runs task with user set as the database's current user, then restores the previous user even
     * if the task throws. The swap happens under the lock on t, so other code that also locks t
     * does not see the borrowed user. No transaction is begun here; the wrapped task must start
     * one itself if it needs one.
     */
    public static <E extends Exception> Task<E> wrapWithUser(final Task<E> task, final DBTransaction t, final User user) {
        final Database<?> db = t.getDatabase();
        return new Task<E>() {

            public void runTask() throws E {
                synchronized (t) {
                    User current = db.getCurrentUser();
                    try {
                        db.setCurrentUser(user);
                        task.runTask();
                    } finally {
                        db.setCurrentUser(current);
                    }
                }
            }
        };
    }

    /**
     * The Callable form of wrapWithUser. It has the same lock, swap and restore sequence, and it
     * returns the call's result.
     */
    public static <T> Callable<T> wrapWithUser(final Callable<T> call, final DBTransaction t, final User user) {
        final Database<?> db = t.getDatabase();
        return new Callable<T>() {

            public T call() throws Exception {
                synchronized (t) {
                    User current = db.getCurrentUser();
                    try {
                        db.setCurrentUser(user);
                        return call.call();
                    } finally {
                        db.setCurrentUser(current);
                    }
                }
            }
        };
    }

    /**
     * Runs task in t. If t is inactive, this call begins it and ends it: with commit when
     * useCommitNotAbort is true, or with abort when it is false. The false case suits read-only
     * work that should leave nothing behind. If t is already active, the task joins it and this
     * method neither commits nor aborts, even on failure.
     */
    public static void runInTransaction(Task<? extends Exception> task, DBTransaction t, boolean useCommitNotAbort) throws DatabaseException {
        synchronized (t) {
            // Example: when called from inside commitTask, t is already active, so flag is false
            // and the outer commitTask decides the outcome.
            boolean flag = !t.isActive();
            if (flag)
                t.begin();
            try {
                task.runTask();
                if (flag)
                    if (useCommitNotAbort)
                        t.commit();
                    else
                        t.abort();
            } catch (Exception ex) {
                // The catch also covers a failing commit or abort. Since flag is still true there,
                // the transaction is rolled back through the tolerant abort helper.
                if (flag)
                    abort(t);
                if (ex instanceof RuntimeException)
                    throw (RuntimeException) ex;
                // Runtime exceptions and DatabaseException pass through unchanged. Any other
                // checked exception is wrapped in a new DatabaseException.
                throw ex instanceof DatabaseException ? (DatabaseException) ex : new DatabaseException(ex);
            }
        }
    }

    /**
     * The Callable form of runInTransaction. The begin, commit and abort rules are the same, and
     * the call's result is returned once the transaction has ended.
     */
    public static <T> T runInTransaction(Callable<T> call, DBTransaction t, boolean useCommitNotAbort) throws DatabaseException {
        T value = null;
        synchronized (t) {
            boolean flag = !t.isActive();
            if (flag)
                t.begin();
            try {
                value = call.call();
                if (flag)
                    if (useCommitNotAbort)
                        t.commit();
                    else
                        t.abort();
                // Once the transaction is finished, flag goes false so the finally block does not
                // abort a transaction that has already been committed or aborted. Any throw before
                // this point leaves flag true, and abort runs.
                flag = false;
                return value;
            } catch (RuntimeException ex) {
                throw ex;
            } catch (DatabaseException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new DatabaseException(ex);
            } finally {
                if (flag)
                    abort(t);
            }
        }
    }

    /**
     * Same as the four-argument form with no progress monitor.
     */
    public static <T extends DBEntry, E extends Exception> void updateAll(DBClassStore<T> store, Processor<T, E> handler, Filter<? super T> filter) throws DatabaseException {
        updateAll(store, handler, filter, null);
    }

    /**
     * Fetches every entry that passes filter, gives each to handler, and writes back whatever the
     * handler returns, all inside one transaction that is committed at the end. A null return from
     * process means the entry is left unchanged.
     */
    public static <T extends DBEntry, E extends Exception> void updateAll(final DBClassStore<T> store,
                                                                          final Processor<T, E> handler,
                                                                          final Filter<? super T> filter,
                                                                          final Monitor mon) throws DatabaseException, CancellationWarning {
        Task<Exception> task = new Task<Exception>() {

            public void runTask() throws Exception {
                DBEnumeration<T> e = store.fetch(filter);
                try {
                    while (e.hasMoreElements()) {
                        T entry = e.nextElement();
                        T updated = handler.process(entry);
                        // update is called on the returned object, which may be the same entry or
                        // a replacement built by the processor.
                        if (updated != null)
                            store.update(updated);
                        // The monitor advances after each entry. A disabled monitor stops the loop
                        // with CancellationWarning, which aborts the transaction because this call
                        // began it, or because the enclosing caller's own error handling does so.
                        if (mon != null) {
                            mon.increment();
                            mon.setMessage(entry.toString());
                            if (mon.disabled())
                                throw new CancellationWarning();
                        }
                    }
                    // done is reached only after the enumeration is exhausted, not on cancellation
                    // or error.
                    if (mon != null)
                        mon.done();
                } finally {
                    // The enumeration is closed on every path, including cancellation.
                    e.close();
                }
            }
        };
        DBUtils.runInTransaction(task, store.getDatabase().getTransaction(), true);
    }

    /**
     * Visits each entry that passes filter with handler, reporting progress on a monitor. A fresh
     * Monitor is used when none is given. useCommitNotAbort decides whether a transaction begun
     * here is committed or aborted at the end.
     */
    public static <T extends DBEntry> void handle(final DBClassStore<T> store,
                                                  final Handler<? super T, ?> handler,
                                                  final Filter<? super T> filter,
                                                  Monitor monitor,
                                                  boolean useCommitNotAbort) throws DatabaseException {
        final Monitor mon = (monitor == null) ? new Monitor() : monitor;
        Task<Exception> task = new Task<Exception>() {

            public void runTask() throws Exception {
                mon.setMin(0);
                // The range is the filtered count, so a complete run advances the monitor from 0
                // up to store.size(filter).
                mon.setMax(store.size(filter));
                DBEnumeration<T> e = store.fetch(filter);
                try {
                    while (e.hasMoreElements()) {
                        // Cancellation is checked before each entry is read, so an entry is never
                        // half-processed because of a cancel.
                        if (mon.disabled())
                            throw new CancellationWarning();
                        T entry = e.nextElement();
                        mon.setMessage(entry.toString());
                        // The task itself is handed to the handler as the first argument.
                        handler.handle(this, entry);
                        mon.increment();
                    }
                } finally {
                    e.close();
                }
            }
        };
        DBUtils.runInTransaction(task, store.getDatabase().getTransaction(), useCommitNotAbort);
        // done runs only when the transaction wrapper returns normally. An exception skips it.
        mon.done();
    }

    /**
     * Always calls begin on tx, with no check whether it is already active, and then commits. Any
     * failure aborts and is rethrown: runtime and database exceptions as they are, other
     * exceptions wrapped in DatabaseException. Helpers called inside the task see an active
     * transaction and join it.
     */
    public static void commitTask(Task<?> task, DBTransaction tx) throws DatabaseException {
        synchronized (tx) {
            try {
                tx.begin();
                task.runTask();
                tx.commit();
            } catch (RuntimeException ex) {
                abort(tx);
                throw ex;
            } catch (DatabaseException ex) {
                abort(tx);
                throw ex;
            } catch (Exception ex) {
                abort(tx);
                throw new DatabaseException(ex);
            }
        }
    }

    /**
     * The Callable form of commitTask. The value is returned only after the commit succeeds.
     */
    public static <T> T commitCall(Callable<T> call, DBTransaction tx) throws DatabaseException {
        synchronized (tx) {
            try {
                tx.begin();
                T value = call.call();
                tx.commit();
                return value;
            } catch (RuntimeException ex) {
                abort(tx);
                throw ex;
            } catch (DatabaseException ex) {
                abort(tx);
                throw ex;
            } catch (Exception ex) {
                abort(tx);
                throw new DatabaseException(ex);
            }
        }
    }

    /**
     * Ends tx without throwing. If tx is active, t.abort is called and true is returned, with a
     * failed abort only logged. If tx is inactive, there is no transaction to abort, so a database
     * service that is a JDBC Connection is rolled back instead and false is returned.
     */
    public static boolean abort(DBTransaction t) {
        synchronized (t) {
            if (!t.isActive()) {
                Object dbs = t.getDatabase().getDatabaseService();
                if (dbs instanceof Connection)
                    try {
                        ((Connection) dbs).rollback();
                    } catch (SQLException ignore) {
                        // A failing rollback is logged as a warning and swallowed, so cleanup
                        // paths in catch and finally blocks do not replace the original exception.
                        Debug.logger.log(DBUtils.class, Level.WARNING, "connection rollback failed during abort - ignorable", ignore);
                    }
                return false;
            }
            try {
                t.abort();
            } catch (DatabaseException ignore) {
                Debug.logger.log(DBUtils.class, Level.WARNING, "transaction abort failed with a problem", ignore);
            }
            return true;
        }
    }

    /**
     * A precondition check for code that expects to run inside one of the wrappers above: tx must
     * be active, and the current thread must hold tx's monitor. Being active without the lock
     * fails, because the wrappers take both together.
     */
    public static void ensureActive(DBTransaction tx) throws TransactionException {
        if (!tx.isActive())
            throw new TransactionException("transaction not active");
        if (!Thread.holdsLock(tx))
            throw new TransactionException("missing lock on transaction");
    }

    /**
     * Looks up the store for the entry's runtime class and commits the entry there. The caller
     * gets back the argument itself, not the value returned by the store-level commitEntry.
     */
    public static <T extends DBEntry> T commitEntry(Database<?> db, T entry) throws DatabaseException {
        commitEntry(unsaveStore(db.getStore(entry.getClass())), entry);
        return entry;
    }

    /**
     * Stores all remaining entries from it in one transaction owned by commitTask. Inside, store's
     * own runInTransaction sees the active transaction and joins it instead of committing
     * separately.
     */
    public static void commitEntries(final Database<?> db, final Iterator<? extends DBEntry> it) throws DatabaseException {
        Task<Exception> task = new Task<Exception>() {

            public void runTask() throws Exception {
                DBUtils.store(db, it);
            }
        };
        DBUtils.commitTask(task, db.getTransaction());
    }

    /**
     * A class with no registered store counts as not existing, rather than as an error.
     */
    public static boolean exists(Database<?> db, DBReference ref) throws DatabaseException {
        DBClassStore<?> store = db.getStore(ref.getReferenceClass());
        if (store == null)
            return false;
        return store.containsID(ref.getReferenceID());
    }

    /**
     * Null references, empty references (as judged by DefaultDBReference.isEmpty), and classes
     * without a store all yield null.
     */
    public static DBEntry get(Database<?> db, DBReference ref) throws DatabaseException {
        if (ref == null || DefaultDBReference.isEmpty(ref))
            return null;
        DBClassStore<?> store = db.getStore(ref.getReferenceClass());
        if (store == null)
            return null;
        return store.getEntry(ref.getReferenceID());
    }

    /**
     * Only the reference class is checked here, not the ID. A null ID is passed on to
     * store.getStub.
     */
    public static Stub<?> loadStub(Database<?> db, DBReference ref) throws DatabaseException {
        if (ref == null || ref.getReferenceClass() == null)
            return null;
        DBClassStore<?> store = db.getStore(ref.getReferenceClass());
        if (store == null)
            return null;
        return store.getStub(ref.getReferenceID());
    }

    /**
     * Asks every available class store whether it holds id and collects the matching classes. An
     * empty set means no store contains it. No transaction is begun here.
     */
    public static Set<Class<? extends DBEntry>> findStoresWithID(Database<?> db, Object id) throws DatabaseException {
        HashSet<Class<? extends DBEntry>> set = new HashSet<Class<? extends DBEntry>>();
        for (Class<? extends DBEntry> type : db.getAvailableClassStores()) {
            DBClassStore<? extends DBEntry> store = db.getStore(type);
            if (store.containsID(id))
                set.add(type);
        }
        return set;
    }

    /**
     * Saves one entry in a transaction of its own. It throws TransactionException if the store's
     * transaction is already active, so it cannot be nested inside the wrappers. An ID that is not
     * Serializable, which includes a null ID since instanceof fails on null, is treated as new.
     * The store assigns the ID, and the freshly read entry is returned in place of the argument.
     * Otherwise the entry is updated if its ID exists and inserted if it does not, and the
     * argument is returned.
     */
    public static <T extends DBEntry> T commitEntry(DBClassStore<T> store, T entry) throws DatabaseException {
        DBTransaction tx = store.getDatabase().getTransaction();
        synchronized (tx) {
            if (tx.isActive())
                throw new TransactionException("transaction must not already be active");
            try {
                tx.begin();
                if (!(entry.getID() instanceof Serializable)) {
                    Object id = store.insertAsNew(entry);
                    tx.commit();
                    // getEntry is called after the commit, so it reads the stored state under the
                    // ID that insertAsNew produced.
                    return store.getEntry(id);
                }
                if (store.containsID(entry.getID()))
                    store.update(entry);
                else
                    store.insert(entry);
                tx.commit();
                return entry;
            } catch (DatabaseException ex) {
                DBUtils.abort(tx);
                throw ex;
            } catch (RuntimeException ex) {
                DBUtils.abort(tx);
                throw ex;
            }
        }
    }

    /**
     * Inserts in a transaction of its own and refuses an already active one. On a
     * DatabaseException it aborts and rethrows. There is no existence check, so an existing ID
     * goes straight to store.insert.
     */
    public static <T extends DBEntry> T insertEntry(DBClassStore<T> store, T entry) throws DatabaseException {
        DBTransaction tx = store.getDatabase().getTransaction();
        synchronized (tx) {
            if (tx.isActive())
                throw new TransactionException("transaction must not already be active");
            try {
                tx.begin();
                store.insert(entry);
                tx.commit();
            } catch (DatabaseException ex) {
                DBUtils.abort(tx);
                throw ex;
            }
        }
        return entry;
    }

    /**
     * Updates in a transaction of its own and refuses an already active one. The rules mirror
     * insertEntry.
     */
    public static <T extends DBEntry> T updateEntry(DBClassStore<T> store, T entry) throws DatabaseException {
        DBTransaction tx = store.getDatabase().getTransaction();
        synchronized (tx) {
            if (tx.isActive())
                throw new TransactionException("transaction must not already be active");
            try {
                tx.begin();
                store.update(entry);
                tx.commit();
            } catch (DatabaseException ex) {
                DBUtils.abort(tx);
                throw ex;
            }
        }
        return entry;
    }

    /**
     * True only when the reference has both an ID and a class, the entry is non-null, the class
     * equals the entry's runtime class exactly, and the IDs are equal. A reference to a superclass
     * does not match an entry of a subclass even when the IDs agree.
     */
    public static boolean referenceRefersToEntry(DBReference ref, DBEntry entry) {
        if (ref.getReferenceID() == null)
            return false;
        if (ref.getReferenceClass() == null)
            return false;
        if (entry == null)
            return false;
        if (!ref.getReferenceClass().equals(entry.getClass()))
            return false;
        if (!ref.getReferenceID().equals(entry.getID()))
            return false;
        return true;
    }

    /**
     * Erasure makes this cast unchecked at runtime, so putting an entry of the wrong type into the
     * result fails only later, inside the store.
     */
    @SuppressWarnings("unchecked")
    public static DBClassStore<DBEntry> unsaveStore(DBClassStore<?> store) {
        return (DBClassStore<DBEntry>) store;
    }

    /**
     * Reads at most one stub through listStubs with a limit of 1. It returns null when nothing
     * matches.
     */
    public static <T extends DBEntry> Stub<T> getFirstStub(DBClassStore<T> store, Filter<? super Stub<?>> filter) throws DatabaseException {
        ArrayList<Stub<T>> list = listStubs(store, filter, 1);
        if (list.isEmpty())
            return null;
        return list.get(0);
    }

    /**
     * A limit of 0 here means no limit: every matching stub is listed.
     */
    public static <T extends DBEntry> ArrayList<Stub<T>> listStubs(DBClassStore<T> store, Filter<? super Stub<?>> filter) throws DatabaseException {
        return listStubs(store, filter, 0);
    }

    /**
     * Collects stubs that pass filter, up to maxEntries, where zero or a negative value means all.
     * The transaction is aborted at the end if this call began it, so the read leaves no changes
     * behind.
     */
    public static <T extends DBEntry> ArrayList<Stub<T>> listStubs(final DBClassStore<T> store, final Filter<? super Stub<?>> filter, final int maxEntries) throws DatabaseException {
        Callable<ArrayList<Stub<T>>> call = new Callable<ArrayList<Stub<T>>>() {

            @Override
            public ArrayList<Stub<T>> call() throws IOException {
                ArrayList<Stub<T>> list = null;
                // Without a filter, the total store size is known in advance and is used as the
                // initial capacity.
                if (filter == null)
                    list = new ArrayList<Stub<T>>(store.size(null));
                else
                    list = new ArrayList<Stub<T>>();
                DBEnumeration<Stub<T>> e = store.fetchStubs(filter);
                int count = 0;
                try {
                    // count++ runs only when maxEntries is positive. Example with maxEntries 2:
                    // the checks 0<2 and 1<2 pass, then 2<2 fails, so exactly two stubs are added.
                    while ((e.hasMoreElements()) && ((maxEntries <= 0) || (count++ < maxEntries)))
                        list.add(e.nextElement());
                } finally {
                    e.close();
                }
                return list;
            }
        };
        return runInTransaction(call, store.getDatabase().getTransaction(), false);
    }

    /**
     * Picks a uniformly random index below the filtered count and fetches one entry at that offset
     * in a transaction that is aborted afterwards. It returns null when the enumeration yields
     * nothing.
     */
    public static <T extends DBEntry> T getRandomEntry(final DBClassStore<T> store, final Filter<? super T> filter) throws DatabaseException {
        Callable<T> call = new Callable<T>() {

            @Override
            public T call() throws Exception {
                // Example: with store.size(filter) 10 and Math.random() returning 0.37, r is (int)
                // 3.7 = 3. With a size of 0, r is 0.
                int r = (int) (Math.random() * store.size(filter));
                // The random index and a count of 1 are passed to OffsetFilter, which also wraps
                // the caller's filter.
                OffsetFilter<T> offsetFilter = new OffsetFilter<T>(r, 1, filter);
                DBEnumeration<T> e = store.fetch(offsetFilter);
                try {
                    return e.hasMoreElements() ? e.nextElement() : null;
                } finally {
                    e.close();
                }
            }
        };
        return runInTransaction(call, store.getDatabase().getTransaction(), false);
    }

    /**
     * Like getRandomEntry but over all stubs of the store, with no caller filter.
     */
    public static <T extends DBEntry> Stub<T> getRandomStub(final DBClassStore<T> store) throws DatabaseException {
        Callable<Stub<T>> call = new Callable<Stub<T>>() {

            @Override
            public Stub<T> call() throws Exception {
                int r = (int) (Math.random() * store.size(null));
                OffsetFilter<Stub<?>> offsetFilter = new OffsetFilter<Stub<?>>(r, 1, null);
                DBEnumeration<Stub<T>> e = store.fetchStubs(offsetFilter);
                try {
                    return e.hasMoreElements() ? e.nextElement() : null;
                } finally {
                    e.close();
                }
            }
        };
        return runInTransaction(call, store.getDatabase().getTransaction(), false);
    }

    /**
     * Reads at most one entry through listEntries with a limit of 1. It returns null when there is
     * no match.
     */
    public static <T extends DBEntry> T getFirstEntry(DBClassStore<T> store, Filter<? super T> filter) throws DatabaseException {
        ArrayList<T> list = listEntries(store, filter, 1);
        if (list == null || list.isEmpty())
            return null;
        return list.get(0);
    }

    /**
     * No transaction is begun here, and this method does not close the fetched enumeration. That
     * is left to the iterator built over it.
     */
    public static <T extends DBEntry> Iterable<T> iterate(DBClassStore<T> store, Filter<? super T> filter) throws DatabaseException {
        return AbstractIterator.asIterable(AbstractIterator.iterate(store.fetch(filter)));
    }

    /**
     * -1 selects the unlimited listing.
     */
    public static <T extends DBEntry> ArrayList<T> listEntries(DBClassStore<T> store, Filter<? super T> filter) throws DatabaseException {
        return listEntries(store, filter, -1);
    }

    /**
     * Lists entries that pass filter, up to maxEntries. Unlike listStubs, 0 returns an empty list
     * immediately, with no fetch and no transaction, and only negative values mean unlimited. The
     * read transaction is aborted afterwards if this call began it.
     */
    public static <T extends DBEntry> ArrayList<T> listEntries(final DBClassStore<T> store,
                                                               final Filter<? super T> filter,
                                                               final int maxEntries) throws DatabaseException {
        if (maxEntries == 0)
            return new ArrayList<T>();
        Callable<ArrayList<T>> call = new Callable<ArrayList<T>>() {

            @Override
            public ArrayList<T> call() throws IOException {
                ArrayList<T> list = null;
                // The initial capacity is a sizing hint: the limit when one is given, 256 for an
                // unfiltered read, and the default otherwise.
                if (maxEntries > 0)
                    list = new ArrayList<T>(maxEntries);
                else if (filter == null)
                    list = new ArrayList<T>(256);
                else
                    list = new ArrayList<T>();
                DBEnumeration<T> e = store.fetch(filter);
                try {
                    int count = 0;
                    // The same counting as listStubs. With maxEntries 1, only the first element is
                    // added.
                    while ((e.hasMoreElements()) && (maxEntries <= 0 || count++ < maxEntries))
                        list.add(e.nextElement());
                } finally {
                    e.close();
                }
                return list;
            }
        };
        return runInTransaction(call, store.getDatabase().getTransaction(), false);
    }

    /* ************************************
    * Storage functions to high level
    * ************************************/
    public static void store(Database<?> db, DBEntry... entries) throws DatabaseException {
        // Adapts the varargs array to an iterator and stores every entry in one transaction.
        DBUtils.store(db, AbstractIterator.iterate(entries));
    }

    @SuppressWarnings("unchecked")
    public static void store(final Database<?> db, final Iterator<? extends DBEntry> i) throws DatabaseException {
        Task<Exception> task = new Task<Exception>() {

            public void runTask() throws Exception {
                while (i.hasNext()) {
                    DBEntry entry = i.next();
                    DBClassStore<?> store = db.getStore(entry.getClass());
                    if (store == null)
                        throw new IllegalArgumentException("No store for " + entry.getClass());
                    // The nested store call finds the transaction already active and joins it, so
                    // entries are not committed one by one.
                    DBUtils.store((DBClassStore<DBEntry>) store, entry);
                }
            }
        };
        runInTransaction(task, db.getTransaction(), true);
    }

    public static <T extends DBEntry> void store(final DBClassStore<T> store, T entry) throws DatabaseException {
        // A single entry goes through the same upsert path as a collection.
        DBUtils.store(store, Collections.singletonList(entry));
    }

    public static <T extends DBEntry> void store(final DBClassStore<T> store,
                                                 Collection<T> entries) throws DatabaseException {
        DBUtils.store(store, entries.iterator());
    }

    /**
     * Upserts each entry: update if the store already has its ID, insert otherwise. A null or
     * empty iterator returns at once, without touching the transaction. The batch is committed
     * only if this call began the transaction.
     */
    public static <T extends DBEntry> void store(final DBClassStore<T> store,
                                                 final Iterator<T> entries) throws DatabaseException {
        if (entries == null || !entries.hasNext())
            return;
        Task<DatabaseException> t = new Task<DatabaseException>() {

            @Override
            public void runTask() throws DatabaseException {
                while (entries.hasNext()) {
                    T entry = entries.next();
                    if (store.containsID(entry.getID()))
                        store.update(entry);
                    else
                        store.insert(entry);
                }
            }
        };
        DBUtils.runInTransaction(t, store.getDatabase().getTransaction(), true);
    }

    /**
     * Deletes each referenced entry from the store for its class and returns how many deletions
     * the stores reported as successful. A null list returns 0 without starting a transaction. The
     * deletions are committed together.
     */
    public static <T extends DBEntry> int delete(final Database<?> db,
                                                 final Iterable<? extends DBReference> list) throws DatabaseException {
        if (list == null)
            return 0;
        Callable<Integer> c = new Callable<Integer>() {

            @Override
            public Integer call() throws DatabaseException {
                int count = 0;
                for (DBReference ref : list) {
                    DBClassStore<? extends DBEntry> store = db.getStore(ref.getReferenceClass());
                    // IDs that the store does not delete, for example ones already absent, are not
                    // counted.
                    if (store.deleteEntry(ref.getReferenceID()))
                        count++;
                }
                return count;
            }
        };
        return DBUtils.runInTransaction(c, db.getTransaction(), true);
    }

    /**
     * Deletes the given entries by ID from one store, committed together. The result counts only
     * the deletions the store reported as successful.
     */
    public static <T extends DBEntry> int delete(final DBClassStore<T> store,
                                                 final Iterable<T> entries) throws DatabaseException {
        Callable<Integer> c = new Callable<Integer>() {

            @Override
            public Integer call() throws DatabaseException {
                int count = 0;
                for (T entry : entries) {
                    if (store.deleteEntry(entry.getID()))
                        count++;
                }
                return count;
            }
        };
        return DBUtils.runInTransaction(c, store.getDatabase().getTransaction(), true);
    }

    /**
     * Fetches entries that pass filter and deletes them one at a time while the enumeration is
     * still open. All the deletions are committed together, and the number of deletions reported
     * as successful is returned.
     */
    public static <T extends DBEntry> int deleteIndividually(final DBClassStore<T> store,
                                                             final Filter<? super T> filter) throws DatabaseException {
        Callable<Integer> c = new Callable<Integer>() {

            @Override
            public Integer call() throws IOException {
                int count = 0;
                DBEnumeration<T> e = store.fetch(filter);
                try {
                    while (e.hasMoreElements())
                        if (store.deleteEntry(e.nextElement().getID()))
                            count++;
                } finally {
                    e.close();
                }
                return count;
            }
        };
        return DBUtils.runInTransaction(c, store.getDatabase().getTransaction(), true);
    }

    /**
     * Duplicate IDs collapse into one element.
     */
    public static HashSet<Object> getIDSet(final Collection<? extends DBReference> col) {
        HashSet<Object> set = new HashSet<Object>();
        for (DBReference ref : col)
            set.add(ref.getReferenceID());
        return set;
    }

    /**
     * Maps each stub's ID to the stub inside a read transaction that is aborted afterwards. A
     * later stub with the same ID replaces an earlier one. Hashtable rejects null keys, so a stub
     * with a null ID throws NullPointerException.
     */
    public static <T extends DBEntry> Hashtable<Object, Stub<T>> mapStubs(final DBClassStore<T> store,
                                                                          final Filter<? super Stub<?>> filter) throws DatabaseException {
        Callable<Hashtable<Object, Stub<T>>> call = new Callable<Hashtable<Object, Stub<T>>>() {

            @Override
            public Hashtable<Object, Stub<T>> call() throws IOException {
                Hashtable<Object, Stub<T>> map = new Hashtable<Object, Stub<T>>();
                DBEnumeration<Stub<T>> e = store.fetchStubs(filter);
                try {
                    while (e.hasMoreElements()) {
                        Stub<T> s = e.nextElement();
                        map.put(s.getID(), s);
                    }
                } finally {
                    e.close();
                }
                return map;
            }
        };
        return DBUtils.runInTransaction(call, store.getDatabase().getTransaction(), false);
    }

    /**
     * Maps each entry's ID to the entry. It follows the same read-and-abort transaction,
     * replacement and null rules as mapStubs.
     */
    public static <T extends DBEntry> Hashtable<Object, T> mapEntries(final DBClassStore<T> store,
                                                                      final Filter<? super T> filter) throws DatabaseException {
        Callable<Hashtable<Object, T>> call = new Callable<Hashtable<Object, T>>() {

            @Override
            public Hashtable<Object, T> call() throws IOException {
                Hashtable<Object, T> map = new Hashtable<Object, T>();
                DBEnumeration<T> e = store.fetch(filter);
                try {
                    while (e.hasMoreElements()) {
                        T s = e.nextElement();
                        map.put(s.getID(), s);
                    }
                } finally {
                    e.close();
                }
                return map;
            }
        };
        return DBUtils.runInTransaction(call, store.getDatabase().getTransaction(), false);
    }

    /**
     * Maps each entry's ID to the value pe extracts from it. Hashtable rejects a null value as
     * well as a null key, so an extractor that returns null throws NullPointerException.
     */
    public static <T extends DBEntry, P> Hashtable<Object, P> mapEntries(final DBClassStore<T> store,
                                                                         final PatternExtractor<? super T, P> pe,
                                                                         final Filter<? super T> filter) throws DatabaseException {
        Callable<Hashtable<Object, P>> call = new Callable<Hashtable<Object, P>>() {

            @Override
            public Hashtable<Object, P> call() throws IOException {
                Hashtable<Object, P> map = new Hashtable<Object, P>();
                DBEnumeration<T> e = store.fetch(filter);
                try {
                    while (e.hasMoreElements()) {
                        T s = e.nextElement();
                        map.put(s.getID(), pe.extractPattern(s));
                    }
                } finally {
                    e.close();
                }
                return map;
            }
        };
        return DBUtils.runInTransaction(call, store.getDatabase().getTransaction(), false);
    }

    /**
     * The in-memory form: no store and no transaction. A null filter accepts every entry, and a
     * repeated ID keeps the last one.
     */
    public static <T extends DBEntry> Hashtable<Object, T> mapEntries(Collection<T> entries, Filter<? super T> filter) {
        Hashtable<Object, T> map = new Hashtable<Object, T>();
        for (T entry : entries) {
            if (filter != null)
                if (!filter.accept(entry))
                    continue;
            map.put(entry.getID(), entry);
        }
        return map;
    }

    /**
     * The in-memory form for stubs, with the same null-filter and duplicate rules.
     */
    public static <T extends DBEntry> Hashtable<Object, Stub<T>> mapStubs(Collection<Stub<T>> stubs,
                                                                          final Filter<? super Stub<T>> filter) {
        Hashtable<Object, Stub<T>> map = new Hashtable<Object, Stub<T>>();
        for (Stub<T> stub : stubs) {
            if (filter != null)
                if (!filter.accept(stub))
                    continue;
            map.put(stub.getID(), stub);
        }
        return map;
    }

    /**
     * Ties a change monitor to the component's presence in a displayed hierarchy. It registers the
     * database and listener when the component gains an ancestor and removes all of them when it
     * loses it, so this repeats each time the component is shown again. The returned monitor
     * belongs to the caller for inspection. Its registrations are driven by these events.
     */
    public static DatabaseChangeMonitor listenWhileVisible(JComponent c, final Database<?> db,
                                                           final DatabaseChangeListener listener) {
        final DatabaseChangeMonitor dbmon = new DatabaseChangeMonitor();
        c.addAncestorListener(new AncestorAdapter() {

            @Override
            public void ancestorAdded(AncestorEvent event) {
                // Registration changes happen under the transaction lock, so they do not
                // interleave with work running inside the wrappers.
                synchronized (db.getTransaction()) {
                    dbmon.addDatabase(db);
                    dbmon.addListener(listener);
                }
            }

            @Override
            public void ancestorRemoved(AncestorEvent ev) {
                synchronized (db.getTransaction()) {
                    // Everything is cleared, not just the listener added above, including anything
                    // the caller added to the returned monitor by other means.
                    dbmon.removeAllListeners();
                    dbmon.removeAllDatabases();
                }
            }
        });
        return dbmon;
    }

    /**
     * A null reference or a reference without an ID is returned unchanged. A non-empty or null
     * reference string also leaves the reference as it is.
     */
    public static DBReference ensureReferenceString(Database<?> db, DBReference ref) throws DatabaseException {
        if (ref == null)
            return ref;
        if (ref.getReferenceID() == null)
            return ref;
        // an empty reference string is replaced by the stub loaded from the store
        if (ref.getReferenceString() != null && ref.getReferenceString().length() <= 0)
            return db.getStore(ref.getReferenceClass()).getStub(ref.getReferenceID());
        return ref;
    }

    /**
     * Same as the two-argument form with a fresh, unobserved monitor.
     */
    public static TableModel createMappingInfoModel(final Database<?> db) throws DatabaseException, OfficeException {
        return createMappingInfoModel(db, null);
    }

    /**
     * Builds a read-only table with one row per available class store. The row holds the entry
     * count, package, simple class name, and, when the store offers MappingInfo, its table, ID
     * column, ID type, display column and query. Cancelling through the monitor aborts with
     * CancellationWarning before or after any row.
     */
    public static TableModel createMappingInfoModel(final Database<?> db,
                                                    final  Monitor mon) throws DatabaseException, OfficeException {
        final Monitor monitor = (mon == null) ? new Monitor() : mon;
        monitor.setMessage("creating mapping info model ..");
        final Collection<Class<? extends DBEntry>> stores = db.getAvailableClassStores();
        monitor.setMin(0);
        // The range is sized from the number of stores, while the loop advances the monitor once
        // per store and then calls done.
        monitor.setMax(stores.size() * 2 + 1);
        final DefaultTableModel model = new DefaultTableModel();
        model.addColumn("size");
        model.addColumn("package");
        model.addColumn("className");
        model.addColumn("table");
        model.addColumn("idColumn");
        model.addColumn("idType");
        model.addColumn("displayColumn");
        model.addColumn("query");
        for (Class<? extends DBEntry> type : stores) {
            monitor.setMessage(type.getName());
            DBClassStore<? extends DBEntry> store = db.getStore(type);
            if (monitor.disabled())
                throw new CancellationWarning();
            ArrayList<Object> data = new ArrayList<Object>();
            // This size call, unlike the list helpers, is not wrapped in a transaction here.
            data.add(store.size(null));
            // A store that does not offer MappingInfo yields null, and its row gets five empty
            // cells, so every row has the eight columns added above.
            MappingInfo mi = db.queryStoreForInterface(type, MappingInfo.class);
            data.add(type.getPackage().getName());
            data.add(Misc.getSimpleTypeName(type));
            if (mi != null) {
                data.add(mi.getTableName());
                data.add(mi.getIDColumn());
                // The ID type cell takes the form typeName(columnSize), built from the ID column's
                // SQL type name and its size.
                StringBuilder sb = new StringBuilder(ConnectionHelper.getTypeNameFor(mi.getSQLTypeforColumn(mi.getIDColumn())));
                sb.append("(");
                sb.append(mi.getColumnSize(mi.getIDColumn()));
                sb.append(")");
                data.add(sb.toString());
                data.add(mi.getDisplayColumn());
                data.add(mi.getTableQuery());
            }
            else
                for(int i=0; i<5; i++)
                    data.add(null);
            monitor.increment();
            model.addRow(data.toArray());
            if (monitor.disabled())
                throw new CancellationWarning();
        }
        monitor.done();
        // The wrapper exposes the model read-only and declares column types, so sorting and
        // rendering can treat the size column as a number.
        TableModelWrapper wrapper = new TableModelWrapper(model);
        wrapper.setReadOnly(true);
        wrapper.setColumnClass(0, Integer.class);
        // Columns 1 to 7 are the seven text columns that follow size.
        for (int i = 1; i < 8; i++)
            wrapper.setColumnClass(i, String.class);
        return wrapper;
    }
}

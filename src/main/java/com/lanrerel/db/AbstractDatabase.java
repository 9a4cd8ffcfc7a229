/*
 * Keeps a table of class stores keyed by entry class, each wrapped in a DBClassStoreWrapper that
 * carries this database's automated-transaction and ensure-transaction flags. Reading and writing
 * methods look up the wrapper for a class and run their work as a Callable or Task through
 * DBUtils.runInTransaction with getTransaction(); fetching methods pass false, while store,
 * contains and delete pass true. Changes to configuration (stores, flags, user, controller,
 * listeners) lock on the object from getTransaction(), and changes to stores or the user are
 * announced to DBConfigListeners. As a LoginListener it follows the login store's current user,
 * and as a QueryMechanism it hands out interfaces found inside registered stores, wrapped in
 * proxies. close and finalize both end in clearAllData.
 */
package com.lanrerel.db;

import com.lanrerel.Debug;
import com.lanrerel.Warning;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Misc;
import com.lanrerel.util.QueryMechanism;
import com.lanrerel.util.Task;
import com.lanrerel.util.Wrapped;
import com.lanrerel.util.logging.LogWriter;
import com.lanrerel.util.logging.Logger;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * <p>
 * Abstract implementation for the {@link Database} interface. Entry transactions are only
 * ensured and performed if specific entries are asked for the stored. Fetching operations
 * are performed during the call-time of the fetching method and does not wait until the
 * return object is really used.
 * </p>
 * <p>
 * Note that fetching results in a lack of up-to-dateness: if the same object is fetched
 * twice, there may be two different instances. Both instances stem from the same data
 * stored by a {@code DBClassStore} but both instances can be different because
 * modifications to one of the instances are only made when this entry is stored back to
 * the {@link DBClassStore}.
 * </p>
 */
public abstract class AbstractDatabase<S> implements Database<S>, LoginListener, QueryMechanism {
    /**
     * Starts with no writers; a constructor adds at most one, and clearAllData removes all of
     * them.
     */
    private final Logger logger = new Logger();
    private DBAccessController controller;
    /**
     * May be null; checkAccessRight then denies every right, and login and logout events replace
     * this value.
     */
    private User user;
    private final S databaseService;
    private final Set<DBStoreListener> listeners = new HashSet<>();
    private final Set<DBConfigListener> clisteners = new HashSet<>();
    /**
     * Values are the wrappers that getStore hands out; getOriginalClassStore reaches the store
     * inside them. Hashtable makes single get and put calls synchronized, but changes that must
     * also update flags or fire events additionally lock on the transaction.
     */
    private final Hashtable<Class<? extends DBEntry>, DBClassStoreWrapper<? extends DBEntry>> map = new Hashtable<>();
    /**
     * Copied into each new wrapper by putClassStore and pushed into all existing wrappers by
     * setAutomatedTransactions.
     */
    private boolean automatedTransactions;
    /**
     * No constructor sets this, so it starts false; like automatedTransactions it is copied into
     * new wrappers and pushed to existing ones.
     */
    private boolean ensureTransactions;

    public AbstractDatabase(S databaseService) {
        // The shorter constructors chain down with null user, controller and log writer, and
        // automated transactions off.
        this(databaseService, null);
    }

    public AbstractDatabase(S databaseService, User user) {
        this(databaseService, user, null);
    }

    public AbstractDatabase(S databaseService, User user, LogWriter logWriter) {
        this(databaseService, user, null, logWriter);
    }

    public AbstractDatabase(S databaseService, User user, DBAccessController controller, LogWriter logWriter) {
        this(databaseService, user, controller, logWriter, false);
    }

    /**
     * Constructor.
     * 
     * @param databaseService the database service which is associated to this database
     * @param user the current user
     * @param controller the access controller
     * @param logWriter an optional log writer
     * @param automatedTransactions whether transactions should be started and ended automatically
     * @throws NullPointerException if databaseService is null
     */
    public AbstractDatabase(S databaseService, User user, DBAccessController controller, LogWriter logWriter,
            boolean automatedTransactions) {
        // Checked explicitly because getDatabaseService is final and returns this field without
        // checks.
        if(databaseService == null)
            throw new NullPointerException("databaseService must not be null");
        this.databaseService = databaseService;
        this.user = user;
        this.controller = controller;
        if(logWriter != null)
            logger.addWriter(logWriter);
        this.automatedTransactions = automatedTransactions;
    }

    /**
     * Clears the log writers, access controller, current user, registered class stores,
     * listeners and transaction listeners held by this instance.
     */
    protected void clearAllData() {
        // The transaction is taken once so the same object supplies both the lock and the
        // transaction listeners removed below.
        final DBTransaction tx = getTransaction();
        synchronized(getTransaction()) {
            logger.removeAllWriters();
            setAccessController(null);
            setCurrentUser(null);
            // Recorded before clearing so config listeners hear of a store change only when stores
            // were actually registered; an empty table fires nothing.
            boolean flag = !map.isEmpty();
            map.clear();
            if(flag)
                fireStoreChanges();
            listeners.clear();
            clisteners.clear();
            // Removes each listener the transaction reports, so the transaction keeps no callbacks
            // into this cleared database.
            for(TransactionListener tl : tx.getTransactionListeners())
                tx.removeTransactionListener(tl);
        }
    }

    protected void fireStoreChanges() {
        // Iterates a copied array from getConfigListeners; an exception from one listener is
        // logged through Debug.logger and the remaining listeners are still called.
        for(DBConfigListener listener : getConfigListeners()) {
            try {
                listener.availableStoresChanged(this);
            } catch(Exception ex) {
                Debug.logger.log(this, ex);
            }
        }
    }

    protected void finalize() throws Throwable {
        // Delegates to close, which runs clearAllData.
        close();
    }

    /**
     * Return the database service which is associated to this database.
     */
    @Override
    public final S getDatabaseService() {
        return databaseService;
    }

    /**
     * Tells whether the transactions are started and ended automatically
     */
    public final boolean hasAutomatedTransactions() {
        return automatedTransactions;
    }

    /**
     * Sets whether the transactions are started and ended automatically. This setting
     * holds for all registered {@link DBClassStore}s and for new ones.
     */
    public final void setAutomatedTransactions(boolean flag) {
        synchronized(getTransaction()) {
            // Returning early on an unchanged value avoids visiting every wrapper.
            if(flag == automatedTransactions)
                return;
            automatedTransactions = flag;
            // Done under the same lock as putClassStore, which reads the flag while building a
            // wrapper, so a store registered concurrently cannot keep the old value.
            for(Class<? extends DBEntry> c : map.keySet())
                map.get(c).setAutomatedTransaction(automatedTransactions);
        }
    }

    public final boolean isEnsureTransactions() {
        return ensureTransactions;
    }

    public final void setEnsureTransactions(boolean flag) {
        synchronized(getTransaction()) {
            // Same pattern as setAutomatedTransactions, applied to the ensure-transactions flag of
            // every wrapper.
            if(flag == ensureTransactions)
                return;
            ensureTransactions = flag;
            for(Class<? extends DBEntry> c : map.keySet())
                map.get(c).setEnsureTransactions(ensureTransactions);
        }
    }

    public void setAccessController(DBAccessController controller) {
        synchronized(getTransaction()) {
            this.controller = controller;
        }
    }

    public DBAccessController getAccessController() {
        return controller;
    }

    /**
     * Checks run in order: no user, then disabled user, then the user's own hasAccess; a disabled
     * user is denied even for a right it holds. The access controller field plays no part here.
     */
    public void checkAccessRight(Object right) throws DBAccessDeniedWarning {
        if(user == null)
            throw new DBAccessDeniedWarning("no user logged in");
        if(!user.isEnabled())
            throw new DBAccessDeniedWarning("user not enabled");
        if(!user.hasAccess(right))
            throw new DBAccessDeniedWarning(user + " has no right for " + right);
    }

    public Set<Class<? extends DBEntry>> getAvailableClassStores() {
        // The view cannot be modified by callers but reflects later putClassStore and remove
        // calls.
        return Collections.unmodifiableSet(map.keySet());
    }

    public <T extends DBEntry> DBClassStore<T> remove(Class<T> c) {
        // Returns the removed wrapper, or null for an unregistered class, in which case no event
        // fires. The cast through the raw type bridges the wildcard value type.
        synchronized(getTransaction()) {
            @SuppressWarnings("unchecked")
            DBClassStore<T> store = (DBClassStore<T>) (DBClassStore) map.remove(c);
            if(store != null)
                fireStoreChanges();
            return store;
        }
    }

    public <T extends DBEntry> DBClassStore<T> getStore(Class<T> c) {
        // Returns the transaction-aware wrapper, or null when no store is registered for exactly
        // this class; no lock is taken beyond Hashtable's own.
        @SuppressWarnings("unchecked")
        DBClassStore<T> s = (DBClassStore<T>) (DBClassStore) map.get(c);
        return s;
    }

    @SuppressWarnings("unchecked")
    protected <T extends DBEntry> DBClassStore<T> getOriginalClassStore(Class<T> c) {
        // Bypasses the wrapper and returns the store given to putClassStore, so callers work
        // outside the wrapper's transaction handling.
        DBClassStoreWrapper<? extends DBEntry> s = map.get(c);
        if(s == null)
            return null;
        else
            return (DBClassStore<T>) (DBClassStore) s.getInternalStore();
    }

    /**
     * Registers a {@link DBClassStore}. The stored class store will be transaction ready.
     */
    @SuppressWarnings("unchecked")
    public <T extends DBEntry> DBClassStore<T> putClassStore(Class<T> c, DBClassStore<T> dbcs) {
        // Wraps dbcs with the current flags and replaces any earlier store for c; the previous
        // wrapper, or null, is returned. Listeners are notified on every call, including plain
        // replacement.
        DBClassStore<?> store;
        synchronized(getTransaction()) {
            store = map.put(c, new DBClassStoreWrapper<T>(dbcs, automatedTransactions, ensureTransactions));
            fireStoreChanges();
        }
        return (DBClassStore<T>) store;
    }

    public <T extends DBEntry> Hashtable<Object, T> mapEntries(final Class<T> c, final Filter<? super T> filter)
            throws DatabaseException {
        // Collects every entry matching the filter into a table keyed by getID; a later entry with
        // an ID already seen overwrites the earlier one. The enumeration is closed in finally even
        // if iteration throws.
        Callable<Hashtable<Object, T>> call = new Callable<Hashtable<Object, T>>() {
            public Hashtable<Object, T> call() throws IOException {
                Hashtable<Object, T> map = new Hashtable<Object, T>();
                DBEnumeration<T> e = getStore(c).fetch(filter);
                try {
                    while(e.hasMoreElements()) {
                        T t = e.nextElement();
                        map.put(t.getID(), t);
                    }
                } finally {
                    e.close();
                }
                return map;
            }
        };
        return DBUtils.runInTransaction(call, getTransaction(), false);
    }

    public <T extends DBEntry> Hashtable<Object, Stub<T>> mapStubs(Class<T> c, Filter<? super Stub<?>> filter)
            throws DatabaseException {
        // Stub mapping, listing and random selection below are left to DBUtils, which receives the
        // wrapper for the class.
        return DBUtils.mapStubs(getStore(c), filter);
    }

    public <T extends DBEntry> int count(Class<T> c, Filter<? super T> filter) throws DatabaseException {
        // Calls the wrapper's size directly instead of building a Callable for runInTransaction.
        return getStore(c).size(filter);
    }

    public <T extends DBEntry> int countStubs(final Class<T> c, final Filter<Stub<?>> filter) throws DatabaseException {
        // The store is looked up once, before the transactional call; the count comes from walking
        // the stub enumeration, so three matching stubs give 3, and it is closed in finally.
        final DBClassStore<T> store = getStore(c);
        Callable<Integer> call = new Callable<Integer>() {
            public Integer call() throws Exception {
                int count = 0;
                DBEnumeration<Stub<T>> e = store.fetchStubs(filter);
                try {
                    for(; e.hasMoreElements(); count++)
                        e.nextElement();
                } finally {
                    e.close();
                }
                return count;
            }
        };
        return DBUtils.runInTransaction(call, getTransaction(), false);
    }

    public <T extends DBEntry> ArrayList<T> listEntries(Class<T> type, final Filter<? super T> filter, int maxEntries)
            throws DatabaseException {
        // Same as the two-argument form but passes maxEntries through to DBUtils.listEntries.
        return DBUtils.listEntries(getStore(type), filter, maxEntries);
    }

    public <T extends DBEntry> ArrayList<T> listEntries(Class<T> c, final Filter<? super T> filter)
            throws DatabaseException {
        return DBUtils.listEntries(getStore(c), filter);
    }

    public <T extends DBEntry> ArrayList<Stub<T>> listStubs(Class<T> c, final Filter<? super Stub<?>> filter)
            throws DatabaseException {
        return DBUtils.listStubs(getStore(c), filter);
    }

    public <T extends DBEntry> T getEntry(final Class<T> c, final Object id) throws DatabaseException {
        // Every lookup by class and ID goes through a Callable so the store call runs via
        // runInTransaction.
        Callable<T> call = new Callable<T>() {
            public T call() throws DatabaseException {
                return getStore(c).getEntry(id);
            }
        };
        return DBUtils.runInTransaction(call, getTransaction(), false);
    }

    public <T extends DBEntry> T getEntry(Stub<T> stub) throws DatabaseException {
        // Uses the stub's original class, not a class chosen by the caller, to find the store.
        return getEntry(stub.getOriginalClass(), stub.getID());
    }

    public <T extends DBEntry> Stub<T> getStub(final Class<T> c, final Object id) throws DatabaseException {
        Callable<Stub<T>> call = new Callable<Stub<T>>() {
            public Stub<T> call() throws DatabaseException {
                return getStore(c).getStub(id);
            }
        };
        return DBUtils.runInTransaction(call, getTransaction(), false);
    }

    public DBEntry getEntry(final DBReference ref) throws DatabaseException {
        // Resolves the reference to its class and ID and reuses getEntry(Class, Object).
        return getEntry(ref.getReferenceClass(), ref.getReferenceID());
    }

    @SuppressWarnings("unchecked")
    public Stub<? extends DBEntry> getStub(final DBReference ref) throws DatabaseException {
        Callable<Stub<? extends DBEntry>> call = new Callable<Stub<? extends DBEntry>>() {
            public Stub<? extends DBEntry> call() throws DatabaseException {
                return getStore(ref.getReferenceClass()).getStub(ref.getReferenceID());
            }
        };
        return DBUtils.runInTransaction(call, getTransaction(), false);
    }

    public <T extends DBEntry> DBClassStore<T> getStoreForEntry(T entry) {
        // Uses the entry's runtime class as the key, so an instance of a subclass finds only a
        // store registered for that subclass, never one for a superclass.
        return this.<T> getStore((Class<T>) entry.getClass());
    }

    public <T extends DBEntry> void store(final T... entries) throws DatabaseException {
        // Null or empty input does nothing. The store is chosen from the first entry's class and
        // is used for all entries, so mixed classes all go to that one store.
        if(entries == null || entries.length == 0)
            return;
        final DBClassStore<T> store = getStoreForEntry(entries[0]);
        if(store == null)
            throw new DatabaseException("no DBClassStore found for " + entries[0].getClass());
        Task<DatabaseException> t = new Task<DatabaseException>() {
            @Override
            public void runTask() throws DatabaseException {
                for(T entry : entries) {
                    // Each entry is updated when its ID already exists and inserted otherwise, all
                    // within one Task run through runInTransaction.
                    if(store.containsID(entry.getID()))
                        store.update(entry);
                    else
                        store.insert(entry);
                }
            }
        };
        DBUtils.runInTransaction(t, getTransaction(), true);
    }

    public boolean contains(final DBReference ref) throws DatabaseException {
        Callable<Boolean> c = new Callable<Boolean>() {
            public Boolean call() throws DatabaseException {
                DBClassStore<?> store = getStore(ref.getReferenceClass());
                // A missing store is reported as WrongDataException rather than answered with
                // false.
                if(store == null)
                    throw new WrongDataException("no DBClassStore found for " + ref.getReferenceClass());
                return store.containsID(ref.getReferenceID());
            }
        };
        return DBUtils.runInTransaction(c, getTransaction(), true);
    }

    public <T extends DBEntry> boolean contains(final T entry) throws DatabaseException {
        Callable<Boolean> c = new Callable<Boolean>() {
            public Boolean call() throws DatabaseException {
                DBClassStore<T> store = AbstractDatabase.this.<T> getStoreForEntry(entry);
                if(store == null)
                    throw new WrongDataException("no DBClassStore found for " + entry.getClass());
                return store.containsID(entry.getID());
            }
        };
        return DBUtils.runInTransaction(c, getTransaction(), true);
    }

    public <T extends DBEntry> boolean delete(T entry) throws DatabaseException {
        // Converts the entry to a stub and takes the reference-based path.
        return delete((DBReference) Stub.asStub(entry));
    }

    public boolean delete(final DBReference ref) throws DatabaseException {
        Callable<Boolean> c = new Callable<Boolean>() {
            public Boolean call() throws DatabaseException {
                DBClassStore<?> store = getStore(ref.getReferenceClass());
                // Unlike contains, a missing store here raises a plain DatabaseException;
                // otherwise the store's deleteEntry result is returned.
                if(store == null)
                    throw new DatabaseException("no DBClassStore found for " + ref.getReferenceClass());
                return store.deleteEntry(ref.getReferenceID());
            }
        };
        return DBUtils.runInTransaction(c, getTransaction(), true);
    }

    public boolean delete(Stub<?> stub) throws DatabaseException {
        // The cast selects the DBReference overload instead of calling this method again.
        return delete((DBReference) stub);
    }

    public <T extends DBEntry> T getFirstEntry(final Class<T> type, final Filter<? super T> filter)
            throws DatabaseException {
        // Reads at most one element and returns null when nothing matches the filter.
        Callable<T> c = new Callable<T>() {
            public T call() throws IOException {
                DBClassStore<T> store = getStore(type);
                DBEnumeration<T> e = store.fetch(filter);
                T entry = null;
                if(e.hasMoreElements())
                    entry = e.nextElement();
                e.close();
                return entry;
            }
        };
        return DBUtils.runInTransaction(c, getTransaction(), false);
    }

    public <T extends DBEntry> Stub<T> getFirstStub(final Class<T> type, final Filter<Stub<?>> filter)
            throws DatabaseException {
        // Stub counterpart of getFirstEntry: the first matching stub, or null.
        Callable<Stub<T>> c = new Callable<Stub<T>>() {
            public Stub<T> call() throws IOException {
                DBClassStore<T> store = getStore(type);
                DBEnumeration<Stub<T>> e = store.fetchStubs(filter);
                Stub<T> stub = null;
                if(e.hasMoreElements())
                    stub = e.nextElement();
                e.close();
                return stub;
            }
        };
        return DBUtils.runInTransaction(c, getTransaction(), false);
    }

    public User getCurrentUser() {
        return user;
    }

    public void setCurrentUser(User user) {
        // The lock keeps the change and its notifications together with other configuration
        // changes.
        synchronized(getTransaction()) {
            // Misc.same decides whether anything changed; when it reports the same user, no
            // listener is told.
            if(Misc.same(this.user, user))
                return;
            this.user = user;
            for(DBConfigListener cl : getConfigListeners()) {
                try {
                    // Each config listener's exception is logged and does not stop the others.
                    cl.currentDBUserChanged(this);
                } catch(Exception ex) {
                    Debug.logger.log(this, ex);
                }
            }
        }
    }

    public Logger getLogger() {
        return logger;
    }

    public boolean addStoreListener(DBStoreListener listener) {
        // Returns the Set result, so adding a listener already present gives false and adds
        // nothing.
        synchronized(getTransaction()) {
            return listeners.add(listener);
        }
    }

    public boolean removeStoreListener(DBStoreListener listener) {
        synchronized(getTransaction()) {
            return listeners.remove(listener);
        }
    }

    public DBStoreListener[] getStoreListeners() {
        synchronized(getTransaction()) {
            // A copied array is returned so callers can loop while listeners are added or removed.
            return listeners.toArray(new DBStoreListener[listeners.size()]);
        }
    }

    /**
     * Config listeners follow the same rules as store listeners: set semantics, guarded by the
     * transaction lock.
     */
    public boolean addConfigListener(DBConfigListener listener) {
        synchronized(getTransaction()) {
            return clisteners.add(listener);
        }
    }

    public boolean removeConfigListener(DBConfigListener listener) {
        synchronized(getTransaction()) {
            return clisteners.remove(listener);
        }
    }

    public DBConfigListener[] getConfigListeners() {
        synchronized(getTransaction()) {
            return clisteners.toArray(new DBConfigListener[clisteners.size()]);
        }
    }

    public void loginPerformed(UserLoginStore uls, User user, String location) {
        // Any successful login makes that user current, whatever the location.
        setCurrentUser(user);
    }

    public void logoutPerformed(UserLoginStore uls, User user) {
        // The assertion runs only when assertions are enabled; the current user is cleared either
        // way.
        assert Misc.same(this.user, user) : "looks like a user was logged out who is not the current user";
        setCurrentUser(null);
    }

    /**
     * Failed logins leave the current user unchanged.
     */
    public void failedLogin(UserLoginStore uls, String location, Exception exception) {}

    public void checkTransactionActive() throws TransactionException {
        // Throws TransactionException when the transaction from getTransaction reports it is not
        // active.
        if(!getTransaction().isActive())
            throw new TransactionException("transaction not active");
    }

    public <T extends DBEntry> Stub<T> getRandomStub(final Class<T> type) throws DatabaseException {
        Callable<Stub<T>> c = new Callable<Stub<T>>() {
            public Stub<T> call() throws Exception {
                // The size query and the stub walk below run inside one call passed to
                // runInTransaction.
                DBClassStore<T> store = getStore(type);
                // r falls in 0 to size-1. For example, with size 5, r is 0..4, r stubs are skipped
                // and the next one is returned; an empty store gives null. This relies on the
                // enumeration yielding as many stubs as size(null) reported.
                int r = (int) (Math.random() * store.size(null));
                DBEnumeration<Stub<T>> e = store.fetchStubs(null);
                Stub<T> entry;
                try {
                    for(int i = 0; i < r; i++)
                        e.nextElement();
                    entry = e.hasMoreElements() ? e.nextElement() : null;
                } finally {
                    e.close();
                }
                return entry;
            }
        };
        return DBUtils.runInTransaction(c, getTransaction(), false);
    }

    public <T extends DBEntry> T getRandomEntry(final Class<T> type) throws DatabaseException {
        // A null filter is passed on to DBUtils.getRandomEntry.
        return getRandomEntry(type, null);
    }

    public <T extends DBEntry> T getRandomEntry(final Class<T> type, final Filter<? super T> filter)
            throws DatabaseException {
        return DBUtils.getRandomEntry(getStore(type), filter);
    }

    @SuppressWarnings("unchecked")
    public <T> T query(Class<T> requiredReturnType, Object context) throws IOException, IllegalArgumentException {
        // If the requested type is one this database itself implements, the database is returned.
        // Otherwise context must be a Class object of a DBEntry type, or the cast fails; it
        // selects which store is searched.
        if(requiredReturnType.isAssignableFrom(getClass()))
            return requiredReturnType.cast(this);
        if(!DBEntry.class.isAssignableFrom((Class<?>) context))
            throw new IllegalArgumentException("context not a DBEntry class");
        return (T) queryStoreForInterface((Class) context, requiredReturnType);
    }

    @SuppressWarnings("unchecked")
    public <E extends DBEntry, I> I queryStoreForInterface(Class<E> type, Class<I> desiredInterface) {
        // Searches the store inside the wrapper, not the wrapper itself; null is returned when no
        // store is registered or the interface is not found.
        final DBClassStore<E> store = getOriginalClassStore(type);
        if(store == null)
            return null;
        final I di = extractInterface(store, desiredInterface);
        if(di == null)
            return null;
        // Interfaces extending TransactionRequired are wrapped by DBUtils.wrapTransactional; all
        // others get the plain forwarding proxy below.
        if(TransactionRequired.class.isAssignableFrom(desiredInterface))
            return DBUtils.wrapTransactional(getTransaction(), di, desiredInterface);
        InvocationHandler handler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                try {
                    return method.invoke(di, args);
                } catch(InvocationTargetException ex) {
                    // Rethrows the exception thrown by the target, so proxy callers see it instead
                    // of the reflection wrapper.
                    throw ex.getCause();
                }
            }
        };
        // The proxy is defined with the store class's loader and implements only desiredInterface.
        return (I) Proxy.newProxyInstance(store.getClass().getClassLoader(), new Class[] {desiredInterface}, handler);
    }

    /**
     * Attempts to extract an inner mechanism from a store.
     * 
     * @param store the store to extract the interface from
     * @param desiredInterface the type of the interface to extract
     * @return the inner mechanism, null if nothing was found
     * @param <E> the entry class the given store manages
     * @param <I> the type of the returned interface is the extracted objects implements
     *            this interface
     */
    @Warning("the returned interface may not be save to be used without proper transactional context")
    @SuppressWarnings("unchecked")
    public static <E extends DBEntry, I> I extractInterface(DBClassStore<E> store, Class<I> desiredInterface) {
        Object object = store;
        for(; !desiredInterface.isAssignableFrom(object.getClass()); object = ((Wrapped) object).unwrap()) {
            // The search ends with null at an object that is not Wrapped, or at a
            // WrappedDBClassStore whose exposesInterfaces is false.
            if(!(object instanceof Wrapped))
                return null;
            else if(object instanceof WrappedDBClassStore && !((WrappedDBClassStore) object).exposesInterfaces())
                return null;
        }
        return (I) object;
    }

    @Override
    public <E extends DBEntry> void setVersioningEnabled(Class<E> type, boolean flag) {
        // Applies to the wrapper registered for exactly this class.
        map.get(type).setVersionControl(flag);
    }

    public <E extends DBEntry> boolean isVersioningEnabled(Class<E> type, boolean flag) {
        // Reads the version-control setting of the wrapper registered for this type.
        return map.get(type).isVersionControl();
    }

    public void close() throws IOException {
        // Afterwards no stores, user, controller, listeners or log writers remain.
        clearAllData();
    }
}

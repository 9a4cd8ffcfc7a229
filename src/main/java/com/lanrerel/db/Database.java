package com.lanrerel.db;

import com.lanrerel.util.logging.Logger;
import com.lanrerel.util.logging.LoggerProvider;

import java.io.Closeable;
import java.util.Collection;

/**
 * A database manages various {@link DBClassStore}s. The classes that are
 * stored are defined as a {@link DBEntry}.
 * 
 * <p>
 * Transactions on a database are handled through the object obtained by
 * calling {@link #getTransaction()}.
 * 
 */
public interface Database<S> extends Closeable, LoggerProvider {

	/**
	 * Returns the current user who accesses the database. If no user is
	 * currently working with the database {@code null} may be returned. The
	 * return value of this method is always the same as setup by the
	 * equivalent {@link #setCurrentUser(User)} method.
	 * 
	 * @return the current user of the database.
	 */
	User getCurrentUser();

	/**
	 * Sets or replaces the current user of the database.
	 * 
	 * @param user
	 *            the new user accessing the database
	 */
	void setCurrentUser(User user);

	/**
	 * Returns the available {@link DBClassStore}s that are available with this
	 * database. The stores can be retrieved per class by calling
	 * {@link #getStore(Class)}.
	 * 
	 * @return the available class stores
	 */
	Collection<Class<? extends DBEntry>> getAvailableClassStores();

	/**
	 * Returns the transaction manager for this database. All transactions
	 * should go through the transaction manager as long as available. That
	 * means that the transaction is not begun until the
	 * {@link DBTransaction#begin()} methods is called.
	 * 
	 * @return the transaction manager used for transactions
	 */
	DBTransaction getTransaction();

	/**
	 * Returns an object for the database service. This method should be
	 * implemented by service only based databases. Databases that do not
	 * require a service layer just return {@code null}.
	 * 
	 * @return service provided by the database
	 */
	S getDatabaseService();

	/**
	 * Returns the {@link Logger} that handles debug messages for this
	 * database.
	 * 
	 * @return the system logger
	 */
	@Override
	Logger getLogger();

	/**
	 * Returns the {@code DBClassStore} of the specified type. The type must be
	 * available by this database. A list of all available class stores can be
	 * retrieved by calling {@link #getAvailableClassStores()}. If the requested
	 * class store is not available for this database <code>null</code> will be
	 * returned.
	 * 
	 * @param type
	 *            the type of the requested class store
	 * @return the class store for the specified type or <code>null</code> if no
	 *         such class store exists
	 */
	<T extends DBEntry> DBClassStore<T> getStore(Class<T> type);

	/**
	 * Adds a {@code DBStoreListener} to this database that will be notified for
	 * all database access of all stores.
	 * 
	 * @param listener
	 *            the {@code DBStoreListener} to notify
	 * @return {@code true} if this listener was not added before, false
	 *         otherwise
	 */
	boolean addStoreListener(DBStoreListener listener);

	/**
	 * Counterpart of addStoreListener. DatabaseChangeMonitor.removeDatabase calls it whether or
	 * not the listener was registered, and ignores the result.
	 */
	boolean removeStoreListener(DBStoreListener listener);

	/**
	 * DBStoreProfiler.getProfiler and DatabaseChangeMonitor.findAllMonitors scan this array by
	 * listener type. Its order decides which profiler getProfiler returns when more than one is
	 * registered.
	 */
	DBStoreListener[] getStoreListeners();

	/**
	 * Adds a listener that will be notified if the configuration of the
	 * database changes.
	 * 
	 * @param listener
	 *            the {@code DBConfigListener} to notify
	 * @return {@code true} if this listener was not added before, false
	 *         otherwise
	 */
	boolean addConfigListener(DBConfigListener listener);

	/**
	 * Counterpart of addConfigListener for listeners that should no longer hear about
	 * configuration changes.
	 */
	boolean removeConfigListener(DBConfigListener listener);

	/**
	 * Returns the config listeners currently registered, in the same way getStoreListeners does
	 * for store listeners.
	 */
	DBConfigListener[] getConfigListeners();

	/**
	 * Sets whether versioning is used for the specified class store. With
	 * versioning, the
	 * {@link DBStoreListener#databaseUpdated(DBUpdateEvent, long)} method
	 * receives {@link DBVersionedUpdateEvent}s which contain the versions used
	 * before and after the operation was performed.
	 * 
	 * @param cls
	 *            the class store for which the versioning should be configured
	 * @param enabled
	 *            whether the versioning should be used or not
	 */
	public <E extends DBEntry> void setVersioningEnabled(Class<E> cls,
			boolean enabled);

	/**
	 * Determines whether there is a {@link DBClassStore} available for the
	 * specified type that implements the specified interface and, if so, returns
	 * it for further access.
	 * 
	 * @param cls
	 *            the class in the database for which a store is searched
	 * @param iface
	 *            the interface that the store must implement
	 * @return the store as the specified interface
	 */
	public <E extends DBEntry, I> I queryStoreForInterface(
			Class<E> cls, Class<I> iface);

}

package com.lanrerel.db;

import com.lanrerel.Debug;
import com.lanrerel.util.Filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * This class allows the detection of changes of a {@code Database}. A monitor
 * is attached to databases during creation or through the
 * {@link DatabaseChangeMonitor#addDatabase(Database)} method. While a monitor
 * is attached to a database it will actively listen to all updates of that
 * database and reports committed changes to all listeners that are registered
 * with that {@code DatabaseChangeMonitor}.
 * 
 * <p>
 * In addition each {@code DatabaseChangeMonitor} can have a {@code Filter}
 * that must accept each {@code DBUpdateEvent}. The aggregated list of
 * {@code DBUpdateEvent}s that are recorded since the last begin of a
 * transaction will be passed as an array to the notified
 * {@code DatabaseChangeListener}.
 * 
 * <p>
 * A monitor can be released from the databases by invoking
 * {@link #removeDatabase(Database)}.
 * 
 * <p>
 * <hr> You can have 0 or more {@code DatabaseChangeListener} per
 * {@code DatabaseChangeMonitor} while 0 or more {@code DatabaseChangeMonitor}s
 * can be assigned to a {@link Database}.
 * 
 * @see DatabaseChangeListener
 * 
 */
public class DatabaseChangeMonitor {

	/**
	 * Carries the owning monitor so that findAllMonitors can map a registered listener back to its
	 * monitor.
	 */
	class TListener extends TransactionListener.Adapter {
		DatabaseChangeMonitor instance = DatabaseChangeMonitor.this;
	}

	/**
	 * Same role as TListener, for the store listener side.
	 */
	class SListener extends DBStoreListener.Adapter {
		DatabaseChangeMonitor instance = DatabaseChangeMonitor.this;
	}

	private TransactionListener tlistener = new TListener() {

		/*
		 * Reacts on transactions that begin and clears the current updates of
		 * this transaction (non-Javadoc)
		 * 
		 * @see com.lanrerel.db.TransactionListener#transactionBegin(com.
		 * lanrerel.db.DBTransaction)
		 */
		@Override
		public void transactionBegin(DBTransaction transaction) {
			// Clearing at begin also discards events left by an aborted transaction, because abort
			// does not clear the list. A commit therefore reports only updates made since its own
			// begin.
			synchronized (DatabaseChangeMonitor.this) {
				ArrayList<DBUpdateEvent> list = dbs.get(transaction
						.getDatabase());
				// A null list means this database is not, or is no longer, monitored.
				if (list == null) {
					return;
				}
				list.clear();
			}
		}

		/*
		 * Listens on committed transaction from databases and issues
		 * "committedDatabaseChanges" call-backs (non-Javadoc)
		 * 
		 * @see
		 * com.lanrerel.db.TransactionListener#transactionCommitted(com.lanrerel
		 * .db.DBTransaction)
		 */
		@Override
		public void transactionCommitted(DBTransaction transaction) {
			synchronized (DatabaseChangeMonitor.this) {
				// ignore empty transactions
				ArrayList<DBUpdateEvent> list = dbs.get(transaction
						.getDatabase());
				if (list == null) {
					return;
				}
				// The list is not cleared after a commit. It keeps these events until the next
				// begin, and getCurrentUpdates still returns them meanwhile.
				if (list.isEmpty()) {
					return;
				}
				// else fire the changes to the declared listeners
				fireChanges(
						transaction.getDatabase(),
						list.toArray(new DBUpdateEvent[list
								.size()]));
			}
		}

	};

	private DBStoreListener sListener = new SListener() {

		/*
		 * React on the update and adds the update to the current changes
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.lanrerel.db.DBStoreListener#databaseUpdated(com.lanrerel.db
		 * .DBUpdateEvent, long)
		 */
		@Override
		public void databaseUpdated(DBUpdateEvent event, long timeTaken) {
			synchronized (DatabaseChangeMonitor.this) {
				// With assertions enabled, an update outside an active transaction fails here.
				assert event.getSource().getDatabase().getTransaction()
						.isActive() : "db change despide inactive transaction";
				// determine change list
				ArrayList<DBUpdateEvent> list = dbs.get(event
						.getSource().getDatabase());
				if (list == null) {
					return;
				}
				// filter the update event
				if (filter != null) {
					// The filter is applied when an event is recorded, so setFilter affects only
					// later updates and does not re-filter events already collected.
					if (!filter.accept(event)) {
						return;
					}
				}
				// else record the changes
				list.add(event);
			}
		}

	};

	/**
	 * One pending-event list per monitored database. A key's presence is what marks a database as
	 * monitored. Guarded by this monitor's lock.
	 */
	private final HashMap<Database<?>, ArrayList<DBUpdateEvent>> dbs = new HashMap<Database<?>, ArrayList<DBUpdateEvent>>();
	private final ArrayList<DatabaseChangeListener> listeners = new ArrayList<DatabaseChangeListener>();
	private Filter<? super DBUpdateEvent> filter;

	/**
	 * Creates a new monitor that listens to the specified databases.
	 */
	public DatabaseChangeMonitor(Database<?>... dbms) {
		// Databases given more than once are added only once.
		for (Database<?> db : dbms) {
			addDatabase(db);
		}
	}

	/**
	 * Returns the filter that will be used to exclude some updates from this
	 * database change monitor.
	 * 
	 * @return the current update filter or {@code null}
	 */
	public Filter<? super DBUpdateEvent> getFilter() {
		return filter;
	}

	/**
	 * Adds a new update filter or replaces the existing one with a new
	 * filter or removes the current one by setting {@code null}.
	 * 
	 * @param filter
	 *            the filter used for the database changes or {@code null}
	 */
	public synchronized void setFilter(Filter<? super DBUpdateEvent> filter) {
		this.filter = filter;
	}

	/**
	 * 
	 * @param db
	 *            the database that was previously added to this monitor
	 * @return the current updates of the database. Possible return value
	 *         {@code null} if the specified database was not added to this
	 *         monitor
	 */
	protected synchronized DBUpdateEvent[] getCurrentUpdates(Database<?> db) {
		ArrayList<DBUpdateEvent> list = dbs.get(db);
		if (list == null) {
			return null;
		}
		// Returns a copy, so callers are unaffected by updates recorded later.
		return list.toArray(new DBUpdateEvent[list.size()]);
	}

	/**
	 * Adds a listener to this monitor
	 * 
	 * @param listener
	 *            that should be notified
	 * @return whether the listener was added successfully
	 */
	public synchronized boolean addListener(DatabaseChangeListener listener) {
		// Duplicates are kept: a listener added twice is notified twice per commit.
		return listeners.add(listener);
	}

	/**
	 * Removes a specific listener from the monitor
	 * 
	 * @param listener
	 *            to remove
	 * @return whether the listener was removed successfully
	 */
	public synchronized boolean removeListener(DatabaseChangeListener listener) {
		// Removes a single occurrence of a listener added more than once.
		return listeners.remove(listener);
	}

	/**
	 * 
	 * @return listeners that will be called
	 */
	public synchronized DatabaseChangeListener[] getListeners() {
		return listeners.toArray(new DatabaseChangeListener[listeners.size()]);
	}

	/**
	 * Removes all listeners from this monitor.
	 */
	public synchronized void removeAllListeners() {
		listeners.clear();
	}

	/**
	 * 
	 * @return {@code false} if the database was already added otherwise the
	 *         database will be added and {@code true} is returned
	 */
	public synchronized boolean addDatabase(Database<?> db) {
		if (dbs.containsKey(db)) {
			return false;
		}
		// The same two listener instances serve every database. The database key in dbs tells the
		// databases apart.
		db.addStoreListener(sListener);
		db.getTransaction().addTransactionListener(tlistener);
		dbs.put(db, new ArrayList<DBUpdateEvent>());
		return true;
	}

	public synchronized boolean removeDatabase(Database<?> db) {
		// Listeners are removed even if the database was never added. The result reflects only
		// whether the map held it.
		db.removeStoreListener(sListener);
		db.getTransaction().removeTransactionListener(tlistener);
		return dbs.remove(db) != null;
	}

	@Override
	protected void finalize() {
	}

	public synchronized void removeAllDatabases() {
		// iterate over a copy since removeDatabase modifies the map
		for (Database<?> db : getDatabases()) {
			removeDatabase(db);
		}
	}

	public synchronized Database<?>[] getDatabases() {
		return dbs.keySet().toArray(new Database[dbs.size()]);
	}

	/**
	 * Informs all listeners about the changes in the database.
	 * 
	 * @param db
	 *            where the changes occurred
	 * @param events
	 *            were the changes that where committed
	 */
	protected synchronized void fireChanges(Database<?> db,
			DBUpdateEvent... events) {
		// Iterating a copy lets a listener add or remove listeners during its callback without
		// disturbing this loop.
		for (DatabaseChangeListener l : getListeners()) {
			try {
				// Each listener's exception is caught and logged, so one failing listener does not
				// stop the others or the commit notification.
				l.committedDatabaseChanges(db, events);
			} catch (Exception ex) {
				Debug.logger.log(l, ex);
			}
		}
	}

	/**
	 * Searches through the specified database and finds all registered monitors
	 * in both, the {@link TransactionListener}s' and {@link DBStoreListener}s'
	 * lists. It returns only those monitors that were registered as
	 * transactional and store update listeners meaning that they actively
	 * listen to database changes.
	 * 
	 * @param db
	 *            the database to examine
	 * @return a possibly empty set containing all monitors that actively listen
	 *         to the database
	 */
	public static HashSet<DatabaseChangeMonitor> findAllMonitors(Database<?> db) {

		// check listeners for all transaction listeners
		HashSet<DatabaseChangeMonitor> tset = new HashSet<DatabaseChangeMonitor>();
		// A monitor counts only if both its transaction listener and its store listener are
		// registered with the database.
		for (TransactionListener tl : db.getTransaction()
				.getTransactionListeners()) {
			if (tl instanceof TListener) {
				tset.add(((TListener) tl).instance);
			}
		}

		// check listeners for all store update listeners
		HashSet<DatabaseChangeMonitor> lset = new HashSet<DatabaseChangeMonitor>();
		for (DBStoreListener sl : db.getStoreListeners()) {
			if (sl instanceof SListener) {
				lset.add(((SListener) sl).instance);
			}
		}

		// determine intersection of transactional and store monitors
		tset.retainAll(lset);
		return tset;
	}

}

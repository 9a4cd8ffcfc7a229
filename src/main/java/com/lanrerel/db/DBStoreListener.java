package com.lanrerel.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * <p>
 * Interface for receiving all events occurring in a
 * {@link Database}'s {@link DBClassStore}s.
 * {@link DBClassStore DBClassStores} report their
 * interactions with the database to all registered
 * <code>DBStoreListeners</code>. Note that this list
 * can include database listeners that listen on
 * all (or some) stores.
 * </p>
 */
public interface DBStoreListener
{
	/**
	 * <p>
	 * Always called first in any case<br>
	 * If it veto's the upcoming database
	 * transaction (by throwing as {@link DBVetoException}),
	 * the process is aborted and the
	 * <code>DBVetoException</code> is thrown from the
	 * calling method.
	 * </p>
	 * @param store the class store called on
	 * @param method the method to be executed
	 * @param parameter the parameter to the method
	 *
	 * @throws DBVetoException blocking the database transaction
	 */
	public void prepareDatabaseCall(DBClassStore<?> store,
		DBClassStore.DBMethod method, Object parameter)
	throws DBVetoException;

	/**
	 * Called whenever the database is updated by a
	 * {@link DBUpdateEvent}, i.e. when an entry
	 * was inserted, modified or deleted.<br>
	 * Note that these events are transaction-valid
	 * events! This means that listeners
	 * can observe e.g. the current value of the entry
	 * even if the transaction in which the update
	 * occurs is eventually aborted.
	 *
	 * @param event represents the update
	 * @param timeTaken required time for the update
	 */
	public void databaseUpdated(DBUpdateEvent event, long timeTaken)
	throws DBVetoException;

	/**
	 * <p>
	 * Called whenever the database is accessed for any purpose.
	 * </p>
	 * @param store the class store called on
	 * @param method the accessed method
	 * @param parameter the parameter to the method
	 * @param timeTaken the time taken for the executed method to return
	 */
	public void databaseAccessed(DBClassStore<?> store,
		DBClassStore.DBMethod method, Object parameter, long timeTaken);

	/**
	 * <p>Called when an exception is thrown in any
	 * of the {@link DBClassStore}'s methods.</p>
	 * @param store the store called on
	 * @param t the <code>Throwable</code>
	 * @param method the executed method.
	 * @param parameter the <code>Object</code> parameter passed to the method
	 */
	public void databaseError(DBClassStore<?> store, Throwable t,
		DBClassStore.DBMethod method, Object parameter);
	/**
	 * <p>Called whenever an {@link DBEnumeration} is
	 * accessed.</p>
	 * @param store
	 * @param e
	 * @param method
	 * @param timeTaken
	 */
	public void fetchCall(DBClassStore<?> store,
		DBEnumeration<?> e, String method, long timeTaken);

	/**
	 * <p>
	 * Default adapter for {@link DBStoreListener}s.<br>
	 * No-op implementation of all methods of
	 * <code>DBStoreListener</code>.
	 * </p>
	 */
	public static abstract class Adapter implements DBStoreListener
	{
		//Implement interface
		public void prepareDatabaseCall(DBClassStore<?> store,
			DBClassStore.DBMethod method, Object parameter) throws DBVetoException {}
		/**
		 * DBClassStoreWrapper calls prepareDatabaseCall, then databaseUpdated for writes or
		 * databaseAccessed for reads, and databaseError on any failure. A veto from
		 * databaseUpdated fails the call after the store was already changed.
		 */
		public void databaseUpdated(DBUpdateEvent event, long timeTaken)
		throws DBVetoException {}
		public void databaseAccessed(DBClassStore<?> store,
			DBClassStore.DBMethod method, Object parameter, long timeTaken) {}
		public void databaseError(DBClassStore<?> store,
			Throwable t, DBClassStore.DBMethod method, Object parameter) {}
		@Override public void fetchCall(DBClassStore<?> store,
			DBEnumeration<?> e, String method, long timeTaken) {}
	}

	/**
	 * Listens for a certain change in a database store ({@link DBClassStore}).
	 * When such a change occurs, it emits an action event.
	 * If required, this class can be easily expanded to other
	 * database actions by implementing the right listener
	 * methods.
	 */
	public class StoreUpdateAdapter extends DBStoreListener.Adapter
	{
		private Class<? extends DBEntry> type;
		private ActionListener al;
		/**
		 * Used as the ActionEvent id: 0 for the first event, then one higher for each event.
		 */
		private int count = 0;

		public StoreUpdateAdapter(Class<? extends DBEntry> type, ActionListener al)
		{
			// Both arguments are required, and this is checked at construction, not when the first
			// event arrives.
			if(type == null || al == null)
				throw new NullPointerException();

			this.type = type;
			this.al = al;
		}

		/**
		 * Matches only stores whose entry class equals type exactly; stores of subclasses are
		 * ignored. The event command is type.toString().
		 */
		@Override public void databaseUpdated(DBUpdateEvent event, long timeTaken)
		throws DBVetoException
		{
			if(event.getSource().getEntryClass().equals(this.type))
				this.al.actionPerformed(new ActionEvent(this, this.count++,
					this.type.toString()));
		}
	}
}

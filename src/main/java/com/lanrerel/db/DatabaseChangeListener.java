package com.lanrerel.db;

import com.lanrerel.Warning;
import com.lanrerel.util.Misc;
import com.lanrerel.util.logging.Logger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * This listener can be implemented in order to be notified about committed
 * transactions in order to implement effective change detection. This listener
 * is as a callback notified about all committed changes in the database.
 * 
 * <p>
 * <hr> You can have 0 or more {@code DatabaseChangeListener} per
 * {@link DatabaseChangeMonitor} while 0 or more {@code DatabaseChangeMonitor}s
 * can be assigned to a {@link Database}.
 * 
 * @see DatabaseChangeMonitor
 * 
 */
public interface DatabaseChangeListener {

	/**
	 * This method is called when the database committed all updates and tells
	 * the listener what had changed. The filter registered with the monitor is
	 * applied to all database update changes. This method will not be called
	 * if no such committed changes occurred.
	 * 
	 * <p>
	 * One must not directly modify the databases in this method. Especially
	 * using begin, rollback, commit on transaction in combination with this
	 * call are not allowed directly (however a new thread can be spawned to do
	 * that).
	 * 
	 * @param db
	 *            where the changes happened and were committed
	 * @param updateEvent
	 *            a sequence of update events which always has a length of at
	 *            least one element
	 */
	@Warning("do not directly begin a new transaction when implementing this method")
	public void committedDatabaseChanges(Database<?> db,
			DBUpdateEvent... updateEvent);

	/**
	 * This {@code LoggerListener} logs all {@code DBUpdateEvent}s onto a
	 * {@link Logger}.
	 * 
	 * 
	 */
	public static class LoggerListener implements DatabaseChangeListener {

		private final Logger logger;

		public LoggerListener(Logger logger) {
			// Failing at construction avoids a NullPointerException at the first committed change,
			// where fireChanges would only log it.
			if (logger == null) {
				throw new NullPointerException();
			}
			this.logger = logger;
		}

		/*
		 * Reacts to the transaction changes and logs them on the registered
		 * logger (non-Javadoc)
		 * 
		 * @see com.lanrerel.db.DatabaseChangeListener#committedDatabaseChanges
		 * (com.lanrerel.db.Database,
		 * com.lanrerel.db.DBUpdateEvent[])
		 */
		@Override
		public void committedDatabaseChanges(Database<?> db,
				DBUpdateEvent... events) {
			// Writes one log entry per event, in the order the events were recorded during the
			// transaction.
			for (DBUpdateEvent ev : events) {
				logger.log(this, DBAccessLoggerLevel.DBCHANGE, ev.toString(), ev, db);
			}
		}

		/**
		 * Returns the currently used logger.
		 * 
		 * @return the logger that is called
		 */
		public synchronized Logger getLogger() {
			return logger;
		}

	}

	/**
	 * Sends at most one ActionEvent per commit, for the first event whose entry class is among the
	 * given classes. The event's command is that class's toString().
	 */
	public static class ClassListener implements DatabaseChangeListener {

		private Class<?>[] classes;
		private ActionListener al;
		private int count = 0;

		public ClassListener(ActionListener al, Class<?>... classes) {
			this.al = al;
			this.classes = classes;
		}

		@Override
		public void committedDatabaseChanges(Database<?> db,
				DBUpdateEvent... events) {
			// With null classes this listener never fires.
			if (classes == null) {
				return;
			}
			for (DBUpdateEvent due : events) {
				Class<?> type = due.getSource().getEntryClass();
				if (Misc.isObjectIn(type, (Object[]) classes)) {
					// count serves as the ActionEvent id and grows by one for each event sent.
					al.actionPerformed(new ActionEvent(this, count++, type
							.toString()));
					return;
				}
			}
		}

	}

}

/*
 * Implements each DBStoreListener callback as a single log call at its own DBAccessLoggerLevel.
 * Every call passes a readable message together with structured values: the entry class, a method
 * or parameter, the elapsed time, an object, and the database's current user. Before-call notices,
 * updates, accesses, errors and fetches each go to their own level. prepareDatabaseCall never
 * throws DBVetoException, so this listener never blocks a database operation.
 */
package com.lanrerel.db;

import com.lanrerel.util.logging.Logger;

/**
 * simple listener class that logs all database operations to a logger object.
 */
public class LoggerDBListener implements DBStoreListener {

	private Logger logger;

	public LoggerDBListener(Logger logger) {

		// A null logger is rejected at construction, so the callbacks need no null checks.
		if (logger == null)
			throw new NullPointerException();
		this.logger = logger;
	}

	public void prepareDatabaseCall(DBClassStore<?> dbstore,
			DBClassStore.DBMethod method, Object object) throws DBVetoException {

		StringBuilder sb = new StringBuilder("prepare ");
		sb.append(method.getMethodName());
		sb.append(" on ");
		sb.append(dbstore.getEntryClass());
		sb.append(" with ");
		sb.append(object);
		logger.log(this, DBAccessLoggerLevel.DB_PREPARE_ACCESS, sb.toString(),
				dbstore.getEntryClass(), method, 0, object, dbstore
						.getDatabase().getCurrentUser());
	}

	public void databaseUpdated(DBUpdateEvent event, long timeTaken) {

		// An entry given as the parameter is reduced to its ID for both the message and the
		// structured log value.
		StringBuilder sb = new StringBuilder(event.getType().toString());
		sb.append(" on ");
		sb.append(event.getSource().getEntryClass());
		sb.append(" in " + timeTaken + "ms");
		Object parameter = event.getParameter();
		if (parameter instanceof DBEntry)
			parameter = ((DBEntry) parameter).getID();
		// The test uses the original parameter, so a non-null entry still adds ": " followed by
		// its ID.
		if (event.getParameter() != null) {
			sb.append(": ");
			sb.append(parameter);
		}
		sb.append(", by user: ");
		sb.append(event.getSource().getDatabase().getCurrentUser());
		// The structured call puts the parameter where other callbacks put the method, and null
		// where they put the object.
		logger.log(this, DBAccessLoggerLevel.DBUPDATE, sb.toString(), event
				.getSource().getEntryClass(), parameter, timeTaken, null, event
				.getSource().getDatabase().getCurrentUser());
	}

	public void databaseAccessed(DBClassStore<?> dbstore,
			DBClassStore.DBMethod method, Object parameter, long timeTaken) {

		StringBuilder sb = new StringBuilder(method.getMethodName());
		sb.append(" on ");
		sb.append(dbstore.getEntryClass());
		sb.append(" in " + timeTaken + "ms");
		logger.log(this, DBAccessLoggerLevel.DBACCESS, sb.toString(), dbstore
				.getEntryClass(), method, timeTaken, parameter, dbstore
				.getDatabase().getCurrentUser());
	}

	public void databaseError(DBClassStore<?> dbstore,
			Throwable throwable, DBClassStore.DBMethod method, Object parameter) {

		// The message uses the method's toString and the throwable's message, and the throwable
		// itself is passed for the logger to record.
		logger.log(this, DBAccessLoggerLevel.DBERROR, throwable, "exception on "
				+ method + ": " + throwable.getMessage(), dbstore
				.getEntryClass(), method, 0, parameter, dbstore.getDatabase()
				.getCurrentUser());
	}

	public void fetchCall(DBClassStore<?> store,
			DBEnumeration<?> enumeration, String method, long timeTaken) {

		StringBuilder sb = new StringBuilder(method);
		sb.append(" on ");
		sb.append(store.getEntryClass());
		sb.append(" in " + timeTaken + "ms");

		// Here the method is a plain name string rather than a DBMethod, and no parameter object
		// is logged.
		logger.log(this, DBAccessLoggerLevel.DBFETCH, sb.toString(), store
				.getEntryClass(), method, timeTaken, null,
				store.getDatabase().getCurrentUser());
	}
}

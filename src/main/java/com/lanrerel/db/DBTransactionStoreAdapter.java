package com.lanrerel.db;

/**
 * Implements both listener interfaces with empty methods, so one object can be registered through
 * Database.addStoreListener and DBTransaction.addTransactionListener while overriding only the
 * callbacks it needs. The defaults never throw, so an unmodified subclass vetoes no call and does
 * not interfere with finishing a transaction. The class is abstract although it has no abstract
 * method, so it must be subclassed to be used.
 */
public abstract class DBTransactionStoreAdapter implements
		TransactionListener, DBStoreListener {

	/*
	 * Does nothing by default (non-Javadoc)
	 * 
	 * @see
	 * com.lanrerel.db.DBStoreListener#prepareDatabaseCall(com.lanrerel.db.
	 * DBClassStore, com.lanrerel.db.DBClassStore.DBMethod, java.lang.Object)
	 */
	@Override
	public void prepareDatabaseCall(DBClassStore<?> dbstore,
			DBClassStore.DBMethod method, Object parameter) throws DBVetoException {
		// nothing
	}

	/*
	 * Does nothing by default (non-Javadoc)
	 * 
	 * @see com.lanrerel.db.DBStoreListener#databaseUpdated(com.lanrerel.db.
	 * DBUpdateEvent, long)
	 */
	@Override
	public void databaseUpdated(DBUpdateEvent event, long timeTaken)
			throws DBVetoException {
		// nothing
	}

	/*
	 * Does nothing by default (non-Javadoc)
	 * 
	 * @see
	 * com.lanrerel.db.DBStoreListener#databaseAccessed(com.lanrerel.db.DBClassStore
	 * , com.lanrerel.db.DBClassStore.DBMethod, java.lang.Object, long)
	 */
	@Override
	public void databaseAccessed(DBClassStore<?> dbstore,
			DBClassStore.DBMethod method, Object parameter, long timeTaken) {
		// nothing
	}

	/*
	 * Does nothing by default (non-Javadoc)
	 * 
	 * @see
	 * com.lanrerel.db.DBStoreListener#databaseError(com.lanrerel.db.DBClassStore
	 * , java.lang.Throwable, com.lanrerel.db.DBClassStore.DBMethod,
	 * java.lang.Object)
	 */
	@Override
	public void databaseError(DBClassStore<?> dbstore, Throwable t,
			DBClassStore.DBMethod method, Object parameter) {
		// nothing
	}

	/*
	 * Does nothing by default (non-Javadoc)
	 * 
	 * @see
	 * com.lanrerel.db.DBStoreListener#fetchCall(com.lanrerel.db.DBClassStore,
	 * com.lanrerel.db.DBEnumeration, java.lang.String, long)
	 */
	@Override
	public void fetchCall(DBClassStore<?> dbstore,
			DBEnumeration<?> e, String method, long timeTaken) {
		// do nothing

	}

	/*
	 * Does nothing by default (non-Javadoc)
	 * 
	 * @see
	 * com.lanrerel.db.TransactionListener#transactionBegin(com.lanrerel.
	 * db.DBTransaction)
	 */
	@Override
	public void transactionBegin(DBTransaction transaction) {
		// do nothing by default
	}

	/*
	 * Does nothing by default (non-Javadoc)
	 * 
	 * @see
	 * com.lanrerel.db.TransactionListener#finishTransaction(com.lanrerel
	 * .db.DBTransaction)
	 */
	@Override
	public void finishTransaction(DBTransaction transaction)
			throws DatabaseException {
		// do nothing by default
	}

	/*
	 * Does nothing by default (non-Javadoc)
	 * 
	 * @see
	 * com.lanrerel.db.TransactionListener#prepareToCommit(com.lanrerel.db
	 * .DBTransaction)
	 */
	@Override
	public void prepareToCommit(DBTransaction transaction) {
		// do nothing by default
	}

	/*
	 * Does nothing by default (non-Javadoc)
	 * 
	 * @see
	 * com.lanrerel.db.TransactionListener#transactionCommitted(com.lanrerel
	 * .db.DBTransaction)
	 */
	@Override
	public void transactionCommitted(DBTransaction transaction) {
		// do nothing by default
	}

	/*
	 * Does nothing by default (non-Javadoc)
	 * 
	 * @see
	 * com.lanrerel.db.TransactionListener#transactionAborted(com.lanrerel
	 * .db.DBTransaction)
	 */
	@Override
	public void transactionAborted(DBTransaction transaction) {
		// do nothing by default
	}

}

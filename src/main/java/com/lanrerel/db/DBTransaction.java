package com.lanrerel.db;

/**
 * Lifecycle: begin() starts a transaction, and exactly one of commit() or abort() ends it.
 * isActive() is true in between.
 */
public interface DBTransaction {

	/**
	 * Adds a {@link TransactionListener} to this transaction
	 * 
	 * @param listener
	 *            to add
	 * @return whether the listener was added successfully or if it was added
	 *         already
	 */
	boolean addTransactionListener(TransactionListener listener);

	/**
	 * Counterpart of addTransactionListener. DatabaseChangeMonitor.removeDatabase calls it without
	 * checking the result.
	 */
	boolean removeTransactionListener(TransactionListener listener);

	/**
	 * Returns the transaction listeners that are registered with the
	 * transaction.
	 * 
	 * @return listeners
	 */
	TransactionListener[] getTransactionListeners();

	/**
	 * Returns the database this transaction belongs to.
	 * 
	 * @return the database
	 */
	Database<?> getDatabase();

	/**
	 * Begins a transaction. Throws {@code TransactionException} if a
	 * transaction is already in progress.
	 */
	void begin() throws TransactionException;

	/**
	 * Commit the changes of the current transaction
	 * 
	 * @throws TransactionException
	 *             if a rollback was performed if the commit fails
	 * @throws DatabaseException
	 *             if a severe database error occurs during the access so that a
	 *             transaction can no longer be started
	 */
	void commit() throws TransactionException, DatabaseException;

	/**
	 * Aborts the current transaction without performing the changes done
	 * 
	 * @throws TransactionException
	 *             if the roll back fails
	 * @throws DatabaseException
	 *             if a severe database error occurs during the access so that a
	 *             transaction can no longer be started
	 */
	void abort() throws TransactionException, DatabaseException;

	/**
	 * Returns whether the transaction is currently active meaning that a new
	 * transaction was begun and the {@link #commit()} or {@link #abort()}
	 * method was not yet called.
	 */
	boolean isActive();

	/**
	 * Per setNextToReadOnly, a changed setting takes effect at the next begin() and does not alter
	 * a transaction that is already active.
	 */
	boolean isReadOnly();

	/**
	 * Changes whether the next transaction will be an read-only transaction.
	 * 
	 * @throws UnsupportedOperationException
	 *             if read only transactions are not supported by this database
	 */
	void setNextToReadOnly(boolean enabled) throws TransactionException,
			UnsupportedOperationException;

}

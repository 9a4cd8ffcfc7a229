package com.lanrerel.db;

import com.lanrerel.Warning;

/**
 * Listener notified about the lifecycle of a transaction:
 * begin, finishing, preparation for commit, commit and abort.
 * 
 */
public interface TransactionListener {
	void transactionBegin(DBTransaction transaction);
	
	/**
	 * Overwrite this method to implement a certain behaviour if a transaction
	 * shall be finished <i>anyway</i>.
	 */
	void finishTransaction(DBTransaction transaction) throws DatabaseException;
	
	/**
	 * Called before the commit, unlike transactionCommitted, which runs only after a successful
	 * one.
	 */
	void prepareToCommit(DBTransaction transaction);
	
	/**
	 * Method called on the listener after committing a transaction successfully.
	 * Do not directly start a new transaction here.
	 * @see #transactionAborted(DBTransaction)
	 */
	@Warning("do not directly start a new transaction when implementing this method")
	void transactionCommitted(DBTransaction transaction);
	
	/**
	 * Method called on the listener after a transaction has been aborted.
	 * Do not directly start a new transaction here.
	 * @see #transactionCommitted(DBTransaction)
	 */
	@Warning("do not directly start a new transaction when implementing this method")
	void transactionAborted(DBTransaction transaction);

	/**
	 * Every method is a no-op, so subclasses override only the events they need. The default
	 * finishTransaction never throws.
	 */
	abstract static class Adapter implements TransactionListener {
		public void transactionBegin(DBTransaction transaction) {}

		public void finishTransaction(DBTransaction transaction)
		throws DatabaseException {}

		public void prepareToCommit(DBTransaction transaction) {}

		public void transactionCommitted(DBTransaction transaction) {}

		public void transactionAborted(DBTransaction transaction) {}
	}
	
}

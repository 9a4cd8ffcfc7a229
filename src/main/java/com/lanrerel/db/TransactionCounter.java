package com.lanrerel.db;

/**
 * Counts the transactions begun on a given transaction object, so that
 * changes can be checked for having happened within the expected transaction.
 * 
 */
public class TransactionCounter
extends TransactionListener.Adapter {
	/**
	 * Number of begins seen on ta since this counter was registered.
	 */
	private int counter = 0;
	private final DBTransaction ta;
	
	public TransactionCounter(DBTransaction ta) {
		this.ta = ta;
	}
	
	public DBTransaction getTransaction() {
		return ta;
	}
	
	public int getCounter() {
		return counter;
	}

	/**
	 * Useful when making calculations on a given data set.
	 * @throws TransactionException if <code>count</code> differs from the current counter
	 */
	public void checkCount(int count) throws TransactionException {
		// Record getCounter() before a calculation and pass it here afterwards. Example: recorded
		// 4, two more begins make 6, and the message shows a difference of 2.
		if (count != counter)
			throw new TransactionException("Wrong transaction (difference: " + (counter-count) + ")!");
	}

	@Override
	public void transactionBegin(DBTransaction transaction) {
		// Only begins on the tracked transaction are counted.
		if (!transaction.equals(ta))
			return; 
		counter++;
	}

	public static TransactionCounter getTransactionCounter(DBTransaction ta) {
		TransactionCounter tc = null;
		
		// The lock keeps two callers that also lock ta from each registering their own counter.
		// The first counter found is reused.
		synchronized (ta) {
		
		for (TransactionListener l : ta.getTransactionListeners()) {
			if (l instanceof TransactionCounter) {
				tc = (TransactionCounter) l;
				break;
			}
		}
		
		if (tc == null) {
			tc = new TransactionCounter(ta);
			ta.addTransactionListener(tc);
		}
		
		}
		
		return tc;
	}
}

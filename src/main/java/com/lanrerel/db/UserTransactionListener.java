package com.lanrerel.db;

import com.lanrerel.util.Placeholder;
import com.lanrerel.util.ValueRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * TransactionListener class that sets a fixed user for a transaction and resets it to the old user after committing or aborting the transaction
 * 
 */
public class UserTransactionListener extends TransactionListener.Adapter {
    
    private final ValueRetriever<User> retriever;
    /**
     * Keyed by transaction so that overlapping transactions each restore their own preceding user.
     */
    private final HashMap<DBTransaction,User> map = new HashMap<>();

    /**
     * constructor
     * @param user the user that is set for database modifications until transaction is finished
     */
    public UserTransactionListener(User user) {
        this(new Placeholder<>(user));
    }
    
    /**
     * constructor
     * @param retriever a mechanism for retrieving a user during transaction
     */
    public UserTransactionListener(ValueRetriever<User> retriever) {
        this.retriever = retriever;
    }

    /**
     * registers the current user of the transaction's database as the preceding user for the transaction. A new user is set as current user in the database.
     * @param transaction the transaction to be started
     */
    @Override
    public void transactionBegin(DBTransaction transaction) {
        Database<?> db = transaction.getDatabase();
        // The preceding user is recorded before switching, so endTransaction can restore it. It
        // may be null if the database had no current user.
        map.put(transaction, db.getCurrentUser());

        try {
            db.setCurrentUser(retriever.getRelevantValue());
        } catch (IOException ex) {
            // transactionBegin declares no checked exception, so a retrieval failure is wrapped.
            // The preceding user is already recorded by then.
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * is called if a transaction was committed
     * 
     * @param transaction the transaction that was committed
     */
    @Override
    public void transactionCommitted(DBTransaction transaction) {
        endTransaction(transaction);
    }
    
    /**
     * is called if a transaction is cancelled
     * 
     * @param transaction the transaction that was canceled
     */
    @Override
    public void transactionAborted(DBTransaction transaction) {
        endTransaction(transaction);
    }

    /**
     * restores the preceding user of the given transaction
     * 
     * @param tx the transaction to be ended
     */
    private void endTransaction(DBTransaction tx) {
        tx.getDatabase().setCurrentUser(map.get(tx));
        // The entry is removed after restoring so that finished transactions are not kept in the
        // map.
        map.remove(tx);
    }
}

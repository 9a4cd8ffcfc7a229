package com.lanrerel.db;

import com.lanrerel.util.Factory;
import com.lanrerel.util.ValueRetriever;
import com.lanrerel.util.ValueSetter;
import com.lanrerel.util.Wrapped;

import java.io.IOException;
import java.util.EventObject;
import java.util.concurrent.Callable;

/**
 * sequential and thread-safe generator of new numbers that handles
 * transactions. While the transaction counter stays the same, new numbers are
 * generated locally by incrementing the cached number; otherwise the base
 * number is retrieved again from the wrapped number generator
 *
 */
public class TransactionalNumberGenerator implements Wrapped<ValueRetriever<Long>>,
        ValueRetriever<Long>, Factory<Long>, IDFactory {

    private ValueRetriever<Long> numberGenerator;
    private DBTransaction tx;
    private TransactionCounter tc;
    /**
     * -1 means nothing is cached yet, so the first call always fetches its base number from the
     * wrapped generator.
     */
    private long cachedCount = -1;
    /**
     * -1 means no transaction counter was recorded yet. The guard in generateNewCount relies on
     * the counter itself never being negative.
     */
    private int cachedTransaction = -1;
    private boolean dirty;

    /**
     * constructor
     *
     * @param numberGenerator the value collector/generator that is used as the
     * basis for the transactional number generator
     * @param tx the transaction in which all numbers are used
     */
    public TransactionalNumberGenerator(
            ValueRetriever<Long> numberGenerator, DBTransaction tx) {
        if (tx == null || numberGenerator == null) {
            throw new NullPointerException();
        }
        this.numberGenerator = numberGenerator;
        this.tx = tx;
        // The counter is looked up once, for the one transaction this generator is bound to.
        this.tc = TransactionCounter.getTransactionCounter(tx);
    }

    /**
     * @return the transaction in which context the id numbers are generated
     */
    public DBTransaction getTransaction() {
        return tx;
    }

    /**
     * returns the ValueRetriever is the basis for the transactional
     * number generator
     *
     * @return ValueRetriever that is used to generate IDs
     */
    @Override
    public ValueRetriever<Long> unwrap() {
        return numberGenerator;
    }

    /**
     * @return true if newIDs were generated and not yet stored in the basis value retriever
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * registers a listener on the transaction that, when the transaction is
     * finished and new numbers were generated, stores the current count using
     * the given value setter
     *
     * @param setter the value setter that is used for updating the number
     * generator at the end of an update
     * @return the transaction listener that is used to update values
     */
    public TransactionListener enableUpdateOnFinishTransaction(final ValueSetter<Long> setter) {
        TransactionListener listener = new TransactionListener.Adapter() {
            @Override
            public void finishTransaction(DBTransaction transaction)
                    throws DatabaseException {
                if (!isDirty()) {
                    return;
                }
                try {
                    // The last number handed out is stored, not the next free one. With a base of
                    // 100 and two local increments, 102 is stored. dirty is cleared only after the
                    // setter succeeds, so a failed store stays pending for a later finish.
                    setter.setRelevantValue(getCurrentCount());
                    dirty = false;
                } catch (DatabaseException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw new DatabaseException(ex);
                }
            }
        };
        tx.addTransactionListener(listener);
        return listener;
    }

    /**
     * generates the next serial number. a sequence of new numbers for
     * concurrently active transactions is kept internal during a transaction
     *
     * @return the next newID
     * @throws IOException if generating a new ID fails
     */
    protected synchronized long generateNewCount() throws IOException {
        DBUtils.ensureActive(tx);
        // While the transaction counter is unchanged, numbers come from the local cache. Example:
        // the base returns 100 at counter 5, and later calls at counter 5 return 101, 102. Once
        // the counter changes, the base is asked again.
        if (cachedTransaction > -1 && tc.getCounter() == cachedTransaction) {
            // Locally incremented numbers are not yet known to the base retriever, so the update
            // listener must store them.
            dirty = true;
            return ++cachedCount;
        }

        cachedCount = numberGenerator.getRelevantValue();
        cachedTransaction = tc.getCounter();
        // A freshly fetched number came from the base itself, so nothing is pending.
        dirty = false;
        return cachedCount;
    }

    /**
     * Returns -1 before any number was generated.
     */
    public Long getCurrentCount() {
        return cachedCount;
    }

    /**
     * {@inheritDoc }
     *
     * @return new newID
     * @throws DatabaseException if generating the new number in the
     * transaction fails
     */
    @Override
    public Long getRelevantValue() throws DatabaseException {
        Callable<Long> call = new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return generateNewCount();
            }
        };
        // Every number is generated through DBUtils.runInTransaction on the bound transaction, so
        // the cache is only touched in that context.
        return DBUtils.runInTransaction(call, tx,true);
    }

    /**
     * same as getRelevantValue - the EventObject is ignored and null is
     * allowed.
     *
     * @param eo ignored
     * @return value that would be returned from getRelevantValue()
     * @throws DatabaseException in case getting a new count failed in the
     * transaction
     */
    @Override
    public Long createInstance(EventObject eo) throws Exception {
        return getRelevantValue();
    }

    /**
     * generates a new ID for an entry of the given type. a general sequence of
     * new IDs for concurrently active transactions is kept internal during a
     * transaction. therefore, the same entry class is not used for a dedicated
     * sequence in regards to the other entry classes
     *
     * @param entryClass the type of entries for which a new ID is to be
     * generated
     * @return new ID object
     * @throws DatabaseException if generating the new ID fails
     */
    @Override
    public Object generateNewID(Class<? extends DBEntry> entryClass) throws DatabaseException {
        return getRelevantValue();
    }
}

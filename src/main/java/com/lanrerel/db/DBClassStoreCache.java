package com.lanrerel.db;

import com.lanrerel.util.CascadingFilter;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Processor;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * Class store wrapper that provides caching of objects.
 * 
 */
public class DBClassStoreCache<T extends DBEntry> extends WrappedDBClassStore<T> implements TransactionListener {

    /**
     * Special marker filter that can be used to mark classes as already being
     * cached. Objects fetched by this filter are already available in the 
     * cache and need no further processing.
     */
    public static class PrefetchedFilter<T> implements CascadingFilter<T> {
        
        /**
         * May be null, in which case the marker filter accepts every cached entry.
         */
        private Filter<? super T> innerFilter;
        
        public PrefetchedFilter() {
            this(null);
        }
        
        public PrefetchedFilter(Filter<? super T> innerFilter) {
            this.innerFilter = innerFilter;
        }
        
        public Filter<? super T> getInnerFilter() {
            return innerFilter;
        }
        
        public synchronized void setInnerFilter(Filter<? super T> filter) {
            innerFilter = filter;
        }
        
        /**
         * Only the inner filter decides acceptance. The marker itself rejects nothing.
         */
        public synchronized boolean accept(T entry) {
            if (innerFilter != null && !innerFilter.accept(entry))
                return false;
            return true;
        }
    }

    /**
     * Keys are held weakly, so a mapping disappears once nothing else references its id object.
     * Values are soft references, so the entries themselves may be cleared under memory pressure.
     */
    private final WeakHashMap<Object, SoftReference<T>> cache = new WeakHashMap<Object, SoftReference<T>>();
    private int cacheHitCounter = 0;

    /**
     * Creates a new cache store for the specified class store. The cache is
     * cleared upon transaction start and end and its contents are softly
     * referenced.
     * 
     * @param store the store to wrap and cache
     * @throws ClassCastException if the store cannot be cast to the cache
     */
    public DBClassStoreCache(DBClassStore<T> store) throws ClassCastException {
        super(store);
        // The cache registers itself with the transaction. It stays registered until stopListening
        // is called.
        getDatabase().getTransaction().addTransactionListener(this);
    }

    /**
     * Removes the internally registered transaction listener.
     */
    public synchronized void stopListening() {
        getDatabase().getTransaction().removeTransactionListener(this);
    }

    /**
     * Returns the number of items in the cache.
     * 
     * <p>Don't forget that the cache contents are weakly referenced and so when
     * items are garbage collected they are removed from the cache.</p>
     * 
     * @return the number of items in the cache
     */
    public synchronized int getCacheSize() {
        return cache.size();
    }

    /**
     * Returns the number of times items in the cache were successfully reused.
     * 
     * @return the number of times items were reused
     */
    public int getCacheHitCounter() {
        return cacheHitCounter;
    }

    /**
     * Resets the cache hit counter.
     * 
     * @see #getCacheHitCounter()
     */
    public void resetCacheHitCounter() {
        cacheHitCounter = 0;
    }

    /**
     * Implements the containsID method to use the cache for any containsId requests.
     * If a matching object is found in the cache, then it's used. Otherwise the
     * containsID is forwarded to the internal class store.
     */
    public synchronized boolean containsID(Object id) throws DatabaseException {
        // A key whose soft reference has already been cleared still counts as present here.
        if (cache.containsKey(id))
            return true;

        // not cached
        return super.containsID(id);
    }

    /**
     * Implements the deletion method to clear the cache upon any deletions
     * and use the internal store for the deletion.
     */
    public synchronized int deleteEntries(Filter<? super T> filter)
            throws DatabaseException {
        // clear cache upon deletion...would only have to remove the
        // filtered items from the cache but it's simplest to clear
        // contents
        cache.clear();

        return super.deleteEntries(filter);
    }
    
    /**
     * Deletes the entry from the cache and the internal datastore.
     */
    public synchronized boolean deleteEntry(Object id) throws DatabaseException {
        // The id is removed before delegating, so a later getEntry cannot serve the deleted object
        // from the cache.
        cache.remove(id);
        
        return super.deleteEntry(id);
    }

    /**
     * Implements the fetch method to return an enumeration of objects from the
     * store. Note that each fetched object is also cached. Caution: If you
     * fetch ALL the objects of a store, then this may result in performance
     * problems because each object will be cached.
     */
    public synchronized DBEnumeration<T> fetch(Filter<? super T> filter)
            throws DatabaseException {
        // A PrefetchedFilter is answered only from the cache and never reaches the wrapped store.
        // Only entries already read during this transaction can appear.
        if (filter instanceof PrefetchedFilter) {
            final Iterator<SoftReference<T>> i = new ArrayList<SoftReference<T>>(cache.values()).iterator(); 
            
            AbstractDBEnumeration<T> e = new AbstractDBEnumeration<T>() {
                protected T getNextElement() throws Exception {
                    if (!i.hasNext())
                        return null;
                    
                    T entry = null;
                    
                    // skip references that were already cleared
                    while (i.hasNext() && entry == null) {
                        SoftReference<T> ref = i.next();
                        entry = ref.get();
                    }
                    
                    return entry;
                }
                
                // Nothing to release, because no enumeration of the wrapped store is open.
                public void close() throws DatabaseException {
                    // no need to close an iterator
                }
            };
            e.setFilter(filter);
            return e;
        }
        
        DBEnumeration<T> e = super.fetch(filter);

        // Entries are cached only as they are consumed from the enumeration, not up front.
        e = AbstractDBEnumeration.processDB(e, new Processor<T, RuntimeException>() {
            public T process(T entry) {
                synchronized (DBClassStoreCache.this) {
                    cache.put(entry.getID(), new SoftReference<T>(entry));
                }
                return entry;
            }
        });
 
        return e;
    }

    /**
     * Implements the getEntry method to check the cache for objects with the
     * specified ID and only calls the internal store if the object isn't found
     * within the cache. After the internal store is called the new object is
     * added into the cache.
     */
    public synchronized T getEntry(Object id) throws DatabaseException {
        // A cleared reference falls through to the wrapped store, and the reloaded entry is cached
        // again.
        Reference<T> ref = cache.get(id);
        if (ref != null) {
            T entry = ref.get();
            if (entry != null) {
                cacheHitCounter++;
                return entry;
            }
        }

        // not in cache
        T entry = super.getEntry(id);

        // null values not cached
        if (entry == null)
            return null;

        // entry cached for future use
        cache.put(entry.getID(), new SoftReference<T>(entry));
        return entry;
    }

    /**
     * Returns the stub of the cached entry if present, otherwise delegates to
     * the internal store.
     */
    public synchronized Stub<T> getStub(Object id) throws DatabaseException {
        // Same cache lookup as getEntry, so a hit also increments the counter.
        Reference<T> ref = cache.get(id);
        if (ref != null) {
            T entry = ref.get();
            if (entry != null) {
                cacheHitCounter++;
                return Stub.asStub(entry);
            }
        }

        // not cached
        return super.getStub(id);
    }

    /**
     * Delegates to the internal store and then caches the inserted object.
     */
    public synchronized void insert(T entry) throws DatabaseException {
        super.insert(entry);
        // update value in cache
        cache.put(entry.getID(), new SoftReference<T>(entry));
    }

    /**
     * Delegates to the internal store and then caches the updated object.
     */
    public synchronized void update(T entry) throws DatabaseException {
        super.update(entry);
        cache.put(entry.getID(), new SoftReference<T>(entry));
    }

    public void finishTransaction(DBTransaction transaction)
            throws DatabaseException {}

    public void prepareToCommit(DBTransaction transaction) {}
    
    /**
     * The cache is cleared on begin, abort and commit, so a cached object never outlives the
     * transaction it was read in.
     */
    public synchronized void transactionAborted(DBTransaction transaction) {
        cache.clear();
    }

    public synchronized void transactionBegin(DBTransaction transaction) {
        // clear cache upon new transaction to avoid referencing data prior to transaction
        cache.clear();
    }

    public synchronized void transactionCommitted(DBTransaction transaction) {
        // no need to update cache so just clear
        cache.clear();
    }
}

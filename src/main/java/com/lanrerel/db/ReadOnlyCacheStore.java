package com.lanrerel.db;

import com.lanrerel.util.AbstractIterator;
import com.lanrerel.util.Filter;
import com.lanrerel.util.PatternExtractor;
import com.lanrerel.util.Refreshable;
import com.lanrerel.util.SoftHolder;
import com.lanrerel.util.ValueRetriever;
import com.lanrerel.util.Wrapped;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * A data store that caches a given store in a read-only cache. In order to get the latest version
 * of a store all cached information must be discarded. The caching of this store is implemented
 * with a soft reference.
 */
public class ReadOnlyCacheStore<T extends DBEntry> implements DBClassStore<T>, Wrapped<DBClassStore<T>>, Refreshable {
	private final DBClassStore<T> store;
	/**
	 * Holds the filtered entries keyed by id, loaded in one pass on first access. Once the soft
	 * reference is cleared, the next access reloads everything from the store.
	 */
	private final SoftHolder<Hashtable<Object, T>> cache;
	private boolean editable; // TODO: possibly do not use the cache if editable

	/**
	 * Creates a new cache store for the given data store.
	 * 
	 * @param store the underlying store
	 */

	public ReadOnlyCacheStore(DBClassStore<T> store) {
		this(store, null);
	}

	/**
	 * Creates a new cache store for the given data store.
	 * 
	 * @param store the underlying store
	 * @param filter filter used to restrict the cached entries
	 */
	public ReadOnlyCacheStore(final DBClassStore<T> store, final Filter<? super T> filter) {
		this.store = store;
		final ValueRetriever<Hashtable<Object, T>> retriever = new ValueRetriever<Hashtable<Object, T>>() {
			@Override
			public Hashtable<Object, T> getRelevantValue() throws IOException {
				// The filter is fixed at construction and applies to every later reload.
				return DBUtils.<T> mapEntries(store, filter);
			}
		};
		cache = new SoftHolder<Hashtable<Object, T>>(retriever);
	}

	@Override
	public DBClassStore<T> unwrap() {
		return store;
	}

	/**
	 * Refreshes the content of the cached store.
	 */
	@Override
	public synchronized void refreshContent() throws DatabaseException {
		// Reloads right away, so the full load cost and any load error surface here rather than on
		// the next read.
		cache.clear();
		getMap();
	}

	private Hashtable<Object, T> getMap() throws DatabaseException {
		try {
			return cache.getRelevantValue();
		} catch (IOException ex) {
			// Load failures reach callers as DatabaseException with the IOException as cause.
			throw new DatabaseException(ex);
		}
	}

	@Override
	public Database<? > getDatabase() {
		return store.getDatabase();
	}

	@Override
	public Class<T> getEntryClass() {
		return store.getEntryClass();
	}

	@Override
	public DBEnumeration<T> fetch(Filter<? super T> filter) throws DatabaseException {
		// Filters the cached values in memory. Changes made directly to the underlying store
		// appear only after refreshContent or a reload.
		return AbstractDBEnumeration.wrap(AbstractIterator.<T> enumerate(AbstractIterator.<T> filter(getMap()
				.values().iterator(), filter)));
	}

	@Override
	public DBEnumeration<Stub<T>> fetchStubs(Filter<? super Stub<? > > filter) throws DatabaseException {
		PatternExtractor<T, Stub<T>> pe = new PatternExtractor<T, Stub<T>>() {
			@Override
			public Stub<T> extractPattern(T entry) {
				return Stub.<T> asStub(entry);
			}
		};
		return AbstractDBEnumeration.wrap(AbstractIterator.enumerate(AbstractIterator.filter(
				AbstractIterator.convert(getMap().values().iterator(), pe), filter)));
	}

	@Override
	public T getEntry(Object id) throws DatabaseException {
		// Returns null for ids absent from the cache, including those excluded by the construction
		// filter.
		return getMap().get(id);
	}

	@Override
	public Stub<T> getStub(Object id) throws DatabaseException {
		return Stub.<T> asStub(getEntry(id));
	}

	@Override
	public int size(Filter<? super T> filter) throws DatabaseException {
		if (filter == null)
			return getMap().size();
		int n = 0;
		for (Iterator<T> it = AbstractIterator.<T> filter(getMap().values().iterator(), filter); it.hasNext(); it.next())
			n++;
		return n;
	}

	@Override
	public boolean containsID(Object id) throws DatabaseException {
		return getMap().containsKey(id);
	}

	@Override
	public boolean deleteEntry(Object id) throws DatabaseException {
		// Writes are refused unless editable is set. Allowed writes go to the underlying store and
		// then reload the whole cache.
		if (!editable)
			throw new DBAccessDeniedWarning("operation not allowed for this read-only store");
		boolean flag = store.deleteEntry(id);
		// The cache is reloaded only when something was actually deleted.
		if (flag)
			refreshContent();
		return flag;
	}

	@Override
	public int deleteEntries(Filter<? super T> filter) throws DatabaseException {
		if (!editable)
			throw new DBAccessDeniedWarning("operation not allowed for this read-only store");
		int n = store.deleteEntries(filter);
		if (n > 0)
			refreshContent();
		return n;
	}

	@Override
	public void insert(T entry) throws DatabaseException {
		if (!editable)
			throw new DBAccessDeniedWarning("operation not allowed for this read-only store");
		store.insert(entry);
		refreshContent();
	}

	@Override
	public Object generateNewID() throws DatabaseException, UnsupportedOperationException {
		// Unlike the other write methods, this throws UnsupportedOperationException rather than
		// DBAccessDeniedWarning.
		if (!editable)
			throw new UnsupportedOperationException("operation not allowed for this read-only store");
		return store.generateNewID();
	}

	@Override
	public Object insertAsNew(T entry) throws DatabaseException, UnsupportedOperationException {
		if (!editable)
			throw new DBAccessDeniedWarning("operation not allowed for this read-only store");
		Object value = store.insertAsNew(entry);
		refreshContent();
		return value;
	}

	@Override
	public void update(T entry) throws DatabaseException {
		if (!editable)
			throw new DBAccessDeniedWarning("operation not allowed for this read-only store");
		store.update(entry);
		refreshContent();
	}
}

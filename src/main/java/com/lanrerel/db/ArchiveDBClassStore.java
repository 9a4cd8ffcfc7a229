/*
 * Combines a primary store, held by the wrapper superclass, with a second archive store. Lookups,
 * fetches, counts and existence checks use the primary first and then fall back to the archive or
 * add its results, but only while the archive is enabled. Deletes and updates reach the archive
 * only when both the enabled and the edit flags are set. moveToArchive copies matching primary
 * entries into the archive and deletes them from the primary, whatever the flags say.
 */
package com.lanrerel.db;

import com.lanrerel.Todo;
import com.lanrerel.Warning;
import com.lanrerel.util.Filter;

/**
 * A wrapped DBClassStore that adds an archive store, which is also consulted
 * for lookups while the archive is enabled.
 * 
 */
@Warning("due to missing X/A support, updates of the archive may not be transactionally consistent")
@Todo("support X/A via TransactionListener")
public class ArchiveDBClassStore<T extends DBEntry> extends WrappedDBClassStore<T> implements ArchivedStore<T> {
	private DBClassStore<T> archive;
	/**
	 * Starts false, so archive edits stay off until setEnableArchiveEdit(true) is called.
	 */
	private boolean enabled;
	private boolean enableArchiveEdit;

	public ArchiveDBClassStore(DBClassStore<T> store, DBClassStore<T> archive, boolean enableArchive) {
		super(store);
		this.archive = archive;
		this.enabled = enableArchive;
	}

	@Override
	public boolean isArchiveEnabled() {
		return enabled;
	}

	@Override
	public synchronized void setArchiveEnabled(boolean flag) {
		enabled = flag;
	}

	@Override
	public boolean isEnableArchiveEdit() {
		return enableArchiveEdit;
	}

	@Override
	@Warning("if set to true, updates/deletes on the archive may commit even if the current transaction aborts in the current implementation")
	public synchronized void setEnableArchiveEdit(boolean enableArchiveEdit) {
		this.enableArchiveEdit = enableArchiveEdit;
	}

	@Override
	public boolean containsID(Object id) throws DatabaseException {
		// The archive is asked only when the primary lacks the id and the archive is enabled.
		if (super.containsID(id)) {
			return true;
		}
		if (!enabled) {
			return false;
		}

		return archive.containsID(id);
	}

	@Override
	public boolean deleteEntry(Object id) throws DatabaseException {
		// The archive delete is tried only if the primary deleted nothing, so an id held by both
		// stores is removed from the primary alone.
		if (super.deleteEntry(id)) {
			return true;
		}
		if (enabled && enableArchiveEdit) {
			return archive.deleteEntry(id);
		} else {
			return false;
		}
	}

	@Override
	public synchronized int deleteEntries(Filter<? super T> filter) throws DatabaseException {
		int count = 0;
		if (enabled && enableArchiveEdit) {
			count = archive.deleteEntries(filter);
		}
		// The total adds both stores' counts: for example, 2 archived matches and 3 primary
		// matches return 5.
		return count + super.deleteEntries(filter);
	}

	@Override
	public synchronized void update(T entry) throws DatabaseException {
		if (enabled && enableArchiveEdit) {
			// This checks the primary store field directly, because this class's containsID would
			// also report archived ids and the archive branch would never be taken.
			if (!store.containsID(entry.getID()) && archive.containsID(entry.getID())) {
				archive.update(entry);
			} else {
				super.update(entry);
			}
		} else {
			super.update(entry);
		}
	}

	@Override
	public synchronized DBEnumeration<T> fetch(Filter<? super T> filter) throws DatabaseException {
		DBEnumeration<T> e = super.fetch(filter);
		if (!enabled) {
			return e;
		}

		return AbstractDBEnumeration.add(e, archive.fetch(filter));
	}

	@Override
	public synchronized DBEnumeration<Stub<T>> fetchStubs(Filter<? super Stub<?>> filter) throws DatabaseException {
		DBEnumeration<Stub<T>> e = super.fetchStubs(filter);
		if (!enabled) {
			return e;
		}

		return AbstractDBEnumeration.add(e, archive.fetchStubs(filter));
	}

	@Override
	public synchronized T getEntry(Object id) throws DatabaseException {
		T entry = super.getEntry(id);
		if (entry == null && enabled) {
			return archive.getEntry(id);
		}
		return entry;
	}

	@Override
	public synchronized Stub<T> getStub(Object id) throws DatabaseException {
		Stub<T> stub = super.getStub(id);
		if (stub == null && enabled) {
			return archive.getStub(id);
		}
		return stub;
	}

	@Override
	public int size(Filter<? super T> filter) throws DatabaseException {
		// Counts are summed without merging, so an entry matched in both stores is counted twice.
		int size = super.size(filter);
		if (enabled) {
			size += archive.size(filter);
		}
		return size;
	}

	@Override
	public int moveToArchive(Filter<? super T> filter) throws DatabaseException {
		int count = 0;
		// Each entry is inserted into the archive before it is deleted from the primary. If the
		// insert throws, the entry stays in the primary and the loop stops, with earlier moves
		// already done.
		DBEnumeration<T> e = store.fetch(filter);
		while (e.hasMoreElements()) {
			T entry = e.nextElement();
			archive.insert(entry);
			store.deleteEntry(entry.getID());
			count++;
		}
		return count;
	}

}

package com.lanrerel.db;

import com.lanrerel.Warning;
import com.lanrerel.calendar.TimeSystem;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Task;
import com.lanrerel.util.Wrapped;

import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Keeps locks as LockEntry rows in one store. lock refuses a reference that already has an entry.
 */
public class LockManager implements Wrapped<DBClassStore<LockEntry>> {

	private final DBClassStore<LockEntry> store;
	private final Database<?> db;
	private final DBTransaction tx;
	private TimeSystem ts = TimeSystem.SYSTEM_TIME;
	private Task<Exception> writeLockTask;

	public LockManager(DBClassStore<LockEntry> store) {

		this.store = store;
		db = store.getDatabase();
		// The transaction is fetched once and reused for every write call.
		tx = db.getTransaction();
	}

	public DBClassStore<LockEntry> getStore() {

		return store;
	}

	public DBClassStore<LockEntry> unwrap() {

		return getStore();
	}

	public boolean isLocked(DBReference ref) throws DatabaseException {

		// Empty references are rejected before the store is touched.
		if (DefaultDBReference.isEmpty(ref))
			throw new IllegalArgumentException("empty reference");

		return store.size(getFilterFor(ref)) > 0;
	}

	public boolean isLockedWithToken(DBReference ref, String token)
			throws DatabaseException {

		if (DefaultDBReference.isEmpty(ref))
			throw new IllegalArgumentException("empty reference");

		LockEntry entry = DBUtils.getFirstEntry(store, getFilterFor(ref));
		if (entry == null)
			return false;

		// token must not be null whenever a lock exists for ref.
		return token.equals(entry.getToken());
	}

	public LockInfo getLockInfo(DBReference ref) throws DatabaseException {

		if (DefaultDBReference.isEmpty(ref))
			throw new IllegalArgumentException("empty reference");

		LockEntry entry = DBUtils.getFirstEntry(store, getFilterFor(ref));
		if (entry == null)
			return null;

		LockInfo info = new LockInfo();
		info.reference = entry.getReference();
		info.who = entry.getWho();
		info.where = entry.getWhere();
		info.when = entry.getTime();
		info.why = entry.getWhy();

		return info;
	}

	/**
	 * Runs inside each lock, release and force-unlock transaction, before the existing lock is
	 * read.
	 */
	public void writeLock() throws Exception {

		if (writeLockTask != null)
			writeLockTask.runTask();
	}

	/**
	 * sets an optional task that is run first before this instance of
	 * {@code LockManager} locks, releases or force-unlocks a reference
	 */
	synchronized public void setWriteLockTask(
			Task<Exception> task) {

		writeLockTask = task;
	}

	/**
	 * Locks the specified reference by using the specified person,
	 * location and reason. If the reference has already aquired a lock, an
	 * exception will be thrown.
	 * 
	 * @return returns a token
	 * @throws DatabaseException
	 *             database backend + data access errors
	 * @throws NotApplicableDataWarning
	 *             if lock already exists for the specified reference
	 */
	public String lock(final DBReference ref, final String who,
			final String where, final String why) throws DatabaseException,
			NotApplicableDataWarning {

		if (DefaultDBReference.isEmpty(ref))
			throw new IllegalArgumentException("empty reference");

		Callable<String> call = new Callable<String>() {

			public String call() throws Exception {

				writeLock();
				// The check and the insert run in the same transaction call.
				if (isLocked(ref)) {
					throw new NotApplicableDataWarning(
							"reference already locked: " + ref);
				}

				String token = generateToken();
				// The time comes from ts, so a substituted TimeSystem decides the value that
				// forceUnlock later compares exactly.
				LockEntry entry = new LockEntry(store.generateNewID(), ref, who,
						where, ts.currentTimeMillis(), why, token);
				store.insert(entry);

				return token;
			}
		};

		return DBUtils.runInTransaction(call, tx, true);
	}

	/**
	 * simply calls release
	 * 
	 * @throws DatabaseException
	 *             database backend + data access errors
	 * @throws NotApplicableDataWarning
	 *             if the token is wrong
	 * @see #release(DBReference, String)
	 */
	public boolean unlock(DBReference ref, String token)
			throws NotApplicableDataWarning, DatabaseException {

		return release(ref, token);
	}

	/**
	 * releases the lock based on the given reference and token
	 * 
	 * @return true if the lock existed, false otherwise
	 * @throws DatabaseException
	 *             database backend + data access errors
	 * @throws NotApplicableDataWarning
	 *             if the token is, in fact, incorrect
	 */
	public boolean release(final DBReference ref, final String token)
			throws NotApplicableDataWarning, DatabaseException {

		if (DefaultDBReference.isEmpty(ref))
			throw new IllegalArgumentException("empty reference");

		Callable<Boolean> call = new Callable<Boolean>() {

			public Boolean call() throws Exception {

				writeLock();

				LockEntry entry = DBUtils.getFirstEntry(store,
						getFilterFor(ref));
				if (entry == null)
					return false;

				// A wrong token throws. A false return means only that no lock existed.
				if (!entry.getToken().equals(token))
					throw new NotApplicableDataWarning("wrong token");

				return store.deleteEntry(entry.getID());
			}
		};

		return DBUtils.runInTransaction(call, tx, true);
	}

	/**
	 * forces the unlocking on the specified reference regardless of the
	 * token that was issued, as long as the original lock time matches
	 * 
	 * @param ref
	 *            reference to be unlocked
	 * @param lockTime
	 *            original locktime to be matched for consistency
	 * @throws NotApplicableDataWarning
	 *             if {@code lockTime} is not the original locktime
	 * @throws DatabaseException
	 *             database backend + data access errors
	 * @return true if lock was found, false otherwise
	 */
	public boolean forceUnlock(final DBReference ref, final long lockTime)
			throws DatabaseException {

		if (DefaultDBReference.isEmpty(ref))
			throw new IllegalArgumentException("empty reference");

		Callable<Boolean> call = new Callable<Boolean>() {

			public Boolean call() throws Exception {

				writeLock();

				LockEntry entry = DBUtils.getFirstEntry(store,
						getFilterFor(ref));
				if (entry == null)
					return false;

				// lockTime must equal the stored milliseconds exactly, for example the value from
				// LockInfo.when.
				if (entry.getTime() != lockTime) {
					throw new NotApplicableDataWarning("wrong locktime");
				}

				return store.deleteEntry(entry.getID());
			}
		};

		return DBUtils.runInTransaction(call, tx, true);
	}

	/**
	 * deletes all locks acquired before
	 * {@code anyLockAquiredBeforeThisTime}. Returns number of locks deleted.
	 * 
	 * @return deleted number of locks
	 * @throws DatabaseException
	 */
	@Warning("goes through all entries and deletes all those that qualify; use w/ caution!")
	public int forceUnlockForAll(long anyLockAquiredBeforeThisTime)
			throws DatabaseException {

		Filter<LockEntry> filter = new Filter<LockEntry>() {

			public boolean accept(LockEntry entry) {

				// Strictly earlier: a lock taken exactly at the given time is kept.
				return entry.getTime() < anyLockAquiredBeforeThisTime;
			}
		};

		Callable<Integer> call = new Callable<Integer>() {

			public Integer call() throws DatabaseException {

				return store.deleteEntries(filter);
			}
		};

		return DBUtils.runInTransaction(call, tx, true);
	}

	public TimeSystem getTimeSystem() {

		return ts;
	}

	synchronized public void setTimeSystem(
			TimeSystem ts) {

		// Null is refused, so getTimeSystem never returns null.
		if (ts == null)
			throw new NullPointerException();
		this.ts = ts;
	}

	public String generateToken() {

		// A random UUID in its 36-character text form.
		return UUID.randomUUID().toString();
	}

	public Filter<LockEntry> getFilterFor(final DBReference ref) {

		return new Filter<LockEntry>() {

			public boolean accept(LockEntry entry) {

				// Matches entries by DefaultDBReference.sameReference, not by object identity.
				return DefaultDBReference.sameReference(ref,
						entry.getReference());
			}
		};
	}
}

/*
 * Wraps another DBClassStore so that every store operation runs through callStore. callStore locks
 * the database's transaction object, checks for or begins a transaction, asks the access
 * controller, and notifies the store listeners before and after the call. On any failure it
 * reports the error to the listeners and aborts a transaction it began itself. Results of fetch
 * and fetchStubs are wrapped in a Fetcher, which reports the time of each enumeration call to the
 * same listeners. The flags automatedTransaction, ensureTransactions and versionControl change how
 * transactions are handled and which update events are produced.
 */
package com.lanrerel.db;

import com.lanrerel.calendar.Stopwatch;
import com.lanrerel.util.Filter;
import com.lanrerel.util.logging.Level;

import java.io.IOException;
import java.util.concurrent.Callable;

class DBClassStoreWrapper<T extends DBEntry> implements DBClassStore<T>
{
	/**
	 * Set by casting the wrapped store's database, so the constructor throws ClassCastException
	 * when that database is not an AbstractDatabase.
	 */
	private final AbstractDatabase<?> db;
	private final DBClassStore<T> store;
	/**
	 * When true, callStore begins a transaction if none is active and ends it itself; when false,
	 * a transaction must already be active.
	 */
	private boolean automatedTransaction;
	/**
	 * Checked only by fetch and fetchStubs, which ask DBUtils.ensureActive for an active
	 * transaction before fetching.
	 */
	private boolean ensureTransactions;
	/**
	 * When true, each write event is a DBVersionedUpdateEvent carrying the old and new entry, and
	 * deleteEntries deletes one entry at a time.
	 */
	private boolean versionControl;
	
	/**
	 * Wraps an enumeration and reports each call on it to the store listeners.
	 */
	class Fetcher<X extends DBEntry> implements DBEnumeration<X>
	{
		private final DBEnumeration<X> e;
		private final DBClassStoreWrapper<?> store;
		
		Fetcher(DBEnumeration<X> e, DBClassStoreWrapper<?> store)
		{
			this.e = e;
			this.store = store;
		}
		
		/**
		 * Each listener is called in turn, and an exception from one is only logged at
		 * DB_LISTENER_DEBUG, so the remaining listeners still run and the enumeration's own result
		 * is returned as normal.
		 */
		void call(String method, long timeTaken)
		{
			for(DBStoreListener l : this.store.getDatabase().getStoreListeners())
			{
				try
				{
					l.fetchCall(this.store, this, method, timeTaken);
				}
				catch(Exception ex)
				{
					DBClassStoreWrapper.this.getDatabase().getLogger().
						log(this, DBAccessLoggerLevel.DB_LISTENER_DEBUG, ex, ex.getMessage(), l);
				}
			}
		}
		
		@Override
		public boolean hasMoreElements()
		{
			// The time is in milliseconds around the delegate call only; if the delegate throws,
			// no listener is told.
			long time = System.currentTimeMillis();
			boolean value = this.e.hasMoreElements();
			this.call("hasMoreElements", System.currentTimeMillis() - time);
			
			return value;
		}
		@Override
		public X nextElement()
		{
			long time = System.currentTimeMillis();
			X value = this.e.nextElement();
			this.call("nextElement", System.currentTimeMillis() - time);
			
			return value;
		}
		
		@Override
		public void close() throws IOException
		{
			long time = System.currentTimeMillis();
			this.e.close();
			this.call("close", System.currentTimeMillis() - time);
		}
	}
	
	public DBClassStoreWrapper(DBClassStore<T> store) throws ClassCastException
	{
		this(store, false);
	}
	public DBClassStoreWrapper(DBClassStore<T> store, boolean automatedTransaction)
	throws ClassCastException
	{
		this(store, automatedTransaction, false);
	}
	public DBClassStoreWrapper(DBClassStore<T> store,
		boolean automatedTransaction, boolean ensureTransactions)
	throws ClassCastException
	{
		this.store = store;
		this.db = (AbstractDatabase<?>)store.getDatabase();
		this.automatedTransaction = automatedTransaction;
		this.ensureTransactions = ensureTransactions;
	}
	public synchronized boolean hasAutomatedTransaction()
	{
		return automatedTransaction;
	}
	public synchronized void setAutomatedTransaction(boolean flag)
	{
		this.automatedTransaction = flag;
	}
	public synchronized boolean isEnsureTransactions()
	{
		return ensureTransactions;
	}
	public synchronized void setEnsureTransactions(boolean ensureTransactions)
	{
		this.ensureTransactions = ensureTransactions;
	}
	public boolean isVersionControl()
	{
		return this.versionControl;
	}
	public synchronized void setVersionControl(boolean versionControl)
	{
		this.versionControl = versionControl;
	}
	
	DBClassStore<? extends DBEntry> getInternalStore() { return this.store; }
	
	@Override
	public AbstractDatabase<?> getDatabase() { return this.db; }
	
	@Override
	public Class<T> getEntryClass() { return this.store.getEntryClass(); }
	
	/**
	 * Executes the given method on the wrapped store, handling access control,
	 * listener notification and (if enabled) automated transactions.
	 */
	private Object callStore(DBMethod option, Object param)
	throws DatabaseException
	{
		// Callers sharing the same transaction object are serialized by the synchronized block
		// below, which covers the whole store call and all listener notifications.
		DBTransaction tx = this.db.getTransaction();
		boolean transactionBegunHere = false;
		synchronized(tx)
		{
			// Without automated transactions the caller must already have begun one. With them, a
			// transaction is begun only if none is active, and transactionBegunHere records this so that
			// only a transaction begun here is committed or aborted here.
			if(this.automatedTransaction == false)
				this.db.checkTransactionActive();
			else if(tx.isActive() == false)
			{
				tx.begin();
				transactionBegunHere = true;
			}
			DBAccessController controller = this.db.getAccessController();
			if(controller != null)
				controller.checkAccess(this, option, param);
			
			DBStoreListener[] listeners = this.db.getStoreListeners();
			Object value;
			try
			{
				// A DBVetoException from prepareDatabaseCall is rethrown and stops the call, while
				// other listener exceptions are logged and the call proceeds.
				for(DBStoreListener listener : listeners)
				{
					try
					{
						listener.prepareDatabaseCall(this, option, param);
					}
					catch(DBVetoException ex)
					{
						throw ex;
					}
					catch(Exception ex)
					{
						this.getDatabase().getLogger().
							log(this, Level.EXCEPTION, ex,
								ex.getMessage(), listener);
					}
				}
				// Operations with no result (insert, update) leave void.class as the value that
				// callStore returns.
				value = void.class;
				DBUpdateEvent ue = null;
				DBEntry oldVersion = null;
				Stopwatch sw = new Stopwatch();
		
				switch(option)
				{
				case CONTAINS:
					value = this.store.containsID(param);
					break;
					
				case DELETE:
					if(this.versionControl)
						oldVersion = this.store.getEntry(param);
					// Restarted after the old-version lookup, so the time reported for a versioned
					// delete covers only deleteEntry.
					sw.restart();
					value = this.store.deleteEntry(param);
					ue = new DBUpdateEvent(this, option, param, value);
					if(this.versionControl)
						ue = new DBVersionedUpdateEvent(ue, oldVersion, null);
					break;

				case DELETE_MULTIPLE:
					// Only reached without version control, because deleteEntries routes versioned
					// deletes through deleteEntry one by one.
					assert(versionControl == false) : "w/ versioning, "
						+ "this option should always lead to deleteEntry instead";
					value = this.store.deleteEntries((Filter<T>)param);
					ue = new DBUpdateEvent(this, option, param, value);
					break;
					
				case GENERATE_ID:
					value = this.store.generateNewID();
					break;
					
				case INSERT:
					((DBClassStore<DBEntry>)this.store).insert((DBEntry)param);
					ue = new DBUpdateEvent(this, option, param, value);
					if(this.versionControl)
						ue = new DBVersionedUpdateEvent(ue, null, (DBEntry)param);
					break;

				case INSERT_AS_NEW:
					// The value here is the ID that insertAsNew assigned, which the event uses as
					// both its parameter and its value; the versioned event reads the stored entry
					// back by that ID.
					value = ((DBClassStore<DBEntry>)this.store).insertAsNew((DBEntry)param);
					ue = new DBUpdateEvent(this, option, value, value);
					if(this.versionControl)
						ue = new DBVersionedUpdateEvent(ue, null, store.getEntry(value));
					break;
					
				case UPDATE:
					// The old version is read before update overwrites it, so the event can carry
					// the entry before and after the change.
					if(this.versionControl)
						oldVersion = this.store.getEntry(((DBEntry)param).getID());
					((DBClassStore<DBEntry>)this.store).update((DBEntry)param);
					ue = new DBUpdateEvent(this, option, param, value);
					if(this.versionControl)
						ue = new DBVersionedUpdateEvent(ue, oldVersion, (DBEntry)param);
					break;
				
				case FETCH:
					value = this.store.fetch((Filter<T>)param);
					break;
				
				case FETCH_STUBS:
					value = this.store.fetchStubs((Filter<Stub<?>>)param);
					break;
					
				case GET:
					value = this.store.getEntry(param);
					break;
					
				case GET_STUB:
					value = this.store.getStub(param);
					break;
					
				case SIZE:
					value = this.store.size((Filter<T>)param);
					break;
					
				default:
					throw new AssertionError("unknown option: " + option);
				}
						
				// Only write cases build an update event, so ue decides between databaseUpdated
				// and databaseAccessed; a veto here is rethrown into the catch below, which
				// reports it as an error.
				for(DBStoreListener listener : listeners)
				{
					try
					{
						if(ue != null)
						{
							assert(option.isWriteAccess());
							listener.databaseUpdated(ue, sw.elapsed());
						}
						else
						{
							assert(option.isReadOnlyAccess());
							listener.databaseAccessed(this, option, param, sw.elapsed());
						}
					}
					catch(DBVetoException ex)
					{
						throw ex;
					}
					catch(Exception ex)
					{
						this.getDatabase().getLogger().
							log(this, Level.EXCEPTION, ex, ex.getMessage(), listener);
					}
				}
				if(this.automatedTransaction && transactionBegunHere)
				{
					// Only a transaction begun in this call is ended: write operations are
					// committed and read-only ones are aborted.
					if(option.isWriteAccess())
						tx.commit();
					else
						tx.abort();
				}
			}
			catch(Throwable ex)
			{
				// Every throwable, including vetoes and errors, reaches databaseError on each
				// listener, and exceptions from those listeners are only printed. A transaction
				// begun here is aborted, and non-database failures are wrapped in a
				// DatabaseException.
				for(DBStoreListener listener : listeners)
				{
					try
					{
						listener.databaseError(this, ex, option, param);
					}
					catch(Exception exx)
					{
						exx.printStackTrace();
					}
				}
				if(transactionBegunHere)
					DBUtils.abort(tx);
					
				if(ex instanceof DatabaseException)
					throw (DatabaseException)ex;
				else
					throw new DatabaseException(ex);
			}
			return value;
		}
	}
	
	@Override
	public boolean containsID(final Object id) throws DatabaseException
	{
		// The Boolean result of containsID comes back as Object and is unboxed here.
		return (Boolean)this.callStore(DBMethod.CONTAINS, id);
	}
	
	@Override
	public boolean deleteEntry(final Object id) throws DatabaseException
	{
		return (Boolean)this.callStore(DBMethod.DELETE, id);
	}
	@Override
	public synchronized int deleteEntries(final Filter<? super T> filter)
	throws DatabaseException
	{
		// With versioning, entries matching the filter are fetched through this wrapper and
		// deleted one by one through deleteEntry, so each deletion produces its own versioned
		// event. The count is the number of entries visited: if the filter matches 3 entries,
		// deleteEntry is called 3 times and 3 is returned.
		if(this.versionControl)
		{
			// with version control, entries are deleted one by one so each deletion yields a versioned event
			Callable<Integer> call = new Callable<Integer>()
			{
				public Integer call() throws DatabaseException
				{
					DBEnumeration<T> e = DBClassStoreWrapper.this.fetch(filter);
					int count = 0;
					while(e.hasMoreElements())
					{
						T entry = e.nextElement();
						DBClassStoreWrapper.this.deleteEntry(entry.getID());
						count++;
					}
					return count;
				}
			};
			if(this.automatedTransaction)
			{
				// With automated transactions, the whole loop is handed to
				// DBUtils.runInTransaction together with the database transaction.
				return DBUtils.runInTransaction(call, this.db.getTransaction(), true);
			}
			else
			{
				try
				{
					// Without automated transactions the loop runs directly; checked exceptions
					// other than DatabaseException are wrapped in one.
					return call.call();
				}
				catch(DatabaseException ex) { throw ex; }
				catch(Exception ex) { throw new DatabaseException(ex); }
			}
		}
		else
			return (int)(Integer)this.callStore(DBMethod.DELETE_MULTIPLE, filter);
				
	}
	
	@Override
	public Object generateNewID() throws DatabaseException
	{
		return this.callStore(DBMethod.GENERATE_ID, null);
	}
	
	@Override
	public void insert(T entry) throws DatabaseException
	{
		// Any subclass of the entry class is accepted; for example, an Employee extending Person
		// passes for a Person store. A null entry fails here with a NullPointerException from
		// getClass.
		if(!this.getEntryClass().isAssignableFrom(entry.getClass()))
			throw new WrongDataException("wrong type: " + entry.getClass());
		this.callStore(DBMethod.INSERT, entry);
	}
	
	@Override
	public Object insertAsNew(T entry)
	throws DatabaseException, UnsupportedOperationException
	{
		if(!this.getEntryClass().isAssignableFrom(entry.getClass()))
			throw new WrongDataException("wrong type: " + entry.getClass());
				
		return this.callStore(DBMethod.INSERT_AS_NEW, entry);
	}
	
	@Override
	public void update(T entry) throws DatabaseException
	{
		if(!this.getEntryClass().isAssignableFrom(entry.getClass()))
			throw new WrongDataException("wrong type: " + entry.getClass());
				
		this.callStore(DBMethod.UPDATE, entry);
	}
	
	@Override
	public synchronized DBEnumeration<T> fetch(Filter<? super T> filter)
	throws DatabaseException
	{
		if(this.ensureTransactions)
			DBUtils.ensureActive(this.db.getTransaction());
		
		@SuppressWarnings("unchecked")
		DBEnumeration<T> e =
			(DBEnumeration<T>)this.callStore(DBMethod.FETCH, filter);
		// The raw enumeration is wrapped so that each hasMoreElements, nextElement and close call
		// is timed and reported to the store listeners.
		return new Fetcher<T>(e, this);
	}
	
	@Override
	public synchronized DBEnumeration<Stub<T>> fetchStubs(Filter<? super Stub<?>> filter)
	throws DatabaseException
	{
		if(this.ensureTransactions)
			DBUtils.ensureActive(this.db.getTransaction());
		
		@SuppressWarnings("unchecked")
		DBEnumeration<Stub<T>> e =
			(DBEnumeration<Stub<T>>)this.callStore(DBMethod.FETCH_STUBS, filter);
		return new Fetcher<Stub<T>>(e, this);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public T getEntry(Object id) throws DatabaseException
	{
		return (T)this.callStore(DBMethod.GET, id);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Stub<T> getStub(Object id) throws DatabaseException
	{
		return (Stub<T>)this.callStore(DBMethod.GET_STUB, id);
	}
	
	@Override
	public int size(Filter<? super T> filter) throws DatabaseException
	{
		return (Integer)this.callStore(DBMethod.SIZE, filter);
	}
}

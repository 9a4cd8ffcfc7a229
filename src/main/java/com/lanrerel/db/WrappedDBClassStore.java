package com.lanrerel.db;

import com.lanrerel.Todo;
import com.lanrerel.Warning;
import com.lanrerel.util.CascadingFilter;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Handler;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Processor;
import com.lanrerel.util.ProcessorHook;
import com.lanrerel.util.ProcessorList;
import com.lanrerel.util.VerboseFilter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A wrapper for a {@linkplain com.lanrerel.db.DBClassStore}.
 *
 * @param <T> The type of {@linkplain com.lanrerel.db.DBEntry} that should be stored
 *
 */
public class WrappedDBClassStore<T extends DBEntry> implements DBClassStore<T> , ProcessedFilterOption<T> , ProcessorHook<T , DatabaseException> {
	/**
	 * The store entries are delegated to
	 */
	protected DBClassStore<T> store;
	private boolean ensureTransactionsOnFetch = false;
	private boolean deleteEntriesIndividually = false;
	private Processor<T , ? extends DatabaseException> fetchProcessor;
	private Processor<Stub<T> , ? extends DatabaseException> stubProcessor;
	private Handler<T , ? extends DatabaseException> preStoreHandler;
	private Handler<T , ? extends DatabaseException> storeHandler;
	private boolean exposesInterfaces = true;
	private boolean processBeforeFiltering;
	private boolean applyFilterProcessingRecursively;
	private final ProcessorList<T, DatabaseException> plist = new ProcessorList<T, DatabaseException>( new ArrayList<Processor<T , ? extends DatabaseException>>( 1 ) );

	/**
	 * Filter used to determine access to items. Can be <tt>null</tt> to indicate that no access filter exists.
	 */
    private Filter<? super T> accessFilter;
    private Filter<? super Stub<?>> accessStubFilter;

    /**
     * The store stays null, and every delegating method needs a subclass to set it first.
     */
    protected WrappedDBClassStore()
    {
    }

    public WrappedDBClassStore( DBClassStore<T> store )
    {
        // A null store is rejected here because nearly every method delegates to it.
        if ( store == null )
        {
            throw new NullPointerException( );
        }
        this.store = store;
    }

    @Override
	public final Database<?> getDatabase( )
   {
      return store.getDatabase( );
   }

   @Override
public final Class<T> getEntryClass( )
   {
      return store.getEntryClass( );
   }

	/**
	 * <inheritDoc>
	 * This method is not synchronized.
	 */
	@Override
	public DBClassStore<T> unwrap( )
	{
		// Only the direct delegate is returned, one level down.
		return store;
	}

    /**
     * Gets a filter that is used to determine if certain items are allowed to be accessed by this database class store
     * instance. Can return <tt>null</tt> to indicate that no access filter exists.
     * Use this filter e.g. to restrict certain users from certain items in the database.
     * <p/>
     * The filter accepts an entry if access to it is allowed.
     *
     * @return The currently set access filter for entries in this store, or <code>null</code> if no such filter was set.
     */
    public final Filter<? super T> getAccessFilter( )
    {
       return accessFilter;
    }

    /**
     * Sets a filter to be used to determine access permission. Pass <tt>null</tt> to turn off the filter. Note that
     * every entry returning <tt>true</tt> in the filter are items to which access is allowed. Otherwise access is denied.
     * @param accessFilter Filter that must return <code>true</code> when accessing items in this store. Pass <code>null</code> to turn off filtering.
     */
    public synchronized void setAccessFilter( Filter<? super T> accessFilter )
    {
       this.accessFilter = accessFilter;
    }


    /**
     * Gets the filter that is applied to this database to determine whether stubs can be accessed.
     * @return The currently set filter or <code>null</code> if no such filter was set.
     */
    public final Filter<? super Stub<?>> getAccessStubFilter( )
    {
       return this.accessStubFilter;
    }

    /**
     * Sets a filter that allows to determine which stubs in this store can be accessed or not.
     * @param accessStubFilter The new filter for stub access or <code>null</code> to turn off filtering.
     */
    public synchronized void setAccessStubFilter( Filter<? super Stub<?>> accessStubFilter )
    {
        this.accessStubFilter = accessStubFilter;
    }

	public final synchronized boolean exposesInterfaces( )
	{
		return this.exposesInterfaces;
	}

	public synchronized void setExposesInterfaces( boolean flag )
	{
		this.exposesInterfaces = flag;
	}

    /**
     * Returns <code>true</code> if fetches from the underlying database are ensured to be executed
     * under an active transaction.
     * @return <code>true</code> if fetches are started under an active transaction.
     */
    public final boolean isEnsureTransactionsOnFetch( )
    {
        return ensureTransactionsOnFetch;
    }

    /**
     * Turns ensuring an active transaction on or off for fetches on the database.
     * @param flag <code>true</code> to ensure fetches are under a transaction or <code>false</code> otherwise.
     */
    public synchronized void setEnsureTransactionsOnFetch( boolean flag )
    {
       ensureTransactionsOnFetch = flag;
    }

    /**
     * Tells whether entries are deleted individually instead of by a mass delete.
     * @return <code>true</code> if entries should be deleted individually or <code>false</code> otherwise.
     */
    public final boolean isDeleteEntriesIndividually( )
    {
       return deleteEntriesIndividually;
    }

    /**
     * Sets whether entries are deleted individually instead of by a mass delete.
     * @param flag <code>true</code> to delete individual entries or <code>false</code> otherwise.
     */
    public synchronized void setDeleteEntriesIndividually( boolean flag )
    {
       deleteEntriesIndividually = flag;
    }

    /**
     * Returns a single processor instance that is currently used whenever entries are fetched
     * from this store.
     * Use the ProcessorHook interface for adding multiple processors that are to be applied
     * to requested entries.
     *
     * @return The processor that is currently set or <tt>null</tt> if no processor has been
     * set.
     * @see ProcessorHook
     */
    public final Processor<T , ? extends DatabaseException> getFetchProcessor( )
	{
		return fetchProcessor;
	}

   /**
    * Sets a processor that is used for all entries fetched from this store.
    * @param fetchProcessor The processor that is to be applied whenever requesting entries from this storage
    * or <code>null</code> to remove the current one.
    * @see ProcessorHook
    */
    @Warning( "depending on the settings, the processor may not run before filtering during fetch occurs" )
	public synchronized void setFetchProcessor( Processor<T , ? extends DatabaseException> fetchProcessor )
	{
		// The previous fetch processor is removed before the new one is added, so this setter
		// keeps at most one of its own processors in the hook. Processors added through add stay
		// in place.
		if ( this.fetchProcessor != null )
		{
			remove( this.fetchProcessor );
		}
		if ( fetchProcessor != null )
		{
			add( fetchProcessor );
		}
		this.fetchProcessor = fetchProcessor;
	}

    /**
	 * Gets the processor to be used for processing stubs.
	 * @return The processor to be applied to stubs or <code>null</code> if no such processor has been set.
	 */
	public final Processor<Stub<T> , ? extends DatabaseException> getStubProcessor( )
	{
		return stubProcessor;
	}

	/**
	 * Sets a processor that is used for all stubs returned.
	 * @param stubProcessor The processor to be used to post-process stubs or <code>null</code> to turn off such processing.
	 */
	@Warning( "note that processing may influence filtering" )
	public synchronized void setStubProcessor( Processor<Stub<T> , ? extends DatabaseException> stubProcessor )
	{
		this.stubProcessor = stubProcessor;
	}

	/**
	 * Gets the current handler for writing instances into storage.
	 * @return The handler that is applied when writing instances into storage.
	 */
	public final Handler<T , ? extends DatabaseException> getStoreHandler( )
	{
		return storeHandler;
	}

	public synchronized void setStoreHandler( Handler<T , ? extends DatabaseException> storeHandler )
	{
		this.storeHandler = storeHandler;
	}

	/**
	 * Gets the current handler that processes instances before writing them to storage.
	 * @return The handler that is applied before writing instances into storage.
	 */
	public final Handler<T , ? extends DatabaseException> getPreStoreHandler( )
	{
		return preStoreHandler;
	}

	public synchronized void setPreStoreHandler( Handler<T , ? extends DatabaseException> preStoreHandler )
	{
		this.preStoreHandler = preStoreHandler;
	}

	@Override
	public boolean containsID( Object id ) throws DatabaseException
	{
		checkReadAccess( );
		return store.containsID( id );
	}

	@Override
	public synchronized boolean deleteEntry( Object id ) throws DatabaseException
	{
		checkWriteAccess( );
		// The entry is read straight from the wrapped store, so the access check sees it without
		// plist processing. For an unknown id the filter receives null and must handle that.
		if ( accessFilter != null )
		{
			T entry = store.getEntry( id );
			if ( !accessFilter.accept( entry ) )
			{
				String msg = VerboseFilter.Adapter.extractMessage( accessFilter , entry );
				throw new DBAccessDeniedWarning( msg );
			}
		}
		return store.deleteEntry( id );
	}

	@Override
	public synchronized int deleteEntries( Filter<? super T> filter ) throws DatabaseException
	{
		checkWriteAccess( );
		// Individual deletion goes through this wrapper's fetch and deleteEntry, so the access
		// filter limits which entries are deleted. A mass delete hands the filter to the store,
		// so it is used only when no access filter is set.
		if ( isDeleteEntriesIndividually( ) || accessFilter != null )
		{
			return deleteEntriesIndividually( filter );
		}
		if ( processBeforeFiltering && filter != null && plist.size( ) > 0 )
		{
			filter = wrapFilterForProcessing( filter , plist );
		}
		return store.deleteEntries( filter );
	}

    protected synchronized int deleteEntriesIndividually( Filter<? super T> filter ) throws DatabaseException
    {
        DBEnumeration<T> e = fetch( filter );
        int count = 0;
        while ( e.hasMoreElements( ) )
        {
            final T entry = e.nextElement( );
            deleteEntry( entry.getID( ) );
            // The count grows with every deleteEntry call, whatever boolean that call returns.
            count++;
        }
        try
        {
            e.close( );
        }
        catch ( IOException ex )
        {
            throw new DatabaseException( ex );
        }
        return count;
    }

    @Override
	public Object generateNewID( ) throws DatabaseException , UnsupportedOperationException
	{
		checkWriteAccess( );
		return store.generateNewID( );
	}

	@Override
	public synchronized void insert( T entry ) throws DatabaseException
	{
		checkWriteAccess( );
		// The pre-store handler runs before the access check, so the filter judges the entry as
		// the handler left it. The handler also runs when access is then denied.
		if ( preStoreHandler != null )
		{
			preStoreHandler.handle( this , entry );
		}
		if ( accessFilter != null && !accessFilter.accept( entry ) )
		{
			String msg = VerboseFilter.Adapter.extractMessage( accessFilter , entry );
			throw new DBAccessDeniedWarning( msg );
		}
		store.insert( entry );
		// This runs only after the store write succeeded; an exception from the store skips it.
		if ( storeHandler != null )
		{
			storeHandler.handle( this , entry );
		}
	}

	@Override
	public synchronized Object insertAsNew( T entry ) throws DatabaseException , UnsupportedOperationException
	{
		checkWriteAccess( );
		if ( preStoreHandler != null )
		{
			preStoreHandler.handle( this , entry );
		}
		if ( accessFilter != null && !accessFilter.accept( entry ) )
		{
			String msg = VerboseFilter.Adapter.extractMessage( accessFilter , entry );
			throw new DBAccessDeniedWarning( msg );
		}
		Object id = store.insertAsNew( entry );
		if ( storeHandler == null )
		{
			return id;
		}
		// The entry is reread by its new id, so the handler sees the stored form rather than the
		// argument. The reread uses the wrapped store, without processors or access check.
		entry = store.getEntry( id );
		storeHandler.handle( this , entry );
		return id;
	}

	@Override
	public synchronized void update( T entry ) throws DatabaseException
	{
		checkWriteAccess( );
		if ( preStoreHandler != null )
		{
			preStoreHandler.handle( this , entry );
		}
		if ( accessFilter != null && !accessFilter.accept( entry ) )
		{
			String msg = VerboseFilter.Adapter.extractMessage( accessFilter , entry );
			throw new DBAccessDeniedWarning( msg );
		}
		store.update( entry );
		if ( storeHandler != null )
		{
			storeHandler.handle( this , entry );
		}
	}

    @Override
    public final boolean isProcessBeforeFiltering( )
    {
        return processBeforeFiltering;
    }

	@Override
	public void setProcessBeforeFiltering( boolean flag )
	{
		// Recursion follows the applyFilterProcessingRecursively setting at the time of the call.
		setProcessBeforeFiltering( flag , applyFilterProcessingRecursively );
	}

    public synchronized void setProcessBeforeFiltering( boolean flag , boolean recursively )
    {
        processBeforeFiltering = flag;
        if ( !recursively )
        {
            return;
        }
        // The flag goes to the ProcessedFilterOption found inside the store. That store's
        // single-argument setter then applies its own recursion setting.
        final ProcessedFilterOption<?> pfo = Misc.unwrap( store , ProcessedFilterOption.class );
        if ( pfo != null )
        {
            pfo.setProcessBeforeFiltering(flag);
        }
    }

    public final boolean isApplyFilterProcessingRecursively( )
    {
        return applyFilterProcessingRecursively;
    }

    public synchronized void setApplyFilterProcessingRecursively( boolean flag )
    {
        applyFilterProcessingRecursively = flag;
    }

    @Override
	@Warning( "depending on processBeforeFiltering, filter may either be altered or entry may not be processed before filtering" )
	public synchronized DBEnumeration<T> fetch( final Filter<? super T> filter ) throws DatabaseException
	{
		checkReadAccess( );
		if ( ensureTransactionsOnFetch )
		{
			// When the flag is set, the database transaction is made active before the wrapped
			// fetch runs.
			DBUtils.ensureActive( getDatabase( ).getTransaction( ) );
		}
		DBEnumeration<T> dbe;
		// Each branch fixes what the filter sees: with no processors it sees raw entries, with no
		// filter every entry is processed, and when processing is not required first the filter
		// sees raw entries and processing follows.
		if ( plist.size( ) == 0 ) // no processors to apply
		{
			dbe = store.fetch( filter );
		}
		else if ( filter == null ) // no filter to apply
		{
			dbe = AbstractDBEnumeration.processDB( store.fetch( null ) , plist );
		}
		else if ( !processBeforeFiltering )
		{
			dbe = AbstractDBEnumeration.processDB( store.fetch( filter ) , plist );
		}
		else
		{
			// In this branch the enumeration is not passed through processDB. The processors run
			// only inside the filter, so changes they make in place stay on the entries, but a
			// different object they return is used only for the accept decision.
			final Filter<T > f = wrapFilterForProcessing( filter , plist );
			dbe = store.fetch( f );
		}
		// The access filter is applied last, on top of whatever the store already filtered.
		if ( accessFilter != null ) // filter further
		{
			dbe = AbstractDBEnumeration.filter( dbe , accessFilter );
		}
		return dbe;
	}

	@Override
	@Warning( "depending on processBeforeFiltering, filter may either be altered or entry may not be processed before filtering" )
	public synchronized DBEnumeration<Stub<T>> fetchStubs( final Filter<? super Stub<?>> filter ) throws DatabaseException
	{
		checkReadAccess( );
		if ( ensureTransactionsOnFetch )
		{
			DBUtils.ensureActive( getDatabase( ).getTransaction( ) );
		}
		DBEnumeration<Stub<T>> dbe;
		if ( stubProcessor == null ) // no processors to apply
		{
			dbe = store.fetchStubs( filter );
		}
		else if ( filter == null ) // no filter to apply
		{
            dbe = AbstractDBEnumeration.processDB( store.fetchStubs( null ) , stubProcessor );
        }
		else if ( !processBeforeFiltering )
		{
            dbe = AbstractDBEnumeration.processDB( store.fetchStubs( filter ) , stubProcessor );
        }
		else
		{
			// This unchecked raw cast only aligns the generic types, because the stub filter takes
			// Stub<?> while stubProcessor takes Stub<T>.
			final Processor<Stub<?> , ? extends DatabaseException> s = (Processor)stubProcessor;
			final Filter<Stub<?>> f = wrapFilterForProcessing( filter , s );
			dbe = store.fetchStubs( f );
		}
		if( accessStubFilter != null )
		{
			dbe = AbstractDBEnumeration.filter( dbe , accessStubFilter );
		}
		return dbe;
	}

	/**
	 * Adds processing of all entities according to the given processor to the filter such that after every retrieval
	 * from the storage the processor is invoked before using the filter. If the given filter is a
	 * {@linkplain com.lanrerel.util.CascadingFilter}, its inner filter is replaced by a processing one and the
	 * given filter itself is returned.
	 *
	 * @param <X> A generic type indicating that a filter of X or a super type of X must be passed so that the returned
     *           filter can be used as a Filter&lt;X&gt;.
	 * @param filter The filter to be altered by adding processing to it; can be <tt>null</tt>.
	 * @param p The processor to be executed before a filter applies on an entity retrieved from the storage; can be <tt>null</tt>.
	 * @return The filter which is modified such that processing occurs before the filter applies.
	 */
	@Todo("find a solution that does not require altering the given filter but still allows for recognition of special filters and also takes care of a processor that may return a different object identity")
    @Warning( "filter may be altered as a result of embedding processing" )
	protected <X> Filter<X> wrapFilterForProcessing( final Filter<? super X > filter , final Processor<X, ? extends DatabaseException> p )
	{
		// A CascadingFilter is changed in place and returned, so the caller's filter object now
		// carries the processing. Passing the same filter again nests another processing layer,
		// and every processor then runs once per layer.
		if ( filter instanceof CascadingFilter )
		{
			final CascadingFilter<X > cf = (CascadingFilter<X > )filter;
			Filter<? super X > f = cf.getInnerFilter( );
			f = wrapFilterForProcessing( f, p );
			cf.setInnerFilter( f );
			return cf;
		}
		else
		{
			return new Filter<X>( )
			{
				@Override
				public boolean accept( X entry )
				{
					try
					{
						// A null processor passes the entry through unchanged, and a null filter
						// accepts everything.
						entry = p == null ? entry : p.process( entry );
						return filter == null ? true : filter.accept( entry );
					}
					catch ( DatabaseException e )
					{
						// A DatabaseException from a processor cannot leave accept unchanged. It
						// surfaces from the store's fetch as a RuntimeException whose cause is the
						// original exception.
						throw new RuntimeException( e );
					}
				}
			};
		}
	}

    @Override
	public synchronized T getEntry( Object id ) throws DatabaseException
	{
		checkReadAccess( );
		T entry = store.getEntry( id );
		// A missing id returns null without running processors or the access filter.
		if ( entry == null )
		{
			return null;
		}
		// Processing precedes the access check, so the filter judges the processed entry.
		entry = plist.process( entry );
		if ( accessFilter != null && !accessFilter.accept( entry ) )
		{
			String msg = VerboseFilter.Adapter.extractMessage( accessFilter , entry );
			throw new DBAccessDeniedWarning( msg );
		}
		return entry;
	}

	@Override
	public synchronized Stub<T> getStub( Object id ) throws DatabaseException
	{
		checkReadAccess( );
		// The stub is not null-checked; a null stub reaches the stub processor and the access
		// filter.
		Stub<T> stub = store.getStub( id );
		if ( stubProcessor != null )
		{
			stub = stubProcessor.process( stub );
		}
		if ( accessStubFilter != null && !accessStubFilter.accept( stub ) )
		{
			String msg = VerboseFilter.Adapter.extractMessage( accessStubFilter , stub );
			throw new DBAccessDeniedWarning( msg );
		}
		return stub;
	}

	@Override
	public int size( Filter<? super T> filter ) throws DatabaseException
	{
		checkReadAccess( );
		// The accessFilter is not applied here, and processors affect the count only when
		// processing comes before filtering.
		if ( processBeforeFiltering && filter != null && plist.size( ) > 0 )
		{
			filter = wrapFilterForProcessing( filter , plist );
		}
		return store.size( filter );
	}

	public <I> I queryForInterface( Class<I> desiredInterface )
	{
		// This wrapper itself is matched even when exposesInterfaces is false. Only the wrapped
		// store and its nested wrappers are hidden by that flag.
		if ( desiredInterface.isAssignableFrom( getClass( ) ) )
		{
			return (I)this;
		}
		if ( !exposesInterfaces )
		{
			return null;
		}
		if ( desiredInterface.isAssignableFrom( store.getClass( ) ) )
		{
			return (I)store;
		}
		// The search recurses only through stores that are themselves WrappedDBClassStore
		// instances.
		if ( store instanceof WrappedDBClassStore )
		{
			return (I) ( (WrappedDBClassStore)store ).queryForInterface( desiredInterface );
		}
		return null;
	}

	// ---------------- intended for overriding ----------------------
	protected void checkReadAccess( ) throws DBAccessDeniedWarning
	{
	}
	
	protected void checkWriteAccess( ) throws DBAccessDeniedWarning
	{
	}
	// ------------ end intended for overriding -------------------------

	@Override
	public synchronized void add( Processor<T , ? extends DatabaseException> p )
	{
		// Processors go to the ProcessorHook found inside the wrapped store when there is one.
		// Only otherwise does this store's own plist receive them, so plist can stay empty while
		// processing happens further down.
		ProcessorHook<T, DatabaseException> hook = Misc.unwrap( store , ProcessorHook.class );
		hook= hook == null ? plist : hook;
		hook.add( p );
	}

	@Override
	public synchronized boolean remove( Processor<T , ? extends DatabaseException> p )
	{
		ProcessorHook<T, DatabaseException> hook = Misc.unwrap( store , ProcessorHook.class );
		hook= hook == null ? plist : hook;
		return hook.remove( p );
	}
}

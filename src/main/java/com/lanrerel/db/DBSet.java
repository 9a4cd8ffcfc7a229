package com.lanrerel.db;

import com.lanrerel.util.IterationException;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;

public class DBSet<T extends DBEntry> extends AbstractSet<T>
{
	private final DBClassStore<T> store;
	
	public DBSet(DBClassStore<T> store)
	{
		this.store = store;
	}
	
	/**
	 * Each iteration runs a full unfiltered fetch, read at once and closed, so a loop that stops
	 * early leaves no fetch open. Set methods cannot throw checked exceptions, so
	 * store failures surface as IterationException here and as RuntimeException from size.
	 */
	@Override public Iterator<T> iterator()
	{
		try
		{
			return Collections.unmodifiableList(DBUtils.listEntries(this.store, null)).iterator();
		}
		catch(DatabaseException ex)
		{
			throw new IterationException(ex);
		}
	}
	
	@Override public int size()
	{
		try
		{
			return this.store.size(null);
		}
		catch(DatabaseException ex)
		{
			throw new RuntimeException(ex);
		}
	}
}

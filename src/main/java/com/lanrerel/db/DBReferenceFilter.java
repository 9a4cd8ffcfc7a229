package com.lanrerel.db;

import com.lanrerel.util.Filter;
import com.lanrerel.util.Misc;

/**
 * <p>
 * A simple filter useful when processing e.g. a Transferable.
 * Accepts or reject all {@link DBReference}s depending on the
 * {@link DBEntry} {@link Class} they reference.
 * </p>
 * 
 * @see DBReference
 */
public class DBReferenceFilter implements Filter<DBReference>
{
	/**
	 * Held as given, not copied, so later changes to the caller's array change what is accepted.
	 */
	private Class<?>[] allowedClasses;
	
	public DBReferenceFilter(Class<?>... allowedClasses)
	{
		this.allowedClasses = allowedClasses;
	}
	
	@Override public boolean accept(final DBReference entry)
	{
		// A null reference is accepted only if null is among the allowed classes.
		if(entry == null)
			return Misc.isObjectIn(null, (Object[])this.allowedClasses);
		
		return Misc.isObjectIn(entry.getReferenceClass(), (Object[])this.allowedClasses);
	}
}

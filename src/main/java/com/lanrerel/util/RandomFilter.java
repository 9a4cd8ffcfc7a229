package com.lanrerel.util;

import com.lanrerel.math.MyMath;

/**
 * This filter implements a filter that accepts random 
 * objects passed to this space. The probability that 
 * objects are accepted is determined at creation. It is 
 * possible to plug in another {@link Filter} that is 
 * invoked prior to the usual testing. This allows the 
 * creation of customized filters, for example, to ensure 
 * that only non-leaf nodes are accepted even when the odds 
 * would dictate otherwise.
 * 
 * This implementation does not guarantee thread safety.
 * 
 */
public class RandomFilter implements CascadingFilter
{
	/**
	 * The odds that a given object is accepted. The double 
	 * value provided to the filter is between 0 and 1. The
	 * chances that an object is accepted is determined by
	 * {@link MyMath#takeChance(double)} with this argument.
	 * 0 means that no object is accepted while the value 1
	 * results in that <em>all</em> objects will be accepted.
	 */
	private double odds;
	
	/**
	 * An optional Filter to be checked prior to applying
	 * the random criterion
	 */
	private Filter<Object> filter;
	
	/**
	 * Creates a sound random filter whose chance to pass
	 * any given object is determined by the corresponding 
	 * value <code>odds</code> between 0
	 * and 1.
	 * 
	 * @param odds the odds that any call to 
	 * 	{@link #accept(Object)} returns true.
	 * @throws IllegalArgumentException if the parameter <code>odds</code> is not between 0 and 1.
	 */
	public RandomFilter(double odds)
	{
		// Validated through setOdds, which is final, so a subclass cannot skip the range check.
		setOdds(odds);
	}
	
	/**
	 * The implementation rejects all objects where {@code filter!=null}
	 * and {@code !filter.accept(obj)}. The remaining objects are then
	 * tested versus the {@link #odds} with {@link MyMath#takeChance(double)}.
	 * This method is not synchronized.
	 */
	@Override
	public boolean accept(Object entry)
	{
		// The inner filter runs first. When it rejects the entry, no random draw is made.
		if(filter!=null && !filter.accept(entry))
			return false;
		return MyMath.takeChance(odds);
	}
	
	/**
	 * Sets a double value between 0 and 1 to set odds that
	 * the entries in this filter are accepted one by one.
	 * 
	 * @param odds the odds for any entry to be
	 * 	accepted as double value between 0 and 1.
	 * @throws IllegalArgumentException if <code>odds</code>
	 * 	is less than 0 or greater than 1.
	 */
	public final void setOdds(double odds)
	{
		// Both ends are allowed: 0 rejects everything and 1 accepts everything that passes the
		// inner filter.
		if(odds<0 || odds>1)
			throw new IllegalArgumentException("odds must be between 0 and 1, not"+odds);
		this.odds=odds;
	}
	
	/**
	 * Gets the odds that entries are accepted in this filter
	 * as a double value between 0 and 1.
	 * @return the odds for an order to be
	 * 	accepted as double value between 0 and 1.
	 */
	public final double getOdds()
	{
		return odds;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final Filter<Object> getInnerFilter()
	{
		return filter;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setInnerFilter(Filter filter)
	{
		// A raw Filter is accepted and later called with arbitrary objects. Null removes the
		// pre-check.
		this.filter=filter;
	}
}

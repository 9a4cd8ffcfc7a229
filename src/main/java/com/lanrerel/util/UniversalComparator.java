package com.lanrerel.util;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares any two objects: null comes first, Comparables of compatible classes compare
 * naturally, everything else compares by its string.
 */
public class UniversalComparator implements Comparator<Object>, Serializable
{
	private static final long serialVersionUID = 1L;
	private static final UniversalComparator DEFAULT = new UniversalComparator();

	public static UniversalComparator getDefaultInstance()
	{
		return DEFAULT;
	}

	/**
	 * @return a comparator giving the opposite order of comp
	 */
	public static <T> Comparator<T> reverse(final Comparator<T> comp)
	{
		return new Comparator<T>()
		{
			public int compare(T o1, T o2)
			{
				return comp.compare(o2, o1);
			}
		};
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compare(Object o1, Object o2)
	{
		if (o1 == o2)
			return 0;
		if (o1 == null)
			return -1;
		if (o2 == null)
			return 1;
		if (o1 instanceof Comparable && o2 instanceof Comparable)
		{
			if (o1.getClass().isInstance(o2) || o2.getClass().isInstance(o1))
			{
				try
				{
					return ((Comparable) o1).compareTo(o2);
				}
				catch (ClassCastException ignore)
				{
					// not mutually comparable after all: compare as strings
				}
			}
			else if (o1 instanceof Number && o2 instanceof Number)
			{
				return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
			}
		}
		return o1.toString().compareTo(o2.toString());
	}
}

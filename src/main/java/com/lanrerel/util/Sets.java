package com.lanrerel.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Helpers for collections and maps.
 */
public final class Sets
{
	private Sets()
	{
	}

	/**
	 * @return a new mutable list of the elements of col (empty for null)
	 */
	public static <T> ArrayList<T> asList(Collection<? extends T> col)
	{
		return col == null ? new ArrayList<T>() : new ArrayList<T>(col);
	}

	/**
	 * @return a new list of the elements of col that filter accepts
	 */
	public static <T> ArrayList<T> extract(Collection<? extends T> col, Filter<? super T> filter)
	{
		ArrayList<T> list = new ArrayList<T>();
		for (T t : col)
			if (filter == null || filter.accept(t))
				list.add(t);
		return list;
	}

	/**
	 * Compares two maps by content (arrays by their elements): a key missing in one map counts as mapped to null there, and
	 * a null map counts as empty.
	 */
	public static boolean same(Map<?, ?> m1, Map<?, ?> m2)
	{
		if (m1 == m2)
			return true;
		if (m1 == null)
			return same(m2, new HashMap<Object, Object>());
		if (m2 == null)
			return same(m1, new HashMap<Object, Object>());
		HashSet<Object> keys = new HashSet<Object>(m1.keySet());
		keys.addAll(m2.keySet());
		for (Object key : keys)
			if (!Objects.deepEquals(m1.get(key), m2.get(key)))
				return false;
		return true;
	}

	/**
	 * @return one line "key: value" per entry
	 */
	public static String toString(Map<?, ?> map)
	{
		if (map == null)
			return "null";
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<?, ?> e : map.entrySet())
		{
			if (sb.length() > 0)
				sb.append(Strings.lb);
			sb.append(e.getKey()).append(": ").append(e.getValue());
		}
		return sb.toString();
	}

	/**
	 * @return the elements separated by ", "
	 */
	public static String toString(Collection<?> col)
	{
		if (col == null)
			return "null";
		StringBuilder sb = new StringBuilder();
		for (Object o : col)
		{
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(o);
		}
		return sb.toString();
	}

	/**
	 * @return a copy of map whose keys are ordered by their values (ties by key)
	 */
	public static <K, V> SortedMap<K, V> sortByValues(Map<K, V> map, final Comparator<? super V> comp)
	{
		final HashMap<K, V> values = new HashMap<K, V>(map);
		final Comparator<Object> uc = UniversalComparator.getDefaultInstance();
		TreeMap<K, V> sorted = new TreeMap<K, V>(new Comparator<K>()
		{
			public int compare(K k1, K k2)
			{
				int c = comp.compare(values.get(k1), values.get(k2));
				if (c == 0)
					c = uc.compare(k1, k2);
				if (c == 0 && !Objects.equals(k1, k2))
					c = Integer.compare(System.identityHashCode(k1), System.identityHashCode(k2));
				return c;
			}
		});
		sorted.putAll(values);
		return sorted;
	}

	/**
	 * @return a copy of map whose keys are ordered by their values, ascending or descending
	 */
	public static <K, V> SortedMap<K, V> sortByValues(Map<K, V> map, boolean ascending)
	{
		Comparator<Object> uc = UniversalComparator.getDefaultInstance();
		return sortByValues(map, ascending ? uc : UniversalComparator.reverse(uc));
	}

	/**
	 * Keeps the maxEntries keys with the highest values and adds up the values of all other keys
	 * under remainderKey (dropped when remainderKey is null).
	 *
	 * @return the kept entries, highest first, then the remainder
	 */
	public static <K> LinkedHashMap<K, Double> topDoubleValues(Map<K, ? extends Number> map, int maxEntries,
		K remainderKey)
	{
		HashMap<K, Double> values = new HashMap<K, Double>();
		for (Map.Entry<K, ? extends Number> e : map.entrySet())
			values.put(e.getKey(), e.getValue() == null ? 0d : e.getValue().doubleValue());
		LinkedHashMap<K, Double> top = new LinkedHashMap<K, Double>();
		Double rest = null;
		int count = 0;
		for (Map.Entry<K, Double> e : sortByValues(values, false).entrySet())
		{
			if (count++ < maxEntries)
				top.put(e.getKey(), e.getValue());
			else
				rest = rest == null ? e.getValue() : rest + e.getValue();
		}
		if (rest != null && remainderKey != null)
			top.put(remainderKey, top.containsKey(remainderKey) ? top.get(remainderKey) + rest : rest);
		return top;
	}

	/**
	 * Like {@link #topDoubleValues(Map, int, Object)} with exact sums.
	 */
	public static <K> LinkedHashMap<K, BigDecimal> topBigDecimalValues(Map<K, BigDecimal> map, int maxEntries,
		K remainderKey)
	{
		HashMap<K, BigDecimal> values = new HashMap<K, BigDecimal>();
		for (Map.Entry<K, BigDecimal> e : map.entrySet())
			values.put(e.getKey(), e.getValue() == null ? BigDecimal.ZERO : e.getValue());
		LinkedHashMap<K, BigDecimal> top = new LinkedHashMap<K, BigDecimal>();
		BigDecimal rest = null;
		int count = 0;
		for (Map.Entry<K, BigDecimal> e : sortByValues(values, false).entrySet())
		{
			if (count++ < maxEntries)
				top.put(e.getKey(), e.getValue());
			else
				rest = rest == null ? e.getValue() : rest.add(e.getValue());
		}
		if (rest != null && remainderKey != null)
			top.put(remainderKey, top.containsKey(remainderKey) ? top.get(remainderKey).add(rest) : rest);
		return top;
	}

	/**
	 * Adds up the values of all keys that pe maps to the same pattern.
	 */
	public static <K, P> HashMap<P, Double> aggregateDouble(Map<K, ? extends Number> map,
		PatternExtractor<? super K, ? extends P> pe)
	{
		HashMap<P, Double> result = new HashMap<P, Double>();
		for (Map.Entry<K, ? extends Number> e : map.entrySet())
		{
			P p = pe.extractPattern(e.getKey());
			double d = e.getValue() == null ? 0d : e.getValue().doubleValue();
			Double sum = result.get(p);
			result.put(p, sum == null ? d : sum + d);
		}
		return result;
	}

	/**
	 * @throws InconsistentContentException if an element of col is not an instance of type
	 */
	public static void verifyCollection(Collection<?> col, Class<?> type) throws InconsistentContentException
	{
		for (Object o : col)
			if (!type.isInstance(o))
				throw new InconsistentContentException("not a " + type.getName() + ": " + o, o);
	}
}

package com.lanrerel.math;

import com.lanrerel.util.DetailedString;
import com.lanrerel.util.Sets;
import com.lanrerel.util.UniversalComparator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A <code>CounterMap</code> keeps track of occured events for every type of
 * event.
 * 
 * @param <T> type of quantum
 */
public class CounterMap<T> implements Serializable, DetailedString, Addable<CounterMap<T>> {
	private static final long serialVersionUID = 1240912959908300698L;
	
	private final HashMap<T, Integer> map = new HashMap<T, Integer>();
	
	/**
	 * Increments the count for the given element.
	 * 
	 * @param element
	 */
	public void add(T element) {
		add(element, 1);
	}
	
	/**
	 * Adds a given value to the count of a quantum.
	 * 
	 * @param element
	 * @param count
	 */
	public synchronized void add(T element, int count) {
		// Counts may be zero or negative, and the entry stays in the map, so it still appears in
		// size, getElements and equals. The int sum wraps on overflow.
		map.put(element, new Integer(getCountFor(element) + count));
	}
	
	/**
	 * This method adds the elements counts of the given map to this elements.
	 * 
	 * @param data map whose counters are to be added to this Counter
	 */
	public synchronized void addAll(Map<? extends T, ? extends Number> data) {
		// Values are truncated with intValue, so 2.7 adds 2.
		for(Map.Entry<? extends T, ? extends Number> me : data.entrySet())
			add(me.getKey(), me.getValue().intValue());
	}
	
	@Override
	public synchronized CounterMap<T> add(CounterMap<T> data) {
		CounterMap<T> value = new CounterMap<T>();
		value.addAll(getView());
		value.addAll(data.getView());
		return value;
	}
	
	/**
	 * Returns the current event count for the given quantum.
	 * 
	 * @param element
	 * @return the amount of events
	 */
	public synchronized int getCountFor(T element) {
		Integer n = map.get(element);
		return n == null ? 0 : n.intValue();
	}
	
	/**
	 * Returns the fraction of the given quantum amount of the total amount of
	 * events.
	 * 
	 * @param element
	 * @return fraction of the given quantum
	 */
	public synchronized double getPercentageFor(T element) {
		Integer n = map.get(element);
		if (n == null || n.intValue() == 0)
			return 0d;
		// A zero total with a nonzero count only happens with negative counts. For example, {a=3,
		// b=-3} gives NaN for a.
		double total = getTotal();
		return total == 0 ? Double.NaN : n.doubleValue() / total;
	}
	
	/**
	 * Returns statistics about the summarized counts of the quanta.
	 * 
	 * @return statistics
	 */
	public synchronized DataPoint getCountStatistics() {
		DataPoint dp = new DataPoint();
		for (Integer i : map.values())
			dp = dp.add(i);
		return dp;
	}
	
	/**
	 * Returns the maximum quantum count.
	 * 
	 * @return max
	 */
	public synchronized int getMaxCount() {
		// Starting at 0 means an empty map, or one with only negative counts, yields 0.
		int max = 0;
		for (Integer i : map.values()) {
			if (i > max) max = i;
		}
		return max;
	}
	
	/**
	 * Returns the minimum quantum count. Returns -1 if this map is empty.
	 * 
	 * @return min
	 */
	public synchronized int getMinCount() {
		int min = -1;
		for (Integer i : map.values()) {
			// While min is still the -1 sentinel, the first value is always taken. For example,
			// counts 5, 2, 7 give 5, then 2, and min stays at 2.
			if (i >= min && min != -1) continue;
			min = i;
		}
		return min;
	}
	
	/**
	 * Returns the total number of all quanta.
	 * 
	 * @return total
	 */
	public synchronized int getTotal() {
		int sum = 0;
		for (Integer i : map.values()) sum += i;
		return sum;
	}
	
	/**
	 * Returns all quanta with a natural order.
	 * 
	 * @return sorted quanta
	 */
	public TreeSet<T> getSortedElements() {
		return getSortedElements(UniversalComparator.getDefaultInstance());
	}
	
	/**
	 * Returns all quanta with a custom order.
	 * 
	 * @param comp
	 *          - comparator (null for natural order)
	 * @return sorted quanta
	 */
	public TreeSet<T> getSortedElements(Comparator<? super T> comp) {
		// A TreeSet keeps only one of any elements the comparator deems equal.
		TreeSet<T> ts = new TreeSet<>(comp);
		ts.addAll(getElements());
		return ts;
	}
	
	/**
	 * Returns a sorted set of all elements of this CounterMap. The elements are
	 * sorted by the amount they've been counted.
	 * 
	 * @param ascending
	 *          - indicates ascending or descending count order - if equal counts
	 *          occur, elements are ordered naturally
	 * @return sorted view of all elements
	 */
	public TreeSet<T> getSortedElementsByCount(final boolean ascending) {
		final UniversalComparator uc = UniversalComparator.getDefaultInstance();
		Comparator<T> comp = new Comparator<T>() {
			
			@Override
			public int compare(T o1, T o2) {
				int n1 = getCountFor(o1);
				int n2 = getCountFor(o2);
				// Counts are read at comparison time; changing them after the set is built does
				// not reorder it. Equal counts fall back to the default order.
				if (n1 < n2) return ascending ? -1 : 1;
				if (n1 > n2) return ascending ? 1 : -1;
				return uc.compare(o1, o2);
			}
		};
		
		TreeSet<T> ts = new TreeSet<>(comp);
		ts.addAll(getElements());
		return ts;
	}
	
	/**
	 * Returns the seen quanta.
	 * 
	 * @return unmodifiable set of quanta
	 */
	public Set<T> getElements() {
		// Live view of the keys that is not synchronized; it reflects later adds and clear.
		return Collections.unmodifiableSet(map.keySet());
	}
	
	/**
	 * Returns the number of all different events that have been counted.
	 * 
	 * @return the number of different counted elements
	 */
	public synchronized int size() {
		return map.size();
	}
	
	/**
	 * Returns whether no event has appeared in this CounterMap.
	 * 
	 * @return true if and only if nothing has been counted yet
	 */
	public synchronized boolean isEmpty() {
		return map.size() == 0;
	}
	
	/**
	 * Returns an unmodifiable map of all counted elements.
	 * 
	 * @return map of counted elements and their counts
	 */
	public Map<T, Integer> getView() {
		return Collections.unmodifiableMap(map);
	}
	
	/**
	 * Returns all elements that have been counted no more than once.
	 * 
	 * @return elements with a count of at most one.
	 */
	public synchronized ArrayList<T> getUniques() {
		ArrayList<T> list = new ArrayList<>();
		for (Map.Entry<T, Integer> me : map.entrySet()) {
			// Zero and negative counts also count as unique here.
			if (me.getValue() > 1) continue;
			list.add(me.getKey());
		}
		return list;
	}
	
	/**
	 * Returns all elements that have been counted more than once.
	 * 
	 * @return elements that have been counted more than once.
	 */
	public synchronized ArrayList<T> getDublicates() {
		ArrayList<T> list = new ArrayList<>();
		for (Map.Entry<T, Integer> me : map.entrySet()) {
			if (me.getValue() < 2) continue;
			list.add(me.getKey());
		}
		return list;
	}
	
	/**
	 * Resets all event counts.
	 */
	public synchronized void clear() {
		map.clear();
	}
	
	@Override
	public String toDetailedString() {
		return Sets.toString(map);
	}
	
	@Override
	public int hashCode() {
		// Equality and hash depend only on the counts, so an entry with count 0 differs from an
		// absent one.
		final int prime = 31;
		int result = 1;
		result = prime * result + (map == null ? 0 : map.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		CounterMap<?> other = (CounterMap<?>) obj;
		if (map == null) {
			if (other.map != null) return false;
		} else if (!map.equals(other.map)) return false;
		return true;
	}
}

package com.lanrerel.math;

import com.lanrerel.calendar.HourFormat;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Sets;
import com.lanrerel.util.UniversalComparator;
import com.lanrerel.util.table.FormattedCellRenderer;
import com.lanrerel.util.table.TableCustomizer;
import com.lanrerel.util.table.TableUtils;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/**
 * This class collects statistical data for an arbitrary amount of categories.
 * All added values of a category get summarized and averaged and need not be
 * stored. Values can only and always be added - they can't be subtracted or
 * modified.
 * <br> DataMaps can be limited to a maximum size, so categories are removed one 
 * by one as more of them are added. The elements to be removed first can be 
 * determined by a Comparator that will create a descending order that will 
 * expel the last elements.
 */
public class DataMap<T> implements Serializable, Cloneable {
	private static final long serialVersionUID = 5478308837748455081L;

	/**
	 * Rows are fixed to the categories sorted at construction; cell values are read from the
	 * DataMap on each call.
	 */
	public static class SnapshotModel extends AbstractTableModel implements
			TableCustomizer {
		private static final long serialVersionUID = 1527575993367687021L;
		private final ArrayList<?> list;
		private final DataMap<?> data;

		public SnapshotModel(DataMap<?> data) {
			this.data = data;
			list = data.getSortedKeys();
		}

		public int getRowCount() {
			return list.size();
		}

		public int getColumnCount() {
			return 7;
		}

		@Override
		public Class<?> getColumnClass(int column) {
			switch (column) {
			case 0:
				return Object.class;
			case 1:
				return Integer.class;
			case 2:
			case 3:
			case 4:
				return Integer.class;
			case 5:
			case 6:
				return Long.class;
			default:
				throw new IllegalArgumentException();
			}
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0:
				return "element";
			case 1:
				return "count";
			case 2:
				return "sum";
			case 3:
				return "min";
			case 4:
				return "max";
			case 5:
				return "average";
			case 6:
				return "deviation";
			default:
				throw new IllegalArgumentException();
			}
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Object getValueAt(int row, int column) {
			Object element = list.get(row);
			DataPoint dp = ((DataMap) data).getValue(element);
			if (dp == null)
				return column == 0 ? element : null;
			switch (column) {
			case 0:
				return element;
			case 1:
				return dp.getCount();
			case 2:
				return dp.getSum().longValue();
			case 3:
				return dp.getMin().longValue();
			case 4:
				return dp.getMax().longValue();
			case 5:
				// Average and deviation are truncated to long, so 2.9 shows as 2.
				return (long) dp.getAverage();
			case 6:
				return (long) dp.getStandardDeviation();
			default:
				throw new IllegalArgumentException();
			}
		}

		@SuppressWarnings("unchecked")
		public void applyStyle(JTable table) throws IllegalArgumentException {
			// The table's model must be, or wrap, a SnapshotModel.
			if (Misc.unwrap(table.getModel(), this.getClass()) == null)
				throw new IllegalArgumentException();
			TableColumnModel cm = table.getColumnModel();
			cm.getColumn(0).setCellRenderer(TableUtils.getToolTipRenderer());
			cm.getColumn(2).setCellRenderer(
					new FormattedCellRenderer(NumberFormat
							.getIntegerInstance()));
			FormattedCellRenderer lrenderer = new FormattedCellRenderer(
					NumberFormat.getIntegerInstance(), new HourFormat(true),
					SwingConstants.RIGHT);
			for (int c = 1; c <= 4; c++)
				cm.getColumn(c).setCellRenderer(lrenderer);
			FormattedCellRenderer drenderer = new FormattedCellRenderer(
					NumberFormat.getInstance(), new HourFormat(true),
					SwingConstants.RIGHT);
			for (int c = 5; c <= 6; c++)
				cm.getColumn(c).setCellRenderer(drenderer);
		}
	}

	private final Hashtable<T, DataPoint> map = new Hashtable<>();
	private int upperLimit = 0;
	private int lowerLimit = 0;
	/**
	 * checkSize removes categories from the end of this order.
	 */
	private Comparator<DataPoint> dpComparator = UniversalComparator
			.reverse(DataPoint.COUNT_COMPARATOR);
	/**
	 * Set during addAll so that checkSize does nothing until all entries are in.
	 */
	private boolean checkSizeTemp = false;

	@Override
	public synchronized DataMap<T> clone() throws CloneNotSupportedException {
		// Copies only the entries. Limits and comparator start at their defaults, so the clone is
		// unlimited.
		DataMap<T> dm = new DataMap<>();
		dm.map.putAll(map);
		return dm;
	}

	public synchronized void add(T category, Number n) {
		if (category == null) {
			throw new NullPointerException("no category given");
		}
		if (n == null)
			throw new NullPointerException("no number given for " + category);
		DataPoint dp = map.get(category);
		if (dp == null)
			dp = new DataPoint(n);
		else
			dp = dp.add(n);
		map.put(category, dp);
		// May evict the category that was just added.
		checkSize();
	}

	public synchronized void add(T category, DataPoint point) {
		if (category == null) {
			throw new NullPointerException("no category given");
		}
		if (point == null) {
			throw new NullPointerException("no DataPoint given for " + category);
		}
		DataPoint dp = map.get(category);
		if (dp == null)
			dp = point;
		else
			dp = dp.add(point);
		map.put(category, dp);
		checkSize();
	}

	public synchronized void addAll(DataMap<T> data) {
		// size checks are suspended while adding and done once afterwards
		this.checkSizeTemp = true;
		try {
			for (T t : new ArrayList<T>(data.getCategories()))
				add(t, data.getValue(t));
		} finally {
			// Reset in finally so that a failed add does not leave size checks switched off.
			checkSizeTemp = false;
		}
		checkSize();
	}

	/**
	 * Limits this DataMap to a certain size. A limit <= 0 means that the size
	 * is unlimited. Use purge(int, Comparator) to only purge the DataMap
	 * occasionally.
	 * 
	 * @param limit
	 */
	public void limitSize(int limit) {
		limitSize(limit, null);
	}

	public synchronized void limitSize(int limit,
			Comparator<DataPoint> dpComparator) {
		limitSize(limit, limit, dpComparator);
	}

	public synchronized void limitSize(int upperLimit, int lowerLimit,
			Comparator<DataPoint> dpComparator) {
		// With upperLimit <= 0 the map is unlimited and lowerLimit is not checked.
		if (upperLimit > 0 && (lowerLimit < 0 || lowerLimit > upperLimit))
			throw new IllegalArgumentException(
					"lowerLimit must be between 0 and upperLimit");
		this.upperLimit = upperLimit;
		this.lowerLimit = lowerLimit;
		// A null comparator makes checkSize remove categories in hash iteration order.
		this.dpComparator = dpComparator;
		checkSize();
	}

	/**
	 * Purges the DataMap manually once, keeping the previously set limits and
	 * comparator afterwards.
	 * 
	 * @param limit
	 * @param comparator
	 */
	public synchronized void purge(int limit, Comparator<DataPoint> comparator) {
		Comparator<DataPoint> oldComparator = dpComparator;
		int oldUpperLimit = upperLimit;
		int oldLowerLimit = lowerLimit;
		try {
			// Trims at once with the given limit; the old settings are then restored without a new
			// check. A limit <= 0 removes nothing.
			limitSize(limit, comparator);
		} finally {
			this.dpComparator = oldComparator;
			this.upperLimit = oldUpperLimit;
			this.lowerLimit = oldLowerLimit;
		}
	}

	@SuppressWarnings("unchecked")
	protected synchronized void checkSize() {
		if (checkSizeTemp)
			return;
		if (upperLimit <= 0)
			return;
		// Trimming starts only above upperLimit and then goes down to lowerLimit. For example,
		// limits 100 and 80 let the map reach 101 categories, then cut it to 80.
		if (upperLimit >= map.size())
			return;
		if (dpComparator != null) {
			// Sorted once, then removed from the end of the list.
			List<T> list = Sets.asList(Sets.sortByValues(map, dpComparator)
					.keySet());
			while (map.size() > lowerLimit) {
				int i = list.size() - 1;
				T last = list.get(i);
				list.remove(i);
				map.remove(last);
			}
		} else {
			while (map.size() > lowerLimit)
				map.remove(map.keySet().iterator().next());
		}
	}

	public SnapshotModel getSnapshotModel() {
		return new SnapshotModel(this);
	}

	public Set<T> getCategories() {
		// Live key set of the internal table; removing from it removes the category.
		return map.keySet();
	}

	public synchronized DataPoint getValue(T category) {
		return map.get(category);
	}

	public synchronized DataPoint getValueForAll() {
		// Starts from an empty DataPoint, so an empty map yields that empty value.
		DataPoint all = new DataPoint();
		for (DataPoint dp : map.values()) {
			all = all.add(dp);
		}
		return all;
	}

	/**
	 * Returns an ArrayList of all categories in an ascending order of their
	 * category class.
	 * 
	 * @return all categories sorted by natural order
	 */
	public ArrayList<T> getSortedKeys() {
		return getSortedKeys(null);
	}

	/**
	 * Returns an ArrayList of all categories in a specific order of their
	 * category class.
	 * 
	 * @param comp
	 *            if a comparator is set, the list will be sorted with it;
	 *            otherwise the default order is used
	 * @return sorted list of all categories
	 */
	@SuppressWarnings("unchecked")
	public synchronized ArrayList<T> getSortedKeys(Comparator<? super T> comp) {
		ArrayList<T> list = new ArrayList<T>(map.keySet());
		// A null comparator falls back to UniversalComparator's default order.
		if (comp == null)
			Collections.sort(list, UniversalComparator.getDefaultInstance());
		else
			Collections.sort(list, comp);
		return list;
	}

	public synchronized boolean containsKey(T key) {
		return map.containsKey(key);
	}

	public synchronized Map<T, DataPoint> getView() {
		return Collections.unmodifiableMap(map);
	}

	public synchronized void clear() {
		map.clear();
	}

	public int size() {
		return map.size();
	}

	public boolean isEmpty() {
		return size() == 0;
	}
}

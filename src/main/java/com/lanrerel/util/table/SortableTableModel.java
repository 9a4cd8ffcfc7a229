package com.lanrerel.util.table;

import com.lanrerel.util.UniversalComparator;
import com.lanrerel.util.Wrapped;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Sorted view over a backing model. View rows reach backing rows through a permutation list, and
 * columns pass through unchanged. Every change in the backing model rebuilds the list and sorts it
 * again.
 */
public class SortableTableModel extends AbstractTableModel implements
		TableModelListener, Wrapped<TableModel> {
	private static final long serialVersionUID = -4169017346930675974L;
	// CONSTANTS
	public static final int NO_COLUMN = -1;

	// FIELDS
	// wrapped instance this instance wraps:
	TableModel model;
	// list of comparators. The n element corresponds to column n:
	ArrayList<Comparator<?>> comparators;
	// list of original row numbers. new row 0 is list.get(0)
	ArrayList<Integer> list;
	/**
	 * Column index of the last sort, re-applied by tableChanged. NO_COLUMN means backing order.
	 */
	int lastRowSorted = NO_COLUMN;
	boolean ascending = true;

	// use this comparator if no comparator given for specific column
	Comparator<Object> defaultComparator = new UniversalComparator();

	// CONSTRUCTORS

	/**
	 * initialize the model with the given comparators. They correspond 1:1 to
	 * the table model's columns, meaning comparators[n] is used to sort column
	 * n.
	 */
	public SortableTableModel(TableModel model, Comparator<?>... comp) {
		this(model, Arrays.asList(comp));
	}

	/**
	 * initialize the model with the given comparators. They correspond 1:1 to
	 * the table model's columns, meaning comparators[n] is used to sort column
	 * n.
	 */
	public SortableTableModel(TableModel model, List<Comparator<?>> comp) {
		this.model = model;
		// Invariant: list holds each backing row index exactly once. It starts in identity order,
		// e.g. 3 rows give [0, 1, 2].
		this.list = new ArrayList<Integer>();
		// This listener is removed again in finalize.
		model.addTableModelListener(this);

		for (int i = 0; i < model.getRowCount(); i++) {
			list.add(i);
		}
		this.comparators = new ArrayList<Comparator<?>>();
		// The comparator list is sized to the column count at construction time. Extra entries in
		// comp are dropped, and missing ones become null, which falls back to defaultComparator.
		// For example, 2 comparators for 4 columns give [c0, c1, null, null].
		for (int i = 0; i < model.getColumnCount(); i++) {
			if (i < comp.size()) {
				comparators.add(comp.get(i));
			} else {
				comparators.add(null);
			}
		}
	}

	@Override
	protected void finalize() {
		model.removeTableModelListener(this);
	}

	// METHODS
	/**
	 * get the comparator of the specified column
	 */
	public synchronized Comparator<?> getComparatorForColumn(int column) {
		// A column beyond the list size throws IndexOutOfBoundsException.
		return comparators.get(column);
	}

	/**
	 * get the default comparator which sorts columns if no specific comparator
	 * for that column has been specified.
	 */
	public synchronized Comparator<Object> getDefaultComparator() {
		return defaultComparator;
	}

	/**
	 * set the default comparator which sorts columns if no specific comparator
	 * for that column has been specified.
	 */
	public synchronized void setDefaultComparator(
			Comparator<Object> defaultComparator) {
		this.defaultComparator = defaultComparator;
	}

	/**
	 * Sets the specified comparator for that column. The old comparator for
	 * that column is returned and must not be used anymore. Comparators can
	 * also be replaced at runtime. In case comparators for a particular column
	 * were not set in the constructor, the old comparator returned is null.
	 * 
	 * @param column
	 *            means column in display. display as in this view, not the
	 *            backing table model
	 */
	public synchronized Comparator<?> setComparatorForColumn(int column,
			Comparator<?> comp) {
		// Only columns that existed at construction can be set here. List.set returns the previous
		// entry.
		return comparators.set(column, comp);
	}

	/**
	 * handle table model changes. Called when anything in the table model of
	 * this wrapper changes.
	 */
	@Override
	public synchronized void tableChanged(TableModelEvent ev) {
		// Any event, even a single-cell update, discards the mapping and sorts again, so rows may
		// move in the view.
		list.clear();
		for (int i = 0; i < model.getRowCount(); i++) {
			list.add(i);
		}

		// re-apply the last sorting
		if (lastRowSorted >= getColumnCount()) {
			lastRowSorted = NO_COLUMN;
		}
		sortByColumn(lastRowSorted, ascending);

		// HEADER_ROW as the first row marks a structure change.
		if ((ev != null) && (ev.getFirstRow() == TableModelEvent.HEADER_ROW)) {
			// table structure may have changed
			fireTableStructureChanged();
		} else {
			// just data model may have changed
			fireTableDataChanged();
		}
	}

	/**
	 * toggle the sorting order for the given column
	 * 
	 * @param column
	 *            means column in display. display as in this view, not the
	 *            backing table model
	 */
	public synchronized void toggleSorting(int column) {
		if (column == NO_COLUMN)
			return;
		// Hitting the same column again flips the direction. A different column always starts
		// ascending.
		if (lastRowSorted == column) {
			sortByColumn(column, !ascending);
		} else {
			sortByColumn(column);
		}
	}

	/**
	 * sorts the given column ascending. The order of rows in the table is
	 * reordered to reflect the sort order.
	 * 
	 * @param column
	 *            means column in display. display as in this view, not the
	 *            backing table model
	 */
	public synchronized void sortByColumn(int column) {
		sortByColumn(column, true);
	}

	/**
	 * sorts the given column either ascending or descending. The order of rows
	 * in the table is reordered to reflect the sort order.
	 * 
	 * @param column
	 *            means column in display. display as in this view, not the
	 *            backing table model
	 */
	public synchronized void sortByColumn(int column, boolean ascending)
			throws IllegalArgumentException {

		// remove sorting
		if (column == NO_COLUMN) {
			// Backing order is restored and recorded, and listeners are notified.
			list.clear();
			for (int i = 0; i < model.getRowCount(); i++) {
				list.add(i);
			}
			lastRowSorted = NO_COLUMN;
			this.ascending = ascending;
			fireTableDataChanged();
			return;
		}

		if ((column < 0) || (column >= getColumnCount())) {
			throw new IllegalArgumentException("invalid column value for sorting: "
					+ column);
		}

		// sort this column by default ordering
		Comparator<Integer> sorter = new Comparator<Integer>() {
			// i1 and i2 are backing row indices, so values are read straight from the backing
			// model.
			public int compare(Integer i1, Integer i2) {
				Comparator<?> comp = null;
				int result = 0;
				// Columns added after construction have no entry and use the default comparator.
				if (column < comparators.size())
					comp = comparators.get(column);
				if (comp == null) {
					result = defaultComparator.compare(model.getValueAt(i1,
							column), model.getValueAt(i2, column));
				} else {
					// call c.compare(Object,Object):int:
					result = compareX(comp, model.getValueAt(i1, column),
							model.getValueAt(i2, column));
				}
				// Collections.sort is stable, so rows that compare equal keep their relative order
				// in both directions.
				return ascending ? result : -result;
			}
		};
		Collections.sort(list, sorter);
		// State is stored only after the sort returns, so an exception in a comparator leaves the
		// previous column and direction.
		lastRowSorted = column;
		this.ascending = ascending;
		fireTableDataChanged();

	}

	/**
	 * Calls {@link Comparator#compare(Object, Object)} on a comparator of
	 * unknown type &lt;T&gt;. Please note that the comparator *must* be valid
	 * for the specified objects. However, the type of the objects is not
	 * specified any further.
	 */
	private <T> int compareX(Comparator<T> c, Object o1, Object o2) {
		// The cast is unchecked and erased. A value of the wrong type surfaces as a
		// ClassCastException inside the comparator.
		return c.compare((T)o1,(T) o2);
	}

	/**
	 * Returns the backing table model
	 * 
	 * @see com.lanrerel.util.Wrapped#unwrap()
	 */
	public TableModel unwrap() {
		return model;
	}
	
	/**
	 * return the row in the table model which corresponds to the given row in
	 * the current view. This is useful when the {@link javax.swing.JTable}
	 * returns a specific row in the view has been selected, which then needs
	 * to be mapped to the row in backing table model.
	 * 
	 * @param sortedRowPosition
	 *            from the current view of the table
	 * @return returns the row in the backing table model which corresponds to
	 *         the given row
	 */
	public synchronized int getOriginalRow(int sortedRowPosition) {
		// Positions outside the list are returned unchanged instead of throwing.
		if ((sortedRowPosition >= 0) && (sortedRowPosition < list.size())) {
			return list.get(sortedRowPosition);
		}
		return sortedRowPosition;
	}

	/**
	 * returns the row in the current view for the given row in the backing
	 * table model. Useful if the table is to select the row in the current view
	 * of the table which corresponds to the given row in the backing table
	 * model.
	 * 
	 * @param originalRow
	 *            in the backing table model
	 * @return the row which corresponds in the current view
	 */
	public synchronized int getRowPosition(int originalRow) {
		// Returns -1 when the backing row is not in the list.
		return list.indexOf(originalRow);
	}

	/**
	 * gets the internal sort row list this model uses to provide the sorted
	 * view. The returned list is unmodifiable. The return list maps the current
	 * row in the view to the row in the backing table model:
	 * List[currentRowInView] = RowInBackingTableModel.
	 */
	public synchronized List<Integer> getSortingView() {
		// This is a read-only view of the live list, not a copy, so later sorts show through it.
		return Collections.unmodifiableList(this.list);
	}

	public int lastRowSorted() {
		return lastRowSorted;
	}

	public boolean lastSortAscending() {
		return ascending;
	}

	@Override
	public int getRowCount() {
		// Taken from the backing model, not the list. The two agree once tableChanged has rebuilt
		// the list.
		return model.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return model.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return model.getColumnClass(column);
	}

	@Override
	public synchronized boolean isCellEditable(int row, int column) {
		// No range check here, so an out-of-range row throws from list.get.
		return model.isCellEditable(list.get(row), column);
	}

	/**
	 * returns the cell value the given row and column.
	 * 
	 * @param row
	 *            the row of the view. row will be mapped to the backing table
	 *            model.
	 * @param column
	 *            corresponds to the destination of the backing table model - no
	 *            mapping occurs.
	 */
	@Override
	public synchronized Object getValueAt(int row, int column) {
		// View rows outside the list yield null instead of throwing.
		if ((row < 0) || (row >= list.size())) {
			return null;
		}

		return model.getValueAt(list.get(row), column);
	}

	@Override
	public synchronized void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, list.get(row), column);
		// The event names the view row, not the backing row.
		fireTableCellUpdated(row, column);
	}
}

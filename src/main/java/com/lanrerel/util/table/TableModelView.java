/*
 * Shows a chosen subset of the wrapped model's columns. The visible array maps each view column to
 * a backing column, and every value, class and editability call goes through translateColumn,
 * while row indices pass through unchanged. A display name set for a view column overrides the
 * backing column's name. Changing the visible columns replaces the array and fires a structure
 * change, and events from the backing model are passed on as structure or data changes.
 */
package com.lanrerel.util.table;

import com.lanrerel.util.Wrapped;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class TableModelView extends AbstractTableModel implements
		Wrapped<TableModel>, TableModelListener {
	private static final long serialVersionUID = 1L;
	private TableModel model;
	private int[] visible = new int[0];
	// key: column in this view, value: display name
	protected final HashMap<Integer, String> columnNames = new HashMap<Integer, String>();

	public TableModelView(TableModel model, int... visibleColumn)
			throws ArrayIndexOutOfBoundsException {
		this.model = model;
		// model must be assigned first because setVisibleColumns reads its column count.
		setVisibleColumns(visibleColumn);
		model.addTableModelListener(this);
	}

	public TableModel unwrap() {
		return model;
	}

	/**
	 * Index i is a view column, and a null entry removes that override. Overrides past the array's
	 * length are kept, and unlike setColumnName, indices are not checked against the column count.
	 */
	public synchronized void setColumnNames(String... newColumnNames) {
		for (int i = 0; i < newColumnNames.length; i++) {
			String dn = newColumnNames[i];
			if (dn == null) {
				this.columnNames.remove(i);
			} else {
				this.columnNames.put(i, dn);
			}
		}
	}

	public synchronized String setColumnName(int column, String displayName) {
		if ((column < 0) || (column >= getColumnCount()))
			throw new IllegalArgumentException(String.valueOf(column));
		// Returns the previous override for that column, or null if there was none.
		return this.columnNames.put(column, displayName);
	}

	@Override
	public String getColumnName(int column) {
		String name = this.columnNames.get(column);
		if (name != null)
			return name;
		return this.model.getColumnName(translateColumn(column));
	}

	/**
	 * Uses an exact, case-sensitive match on the backing names. On -1, isColumnVisible reports
	 * false and setColumnVisible throws ArrayIndexOutOfBoundsException.
	 */
	public int findColumnInBackingModel(String columnName) {
		for (int i = 0; i < this.model.getColumnCount(); i++) {
			if (columnName.equals(this.model.getColumnName(i)))
				return i;
		}

		return -1;
	}

	public boolean isColumnVisible(String columnName) {
		return isColumnVisible(findColumnInBackingModel(columnName));
	}

	public List<Integer> getVisibleColums() {
		List<Integer> list = new ArrayList<Integer>();
		for (int i : visible) {
			list.add(i);
		}
		return Collections.unmodifiableList(list);
	}

	public boolean isColumnVisible(int c) {
		for (int i : this.visible) {
			if (i == c)
				return true;
		}
		return false;
	}

	int translateColumn(int column) {
		// A view index outside the visible array throws ArrayIndexOutOfBoundsException.
		return this.visible[column];
	}

	public void setVisibleColumns(int... columns) {
		int max = this.model.getColumnCount();
		for (int c : columns) {
			if (c >= max) {
				throw new ArrayIndexOutOfBoundsException(c);
			}
			if (c < 0) {
				throw new ArrayIndexOutOfBoundsException(c);
			}
		}
		// The caller's order and any duplicates are kept. For example, arguments 3, 0 show backing
		// column 3 first.
		this.visible = columns;
		fireTableStructureChanged();
	}

	public void setColumnVisible(String columnName, boolean flag) {
		setColumnVisible(findColumnInBackingModel(columnName), flag);
	}

	public void setColumnVisible(int column, boolean flag)
			throws ArrayIndexOutOfBoundsException {
		if (column < 0)
			throw new ArrayIndexOutOfBoundsException(column);
		if (column >= this.model.getColumnCount())
			throw new ArrayIndexOutOfBoundsException(column);
		// The set drops duplicates, and the sort below orders the result by backing index. For
		// example, visible {3, 0} plus column 1 becomes {0, 1, 3}, so any custom order is lost.
		Set<Integer> set = new HashSet<Integer>();
		for (int i : this.visible) {
			set.add(i);
		}
		if (flag)
			set.add(new Integer(column));
		else
			set.remove(new Integer(column));

		this.visible = new int[set.size()];
		Iterator<Integer> i = set.iterator();
		int count = 0;
		while (i.hasNext()) {
			this.visible[count] = (i.next()).intValue();
			count++;
		}

		Arrays.sort(this.visible);
		fireTableStructureChanged();
	}

	public int getRowCount() {
		return this.model.getRowCount();
	}

	public int getColumnCount() {
		return this.visible.length;
	}

	public Class<?> getColumnClass(int column) {
		return this.model.getColumnClass(translateColumn(column));
	}

	public boolean isCellEditable(int row, int column) {
		return this.model.isCellEditable(row, translateColumn(column));
	}

	public Object getValueAt(int row, int column) {
		return this.model.getValueAt(row, translateColumn(column));
	}

	public void setValueAt(Object value, int row, int column) {
		this.model.setValueAt(value, row, translateColumn(column));
	}

	public void tableChanged(TableModelEvent ev) {
		// Backing structure changes are passed on as structure changes.
		if ((ev != null) && (TableModelEvent.HEADER_ROW == ev.getFirstRow()))
			fireTableStructureChanged();
		else
			fireTableDataChanged();
	}
}

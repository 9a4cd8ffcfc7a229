/*
 * Presents a row-filtered view of another TableModel. It keeps an ascending array of the source
 * row indices that the filter accepts and maps each view row through that array. As a listener on
 * the source, it rebuilds the array on every source event. Reads, writes and editability are
 * forwarded using the mapped row.
 */
package com.lanrerel.util.table;

import com.lanrerel.util.Filter;
import com.lanrerel.util.Wrapped;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class FilteredTableModel extends AbstractTableModel implements
		TableModelListener, Wrapped<TableModel> {

	private static final long serialVersionUID = -6987055541977724955L;
	TableModel model;
	Filter<? super TableRow> filter;
	/**
	 * For example, if only source rows 1 and 4 pass the filter, this is {1, 4}, and view row 1
	 * maps to source row 4.
	 */
	Integer[] filteredRows = new Integer[0];

	public FilteredTableModel(TableModel model) {
		this(model, null);
	}

	public FilteredTableModel(TableModel model, Filter<? super TableRow> filter) {
		this.model = model;
		this.filter = filter;
		model.addTableModelListener(this);
		// A whole-table event fills filteredRows before this model is first used.
		tableChanged(new TableModelEvent(model));
	}

	public Filter<? super TableRow> getFilter() {
		return filter;
	}

	@Override
	public TableModel unwrap() {
		return model;
	}

	public void setFilter(Filter<? super TableRow> filter) {
		this.filter = filter;
		tableChanged(new TableModelEvent(model));
	}

	@Override
	public void tableChanged(TableModelEvent ev) {
		recreate();
		// Every source event causes a full rescan. Only a header-row event also reports a
		// structure change.
		if (ev.getFirstRow() == TableModelEvent.HEADER_ROW) {
			fireTableStructureChanged();
		}
	}

	private synchronized void recreate() {
		ArrayList<Integer> rows = new ArrayList<Integer>();
		for (int row = 0; row < model.getRowCount(); row++) {
			// A null filter lets every row through.
			if (filter == null || filter.accept(makeRow(row))) {
				rows.add(new Integer(row));
			}
		}
		filteredRows = rows.toArray(new Integer[rows.size()]);
		fireTableDataChanged();
	}

	private TableRow makeRow(int row) {
		return new TableRow(model, row);
	}

	public synchronized int getOriginalRow(int row) {
		if (row >= 0 && row < getRowCount()) {
			return filteredRows[row];
		} else {
			return -1;
		}
	}

	public synchronized int getRowPosition(int originalRow) {
		// This relies on filteredRows being sorted, which recreate guarantees by scanning in
		// order. A source row that the filter hides gives a negative result.
		return Arrays.binarySearch(filteredRows, originalRow);
	}

	@Override
	public synchronized Object getValueAt(int row, int column) {
		return model.getValueAt(filteredRows[row], column);
	}

	@Override
	public synchronized void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, filteredRows[row], column);
	}

	@Override
	public synchronized int getRowCount() {
		return filteredRows.length;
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
	public boolean isCellEditable(int row, int column) {
		return model.isCellEditable(filteredRows[row], column);
	}
}

/*
 * Shows another TableModel's rows in a user-chosen order. The list maps each view position to a
 * row index of the wrapped model, and reads, edits and editability pass through it while columns
 * are delegated unchanged. As a listener on the wrapped model, it forwards single-row updates at
 * the row's current position and resets to identity order on any other change.
 */
package com.lanrerel.util.table;

import com.lanrerel.util.Wrapped;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class MovableTableModel extends AbstractTableModel implements TableModelListener, Wrapped<TableModel> {
	private static final long serialVersionUID = -1700113117753714715L;

	TableModel model;
	/**
	 * list.get(p) is the wrapped-model row shown at position p; after resetOrder each index from 0
	 * to rowCount-1 appears once.
	 */
	ArrayList<Integer> list;
	
	public MovableTableModel(TableModel model) {
		this.model = model;
		list = new ArrayList<Integer>();
		model.addTableModelListener(this);
		resetOrder();
	}
	
	protected void finalize() {
		model.removeTableModelListener(this);
	}
	
	public synchronized void resetOrder() {
		list.clear();
		for(int i=0; i< model.getRowCount(); i++)
			list.add(Integer.valueOf(i));
		fireTableDataChanged();
	}
	
	/**
	 * Example: with order [0,1,2], moveDown(0) gives [1,0,2] and fires an update for positions 0
	 * and 1.
	 */
	public synchronized boolean moveDown(int row) {
		if(row < 0)
			return false;
		if(row >= list.size() -1)
			return false;
		Integer r = list.remove(row);
		list.add(row + 1, r);
		fireTableRowsUpdated(row, row + 1);
		return true;
	}

	public synchronized boolean moveUp(int row) {
		if(row < 1)
			return false;
		if(row >= list.size())
			return false;
		Integer r = list.remove(row);
		list.add(row - 1, r);
		fireTableRowsUpdated(row - 1, row);
		return true;
	}

	public synchronized void tableChanged(TableModelEvent ev) {
		// Events from any source other than the wrapped model are ignored.
		if(!ev.getSource().equals(model))
			return;
		// A non-negative first row excludes header events; inserts, deletes and multi-row changes
		// go to resetOrder and discard the custom order.
		if(ev.getFirstRow() == ev.getLastRow() && ev.getType() == TableModelEvent.UPDATE && ev.getFirstRow() >= 0)
			fireTableRowsUpdated(getRowPosition(ev.getFirstRow()), getRowPosition(ev.getLastRow()));
		else
			resetOrder();
	}

	public TableModel getModel() {
		return model;
	}

	public TableModel unwrap() {
		return model;
	}

	public int getOriginalRow(int sortedRowPosition) {
		return list.get(sortedRowPosition);
	}

	/**
	 * Returns -1 when the row is not in the mapping.
	 */
	public int getRowPosition(int originalRow) {
		return list.indexOf(originalRow);
	}

	public List<Integer> getSortingView() {
		return Collections.unmodifiableList(list);
	}
		
	/**
	 * Taken from the wrapped model rather than the list; the two agree after resetOrder.
	 */
	public int getRowCount() {
		return model.getRowCount();
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}
	
	public String getColumnName(int column) {
		return model.getColumnName(column);
	}
	
	public Class<?> getColumnClass(int column) {
		return model.getColumnClass(column);
	}

	public boolean isCellEditable(int row, int column) {
		return model.isCellEditable(list.get(row), column);
	}
	
	public Object getValueAt(int row, int column) {
		return model.getValueAt(list.get(row), column);
	}
	
	public void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, list.get(row), column);
	}

}

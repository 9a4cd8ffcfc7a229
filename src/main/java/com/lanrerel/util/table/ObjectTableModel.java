/*
 * Table model whose rows are T objects: get a row's object, find an object's row, replace all
 * rows, refresh.
 */
package com.lanrerel.util.table;

import com.lanrerel.util.Refreshable;

import javax.swing.table.TableModel;

public interface ObjectTableModel<T> extends TableModel, Refreshable {
	T getRowValue(int row);
	int getRowFor(T entry);
	void setRowValues(Iterable<? extends T> updatedList) throws UnsupportedOperationException;
}

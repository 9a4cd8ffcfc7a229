/*
 * TableModelWrapper over an ObjectTableModel that forwards every ObjectTableModel call,
 * refreshContent included, to the wrapped model.
 */
package com.lanrerel.util.table;

import java.io.IOException;

public class ObjectTableModelWrapper<T> extends TableModelWrapper implements ObjectTableModel<T> {

	public ObjectTableModelWrapper(ObjectTableModel<T> model) {
		super(model);
	}

	public void refreshContent() throws IOException {
		unwrap().refreshContent();
	}

	public T getRowValue(int row) {
		return unwrap().getRowValue(row);
	}

	public int getRowFor(T entry) {
		return unwrap().getRowFor(entry);
	}

	public void setRowValues(Iterable<? extends T> updatedList) throws UnsupportedOperationException {
		unwrap().setRowValues(updatedList);
	}

	/**
	 * Narrows the inherited unwrap to ObjectTableModel, the type the constructor requires.
	 */
	public ObjectTableModel<T> unwrap() {
		return (ObjectTableModel<T>) super.unwrap();
	}

}

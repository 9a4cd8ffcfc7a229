/*
 * Column-filtering TableModelView over an ObjectTableModel that hands row-object lookups and row
 * replacement to the wrapped model.
 */
package com.lanrerel.util.table;

import java.io.IOException;

public class ObjectTableModelView<T> extends TableModelView implements ObjectTableModel<T> {
	private static final long serialVersionUID = 8554439803443140730L;

	public ObjectTableModelView(ObjectTableModel<T> model, int ... visibleColumn) throws ArrayIndexOutOfBoundsException {
		super(model, visibleColumn);
	}

	@Override
	public ObjectTableModel<T> unwrap() {
		return (ObjectTableModel<T>) super.unwrap();
	}

	/**
	 * Does not refresh the wrapped model; it only tells listeners that every row may have changed.
	 * Nothing is fired for an empty table, where the range 0 to -1 would be invalid.
	 */
	@Override
	public void refreshContent() throws IOException {
		int rowCount = getRowCount();
		if (rowCount > 0) {
			fireTableRowsUpdated(0, rowCount - 1);
		}
	}

	@Override
	public T getRowValue(int row) {
		return unwrap().getRowValue(row);
	}

	@Override
	public int getRowFor(T entry) {
		return unwrap().getRowFor(entry);
	}

	@Override
	public void setRowValues(Iterable<? extends T> updatedList) throws UnsupportedOperationException {
		unwrap().setRowValues(updatedList);
	}
}

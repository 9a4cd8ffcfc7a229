package com.lanrerel.db;

import com.lanrerel.util.Wrapped;
import com.lanrerel.util.table.ObjectTableModel;

import java.io.IOException;

import javax.swing.event.TableModelListener;

/**
 * Automatically updates {@link DBEntry entries} whenever the {@link ObjectTableModel wrapped table model}
 * is modified. The only difference to the wrapped model's behaviour is that database entries will be automatically stored
 * whenever
 * <ul>
 * <li>values in the model change</li>
 * </ul>
 */
public class StoreUpdateTableModel<T extends DBEntry> implements ObjectTableModel<T>, Wrapped<ObjectTableModel<T>> {
	private final ObjectTableModel<T> model;
	private final DBClassStore<T> store;

	public StoreUpdateTableModel(ObjectTableModel<T> model, DBClassStore<T> store) {
		// Both arguments are required; null fails here rather than at the first edit.
		if (model == null || store == null)
			throw new NullPointerException();
		
		this.model = model;
		this.store = store;
	}

	@Override
	public ObjectTableModel<T> unwrap() {
		return model;
	}

	@Override
	public void refreshContent() throws IOException {
		model.refreshContent();
	}

	/* below follow only redirections to the internal model */

	public void addTableModelListener(TableModelListener l) {
		model.addTableModelListener(l);
	}

	public Class<?> getColumnClass(int columnIndex) {
		return model.getColumnClass(columnIndex);
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	public String getColumnName(int columnIndex) {
		return model.getColumnName(columnIndex);
	}

	public int getRowCount() {
		return model.getRowCount();
	}

	@Override
	public int getRowFor(T entry) {
		return model.getRowFor(entry);
	}

	@Override
	public T getRowValue(int row) {
		return model.getRowValue(row);
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		return model.getValueAt(rowIndex, columnIndex);
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return model.isCellEditable(rowIndex, columnIndex);
	}

	public void removeTableModelListener(TableModelListener l) {
		model.removeTableModelListener(l);
	}

	@Override
	public void setRowValues(Iterable<? extends T> updatedList)
	throws UnsupportedOperationException {
		// Replaces the rows without storing anything. Only cell edits through setValueAt are
		// persisted.
		model.setRowValues(updatedList);
	}

	/* here comes the difference! */

	@Override
	public synchronized void setValueAt(Object value, int row, int column) {
		// Order matters. The wrapped model must apply the value first so that getRowValue returns
		// the edited entry to be stored.
		model.setValueAt(value, row, column);
		try {
		DBUtils.store(store, model.getRowValue(row));
		} catch (DatabaseException ex) {
			// setValueAt cannot declare checked exceptions, so store failures surface unchecked.
			// The wrapped model keeps the new value even when storing fails.
			throw new RuntimeException(ex);
		}
	}

}

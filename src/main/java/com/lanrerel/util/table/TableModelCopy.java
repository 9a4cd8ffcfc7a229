package com.lanrerel.util.table;

import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * This class creates a copy of an existing table model. It may be justified to keep a copy of a table model instead
 * of just a reference to the model in case the source model does not guarantee for this model to be immutable.
 * The copy itself cannot be edited through setValueAt, but rows and columns can be added.
 */
public class TableModelCopy implements TableModel, Serializable {
	private static final long serialVersionUID = 5285543502956826196L;
	private final ArrayList<String> header = new ArrayList<String>();
	private final ArrayList<Class<?>> columns = new ArrayList<Class<?>>();
	/**
	 * One Object[] per row. Every array has length getColumnCount().
	 */
	private final ArrayList<Object[]> data = new ArrayList<Object[]>();

	/**
	 * Creates a new copy of the given model.
	 * 
	 * @param model
	 */
	public TableModelCopy(TableModel model) {
		for (int column = 0; column < model.getColumnCount(); column++) {
			header.add(model.getColumnName(column));
			columns.add(model.getColumnClass(column));
		}

		// Cell values are copied by reference. Mutable cell objects stay shared with the source
		// model.
		int max = model.getColumnCount();
		for (int row = 0; row < model.getRowCount(); row++) {
			Object[] line = new Object[max];
			for (int column = 0; column < max; column++) {
				line[column] = model.getValueAt(row, column);
			}
			data.add(line);
		}
	}

	/**
	 * Adds a new row to this model.
	 * 
	 * @param values
	 * @throws IllegalArgumentException
	 */
	public synchronized void addRow(Object... values)
			throws IllegalArgumentException {
		// Matching the column count keeps every row array the same length.
		if (values.length != getColumnCount()) {
			throw new IllegalArgumentException("incorrect column count");
		}

		for (int c = 0; c < values.length; c++) {
			Object value = values[c];
			// null is accepted in any column.
			if (value == null) {
				continue;
			}

			// The value must be of the column class or a subtype. For example, an Integer passes a
			// Number column and a String does not.
			if (!columns.get(c).isAssignableFrom(value.getClass())) {
				throw new IllegalArgumentException("column value for " + c
						+ " is not a " + columns.get(c) + ": " + value);
			}
		}

		// The caller's array becomes the row itself.
		data.add(values);
	}

	public synchronized void addColumn(String columnName, Class<?> columnType) {
		header.add(columnName);
		columns.add(columnType);
		// Each row is replaced by a copy one longer, with null in the new column, so rows stay
		// aligned with the header.
		for (int i = 0; i < data.size(); i++) {
			Object[] old = data.get(i);
			Object[] row = new Object[old.length + 1];
			System.arraycopy(old, 0, row, 0, old.length);
			data.remove(i);
			data.add(i, row);
		}
	}

	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public int getColumnCount() {
		return columns.size();
	}

	@Override
	public String getColumnName(int column) {
		return header.get(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return columns.get(column);
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Read-only, matching setValueAt, which always throws.
		return false;
	}

	@Override
	public Object getValueAt(int row, int column) {
		return data.get(row)[column];
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Listeners are not kept, so views are never told about addRow or addColumn.
	 */
	@Override
	public void addTableModelListener(TableModelListener l) {

	}

	@Override
	public void removeTableModelListener(TableModelListener l) {

	}

	/**
	 * Creates a model using {@link DefaultTableModel} using the same data and
	 * column names as the given table model.
	 * 
	 * @return a default table model using the same data as the given model.
	 */
	public static DefaultTableModel createDefaultTableModel(TableModel original) {
		// Column classes are not carried over. DefaultTableModel reports Object for every column.
		DefaultTableModel model = new DefaultTableModel();
		int cs = original.getColumnCount();
		for (int c = 0; c < cs; c++) {
			model.addColumn(original.getColumnName(c));
		}

		for (int r = 0; r < original.getRowCount(); r++) {
			Object[] row = new Object[cs];
			for (int c = 0; c < cs; c++) {
				row[c] = original.getValueAt(r, c);
			}
			model.addRow(row);
		}

		return model;
	}
}

package com.lanrerel.util.table;

import com.lanrerel.util.Wrapped;

import java.util.ArrayList;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Swaps rows and columns. Underlying column 0 holds the new column headers, and the new column 0
 * lists the underlying column names from column 1 on. Underlying cell (r, c) appears at (c-1,
 * r+1). With 3 rows and 4 columns underneath, the view has 4 columns and 3 rows.
 */
public class TransposedTableModel implements TableModel, Wrapped<TableModel> {
	private final TableModel model;
	private final ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();

	public TransposedTableModel(TableModel model) {
		this.model = model;
		model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent ev) {
				// Adding or removing underlying rows changes the column count, so both are
				// forwarded as a structure change. Row -1 marks the header row.
				// Updates touching underlying column 0 change the headers and are treated the same;
				// other updates are forwarded as a change of all data.
				TableModelEvent te;
				if(ev.getType()==TableModelEvent.DELETE ||
						ev.getType() == TableModelEvent.INSERT ||
						ev.getFirstRow() == TableModelEvent.HEADER_ROW ||
						ev.getColumn() == 0 || ev.getColumn() == TableModelEvent.ALL_COLUMNS) {
					te = new TableModelEvent(TransposedTableModel.this, TableModelEvent.HEADER_ROW);
				} else {
					te = new TableModelEvent(TransposedTableModel.this);
				}
				// Iterates over a copy so a listener can remove itself during the callback.
				for(TableModelListener listener : listeners.toArray(new TableModelListener[0])) {
					listener.tableChanged(te);
				}
			}
		});
	}

	public TableModel unwrap() {
		return model;
	}

	public synchronized void addTableModelListener(TableModelListener l) {
		listeners.add(l);
        // Listeners receive events only through this model, in transposed coordinates.
	}

	public synchronized void removeTableModelListener(TableModelListener l) {
		listeners.remove(l);
	}

	public Class<?> getColumnClass(int column) {
		if(column == 0)
			return String.class;
		return Object.class;
	}

	public int getColumnCount() {
		// Without any columns there are no header values either, so the view is empty.
		if(model.getColumnCount() == 0)
			return 0;
		return  model.getRowCount() + 1;
	}

	public String getColumnName(int column) {
		if(column == 0)
			return model.getColumnName(0);
		return String.valueOf(model.getValueAt(column - 1, 0));
	}

	public int getRowCount() {
		if(model.getColumnCount() == 0)
			return 0;
		return model.getColumnCount() - 1;
	}

	public Object getValueAt(int row, int column) {
		if(column == 0)
			return model.getColumnName(row + 1);
		return model.getValueAt(column - 1, row + 1);
	}

	public boolean isCellEditable(int row, int column) {
		if(column == 0)
			return false;
		return model.isCellEditable(column - 1, row + 1);
	}

	public void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, column - 1, row + 1);
	}
}

package com.lanrerel.sql;

import com.lanrerel.util.Filter;
import com.lanrerel.util.Sets;
import com.lanrerel.util.gui.EditableComponent;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * This class represents a TableModel for a given list of RowItems.
 * The RowItem List can be changed afterwards by calling refresh which
 * updates all the actual values that this RowItemTable holds.
 *
 */
public class RowItemTableModel extends AbstractTableModel implements EditableComponent {
	private static final long serialVersionUID = 2721384615980485234L;
	/** underlying list of entries */
	final ArrayList<RowItem> list = new ArrayList<RowItem>();
	/** flag saving whether the table can be edited in the GUI */
	boolean editable;
	/**
	 * Creates a new RowItemTableModel for a given List of RowItems.
	 * @param list list for which this model will be created
	 */
	public RowItemTableModel(List<RowItem> list) {
		// Each element of the given list is copied into the model's own list, so later changes to
		// the caller's list show only after another refresh. A structure event is fired because
		// the column layout follows the first row and may change.
		refresh(list);
	}
	/**
	 * Notifies the table model that a given new RowItem list should be
	 * used. After that method the TableStructureChanged event will be sent.
	 * @param list list of rows to show
	 */
	public synchronized void refresh(List<RowItem> list) {
		this.list.clear();
		this.list.addAll(list);
		fireTableStructureChanged();
	}
    /**
     * Changes the editable state of this table.
     * @param flag new editable state
     */
    @Override
    public void setEditable(boolean flag) {
        this.editable = flag;
    }
    /**
     * Get the editable state of this table. The table can only be edited
     * in the GUI when the underlying model is editable.
     * @return editable state
     */
    @Override
    public boolean isEditable() {
        return editable;
    }
	/**
	 * Returns a RowItem from the model.
	 * @param row row from which to get the entry which should match the row from the table view
	 * @return a RowItem from the model
	 */
	public RowItem getRowAt(int row) {
		return list.get(row);
	}
	/**
	 * Returns a read-only representation of the underlying object list.
	 * @return a read-only representation of the underlying object list
	 */
	public List<RowItem> getListView() {
		return Collections.unmodifiableList(list);
	}
	/**
	 * Returns all dirty (edited or changed) rows from this row table.
	 * @return the dirty rows
	 */
	public Collection<RowItem> getDirtyRows() {
		// Keeps only rows whose dirty flag is set.
		Filter<RowItem> filter = new Filter<RowItem>() {public boolean accept(RowItem ri) {return ri.isDirty();}};
		return Sets.extract(list, filter);
	}
	/**
	 * Saves all dirty (edited or changed) rows inside this row table. 
	 * @param con JDBC connection for all rows
	 * @throws SQLException if an underlying SQL error occurs
	 */
	public void saveDirtyRows(Connection con) throws SQLException {
		ConnectionHelper helper = new ConnectionHelper(con); 
		// Rows are updated one by one. An SQLException stops the loop after earlier rows have
		// already been passed to update.
		for(RowItem ri : getDirtyRows()) {
			helper.update(ri);
		}
	}
	@Override
	public int getRowCount() {
		return list.size();
	}
	@Override
	public int getColumnCount() {
		if(list.isEmpty()) {
			return 0;
		} else {
			// Column 0 is the id, and columns 1..n map to getColumns()[0..n-1] of the first row.
			// All rows are assumed to share that list. E.g. {"name","age"} gives 3 table columns.
			return list.get(0).getColumns().length+1;
		}
	}
	@Override
	public String getColumnName(int column) {
		try {
			RowItem ri = list.get(0);
			if(column == 0) {
				return ri.getIdColumn();
			} else {
				return ri.getColumns()[column-1];
			}
		} catch(Exception ex) {
			// With an empty list or an out-of-range column, AbstractTableModel's letter names are
			// used.
			return super.getColumnName(column);
		}
	}
	@Override
	public Class<?> getColumnClass(int column) {
		try {
			if(list.isEmpty()) {
				return super.getColumnClass(column);
			} else {
				RowItem ri = list.get(0);
				if(column == 0) {
					// The type comes from the first row's value. A null value throws, and the
					// catch returns the default Object.class.
					return ri.getID().getClass();
				} else {
					return ri.getProperty(ri.getColumns()[column-1]).getClass();
				}
			}
		} catch(Exception ex) {
			return super.getColumnClass(column);
		}
	}
	@Override
	public Object getValueAt(int row, int column) {
		RowItem ri = list.get(row);
		if(column == 0) {
			return ri.getID();
		} else {
			return ri.getProperty(ri.getColumns()[column-1]);
		}
	}
	@Override
	public boolean isCellEditable(int row, int column) {
		// The id column is never editable, matching setValueAt, which rejects column 0.
		if(column == 0) {
			return false;
		} else {
			return editable;
		}
	}
	@Override
	public void setValueAt(Object value, int row, int column) {
		if(column == 0) {
			throw new IllegalArgumentException();
		} else {
			RowItem ri = list.get(row);
			// setProperty may throw IllegalArgumentException for an unknown column or a wrong
			// type. In that case no update event is fired.
			ri.setProperty(ri.getColumns()[column-1], value);
			fireTableRowsUpdated(row, row);
		}
	}
}

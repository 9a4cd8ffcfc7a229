/*
 * Shows a scrollable JDBC ResultSet as a Swing table model: rows are reached by absolute cursor
 * positioning, and column names and classes come from the result set metadata. When the result set
 * is updatable, cell edits are written straight back to the database. An optional insert mode adds
 * one trailing placeholder row, and editing it inserts a new database row. The row count is cached
 * by refresh, so it must be called again whenever the underlying data or result set changes. With
 * an id column set, rows can also be returned as RowItems and located by id.
 */
package com.lanrerel.sql;

import com.lanrerel.util.Misc;
import com.lanrerel.util.Wrapped;
import com.lanrerel.util.table.ObjectTableModel;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.table.AbstractTableModel;

public class ResultSetTableModel 
        extends AbstractTableModel 
        implements ObjectTableModel<RowItem>, Wrapped<ResultSet> {
	private static final long serialVersionUID = -8688638386835711241L;

	ResultSet rs;
    /**
     * Number of rows cached by refresh and raised by inserts; it is not re-read when the database
     * changes elsewhere.
     */
    int size;
    boolean insertMode;
    String idField;
    Class<?>[] columnClasses;

    public ResultSetTableModel(ResultSet rs) throws SQLException {
        this(rs, null);
    }

    public ResultSetTableModel(ResultSet rs, String idField) 
            throws SQLException {
        refresh(rs, idField);
    }

    @Override
    public ResultSet unwrap() {
        return rs;
    }

    @Override
    public void refreshContent() throws IOException {
        try {
            refresh(rs, idField);
        } catch(SQLException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Moves the cursor to the last row to read the count, which needs a scrollable result set; for
     * an empty result set getRow yields 0, so size becomes 0. The previous result set is returned,
     * not closed.
     */
    public synchronized ResultSet refresh(ResultSet rs, String idField) 
            throws SQLException {
        ResultSet old = this.rs;
        this.rs = rs;
        this.idField = idField;
        
        rs.last();
        size = rs.getRow();
        
        fireTableStructureChanged();
        return old;
    }

    public String getIdField() {
        return idField;
    }

    public synchronized void setIdField(String idField) {
        this.idField = idField;
    }

    public synchronized RowItem getRow(int row) throws SQLException {
        if (idField==null)
            throw new UnsupportedOperationException("option only available if idField is set");
        
        // Table rows are zero-based while JDBC rows are one-based, so row 0 is cursor position 1.
        rs.absolute(row+1);
        return RowItem.extractRow(rs, idField);
    }

    public ResultSet getResultSet() {
        return rs;
    }

    public synchronized boolean isEditable() throws RuntimeException {
        try {
            return rs.getConcurrency()==ResultSet.CONCUR_UPDATABLE;
        } catch(SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    public boolean isInsertMode() {
        return insertMode;
    }

    public synchronized void setInsertMode(boolean flag) {
        insertMode=flag;
        fireTableDataChanged();
    }
    
    @Override
    public synchronized int getRowCount() {
        // In insert mode the extra row sits at index size, just after the last real row.
        return insertMode ? size+1 : size;
    }

    @Override
    public synchronized int getColumnCount() throws RuntimeException {
        try {
            return rs.getMetaData().getColumnCount();
        } catch(SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public synchronized Object getValueAt(int row, int column) throws RuntimeException {
        // The placeholder row at index size has no data behind it, so every cell shows empty.
        if (row==size)
            return null;
        
        try {
            rs.absolute(row+1);
            return rs.getObject(column+1);
        } catch(SQLException e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public synchronized String getColumnName(int column) {
        try {
            return rs.getMetaData().getColumnLabel(column+1);
        } catch (SQLException ex) {
            return super.getColumnName(column);
        }
    }

    @Override
    public synchronized Class<?> getColumnClass(int column) {
        try {
            // Any metadata error or unknown class name falls back to Object.class.
            return Class.forName(rs.getMetaData().getColumnClassName(column+1));
        } catch(SQLException ex) {
            return Object.class;
        } catch(ClassNotFoundException ex) {
            return Object.class;
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return isEditable();
    }

    @Override
    public synchronized void setValueAt(Object value, int row, int column) 
            throws RuntimeException {
        if (isEditable()) {
            try {
                // Editing the placeholder inserts a whole new row with only that one column set;
                // for example, with size 3, editing row 3 inserts a row, size becomes 4, and row 4
                // becomes the placeholder.
                if (row==size) {
                    if (!insertMode)
                        throw new IllegalArgumentException();
                    
                    rs.moveToInsertRow();
                    rs.updateObject(column+1, value);
                    rs.insertRow();
                    size++;
                    
                    fireTableRowsInserted(row, row);
                } else {
                    rs.absolute(row+1);
                    rs.updateObject(column+1, value);
                    rs.updateRow();
                    fireTableCellUpdated(row, column);
                }
            } catch(SQLException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    @Override
    public RowItem getRowValue(int row) {
        try {
            return getRow(row);
        } catch(SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public synchronized int getRowFor(RowItem entry) {
        if (idField==null)
            throw new UnsupportedOperationException("option only available if idField is set");

        try {
            if (!rs.first())
                return -1;
            
            int row = 0;
            do {
                if (Misc.same(rs.getObject(idField), entry.getID()))
                    return row;
                
                row++;
            } while(rs.next());
        } catch(SQLException ex) {
            throw new RuntimeException(ex);
        }
        return -1;
    }

    @Override
    public void setRowValues(Iterable<? extends RowItem> updatedList) 
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

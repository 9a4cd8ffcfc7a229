package com.lanrerel.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.swing.JOptionPane;

/**
 * A specialized {@link JDBCTableModel} that replaces the default commit
 * mechanism for each new row (as being executed by
 * {@link JDBCTableModel#setValueAt(Object, int, int)}) with a buffering
 * mechanism that stores all updates to cells of one row until
 * {@link #updateRow()} is called. In case of an exception, the buffered
 * updates are discarded and the exception is thrown.
 */
public class JDBCRowModel extends JDBCTableModel {
    private static final long serialVersionUID = 8778301923966826105L;
    int currentRow = -1;
    HashMap<Integer, Object> map = new HashMap<Integer, Object>();

    /**
     * Constructor for this model
     */
    public JDBCRowModel(Connection con, String tableName) throws SQLException {
        super(con, tableName, true);
    }

    /**
     * Updates the currently modified row and/or inserts a new row
     * 
     * @throws SQLException
     *             when a database access error occurs
     */
    public synchronized void updateRow() throws SQLException {
        try {
            if (this.currentRow == -1) {
                return;
            }
            if (map.isEmpty()) {
                return;
            }

            if (this.currentRow == super.size) {
                super.resultset.moveToInsertRow();
            } else {
                super.resultset.absolute(this.currentRow + 1);
            }
            for (Integer column : map.keySet()) {
                super.resultset.updateObject(column + 1, map.get(column));
            }
            if (this.currentRow == super.size) {
                super.resultset.insertRow();
                super.size++;
            } else {
                super.resultset.updateRow();
            }

            this.map.clear();
            this.currentRow = -1;
        } catch (SQLException ex) {
            map.clear();
            this.currentRow = -1;

            super.refresh();
            throw ex;
        }

        super.refresh();
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (row == currentRow && map.containsKey(new Integer(column))) {
            return map.get(new Integer(column));
        }
        return super.getValueAt(row, column);
    }

    /**
     * Saves the modification to the cache if currently no other row is modified,
     * or display an error message dialog to have the user commit the currently
     * modified row before a new row can be started
     * 
     * @see JDBCTableModel#setValueAt(Object, int, int)
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
        if (row != currentRow && !map.isEmpty()) {
            JOptionPane.showMessageDialog(super.parent,
                    "commit last row first");
            return;
        }

        map.put(column, value);
        currentRow = row;
    }

}

package com.lanrerel.sql;

import java.awt.Component;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

/**
 * A table model showing all rows of one database table through a scrollable result set. If
 * updatable, each edited cell is written to the database at once; in insert mode an extra empty
 * last row takes new rows.
 */
public class JDBCTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = -4514378329467202158L;
	/** the result set holding the table's rows */
	protected ResultSet resultset;
	/** the number of rows in the table, not counting the insert row */
	protected int size;
	/** the component error messages are shown over, or null */
	protected Component parent;
	private final ConnectionHelper helper;
	private final String tableName;
	private final boolean updatable;
	private boolean insertMode;
	private ResultSetMetaData meta;

	public JDBCTableModel(Connection con, String tableName) throws SQLException
	{
		this(con, tableName, false);
	}

	public JDBCTableModel(Connection con, String tableName, boolean updatable) throws SQLException
	{
		this.helper = new ConnectionHelper(con);
		this.tableName = tableName;
		this.updatable = updatable;
		refresh();
	}

	/** reads the table again */
	public synchronized void refresh() throws SQLException
	{
		if(resultset != null) resultset.getStatement().close();
		resultset = helper.filterTable(tableName, null, null, true, ResultSet.TYPE_SCROLL_INSENSITIVE,
		                               updatable ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY);
		meta = resultset.getMetaData();
		size = resultset.last() ? resultset.getRow() : 0;
		fireTableDataChanged();
	}

	/** shows or hides the empty last row for inserting */
	public void setInsertMode(boolean insertMode)
	{
		this.insertMode = insertMode;
		fireTableDataChanged();
	}

	@Override
	public int getRowCount()
	{
		return insertMode ? size + 1 : size;
	}

	@Override
	public int getColumnCount()
	{
		try
		{
			return meta.getColumnCount();
		}
		catch(SQLException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	@Override
	public String getColumnName(int column)
	{
		try
		{
			return meta.getColumnLabel(column + 1);
		}
		catch(SQLException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	@Override
	public Class<?> getColumnClass(int column)
	{
		try
		{
			return Class.forName(meta.getColumnClassName(column + 1));
		}
		catch(Exception ex)
		{
			return Object.class;
		}
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		return updatable;
	}

	@Override
	public synchronized Object getValueAt(int row, int column)
	{
		if(row >= size) return null;
		try
		{
			resultset.absolute(row + 1);
			return resultset.getObject(column + 1);
		}
		catch(SQLException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/** writes the value into the database at once; on the insert row a new row is inserted */
	@Override
	public synchronized void setValueAt(Object value, int row, int column)
	{
		try
		{
			if(row >= size)
			{
				resultset.moveToInsertRow();
				resultset.updateObject(column + 1, value);
				resultset.insertRow();
				resultset.moveToCurrentRow();
				refresh();
			}
			else
			{
				resultset.absolute(row + 1);
				resultset.updateObject(column + 1, value);
				resultset.updateRow();
				fireTableCellUpdated(row, column);
			}
		}
		catch(SQLException ex)
		{
			JOptionPane.showMessageDialog(parent, ex.getMessage(), "SQL", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** closes the result set's statement */
	public synchronized void close() throws SQLException
	{
		resultset.getStatement().close();
	}
}

package com.lanrerel.util.table;

import com.lanrerel.util.Misc;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Leaves rendering to the table's model when the model (or a model it wraps) is itself a
 * TableCellRenderer; otherwise, or when the model gives no component, the default renderer draws
 * the cell.
 */
public class TableModelRenderer implements TableCellRenderer
{
	private final TableCellRenderer defaultRenderer;

	public TableModelRenderer(TableCellRenderer defaultRenderer)
	{
		this.defaultRenderer = defaultRenderer;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		TableCellRenderer modelRenderer = Misc.unwrap(table.getModel(), TableCellRenderer.class);
		Component c = modelRenderer == null ? null
			: modelRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		return c != null ? c : defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}

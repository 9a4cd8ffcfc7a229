package com.lanrerel.util.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a Color cell as a field of that colour, its RGB values in the tooltip.
 */
public class ColorRenderer extends JLabel implements TableCellRenderer
{
	private static final long serialVersionUID = 1L;
	private final boolean isBordered;
	private Border selectedBorder;
	private Border unselectedBorder;

	/**
	 * @param isBordered whether the colour field is framed by the table's background (selection)
	 *            colour
	 */
	public ColorRenderer(boolean isBordered)
	{
		this.isBordered = isBordered;
		// the background must be painted
		setOpaque(true);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		Color color = (Color) value;
		setBackground(color);
		if (isBordered)
		{
			if (isSelected)
			{
				if (selectedBorder == null)
					selectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, table.getSelectionBackground());
				setBorder(selectedBorder);
			}
			else
			{
				if (unselectedBorder == null)
					unselectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, table.getBackground());
				setBorder(unselectedBorder);
			}
		}
		setToolTipText(color == null ? null : "RGB " + color.getRed() + ", " + color.getGreen() + ", " + color.getBlue());
		return this;
	}
}

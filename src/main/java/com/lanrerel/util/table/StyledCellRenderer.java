package com.lanrerel.util.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Describes a specific look/feel for a cell renderer in a table.
 */
public class StyledCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 2987437555048255793L;
	/**
	 * When null, DefaultTableCellRenderer's own rendering is used.
	 */
	private TableCellRenderer renderer = null;
	private Styler style;

	/**
	 * @param customizer a cell customizer which is used for rendering cells.
	 */
	public StyledCellRenderer(Styler customizer) {
		this(customizer, null);
	}

	public StyledCellRenderer(Styler customizer, TableCellRenderer renderer) {
		this.style = customizer;
		this.renderer = renderer;
	}

	/**
	 * declares a color styler for coloring the cell text
	 */
	public static Styler getColorStyler(final Color color) {
		return new Styler() {
			@Override
			public void applyStyle(Component c) {
				c.setForeground(color);
			}
		};
	}

	/**
	 * declares a text and a background color styler for the color text and
	 * cell's background
	 */
	public static Styler getColorStyler(final Color color, final Color background) {
		return new Styler() {
			@Override
			public void applyStyle(Component c) {
				c.setForeground(color);
				c.setBackground(background);
			}
		};
	}

	/**
	 * declares a background color styler for the cell's background
	 */
	public static Styler getBackgroundColorStyler(final Color color) {
		return new Styler() {
			@Override
			public void applyStyle(Component c) {
				c.setBackground(color);
			}
		};
	}

	/**
	 * get a font size styler for changing the font size of a cell
	 */
	public static Styler getFontSizeStyler(final float size) {
		return new Styler() {
			@Override
			public void applyStyle(Component c) {
				// A float argument selects deriveFont(float), which changes only the size. Passing
				// an int would select the style overload instead.
				c.setFont(c.getFont().deriveFont(size));
			}
		};
	}

	/**
	 * get a font style styler for changing the font style of a cell. The font
	 * styles are defined in {@link Font#PLAIN}, {@link Font#BOLD} and
	 * {@link Font#ITALIC}.
	 */
	public static Styler getFontStyleStyler(final int style) {
		return new Styler() {
			@Override
			public void applyStyle(Component c) {
				// An int argument selects deriveFont(int), which changes only the style and keeps
				// the size.
				c.setFont(c.getFont().deriveFont(style));
			}
		};
	}

	/**
	 * get a font styler to set the given font for a cell.
	 */
	public static Styler getFontStyler(final Font font) {
		return new Styler() {
			@Override
			public void applyStyle(Component c) {
				c.setFont(font);
			}
		};
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		Component c = null;

		// The styler runs after the renderer has chosen the per-cell colors and font. Its settings
		// therefore override them, including selection colors.
		if (renderer == null) {
			c = super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
		} else {
			c = renderer.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);
		}

		// With no styler, the component is returned as the renderer built it.
		if (style != null) {
			style.applyStyle(c);
		}

		return c;
	}

	public static interface Styler {
		/**
		 * Apply the look/feel for this cell.
		 */
		void applyStyle(Component component);
	}
}

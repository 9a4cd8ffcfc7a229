/*
 * A table cell editor that edits Font values in a single shared JFontChooser and returns the font
 * that is selected in it.
 */
package com.lanrerel.util.table;

import com.lanrerel.util.gui.JFontChooser;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class FontCellEditor extends AbstractSpecialCellEditor implements
		TableCellEditor {

	private static final long serialVersionUID = 0;

	JFontChooser fc = new JFontChooser();

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,boolean isSelected, int row, int column) {
		// The cast requires the column to hold Font values or null.
		fc.setSelectedFont((java.awt.Font) value);
		return fc;
	}

	@Override
	public Font getCellEditorValue() {
		return fc.getSelectedFont();
	}

}

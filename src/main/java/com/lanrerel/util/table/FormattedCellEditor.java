/*
 * A cell editor for tables and trees built on a JFormattedTextField that parses and displays
 * values through a given Format. An optional string filter checks the raw text when focus leaves
 * the field and again when editing stops. Rejected text keeps the editor open, and a VerboseFilter
 * also shows its message. Empty text commits null, and other text is committed through the format.
 */
package com.lanrerel.util.table;

import com.lanrerel.Debug;
import com.lanrerel.util.Filter;
import com.lanrerel.util.VerboseFilter;
import com.lanrerel.util.gui.SelectAllOnFocusGain;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.EventObject;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.TreeCellEditor;

public class FormattedCellEditor extends AbstractSpecialCellEditor
		implements TableCellEditor, TreeCellEditor {

	private static final long serialVersionUID = -2219323718054833275L;

	public FormattedCellEditor(final Filter<? super String> stringFilter) {
		// Setting the same filter here makes this editor validate text with it as well.
		this(new FormattedCellRenderer.ToStringFormat(stringFilter));
		setStringFilter(stringFilter);
	}
	
	private final Format format;
	private final JFormattedTextField field;
	/**
	 * Later changes affect only the select-all in the editor-component methods. Whether the focus
	 * listener is added is decided once, by the value given at construction.
	 */
	private boolean selectAllOnFocus;
	
	private Filter<? super String> stringFilter;

	public FormattedCellEditor(Format format) {
		this(format, true);
	}

	public FormattedCellEditor(Format format, boolean selectAllOnFocus) {
		if (format == null) {
			throw new NullPointerException();
		}
		this.format = format;
		this.selectAllOnFocus = selectAllOnFocus;

		field = new JFormattedTextField(format);
		// Keeps focus in the field while the string filter rejects its text.
		field.setInputVerifier(new InputVerifier() {
			@Override public boolean verify(JComponent input) {
				return isValid(field.getText());
			}
		});
		if (selectAllOnFocus) {
			field.addFocusListener(new SelectAllOnFocusGain());
		}
		if (format instanceof NumberFormat) {
			field.setHorizontalAlignment(JTextField.RIGHT);
		}
		// Under Nimbus the field takes the table's no-focus cell border when one is defined.
		if (UIManager.getLookAndFeel().getName().equals("Nimbus")) {
			Border border = UIManager.getBorder("Table.cellNoFocusBorder");
			if (border != null) { //necessary for nimbus like laf
				field.setBorder(border);
			}
		}
	}
	
	public FormattedCellEditor setHorizonalAligment(int alignment) {
		field.setHorizontalAlignment(alignment);
		return this;
	}

	public JFormattedTextField getComponent() {
		return field;
	}

	public Format getFormat() {
		return format;
	}

	public boolean getSelectAllOnFocus() {
		return selectAllOnFocus;
	}

	/**
	 * @param flag
	 *            indicates if text selection should be marked on focus gain
	 */
	public synchronized void setSelectAllOnFocus(boolean flag) {
		this.selectAllOnFocus = flag;
	}

	@Override
	public Object getCellEditorValue() {
		return field.getValue();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		field.setValue(value);
		if (isSelected && selectAllOnFocus) {
			field.selectAll();
		}
		return field;
	}

	@Override
	public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
		field.setValue(value);
		if (isSelected && selectAllOnFocus) {
			field.selectAll();
		}
		return field;
	}
	
	protected boolean isValid(String value) {
		return stringFilter == null ? true : stringFilter.accept(value);
	}

	public Filter<? super String> getStringFilter() {
		return stringFilter;
	}

	public synchronized void setStringFilter(Filter<? super String> stringFilter) {
		this.stringFilter = stringFilter;
	}

	/**
	 * Returns null when the filter gives no message, and stopCellEditing then refuses without
	 * showing a dialog.
	 */
	protected Object getValidationString(String value) {
		if (stringFilter instanceof VerboseFilter) {
			return VerboseFilter.Adapter.extractMessage(stringFilter, value);
		}
		return null;
	}
	
	/**
	 * With this filter, empty text fails isValid, so stopCellEditing shows the message and never
	 * reaches its null-value branch.
	 */
	public synchronized void setDoNotAllowNullFilter(String messageIfValueIsEmpty) {
		setStringFilter(new VerboseFilter<String>() {
			@Override public boolean accept(String str) {
				return !str.isEmpty();
			}

			@Override public String getRejectionMessage(String entry) {
				return messageIfValueIsEmpty;
			}
		});
	}

	@Override
	public boolean stopCellEditing() {
		
		String txt = field.getText();
		if (!isValid(txt)) {
			Object display = getValidationString(txt);
			if (display != null) {
				JOptionPane.showMessageDialog(field, display, "Input validation", JOptionPane.WARNING_MESSAGE);
			}
			return false;
		}
	
		// Empty text commits null instead of asking the format to parse an empty string.
		if (field.getText().length() == 0) { //no input >> null is set
			field.setValue(null);
			return super.stopCellEditing();
		}
		else if (field.isEditValid()) {
			try {
				field.commitEdit();
				return super.stopCellEditing();
			} catch (ParseException shouldnothappen) {
				Debug.logger.log(this, shouldnothappen);
			}
		}
		return(false);
	}

	@Override
	public boolean isCellEditable(EventObject ev) {
		// A mouse event starts editing only on a double click, while every other event starts it
		// at once.
		if (ev instanceof MouseEvent) { //as does JTable's DefaultCellEditor
			return ((MouseEvent) ev).getClickCount() == 2;
		}
		return true;
	}
}

/*
 * Edits a cell's string in one reused JTextArea inside a scroll pane, and raises the row height so
 * the text's lines fit. With a dialog title, a double click opens a larger text area in an
 * OK/Cancel dialog and copies the result back on OK. fixTabKeys applies FormHelper.fixTabKeys to
 * both the cell area and the dialog area, and getCellEditorValue returns the area's text.
 */
package com.lanrerel.util.table;

import com.lanrerel.Todo;
import com.lanrerel.util.Strings;
import com.lanrerel.util.gui.AncestorAdapter;
import com.lanrerel.util.gui.FormHelper;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.table.TableCellEditor;

public class MultiLineCellTextEditor extends AbstractSpecialCellEditor implements TableCellEditor {
	private static final long serialVersionUID = 0;

	/**
	 * Reused across edits; getTableCellEditorComponent resets its text and row count each time.
	 */
	protected JTextArea textArea = new JTextArea();
	protected boolean fixTabKeys;

	public MultiLineCellTextEditor() {
		this(null);
	}

	public MultiLineCellTextEditor(boolean fixTabKeys) {
		this(null, 30, 60, fixTabKeys);
	}

	public MultiLineCellTextEditor(final String dialogTitle) {
		this(dialogTitle, 30, 60);
	}

	public MultiLineCellTextEditor(final String dialogTitle, boolean fixTabKeys) {
		this(dialogTitle, 30, 60, fixTabKeys);
	}

	public MultiLineCellTextEditor(final String dialogTitle, final int dialogRows,
			final int dialogColumns) {
		this(dialogTitle, dialogRows, dialogColumns, false);
	}

	/**
	 * dialogRows and dialogColumns size the dialog's area, and the shorter constructors pass 30
	 * and 60. A null title installs no listener, so a double click does nothing.
	 */
	@Todo
	public MultiLineCellTextEditor(final String dialogTitle, final int dialogRows,
			final int dialogColumns, boolean fixTabKeys) {
		// a double click opens the text in a dialog
		if(dialogTitle != null)
			textArea.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent ev) {
					if(ev.getClickCount() != 2)
						return;
					String txt = showDialog(dialogTitle, textArea, textArea.getText(),
							dialogRows, dialogColumns);
					// Null means the dialog was cancelled or closed, so the cell text is kept.
					if(txt == null)
						return;
					textArea.setText(txt);
				}
			});
		this.fixTabKeys = fixTabKeys;
		if(fixTabKeys)
			FormHelper.fixTabKeys(textArea);
	}

	/**
	 * Focus is requested once the area is added to the dialog, so typing starts there. Returns
	 * null unless OK was chosen.
	 */
	public String showDialog(String title, Component parent, String initialText, int rows, int columns) {
		final JTextArea ta = new JTextArea(rows, columns);
		ta.addAncestorListener(new AncestorAdapter() {
			public void ancestorAdded(AncestorEvent event) {
				ta.requestFocusInWindow();
			}
		});
		ta.setText(initialText);
		customizeForDialog(ta);
		int result = JOptionPane.showConfirmDialog(parent, new JScrollPane(ta), title,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if(result != JOptionPane.OK_OPTION)
			return null;
		return ta.getText();
	}

	/**
	 * Hook run on the dialog's area before the dialog is shown.
	 */
	protected void customizeForDialog(JTextArea ta) {
		if(fixTabKeys)
			FormHelper.fixTabKeys(ta);
	}

	public Object getCellEditorValue() {
		return textArea.getText();
	}

	public JTextArea getJTextArea() {
		return textArea;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
			int column) {

		// Rows are the newline count plus two, so "a\nb" gives 3. The value has to be a String or
		// null.
		int lines = 2;
		if(value != null)
			lines += Strings.count((String) value, "\n");
		textArea.setRows(lines);

		textArea.setText((String) value);
		JScrollPane sp = new JScrollPane(textArea);
		int h = sp.getPreferredSize().height;
		// The row height only ever grows here, never shrinks.
		if(table.getRowHeight(row) < h)
			table.setRowHeight(row, h);
		// Focus is deferred until the table has installed the returned component.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				textArea.requestFocusInWindow();
			}
		});

		return sp;
	}
}

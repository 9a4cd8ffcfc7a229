/*
 * Puts a filterable table over an ObjectTableModel and reports the chosen row object through
 * "value" property changes. Selection always crosses between view rows, which the filter reorders
 * and hides, and model rows: reads map view to model with getOriginalRowFor, and writes map model
 * to view with getRowPosition, skipping hidden rows. The static helpers open either a
 * single-select dialog through FormHelper, where a double click submits, or an OK/Cancel pane that
 * returns every selected row object. Both move focus to the filter field once the component is
 * added to a window.
 */
package com.lanrerel.util.gui;

import com.lanrerel.util.ValueRetriever;
import com.lanrerel.util.table.JFilteredTableComponent;
import com.lanrerel.util.table.ObjectTableModel;
import com.lanrerel.util.table.TableUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Small component with a text field and a table. The table can be
 * filtered with the text field.
 * 
 */
public class JSearchTable<T> extends JComponent implements
	ValueRetriever<T>, ListSelectionListener {
    private static final long serialVersionUID = 1496724357130610050L;
    ObjectTableModel<T> model;
    JFilteredTableComponent ftc;

    /**
     * Tooltip renderers are wrapped only around the columns the column model holds at this point;
     * columns added later keep their own renderers.
     */
    public JSearchTable(ObjectTableModel<T> model) {
	this.model = model;
	ftc = new JFilteredTableComponent(model);
	JTable table = ftc.getTable();
	table.getSelectionModel().addListSelectionListener(this);
	table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

	TableColumnModel cmodel = table.getColumnModel();
	for (int i = 0; i < cmodel.getColumnCount(); i++) {
	    TableColumn c = cmodel.getColumn(i);
	    c.setCellRenderer(TableUtils.getToolTipRenderer(c
		    .getCellRenderer()));
	}

	FormHelper.fixTabKeys(table);

	// Enter is bound to the select action key
	KeyStroke enterStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
	// Putting Enter into the ancestor-of-focused-component map replaces JTable's own Enter binding
	// there, so Enter no longer moves the selection to the next row.
	InputMap inputMap = table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	String actionKey = "selectObjectAction";
	inputMap.put(enterStroke, actionKey);

	setLayout(new BorderLayout());
	add(ftc);
    }

    @Override
    public boolean requestFocusInWindow() {
	// Focus goes to the filter field instead of the table, so typing starts filtering at once.
	return ftc.getFilterField().requestFocusInWindow();
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
	// A null old value makes Component.firePropertyChange fire on every event, including adjusting
	// ones and repeated selections of the same row.
	firePropertyChange("value", null, getRelevantValue());
    }

    public synchronized boolean contains(T element) {
	// Scans every model row, including rows the filter currently hides.
	for (int r = 0; r < model.getRowCount(); r++) {
	    T t = model.getRowValue(r);
	    if (t.equals(element))
		return true;
	}
	return false;
    }

    public JFilteredTableComponent getFilteredTableComponent() {
	return ftc;
    }

    public ObjectTableModel<T> getModel() {
	return model;
    }

    public ArrayList<T> getSelectedItems() {
	ArrayList<T> list = new ArrayList<T>();

	JTable table = ftc.getTable();
	int[] rows = table.getSelectedRows();
	// Each selected view row is mapped to its model row before the lookup, since with a filter
	// active view row 0 may be model row 5.
	for (int i = 0; i < rows.length; i++) {
	    int row = rows[i];
	    if (row < 0 || row >= table.getRowCount())
		continue;

	    // Map the view row to the model row
	    row = ftc.getOriginalRowFor(row);
	    list.add(model.getRowValue(row));
	}
	return list;
    }

    public T getSelectedItem() {
	// getSelectedRow returns the lowest selected view row, or -1 when nothing is selected.
	int row = ftc.getTable().getSelectedRow();
	if (row < 0)
	    return null;

	// Map the view row to the model row
	row = ftc.getOriginalRowFor(row);
	return model.getRowValue(row);
    }

    /**
     * Selects the row of the given entry and scrolls to it.
     * 
     * @param entry
     *            the entry
     * @return false if the entry does not exist or is not shown
     */
    public boolean setSelectedItem(T entry) {
	// The model row is mapped to its view position; a negative position means the filter hides the
	// entry.
	int row = model.getRowFor(entry);
	if (row < 0)
	    return false;
	
	row = ftc.getRowPosition(row);
	if (row < 0)
	    return false;

	ftc.getTable().setRowSelectionInterval(row, row);
	TableUtils.scrollToRow(ftc.getTable(), row);
	return true;
    }

    public T getRelevantValue() {
	return getSelectedItem();
    }

    public void setSelectedItems(Collection<T> col) {
	JTable table = ftc.getTable();
	// Clears the old selection first, so entries that are missing or filtered out leave no
	// selection behind; a duplicate entry only selects the same row again.
	table.clearSelection();
	for (T entry : col) {
	    int row = model.getRowFor(entry);
	    if (row < 0)
		continue;

	    row = ftc.getRowPosition(row);
	    if (row < 0)
		continue;

	    table.getSelectionModel().addSelectionInterval(row, row);
	}
    }

    public static <T> T showSelectDialog(Component parent, String title,
	    ObjectTableModel<T> model) {
	return showSelectDialog(parent, title, model, null);
    }

    public static <T> T showSelectDialog(Component parent, String title,
	    ObjectTableModel<T> model, T currentSelected) {
	return showSelectDialog(parent, title, model, currentSelected, false);
    }

    public static <T> T showSelectDialog(Component parent, String title,
	    ObjectTableModel<T> model, T currentSelected, boolean immediateSearch) {
	final JSearchTable<T> st = new JSearchTable<T>(model);
	// The preselection is made before the dialog opens; if the filter later hides that row, the
	// table no longer shows it as selected.
	if(currentSelected != null)
	    st.setSelectedItem(currentSelected);
	
	// setImmediateUpdate is called only to turn immediate filtering on; when the flag is false,
	// the component keeps its own setting.
	if (immediateSearch)
	    st.getFilteredTableComponent().setImmediateUpdate(immediateSearch);

	st.addAncestorListener(new AncestorAdapter() {
	    public void ancestorAdded(AncestorEvent ev) {
		st.getFilteredTableComponent().getFilterField()
			.requestFocusInWindow();
	    }
	});

	st.getFilteredTableComponent().getTable().addMouseListener(
		new MouseAdapter() {
		    public void mouseClicked(MouseEvent ev) {
			if (ev.getClickCount() == 2) {
			    // Uses the same property name that JSearchList fires on a double click, so both
			    // components submit a value the same way.
			    st.firePropertyChange("key_to_submit_value", null,
				    st.getSelectedItem());
			}
		    }
		});

	st.getFilteredTableComponent().getTable().getSelectionModel()
		.addListSelectionListener(new ListSelectionListener() {
		    public void valueChanged(ListSelectionEvent ev) {
			// Unlike the listener added in the constructor, this one waits until the selection has
			// settled before firing "value".
			if (ev.getValueIsAdjusting())
			    return;

			st.firePropertyChange("value", null, st.getSelectedItem());
		    }
		});

	return FormHelper.showSelectDialog(parent, title, st, st, true);
    }

    /**
     * Shows a dialog to select potentially multiple rows.
     * 
     * @param parent
     *            the parent component
     * @param title
     *            the title of the dialog
     * @param model
     *            the table model
     * @return null if the dialog was cancelled or closed, the selected items
     *         otherwise
     */
    public static <T> ArrayList<T> showMultipleSelectDialog(Component parent,
	    String title, ObjectTableModel<T> model) {
	final JSearchTable<T> st = new JSearchTable<T>(model);
	// Replaces the single-selection mode that the constructor set.
	st.ftc.getTable().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

	final JOptionPane pane = new JOptionPane(st,
		JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
	final JDialog dialog = pane.createDialog(parent, title);

	st.addAncestorListener(new AncestorAdapter() {
	    public void ancestorAdded(AncestorEvent ev) {
		st.getFilteredTableComponent().getFilterField()
			.requestFocusInWindow();
	    }
	});

	dialog.setVisible(true);

	// A null value means the window was closed without pressing a button; the method then returns
	// null without calling dispose.
	Object value = pane.getValue();
	if (value == null)
	    return null;

	// The cast relies on the value coming from an option button; for example, OK gives OK_OPTION
	// (0) and Cancel gives CANCEL_OPTION (2).
	int option = ((Integer) value).intValue();
	dialog.dispose();

	if (option == JOptionPane.OK_OPTION) {
	    return st.getSelectedItems();
	} else
	    return null;
    }
}

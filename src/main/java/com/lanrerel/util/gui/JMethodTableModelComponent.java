/*
 * Builds an editing form for a single entry held as row 0 of a MethodTableModel. The constructor
 * asks FormHelper for one editor per column, adds a label and field for each to a SpringLayout
 * grid, and then loads the entry with setEntry. setEntry pushes row 0 into the fields, and
 * applyFormToEntry reads the fields back into row 0; getRelevantValue runs applyFormToEntry before
 * returning the row. Every field's change listener re-fires as a "value" property change with the
 * field as the new value.
 */
package com.lanrerel.util.gui;

import com.lanrerel.util.Task;
import com.lanrerel.util.ValueRetriever;
import com.lanrerel.util.table.MethodTableModel;

import java.awt.Component;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SpringLayout;

/**
 * A JComponent to view and manipulate a single data entry.
 * 
 * @param <T> the type of the data
 */
@SuppressWarnings("unchecked")
public class JMethodTableModelComponent<T> extends JComponent 
implements EditableComponent, ValueRetriever<T> {
	private static final long serialVersionUID = 1L;
	private MethodTableModel<T> model;
	private JComponent[] fields;
	private FormHelper formHelper;
	private boolean editable = true;
	
	public JMethodTableModelComponent(T entry) {
		this(entry, false);
	}
	
	public JMethodTableModelComponent(T entry, boolean allowNullForSpinner) {
		// Builds a model over the entry's runtime class, with the columns that
		// MethodTableModel.allEditableFrom gives, and uses padding 4 and at most 12 rows per
		// label/field group.
		this(new MethodTableModel(entry.getClass(), MethodTableModel.allEditableFrom(entry.getClass())), entry, 4, 12);
	}
	
	public JMethodTableModelComponent(MethodTableModel<T> model) {
		// Takes its entry from row 0 of the given model, so that model must already hold a row.
		this(model, model.getRowValue(0));
	}
	
	public JMethodTableModelComponent(MethodTableModel<T> model, T entry) {
		this(model, entry, 4, 12);
	}

	public JMethodTableModelComponent(MethodTableModel<T> model, T entry, int padding, int maxRows) {
		this(model, entry, padding, maxRows, null);
	}
	
	public JMethodTableModelComponent(MethodTableModel<T> model, T entry, int padding, int maxRows,
			FormHelper formHelper) {
		this.model = model;
		// A null helper is replaced by a fresh FormHelper, so formHelper is never null afterwards.
		this.formHelper = formHelper == null ? new FormHelper() : formHelper;
		fields = new JComponent[model.getColumnCount()];
		setLayout(new SpringLayout());
		for (int column = 0; column < model.getColumnCount(); column++) {
			JComponent field = createComponentFor(column);
			// Construction stops at the first column type FormHelper has no editor for, so a built
			// component has a field for every column.
			if (field == null) {
				throw new IllegalArgumentException("column not editable: " + column);
			}
			add(createLabelFor(column));
			add(field);
			fields[column] = field;
		}
		// maxRows must be positive. Each column group takes a label and a field, hence the factor
		// 2: 30 fields with maxRows 12 give 30/12 rounded up=3 groups, so 6 grid columns.
		int columns = (fields.length + maxRows - 1) / maxRows * 2;
		// No fields give 0, so one label/field pair per row is used.
		if (columns == 0) {
			columns = 2;
		}
		Menus.makeCompactSpringGrid(this, 0, columns, padding, padding, padding,
				padding);
		// Runs last because it writes into fields, which the loop above fills.
		setEntry(entry);
	}

	public synchronized void setEntry(T entry) {
		// Replaces all model rows with this one entry, so row 0 is always the entry being edited;
		// a null entry fails on the toString call below.
		model.setRowValues(Collections.singleton(entry));
		setName(entry.toString());
		for (int column = 0; column < model.getColumnCount(); column++) {
			JComponent field = fields[column];
			if (field != null) {
				formHelper.setValueFor(model.getValueAt(0, column), field);
			}
		}
	}
	
	@Override
	public T getRelevantValue() {
		// Form values are written back first, so the returned row includes edits not yet applied.
		applyFormToEntry();
		return model.getRowValue(0);
	}

	public synchronized JComponent[] getFields() {
		// Hands out the internal array itself, so changes to its slots affect this form.
		return fields;
	}
	
	public synchronized void applyFormToEntry() throws IllegalArgumentException {
		for (int column = 0; column < model.getColumnCount(); column++) {
			// Columns are written in order, so if FormHelper rejects one field's value, the
			// earlier columns already hold the new values.
			model.setValueAt(formHelper.getValueFor(fields[column]), 0, column);
		}
	}
	
	protected synchronized JComponent createComponentFor(final int column) {
		JComponent field = formHelper.createComponentFor(model.getColumnClass(column));
		initListener(field);
		return field;
	}
	
	protected void initListener(final JComponent field) {
		Task<RuntimeException> task = new Task<RuntimeException>() {
			@Override
			public void runTask() throws RuntimeException {
				// The old value is null and the new value is a field, so Swing always delivers
				// this event to listeners.
				firePropertyChange("value", null, field);
			}
		};
		formHelper.installChangeListener(field, task);
	}

	@Override
	public void setEnabled(boolean flag) {
		// JComponent.setEnabled does not reach children, so every label and field is switched too.
		super.setEnabled(flag);
		for (Component c : getComponents()) {
			c.setEnabled(flag);
		}
	}
	
	@Override
	public boolean isEditable() {
		return editable;
	}
	
	@Override
	public synchronized void setEditable(boolean flag) {
		// Returns early when nothing changes, so fields aren't touched again.
		if (editable == flag) {
			return;
		}
		editable = flag;
		for (Component c : getComponents()) {
			// Labels are skipped so that only editor fields go to FormHelper.setEditable.
			if (c instanceof JLabel) {
				continue;
			}
			formHelper.setEditable(c, flag);
		}		
	}

	protected JComponent createLabelFor(final int column) {
		return new JLabel(model.getColumnName(column) + ":");
	}
}

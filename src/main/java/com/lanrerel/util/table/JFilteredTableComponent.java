package com.lanrerel.util.table;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.table.TableModel;

import com.lanrerel.util.gui.DocumentAdapter;
import com.lanrerel.util.gui.Menus;

/**
 * A table with a filter field above it: only rows with a cell containing each word of the filter
 * text (ignoring case) are shown, and a click on a column header sorts by that column. The filter
 * is applied on Enter, or on every keystroke with immediate update. The table's model is a
 * SortableTableModel over a FilteredTableModel over the given model, so view rows are mapped with
 * getOriginalRowFor and getRowPosition.
 */
public class JFilteredTableComponent extends JComponent
{
	private static final long serialVersionUID = 1L;
	private final TableModel model;
	private final FilteredTableModel filteredModel;
	private final SortableTableModel sortableModel;
	private final SimpleTableRowFilter filter = new SimpleTableRowFilter(true);
	private final JTable table;
	private final FilterField filterField = new FilterField();
	private boolean immediateUpdate;

	/**
	 * The filter text field with its label.
	 */
	public static class FilterField extends JPanel
	{
		private static final long serialVersionUID = 1L;
		private final JTextField textField = new JTextField(20);

		FilterField()
		{
			super(new BorderLayout(4, 0));
			add(new JLabel("Filter:"), BorderLayout.WEST);
			add(textField, BorderLayout.CENTER);
		}

		public JTextField getJTextField()
		{
			return textField;
		}

		@Override
		public boolean requestFocusInWindow()
		{
			return textField.requestFocusInWindow();
		}
	}

	public JFilteredTableComponent(TableModel model)
	{
		this.model = model;
		filteredModel = new FilteredTableModel(model, filter);
		table = new JTable(filteredModel);
		sortableModel = TableUtils.makeSortable(table);

		final JTextField tf = filterField.getJTextField();
		Menus.enableCopyPasteMenu(tf);
		tf.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				updateFilter();
			}
		});
		tf.getDocument().addDocumentListener(new DocumentAdapter()
		{
			@Override
			public void documentUpdated(DocumentEvent ev)
			{
				if (immediateUpdate)
					updateFilter();
			}
		});

		setLayout(new BorderLayout());
		add(filterField, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/**
	 * Shows only the rows matching the current text of the filter field.
	 */
	public synchronized void updateFilter()
	{
		filter.setPattern(filterField.getJTextField().getText().trim());
		filteredModel.setFilter(filter);
	}

	public JTable getTable()
	{
		return table;
	}

	/**
	 * The model given at construction (unfiltered, unsorted).
	 */
	public TableModel getTableModel()
	{
		return model;
	}

	public FilterField getFilterField()
	{
		return filterField;
	}

	/**
	 * @param flag whether the filter follows every keystroke rather than waiting for Enter
	 */
	public void setImmediateUpdate(boolean flag)
	{
		immediateUpdate = flag;
	}

	/**
	 * The row of the given model for a row of the table's view, or -1.
	 */
	public int getOriginalRowFor(int viewRow)
	{
		return filteredModel.getOriginalRow(sortableModel.getOriginalRow(viewRow));
	}

	/**
	 * The row of the table's view showing the given model row, or a negative number if the filter
	 * hides it.
	 */
	public int getRowPosition(int originalRow)
	{
		int row = filteredModel.getRowPosition(originalRow);
		return row < 0 ? -1 : sortableModel.getRowPosition(row);
	}
}

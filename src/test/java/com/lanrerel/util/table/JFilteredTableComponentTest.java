/*
 * Tests the table views over a model in four steps. JFilteredTableComponent filters and sorts rows
 * and maps view rows to model rows and back. Its header popup resets sorting and keeps the
 * selected entry selected. MovableTableModel, RowNumberTableModel, TransposedTableModel and
 * ObjectTableModelWrapper are stacked over a MethodTableModel of beans, and a MethodTableModel
 * also reads a public field the bean class inherits.
 */
package com.lanrerel.util.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.MenuSelectionManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import com.lanrerel.util.gui.Swing;

import org.junit.Test;

/**
 * Filtered and sorted views of a model, with view rows mapped back to the model.
 */
public class JFilteredTableComponentTest
{
	@Test
	public void filtersSortsAndMapsRows()
	{
		DefaultTableModel model = new DefaultTableModel(new Object[][] {
			{ "Cup", 2 }, { "Cucumber", 3 }, { "Pencil", 1 }, { "Knife", 4 } }, new Object[] { "item", "count" });
		JFilteredTableComponent ftc = new JFilteredTableComponent(model);
		// Immediate update applies the filter as soon as the text changes, so the row count can be
		// checked at once.
		ftc.setImmediateUpdate(true);
		// Both Cup and Cucumber pass, so matching ignores case: "Cup" only has "Cu".
		ftc.getFilterField().getJTextField().setText("cu");
		assertEquals(2, ftc.getTable().getRowCount());
		// View row 1 maps back to model row 1, Cucumber.
		assertEquals("Cucumber", model.getValueAt(ftc.getOriginalRowFor(1), 0));
		// getRowPosition goes from a model row to its view row and is negative for a row the
		// filter hides.
		assertTrue(ftc.getRowPosition(2) < 0); // Pencil is hidden

		// sort by the item column, descending after a second toggle
		SortableTableModel sorted = (SortableTableModel) ftc.getTable().getModel();
		// One toggle sorts ascending, the second descending, and "Cup" follows "Cucumber" when
		// ascending because 'p' comes after 'c'.
		sorted.toggleSorting(0);
		sorted.toggleSorting(0);
		assertEquals("Cup", ftc.getTable().getValueAt(0, 0));
		// Cup is model row 0, and Cucumber, model row 1, now sits at view row 1.
		assertEquals(0, ftc.getOriginalRowFor(0));
		assertEquals(1, ftc.getRowPosition(1));

		ftc.getFilterField().getJTextField().setText("");
		// An empty filter shows all 4 rows again.
		assertEquals(4, ftc.getTable().getRowCount());
	}

	@Test
	public void resetSortingKeepsTheSelectedEntries() throws Exception
	{
		Swing.assumeDisplay();
		DefaultTableModel model = new DefaultTableModel(new Object[][] { { "Cup" }, { "Cucumber" }, { "Knife" } }, new Object[] { "item" });
		JTable table = Swing.onEdt(() -> {
			JFilteredTableComponent ftc = new JFilteredTableComponent(model);
			JFrame frame = new JFrame();
			frame.add(ftc);
			frame.pack();
			frame.setVisible(true);
			((SortableTableModel) ftc.getTable().getModel()).toggleSorting(0);
			ftc.getTable().setRowSelectionInterval(0, 0); // Cucumber, sorted first
			JTableHeader header = ftc.getTable().getTableHeader();
			// The right-button press with popup trigger set is handed to the header's listeners
			// directly, which opens the header's popup menu.
			for (MouseListener l : header.getMouseListeners())
			{
				l.mousePressed(new MouseEvent(header, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
			}
			// The menu just shown is the first element of the menu selection path.
			JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
			((JMenuItem) menu.getComponent(0)).doClick(); // reset sorting
			return ftc.getTable();
		});
		try
		{
			// After the reset the rows are in model order (Cup, Cucumber, Knife), so the selection
			// must have moved with Cucumber from view row 0 to row 1.
			assertEquals("Cucumber", Swing.onEdt(() -> table.getValueAt(table.getSelectedRow(), 0)));
			assertEquals(1, table.getSelectedRow());
		}
		finally
		{
			Swing.disposeAll();
		}
	}

	public static class Item
	{
		private final String name;
		private int count;
		public Item(String name, int count) { this.name = name; this.count = count; }
		public String getName() { return name; }
		public int getCount() { return count; }
		public void setCount(Integer count) { this.count = count; }
	}

	@Test
	public void movesNumbersTransposesAndWrapsBeans()
	{
		List<Item> items = Arrays.asList(new Item("Cup", 2), new Item("Knife", 4), new Item("Pen", 1));
		// The named getters give the columns: 0 is the name, 1 the count.
		MethodTableModel<Item> beans = new MethodTableModel<Item>(Item.class, items, "getName", "getCount");
		MovableTableModel moved = new MovableTableModel(beans);
		// Moving row 0 down swaps Cup and Knife in this view only; the bean list keeps its order.
		assertTrue(moved.moveDown(0));
		// Adds a first column of 1-based row numbers, shifting the bean columns right by one.
		RowNumberTableModel numbered = new RowNumberTableModel(moved);
		assertEquals("Knife", numbered.getValueAt(0, 1));
		assertEquals(2, numbered.getValueAt(1, 0));
		List<Integer> updated = new ArrayList<Integer>();
		moved.addTableModelListener(e -> updated.add(e.getFirstRow()));
		// Column 2 is the count. View row 0 is Knife, bean 1 of the list, so its count becomes 9.
		numbered.setValueAt(9, 0, 2);
		assertEquals(9, items.get(1).getCount());
		assertEquals(Arrays.asList(0), updated); // the moved view's row, not the bean's row

		// Bean names become the column names: column 0 labels the rows, columns 1 to 3 are Cup,
		// Knife and Pen, and row 0 holds the counts, so Knife's 9 is at column 2.
		TransposedTableModel turned = new TransposedTableModel(beans);
		assertEquals(4, turned.getColumnCount());
		assertEquals("Pen", turned.getColumnName(3));
		assertEquals("Count", turned.getValueAt(0, 0));
		assertEquals(9, turned.getValueAt(0, 2));
		// a sorted table on the turned view follows a row added underneath as a new column
		DefaultTableModel stock = new DefaultTableModel(new Object[][] { { "Cup", 2 } }, new Object[] { "item", "count" });
		JTable turnedTable = new JTable(new TransposedTableModel(stock));
		turnedTable.setAutoCreateRowSorter(true);
		stock.addRow(new Object[] { "Pen", 1 });
		assertEquals("Pen", turnedTable.getColumnName(2));
		assertEquals(1, turnedTable.getValueAt(0, 2));

		ObjectTableModelWrapper<Item> wrapper = new ObjectTableModelWrapper<Item>(beans);
		// Values of column 1 pass through the format, so Knife's count 9, in bean order row 1,
		// reads "9.0".
		wrapper.setConverter(1, new DecimalFormat("0.0"));
		wrapper.setReadOnly(true);
		assertEquals("9.0", wrapper.getValueAt(1, 1));
		// Read-only turns editing off, as checked here for cell (1, 1).
		assertFalse(wrapper.isCellEditable(1, 1));
		// getRowFor finds a bean's row: Pen, the third bean, is row 2.
		assertEquals(2, wrapper.getRowFor(items.get(2)));
	}

	/**
	 * label is a public field declared in the superclass; Part adds nothing.
	 */
	public static class Labelled { public String label = "tag"; }
	public static class Part extends Labelled { }

	@Test
	public void readsInheritedFieldAndRefreshesSortedTable() throws Exception
	{
		// No method named "label" exists, so the model reads the public field that Part inherits.
		MethodTableModel<Part> parts = new MethodTableModel<Part>(Part.class, Arrays.asList(new Part()), "label");
		assertEquals("tag", parts.getValueAt(0, 0));
		JTable table = new JTable(parts);
		table.setAutoCreateRowSorter(true);
		// With a row sorter attached, the refreshed table must still show the 1 row.
		parts.refreshContent();
		assertEquals(1, table.getRowCount());
	}
}

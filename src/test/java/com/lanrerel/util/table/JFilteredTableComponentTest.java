package com.lanrerel.util.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.DefaultTableModel;

import org.junit.Test;

/**
 * J20: filtered and sorted views of a model, with view rows mapped back to the model.
 */
public class JFilteredTableComponentTest
{
	@Test
	public void filtersSortsAndMapsRows()
	{
		DefaultTableModel model = new DefaultTableModel(new Object[][] {
			{ "Cup", 2 }, { "Cucumber", 3 }, { "Pencil", 1 }, { "Knife", 4 } }, new Object[] { "item", "count" });
		JFilteredTableComponent ftc = new JFilteredTableComponent(model);
		ftc.setImmediateUpdate(true);
		ftc.getFilterField().getJTextField().setText("cu");
		assertEquals(2, ftc.getTable().getRowCount());
		assertEquals("Cucumber", model.getValueAt(ftc.getOriginalRowFor(1), 0));
		assertTrue(ftc.getRowPosition(2) < 0); // Pencil is hidden

		// sort by the item column, descending after a second toggle
		SortableTableModel sorted = (SortableTableModel) ftc.getTable().getModel();
		sorted.toggleSorting(0);
		sorted.toggleSorting(0);
		assertEquals("Cup", ftc.getTable().getValueAt(0, 0));
		assertEquals(0, ftc.getOriginalRowFor(0));
		assertEquals(1, ftc.getRowPosition(1));

		ftc.getFilterField().getJTextField().setText("");
		assertEquals(4, ftc.getTable().getRowCount());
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
		MethodTableModel<Item> beans = new MethodTableModel<Item>(Item.class, items, "getName", "getCount");
		MovableTableModel moved = new MovableTableModel(beans);
		assertTrue(moved.moveDown(0));
		RowNumberTableModel numbered = new RowNumberTableModel(moved);
		assertEquals("Knife", numbered.getValueAt(0, 1));
		assertEquals(2, numbered.getValueAt(1, 0));
		List<Integer> updated = new ArrayList<Integer>();
		moved.addTableModelListener(e -> updated.add(e.getFirstRow()));
		numbered.setValueAt(9, 0, 2);
		assertEquals(9, items.get(1).getCount());
		assertEquals(Arrays.asList(0), updated); // the moved view's row, not the bean's row

		TransposedTableModel turned = new TransposedTableModel(beans);
		assertEquals(4, turned.getColumnCount());
		assertEquals("Pen", turned.getColumnName(3));
		assertEquals("Count", turned.getValueAt(0, 0));
		assertEquals(9, turned.getValueAt(0, 2));

		ObjectTableModelWrapper<Item> wrapper = new ObjectTableModelWrapper<Item>(beans);
		wrapper.setConverter(1, new DecimalFormat("0.0"));
		wrapper.setReadOnly(true);
		assertEquals("9.0", wrapper.getValueAt(1, 1));
		assertFalse(wrapper.isCellEditable(1, 1));
		assertEquals(2, wrapper.getRowFor(items.get(2)));
	}

	public static class Labelled { public String label = "tag"; }
	public static class Part extends Labelled { }

	@Test
	public void readsInheritedFieldAndRefreshesSortedTable() throws Exception
	{
		MethodTableModel<Part> parts = new MethodTableModel<Part>(Part.class, Arrays.asList(new Part()), "label");
		assertEquals("tag", parts.getValueAt(0, 0));
		javax.swing.JTable table = new javax.swing.JTable(parts);
		table.setAutoCreateRowSorter(true);
		parts.refreshContent();
		assertEquals(1, table.getRowCount());
	}
}

package com.lanrerel.util.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
}

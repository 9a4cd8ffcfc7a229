/*
 * Checks the cell renderers: a percent column, and a FormattedCellRenderer with separate text and
 * tooltip formats for tables and lists. It also covers the colour and tooltip renderers and the
 * time renderer's alignment. A second test checks that a string filter rejects text both when
 * ToStringFormat parses and when FormattedCellEditor stops editing.
 */
package com.lanrerel.util.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import com.lanrerel.math.Money;
import com.lanrerel.util.Filter;

import org.junit.Test;

/**
 * Cells rendered through formats, colours and the model, and a filtered text editor.
 */
public class FormattedCellRendererTest
{
	@Test
	public void rendersCellsThroughFormats()
	{
		JTable table = new JTable(new DefaultTableModel(new Object[][] { { 0.125, Color.RED, "x" } }, new Object[] { "a", "b", "c" }));
		TableUtils.editColumnAsPercent(table, 0, Locale.US);
		JLabel label = (JLabel) table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0);
		// 0.125 in the US locale reads "12.5%" and is aligned right, as numbers are.
		assertEquals("12.5%", label.getText());
		assertEquals(JLabel.RIGHT, label.getHorizontalAlignment());

		// The first format writes the cell text, the integer format the tooltip.
		FormattedCellRenderer r = new FormattedCellRenderer(FormattedCellRenderer.toFormat(v -> "<" + v + ">"),
			NumberFormat.getIntegerInstance(Locale.US));
		label = (JLabel) r.getTableCellRendererComponent(table, "text", false, false, 0, 2);
		assertEquals("<text>", label.getText());
		// the tooltip format cannot take text: the text itself is shown
		assertEquals("text", label.getToolTipText());
		label = (JLabel) r.getListCellRendererComponent(new javax.swing.JList<Object>(), null, 0, false, false);
		// A null value renders as empty text with no tooltip.
		assertEquals("", label.getText());
		assertNull(label.getToolTipText());

		JLabel color = (JLabel) TableUtils.getColorRenderer().getTableCellRendererComponent(table, Color.RED, false, false, 0, 1);
		// The colour renderer paints the cell's colour as the label's background.
		assertEquals(Color.RED, color.getBackground());

		// a value that writes itself as HTML gets that as its tooltip
		Money price = new Money(12.5);
		JLabel tip = (JLabel) TableUtils.getToolTipRenderer().getTableCellRendererComponent(table, price, false, false, 0, 2);
		assertEquals("<html>" + price.toHtml(Locale.getDefault()) + "</html>", tip.getToolTipText());
		// a duration is drawn on the right, the text of the next cell on the left again
		TimeCellRenderer time = TableUtils.getTimeRenderer(false);
		time.getTableCellRendererComponent(table, 5000L, false, false, 0, 2);
		assertEquals(JLabel.RIGHT, time.getHorizontalAlignment());
		// The same renderer instance serves both cells, so it has to set its alignment again for
		// each value.
		time.getTableCellRendererComponent(table, "x", false, false, 0, 2);
		assertEquals(JLabel.LEADING, time.getHorizontalAlignment());
	}

	@Test
	public void editorRefusesTextTheFilterRejects() throws Exception
	{
		// Accepts only strings of one or more lowercase letters.
		Filter<String> filter = s -> s.matches("[a-z]+");
		FormattedCellEditor editor = new FormattedCellEditor(filter);
		FormattedCellRenderer.ToStringFormat format = new FormattedCellRenderer.ToStringFormat(filter);
		assertEquals("abc", format.parseObject("abc"));
		try
		{
			format.parseObject("ab1");
			// Reached only if "ab1" was parsed; the expected ParseException jumps past it.
			assertTrue(false);
		}
		catch (java.text.ParseException expected)
		{
		}
		editor.getComponent().setText("ab1");
		// While the filter rejects the text, stopCellEditing returns false and editing goes on;
		// once it passes, the editor's value is the text.
		assertFalse(editor.stopCellEditing());
		editor.getComponent().setText("abc");
		assertTrue(editor.stopCellEditing());
		assertEquals("abc", editor.getCellEditorValue());
	}
}

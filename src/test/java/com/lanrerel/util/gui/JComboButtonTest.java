package com.lanrerel.util.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;

import org.junit.Test;

/**
 * J15: a combo button clicks the button chosen, and a selectable item keeps its check box.
 */
public class JComboButtonTest
{
	@Test
	public void clicksTheChosenButtonOnlyWhenAsked()
	{
		List<String> clicked = new ArrayList<String>();
		JButton one = new JButton("1");
		JButton two = new JButton("2");
		one.addActionListener(e -> clicked.add("1"));
		two.addActionListener(e -> clicked.add("2"));
		JComboButton cb = new JComboButton(one, two);
		assertTrue(clicked.isEmpty());

		cb.setSelectedItem(two);
		assertTrue(clicked.isEmpty());
		cb.setPerformActionOnSelect(true);
		cb.setSelectedItem(one);
		cb.setSelectedItem(one);
		assertEquals(List.of("1", "1"), clicked);
	}

	@Test
	public void selectableItemKeepsItsCheckBox()
	{
		JSelectableItem item = new JSelectableItem("one");
		assertFalse(item.isSelected());
		item.setSelected(true);
		assertTrue(item.isSelected());
		assertTrue(((JCheckBox) Swing.find(item, JCheckBox.class, null)).isSelected());
		assertEquals("one", item.getObject());
	}
}

package com.lanrerel.util.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import org.junit.Test;

/**
 * A combo button clicks the button chosen, only when asked to.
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
		cb.setSelectedItem(two);
		assertTrue(clicked.isEmpty());
		cb.setPerformActionOnSelect(true);
		cb.setSelectedItem(one);
		cb.setSelectedItem(one);
		assertEquals(List.of("1", "1"), clicked);
	}
}

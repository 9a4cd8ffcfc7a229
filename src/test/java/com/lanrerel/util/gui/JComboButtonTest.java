/*
 * Checks JComboButton, whose combo items are buttons. Choosing an item clicks that button only
 * after setPerformActionOnSelect(true) is set. Releasing the mouse on a row of the open popup
 * clicks that row's button.
 */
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
		// With the flag still off, selecting button two must not fire its listener.
		assertTrue(clicked.isEmpty());
		cb.setPerformActionOnSelect(true);
		cb.setSelectedItem(one);
		// Selecting the already selected button again still clicks it, so the list ends with two
		// "1" entries.
		cb.setSelectedItem(one);
		assertEquals(List.of("1", "1"), clicked);
	}

	@Test
	public void clicksTheButtonPickedFromThePopup() throws Exception
	{
		Swing.assumeDisplay();
		List<String> clicked = new ArrayList<String>();
		JButton two = new JButton("2");
		two.addActionListener(e -> clicked.add("2"));
		JComboButton cb = new JComboButton(new JButton("1"), two);
		Swing.onEdt(() -> {
			javax.swing.JFrame f = new javax.swing.JFrame();
			f.add(cb);
			f.pack();
			f.setVisible(true);
			cb.setPopupVisible(true);
			// The UI's first accessible child is the popup, whose list takes the mouse release.
			javax.swing.JList<?> list = ((javax.swing.plaf.basic.ComboPopup) cb.getUI().getAccessibleChild(cb, 0)).getList();
			list.setSelectedIndex(1); // as the mouse moving over it does
			java.awt.Rectangle r = list.getCellBounds(1, 1);
			// A left-button release one pixel inside row 1's cell commits the highlighted row,
			// which must click button "2" even without the perform-on-select flag.
			list.dispatchEvent(new java.awt.event.MouseEvent(list, java.awt.event.MouseEvent.MOUSE_RELEASED,
				System.currentTimeMillis(), 0, r.x + 1, r.y + 1, 1, false, java.awt.event.MouseEvent.BUTTON1));
			f.dispose();
			return null;
		});
		assertEquals(List.of("2"), clicked);
	}
}

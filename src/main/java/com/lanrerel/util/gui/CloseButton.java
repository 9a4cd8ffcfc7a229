/*
 * A button labelled from the Menus language resources, whose mnemonic is the Integer stored there;
 * each click disposes the window given to the constructor.
 */
package com.lanrerel.util.gui;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class CloseButton extends JButton {
	private static final long serialVersionUID = 5312761625303410350L;

	public CloseButton(final Window parent) {
		super(Menus.language().getString("button_close"));
		setMnemonic(((Integer) Menus.language().getObject("button_close key"))
				.intValue());

		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				parent.dispose();
			}
		});
	}
}

/*
 * Builds a window that shows a given text read-only in a scrollable monospaced area sized to 25
 * rows of 80 columns. Closing the window disposes only this frame.
 */
package com.lanrerel.util.gui;

import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A window showing a text read-only, e.g. the source of a message.
 */
public class TextViewerFrame extends JFrame
{
	private static final long serialVersionUID = 1L;
	private final JTextArea textArea;

	public TextViewerFrame(String text)
	{
		super("Text");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		textArea = new JTextArea(text, 25, 80);
		textArea.setEditable(false);
		// Keeps the default font's size and changes only the family to monospaced.
		textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, textArea.getFont().getSize()));
		textArea.setCaretPosition(0);
		Menus.enableCopyPasteMenu(textArea);
		getContentPane().add(new JScrollPane(textArea));
		// Sizes the frame to the text area's 25-by-80 preferred size.
		pack();
	}
}

package com.lanrerel.util.gui;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/**
 * Keeps a document from growing beyond a number of characters; input that would exceed it is
 * cut to what still fits.
 */
public class DocumentSizeFilter extends DocumentFilter
{
	private final int maxChars;

	public DocumentSizeFilter(int maxChars)
	{
		this.maxChars = maxChars;
	}

	/**
	 * @throws ClassCastException if the component's document is no AbstractDocument
	 */
	public static void applyLimit(JTextComponent c, int chars) throws ClassCastException
	{
		((AbstractDocument) c.getDocument()).setDocumentFilter(new DocumentSizeFilter(chars));
	}

	@Override
	public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
		throws BadLocationException
	{
		replace(fb, offset, 0, text, attr);
	}

	@Override
	public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
		throws BadLocationException
	{
		if (text != null)
		{
			int room = maxChars - (fb.getDocument().getLength() - length);
			if (room < text.length())
				text = text.substring(0, Math.max(0, room));
		}
		super.replace(fb, offset, length, text, attrs);
	}
}

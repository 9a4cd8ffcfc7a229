/*
 * Renders string cells as HTML so line breaks show. The text is XML-escaped, line breaks become
 * <br>, and when toolTip is set the same HTML becomes the tooltip.
 */
package com.lanrerel.util.table;

import com.lanrerel.util.Strings;

import javax.swing.table.DefaultTableCellRenderer;

public class MultiLineTextRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = -7953226086220716393L;

	private boolean toolTip;
	
	public MultiLineTextRenderer() {
		this(false);
	}

	public MultiLineTextRenderer(boolean toolTip) {
		super();
		this.toolTip = toolTip;
	}

	/*
	 * support multi-line text in cells
	 */
	protected void setValue(Object value) {
		String str = format(value);
		super.setValue(str);
		if(toolTip)
			setToolTipText(str);
	}

	/**
	 * Null stays null. CRLF is turned into LF first, so each line break yields one <br>. A
	 * non-String value throws ClassCastException.
	 */
	public static String format(Object value) {
		return value == null ? null : "<html>"
				+ Strings.encodeXML((String) value).replace("\r\n", "\n").replace("\n", "<br>") + "</html>";
	}

}

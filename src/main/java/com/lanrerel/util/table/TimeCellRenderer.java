/*
 * Renders Date cells as short date-time text and Long cells as durations via Stopwatch, with
 * default rendering for anything else; when enabled, the tooltip shows a longer form of the same
 * value.
 */
package com.lanrerel.util.table;

import com.lanrerel.calendar.Stopwatch;

import java.text.DateFormat;
import java.util.Date;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A simple renderer for time columns.
 */
public class TimeCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = -8288495065294368152L;

	DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT,
			DateFormat.SHORT), longformatter = DateFormat.getDateTimeInstance(
			DateFormat.LONG, DateFormat.LONG);
	boolean useToolTipText;

	public TimeCellRenderer() {
		this(false);
	}

	public TimeCellRenderer(boolean useToolTipText) {
		this.useToolTipText = useToolTipText;
	}

	@Override
	protected void setValue(Object value) {
		// Reset on every call because the renderer component is reused across cells and the Long
		// branch sets RIGHT, which would otherwise carry over.
		setHorizontalAlignment(SwingConstants.LEADING);
		if (value instanceof Date) {
			setText(dateFormatter.format(value));
			if (useToolTipText)
				setToolTipText(longformatter.format(value));
		} else if (value instanceof Long) {
			// Only Long takes this branch; Integer and other numbers fall to default rendering.
			setHorizontalAlignment(SwingConstants.RIGHT);
			setText(Stopwatch.timeAsStringShort((Long) value));
			if (useToolTipText)
				setToolTipText(Stopwatch.timeAsString((Long) value));
		} else {
			super.setValue(value);
			// A null value clears the tooltip so the previous cell's text is not left behind.
			if (useToolTipText)
				setToolTipText(value == null ? null : value.toString());
		}
	}
}

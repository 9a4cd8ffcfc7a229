package com.lanrerel.util.table;

import com.lanrerel.util.Filter;
import com.lanrerel.util.PatternExtractor;

import java.awt.Component;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders table cells and list entries through a Format, optionally with a tooltip made by a
 * second format. Values the format cannot handle are shown by their toString; null shows empty.
 */
public class FormattedCellRenderer extends DefaultTableCellRenderer implements ListCellRenderer<Object>
{
	private static final long serialVersionUID = 1L;
	private final Format format;
	private final Format tooltipFormat;
	private final DefaultListCellRenderer listRenderer = new DefaultListCellRenderer();

	public FormattedCellRenderer(Format format)
	{
		this(format, false);
	}

	/**
	 * @param useToolTipText whether the formatted text is also the tooltip
	 */
	public FormattedCellRenderer(Format format, boolean useToolTipText)
	{
		this(format, useToolTipText ? format : null);
	}

	public FormattedCellRenderer(Format format, boolean useToolTipText, int alignment)
	{
		this(format, useToolTipText ? format : null, alignment);
	}

	public FormattedCellRenderer(Format format, Format tooltipFormat)
	{
		this(format, tooltipFormat, LEADING);
	}

	/**
	 * @param alignment a horizontal alignment of SwingConstants
	 */
	public FormattedCellRenderer(Format format, Format tooltipFormat, int alignment)
	{
		if (format == null)
			throw new NullPointerException();
		this.format = format;
		this.tooltipFormat = tooltipFormat;
		setHorizontalAlignment(alignment);
		listRenderer.setHorizontalAlignment(alignment);
	}

	public Format getFormatter()
	{
		return format;
	}

	private static String format(Format f, Object value)
	{
		if (value == null)
			return "";
		try
		{
			return f.format(value);
		}
		catch (IllegalArgumentException ex)
		{
			return value.toString();
		}
	}

	@Override
	protected void setValue(Object value)
	{
		setText(format(format, value));
		if (tooltipFormat != null)
			setToolTipText(value == null ? null : format(tooltipFormat, value));
	}

	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		JLabel label = (JLabel) listRenderer.getListCellRendererComponent(list, format(format, value), index, isSelected, cellHasFocus);
		label.setToolTipText(tooltipFormat == null || value == null ? null : format(tooltipFormat, value));
		return label;
	}

	/**
	 * A format writing what the extractor makes of an object; it does not parse.
	 */
	public static Format toFormat(final PatternExtractor<Object, String> pe)
	{
		return new Format()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
			{
				return toAppendTo.append(pe.extractPattern(obj));
			}

			@Override
			public Object parseObject(String source, ParsePosition pos)
			{
				// nothing can be parsed: the error index marks the start
				pos.setErrorIndex(pos.getIndex());
				return null;
			}
		};
	}

	/**
	 * Formats an object as its toString and parses text as itself, refusing text an optional
	 * filter does not accept.
	 */
	public static class ToStringFormat extends Format
	{
		private static final long serialVersionUID = 1L;
		private final Filter<? super String> filter;

		public ToStringFormat()
		{
			this(null);
		}

		public ToStringFormat(Filter<? super String> filter)
		{
			this.filter = filter;
		}

		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
		{
			return toAppendTo.append(obj);
		}

		@Override
		public Object parseObject(String source, ParsePosition pos)
		{
			String text = source.substring(pos.getIndex());
			if (filter != null && !filter.accept(text))
			{
				pos.setErrorIndex(pos.getIndex());
				return null;
			}
			pos.setIndex(source.length());
			return text;
		}
	}
}

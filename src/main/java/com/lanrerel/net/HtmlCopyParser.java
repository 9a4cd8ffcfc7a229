package com.lanrerel.net;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Writes the HTML it is given by a parser back to a writer, so that subclasses can change tags
 * and attributes on the way by overriding the handlers or {@link #write(MutableAttributeSet)}.
 * Write failures are thrown as RuntimeException, since the callbacks cannot throw IOException.
 */
public class HtmlCopyParser extends HTMLEditorKit.ParserCallback
{
	protected Writer writer;

	public HtmlCopyParser(Writer writer)
	{
		this.writer = writer;
	}

	private void out(String s)
	{
		try
		{
			writer.write(s);
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	private static String escape(String s, boolean quote)
	{
		s = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return quote ? s.replace("\"", "&quot;") : s;
	}

	@Override
	public void handleText(char[] data, int pos)
	{
		out(escape(new String(data), false));
	}

	@Override
	public void handleComment(char[] data, int pos)
	{
		out("<!--" + new String(data) + "-->");
	}

	@Override
	public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos)
	{
		out("<" + t);
		write(a);
		out(">");
	}

	@Override
	public void handleEndTag(HTML.Tag t, int pos)
	{
		out("</" + t + ">");
	}

	@Override
	public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos)
	{
		if (a.isDefined(HTML.Attribute.ENDTAG))
		{
			out("</" + t + ">");
			return;
		}
		out("<" + t);
		write(a);
		out(">");
	}

	/**
	 * Writes the attributes of a tag, each with a leading blank; attributes the parser implied
	 * are left out.
	 */
	protected void write(MutableAttributeSet as)
	{
		for (Enumeration<?> e = as.getAttributeNames(); e.hasMoreElements();)
		{
			Object name = e.nextElement();
			if (name == HTML.Attribute.ENDTAG || HTMLEditorKit.ParserCallback.IMPLIED.equals(name))
			{
				continue;
			}
			Object value = as.getAttribute(name);
			out(" " + name);
			if (value != null)
			{
				out("=\"" + escape(value.toString(), true) + "\"");
			}
		}
	}
}

package com.lanrerel.net;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.JTextArea;

/**
 * A text area to edit network properties (proxies, mail, timeouts...) as "key=value" lines.
 */
public class JNetProperties extends JTextArea
{
	private static final long serialVersionUID = -3017447296180526322L;

	/**
	 * Key prefixes of the properties counted as network properties.
	 */
	private static final String[] PREFIXES = {"http.", "https.", "ftp.", "socks", "mail.",
		"java.net.", "networkaddress.", "sun.net.", "jdk.http"};

	/**
	 * Shows the network properties among the given ones, e.g. of the system properties.
	 */
	public JNetProperties(Properties props)
	{
		super(20, 40);
		Properties net = new Properties();
		for (String key : props.stringPropertyNames())
		{
			for (String prefix : PREFIXES)
			{
				if (key.startsWith(prefix))
				{
					net.setProperty(key, props.getProperty(key));
				}
			}
		}
		setProperties(net);
	}

	/**
	 * Shows all the given properties, sorted by key.
	 */
	public void setProperties(Properties props)
	{
		StringBuilder sb = new StringBuilder();
		for (String key : new TreeSet<String>(props.stringPropertyNames()))
		{
			sb.append(key).append('=').append(props.getProperty(key)).append('\n');
		}
		setText(sb.toString());
	}

	/**
	 * Returns the properties as they stand in the text now.
	 */
	public Properties updateProperties()
	{
		Properties props = new Properties();
		try
		{
			props.load(new StringReader(getText()));
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}
		return props;
	}
}

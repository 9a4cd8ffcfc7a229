package com.lanrerel.net;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A web site kept in a local folder: the HTML pages below a root directory.
 */
public class LocalWeb
{
	private final File root;

	public LocalWeb(File root)
	{
		if (!root.isDirectory())
		{
			throw new IllegalArgumentException("not a directory: " + root);
		}
		this.root = root;
	}

	/**
	 * Returns the .htm and .html files in the root directory and all its sub directories.
	 */
	public File[] getHTMLFiles()
	{
		List<File> list = new ArrayList<File>();
		collect(root, list);
		return list.toArray(new File[list.size()]);
	}

	private static void collect(File dir, List<File> list)
	{
		File[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}
		for (File f : files)
		{
			String name = f.getName().toLowerCase();
			if (f.isDirectory())
			{
				collect(f, list);
			}
			else if (name.endsWith(".html") || name.endsWith(".htm"))
			{
				list.add(f);
			}
		}
	}
}

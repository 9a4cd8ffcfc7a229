package com.lanrerel.net;

import com.lanrerel.io.ExtensionFileFilter;
import com.lanrerel.io.MyFile;

import java.io.File;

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
		ExtensionFileFilter filter = new ExtensionFileFilter("html", null, false);
		filter.addType("htm");
		return new MyFile(root).listFilesInTree(filter);
	}
}

package com.lanrerel.io;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts files by their extension (ignoring case), for file choosers and for java.io listings.
 * A filter without extensions accepts every file. Directories are accepted unless this is turned
 * off, so that a file chooser can move through them.
 */
public class ExtensionFileFilter extends FileFilter implements java.io.FileFilter
{
	private final Set<String> types = new LinkedHashSet<String>();
	private String description;
	private boolean acceptDirectories = true;

	/** a filter for all files */
	public ExtensionFileFilter()
	{
		this(null, null, true);
	}

	public ExtensionFileFilter(String extension)
	{
		this(extension, null, true);
	}

	public ExtensionFileFilter(String extension, String description)
	{
		this(extension, description, true);
	}

	public ExtensionFileFilter(String extension, String description, boolean acceptDirectories)
	{
		addType(extension);
		this.description = description;
		this.acceptDirectories = acceptDirectories;
	}

	/** a copy of the given filter */
	public ExtensionFileFilter(ExtensionFileFilter filter)
	{
		types.addAll(filter.types);
		description = filter.description;
		acceptDirectories = filter.acceptDirectories;
	}

	/** @param extension an extension without the dot; null and "" are ignored */
	public void addType(String extension)
	{
		if(extension == null)
			return;
		if(extension.startsWith("."))
			extension = extension.substring(1);
		if(extension.length() > 0)
			types.add(extension.toLowerCase());
	}

	public void setAcceptDirectories(boolean acceptDirectories)
	{
		this.acceptDirectories = acceptDirectories;
	}

	@Override
	public boolean accept(File file)
	{
		if(file.isDirectory())
			return acceptDirectories;
		if(types.isEmpty())
			return true;
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot >= 0 && types.contains(name.substring(dot + 1).toLowerCase());
	}

	@Override
	public String getDescription()
	{
		if(description != null)
			return description;
		if(types.isEmpty())
			return "all files";
		StringBuilder sb = new StringBuilder();
		for(String type : types)
			sb.append(sb.length() > 0 ? ", " : "").append("*.").append(type);
		return sb.toString();
	}
}

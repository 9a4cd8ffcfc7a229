package com.lanrerel.util.gui;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Walking and naming paths of a TreeModel.
 */
public class TreeUtils
{
	private TreeUtils()
	{
	}

	/**
	 * The nodes of the path, root first, joined by the separator.
	 */
	public static String getPathString(TreePath path, String separator)
	{
		StringBuilder sb = new StringBuilder();
		for (Object node : path.getPath())
		{
			if (sb.length() > 0)
				sb.append(separator);
			sb.append(node);
		}
		return sb.toString();
	}

	/**
	 * The path from the root to the first node equal to the given one (depth-first), or null.
	 */
	public static TreePath findPath(TreeModel model, Object node)
	{
		Object root = model.getRoot();
		if (root == null)
			return null;
		for (TreePath path = new TreePath(root); path != null; path = nextPath(model, path))
			if (path.getLastPathComponent().equals(node))
				return path;
		return null;
	}

	/**
	 * The path after the given one in depth-first (pre-)order: the first child, else the next
	 * sibling of the node or of its nearest ancestor; null after the last node.
	 */
	public static TreePath nextPath(TreeModel model, TreePath path)
	{
		Object node = path.getLastPathComponent();
		if (model.getChildCount(node) > 0)
			return path.pathByAddingChild(model.getChild(node, 0));
		while (path.getParentPath() != null)
		{
			TreePath parentPath = path.getParentPath();
			Object parent = parentPath.getLastPathComponent();
			int index = model.getIndexOfChild(parent, path.getLastPathComponent());
			if (index >= 0 && index + 1 < model.getChildCount(parent))
				return parentPath.pathByAddingChild(model.getChild(parent, index + 1));
			path = parentPath;
		}
		return null;
	}
}

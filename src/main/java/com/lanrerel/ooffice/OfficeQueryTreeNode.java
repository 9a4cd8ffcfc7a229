/*
 * Wraps an object as a Swing tree node whose children are that object queried as each type
 * OfficeUtils.getSupportedTypes reports. createChildren builds the children lazily and only once.
 * getChildCount and isLeaf answer from the types array without building children.
 */
package com.lanrerel.ooffice;

import com.lanrerel.Todo;
import com.lanrerel.util.AbstractIterator;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;

/**
 * OfficeQueryTreeNode provides an implementation of a query tree node based on
 * the types supported by the wrapped query object.
 * 
 */
@Todo
class OfficeQueryTreeNode implements TreeNode {
	
	private final Object node;
	private final TreeNode parent;
	private final Class<?>[] types;
	private ArrayList<TreeNode> children;

	public OfficeQueryTreeNode(final Object obj) {
		this(obj, null);
	}

	public OfficeQueryTreeNode(
			final Object obj,
			final TreeNode parent) {
		// When given a Class, the node holds the parent node queried as that class, not the Class
		// itself.
		this.node = obj instanceof Class ? OfficeUtils.query((Class) obj, parent)
				: obj;
		this.parent = parent;

		this.types = OfficeUtils.getSupportedTypes(this.node);
	}

	private synchronized void createChildren() {
		if (this.children != null) {
			return;
		}

		this.children = new ArrayList<TreeNode>();

		// With no types, the list stays empty but is kept, so later calls return at once.
		if (this.types == null) {
			return;
		}

		for (final Class<?> c : this.types) {
			this.children.add(new OfficeQueryTreeNode(OfficeUtils.query(c,
					this.node), this));
		}
	}

	@Override
	public Enumeration<? extends TreeNode> children() {
		createChildren();

		return AbstractIterator.enumerate(this.children.iterator());
	}

	@Override
	public boolean getAllowsChildren() {
		return true;
	}

	@Override
	public TreeNode getChildAt(final int index) {
		createChildren();
		return this.children.get(index);
	}

	@Override
	public int getChildCount() {
		// This equals the built list's size, since exactly one child is added per type.
		return this.types == null ? 0 : this.types.length;
	}

	@Override
	public int getIndex(final TreeNode node) {
		createChildren();
		return this.children.indexOf(node);
	}

	@Override
	public TreeNode getParent() {
		return this.parent;
	}

	@Override
	public boolean isLeaf() {
		return this.types == null;
	}

	@Override
	public String toString() {
		return this.node.toString();
	}
}

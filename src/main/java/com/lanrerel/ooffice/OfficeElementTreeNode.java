/*
 * Presents any object as a Swing tree node for browsing its reflected methods, its types and its
 * properties. The constructor records three things: the element's public methods that return a
 * value, the types that OfficeUtils.getSupportedTypes reports, and the Properties from
 * OfficeUtils.getProperties. getChildren turns these into child nodes on the first call and caches
 * them. Every TreeNode accessor goes through getChildren, so the first call to any of them
 * triggers the build.
 */
package com.lanrerel.ooffice;

import com.lanrerel.util.AbstractIterator;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Wrapped;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import javax.swing.tree.TreeNode;

/**
 * OfficeElementTreeNode is used to list and organize the properties and methods
 * of OO Office elements like Sheets, Cells, Text portions, Drawables, etc.
 * 
 */
public class OfficeElementTreeNode implements TreeNode, Wrapped<Object> {

	private final Object element;
	private final String title;
	private final TreeNode parent;
	private final Class<?>[] qtypes;
	private final Method[] methods;
	private final Properties props;

	private ArrayList<TreeNode> children;

	public OfficeElementTreeNode(
			final Object element,
			final String title,
			final TreeNode parent) {
		this.element = element;
		this.title = title;
		this.parent = parent;
		
		// A null element gets an empty child list here, so getChildren never reads the null
		// methods array and the node is a leaf.
		if (element == null){
			this.qtypes = null;
			this.methods = null;
			this.props = null;
			this.children = new ArrayList<TreeNode>();
		}
		else{
			this.qtypes = OfficeUtils.getSupportedTypes(element);

			final ArrayList<Method> list = new ArrayList<Method>();
			// Only public methods that return a value are kept, minus toString, hashCode and
			// getClass.
			for (final Method m : element.getClass().getMethods()) {
				if (!m.getReturnType().equals(Void.TYPE)
						&& !Misc.isObjectIn(
								m.getName(),
								"toString",
								"hashCode",
								"getClass")) {
					list.add(m);
				}
			}

			this.methods = list.toArray(new Method[list.size()]);

			Properties xset = null;
			// If reading properties fails, props stays null and the node gets no property
			// children.
			try {
				xset = OfficeUtils.getProperties(element);
			} catch (final Exception ex) {
				//elements without readable properties get no property children
			}

			this.props = xset;
		}
	}

	/**
	 * Built once and cached; an exception from one method is swallowed and only that method's
	 * child is skipped.
	 */
	protected synchronized ArrayList<TreeNode> getChildren() {
		if (this.children == null) {
			this.children = new ArrayList<TreeNode>();

			for (final Method m : this.methods) {
				try {
					if (m.getParameterTypes().length == 0) {
						// Invoking the getter yields the child's element; a null result makes that
						// child a leaf.
						final Object e = m.invoke(this.element);
						this.children
								.add(new OfficeElementTreeNode(
										e,
										m.getName() + "():"
												+ m.getReturnType()
														.getSimpleName(),
										this));
					} else {
						final String name = m.getName();
						final StringBuilder sb = new StringBuilder(name);
						for (final Class<?> t : m.getParameterTypes()) {
							// The first parameter opens the bracket because sb still holds only
							// the name; e.g. foo(int, String) returning boolean gives
							// "foo(int,String):boolean".
							if (sb.length() == name.length()){
								sb.append("(");
							} else{
								sb.append(",");
							}
							sb.append(t.getSimpleName());
						}

						sb.append("):" + m.getReturnType().getSimpleName());

						this.children
								.add(new OfficeElementTreeNode(
										null,
										sb.toString(),
										this));
					}
				} catch (final Exception ignore) {
				}

			}

			if (this.qtypes != null) {
				for (final Class<?> type : this.qtypes) {
					// One child per reported type, holding the element queried as that type.
					final Object e = OfficeUtils.query(
							type,
							this.element);
					this.children
							.add(new OfficeElementTreeNode(
									e,
									type.getSimpleName(),
									this));
				}
			}

			if (this.props != null) {
				for (final Map.Entry<Object, Object> me : this.props.entrySet()) {
					// The label pairs the key with the value's class, e.g. "Name:String", or
					// "Name:null" for a null value.
					final String cname = me.getValue() == null ? "null"
							: me.getValue().getClass().getSimpleName();
					this.children.add(new OfficeElementTreeNode(
							me.getValue(),
							me.getKey() + ":" + cname,
							this));
				}
			}
		}

		return this.children;
	}

	@Override
	public String toString() {
		return this.title + " -> " + String.valueOf(this.element);
	}

	/**
	 * Returns the object of this tree node.
	 * 
	 * @return the office element represented by this tree node
	 */
	@Override
	public Object unwrap() {
		return this.element;
	}

	@Override
	public synchronized TreeNode getChildAt(final int index) {
		return getChildren().get(index);
	}

	@Override
	public int getChildCount() {
		return getChildren().size();
	}

	@Override
	public TreeNode getParent() {
		return this.parent;
	}

	@Override
	public int getIndex(final TreeNode node) {
		return getChildren().indexOf(node);
	}

	@Override
	public boolean getAllowsChildren() {
		return true;
	}

	@Override
	public boolean isLeaf() {
		// Calling this builds the children if they are not built yet.
		return getChildCount() == 0;
	}

	@Override
	public Enumeration<? extends TreeNode> children() {
		return AbstractIterator.enumerate(getChildren().iterator());
	}
}

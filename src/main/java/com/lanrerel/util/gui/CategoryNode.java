/*
 * Adapts a Category hierarchy to Swing's TreeNode so a JTree can browse it, and offers a modal
 * dialog for picking one category. Each node wraps one Category plus a ValueRetriever that
 * supplies the context passed to getSubCategories. Child lists are fetched lazily and cached until
 * refreshChildren. getChildAt, getParent and children build new wrappers on each call, so equality
 * and hashing go by the wrapped category, which lets JTree match tree paths built elsewhere, as
 * createPath does. selectCategory ties these together: it builds the tree, preselects a default
 * through createPath, and returns the category of the node the dialog yields.
 */
package com.lanrerel.util.gui;

import com.lanrerel.db.Category;
import com.lanrerel.util.AbstractIterator;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Placeholder;
import com.lanrerel.util.Strings;
import com.lanrerel.util.ValueRetriever;
import com.lanrerel.util.VerboseFilter;
import com.lanrerel.util.Wrapped;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class CategoryNode<T> implements Wrapped<Category<T>>, TreeNode {
	/**
	 * Read each time children are loaded, so after refreshChildren the retriever can supply a
	 * changed context.
	 */
	private final ValueRetriever<T> contextRetriever;
	private final Category<T> category;
	/**
	 * Cached subcategories; null means not loaded yet, cleared by refreshChildren, or a failed
	 * load.
	 */
	private ArrayList<Category<T>> children;

	public CategoryNode(Category<T> category, T context) {
		this(category, new Placeholder<T>(context));
	}

	public CategoryNode(Category<T> category, ValueRetriever<T> contextRetriever) {
		category.getCategoryName(); // rejects a null category early
		this.category = category;
		this.contextRetriever = contextRetriever;
	}

	/**
	 * Only drops the cache; the next child query reloads from the category.
	 */
	public synchronized void refreshChildren() {
		this.children = null;
	}

	/**
	 * Every child query calls this first. On IOException the cache is reset to null before
	 * rethrowing, so a later call retries instead of treating the node as having no children.
	 */
	protected synchronized void initChildren() {
		if (children != null) {
			return;
		}
		children = new ArrayList<Category<T>>();
		try {
			children.addAll(category.getSubCategories(contextRetriever
					.getRelevantValue()));
			return;
		} catch (IOException ex) {
			children = null;
			throw new RuntimeException(ex);
		}
	}

	public synchronized TreeNode getChildAt(int childIndex) {
		initChildren();
		// Builds a new wrapper on each call, sharing this node's context retriever, so the whole
		// subtree is loaded with the same context.
		return new CategoryNode<T>(children.get(childIndex), contextRetriever);
	}

	public synchronized int getChildCount() {
		initChildren();
		return children.size();
	}

	public TreeNode getParent() {
		Category<T> parent = category.getParentCategory();
		return parent == null ? null : new CategoryNode<T>(parent, contextRetriever);
	}

	/**
	 * A node of any other TreeNode type gives -1 without loading children; otherwise indexOf
	 * relies on Category.equals, so a freshly built wrapper of the same category is found.
	 */
	public synchronized int getIndex(TreeNode node) {
		if (!(node instanceof CategoryNode)) {
			return -1;
		}

		initChildren();
		return children.indexOf(((CategoryNode<?>) node).unwrap());
	}

	public boolean getAllowsChildren() {
		return true; // these categories will be displayed in a tree
	}

	/**
	 * Loads children to decide, so a category without subcategories shows as a leaf even though
	 * getAllowsChildren is always true.
	 */
	public synchronized boolean isLeaf() {
		initChildren();
		return children.isEmpty();
	}

	public synchronized Enumeration<? extends TreeNode> children() {
		initChildren();
		// Enumerates new CategoryNode wrappers, as getChildAt returns them.
		ArrayList<TreeNode> nodes = new ArrayList<TreeNode>();
		for (Category<T> c : children)
			nodes.add(new CategoryNode<T>(c, contextRetriever));
		return Collections.enumeration(nodes);
	}

	@Override
	public String toString() {
		return category.toString();
	}

	@Override
	public final Category<T> unwrap() {
		return category;
	}

	public final int hashCode() {
		return category.hashCode();
	}

	/**
	 * Wrappers are equal when their categories are equal, whatever their contexts, matching
	 * hashCode; this lets paths from createPath select nodes that JTree built itself.
	 */
	public final boolean equals(Object obj) {
		if (!(obj instanceof CategoryNode<?>)) {
			return false;
		}

		return category.equals(((CategoryNode<?>) obj).category);
	}

	/**
	 * Unchecked cast to Category<Object>, so any category and context can be wrapped without
	 * knowing T.
	 */
	public static CategoryNode<?> createNode(Category<?> category, Object context) {
		return new CategoryNode<Object>((Category<Object>) category, context);
	}

	/**
	 * Returns null when FormHelper.showSelectDialog returns null. Only a CategoryNode that passes
	 * filter counts as a selection, and a null filter accepts every node.
	 */
	public static Category<?> selectCategory(TreeNode categoryRoot, final Object context,
			final Category<?> defaultCategory, String title, Component parent,
			final Filter<? super Category<?>> filter, TreeCellRenderer renderer) {
		final DefaultTreeModel model = new DefaultTreeModel(categoryRoot);
		final JTree tree = new JTree(model);
		if (renderer != null) {
			tree.setCellRenderer(renderer);
			ToolTipManager.sharedInstance().registerComponent(tree);
			// Tooltips are registered only when a custom renderer is given, and they are
			// unregistered once the tree leaves its container, so the shared ToolTipManager stops
			// tracking it.
			tree.addAncestorListener(new AncestorAdapter() {
				public void ancestorRemoved(AncestorEvent event) {
					ToolTipManager.sharedInstance().unregisterComponent(tree);
				}
			});
		}

		// A root with empty text, such as createRootNode with an empty title, is hidden, and its
		// children show as top-level entries with handles.
		if (Strings.isEmpty(categoryRoot.toString())) {
			tree.setRootVisible(false);
			tree.setShowsRootHandles(true);
		}

		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		// The search tree's value is the selected node only if it is a CategoryNode accepted by
		// filter, and null otherwise. Both listeners below read it.
		final JSearchTree st = new JSearchTree(tree) {
			private static final long serialVersionUID = 1L;

			public Object getRelevantValue() {
				Object node = super.getRelevantValue();
				if (!(node instanceof CategoryNode)) {
					return null;
				}

				Category<?> c = ((CategoryNode<?>) node).unwrap();
				if (filter != null && !filter.accept(c)) {
					return null;
				}

				return node;
			}
		};
		final var panel = new JPanel(new BorderLayout()) {
			private static final long serialVersionUID = 1L;

			// firePropertyChange is protected; reflection on it fails on Java 17.
			public void fire(String name, Object oldValue, Object newValue) {
				firePropertyChange(name, oldValue, newValue);
			}

			public boolean requestFocusInWindow() {
				return st.getSearchField().requestFocusInWindow();
			}
		};
		st.unwrap().addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent ev) {
				// Only a left-button double-click submits, and only when the current value passed
				// the checks above.
				if (ev.getButton() != MouseEvent.BUTTON1 || ev.getClickCount() != 2) {
					return;
				}

				CategoryNode<?> cn = (CategoryNode<?>) st.getRelevantValue();
				if (cn != null) {
					try {
						panel.fire("key_to_submit_value", null, cn);
					} catch (Exception ex) {
						throw new RuntimeException(ex);
					}
				}
			}
		});
		st.unwrap().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent ev) {
				try {
					// A fresh Object as the old value never equals the new one, so the change
					// fires on every selection change, even one to null.
					panel.fire("value", new Object(), st.getRelevantValue());
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		});

		TreePath path = null;
		if (defaultCategory != null) {
			// createPath rebuilds the chain from the model root. Equality by category lets
			// makeVisible and setSelectionPath find the matching nodes.
			path = createPath(model, defaultCategory, context);
			tree.makeVisible(path);
			tree.setSelectionPath(path);
		}

		if (path != null) {
			st.unwrap().scrollPathToVisible(path);
		}

		panel.add(st);
		CategoryNode<?> node = (CategoryNode<?>) FormHelper.showSelectDialog(parent, title,
				panel, st, true);
		return node == null ? null : node.unwrap();
	}

	/**
	 * Reopens the OK/Cancel dialog until OK is pressed with an accepted CategoryNode selected. If
	 * the filter rejects the choice and is a VerboseFilter, its rejection message is shown first.
	 */
	@Deprecated
	static Category<?> selectCategoryOld(TreeNode categoryRoot, final Object context,
			final Category<?> defaultCategory, String title, Component parent,
			final Filter<? super Category<?>> filter, TreeCellRenderer renderer) {
		final DefaultTreeModel model = new DefaultTreeModel(categoryRoot);
		final JTree tree = new JTree(model);
		if (renderer != null) {
			tree.setCellRenderer(renderer);
		}

		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		TreePath path = null;
		if (defaultCategory != null) {
			path = createPath(model, defaultCategory, context);
			tree.makeVisible(path);
			tree.setSelectionPath(path);
		}

		JPanel panel = new JPanel(new BorderLayout());
		JSearchTree st = new JSearchTree(tree);
		if (path != null) {
			st.unwrap().scrollPathToVisible(path);
		}

		panel.add(st);
		JOptionPane op = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION);

		JDialog dialog = op.createDialog(parent, title);
		dialog.setResizable(true);

		Category<?> category = null;
		while (category == null) {
			dialog.setVisible(true);
			Integer response = (Integer) op.getValue();
			// A null value, from closing the window, or any button other than OK ends the loop
			// with category still null.
			if (response == null || response != JOptionPane.OK_OPTION) {
				break;
			}

			Object selection = tree.getLastSelectedPathComponent();
			if (!(selection instanceof CategoryNode<?>)) {
				// Nothing selected, or a node that is not a category: the dialog is shown again.
				continue;
			}

			Category<?> c = ((CategoryNode<?>) selection).unwrap();
			if (filter != null && !filter.accept(c)) {
				if (filter instanceof VerboseFilter) {
					String msg = ((VerboseFilter<? super Category<?>>) filter)
							.getRejectionMessage(c);
					JOptionPane.showMessageDialog(dialog, msg, "",
							JOptionPane.WARNING_MESSAGE);
				}
				continue;
			}

			category = (Category<?>) Misc.unsaveCast(c);
		}

		dialog.dispose();
		return category;
	}

	/**
	 * Wraps the given top-level categories in a synthetic root whose text is title. The root is
	 * never a leaf and has no parent. Its child wrappers are built once, so repeated getChildAt
	 * calls return the same objects.
	 */
	public static TreeNode createRootNode(Collection<? extends Category<?>> topLevelCategories,
			final String title, final Object context) {
		final ArrayList<CategoryNode<?>> list = new ArrayList<CategoryNode<?>>();
		for (Category<?> c : topLevelCategories) {
			list.add(new CategoryNode(c, context));
		}

		return new TreeNode() {
			public boolean isLeaf() {
				return false;
			}

			public TreeNode getParent() {
				return null;
			}

			public int getIndex(TreeNode node) {
				// indexOf uses CategoryNode.equals, so any wrapper of a top-level category is
				// found.
				return list.indexOf(node);
			}

			public int getChildCount() {
				return list.size();
			}

			public TreeNode getChildAt(int childIndex) {
				return list.get(childIndex);
			}

			public boolean getAllowsChildren() {
				return true;
			}

			public Enumeration<CategoryNode<?>> children() {
				return AbstractIterator.enumerate(list.iterator());
			}

			@Override
			public String toString() {
				return title;
			}
		};
	}

	/**
	 * Builds the model root, then each ancestor from the top down, then category. For C under B
	 * under top-level A the list grows [C], [B, C], [A, B, C], then [root, A, B, C]. The middle
	 * nodes are new wrappers that match by category equality.
	 */
	public static TreePath createPath(TreeModel model, Category<?> category, Object context) {
		Category<?> parent = category.getParentCategory();
		ArrayList<Object> list = new ArrayList<Object>();
		list.add(createNode(category, context));
		while (parent != null) {
			list.add(0, createNode(parent, context));
			parent = parent.getParentCategory();
		}
		list.add(0, model.getRoot());
		return new TreePath(list.toArray());
	}
}

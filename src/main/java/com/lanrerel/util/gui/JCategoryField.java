/*
 * Shows one selected category in a read-only text field with an edit button and, optionally, a
 * clear button. Choosing a category asks two retrievers for the top categories and a context each
 * time, builds a fresh tree from them through CategoryNode and lets the user pick from it. The
 * pick goes through setRelevantValue, which updates the text and the tooltip path and fires a
 * "value" property change. Whether the field is editable is kept only in the enabled state of the
 * edit button.
 */
package com.lanrerel.util.gui;

import com.lanrerel.Settings;
import com.lanrerel.db.Category;
import com.lanrerel.db.CategoryManager;
import com.lanrerel.db.DBClassStore;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Placeholder;
import com.lanrerel.util.ValueRetriever;
import com.lanrerel.util.ValueSetter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;

/**
 * Text-field (non-editable) to select a category within a hierarchy of
 * categories.
 */
public class JCategoryField extends JPanel implements ValueSetter<Category<?>>,ValueRetriever<Category<?>>,EditableComponent {
	private static final long serialVersionUID = 1L;
	/**
	 * Queried on every choose and by getContext, so a retriever can return a different context
	 * each time.
	 */
	private final ValueRetriever<?> contextRetriever;
	/**
	 * Also queried anew on each choose, so changes to the top categories show up the next time the
	 * dialog opens.
	 */
	private ValueRetriever<Collection<Category<?>>> topCategoriesRetriever;
	private String rootTitle, dialogTitle;
	private Category<?> category;
	private Filter<? super Category<?>> filter;
	private final JTextField textField;
	/**
	 * clearButton stays null unless the constructor was asked for it; setEditable checks for that.
	 */
	private final JButton changeButton, clearButton;
	private final JPanel buttons = new JPanel(new SpringLayout());
	private TreeCellRenderer renderer;

	public JCategoryField(Collection<Category<?>> topCategories, Object context) {
		this(topCategories, context, false);
	}

	public JCategoryField(Collection<Category<?>> topCategories, Object context, boolean withClearButton) {
		// Wraps the fixed collection and context in Placeholder retrievers and hands on to the
		// retriever-based constructor.
		this(new Placeholder(topCategories), new Placeholder(context), withClearButton);
	}

	public JCategoryField(List<? extends Category<?>> topCategories, Object context) {
		this(topCategories, context, false);
	}

	public JCategoryField(List<? extends Category<?>> topCategories, Object context, boolean withClearButton) {
		this(new Placeholder(topCategories), new Placeholder(context), withClearButton);
	}

	public JCategoryField(DBClassStore<?> store) {
		// Looks up the CategoryManager that the store's database provides for the store's entry
		// class, and uses the database itself as the context.
		this(store.getDatabase().queryStoreForInterface(store.getEntryClass(), CategoryManager.class), store.getDatabase());
	}

	public JCategoryField(final CategoryManager cmanager, Object context) {
		this(cmanager, new Placeholder(context));
	}

	public JCategoryField(final CategoryManager cmanager, ValueRetriever<?> contextRetriever) {
		this(new ValueRetriever<Collection<Category<?>>>(){
			public Collection<Category<?>> getRelevantValue() throws IOException {
				return (Collection) cmanager.getTopCategories();
			}}, contextRetriever);
		// The check has to follow the this(...) call, which Java requires first; the anonymous
		// retriever only reads cmanager when asked, so construction reaches this line and then
		// throws.
		if( cmanager == null )
			throw new NullPointerException("no CategoryManager given");
	}

	public JCategoryField(ValueRetriever<Collection<Category<?>>> topCategoriesRetriever, ValueRetriever<?> contextRetriever) {
		this(topCategoriesRetriever, contextRetriever, false);
	}

	public JCategoryField(ValueRetriever<Collection<Category<?>>> topCategoriesRetriever, ValueRetriever<?> contextRetriever, boolean withClearButton) {
		this.topCategoriesRetriever = topCategoriesRetriever;
		this.contextRetriever = contextRetriever;

		textField = new JTextField();
		textField.setEditable(false);

		MyAbstractAction changeAction = new MyAbstractAction(new ImageIcon(Settings
				.getResource("com/lanrerel/resource/image/sun/general/Edit16.gif"))) {
			private static final long serialVersionUID = 1L;

			protected void performAction(ActionEvent ev, Component parent) throws Exception {
				if (!JCategoryField.this.isEditable())
					return;
				chooseCategory();
			}
		};
		changeButton = new JButton(changeAction);
		changeButton.setMargin(new Insets(0, 4, 0, 4));
		textField.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent ev) {
				if (ev.getButton() == MouseEvent.BUTTON1 && ev.getClickCount() == 2) {
					// A left double-click runs the same action as the edit button; its
					// performAction returns early when the field is not editable, so a disabled
					// field ignores the click too.
					changeAction.actionPerformed(null);
					return;
				}
			}
		});
		buttons.add(changeButton);

		if (withClearButton) {
			ImageIcon icon = new ImageIcon(Settings
					.getResource("com/lanrerel/resource/image/sun/general/Delete16.gif"));
			MyAbstractAction clearAction = new MyAbstractAction(null, null, icon) {
				private static final long serialVersionUID = 1L;

				protected void performAction(ActionEvent ev, Component parent) throws Exception {
					if (!JCategoryField.this.isEditable())
						return;
					setRelevantValue(null);
				}
			};
			clearButton = new JButton(clearAction);
			clearButton.setMargin(new Insets(0, 4, 0, 4));
			buttons.add(clearButton);
		} else {
			clearButton = null;
		}

		// lay out the buttons in a single row
		Menus.makeCompactSpringGrid(buttons, 1, 0, 2, 0, 2, 0);

		// finally assemble it all together:
		setLayout(new BorderLayout());
		add(textField, BorderLayout.CENTER);
		add(buttons, BorderLayout.EAST);

	}

	public Object getContext() throws IOException {
		return contextRetriever.getRelevantValue();
	}

	public String getRootTitle() {
		return rootTitle;
	}

	public synchronized void setRootTitle(String rootTitle) {
		this.rootTitle = rootTitle;
	}

	public synchronized String getDialogTitle() {
		return dialogTitle;
	}

	public synchronized void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

	public Filter<? super Category<?>> getFilter() {
		return filter;
	}

	public synchronized void setFilter(Filter<? super Category<?>> filter) {
		this.filter = filter;
	}

	public synchronized TreeCellRenderer getRenderer() {
		return renderer;
	}

	public synchronized void setRenderer(TreeCellRenderer renderer) {
		this.renderer = renderer;
	}

	public JTextField getTextField() {
		return textField;
	}

	public JButton getChangeButton() {
		return changeButton;
	}

	protected void chooseCategory() throws IOException {
		// The context is read once and passed to both tree building and selection, so both see the
		// same value.
		Object context = this.contextRetriever.getRelevantValue();
		// make a new tree each time edit is selected
		TreeNode root = CategoryNode.createRootNode(
			topCategoriesRetriever.getRelevantValue(),
			rootTitle,
			context);
		Category<?> c = CategoryNode.selectCategory(root,
			context,
			this.category,
			dialogTitle,
			this,
			filter,
			renderer);
		// A null result from the dialog leaves the current category as it was.
		if (c != null)
			setRelevantValue(c);
	}

	/**
	 * There is no separate flag: editability is read from the edit button, which setEditable
	 * enables or disables together with the clear button.
	 */
	public boolean isEditable() {
		return this.changeButton.isEnabled();
	}
	
	public synchronized void setEditable(boolean flag) {
		this.changeButton.setEnabled(flag);
		if (this.clearButton != null)
			clearButton.setEnabled(flag);
	}

	public Category<?> getRelevantValue() {
		return this.category;
	}

	public synchronized void setRelevantValue(Category<?> value) {
		Category<?> oldValue = this.category;
		this.category = value;
		// Null clears both the text and the tooltip; otherwise the tooltip shows the full path
		// from Category.Adapter.getPathName.
		this.textField.setText(category==null?null:category.toString());
		this.textField.setToolTipText(category==null?null:Category.Adapter.getPathName(category));
		// Listeners such as a Form's propertyChange get the old and new value; Swing skips the
		// event when both are equal and non-null.
		firePropertyChange("value", oldValue, category);
	}
}

/*
 * Extends JComboBox so that one shown entry can stand for a set of values. The model is a
 * DefaultComboBoxModel backed by the data vector, so data.contains sees every insertion and
 * removal made through getModel. selected holds the current set of values. When several values are
 * chosen, the multipleSelect marker is appended and shown, and the action listener drops it and
 * resets selected to the picked entry when the user picks anything else. Optional none and all
 * markers, and named SpecialSelection entries, go to the top of the list. getItems filters every
 * marker and special entry out, and getSelectedObjects maps the shown entry back to values. A
 * double-click or the context menu opens a search-list dialog whose result goes through
 * setSelectedObjects.
 */
package com.lanrerel.util.gui;

import com.lanrerel.util.Enabled;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Sets;
import com.lanrerel.util.ValueRetriever;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;

/**
 * This component is a specialized <code>JComboBox</code> for allowing users to multiple select objects from it.
 * The multiple selection is displayed by showing the entry <tt>[multiple selection]</tt>. An action listener
 * is installed that automatically removes the <tt>[multiple selection]</tt> entry in case the user picks another value
 * from the combo box.
 * A double-click or the context menu opens a dialog to select multiple values. Optional entries for
 * selecting nothing, everything or a predefined special selection can be inserted.
 * In general without the multiple selection entry this combo box acts like the standard <code>JComboBox</code>.
 * <p>
 * NOTE: changing the model of this combo box is not supported.
 */
@SuppressWarnings("unchecked")
public class JMultipleSelectionComboBox extends JComboBox implements Enabled {
	private static final long serialVersionUID = 1595781022276859853L;

    /**
     * A named shortcut entry that stands for a fixed array of values and shows its name in the
     * list.
     */
    private static class SpecialSelection {
        private final String name;
        private final Object[] selection;

        public SpecialSelection(String name, Object... selection) {
            if (name == null) {
                throw new NullPointerException();
            }
            this.name = name;
            this.selection = selection;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
		public int hashCode() {
            return 57 + ((name == null) ? 0 : name.hashCode());
        }

        @Override
		public boolean equals(Object obj) {
            if ((obj == null) || !getClass().equals(obj.getClass())) {
                return false;
            }
            // Equality is by name alone, so a probe built with only a title, as in
            // containsSpecialSelectionOption, matches an inserted entry with the same title.
            return name.equals(obj.toString());
        }
    }

	/**
	 * The marker objects keep Object's identity equality, so only these instances match them;
	 * their labels are fetched from Menus.language() each time they are shown.
	 */
	private final Object multipleSelect = new Object() {
		@Override
		public String toString() {
			return "[" + Menus.language().getString("multiple selection") + "]";
		}
	};
	private final Object noSelect = new Object() {
		@Override
		public String toString() {
			return "[" + Menus.language().getString("none") + "]";
		}
	};
	private final Object allSelect = new Object() {
		@Override
		public String toString() {
			return "[" + Menus.language().getString("all") + "]";
		}
	};
	private final Vector data;
	private final ArrayList selected = new ArrayList(); 
	private String dialogTitle;
	private ListCellRenderer dialogRenderer;
	private boolean allowNoSelection = true;
	
	/**
	 * Field initializers run only after the JComboBox constructor returns, so during that
	 * constructor this reads false and setModel calls made there succeed; afterwards it is true,
	 * and every call to the override throws.
	 */
	private boolean internalHack = true;

	public JMultipleSelectionComboBox(Collection<?> items, Object... initialSelection) {
		this(items.toArray(), initialSelection);
	}
	
	public JMultipleSelectionComboBox(Object[] items, Object... initialSelection) {
		this(Menus.language().getString("selectedItems"), items, initialSelection);
	}
	
	public JMultipleSelectionComboBox(String dialogTitle, Object[] items, Object... initialSelection) {
		// The items are copied into a new Vector, which becomes the model's backing list.
		data = new Vector(Arrays.asList(items));
		// Calls the superclass directly to get past the override, which always throws once
		// construction is done.
		super.setModel(new DefaultComboBoxModel(data));
		this.dialogTitle = dialogTitle;
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent ev) {
				// Only an enabled box reacts, and only to an exact left-button double-click.
				if (!isEnabled()) {
					return;
				}
				if (ev.getButton() != MouseEvent.BUTTON1) {
					return;
				}
				if (ev.getClickCount() != 2) {
					return;
				}
				showDialog();
			}
		});
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent ev) {
				Object s = JMultipleSelectionComboBox.super.getSelectedItem();
				// Any entry other than the multiple marker, including the none, all or special
				// entries, removes that marker and makes selected hold just this entry.
				if (!Misc.same(s, multipleSelect)) {
					setToolTipText("" + s);
					getModel().removeElement(multipleSelect);
					selected.clear();
					selected.add(s);
				}
				else {
					setToolTipText(Sets.toString(selected));
				}
			}
		});
		// A null array selects nothing. An empty one takes whatever entry the model currently
		// shows. One value selects that value. Two or more append the multiple marker at the end
		// of the list and show it.
		if (initialSelection == null) {
			setSelectedItem(null);
		}
		else if (initialSelection.length == 0) {
			selected.add(super.getSelectedItem());
		}
		else if (initialSelection.length == 1) {
			setSelectedItem(initialSelection[0]);
			selected.add(initialSelection[0]);
		}
		else {
			getModel().addElement(multipleSelect);
			selected.addAll(Arrays.asList(initialSelection));
			setSelectedItem(multipleSelect);
		}
		ValueRetriever<JPopupMenu> retriever = new ValueRetriever<JPopupMenu>() {
			@Override
			public JPopupMenu getRelevantValue() throws IOException {
				return createPopupMenu();
			}
		};
		// The menu is built again each time it is requested, so it reflects the options present at
		// that moment; createPopupMenu returns null when the box is disabled.
		Menus.enableMouseContextMenu(this, retriever);
	}
	
	protected JPopupMenu createPopupMenu() {
		if (!isEnabled()) {
			return null;
		}
		JPopupMenu menu = new JPopupMenu();
		Action action = new MyAbstractAction(
				Menus.language().getString("multiple selection"), null, null) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void performAction(final ActionEvent ev, final Component parent) 
			throws Exception {
				showDialog();
			}
		};
		menu.add(action);
		// Menu entries for none and all exist only while those options are in the list, followed
		// by one entry per special selection in list order.
		if (data.contains(noSelect)) {
			action = new MyAbstractAction(Menus.language().getString("none"), null, null) {
				private static final long serialVersionUID = 1L;
	
				@Override
				protected void performAction(final ActionEvent ev, final Component parent)
				throws Exception {
					setSelectedItem(noSelect);
				}
			};
			menu.add(action);
		}
		if (data.contains(allSelect)) {
			action = new MyAbstractAction(Menus.language().getString("all"), null, null) {
				private static final long serialVersionUID = 1L;
	
				@Override
				protected void performAction(final ActionEvent ev, final Component parent)
				throws Exception {
					setSelectedItem(allSelect);
				}
			};
			menu.add(action);
		}
		for (Object o : data) {
			if (!(o instanceof SpecialSelection)) {
				continue;
			}
			final SpecialSelection ss = (SpecialSelection) o;
			action = new MyAbstractAction(ss.toString(), null, null) {
				private static final long serialVersionUID = 1L;
	
				@Override
				protected void performAction(final ActionEvent ev, final Component parent)
				throws Exception {
					setSelectedItem(ss);
				}
			};
			menu.add(action);
		}
		return menu;
	}
	
	public synchronized Object[] getItems() {
		ArrayList items = new ArrayList(getModel().getSize());
		for (int i = 0; i < getModel().getSize(); i++) {
			Object o = getModel().getElementAt(i);
			// Markers and special entries are left out, so callers see only ordinary values, in
			// model order.
			if (Misc.isObjectIn(o, multipleSelect, noSelect, allSelect) || o instanceof SpecialSelection) {
				continue;
			}
			items.add(o);
		}
		return items.toArray();
	}
	
	public synchronized ListCellRenderer getDialogRenderer() {
		return dialogRenderer;
	}
	
	public synchronized void setDialogRenderer(final ListCellRenderer dialogRenderer) {
		this.dialogRenderer = dialogRenderer;
	}
	
	public synchronized boolean isAllowNoSelection() {
		return allowNoSelection;
	}
	
	public synchronized void setAllowNoSelection(final boolean allowNoSelection) {
		this.allowNoSelection = allowNoSelection;
	}

	protected void showDialog() {
		// The dialog lists only ordinary values and starts from the current selection; it uses the
		// dialog renderer if one is set and the box's own renderer otherwise.
		Object[] selection = JSearchList.showMultipleSelectDialog(this, 
				dialogTitle, getItems(), dialogRenderer == null ? getRenderer() : dialogRenderer, 
				getSelectedObjects());
		// A null result means the dialog was dismissed, so the selection stays as it is.
		if (selection == null) {
			return;
		}
		// An empty result is rejected only when no-selection is disallowed and no none option
		// exists; the dialog then reopens until the user chooses something or dismisses it.
		if (!allowNoSelection && selection.length == 0 && !data.contains(noSelect)) {
			showDialog();
		}
		else {
			setSelectedObjects(selection);
		}
	}
	
	/**
	 * Adding the option again has no effect. The option goes to index 0, so whichever option is
	 * inserted last appears at the top.
	 */
	public synchronized JMultipleSelectionComboBox insertNoSelectOption() {
		if (data.contains(noSelect)) {
			return this;
		}
		getModel().insertElementAt(noSelect, 0);
		return this;
	}

	public synchronized JMultipleSelectionComboBox insertAllSelectOption() {
		if (data.contains(allSelect)) {
			return this;
		}
		getModel().insertElementAt(allSelect, 0);
		return this;
	}
	
	public Object[] getContainedElements(Object... objects) {
		// The matches are collected in a HashSet, so duplicates collapse and the argument order is
		// not kept; a null argument gives an empty array.
		HashSet set = new HashSet();
		if (objects == null) {
			return new Object[0];
		}
		Object[] items = getItems();
		for (Object object : objects) {
			if (Misc.isObjectIn(object, items)) {
				set.add(object);
			}
		}
		return set.toArray();
	}
	
	public synchronized JMultipleSelectionComboBox insertSpecialSelectionOption(
			String title, Object... selection) throws IllegalArgumentException {
		// Every value must already be an ordinary item, otherwise nothing is inserted and
		// IllegalArgumentException is thrown; an empty selection passes this check.
		Object[] items = getItems();
		for (Object s : selection) {
			if (!Misc.isObjectIn(s, items)) {
				throw new IllegalArgumentException("not a contained element: " + s);
			}
		}
		getModel().insertElementAt(new SpecialSelection(title, selection), 0);
		return this;
	}
	
	public synchronized boolean containsSpecialSelectionOption(String title) {
		// The probe carries only the title, which is enough because SpecialSelection equality
		// compares names.
		return data.contains(new SpecialSelection(title));
	}
	
	public synchronized boolean removeSpecialSelectionOption(String title) {
		final SpecialSelection ss = new SpecialSelection(title);
		if (!data.contains(ss)) {
			return false;
		}
		getModel().removeElement(ss);
		return true;
	}	
	
	public synchronized boolean removeNoSelectOption() {
		if (!data.contains(noSelect)) {
			return false;
		}
		getModel().removeElement(noSelect);
		return true;
	}
	
	public synchronized boolean removeAllSelectOption() {
		if (!data.contains(allSelect)) {
			return false;
		}
		getModel().removeElement(allSelect);
		return true;
	}
    
	public boolean containsNoSelect() {
		return data.contains(noSelect);
	}

	public boolean containsAllSelect() {
		return data.contains(allSelect);
	}

	public synchronized String getDialogTitle() {
		return dialogTitle;
	}
	
	public synchronized void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}
	
	public synchronized void setSelectedObjects(Object... selection) {
		// The order of checks decides what is shown. Nothing chosen with a none option shows none.
		// A count equal to the number of ordinary items with an all option shows all. Otherwise 0
		// values select nothing, 1 value selects it, and more append the multiple marker if it is
		// absent and show it. For example, with items a, b, c and an all option, {a, b} shows
		// [multiple selection] and {a, b, c} shows [all]. Each path except the last removes the
		// multiple marker, so it is in the list only while a multi-value selection is shown.
		selection = selection == null ? new Object[0] : selection;
		selected.clear();
		selected.addAll(Arrays.asList(selection));
		boolean containsMultiple = data.contains(multipleSelect);
		if (selected.size() == 0 && data.contains(noSelect)) {
			setSelectedItem(noSelect);
			if (containsMultiple) {
				getModel().removeElement(multipleSelect);
			}
			return;
		}
		if (selected.size() == getItems().length && data.contains(allSelect)) {
			setSelectedItem(allSelect);
			if (containsMultiple) {
				getModel().removeElement(multipleSelect);
			}
			return;
		}
		switch (selection.length) {
		case 0:
			setSelectedItem(null);
			if (containsMultiple) {
				getModel().removeElement(multipleSelect);
			}
			break;
		case 1:
			setSelectedItem(selection[0]);
			if (containsMultiple) {
				getModel().removeElement(multipleSelect);
			}
			break;
		default:
			if (!containsMultiple) {
				getModel().addElement(multipleSelect);
			}
			setSelectedItem(multipleSelect);
		}
	}
	
	@Override
	public Object[] getSelectedObjects() {
		final Object sel = super.getSelectedItem();
		if (sel instanceof SpecialSelection) {
			return ((SpecialSelection) sel).selection;
		}
		if (sel != null && sel.equals(multipleSelect)) {
			return selected.toArray();
		}
		if (sel != null && sel.equals(noSelect)) {
			return new Object[0];
		}
		if (sel != null && sel.equals(allSelect)) {
			ArrayList values = new ArrayList();
			// data is the model's backing vector, so its monitor is held while it is walked.
			synchronized(data) {
				for (Object v : data) {
					if (Misc.isObjectIn(v, noSelect, allSelect, multipleSelect) 
					|| v instanceof SpecialSelection) {
						continue;
					}
					values.add(v);
				}
			}
			return values.toArray();
		}
		// An empty selection returns {null} when null is itself one of the items, so a chosen null
		// value isn't reported as nothing.
		if(sel == null && Misc.isObjectIn(null, getItems())) {
			return new Object[] { null };
		}
		return super.getSelectedObjects();
	}
	
	@Deprecated
	@Override
	public Object getSelectedItem() {
		// Returns the shown entry, which may be a marker rather than a real value;
		// getSelectedObjects gives the values.
		return super.getSelectedItem();
	}
	
	@Override
	public void setModel(ComboBoxModel aModel) {
		if (!internalHack) {
			super.setModel(aModel);
		}
		else {
			throw new UnsupportedOperationException(
					"Changing the model in this specialized combo box is not supported.");
		}
	}
	
	@Override
	public void setEditable(boolean flag) {
		// Only switching editing on is refused; false is ignored and not passed to JComboBox.
		if (flag) {
			throw new UnsupportedOperationException(
					"this specialized combo box doesn't allow editing on the content");
		}
	}
	
	@Override
	public DefaultComboBoxModel getModel() {
		return (DefaultComboBoxModel) super.getModel();
	}
	
	public synchronized void setModelData(Object... listData) {
		// Keeps the values selected before the rebuild, then keeps only those still in listData
		// and reselects them. For example, previous {a, b} with new data {b, c} leaves b selected.
		// removeAllElements also clears the markers and special entries, since they live in the
		// same backing vector.
		Object[] previous = getSelectedObjects();
		getModel().removeAllElements();
		selected.clear();
		// Filled here so that selected keeps the previous values if listData is null and the
		// method returns with an empty list.
		selected.addAll(Arrays.asList(previous));
		if (listData == null) {
			return;
		}
		for (Object item : listData) {
			getModel().addElement(item);
		}
		// Refilled after the additions, so its contents don't depend on any selection changes
		// those additions cause.
		selected.clear();
		selected.addAll(Arrays.asList(previous));
		for (Object s : previous) {
			if (!Misc.isObjectIn(s, listData)) {
				selected.remove(s);
			}
		}
		setSelectedObjects(selected.toArray());
	}
}

package com.lanrerel.util.gui;

import com.lanrerel.Settings;
import com.lanrerel.util.ListRetriever;
import com.lanrerel.util.Misc;
import com.lanrerel.util.PatternExtractor;
import com.lanrerel.util.Strings;
import com.lanrerel.util.UniversalComparator;
import com.lanrerel.util.ValueRetriever;
import com.lanrerel.util.table.FormattedCellRenderer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Small component with a text field and a list. The list can be
 * filtered with the text field.
 * 
 */
public class JSearchList extends JComponent implements
	ValueRetriever<Object>, ListRetriever<Object> {
    private static final long serialVersionUID = -2408237037027881695L;
    Object[] elements;
    DefaultListModel model;
    JList list;
    JTextField searchField;
    String last;
    boolean multiWordSearchOption = false;
    boolean immediateSearch = false;
    
    /**
     * Passing false lets updateList skip document events that leave the text equal to the last
     * filtered text.
     */
    DocumentListener dl = new DocumentAdapter() {
	@Override
	public void documentUpdated(DocumentEvent ev) {
	    updateList(false);
	}
    };
    
    public JSearchList() {
	this(new Object[] {});
    }

    public JSearchList(Collection<?> list) {
	this(list.toArray());
    }

    public JSearchList(Object... elements) {
	this.elements = elements;
	model = new DefaultListModel();
	for (Object obj : elements)
	    model.addElement(obj);

	list = new JList(model);

	searchField = new JTextField();
	Menus.enableCopyPasteMenu(searchField);
	// Seeding last with the current text makes the first unforced update with unchanged text a
	// no-op.
	last = searchField.getText();

	// Enter in the field and the filter button both force a refilter even when the text did not
	// change. With immediate search on, the list is already filtered while typing, so Enter moves
	// focus to the list here instead.
	ActionListener actionListener = new ActionListener() {
	    public void actionPerformed(ActionEvent ev) {
		updateList(true);
		if (immediateSearch)
		    list.requestFocusInWindow();
	    }
	};

	JButton button = new JButton(new ImageIcon(Settings
		.getResource("com/lanrerel/resource/image/filter16.gif")));
	// Not focusable, so clicking the button leaves focus in the search field.
	button.setFocusable(false);
	button.addActionListener(actionListener);
	searchField.addActionListener(actionListener);

	JPanel panel = new JPanel(new BorderLayout());
	panel.add(searchField, BorderLayout.CENTER);
	panel.add(button, BorderLayout.EAST);

	setLayout(new BorderLayout());
	add(panel, BorderLayout.NORTH);
	add(new JScrollPane(list), BorderLayout.CENTER);

	setPreferredSize(new Dimension(350, 250));

	getJList().addMouseListener(new MouseAdapter() {
	    public void mouseClicked(MouseEvent ev) {
		if (ev.getButton() == MouseEvent.BUTTON1 && ev.getClickCount() == 2) {
		    // The old value is null, so Component.firePropertyChange always delivers the event,
		    // even when the same item is submitted twice.
		    firePropertyChange("key_to_submit_value", null,
			    getSelectedItem());
		}
	    }
	});

	getJList().getSelectionModel().addListSelectionListener(
		new ListSelectionListener() {
		    public void valueChanged(ListSelectionEvent ev) {
			// Adjusting events are skipped, so listeners get one "value" event per completed
			// selection change.
			if (ev.getValueIsAdjusting())
			    return;

			firePropertyChange("value", null, getSelectedItem());
		    }

		});
    }

    @Override
    public boolean requestFocusInWindow() {
	return searchField.requestFocusInWindow();
    }

    /**
     * Reorders elements by the text the current renderer shows rather than by the objects
     * themselves, then rebuilds the model through setElements, which replaces the list model and
     * so drops the current selection.
     */
    public synchronized void sortByRenderer() {
	final ListCellRenderer renderer = list.getCellRenderer();
	final UniversalComparator uc = UniversalComparator.getDefaultInstance();
	Comparator<Object> c = new Comparator<Object>() {
	    public int compare(Object o1, Object o2) {
		// Only a JLabel's text is used; any other renderer component falls back to comparing the
		// element object itself with UniversalComparator.
		Object c1 = renderer.getListCellRendererComponent(list, o1, 0,
			true, true);
		Object t1 = c1 instanceof JLabel ? ((JLabel) c1).getText()
			: o1;
		Object c2 = renderer.getListCellRendererComponent(list, o2, 0,
			true, true);
		Object t2 = c2 instanceof JLabel ? ((JLabel) c2).getText()
			: o2;
		return uc.compare(t1, t2);
	    }
	};

	setElements(elements, c);
    }

    public boolean isImmediateSearch() {
        return immediateSearch;
    }

    public synchronized void setImmediateSearch(boolean immediateSearch) {
	if (immediateSearch)
	    searchField.getDocument().addDocumentListener(dl);
	else
	    searchField.getDocument().removeDocumentListener(dl);
        this.immediateSearch = immediateSearch;
    }

    public boolean isMultiWordSearchOption() {
        return multiWordSearchOption;
    }

    public synchronized void setMultiWordSearchOption(
	    boolean multiWordSearchOption) {
        this.multiWordSearchOption = multiWordSearchOption;
    }

    /**
     * Overridable filter rule. An empty search field accepts every element, null included;
     * otherwise null never matches. Matching is against the text the renderer displays when its
     * component is a JLabel, else against toString().
     */
    protected boolean acceptListEntry(Object element, String searchText) {
	if (searchField.getText().length() < 1)
	    return true;

	if (element == null)
	    return false;

	String text = element.toString();

	ListCellRenderer renderer = list.getCellRenderer();
	if (renderer != null) {
	    Component c = renderer.getListCellRendererComponent(list, element,
		    0, true, true);
	    if (c instanceof JLabel)
		text = ((JLabel) c).getText();
	}

	// Single-word mode matches the whole search text, spaces included, as one case-insensitive
	// substring.
	if (!multiWordSearchOption) {
	    return text.toLowerCase().indexOf(searchText.toLowerCase()) >= 0;
	}

	//Multi-word search
	StringTokenizer st = new StringTokenizer(searchText, " ");
	while (st.hasMoreTokens()) {
	    String pattern = st.nextToken().toLowerCase();
	    if (pattern == null || pattern.length() < 1)
		continue;

	    if (text.toLowerCase().indexOf(pattern) < 0)
		return false;
	}

	return true;
    }

    /**
     * With forceUpdate false, nothing happens while the field text still equals the last filtered
     * text.
     */
    private void updateList(boolean forceUpdate) {
	if (!forceUpdate && Strings.same(last, searchField.getText()))
	    return; // Nothing to update

	// The selection is read before the model is replaced, because setModel clears it. Items still
	// present after filtering are then reselected.
	Object[] selection = list.getSelectedValues();
	model = new DefaultListModel();
	String p = searchField.getText();
	last = p;

	for (Object element : elements) {
	    if (acceptListEntry(element, p)) {
		model.addElement(element);
	    }
	}

	list.setModel(model);
	// An empty result leaves the list with no selection and focus where it was.
	if (model.size() > 0) {
	    if (selection != null && selection.length > 0){
		setSelectedItems(selection);
	    }

	    // When none of the previous items survived the filter, the first row is selected so there
	    // is always a current value.
	    if (list.getSelectedIndex() == -1)
		list.setSelectedIndex(0);

	    // Focus moves to the list only when filtering is not live, so typing in the field is not
	    // interrupted.
	    if (!immediateSearch) {
		list.requestFocusInWindow();
	    }
	}
    }

    public void setDefaultToolTipRenderer() {
	list.setCellRenderer(new DefaultListCellRenderer() {
	    private static final long serialVersionUID = 0L;

	    @Override
	    public Component getListCellRendererComponent(JList list,
		    Object value, int index, boolean isSelected,
		    boolean hasFocus) {
		JLabel c = (JLabel) super.getListCellRendererComponent(list,
			value, index, isSelected, hasFocus);
		// The tooltip repeats the value's toString(), which shows the full text when the cell is
		// too narrow. A null value gets an empty tooltip.
		c.setToolTipText(value == null ? "" : value.toString());
		return c;
	    }
	});
    }

    public void setRenderer(ListCellRenderer renderer) {
	list.setCellRenderer(renderer);
    }

    public void setRenderer(PatternExtractor<Object, String> pe) {
	list.setCellRenderer(new FormattedCellRenderer(FormattedCellRenderer
		.toFormat(pe)));
    }

    public synchronized void setSearchText(String txt) {
	searchField.setText(txt);
	updateList(true);
    }

    public void setElements(Collection<?> newElements) {
	setElements(newElements.toArray());
    }

    public <T> void setElements(Collection<T> newElements,
	    Comparator<? super T> c) {
	setElements(newElements.toArray(), (Comparator<Object>) c);
    }

    public void setElements(Object[] newElements) {
	setElements(newElements, null);
    }

    public synchronized void setElements(Object[] newElements,
	    Comparator<Object> comparator) {
	elements = newElements;
	if (comparator != null) {
	    // Arrays.sort works in place, so the array passed in is itself reordered and kept as
	    // elements.
	    Arrays.sort(elements, comparator);
	}

	model = new DefaultListModel();
	String p = searchField.getText();
	last = p;
	// A null or empty search text shows every element.
	boolean all = p == null || p.length() < 1;
	if (!all && p != null) {
	    p = p.toLowerCase();
	}

	for (Object obj : elements) {
	    // This initial filter treats the lower-cased search text as one substring of toString().
	    // It does not use acceptListEntry.
	    if (all || obj.toString().toLowerCase().indexOf(p) >= 0) {
		model.addElement(obj);
	    }
	}

	list.setModel(model);
    }

    public synchronized boolean contains(Object element) {
	for (Object obj : elements) {
	    if (obj.equals(element))
		return true;
	}
	return false;
    }

    public Object[] getElements() {
	return elements;
    }

    public JTextField getSearchField() {
	return searchField;
    }

    public JList getJList() {
	return list;
    }

    public String getSearchText() {
	return searchField.getText();
    }

    public Object getRelevantValue() {
	return getSelectedItem();
    }

    public Object getSelectedItem() {
	return list.getSelectedValue();
    }

    public void setSelectedItem(Object obj) {
	list.setSelectedValue(obj, true);
    }

    public List<Object> getRelevantList() {
	return Arrays.asList(getSelectedItems());
    }

    public String getRelevantListDescription() {
	return Menus.language().getString("selectedItems");
    }

    public Object[] getSelectedItems() {
	return list.getSelectedValues();
    }

    public void selectAll() {
	// setSelectedItems only looks at the currently filtered model, so this selects just the
	// visible elements.
	setSelectedItems(getElements());
    }

    /**
     * Only items present in the current list model get selected; the rest are ignored. An empty
     * argument clears the selection.
     */
    public synchronized void setSelectedItems(Object... items) {
	Vector<Integer> v = new Vector<Integer>();
	ListModel model = list.getModel();
	for (int i = 0; i < model.getSize(); i++)
	    if (Misc.isObjectIn(model.getElementAt(i), items))
		v.add(i);

	int[] indices = new int[v.size()];
	for (int i = 0; i < indices.length; i++)
	    indices[i] = v.get(i);

	list.setSelectedIndices(indices);
    }

    /**
     * Shows a dialog with a list of searchable elements for the user to select
     * an element.
     * 
     * @param parent
     *            the parent component
     * @param title
     *            the title
     * @param elements
     *            the elements
     * @return selected element
     */
    public static <T> T showSelectDialog(Component parent, String title,
	    Collection<T> elements) {
	return (T) showSelectDialog(parent, title, elements.toArray());
    }

    /**
     * Shows a dialog with a list of searchable elements for the
     * user to select an element.
     * 
     * @param parent
     *            the parent component
     * @param title
     *            the title
     * @param elements
     *            the elements
     * @param currentSelected
     *            the currently selected element
     * @return selected element
     */
    public static <T> T showSelectDialog(Component parent, String title,
	    Collection<T> elements, Object currentSelected) {
	return (T) showSelectDialog(parent, title, elements.toArray(),
		currentSelected);
    }

    /**
     * Shows a dialog with a list of searchable elements for the user to select
     * an element.
     * 
     * @param parent
     *            the parent component
     * @param title
     *            the title
     * @param elements
     *            the elements
     * @return selected element
     */
    public static Object showSelectDialog(Component parent, String title,
	    Object[] elements) {
	return showSelectDialog(parent, title, elements, null);
    }

    /**
     * Shows a dialog with a list of searchable elements for the user to select an
     * element.
     * 
     * @param parent
     *            the parent component
     * @param title
     *            the title
     * @param elements
     *            the elements
     * @param currentSelected
     *            the currently selected element
     * @return selected element
     */
    public static Object showSelectDialog(Component parent, String title,
	    Object[] elements, Object currentSelected) {
	return showSelectDialog(parent, title, false, false, elements,
		currentSelected);
    }

    /**
     * Shows a select dialog and returns the selected element.
     * 
     * @param parent
     *            the parent
     * @param title
     *            the title of the dialog
     * @param immediateSearch
     *            if true the list is filtered while typing
     * @param multiWordSearchOption
     *            if true this option allows to enter multiple words and all
     *            words appear in a list element to show that list element
     * @param elements
     *            the elements
     * @param currentSelected
     *            the selected element
     * @return the element
     */
    public static Object showSelectDialog(Component parent, String title,
	    boolean immediateSearch, boolean multiWordSearchOption,
	    Object[] elements, Object currentSelected) {
	return showSelectDialog(parent, title, immediateSearch,
		multiWordSearchOption, elements, currentSelected, null);
    }

    /**
     * Shows a select dialog and returns the selected element.
     * 
     * @param parent
     *            the parent
     * @param title
     *            the title of the dialog
     * @param immediateSearch
     *            if true the list is filtered while typing
     * @param multiWordSearchOption
     *            if true this option allows to enter multiple words and all
     *            words appear in a list element to show that list element
     * @param elements
     *            the elements
     * @param currentSelected
     *            the selected element
     * @param renderer
     *            the list cell renderer
     * @return the element
     */
    public static Object showSelectDialog(Component parent, String title,
	    boolean immediateSearch, boolean multiWordSearchOption,
	    Object[] elements, Object currentSelected, ListCellRenderer renderer) {
	return showSelectDialog(parent, title, immediateSearch,
		multiWordSearchOption, elements, currentSelected, renderer,
		null);
    }

    /**
     * Shows a select dialog and returns the selected element.
     * 
     * @param parent
     *            the parent
     * @param title
     *            the title of the dialog
     * @param immediateSearch
     *            if true the list is filtered while typing
     * @param multiWordSearchOption
     *            if true this option allows to enter multiple words and all
     *            words appear in a list element to show that list element
     * @param elements
     *            the elements
     * @param currentSelected
     *            the selected element
     * @param renderer
     *            the list cell renderer
     * @param dim
     *            the preferred dimension
     * @return the element
     */
    public static Object showSelectDialog(Component parent, String title,
	    boolean immediateSearch, boolean multiWordSearchOption,
	    Object[] elements, Object currentSelected, ListCellRenderer renderer,
	    Dimension dim) {
	return showSelectDialog(parent, title, immediateSearch,
		multiWordSearchOption, elements, currentSelected, true,
		renderer, dim);
    }

    /**
     * Shows a select dialog and returns the selected element.
     * 
     * @param parent
     *            the parent
     * @param title
     *            the title of the dialog
     * @param immediateSearch
     *            if true the list is filtered while typing
     * @param multiWordSearchOption
     *            if true this option allows to enter multiple words and all
     *            words appear in a list element to show that list element
     * @param elements
     *            the elements
     * @param currentSelected
     *            the selected element
     * @param sortByRendererIfApplicable
     *            if true the rendered elements will be sorted by the renderer
     * @param renderer
     *            the list cell renderer
     * @param dim
     *            the preferred dimension
     * @return the element
     */
    public static Object showSelectDialog(Component parent, String title,
	    boolean immediateSearch, boolean multiWordSearchOption,
	    Object[] elements, Object currentSelected,
	    boolean sortByRendererIfApplicable, ListCellRenderer renderer,
	    Dimension dim) {
	final JSearchList sl = new JSearchList(elements);
        sl.setImmediateSearch(immediateSearch);
        sl.setMultiWordSearchOption(multiWordSearchOption);
	sl.getJList().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

	if (renderer != null) {
	    sl.getJList().setCellRenderer(renderer);
	    if (sortByRendererIfApplicable)
		sl.sortByRenderer();
	}
	// After any renderer sort, which replaces the model and clears the selection.
	sl.getJList().setSelectedValue(currentSelected, true);

	if (dim != null) {
	    sl.setPreferredSize(dim);
	}

	// Focus can only be requested once the component sits in a displayed window, so the field
	// takes focus when the dialog adds it.
	sl.addAncestorListener(new AncestorAdapter() {
	    public void ancestorAdded(AncestorEvent ev) {
		sl.searchField.requestFocusInWindow();
	    }
	});

	return FormHelper.showSelectDialog(parent, title, sl, sl, true);
    }
    
    public static Object[] showMultipleSelectDialog(Component parent,
	    String title, Object[] elements, Object... currentSelection) {
	return showMultipleSelectDialog(parent, title, elements, null,
		currentSelection);
    }

    public static Object[] showMultipleSelectDialog(Component parent,
	    String title, Object[] elements, ListCellRenderer renderer,
	    Object... currentSelection) {
	return showMultipleSelectDialog(parent, title, elements, true,
		renderer, currentSelection);
    }

    public static Object[] showMultipleSelectDialog(Component parent,
	    String title, Object[] elements,
	    boolean sortByRendererIfApplicable, ListCellRenderer renderer,
	    Object... currentSelection) {
	final JSearchList sl = new JSearchList(elements);
	// Several items may be chosen, and the whole selection is returned.
	sl.getJList().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

	JPanel panel = new JPanel(new BorderLayout());
	panel.add(sl);

	final JOptionPane pane = new JOptionPane(panel,
		JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
	final JDialog dialog = pane.createDialog(parent, title);

	sl.addAncestorListener(new AncestorAdapter() {
	    public void ancestorAdded(AncestorEvent ev) {
		sl.searchField.requestFocusInWindow();
	    }
	});

	// A double click with any mouse button confirms as OK and closes the dialog.
	sl.getJList().addMouseListener(new MouseAdapter() {
	    @Override
	    public void mouseClicked(MouseEvent ev) {
		if (ev.getClickCount() == 2) {
		    pane.setValue(JOptionPane.OK_OPTION);
		    dialog.dispose();
		}
	    }
	});

	if (renderer != null) {
	    sl.getJList().setCellRenderer(renderer);
	    if (sortByRendererIfApplicable)
		sl.sortByRenderer();
	}

	// Applied after any renderer sort, because sorting replaces the model and would clear an
	// earlier selection.
	sl.setSelectedItems(currentSelection);

	dialog.setResizable(true);
	// The JOptionPane dialog is modal, so this blocks until it is closed.
	dialog.setVisible(true);

	Object value = pane.getValue();
	// Closing the window leaves the pane value null, which is treated like cancel.
	if (value == null)
	    return null;

	int option = ((Integer) value).intValue();
	dialog.dispose();

	if (option == JOptionPane.OK_OPTION) {
	    return sl.getSelectedItems();
	} else
	    return null;
    }

    /**
     * Makes a non-editable combo box searchable: a double click on the combo
     * box opens a search dialog, and the element chosen there becomes the
     * combo box's selected item.
     * 
     * @param combo
     *            the non-editable combo box to make searchable
     * @param dialogTitle
     *            the title for the search pop-up dialog
     */
    public static void makeSearchable(final JComboBox combo, final String dialogTitle) {
	// A sorted snapshot of the combo items is taken now. The combo model keeps its order, and
	// items added later do not appear in the dialog.
	int size = combo.getModel().getSize();
	final Object[] array = new Object[size];
	for (int i = 0; i < size; i++)
	    array[i] = combo.getModel().getElementAt(i);
	Arrays.sort(array, UniversalComparator.getDefaultInstance());
	
	final AbstractAction dialogAction = new AbstractAction() {
	    private static final long serialVersionUID = 1L;
	    public void actionPerformed(ActionEvent ev) {
		// A disabled combo ignores the double click.
		if (!combo.isEnabled())
		    return;

		Object selected = showSelectDialog(combo, dialogTitle, true,
			false, array, combo.getSelectedItem());
		// A null result leaves the combo selection unchanged.
		if (selected == null)
		    return;

		combo.setSelectedItem(selected);
	    }
	};

	combo.addMouseListener(new MouseAdapter() {
	    @Override
	    public void mouseClicked(MouseEvent ev) {
		if (ev.getClickCount() != 2)
		    return;

		// The action never reads its event, so null is passed.
		dialogAction.actionPerformed(null);
	    }
	});
    }

    /**
     * Creates a multiple select combo box.
     * 
     * @param dialogTitle
     *            the title
     * @param items
     *            the items to select from
     * @param initialSelection
     *            the initial selection
     * @return the combo box
     * @deprecated use direct reference to JMultipleSelectionComboBox
     */
    @Deprecated
    public static JComboBox makeMultipleSelectComboBox(String dialogTitle,
	    Object[] items, Object... initialSelection) {
	return new JMultipleSelectionComboBox(dialogTitle, items,
		initialSelection);
    }
}

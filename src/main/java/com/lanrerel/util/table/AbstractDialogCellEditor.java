package com.lanrerel.util.table;

import com.lanrerel.util.ValueRetriever;
import com.lanrerel.util.ValueSetter;
import com.lanrerel.util.gui.AncestorAdapter;
import com.lanrerel.util.gui.Menus;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;

/**
 * This cell editor uses a specified component to retrieve the edited values
 * from.
 * The component is displayed in a dialog.
 *
 *
 */
public abstract class AbstractDialogCellEditor<T>
        extends DefaultCellEditor implements ValueRetriever<T>,
        ValueSetter<T> {

    private static final long serialVersionUID = 0L;
    protected String dialogTitle;
    protected JComponent dialogComponent;

    /*
    * Additional information about the cell for which this editor is used
    */
    protected String columnName;
    protected JTree tree;
    protected JTable table;
    protected int column;
    protected int row;
    protected boolean isSelected;
    protected boolean expanded;
    protected boolean leaf;
    private boolean resizable;

    /**
     * Creates an abstract dialog cell editor using the specified dialog
     * component.
     *
     * @param dialogComponent the dialog component
     */
    public AbstractDialogCellEditor(JComponent dialogComponent) {
        this(dialogComponent, null);
    }

    /**
     * Creates an abstract dialog cell editor using the specified dialog
     * component.
     *
     * @param dialogComponent the dialog component
     * @param dialogTitle the dialog title
     */
    public AbstractDialogCellEditor(JComponent dialogComponent,
            String dialogTitle) {
        this(dialogComponent, dialogTitle, false);
    }

    /**
     * Creates an abstract dialog cell editor using the specified dialog
     * component.
     *
     * @param dialogComponent the dialog component
     * @param dialogTitle the dialog title
     * @param resizable whether the dialog is resizable
     */
    public AbstractDialogCellEditor(JComponent dialogComponent,
            String dialogTitle,
            boolean resizable) {
        // The text field only shows the value as read-only text. The actual editing happens in the
        // dialog.
        super(new JTextField());
        ((JTextField) this.editorComponent).setEditable(false);
        this.dialogComponent = dialogComponent;
        this.dialogTitle = dialogTitle;
        this.resizable = resizable;
        if (dialogComponent != null) {
            // Whenever the component is placed into a showing window, such as the dialog, it
            // requests keyboard focus.
            dialogComponent.addAncestorListener(new AncestorAdapter() {

                @Override
                public void ancestorAdded(AncestorEvent event) {
                    AbstractDialogCellEditor.this.dialogComponent.requestFocusInWindow();
                }
            });
        }
    }

    public boolean isResizable() {
        return this.resizable;
    }

    public synchronized void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    /**
     * Returns the dialog component being used.
     *
     * @return the dialog component being used
     */
    protected JComponent getDialogComponent() {
        return this.dialogComponent;
    }

    /**
     * Shows this cell editor's dialog as an modal dialog
     *
     * @param parent the parent component used to center the dialog on
     *
     * @return the option selected by the user
     */
    protected int showDialog(JComponent parent) {
        // The title falls back from the explicit title, to the column name (set only by table
        // editing), to a localized default.
        String title = (this.dialogTitle == null ? this.columnName
                : this.dialogTitle);
        if (title == null) {
            title = Menus.language().getString("enter value");
        }

        int result = Menus.showConfirmDialog(parent,
                title,
                getDialogComponent(),
                this.resizable,
                JOptionPane.UNDEFINED_CONDITION);
        // OK commits the edit. Any other choice, including closing the dialog, cancels it. The
        // choice is also returned.
        if (result == JOptionPane.OK_OPTION) {
            stopCellEditing();
        } else {
            cancelCellEditing();
        }

        return result;
    }

    @Override
    public Object getCellEditorValue() {
        try {
            return getRelevantValue();
        } catch (IOException ex) {
            // IOException is wrapped because this overridden signature cannot throw checked
            // exceptions.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean isCellEditable(EventObject ev) {
        boolean flag = super.isCellEditable(ev);
        if (!flag) {
            return flag;
        }

        // do not start editing under certain modifiers
        if (ev instanceof KeyEvent) {
            // Key presses with any modifier held, and action keys such as arrows or function keys,
            // do not start editing, so shortcuts and navigation keep working.
            if (((KeyEvent) ev).getModifiers() != 0) {
                return false;
            }

            if (((KeyEvent) ev).isActionKey()) {
                return false;
            }
        }

        return flag;
    }

    protected Component getRelevantComponent(Object value) {
        // initialize dialog value
        try {
            // Unchecked cast. A value of the wrong type fails here or inside setRelevantValue and
            // is rethrown unchecked.
            setRelevantValue((T) value);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        ((JTextField) this.editorComponent).setText(String.valueOf(value));

        // The dialog opens later on the event thread, after the table has installed the returned
        // editor component, which then serves as the dialog's parent. valueChanged runs only after
        // OK.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                if (showDialog(AbstractDialogCellEditor.this.editorComponent) == JOptionPane.OK_OPTION) {
                    valueChanged();
                }
            }
        });

        return this.editorComponent;
    }

    /**
     * Called whenever the value has changed
     */
    protected void valueChanged() {
    }

    @Override
    public Component getTableCellEditorComponent(JTable table,
            Object value,
            boolean isSelected,
            int row,
            int column) {
        this.table = table;
        this.isSelected = isSelected;
        this.row = row;
        this.column = column;
        // The column name is read again for every table edit and serves as the dialog title
        // fallback.
        this.columnName = table.getColumnName(column);

        return getRelevantComponent(value);
    }

    @Override
    public Component getTreeCellEditorComponent(JTree tree,
            Object value,
            boolean isSelected,
            boolean expanded,
            boolean leaf,
            int row) {
        this.tree = tree;
        this.isSelected = isSelected;
        this.expanded = expanded;
        this.leaf = leaf;
        this.row = row;

        return getRelevantComponent(value);
    }
}

package com.lanrerel.util.table;

import com.lanrerel.util.ValueSetter;
import com.lanrerel.util.gui.FormDialog;
import com.lanrerel.util.gui.FormValidator;
import com.lanrerel.util.gui.Menus;

import javax.swing.JComponent;

public class FormDialogCellEditor<T> extends AbstractDialogCellEditor<T> {

    private static final long serialVersionUID = 3207069060983877707L;
    private FormValidator<T> validator;
    private ValueSetter<T> setter;

    /**
     * 
     * @param component
     *            the JComponent to be used as a dialog. Important: the caller
     *            is responsible to make sure that component is of the same type
     *            (i.e. uses the same generic T) as the validator.
     * @param validator
     *            the FormValidator to be used
     * @param setter
     *            the ValueSetter to be used.
     */
    public FormDialogCellEditor(JComponent component,
            FormValidator<T> validator, ValueSetter<T> setter) {
        super(component);
        this.validator = validator;
        this.setter = setter;
    }

    /**
     * The title falls back from dialogTitle, to the column name, to the localized "enter value".
     */
    protected int showDialog(JComponent parent) {
        String title = dialogTitle == null
                ? columnName == null
                        ? Menus.language().getString("enter value")
                        : columnName
                : dialogTitle;
        FormDialog<T> form = new FormDialog<T>(parent, title,
                dialogComponent, validator);
        int result = form.processForm();
        // Only an accepted form stops editing and keeps the value. Every other result cancels the
        // edit.
        if (result == FormDialog.ACCEPTED) {
            stopCellEditing();
        } else {
            cancelCellEditing();
        }
        return result;
    }

    @Override
    public T getRelevantValue() {
        try {
            // Validation runs before commit. Any failure is rethrown unchecked because this
            // override declares no exception.
            validator.validateForm(dialogComponent);
            return validator.commitFormAction(dialogComponent);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void setRelevantValue(T value) throws Exception {
        // The setter fills the dialog component. The caller must keep setter, component and
        // validator on the same T.
        setter.setRelevantValue(value);
    }
}

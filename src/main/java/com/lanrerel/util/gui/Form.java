package com.lanrerel.util.gui;

import java.awt.Container;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JToolBar;

/**
 * A form: a component whose input is validated and committed by a FormValidator through a save
 * action, and which becomes dirty when a watched field changes (propertyChange).
 * 
 * @see FormPanel
 * @see FormInternalFrame
 */
public interface Form extends PropertyChangeListener
{
	public JComponent getFormComponent();

	public FormValidator<?> getFormValidator();

	/** The container holding the form and its buttons. */
	public Container getFormContainer();

	public JToolBar getButtonContainer();

	/** Whether changes have not been saved yet. */
	public boolean isDirty();

	/**
	 * Validates and commits the form.
	 * 
	 * @return the committed value, or null if nothing was committed
	 */
	public Object performSaveAction();

	/**
	 * Closes the form, asking first to save unsaved changes if warnOnClose is set.
	 * 
	 * @return whether the form was closed
	 */
	public boolean closeAction();

	public boolean disposeForm(boolean forceWithoutConfirm);

	public boolean getWarnOnClose();

	public void setWarnOnClose(boolean flag);

	public void addListener(FormListener l);

	public boolean removeListener(FormListener l);

	public FormListener[] getFormListeners();
}

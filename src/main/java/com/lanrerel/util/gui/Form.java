package com.lanrerel.util.gui;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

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

	public FormListener[] getFormListeners();
}

package com.lanrerel.util.gui;

import java.awt.Component;
import java.io.IOException;

/**
 * Interface for encapsulating the form-validation and form-commit action.<br>
 * This interface is used by the FormInternalFrame and FormPanel
 * implementations.
 * 
 * @see FormInternalFrame
 * @see FormPanel
 * @see FormValidationWarning
 */
public interface FormValidator<T> {

	/**
	 * validate the input of the form and throw a FormValidationWarning exception
	 * to notify the user about the validation error.
	 */
	abstract public void validateForm(Component form) throws FormValidationWarning, IOException,
			IllegalArgumentException;

	/**
	 * commit the form to a storage and performs an action with the
	 * result/committed value.
	 * 
	 * @return the committed value or null if nothing has been committed
	 */
	abstract public T commitFormAction(Component form) throws IllegalArgumentException, Exception;

}

package com.lanrerel.util.gui;

import java.awt.Container;

/**
 * Interface for FormListeners responsible for listening to Forms, i.e. GUI
 * Components that provide a mechanism for "committing"/saving the data to an
 * arbitrary container or causing an action. Form validation and warning dialogs
 * is done by the Form interface/implementations.
 * 
 * @see Form
 */
public interface FormListener {

	/**
	 * Will be called by the Form after it has been disposed.
	 */
	abstract public void formDisposed(Container componentContainer);

	/**
	 * Will be called by the Form after its values have been committed
	 * successfully. The value parameter represents the committed object.
	 */
	abstract public void formSaved(Container componentContainer, Object value);

	/**
	 * Will be called by the Form after an exception (other than a validation
	 * warning) has been thrown during validating or committing.
	 */
	abstract public void formException(Container componentContainer, Exception ex);

	/**
	 * Adapter-class (no-op implementation) for the FormListener interface.
	 */
	abstract class Adapter implements FormListener {

		/**
		 * does nothing.
		 */
		public void formDisposed(Container componentContainer) {
		}

		/**
		 * does nothing.
		 */
		public void formSaved(Container componentContainer, Object value) {
		}

		/**
		 * does nothing.
		 */
		public void formException(Container componentContainer, Exception ex) {
		}
	}
}

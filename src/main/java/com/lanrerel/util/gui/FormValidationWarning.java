package com.lanrerel.util.gui;

import com.lanrerel.util.WarningOnly;

import java.awt.Component;

/**
 * A warning thrown by the Form class if the form (GUI component) given to the
 * constructor did not pass the form validation. Usually, the message of the
 * exception is displayed to the user and the associated subcomponent (if not
 * null) that caused the exception becomes visible to bring it into focus.
 * 
 * @see FormValidator
 */
public class FormValidationWarning extends Exception implements WarningOnly {
	private static final long serialVersionUID = -7613935262065573984L;
	Component form;
	Component errorComponent;
	
	public FormValidationWarning(Throwable cause) {
		super(cause);
	}

	/**
	 * construct a new instance with the message/description, top-level-form as
	 * well as the component/subcomponent to be brought to front after the
	 * exception is raised (errorComponent that caused the exception).
	 */
	public FormValidationWarning(Component form, String message, Component errorComponent) {
		super(message);
		this.form = form;
		this.errorComponent = errorComponent;
	}

	public Component getForm() {
		return form;
	}

	public Component getErrorComponent() {
		return errorComponent;
	}
}

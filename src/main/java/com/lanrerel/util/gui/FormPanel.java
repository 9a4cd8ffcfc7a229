package com.lanrerel.util.gui;

import com.lanrerel.Settings;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.AncestorEvent;

/**
 * A JPanel that encapsulates a JComponent with buttons for saving. Supports the
 * Form interface. 
 */
public class FormPanel extends JPanel implements Form {
	private static final long serialVersionUID = 0L;
	private JComponent form;
	private FormValidator<?> validator;
	private boolean dirty = false;
	private boolean saveAlwaysEnabled;

	private JToolBar toolbar;
	protected JButton saveButton;
	protected JButton closeButton;
	
	private boolean warnOnClose = false;
	
	private ArrayList<FormListener> listeners = new ArrayList<FormListener>();

	/**
	 * creates a new instance with a default layout of a BorderLayout and default
	 * button-panel in its south area for saving changes.<br>
	 * The save button is always enabled after the creation of this JPanel.<br>
	 * 
	 * @see #performSaveAction()
	 */
	public FormPanel(JComponent form, FormValidator<?> validator) {
		this(form, validator, true);
	}

	/**
	 * creates a new instance with a default layout of a BorderLayout and default
	 * button-panel in its south area for saving changes.
	 * 
	 * @param saveAlwaysEnabled
	 *            if set to true, the save button is always enabled after the
	 *            creation of this JPanel.
	 * @see #performSaveAction()
	 */
	public FormPanel(JComponent form, FormValidator<?> validator, boolean saveAlwaysEnabled) {
		this(form, validator, saveAlwaysEnabled, BorderLayout.SOUTH);
	}

	public FormPanel(JComponent form, FormValidator<?> validator, boolean saveAlwaysEnabled,
			String borderLayoutOptionForButtons) {
		setLayout(new BorderLayout());
		this.form = form;
		this.validator = validator;
		this.saveAlwaysEnabled = saveAlwaysEnabled;
		super.add(form, BorderLayout.CENTER);

		// create toolbar
		this.toolbar = new JToolBar();
		// add save button:
		this.saveButton = new JButton(Menus.language().getString("button_save"),
				new ImageIcon(Settings.getResource("com/lanrerel/resource/image/sun/general/Save16.gif")));
		this.saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				performSaveAction();
			}
		});
		if (!saveAlwaysEnabled)
			saveButton.setEnabled(false);
		toolbar.add(saveButton);

		// add close button
		this.closeButton = new JButton(Menus.language().getString("button_close"),
				new ImageIcon(Settings.getResource("com/lanrerel/resource/image/logout16.png")));
		this.closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				closeAction();
			}
		});
		toolbar.add(closeButton);

		// add toolbar
		super.add(toolbar, borderLayoutOptionForButtons);

		// notify listeners on removal:
		this.addAncestorListener( new AncestorAdapter(){
			public void ancestorRemoved(AncestorEvent event) {
				for (FormListener l : getFormListeners())
					l.formDisposed(FormPanel.this);
			}});
	}

	public JToolBar getButtonContainer() {
		return toolbar;
	}

	public JComponent getFormComponent() {
		return form;
	}

	public FormValidator<?> getFormValidator() {
		return validator;
	}
	
	public boolean isDirty() {
		return dirty;
	}
	
	public synchronized void addListener(FormListener l) {
		this.listeners.add( l );
	}
	
	public synchronized boolean removeListener(FormListener l) {
		return listeners.remove(l);
	}
	
	public synchronized FormListener[] getFormListeners() {
		return listeners.toArray( new FormListener[ listeners.size() ] );
	}

	/**
	 * saves the form if this instance is dirty (or if saving is always
	 * enabled). This action is invoked by pressing the save button.
	 */
	public synchronized Object performSaveAction() {
		if (!saveAlwaysEnabled && !dirty)
			return null;
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			try {
				// First, validate the form:
				validator.validateForm(form);
				Object value = validator.commitFormAction(form);
				if (value == null)
					return null;
				dirty = false;
				if (!saveAlwaysEnabled)
					saveButton.setEnabled(false);
				// notify listeners:
				for (FormListener l : getFormListeners())
					l.formSaved(this, value);
				// return the (committed) value:
				return value;
			} catch (FormValidationWarning ex) {
				if (ex.getErrorComponent() != null)
					Menus.bringToFront(ex.getErrorComponent());
				Menus.showWarning(this, ex);
				return null;
			} catch (Exception ex) { // Other exceptions than validation
										// exceptions are exceptional :-0
				ex.printStackTrace();
				// notify listeners:
				for (FormListener l : getFormListeners())
					l.formException(this, ex);
				Menus.showExceptionDialog(this,ex);
				return null;
			}
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	public boolean getWarnOnClose() {
		return warnOnClose;
	}

	public void setWarnOnClose(boolean flag) {
		warnOnClose = flag;
	}

	/**
	 * if warnOnClose is set and the form is dirty, asks the user whether to
	 * save the changes or not. Unless the user cancels or saving fails, the
	 * form is disposed.
	 */
	public synchronized boolean closeAction() {
		// first check, if the form is dirty and if so, allow the user to save
		// the changes or not:
		if (warnOnClose && dirty) {
			int answer = JOptionPane.showConfirmDialog(this,
					Menus.language().getString("save changes before proceeding?"),
					Menus.language().getString("warning"), JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE);
			if (answer == JOptionPane.YES_OPTION) {
				// save and dispose only if a value has been committed:
				if (performSaveAction() == null)
					return false; // nothing saved
			} else if (answer != JOptionPane.NO_OPTION)
				return false; // user didn't allow to dispose
			// else dispose anyway
		}
		// dispose this form:
		this.dispose();
		// notify listeners:
		for (FormListener l : getFormListeners())
			l.formDisposed(this);
		return true;
	}
	
	/**
	 * disposes the form; unless forced, this is done through closeAction(),
	 * which may allow the user to cancel the dispose or save changes before
	 * that.
	 */
	public boolean disposeForm(boolean forceWithoutConfirm) {
		if (forceWithoutConfirm) {
			// dispose this form withou confirmation:
			this.dispose();
			// notify listeners:
			for (FormListener l : getFormListeners())
				l.formDisposed(this);
			return true;
		} else {
			return closeAction();
		}
	}

	protected void dispose() {
		getParent().remove(this);
	}

	/**
	 * This method listenes to property changes from subcomponents and sets this
	 * component as being dirty if at least one subcomponent changed. Can be used
	 * for TextFields for example.<br>
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// listens to property changes and updates the frame if any change occured
		dirty = true;
		saveButton.setEnabled(true);
	}

	public Container getFormContainer() {
		return this;
	}
}

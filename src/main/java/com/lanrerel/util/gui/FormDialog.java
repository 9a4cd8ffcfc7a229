package com.lanrerel.util.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A modal dialog over a form component: OK validates the form with the FormValidator and commits
 * it; a validation warning is shown and keeps the dialog open. Being an ActionListener, it can be
 * hooked to a form's field so that Enter means OK.
 */
public class FormDialog<T> implements ActionListener
{
	/** Result of processForm when the window was closed. */
	public static final int CLOSED = 0;
	/** Result of processForm when Cancel was pressed. */
	public static final int CANCELLED = 1;
	/** Result of processForm when the form was validated and committed. */
	public static final int ACCEPTED = 2;

	private final Component form;
	private final FormValidator<T> validator;
	private final JDialog dialog;
	private int result;

	public FormDialog(Component parent, String title, Component form, FormValidator<T> validator)
	{
		this.form = form;
		this.validator = validator;
		dialog = Menus.createDialog(parent, title, true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(form, BorderLayout.CENTER);

		JPanel buttons = new JPanel();
		JButton ok = new JButton(Menus.language().getString("button_ok"));
		ok.addActionListener(this);
		buttons.add(ok);
		JButton cancel = new JButton(Menus.language().getString("button_cancel"));
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				result = CANCELLED;
				dialog.dispose();
			}
		});
		buttons.add(cancel);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.getRootPane().setDefaultButton(ok);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
	}

	/**
	 * Shows the dialog and waits until it is closed.
	 * 
	 * @return ACCEPTED (2) if the form was committed, else CANCELLED or CLOSED
	 */
	public int processForm()
	{
		result = CLOSED;
		dialog.setVisible(true);
		return result;
	}

	/**
	 * OK: validates and commits the form and closes the dialog.
	 */
	public void actionPerformed(ActionEvent ev)
	{
		try
		{
			validator.validateForm(form);
			validator.commitFormAction(form);
			result = ACCEPTED;
			dialog.dispose();
		}
		catch (FormValidationWarning ex)
		{
			if (ex.getErrorComponent() != null)
				Menus.bringToFront(ex.getErrorComponent());
			Menus.showWarning(dialog, ex);
		}
		catch (Exception ex)
		{
			Menus.showExceptionDialog(dialog, ex);
		}
	}
}

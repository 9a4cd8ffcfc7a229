/*
 * Opens a dialog titled with an email's sender and subject, showing its detailed text read-only
 * above a close button.
 */
package com.lanrerel.net.mail;

import com.lanrerel.util.gui.CloseButton;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class JEmailDialog extends JDialog {
	private static final long serialVersionUID = -7609680436708664664L;
	Email email;

	public JEmailDialog(Dialog owner, boolean modal, Email email) {
		// The title reads the email before init runs, so email must not be null.
		super(owner, "from: " + email.getFrom() + "; subject: " + email.getSubject(), modal);
		init(email);
	}

	public JEmailDialog(Frame owner, boolean modal, Email email) {
		super(owner, "from: " + email.getFrom() + "; subject: " + email.getSubject(), modal);
		init(email);
	}

	private void init(Email email) {
		this.email = email;

		getContentPane().setLayout(new BorderLayout());
		// The 60 by 25 text size gives pack the preferred window size.
		JTextArea emailArea = new JTextArea(email.toDetailedString());
		emailArea.setEditable(false);
		emailArea.setColumns(60);
		emailArea.setRows(25);
		getContentPane().add(new JScrollPane(emailArea));
		getContentPane().add(new CloseButton(this), BorderLayout.SOUTH);

		setLocationRelativeTo(getOwner());
		pack();
	}
}

/*
 * A Swing form that shows a POP3Account's servers, user, password, sender address and three flags
 * as label and field pairs in a SpringLayout grid. Editing a field does not change the account; it
 * only fires a "value" property change carrying the account, and updateEmailAccount copies every
 * field into it on demand.
 */
package com.lanrerel.net.mail;

import com.lanrerel.util.gui.FormHelper;
import com.lanrerel.util.gui.Menus;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.internet.AddressException;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

public class JEmailAccountForm extends JComponent
{
	private static final long serialVersionUID = -5146824423754022975L;
	/**
	 * The caller's instance, modified in place by updateEmailAccount rather than copied.
	 */
	POP3Account account;
	JTextField pop3ServerField = new JTextField(20);
	JTextField smtpServerField = new JTextField();
	
	JTextField userField = new JTextField();
	JTextField fromField = new JTextField();
	JPasswordField passwordField = new JPasswordField();
	JCheckBox authenticationField = new JCheckBox();
	JCheckBox inboxBeforeSendField = new JCheckBox();
	JCheckBox debugField = new JCheckBox();
	
	/**
	 * Builds a fresh POP3Account, whose constructor may throw these exceptions.
	 */
	public JEmailAccountForm() throws NoSuchProviderException, AddressException
	{
		this(new POP3Account());
	}
	
	public JEmailAccountForm(POP3Account account)
	{
		this.account = account;
		
		pop3ServerField.setText(account.getPop3Server());
		smtpServerField.setText(account.getSmtpServer());
		userField.setText(account.getUser());
		passwordField.setText(account.getPassword());
		fromField.setText(account.getFrom());
		authenticationField.setSelected(account.getAuthentication());
		inboxBeforeSendField.setSelected(account.getAccessInboxBeforeSend());
		debugField.setSelected(account.getDebug());
		
		setLayout(new SpringLayout());
		add(new JLabel("pop3 server: ", SwingConstants.TRAILING));
		add(pop3ServerField);
		add(new JLabel("smtp server: ", SwingConstants.TRAILING));
		add(smtpServerField);
		add(new JLabel("user: ", SwingConstants.TRAILING));
		add(userField);
		add(new JLabel("password: ", SwingConstants.TRAILING));
		add(passwordField);
		add(new JLabel("'from' address: ", SwingConstants.TRAILING));
		add(fromField);
		add(new JLabel("server authentication: ", SwingConstants.TRAILING));
		add(authenticationField);
		add(new JLabel("access Inbox before send: ", SwingConstants.TRAILING));
		add(inboxBeforeSendField);
		add(new JLabel("debug mode: ", SwingConstants.TRAILING));
		add(debugField);
		
		// The 8 rows by 2 columns must match the 16 components added above; adding a field means
		// changing the row count.
		Menus.makeCompactSpringGrid(this, 8, 2, 3, 3, 2, 2);
		
		FormHelper helper = new FormHelper();
		Runnable r = new Runnable() {
			@Override
			public void run() //called when value changes in a component
			{
				// A null old value means the event is always delivered; the account does not yet
				// hold the edit, so listeners must call updateEmailAccount to read it.
				JEmailAccountForm.this.firePropertyChange("value", null, account);
			}
		};
		helper.installChangeListener(pop3ServerField, r);
		helper.installChangeListener(smtpServerField, r);
		helper.installChangeListener(userField, r);
		helper.installChangeListener(fromField, r);
		helper.installChangeListener(passwordField, r);
		helper.installChangeListener(authenticationField, r);
		helper.installChangeListener(inboxBeforeSendField, r);
		helper.installChangeListener(debugField, r);
	}
	
	/**
	 * Copies every field into the account, debug first; if a setter throws MessagingException, the
	 * fields set before it stay changed.
	 */
	public POP3Account updateEmailAccount() throws MessagingException
	{
		account.setDebug(debugField.isSelected());
		account.setPop3Server(pop3ServerField.getText());
		account.setSmtpServer(smtpServerField.getText());
		account.setUser(userField.getText());
		account.setPassword(passwordField.getPassword());
		account.setFrom(fromField.getText());
		account.setAuthentication(authenticationField.isSelected());
		account.setAccessInboxBeforeSend(inboxBeforeSendField.isSelected());
		return account;
	}
}

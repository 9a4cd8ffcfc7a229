/*
 * Swing component that collects a user name and password and hands them, with a fixed location
 * string, to a UserLoginStore for checking. Enter in either field or a click on OK starts a login
 * attempt, and Escape on any field or button acts like Cancel. The outcome is published as a
 * "login" property change and kept for getUser and getException. The static showDialog overloads
 * place the panel in a modal dialog and register a LoginListener on the store only while the
 * dialog is open. They return the logged-in user or null, or rethrow a database error.
 */
package com.lanrerel.db;

import com.lanrerel.Settings;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Placeholder;
import com.lanrerel.util.gui.AncestorAdapter;
import com.lanrerel.util.gui.Menus;
import com.lanrerel.util.gui.SelectAllOnFocusGain;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.security.auth.login.FailedLoginException;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.event.AncestorEvent;

/**
 * Acts as its own ActionListener for both fields and both buttons, so actionPerformed tells them
 * apart by event source.
 */
public class JUserLoginPanel extends JComponent implements ActionListener {

	private static final long serialVersionUID = -8248022339644572913L;

	/**
	 * Property name under which login results are fired. After a successful
	 * login the new value of the event is the {@code User} object and the old
	 * value is {@code null}; after a failed login the old value is an empty
	 * string and the new value is {@code null}.
	 */
	public static final String LOGIN_KEY = "login";

	/**
	 * Each constant is mapped in the constructor to the BorderLayout side of the same name.
	 */
	public enum ImageLocation {
		WEST, EAST, NORTH, SOUTH
	};

	/**
	 * Passed unchanged to every store call. The showDialog overloads without a location use the
	 * local host name.
	 */
	private String location;
	private JTextField userField = new JTextField(30);
	private JPasswordField passwordField = new JPasswordField(30);
	private JButton loginButton, cancelButton;
	/**
	 * Checks the credentials and receives cancel notices. The constructor rejects null.
	 */
	private UserLoginStore uls;
	/**
	 * Result of the latest attempt. It is reset at the start of each attempt, so it is null after
	 * a failure.
	 */
	private User user;
	/**
	 * Holds the FailedLoginException or DatabaseException from the latest attempt, with any other
	 * throwable wrapped in a DatabaseException.
	 */
	private Exception exception;

	/**
	 * Escape is routed through actionPerformed as if Cancel were clicked, so it also notifies the
	 * store and clears the password.
	 */
	private KeyListener keyListener = new KeyAdapter() {

		public void keyPressed(KeyEvent ev) {

			if (ev.getKeyCode() == KeyEvent.VK_ESCAPE)
				actionPerformed(new ActionEvent(cancelButton, 0, "cancel"));
		}
	};

	/**
	 * When true, the user name is cleared after every action as well as the password. It defaults
	 * to false.
	 */
	private boolean clearUserOnChange;

	/**
	 * Uses the bundled keys icon placed to the west.
	 */
	public JUserLoginPanel(UserLoginStore uls, String location) {

		this(uls, location, new ImageIcon(Settings.getResource("com/lanrerel/resource/image/keys32.gif")).getImage(),
				ImageLocation.WEST);
	}

	public JUserLoginPanel(UserLoginStore uls, String location, Image image, ImageLocation imageLocation) {

		this(uls, location, image, imageLocation, null, null);
	}

	/**
	 * A null userString or pwdString leaves that field empty.
	 */
	public JUserLoginPanel(UserLoginStore uls, String location, Image image, ImageLocation imageLocation,
			String userString, final String pwdString) {

		if (uls == null)
			throw new NullPointerException();

		String borderLayoutOrientation = null;
		switch (imageLocation) {
		case WEST:
			borderLayoutOrientation = BorderLayout.WEST;
			break;
		case EAST:
			borderLayoutOrientation = BorderLayout.EAST;
			break;
		case NORTH:
			borderLayoutOrientation = BorderLayout.NORTH;
			break;
		case SOUTH:
			borderLayoutOrientation = BorderLayout.SOUTH;
			break;
		default:
			// Unreachable for the four constants. A null imageLocation already fails at the switch
			// with a NullPointerException.
			throw new Error();
		}

		this.uls = uls;
		this.location = location;

		loginButton = new JButton(Menus.language().getString("button_ok"));
		loginButton.addActionListener(this);
		loginButton.addKeyListener(keyListener);
		cancelButton = new JButton(Menus.language().getString("button_cancel"));
		cancelButton.addActionListener(this);
		cancelButton.addKeyListener(keyListener);

		// Gives both fields the same font.
		passwordField.setFont(userField.getFont());

		// Enter in a text field fires an ActionEvent, which starts a login attempt just like the
		// OK button.
		userField.addActionListener(this);
		userField.addKeyListener(keyListener);
		// One listener instance is shared by both fields.
		FocusListener fl = new SelectAllOnFocusGain();
		userField.addFocusListener(fl);
		passwordField.addActionListener(this);
		passwordField.addFocusListener(fl);
		passwordField.addKeyListener(keyListener);

		JPanel imagePanel = new JPanel();
		if (image != null)
			imagePanel.add(new JLabel(new ImageIcon(image)));
		JPanel fieldPanel = new JPanel(new SpringLayout());
		fieldPanel.add(new JLabel(Menus.language().getString("user name") + ": "));
		fieldPanel.add(userField);
		fieldPanel.add(new JLabel(Menus.language().getString("password") + ": "));
		fieldPanel.add(passwordField);
		fieldPanel.setAlignmentX(CENTER_ALIGNMENT);

		// Lays out the four components above as two rows, each a label followed by its field.
		Menus.makeCompactSpringGrid(fieldPanel, 2, 2, 4, 4, 4, 4);

		JPanel loginPanel = new JPanel();
		loginPanel.setLayout(new BoxLayout(loginPanel, BoxLayout.PAGE_AXIS));

		loginPanel.add(fieldPanel);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(loginButton);
		buttonPanel.add(cancelButton);
		loginPanel.add(buttonPanel);

		JPanel centerPanel = new JPanel(new BorderLayout());
		// Placing the fields at NORTH keeps them at their preferred height when the panel is
		// taller.
		centerPanel.add(loginPanel, BorderLayout.NORTH);

		setName("Login");
		setLayout(new BorderLayout());
		add(centerPanel, BorderLayout.CENTER);
		add(imagePanel, borderLayoutOrientation);
		setBorder(BorderFactory.createTitledBorder(BorderFactory.createLoweredBevelBorder(), "Login"));

		userField.setText(userString);
		passwordField.setText(pwdString);

		// Focus is set when the panel is added to a visible hierarchy, so a prefilled user name
		// sends the cursor straight to the password.
		addAncestorListener(new AncestorAdapter() {

			public void ancestorAdded(AncestorEvent event) {

				if (userField.getText().isEmpty())
					userField.requestFocusInWindow();
				else
					passwordField.requestFocusInWindow();
			}
		});
	}

	public synchronized void setUserName(String userName) {

		userField.setText(userName);
	}

	public synchronized void setPassword(String password) {

		passwordField.setText(password);
	}

	public boolean isClearUserOnChange() {

		return clearUserOnChange;
	}

	public synchronized void setClearUserOnChange(boolean clearUserOnChange) {

		this.clearUserOnChange = clearUserOnChange;
	}

	/**
	 * Any source other than the four known components skips the login logic but still clears the
	 * fields below.
	 */
	public void actionPerformed(ActionEvent ev) {

		if (ev.getSource() == null)
			return;

		if (ev.getSource().equals(cancelButton))
			uls.loginCanceled(location);
		else if (ev.getSource().equals(userField) || ev.getSource().equals(passwordField)
				|| ev.getSource().equals(loginButton)) {

			user = null;
			exception = null;
			try {

				// Both fields are read at this moment, so the store sees what was typed before the
				// clearing at the end of this method.
				user = uls.loginUser(userField.getText(), passwordField.getPassword(), location);
				// The old value is null, which lets listeners tell success apart from failure,
				// where the old value is "".
				firePropertyChange(LOGIN_KEY, null, user);
			} catch (FailedLoginException ex) {

				exception = ex;
				// make sure a property change event can be fired
				firePropertyChange(LOGIN_KEY, "", null);
			} catch (DatabaseException ex) {

				// No property change is fired here, so a listener only learns of a database error
				// through getException.
				exception = ex;
			} catch (Throwable t) {

				// Unchecked errors from the store are also caught here, so actionPerformed never
				// throws.
				exception = new DatabaseException(t);
			}
		}

		// Runs after every handled event, including Cancel and Escape, so the password must be
		// typed again after each attempt.
		setPassword(null);
		if (clearUserOnChange)
			setUserName(null);
	}

	public User getUser() {

		return user;
	}

	public Exception getException() {

		return exception;
	}

	public static User showDialog(String title, Component parent, UserLoginStore uls) throws DatabaseException {

		return showDialog(title, parent, uls, getDefaultLocation());
	}

	public static User showDialog(String title, Component parent, UserLoginStore uls, String location)
			throws DatabaseException {

		return showDialog(title, parent, uls, location,
				new ImageIcon(Settings.getResource("com/lanrerel/resource/image/keys32.gif")).getImage(),
				ImageLocation.WEST);
	}

	public static User showDialog(String title, Component parent, UserLoginStore uls, Image image,
			ImageLocation imageLocation) throws DatabaseException {

		return showDialog(title, parent, uls, getDefaultLocation(), image, imageLocation);
	}

	public static User showDialog(String title, Component parent, UserLoginStore uls, String location, Image image,
			ImageLocation imageLocation) throws DatabaseException {

		return showDialog(title, parent, uls, location, image, imageLocation, null, null);
	}

	/**
	 * Every other overload ends here, filling in the default location, the keys icon on the west,
	 * and no prefilled text.
	 */
	public static User showDialog(String title, Component parent, UserLoginStore uls, String location, Image image,
			ImageLocation imageLocation, String userString, String pwdString) throws DatabaseException {

		// Mutable holders let the anonymous listener pass results back out of this method. The
		// retry delay starts at 0 ms.
		final Placeholder<User> userHolder = new Placeholder<User>();
		final Placeholder<Integer> retryDelayMillis = new Placeholder<Integer>(new Integer(0));
		final Placeholder<DatabaseException> dbex = new Placeholder<DatabaseException>();

		// The dialog is modal, so setVisible below blocks until the dialog is disposed.
		final JDialog dialog = new JDialog(JOptionPane.getFrameForComponent(parent), title, true);
		// Closing the window leaves userHolder empty, so the method returns null as it does for a
		// cancel.
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		JUserLoginPanel panel = new JUserLoginPanel(uls, location, image, imageLocation, userString, pwdString);
		dialog.getContentPane().add(panel);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);

		LoginListener listener = new LoginListener.Adapter() {

			public void loginPerformed(UserLoginStore uls, User user, String location) {

				userHolder.setValue(user);
				dbex.setValue(null);
				dialog.dispose();
			}

			// A null exception is treated as a cancel: the dialog closes with no user and no
			// error.
			public void failedLogin(UserLoginStore uls, String location, Exception exception) {

				if (exception == null) {

					userHolder.setValue(null);
					dbex.setValue(null);
					dialog.dispose();
				} else {

					// A rejected password keeps the dialog open. After the warning, the wait
					// cursor shows while Misc.pause runs with the current delay, which then grows
					// by 1000. The first failure waits 0 ms, the second 1000, and the third 2000.
					if (exception instanceof FailedLoginException) {

						JOptionPane.showMessageDialog(dialog.getContentPane(), Menus.language().getString("login failed"), Menus.language().getString("warning"), JOptionPane.WARNING_MESSAGE);
						dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						Misc.pause((int) retryDelayMillis.getValue());
						retryDelayMillis.setValue(retryDelayMillis.getValue() + 1000);
						dialog.setCursor(Cursor.getDefaultCursor());
						return;
					}
					exception.printStackTrace();
					// The error is stored and the dialog stays open. A later success or cancel
					// resets it to null.
					dbex.setValue((DatabaseException) exception);
					Menus.showWarning(dialog, exception);
				}
			}
		};
		// The listener is registered just before the modal dialog blocks and removed as soon as it
		// closes, so later logins on the same store never reach this dialog.
		uls.addLoginListener(listener);

		dialog.setVisible(true);

		uls.removeLoginListener(listener);

		// A database error takes priority over any user held at this point.
		if (dbex.getValue() != null)
			throw dbex.getValue();

		return userHolder.getValue();
	}

	public static String getDefaultLocation() {

		try {

			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException ex) {

			// Host lookup failure falls back to a fixed label instead of failing the login.
			return "[unknown location]";
		}
	}
}

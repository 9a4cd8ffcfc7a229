/*
 * Swing form for changing a user's password, with fields for the old, new and confirmation
 * passwords. The class serves both as the dialog's content and as its validator: showDialog wraps
 * it in a FormDialog, validateForm runs the checks when the dialog asks, and commitFormAction then
 * stores the new password on the user. The dialog is registered as the action listener so pressing
 * Enter in the confirmation field reaches it.
 */
package com.lanrerel.db;

import com.lanrerel.Settings;
import com.lanrerel.util.gui.FormDialog;
import com.lanrerel.util.gui.FormValidationWarning;
import com.lanrerel.util.gui.FormValidator;
import com.lanrerel.util.gui.Menus;
import com.lanrerel.util.gui.SelectAllOnFocusGain;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SpringLayout;

/**
 * Password form that allows the user to change his/her password.
 */
public class JPasswordChangeForm extends JComponent implements FormValidator<User> {

	private static final long serialVersionUID = -4028590582824799549L;
	/**
	 * Column width of the three password fields; it is declared before them, so the field
	 * initializers below already see 15.
	 */
	int fieldLength = 15;
    private User user;
    private PasswordPolicy passwordPolicy;
    private JPasswordField oldPasswordField = new JPasswordField(fieldLength);
    private JPasswordField newPasswordField = new JPasswordField(fieldLength);
    private JPasswordField confirmPasswordField = new JPasswordField(fieldLength);
    private ActionListener actionListener;

    /**
     * Constructor with without password policy.
     * @param user the user to change password for
     * @throws NullPointerException
     */
    public JPasswordChangeForm(final User user) {
        // A null policy means validateForm skips the policy check.
        this(user, null);
    }

    /**
     * Constructor with password policy.
     * @param user the user to change password for
     * @param passwordPolicy the chosen policy
     * @throws NullPointerException
     */
    public JPasswordChangeForm(final User user, final PasswordPolicy passwordPolicy) {
        this.user = user;
        this.passwordPolicy = passwordPolicy;
        // The user must not be null, since its name goes into the component name that showDialog
        // uses as the dialog title.
        setName(Menus.language().getString("change password for") + " " + user.getName());

        // Select all existing text in the field on focus gained.
        SelectAllOnFocusGain adapter = new SelectAllOnFocusGain();
        oldPasswordField.addFocusListener(adapter);
        newPasswordField.addFocusListener(adapter);
        confirmPasswordField.addFocusListener(adapter);

        JPanel main = new JPanel(new SpringLayout());
        main.add(new JLabel(Menus.language().getString("old password") + ": "));
        main.add(oldPasswordField);
        main.add(new JLabel(Menus.language().getString("new password") + ": "));
        main.add(newPasswordField);
        main.add(new JLabel(Menus.language().getString("confirm password") + ": "));
        main.add(confirmPasswordField);
        // Three rows of label and field pairs, two columns each.
        Menus.makeCompactSpringGrid(main, 3, 2, 2, 2, 2, 2);

        this.setLayout(new SpringLayout());
        this.add(new JLabel(new ImageIcon(Settings.getResource("com/lanrerel/resource/image/keys32.gif"))), BorderLayout.WEST);
        this.add(new JLabel(" "));
        this.add(main);
        // One row of three cells: key icon, a blank spacer label and the field grid.
        Menus.makeCompactSpringGrid(this, 1, 3, 5, 5, 5, 5);

        // Inherit/delegate the action from this field
        confirmPasswordField.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ev) {
                // The listener is only set after construction by setActionListener, so until then
                // Enter in the confirmation field does nothing.
                if (actionListener != null) {
                    actionListener.actionPerformed(ev);
                }
            }
        });
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public static boolean showDialog(Component parent, User user) {
        return showDialog(parent, user, null);
    }

    public static boolean showDialog(Component parent, User user, PasswordPolicy passwordPolicy) {
        JPasswordChangeForm form = new JPasswordChangeForm(user, passwordPolicy);
        // The form is passed twice, as the displayed component and as the FormValidator that
        // checks and commits it.
        FormDialog<User> dialog = new FormDialog<User>(parent, form.getName(), form, form);
        form.setActionListener(dialog);
        // Returns true only if the dialog ends in ACCEPTED, the state in which the user's password
        // has been changed.
        return dialog.processForm() == FormDialog.ACCEPTED;
    }

    @Override
    public User commitFormAction(Component c) throws IllegalArgumentException {
        // Only this form's own component is accepted.
        if (!c.equals(this)) {
            throw new IllegalArgumentException();
        }
        user.setPassword(newPasswordField.getPassword());
        return user;
    }

    @Override
    public void validateForm(Component c) throws FormValidationWarning {
        if (!c.equals(this)) {
            throw new IllegalArgumentException();
        } else if (!user.checkPassword(oldPasswordField.getPassword())) {
            throw new FormValidationWarning(this, Menus.language().getString("wrong password"), oldPasswordField);
        } else if (!Arrays.equals(newPasswordField.getPassword(), confirmPasswordField.getPassword())) {
            // Arrays.equals compares the two char arrays by content.
            throw new FormValidationWarning(this, Menus.language().getString("passwords don't match"), newPasswordField);
        } else if (passwordPolicy != null && !passwordPolicy.accept(user, newPasswordField.getPassword())) {
            throw new FormValidationWarning(this, passwordPolicy.getPasswordRequirementsString(user), newPasswordField);
        }
    }
}

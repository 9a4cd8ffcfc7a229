/*
 * Drives three Swing screens on the event dispatch thread by filling their fields and clicking or
 * firing them, with no user involved. The login panel, then the password form, then the hash
 * window are used in that order, and the password change acts on the same anna object the login
 * checked. The find helper walks the component tree in container order, so the tests depend on the
 * order in which each screen adds its fields.
 */
package com.lanrerel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanrerel.util.Strings;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.login.FailedLoginException;
import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * Logging in through JUserLoginPanel against a login store holding a SecureUserImpl,
 * changing the password in JPasswordChangeForm, and the JPasswordHash program's hash field
 * (windows under Xvfb).
 */
public class UserLoginTest {

    @Test
    public void loginChangePasswordAndHash() throws Exception {
        // Without a display, creating windows fails, so the test is skipped instead of failing.
        Assume.assumeFalse("needs a display (Xvfb)", GraphicsEnvironment.isHeadless());
        final SecureUserImpl anna = new SecureUserImpl(1, "anna");
        anna.setPassword("geheim".toCharArray());
        // The stored hash must not contain the plain password.
        assertFalse(anna.getPasswordHash().contains("geheim"));
        // bert is a plain UserImpl and is only present in the store; nothing below uses him.
        final DefaultUserLoginStore store = new DefaultUserLoginStore(anna, new UserImpl(2, "bert"));

        // invokeAndWait blocks until the lambda ends, so the asserts after it see its effects; an
        // assertion failing inside reaches the test as an InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            JUserLoginPanel panel = new JUserLoginPanel(store, "test");
            // A wrong password leaves no user and records a FailedLoginException on the panel
            // instead of throwing it.
            login(panel, "anna", "falsch");
            assertNull(panel.getUser());
            assertTrue(panel.getException() instanceof FailedLoginException);
            login(panel, "anna", "geheim");
            assertSame(anna, panel.getUser());
        });
        // A successful login must also mark anna as the active user in the store.
        assertTrue(store.isActiveUser(anna));

        SwingUtilities.invokeAndWait(() -> {
            JPasswordChangeForm form = new JPasswordChangeForm(anna);
            // The fields are taken in container order: the current password, then the new one
            // twice.
            List<JPasswordField> fields = find(form, JPasswordField.class);
            fields.get(0).setText("geheim");
            fields.get(1).setText("neu123");
            fields.get(2).setText("neu123");
            try {
                // The lambda is a Runnable and cannot throw checked exceptions, so a validation
                // failure is wrapped in an AssertionError.
                form.validateForm(form);
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
            // The commit changes anna's password directly, as the checks after this block show.
            form.commitFormAction(form);
        });
        assertTrue(anna.checkPassword("neu123".toCharArray()));
        assertFalse(anna.checkPassword("geheim".toCharArray()));

        SwingUtilities.invokeAndWait(() -> {
            JPasswordHash frame = new JPasswordHash();
            JPasswordField password = find(frame, JPasswordField.class).get(0);
            password.setText("secret");
            // postActionEvent runs the field's action listeners as pressing Enter would, and that
            // fills the hash field.
            password.postActionEvent();
            JTextField hash = null;
            // JPasswordField extends JTextField, so find returns it as well; the loop keeps the
            // last text field that is not a password field.
            for (JTextField f : find(frame, JTextField.class))
                if (!(f instanceof JPasswordField)) hash = f;
            assertEquals(String.valueOf(Strings.hash("secret")), hash.getText());
            frame.dispose();
        });
    }

    /**
     * The second JTextField can be a JPasswordField, because find matches subclasses; setText
     * works on either.
     */
    private static void login(JUserLoginPanel panel, String name, String password) {
        List<JTextField> fields = find(panel, JTextField.class);
        fields.get(0).setText(name);
        fields.get(1).setText(password);
        find(panel, JButton.class).get(0).doClick();
    }

    /**
     * Adds each matching child before searching inside it, giving a depth-first list in container
     * order; a container with no children yields an empty list.
     */
    private static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> list = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) list.add(type.cast(child));
            if (child instanceof Container) list.addAll(find((Container) child, type));
        }
        return list;
    }
}

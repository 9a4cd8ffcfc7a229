/*
 * Small stand-alone window that turns a typed password into the value of Strings.hash. On Enter in
 * the password field, the hash is shown in a read-only field and copied to the clipboard. main
 * opens the window.
 */
package com.lanrerel.db;

import com.lanrerel.util.Strings;
import com.lanrerel.util.gui.JMainFrame;
import com.lanrerel.util.gui.Menus;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

/**
 * The GUI for the password hash generator.
 */
public class JPasswordHash extends JMainFrame {

    private static final long serialVersionUID = -2108175048590578862L;

    public JPasswordHash() {
        super("PasswordHash", true, false);
        // Closing this window ends the whole program.
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        final JTextField hashField = new JTextField(25);
        hashField.setEditable(false);
        final JPasswordField jpf = new JPasswordField(25);
        jpf.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ev) {
				hashField.setText(String.valueOf(Strings.hash(new String(jpf
						.getPassword()))));
				hashField.setSelectionStart(0);
				hashField.setSelectionEnd(hashField.getText().length());
				// Selecting all of the hash text first makes copy() put the full value on the
				// clipboard.
				hashField.copy();
                // The password is selected again so the next typing replaces it.
                jpf.setSelectionStart(0);
                jpf.setSelectionEnd(new String(jpf.getPassword()).length());
            }
        });
        JPanel panel = new JPanel(new SpringLayout());
        panel.add(new JLabel("password: "));
        panel.add(jpf);
        panel.add(new JLabel("hash code: "));
        panel.add(hashField);
        Menus.makeCompactSpringGrid(panel, 2, 2, 5, 5, 10, 10);
        getContentPane().add(panel, BorderLayout.CENTER);
        pack();
    }

    public static void main(String[] args) {
        new JPasswordHash().setVisible(true);
    }
}

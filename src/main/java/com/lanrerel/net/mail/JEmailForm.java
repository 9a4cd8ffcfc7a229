/*
 * Builds an email-composition panel with to, cc, bcc and subject fields, a message area and one
 * attachment chooser, and turns its contents into an Email through extractEmail. The second
 * constructor fills the fields from an existing Email, and setEditable switches every input
 * together.
 */
package com.lanrerel.net.mail;

import com.lanrerel.util.gui.EditableComponent;
import com.lanrerel.util.gui.JFileField;
import com.lanrerel.util.gui.Menus;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class JEmailForm extends JComponent implements EditableComponent {
	private static final long serialVersionUID = 4515301298377021461L;
    JTextField toField, ccField, bccField, subjectField;
    JTextArea messageField;
    JFileField attachField;

    public JEmailForm() {
        this.toField = new JTextField(20);
        this.ccField = new JTextField();
        this.bccField = new JTextField();
        this.subjectField = new JTextField();
        this.messageField = new JTextArea(8, 20);
        this.attachField = new JFileField();

        setLayout(new BorderLayout());

		JPanel top = new JPanel(new SpringLayout());
		top.add(new JLabel("to", JLabel.TRAILING));
		top.add(this.toField);
		top.add(new JLabel("cc", JLabel.TRAILING));
		top.add(this.ccField);
		top.add(new JLabel("bcc", JLabel.TRAILING));
		top.add(this.bccField);
		top.add(new JLabel("subject", JLabel.TRAILING));
		top.add(this.subjectField);
		// The first size argument, 4, matches the four label and field pairs added above.
		Menus.makeCompactSpringGrid(top, 4, 2, 2, 2, 3, 3);
		add(top, BorderLayout.NORTH);

		add(new JScrollPane(this.messageField));

		JPanel bottom = new JPanel(new SpringLayout());
		bottom.add(new JLabel("attachment"));
		bottom.add(this.attachField);
		Menus.makeCompactSpringGrid(bottom, 1, 2, 2, 2, 3, 3);
		add(bottom, BorderLayout.SOUTH);
	}

    public JEmailForm(Email email) {
        this();
        // Only the address, subject and plain-text fields are filled in; the Email's attachments
        // are not copied into the file field.
        this.toField.setText(email.getTo());
        this.ccField.setText(email.getCC());
        this.bccField.setText(email.getBCC());
        this.subjectField.setText(email.getSubject());
        this.messageField.setText(email.getTextMessage());
	}

	/*
		 * (non-Javadoc)
		 * 
		 * @see com.lanrerel.util.gui.EditableComponent#isEditable()
		 */
    @Override
    public boolean isEditable() {
        // Only the to field is consulted; setEditable always changes all inputs together, so it
        // stands for the whole form.
        return this.toField.isEditable();
	}

	/*
		 * (non-Javadoc)
		 * 
		 * @see com.lanrerel.util.gui.EditableComponent#setEditable(boolean)
		 */
    @Override
    public synchronized void setEditable(boolean flag) {
        // Keeps all six inputs in the same state, which isEditable relies on.
        this.toField.setEditable(flag);
        this.ccField.setEditable(flag);
        this.bccField.setEditable(flag);
        this.subjectField.setEditable(flag);
        this.messageField.setEditable(flag);
        this.attachField.setEditable(flag);
	}

    public void setAttachment(String fileName) {
		setAttachment(new File(fileName));
	}

    public void setAttachment(File file) {
        this.attachField.setFile(file);
	}

    public Email extractEmail() throws IOException {
		Email email = new Email();
        email.setTo(this.toField.getText());
        email.setCC(this.ccField.getText());
        email.setBCC(this.bccField.getText());
        email.setSubject(this.subjectField.getText());
        String message = this.messageField.getText();
		// A message of two or more characters starting with '<' is stored as HTML. So '<p>hi'
		// becomes HTML, while an empty message or a lone '<' stays plain text.
		if (message.length() > 1 && "<".equals(message.substring(0, 1))) {
            email.setHtmlMessage(message);
        } else {
            email.setTextMessage(message);
        }
        File file = this.attachField.getFile();
		// An attachment is added only when the file field holds a file.
		if (file != null) {
			email.addAttachment(file);
		}
		return email;
	}
}

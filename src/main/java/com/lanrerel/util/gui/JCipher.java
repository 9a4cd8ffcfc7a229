/*
 * Lets a user encrypt or decrypt the text of an upper area with a CipherKey and shows the result
 * in a read-only lower area, with a row of buttons between them. All four buttons share the key
 * field: the password button changes its password, encrypt and decrypt use it, and clear all
 * replaces it with a new key. Every successful result is selected and copied to the system
 * clipboard.
 */
package com.lanrerel.util.gui;

import com.lanrerel.util.CipherKey;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.security.GeneralSecurityException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A simple UI to encrypt and decrypt String content with a CipherKey password.
 * 
 * @see CipherKey
 */
public class JCipher extends JComponent {
	private static final long serialVersionUID = 0;
	/**
	 * Replaced by clear all and setCipher, so the listeners read this field at click time rather
	 * than holding their own copy.
	 */
	CipherKey key;
	JTextArea originField=new JTextArea(5,25);
	JTextArea targetField=new JTextArea(5,25);

	public JCipher() throws GeneralSecurityException {
		this(new char[0]);
	}

	public JCipher(char[] initialPassword) throws GeneralSecurityException {
		this(new CipherKey(initialPassword,
			CipherKey.DEFAULT_ALGORITHM,
			CipherKey.getDefaultSalt(),
			CipherKey.DEFAULT_ITERATIONS));
	}

	public JCipher(CipherKey cipherKey) {
		this.key = cipherKey;
		this.setName("CipherKey encryption/decryption utility");
		targetField.setEditable(false);
		Menus.enableCopyPasteMenu(originField);
		
		JPanel buttons=new JPanel();
		
		JButton button=new JButton("password");
		button.setMnemonic(KeyEvent.VK_P);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				char[] pwd = FormHelper.enterPassword(JCipher.this, "password", "enter password to be used:", null, null);
				// A null return from the password dialog leaves the key unchanged.
				if (pwd == null) return;
				try {
					key.setPassword(pwd);
				} catch (Exception ex) {
					Menus.showWarning(JCipher.this,ex);
				}
			}});
		buttons.add(button);
		
		button=new JButton("encrypt");
		button.setMnemonic( KeyEvent.VK_E );
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				try {
					targetField.setText(key.encode(originField.getText()));
					// Selecting all before copy() is what puts the whole result on the system
					// clipboard.
					targetField.selectAll();
					targetField.copy();
				} catch (GeneralSecurityException ex) {
					Menus.showExceptionDialog(JCipher.this, ex);
				}
			}});
		buttons.add(button);
		
		button=new JButton("decrypt");
		button.setMnemonic( KeyEvent.VK_D );
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				try {
					targetField.setText(key.decode(originField.getText()));
					targetField.selectAll();
					targetField.copy();
				} catch (GeneralSecurityException ex) {
					// A security failure during decoding is reported to the user as a wrong
					// password for this content.
					JOptionPane.showMessageDialog(JCipher.this, "password doesn't match content", "decryption failed", JOptionPane.WARNING_MESSAGE, null);
				} catch (RuntimeException ex) { // Base64 Decoder
					JOptionPane.showMessageDialog(JCipher.this, "bad content (not Base64 encoded)", "decryption failed", JOptionPane.WARNING_MESSAGE, null);
				}
			}});
		buttons.add(button);
		
		button=new JButton("clear all");
		button.setToolTipText("cears all fields and resets the key/password to a default ");
		button.setMnemonic( KeyEvent.VK_C );
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				try {
					originField.setText(null);
					targetField.setText(null);
					// Builds a new key with the same default algorithm, salt and iteration count
					// as the char-array constructor; the clipboard is then overwritten so the last
					// copied result does not stay there.
					key = new CipherKey(new char[0],
						CipherKey.DEFAULT_ALGORITHM,
						CipherKey.getDefaultSalt(),
						CipherKey.DEFAULT_ITERATIONS);
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null);
				} catch (Exception ex) {
					Menus.showWarning(JCipher.this,ex);
				}
			}});
		buttons.add(button);
		
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		// Capping the maximum size at the preferred size keeps BoxLayout from stretching the
		// button row, so extra height goes to the two scroll panes.
		buttons.setMaximumSize(buttons.getPreferredSize());
		add(new JScrollPane(originField));
		add( buttons );
		add(new JScrollPane(targetField));
	}
	
	public void setCipher(CipherKey key){
		this.key=key;
	}

	public static void main(String[] args) throws Exception {
		JMainFrame frame = new JMainFrame(new JCipher());
		Menus.center(frame);
		frame.setVisible(true);
	}
}

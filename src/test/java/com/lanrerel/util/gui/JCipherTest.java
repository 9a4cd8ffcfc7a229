/*
 * Drives a JCipher shown in a JMainFrame through a round trip with the password "secret". Text is
 * encrypted into the target field and must differ from the input. That result is then fed back as
 * input and decrypted, and must give the plain text again. All access to the components goes
 * through the event thread.
 */
package com.lanrerel.util.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A text is encrypted with a password and decrypted again in the JCipher window.
 */
public class JCipherTest
{
	@Test
	public void encryptsAndDecrypts() throws Exception
	{
		Swing.assumeDisplay();
		JCipher cipher = Swing.onEdt(() -> new JCipher("secret".toCharArray()));
		JMainFrame frame = Swing.onEdt(() -> {
			JMainFrame f = new JMainFrame(cipher);
			f.setVisible(true);
			return f;
		});
		try
		{
			Swing.onEdt(() -> {
				cipher.originField.setText("attack at dawn");
				return null;
			});
			// Swing.click only queues the click, and the onEdt call that follows runs after it in
			// the same event queue, so the target field already holds the result.
			Swing.click(cipher, "encrypt");
			String encrypted = Swing.onEdt(() -> cipher.targetField.getText());
			assertTrue(encrypted.length() > 0);
			assertNotEquals("attack at dawn", encrypted);

			Swing.onEdt(() -> {
				cipher.originField.setText(encrypted);
				return null;
			});
			Swing.click(cipher, "decrypt");
			assertEquals("attack at dawn", Swing.onEdt(() -> cipher.targetField.getText()));
		}
		finally
		{
			Swing.onEdt(() -> {
				frame.dispose();
				return null;
			});
		}
	}
}

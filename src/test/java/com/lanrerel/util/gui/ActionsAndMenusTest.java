/*
 * Drives an action through a normal run, a failing run, and runs restricted by password or
 * licence. It also checks that a shell command writing heavily to standard error still returns its
 * standard output, and probes the language bundle for the keys the windows look up. The counter in
 * the first test tracks how often performAction really ran, which tells refused runs apart from
 * executed ones.
 */
package com.lanrerel.util.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.security.AccessControlException;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.Test;

/**
 * An action runs, reports its failure in a dialog and refuses to run unchecked; the language
 * bundle answers the keys the windows ask.
 */
public class ActionsAndMenusTest
{
	@Test
	public void actionRunsReportsFailuresAndRefusesUncheckedRestrictions() throws Exception
	{
		Swing.assumeDisplay();
		AtomicInteger runs = new AtomicInteger();
		MyAbstractAction action = new MyAbstractAction("save")
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected void performAction(ActionEvent ev, Component parent) throws Exception
			{
				// The second call throws, so the first run succeeds and the second is the one
				// whose failure gets reported.
				if (runs.incrementAndGet() == 2)
					throw new IOException("disk full");
			}
		};
		// Called directly with a null event; the first run completes without opening any dialog.
		action.actionPerformed(null);
		assertEquals(1, runs.get());

		// Run later on the event thread, so this thread is free to wait for the error dialog the
		// failure opens.
		javax.swing.SwingUtilities.invokeLater(() -> action.actionPerformed(null));
		JDialog error = Swing.awaitDialog(JOptionPane.class);
		assertTrue(Swing.find(error, JLabel.class, "disk full") != null);
		Swing.click(error, "OK");
		Swing.awaitClosed(error);

		// Requiring a password with no user check set up throws AccessControlException without
		// running performAction, so the counter stays at 2.
		action.setRequiresPassword(true);
		try
		{
			action.actionPerformed(null);
			fail("a restriction without a user check must not run");
		}
		catch (AccessControlException expected)
		{
		}
		assertEquals(2, runs.get());

		// With requiresLicense set, the refused licence check is shown and the action does not run
		action.setRequiresPassword(false);
		action.setRequiresLicense(true);
		javax.swing.SwingUtilities.invokeLater(() -> action.actionPerformed(null));
		JDialog refused = Swing.awaitDialog(JOptionPane.class);
		Swing.click(refused, "OK");
		Swing.awaitClosed(refused);
		// Still 2: the licence refusal was shown, and performAction was never reached.
		assertEquals(2, runs.get());
	}

	@Test(timeout = 30000)
	public void commandWritingMuchToStandardErrorEnds() throws Exception
	{
		MyAbstractAction action = new MyAbstractAction("run")
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected void performAction(ActionEvent ev, Component parent)
			{
			}
		};
		// 200,000 bytes on standard error would fill a pipe buffer if nothing drained it. The 30 s
		// timeout turns a hang into a failure, and only the standard output, done, is expected
		// back.
		assertEquals("done\n", action.runCommand(true, "sh", "-c", "head -c 200000 /dev/zero >&2; echo done"));
	}

	@Test
	public void languageBundleAnswersTheKeysAsked()
	{
		// Each key must map to a non-empty text.
		ResourceBundle rb = Menus.language();
		for (String key : new String[] { "button_ok", "button_cancel", "button_save", "button_close", "warning",
			"save changes before proceeding?", "enter value", "selected", "selectedItems", "key", "value", "new key",
			"key already exists", "delete key?", "delete key", "day", "custom", "date interval", "MONTH", "week",
			"password required", "enter password", "wrong password", "language" })
			assertTrue(key, rb.getString(key).length() > 0);
		// Keys ending in " key" hold mnemonic key codes as Integer values, here VK_C for the close
		// button.
		assertEquals(Integer.valueOf(java.awt.event.KeyEvent.VK_C), rb.getObject("button_close key"));
	}
}

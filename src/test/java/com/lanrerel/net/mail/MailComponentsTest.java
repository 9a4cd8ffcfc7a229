/*
 * Builds the Swing mail components against a GreenMail server with users ann and bob. The tests go
 * from the compose form to an Email and back, through the viewer and the dialog title, and check
 * account table sorting, edits made through the account form, and two message tables listing ann's
 * inbox over POP3. The first two tests do their component work on the event thread through
 * invokeAndWait and wrap checked exceptions, so any failure comes back to the test thread. The
 * test is skipped without a display.
 */
package com.lanrerel.net.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;

import javax.mail.Folder;
import javax.mail.Message;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The mail components on a display.
 */
public class MailComponentsTest
{
	private GreenMail mail;

	@Before
	public void start()
	{
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		mail = MailServer.start("ann", "bob");
	}

	@After
	public void stop()
	{
		if (mail != null) mail.stop();
	}

	@Test
	public void composeViewAndListMail() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				JEmailForm form = new JEmailForm();
				form.toField.setText("bob@localhost");
				form.subjectField.setText("Report");
				form.messageField.setText("<p>see you</p>");
				// The message field ends up as the HTML message, so the text message and sender
				// are set by hand before the Email is shown and copied.
				Email email = form.extractEmail();
				assertEquals("<p>see you</p>", email.getHtmlMessage());
				email.setTextMessage("see you");
				email.setFrom("ann@localhost");

				JEmailViewer viewer = new JEmailViewer(email);
				assertEquals("ann@localhost", viewer.fromField.getText());
				JFrame frame = new JFrame();
				frame.add(viewer);
				frame.pack();
				frame.setVisible(true);
				JEmailDialog dialog = new JEmailDialog(frame, false, email);
				assertTrue(dialog.getTitle().contains("Report"));
				dialog.dispose();
				frame.dispose();

				JEmailForm copy = new JEmailForm(email);
				assertEquals("bob@localhost", copy.toField.getText());
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex);
			}
		});
	}

	@Test
	public void accountTableEditsAndSortsAccounts() throws Exception
	{
		// "zed" is not a GreenMail user. Its account only fills a table row and never connects.
		POP3Account zed = MailServer.account("zed");
		POP3Account ann = MailServer.account("ann");
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				JEmailAccountTable table = new JEmailAccountTable();
				EmailAccountTableModel model = table.getEmailAccountTableModel();
				model.addEmailAccount(zed);
				model.addEmailAccount(ann);
				// Column 2 holds the user name. Ascending order puts ann first, and descending
				// order puts zed at row 0.
				model.sortByColumn(2, true);
				assertEquals("ann", table.getValueAt(0, 2));
				model.sortByColumn(2, false);
				assertEquals(zed, model.getEmailAccount(0));

				JEmailAccountForm form = new JEmailAccountForm(zed);
				form.fromField.setText("zorro@localhost");
				// The form edits and returns the account it was given. The table model holds that
				// same object, so row 0, still zed after the descending sort, shows the new
				// sender.
				assertEquals(zed, form.updateEmailAccount());
				assertEquals("zorro@localhost", model.getEmailAccounts()[0].getFrom());
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex);
			}
		});
	}

	@Test
	public void messageTablesListTheInbox() throws Exception
	{
		MailServer.account("bob").send("ann@localhost", "one", "1");
		MailServer.account("bob").send("ann@localhost", "two", "2");
		// Waits up to 5 seconds for both mails, so the row counts below are stable.
		mail.waitForIncomingEmail(5000, 2);
		POP3Account ann = MailServer.account("ann");
		Folder inbox = ann.getInbox();
		JMessageTable table = new JMessageTable(inbox);
		table.refreshContent();
		assertEquals(2, table.getModel().getRowCount());
		// Row 0 is expected to be the later mail, "two".
		assertEquals("two", table.getModel().getRowValue(0).getSubject());

		Message[] messages = ann.receiveMessages();
		MessageTableModel model = new MessageTableModel();
		JPopMessageTable pop = new JPopMessageTable(model);
		// The rows are set after the table is built, and the table must reflect them.
		model.setRowValues(Arrays.asList(messages));
		assertEquals(2, pop.getTable().getRowCount());
		// Passing false closes the folder without expunging deleted messages.
		inbox.close(false);
	}
}

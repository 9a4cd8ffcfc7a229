/*
 * Launches the newsletter program through Main. Its properties name a body template, an address
 * list and the GreenMail user news as sender. The test waits for the program's window, then
 * answers the import and send dialogs through the Swing helpers, expecting each reader to get the
 * template filled from their CSV row. The test is skipped without a display, and teardown disposes
 * the window on the event thread before stopping the server.
 */
package com.lanrerel.net.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.icegreen.greenmail.util.GreenMail;
import com.lanrerel.Main;
import com.lanrerel.util.gui.Swing;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The newsletter program sends a mail personalised from a CSV to an address list.
 */
public class JNewsletterManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private GreenMail mail;
	private JNewsletterManager manager;

	@Before
	public void start()
	{
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		mail = MailServer.start("ann", "bob", "carol", "news");
	}

	@After
	public void stop() throws Exception
	{
		if (manager != null) SwingUtilities.invokeAndWait(() -> manager.dispose());
		if (mail != null) mail.stop();
	}

	@Test
	public void sendsPersonalisedMailToList() throws Throwable
	{
		File addresses = tmp.newFile("addresses.txt");
		Files.writeString(addresses.toPath(), "# readers\nann@localhost\nbob@localhost\ncarol@localhost\n");
		File csv = tmp.newFile("readers.csv");
		// The rows are quoted and separated by semicolons, with a header row. The email column is
		// the key chosen in the import dialog, and name and city fill ${name} and ${city}.
		Files.writeString(csv.toPath(), "\"email\";\"name\";\"city\"\n\"ann@localhost\";\"Ann\";\"Berlin\"\n"
			+ "\"bob@localhost\";\"Bob\";\"Oslo\"\n\"carol@localhost\";\"Carol\";\"Rome\"\n");
		File body = tmp.newFile("mail.txt");
		Files.writeString(body.toPath(), "Dear ${name} from ${city}");
		File props = tmp.newFile("newsletter.properties");
		Files.writeString(props.toPath(), "mailFile=" + body.getPath() + "\nsubject=Newsletter\naddressFile=" + addresses.getPath()
			+ "\nsmtpServer=127.0.0.1\nuser=news\npassword=secret\nfrom=news@localhost\nuseReplacer=true\npersonalNameDefault=reader\n");

		// started from the test thread, as from a command line; the program builds its window on the event thread
		Main.main(new String[] { "JNewsletterManager", props.getPath() });
		// Polls up to 50 times at 100 ms, about 5 seconds, for a showing window, because Main
		// returns before the window is built.
		for (int i = 0; i < 50 && manager == null; i++)
		{
			Thread.sleep(100);
			for (Frame f : Frame.getFrames())
			{
				if (f instanceof JNewsletterManager && f.isShowing()) manager = (JNewsletterManager) f;
			}
		}
		assertNotNull(manager);
		// the program sends on the account's SMTP port (25 by default); the test server's is set
		manager.getService().setSmtpPort(MailServer.SMTP);

		// invokeLater is used because the click opens modal dialogs that would block
		// invokeAndWait. The answers that follow are given from the test thread, in the order the
		// program asks.
		SwingUtilities.invokeLater(() -> manager.importButton.doClick());
		Swing.answer("file");
		Swing.chooseFile(csv);
		Swing.answer("email");
		Swing.answer(Integer.valueOf(JOptionPane.NO_OPTION));

		SwingUtilities.invokeLater(() -> manager.sendMailButton.doClick());
		Swing.answer(Integer.valueOf(JOptionPane.YES_OPTION));
		// Waits up to 20 seconds for all three deliveries before reading the inboxes.
		mail.waitForIncomingEmail(20000, 3);

		assertEquals("Dear Ann from Berlin", onlyText("ann"));
		assertEquals("Dear Bob from Oslo", onlyText("bob"));
		assertEquals("Dear Carol from Rome", onlyText("carol"));
	}

	private static String onlyText(String user) throws Exception
	{
		// Fetching with true removes the mail. Exactly one mail is required, with the newsletter's
		// subject and sender, and its trimmed text is returned.
		Email[] received = MailServer.account(user).receiveEmails(true);
		assertEquals(1, received.length);
		assertEquals("Newsletter", received[0].getSubject());
		assertEquals("news@localhost", received[0].getFrom());
		return received[0].getTextMessage().trim();
	}
}

/*
 * Runs the watcher program through Main against a GreenMail server with users watch1, watch2 and
 * admin. Its properties file points to an accounts file in a temporary folder. The test then finds
 * the program's frame, points the loaded accounts at the test SMTP port, switches the watcher on
 * and polls admin's inbox for one report. The test is skipped without a display, and teardown
 * disposes the frame on the event thread before stopping the server.
 */
package com.lanrerel.net.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.lanrerel.Main;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The EmailWatcher program runs a loop test of two accounts and reports to the admin.
 */
public class EmailWatcherFrameTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private GreenMail mail;
	private EmailWatcherFrame frame;

	@Before
	public void start()
	{
		// A failed assumption skips the test before the server starts, so mail can be null in
		// stop.
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		mail = MailServer.start("watch1", "watch2", "admin");
	}

	@After
	public void stop() throws Exception
	{
		if (frame != null) SwingUtilities.invokeAndWait(() -> frame.dispose());
		if (mail != null) mail.stop();
	}

	@Test
	public void loopTestReportsToAdmin() throws Exception
	{
		File accounts = tmp.newFile("accounts.txt");
		// Each line is one quoted account whose fields follow the order given in the # header
		// line.
		Files.writeString(accounts.toPath(), "# pop3Server, smtpServer, user, password, from, authentication\n"
			+ "\"127.0.0.1\", \"127.0.0.1\", \"watch1\", \"secret\", \"watch1@localhost\", \"false\"\n"
			+ "\"127.0.0.1\", \"127.0.0.1\", \"watch2\", \"secret\", \"watch2@localhost\", \"false\"\n");
		File props = tmp.newFile("watcher.properties");
		// A one-second wait between tries and a 30-second timeout keep each loop test well inside
		// the 60-second polling window below.
		Files.writeString(props.toPath(), "emailAccountsFileName=" + accounts.getPath() + "\n"
			+ "adminEmail=admin@localhost\nsubject=watch report\nwaitBetweenTriesInSeconds=1\ntimeOutInSeconds=30\n"
			+ "logFileName=" + new File(tmp.getRoot(), "watcher.log").getPath() + "\n");

		// started on the event thread, as Swing wants its components built there
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				Main.main(new String[] { "EmailWatcherFrame", props.getPath() });
			}
			catch (Throwable ex)
			{
				// The Runnable cannot throw checked exceptions, so any failure is wrapped.
				// invokeAndWait rethrows it wrapped again, which fails the test.
				throw new RuntimeException(ex);
			}
		});
		// Scans every frame the JVM knows of, and the last EmailWatcherFrame found wins.
		for (Frame f : Frame.getFrames())
		{
			if (f instanceof EmailWatcherFrame) frame = (EmailWatcherFrame) f;
		}
		assertNotNull(frame);
		POP3Account[] loaded = frame.getEmailAccountTableModel().getEmailAccounts();
		assertEquals(2, loaded.length);
		// the accounts file has no SMTP port; the test server's is set on the accounts
		for (POP3Account account : loaded) account.setSmtpPort(MailServer.SMTP);

		SwingUtilities.invokeAndWait(() -> frame.enableButton.doClick());
		Email[] report = new Email[0];
		// Polls up to 60 times at one-second intervals and stops at the first non-empty fetch.
		// Passing true removes the fetched mail from admin's inbox.
		for (int i = 0; i < 60 && report.length == 0; i++)
		{
			Thread.sleep(1000);
			report = MailServer.account("admin").receiveEmails(true);
		}
		// The second click switches the watcher off before the assertions, so it stops sending
		// during teardown.
		SwingUtilities.invokeAndWait(() -> frame.enableButton.doClick());

		assertEquals(1, report.length);
		assertEquals("watch report", report[0].getSubject());
		assertTrue(report[0].getTextMessage(), report[0].getTextMessage().startsWith("Summary: 2 out of 2 accounts"));
		// Passing false leaves the mail on the server. The test expects watch1's inbox to be
		// empty, so no loop-test mail is left there.
		assertEquals(0, MailServer.account("watch1").receiveEmails(false).length);
	}
}

/*
 * Each test starts GreenMail with four users and drives POP3Account. The tests cover plain sending
 * and receiving with HTML and an attachment, a CC-only mail, per-account session properties, and
 * bulk mail personalised from a map, a Swing table model and a SQL table. Mail is fetched with
 * receiveEmails(true), which removes it from the server, so each later count shows only mail sent
 * since the last fetch.
 */
package com.lanrerel.net.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.lanrerel.sql.TestDB;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.InternetAddress;
import javax.swing.table.DefaultTableModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sending and receiving through an account, and personalised bulk mail.
 */
public class POP3AccountTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private GreenMail mail;

	@Before
	public void startServer()
	{
		mail = MailServer.start("ann", "bob", "carol", "dave");
	}

	@After
	public void stopServer()
	{
		mail.stop();
	}

	@Test
	public void sendsAndReceivesTextHtmlAndAttachment() throws Exception
	{
		File file = tmp.newFile("notes.txt");
		byte[] data = "attached notes".getBytes(StandardCharsets.UTF_8);
		Files.write(file.toPath(), data);
		Email email = new Email();
		email.setTo("bob@localhost");
		email.setSubject("Greetings");
		email.setTextMessage("plain hello");
		email.setHtmlMessage("<p>html hello</p>");
		email.addAttachment(file);
		// The sender comes from ann's account, as the getFrom check below shows.
		MailServer.account("ann").send(email);

		Email[] received = MailServer.account("bob").receiveEmails(true);
		assertEquals(1, received.length);
		Email r = received[0];
		assertEquals("Greetings", r.getSubject());
		assertEquals("ann@localhost", r.getFrom());
		// The text is trimmed, so a trailing line break added in transport does not fail the
		// check.
		assertEquals("plain hello", r.getTextMessage().trim());
		assertTrue(r.getHtmlMessage().contains("<p>html hello</p>"));
		assertEquals(1, r.getAttachments().length);
		assertEquals("notes.txt", r.getAttachments()[0].getName());
		assertArrayEquals(data, r.getAttachments()[0].getData());
		assertNotNull(r.getSentDate());
		assertNotNull(r.getMessageID());
		assertEquals("received mail is removed from the server", 0, MailServer.account("bob").receiveEmails(true).length);
	}

	@Test
	public void sendsToCcWithoutTo() throws Exception
	{
		Email email = new Email();
		// No To address is set, so carol's delivery shows that CC recipients are included when
		// sending.
		email.setCC("carol@localhost");
		email.setSubject("Copy");
		email.setTextMessage("for your information");
		MailServer.account("ann").send(email);
		assertEquals("for your information", onlyText("carol"));
	}

	@Test
	public void accountsKeepTheirOwnSessionSettings() throws Exception
	{
		POP3Account ann = MailServer.account("ann");
		// Creating a second account with another SMTP host and authentication switched on must not
		// change ann's session, so each account keeps its own settings.
		new POP3Account("127.0.0.1", "localhost", "bob", "secret", "bob@localhost", true);
		assertEquals("127.0.0.1", ann.getSession().getProperty("mail.smtp.host"));
		assertEquals("false", ann.getSession().getProperty("mail.smtp.auth"));
	}

	@Test
	public void personalisesBulkMailFromTableAndTableModel() throws Exception
	{
		POP3Account ann = MailServer.account("ann");
		Email email = new Email();
		email.setSubject("News");
		email.setTextMessage("Dear ${name}");
		// There are three recipients but rows only for bob and carol, so dave has no data.
		InternetAddress[] to = InternetAddress.parse("bob@localhost, carol@localhost, dave@localhost");

		Map<String, Map<String, String>> rows = new HashMap<String, Map<String, String>>();
		rows.put("bob@localhost", Map.of("name", "Bob"));
		rows.put("carol@localhost", Map.of("name", "Carol"));
		// Each mail's ${name} is filled from the row keyed by its recipient's address.
		ann.sendEmails(email, to, new TableCustomizer(rows), null);
		assertEquals("Dear Bob", onlyText("bob"));
		assertEquals("Dear Carol", onlyText("carol"));
		assertEquals("recipient without data is skipped", 0, MailServer.account("dave").receiveEmails(true).length);
		javax.swing.table.TableModel table = new TableCustomizer(rows).createTableModel();
		// The row order follows the HashMap, so the check uses the relation between the columns:
		// for "Bob" the address is "bob@localhost", which holds for either row.
		assertEquals(table.getValueAt(1, 1).toString().toLowerCase() + "@localhost", table.getValueAt(1, 0));

		DefaultTableModel model = new DefaultTableModel(new Object[][] { { "dave@localhost", "Dave" } }, new Object[] { "email", "name" });
		// Only dave has a row in column 0 of this model, so only he gets mail. Bob's inbox was
		// emptied above and stays at 0.
		ann.sendEmails(email, to, new TableModelCustomizer(model, 0), null);
		assertEquals("Dear Dave", onlyText("dave"));
		assertEquals(0, MailServer.account("bob").receiveEmails(true).length);
	}

	@Test
	public void personalisesBulkMailFromDatabase() throws Exception
	{
		Connection con = TestDB.connect();
		try (Statement st = con.createStatement())
		{
			st.execute("drop table if exists mail_recipients");
			st.execute("create table mail_recipients (email varchar(100), name varchar(50))");
			try (PreparedStatement ps = con.prepareStatement("insert into mail_recipients values (?, ?)"))
			{
				ps.setString(1, "bob@localhost");
				ps.setString(2, "Bob");
				ps.execute();
			}
			// This row has a null email column. Only Bob's row is expected to produce a mail.
			st.execute("insert into mail_recipients values (null, 'Nobody')");
			Email email = new Email();
			email.setSubject("News");
			email.setTextMessage("Dear ${name}");
			SQLEmailCustomizer customizer = new SQLEmailCustomizer(con, "mail_recipients", "email");
			// The first call takes its recipients from the table. The second call goes to carol,
			// who has no row, and the check below expects her to get nothing.
			MailServer.account("ann").sendEmails(email, customizer.getInternetAddresses(), customizer, null);
			MailServer.account("ann").sendEmails(email, InternetAddress.parse("carol@localhost"), customizer, null);
			// Closing the customizer leaves the connection open. The connection is closed
			// separately in the finally block.
			customizer.close();
			assertEquals("Dear Bob", onlyText("bob"));
			assertEquals(0, MailServer.account("carol").receiveEmails(true).length);
			st.execute("drop table mail_recipients");
		}
		finally
		{
			con.close();
		}
	}

	private static String onlyText(String user) throws Exception
	{
		Email[] received = MailServer.account(user).receiveEmails(true);
		assertEquals(1, received.length);
		return received[0].getTextMessage().trim();
	}
}

/*
 * Each test gets a GreenMail server with users eve and ann, two mails sent from ann to eve over
 * SMTP, and an IMAPAccount for eve. The account's IMAP port is passed in a Properties object. The
 * tests read the inbox through an IteratorQueue and round-trip the account and a folder wrapper
 * through Java serialization. They also back the inbox up to .eml files, to zip files and into a
 * database table through a JDBCRowStore. Teardown stops the server after each test.
 */
package com.lanrerel.net.mail;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.lanrerel.sql.JDBCRowStore;
import com.lanrerel.sql.SQLDatabase;
import com.lanrerel.sql.TestDB;
import com.lanrerel.util.IteratorQueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading an IMAP inbox and backing it up to .eml files, zips and a database.
 */
public class IMAPBackupTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private GreenMail mail;
	private IMAPAccount account;
	private GreenMailUser eve;

	@Before
	public void fillInbox() throws Exception
	{
		// This must run before MailServer.account and the IMAP property below, since it sets the
		// static ports they read.
		mail = MailServer.start("eve", "ann");
		eve = mail.getUserManager().getUser("eve");
		MailServer.account("ann").send("eve@localhost", "first", "body one");
		MailServer.account("ann").send("eve@localhost", "second", "body two");
		// Blocks for up to 5 seconds until both mails have arrived, so every test starts with
		// exactly two messages.
		mail.waitForIncomingEmail(5000, 2);
		Properties props = new Properties();
		// The IMAP port goes into this account's own properties, unlike POP3, whose port
		// MailServer sets as a system property.
		props.setProperty("mail.imap.port", String.valueOf(MailServer.IMAP));
		account = new IMAPAccount("127.0.0.1", "eve", "secret", props);
	}

	@After
	public void stopServer()
	{
		mail.stop();
	}

	@Test
	public void readsInbox() throws Exception
	{
		IteratorQueue<Email> queue = account.getInboxEmails();
		Set<String> subjects = new HashSet<String>();
		while (queue.hasNext()) subjects.add(queue.next().getSubject());
		assertEquals(Set.of("first", "second"), subjects);
	}

	@Test
	public void connectsAfterDeserialization() throws Exception
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bout))
		{
			out.writeObject(account);
		}
		IMAPAccount copy = (IMAPAccount) new ObjectInputStream(new ByteArrayInputStream(bout.toByteArray())).readObject();
		// Opening a store from the deserialized copy shows that it still holds what it needs to
		// connect. The store is closed right away.
		copy.getConnectedStore().close();
	}

	@Test
	public void folderWrapperReadsBack() throws Exception
	{
		Folder inbox = account.getConnectedStore().getFolder("INBOX");
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bout))
		{
			out.writeObject(new LocalSerializedFolderWrapper(inbox));
		}
		Folder copy = (Folder) new ObjectInputStream(new ByteArrayInputStream(bout.toByteArray())).readObject();
		// The copy must report the same URL name and full name. The original's store is closed
		// because getConnectedStore opened it.
		assertEquals(inbox.getURLName().toString(), copy.getURLName().toString());
		assertEquals("INBOX", copy.getFullName());
		inbox.getStore().close();
	}

	@Test
	public void backsUpToFilesAndZips() throws Exception
	{
		File dir = tmp.newFolder("eml");
		// With the zip flag false, the backup writes one .eml file per message, so two messages
		// give two files.
		IMAPBackup.backupToDir(account.getConnectedStore(), dir, null, false, false);
		assertEquals(2, files(dir, ".eml").size());

		File zipDir = tmp.newFolder("zip");
		IMAPBackup.backupToDir(account.getConnectedStore(), zipDir, null, true, false);
		int entries = 0;
		// Entries are summed over all zip files, so the check holds however the two messages are
		// split between archives.
		for (File zip : files(zipDir, ".zip"))
		{
			try (ZipFile z = new ZipFile(zip))
			{
				entries += z.size();
			}
		}
		assertEquals(2, entries);
	}

	@Test
	public void backsUpToDatabase() throws Exception
	{
		// a message without a Message-ID header gets a generated ID
		MimeMessage noID = new MimeMessage((Session) null)
		{
			@Override
			protected void updateMessageID() throws MessagingException
			{
				removeHeader("Message-ID");
			}
		};
		noID.setSubject("third");
		noID.setText("body three");
		noID.setRecipients(Message.RecipientType.TO, "eve@localhost");
		// Delivers straight into eve's mailbox through the GreenMail user, not over SMTP.
		eve.deliver(noID);
		Connection con = TestDB.connect();
		try (Statement st = con.createStatement())
		{
			// Dropping first keeps a table left over from a failed run from breaking the create.
			st.execute("drop table if exists mail_backup");
			st.execute("create table mail_backup (id varchar(255) primary key, content longblob)");
			SQLDatabase db = new SQLDatabase(con);
			// The arguments name the table, the key column and the content column. The last
			// argument is null.
			MessageEntryMapper<MessageEntry> mapper = new MessageEntryMapper<MessageEntry>(db, "mail_backup", "id", "content", MessageEntry.class, null);
			JDBCRowStore<MessageEntry> store = new JDBCRowStore<MessageEntry>(db, mapper, MessageEntry.class);
			IMAPBackup.backupToDB(account.getConnectedStore(), store, null, tmp.newFile("backup.log"));

			Set<String> subjects = new HashSet<String>();
			try (ResultSet rs = st.executeQuery("select id, content from mail_backup"))
			{
				while (rs.next())
				{
					Message stored = MessageEntry.createMessage(rs.getBinaryStream("content"));
					// Only messages that carry a Message-ID have their stored key checked against
					// it. The message without one is matched only by its subject below.
					if (MessageEntry.extractID(stored) != null) assertEquals(MessageEntry.extractID(stored), rs.getString("id"));
					subjects.add(stored.getSubject());
				}
			}
			assertEquals(Set.of("first", "second", "third"), subjects);
			// The table is dropped only on success; a failed run is covered by the drop at the
			// start.
			st.execute("drop table mail_backup");
		}
		finally
		{
			con.close();
		}
	}

	/**
	 * Walks the folder recursively, so files in subfolders are counted. The try block closes the
	 * stream, which holds open directory handles.
	 */
	private static Set<File> files(File dir, String suffix) throws Exception
	{
		try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath()))
		{
			return paths.map(p -> p.toFile()).filter(f -> f.getName().endsWith(suffix)).collect(Collectors.toSet());
		}
	}
}

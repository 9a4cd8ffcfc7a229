package com.lanrerel.net.mail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * GreenMail on 127.0.0.1 for the mail tests, on free ports. Accounts reach the POP3 port through
 * the JavaMail system property, the SMTP port through the account.
 */
final class MailServer
{
	static int SMTP, IMAP;

	private MailServer()
	{
	}

	static GreenMail start(String... users)
	{
		GreenMail mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] { ServerSetupTest.SMTP, ServerSetupTest.POP3, ServerSetupTest.IMAP }));
		mail.start();
		for (String user : users) mail.setUser(user + "@localhost", user, "secret");
		SMTP = mail.getSmtp().getPort();
		IMAP = mail.getImap().getPort();
		System.setProperty("mail.pop3.port", String.valueOf(mail.getPop3().getPort()));
		return mail;
	}

	static POP3Account account(String user) throws Exception
	{
		POP3Account account = new POP3Account("127.0.0.1", "127.0.0.1", user, "secret", user + "@localhost", false);
		account.setSmtpPort(SMTP);
		return account;
	}
}

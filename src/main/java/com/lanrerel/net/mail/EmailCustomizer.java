package com.lanrerel.net.mail;

import com.lanrerel.db.DatabaseException;

import javax.mail.internet.InternetAddress;

/**
 * Personalises a copy of a bulk email for one recipient before it is sent
 * (see POP3Account#sendEmails).
 */
public interface EmailCustomizer
{
	/**
	 * Adapts the email for the recipient.
	 * 
	 * @return false if the email is not to be sent to this recipient
	 * @throws DatabaseException if the recipient's data could not be read; the recipient is skipped
	 */
	boolean individualizeEmail(Email email, InternetAddress address) throws DatabaseException;
}

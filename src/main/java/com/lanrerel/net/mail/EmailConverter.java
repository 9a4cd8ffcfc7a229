package com.lanrerel.net.mail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Converts between Email and javax.mail messages. Messages are created with the session, the
 * "from" address and the headers of an account.
 */
public class EmailConverter
{
	private final POP3Account account;

	public EmailConverter(POP3Account account)
	{
		this.account = account;
	}

	/**
	 * Creates the message. Without a "from" address in the email, the account's is used. A text
	 * message alone gives a text/plain message, with an HTML message a multipart/alternative;
	 * attachments are put beside it in a multipart/mixed, or a multipart/related when the HTML
	 * refers to attachments by content ID.
	 */
	public MimeMessage createMessage(Email email) throws MessagingException
	{
		MimeMessage msg = new MimeMessage(account.getSession());
		POP3Account.setHeaders(msg, account.getHeaders().toArray(new Email.Header[0]));

		String from = email.getFrom() == null ? account.getFrom() : email.getFrom();
		if (from != null) msg.addFrom(InternetAddress.parse(from));
		setRecipients(msg, Message.RecipientType.TO, email.getTo());
		setRecipients(msg, Message.RecipientType.CC, email.getCC());
		setRecipients(msg, Message.RecipientType.BCC, email.getBCC());
		msg.setSubject(email.getSubject(), "UTF-8");

		String text = email.getTextMessage();
		String html = email.getHtmlMessage();
		Email.Attachment[] attachments = email.getAttachments();

		if (attachments.length == 0)
		{
			setBody(msg, text, html);
			return msg;
		}
		MimeBodyPart body = new MimeBodyPart();
		setBody(body, text, html);

		String subtype = "mixed";
		for (Email.Attachment att : attachments)
		{
			if (html != null && att.getContentID() != null) subtype = "related";
		}
		MimeMultipart multipart = new MimeMultipart(subtype);
		multipart.addBodyPart(body);
		for (Email.Attachment att : attachments)
		{
			MimeBodyPart part = new MimeBodyPart();
			part.setDataHandler(new DataHandler(new ByteArrayDataSource(att.getData(), att.getContentType())));
			for (Email.Header header : att.getHeaders()) part.addHeader(header.getName(), header.getValue());
			if (att.getName() != null) part.setFileName(att.getName());
			if (att.getContentID() != null) part.setContentID("<" + att.getContentID() + ">");
			multipart.addBodyPart(part);
		}
		msg.setContent(multipart);
		return msg;
	}

	private static void setBody(MimePart part, String text, String html) throws MessagingException
	{
		if (html == null)
		{
			part.setText(text, "UTF-8");
		}
		else if (text.length() < 1)
		{
			part.setText(html, "UTF-8", "html");
		}
		else
		{
			MimeMultipart alternative = new MimeMultipart("alternative");
			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setText(text, "UTF-8");
			alternative.addBodyPart(textPart);
			MimeBodyPart htmlPart = new MimeBodyPart();
			htmlPart.setText(html, "UTF-8", "html");
			alternative.addBodyPart(htmlPart);
			part.setContent(alternative);
		}
	}

	private static void setRecipients(Message msg, Message.RecipientType type, String line) throws MessagingException
	{
		if (line != null && line.trim().length() > 0) msg.setRecipients(type, InternetAddress.parse(line));
	}

	/**
	 * Reads addresses, subject, sent date, message ID, the text and HTML messages and the
	 * attachments from the message. Parts with a file name or an "attachment" disposition, and
	 * all parts that are neither text nor HTML, become attachments.
	 */
	public static Email extractEmail(Message msg) throws MessagingException, IOException
	{
		Email email = new Email();
		email.setFrom(toLine(msg.getFrom()));
		email.setTo(toLine(msg.getRecipients(Message.RecipientType.TO)));
		email.setCC(toLine(msg.getRecipients(Message.RecipientType.CC)));
		email.setBCC(toLine(msg.getRecipients(Message.RecipientType.BCC)));
		email.setSubject(msg.getSubject());
		email.sentDate = msg.getSentDate();
		String[] ids = msg.getHeader(Email.ID_KEY);
		email.messageID = ids == null ? null : ids[0];
		extractContent(email, msg);
		return email;
	}

	private static String toLine(Address[] addresses)
	{
		return addresses == null ? null : InternetAddress.toString(addresses);
	}

	private static void extractContent(Email email, Part part) throws MessagingException, IOException
	{
		if (part.isMimeType("multipart/*"))
		{
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) extractContent(email, multipart.getBodyPart(i));
			return;
		}

		boolean attached = Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null;
		if (!attached && part.isMimeType("text/plain"))
		{
			email.setTextMessage(email.getTextMessage() + part.getContent());
		}
		else if (!attached && part.isMimeType("text/html"))
		{
			String html = email.getHtmlMessage();
			email.setHtmlMessage(html == null ? (String) part.getContent() : html + part.getContent());
		}
		else
		{
			Email.Attachment att = new Email.Attachment(part.getFileName(), part.getInputStream().readAllBytes(),
				new ContentType(part.getContentType()).getBaseType());
			if (part instanceof MimePart && ((MimePart) part).getContentID() != null)
			{
				att.setContentID(((MimePart) part).getContentID().replaceAll("^<|>$", ""));
			}
			if (Part.INLINE.equalsIgnoreCase(part.getDisposition())) att.addHeader("Content-Disposition", Part.INLINE);
			email.addAttachment(att);
		}
	}

	/**
	 * Writes the message in EML format (its MIME stream) and closes the stream.
	 */
	public static void saveEML(Message msg, OutputStream out) throws IOException, MessagingException
	{
		try
		{
			msg.writeTo(out);
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Returns the message's MIME stream as text.
	 */
	public static String exportAsString(Message msg) throws IOException, MessagingException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		msg.writeTo(bout);
		return bout.toString("UTF-8");
	}
}

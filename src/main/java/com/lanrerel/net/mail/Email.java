package com.lanrerel.net.mail;

import com.lanrerel.io.MyFile;
import com.lanrerel.util.DetailedString;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;

import javax.activation.FileTypeMap;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * An email independent of any mail session: addresses, subject, a text and an optional HTML
 * message and attachments. Address fields hold address lines (comma separated addresses).
 * EmailConverter turns it into a MimeMessage and a received Message back into an Email.
 */
public class Email implements DetailedString
{
	/**
	 * Name of the header that holds the unique ID of a message.
	 */
	public static final String ID_KEY = "Message-ID";

	/**
	 * A header line: name and value.
	 */
	public static class Header
	{
		private final String name;
		private final String value;

		public Header(String name, String value)
		{
			this.name = name;
			this.value = value;
		}

		public String getName()
		{
			return name;
		}

		public String getValue()
		{
			return value;
		}

		@Override
		public String toString()
		{
			return name + ": " + value;
		}
	}

	/**
	 * A file sent with an email. An attachment with a content ID is referred to from the HTML
	 * message as "cid:" + ID.
	 */
	public static class Attachment
	{
		private final String name;
		private final byte[] data;
		private String contentType;
		private String contentID;
		private final ArrayList<Header> headers = new ArrayList<Header>();

		/**
		 * @param name the file name (may be null)
		 * @param data the content
		 * @param contentType the MIME type; null guesses it from the name and the content
		 */
		public Attachment(String name, byte[] data, String contentType)
		{
			this.name = name;
			this.data = data;
			this.contentType = contentType;
		}

		public String getName()
		{
			return name;
		}

		public byte[] getData()
		{
			return data;
		}

		/**
		 * Returns the MIME type. Without a given one it is taken from the file name, else from the
		 * first bytes of the content, else "application/octet-stream".
		 */
		public synchronized String getContentType()
		{
			if (contentType == null)
			{
				String type = FileTypeMap.getDefaultFileTypeMap().getContentType(name == null ? "" : name);
				if (type == null || type.equals("application/octet-stream"))
				{
					try
					{
						type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(data));
					}
					catch (IOException ignore)
					{
						type = null;
					}
				}
				contentType = type == null ? "application/octet-stream" : type;
			}
			return contentType;
		}

		public String getContentID()
		{
			return contentID;
		}

		/**
		 * @param contentID the ID without angle brackets
		 */
		public void setContentID(String contentID)
		{
			this.contentID = contentID;
		}

		/**
		 * Adds a header that is set on the attachment's MIME part.
		 */
		public void addHeader(String name, String value)
		{
			headers.add(new Header(name, value));
		}

		public Header[] getHeaders()
		{
			return headers.toArray(new Header[headers.size()]);
		}

		public void saveToFile(File file) throws IOException
		{
			Files.write(file.toPath(), data);
		}

		/**
		 * Saves the attachment under its name into the directory.
		 * 
		 * @return the file written
		 */
		public MyFile saveToDir(File dir) throws IOException
		{
			String fileName = name == null ? null : new File(name).getName();
			if (fileName == null || fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) fileName = "attachment";
			MyFile file = new MyFile(dir, fileName);
			saveToFile(file);
			return file;
		}

		@Override
		public String toString()
		{
			return name + " (" + getContentType() + ", " + data.length + " bytes)";
		}
	}

	private String from;
	private String to;
	private String cc;
	private String bcc;
	private String subject;
	private String textMessage = "";
	private String htmlMessage;
	private final ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	/**
	 * Set by EmailConverter for received messages.
	 */
	Date sentDate;
	String messageID;

	public Email()
	{
	}

	/**
	 * Copies the email. The attachments are shared, the list holding them is not.
	 */
	public Email(Email email)
	{
		from = email.from;
		to = email.to;
		cc = email.cc;
		bcc = email.bcc;
		subject = email.subject;
		textMessage = email.textMessage;
		htmlMessage = email.htmlMessage;
		attachments.addAll(email.attachments);
		sentDate = email.sentDate;
		messageID = email.messageID;
	}

	/**
	 * Reads the email from a message.
	 */
	public Email(Message msg) throws MessagingException, IOException
	{
		this(EmailConverter.extractEmail(msg));
	}

	public String getFrom()
	{
		return from;
	}

	public void setFrom(String from)
	{
		this.from = from;
	}

	public String getTo()
	{
		return to;
	}

	public void setTo(String to)
	{
		this.to = to;
	}

	public String getCC()
	{
		return cc;
	}

	public void setCC(String cc)
	{
		this.cc = cc;
	}

	public String getBCC()
	{
		return bcc;
	}

	public void setBCC(String bcc)
	{
		this.bcc = bcc;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	/**
	 * @return the text message; empty, not null, when there is none
	 */
	public String getTextMessage()
	{
		return textMessage;
	}

	public void setTextMessage(String textMessage)
	{
		this.textMessage = textMessage == null ? "" : textMessage;
	}

	/**
	 * @return the HTML message or null
	 */
	public String getHtmlMessage()
	{
		return htmlMessage;
	}

	public void setHtmlMessage(String htmlMessage)
	{
		this.htmlMessage = htmlMessage;
	}

	/**
	 * @return the date a received message was sent, else null
	 */
	public Date getSentDate()
	{
		return sentDate;
	}

	/**
	 * @return the ID of a received message, else null
	 */
	public String getMessageID()
	{
		return messageID;
	}

	public Attachment[] getAttachments()
	{
		return attachments.toArray(new Attachment[attachments.size()]);
	}

	public void addAttachment(Attachment attachment)
	{
		attachments.add(attachment);
	}

	/**
	 * Attaches the file under its name.
	 */
	public void addAttachment(File file) throws IOException
	{
		addAttachment(new Attachment(file.getName(), Files.readAllBytes(file.toPath()), null));
	}

	/**
	 * Checks a line of comma separated addresses. Null passes.
	 */
	public static void validateAddressLine(String line) throws AddressException
	{
		if (line == null) return;
		for (InternetAddress adr : InternetAddress.parse(line, true)) adr.validate();
	}

	/**
	 * Checks a single address.
	 */
	public static void validateEmail(String address) throws AddressException
	{
		new InternetAddress(address, true).validate();
	}

	@Override
	public String toDetailedString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("From: " + from);
		sb.append("\nTo: " + to);
		if (cc != null) sb.append("\nCc: " + cc);
		if (bcc != null) sb.append("\nBcc: " + bcc);
		sb.append("\nSubject: " + subject);
		if (sentDate != null) sb.append("\nSent: " + sentDate);
		if (messageID != null) sb.append("\n" + ID_KEY + ": " + messageID);
		sb.append("\n\n" + textMessage);
		if (htmlMessage != null) sb.append("\n\nHTML:\n" + htmlMessage);
		for (Attachment att : attachments) sb.append("\n\nattachment: " + att);
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return "Email(from=" + from + "; to=" + to + "; subject=" + subject + ")";
	}
}

/*
 * Writes a page into a temporary folder with a linked stylesheet and a PNG, then turns it into an
 * Email. The image must become the single attachment, referenced by content ID, while the CSS is
 * inlined into the HTML. The other tests check that text from a string source keeps non-ASCII
 * characters and that MailScanner pulls addresses out of plain text. No mail server is started in
 * this class; the account is used only to build a MIME message.
 */
package com.lanrerel.net.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.mail.internet.InternetAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A local HTML page into an email with inline parts, and address harvesting from text (from a
 * local web in SpiderTest).
 */
public class HtmlEmailExtractorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void inlinesImageAndStylesheet() throws Exception
	{
		File dir = tmp.newFolder("page");
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "logo.png"));
		Files.writeString(new File(dir, "style.css").toPath(), "p { color: maroon; }");
		File page = new File(dir, "index.html");
		Files.writeString(page.toPath(), "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"></head>"
			+ "<body><p>Hello reader</p><img src=\"logo.png\"></body></html>");

		Email email = new HtmlEmailExtractor().generateEmail(page);
		// Only one attachment is expected, because the stylesheet goes into the HTML body rather
		// than becoming a part.
		assertEquals(1, email.getAttachments().length);
		Email.Attachment image = email.getAttachments()[0];
		assertEquals("logo.png", image.getName());
		assertEquals("image/png", image.getContentType());
		assertTrue(email.getHtmlMessage().contains("cid:" + image.getContentID()));
		assertTrue(email.getHtmlMessage().contains("color: maroon"));
		// The img source must no longer end with the file name in quotes, since it is replaced by
		// the cid: reference above.
		assertFalse(email.getHtmlMessage().contains("logo.png\""));
		assertTrue(email.getTextMessage().contains("Hello reader"));

		// the inline image goes out as a related part with its content ID
		String mime = EmailConverter.exportAsString(MailServer.account("ann").createMessage(email));
		assertTrue(mime.contains("multipart/related"));
		assertTrue(mime.contains("Content-ID: <" + image.getContentID() + ">"));
	}

	@Test
	public void keepsNonAsciiTextOfStringSource() throws Exception
	{
		Email email = new HtmlEmailExtractor().extractPattern("<html><body><p>Grüße</p></body></html>");
		assertTrue(email.getTextMessage(), email.getTextMessage().contains("Grüße"));
	}

	@Test
	public void harvestsAddressesFromText() throws Exception
	{
		// "@home" has no local part, so it must not match. The parentheses around bob's address
		// must not be taken into it.
		String text = "write to ann@example.org or (bob@example.org); not an address: @home";
		assertEquals(Set.of("ann@example.org", "bob@example.org"), addresses(MailScanner.scanForAddresses(text)));
	}

	private static Set<String> addresses(InternetAddress[] found)
	{
		// Only the address strings are compared, so order and duplicates do not matter.
		return Arrays.stream(found).map(InternetAddress::getAddress).collect(Collectors.toSet());
	}
}

package com.lanrerel.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.lanrerel.db.AbstractDBEntry;
import com.lanrerel.db.CollectionClassStore;
import com.lanrerel.db.Database;
import com.lanrerel.db.DefaultUserLoginStore;
import com.lanrerel.db.UserImpl;
import com.lanrerel.image.ImageUtils;
import com.lanrerel.image.Imageable;
import com.lanrerel.servlet.barcode.BarcodeImageServlet;
import com.lanrerel.sql.RowItem;
import com.lanrerel.sql.SQLDatabase;
import com.lanrerel.sql.TestDB;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The servlets and the authentication filter in Jetty on 127.0.0.1.
 */
public class ServletsTest
{
	/**
	 * An entry that shows itself as HTML.
	 */
	public static class Page extends AbstractDBEntry implements HtmlSupported
	{
		private static final long serialVersionUID = 1L;

		public Page(Object id)
		{
			super(id);
		}

		@Override
		public String toHtml(Object request)
		{
			// Ignores the request; the id in the heading shows which entry was served.
			return "<html><body><h1>page " + getID() + "</h1></body></html>";
		}
	}

	/**
	 * An entry that shows itself as an image.
	 */
	public static class Picture extends AbstractDBEntry implements Imageable
	{
		private static final long serialVersionUID = 1L;

		public Picture(Object id)
		{
			super(id);
		}

		@Override
		public Image getDisplayImage()
		{
			// The picture is the id drawn as text; the servlet scales it to the width and height
			// asked for.
			return ImageUtils.generateTextImage("picture " + getID());
		}

		@Override
		public Image getDisplayIcon()
		{
			return null;
		}
	}

	/**
	 * The caller's servlet: one store over the database's table, and two in memory.
	 */
	public static class EntryServlet extends DBEntryServlet
	{
		private static final long serialVersionUID = 1L;

		@Override
		protected Database<?> createDatabase() throws Exception
		{
			// Adds three stores to the database built from the init parameters: RowItem rows of
			// servlet_items keyed by id with a name column, and fixed in-memory lists that hold
			// only page p1 and only picture i1.
			SQLDatabase db = (SQLDatabase) super.createDatabase();
			db.putClassStore(RowItem.class, db.generateGenericClassStore("servlet_items", "id", "name"));
			db.putClassStore(Page.class, new CollectionClassStore<Page>(db, Page.class, false, List.of(new Page("p1"))));
			db.putClassStore(Picture.class, new CollectionClassStore<Picture>(db, Picture.class, false, List.of(new Picture("i1"))));
			return db;
		}
	}

	private Server server;
	private String base;

	@Before
	public void startJetty() throws Exception
	{
		try (Connection con = TestDB.connect())
		{
			// Recreated for each test with the single row w1, Widget, which the text entry check
			// reads.
			TestDB.exec(con, "drop table if exists servlet_items", "create table servlet_items (id varchar(20) primary key, name varchar(50))",
				"insert into servlet_items values ('w1', 'Widget')");
		}

		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Port 0 lets the system choose a free port, read back through getLocalPort after start.
		connector.setPort(0);
		server.addConnector(connector);
		// web.xml maps /text-image, /barcode and a plain DBEntryServlet (no stores) at /entry
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// A servlet that fails to start makes server.start throw, so a broken setup fails the test
		// at once.
		context.setThrowUnavailableOnStartupException(true);
		// A second mapping of the text image servlet, reached only through the filter below.
		context.addServlet(TextImageServlet.class, "/secure/text-image");
		ServletHolder entries = new ServletHolder(new EntryServlet());
		// The part after the prefix has the form host:port/name; for "localhost:3306/test", the
		// host is taken before the first colon, "3306" between that colon and the first slash, and
		// "test" after it.
		String db = TestDB.URL.substring("jdbc:mysql://".length());
		entries.setInitParameter("db.type", "MySQL");
		entries.setInitParameter("db.server", db.substring(0, db.indexOf(':')));
		entries.setInitParameter("db.port", db.substring(db.indexOf(':') + 1, db.indexOf('/')));
		entries.setInitParameter("db.name", db.substring(db.indexOf('/') + 1));
		entries.setInitParameter("db.user", TestDB.USER);
		entries.setInitParameter("db.password", TestDB.PASSWORD);
		context.addServlet(entries, "/entries");

		UserImpl alice = new UserImpl(1, "alice");
		alice.setPassword("wonder".toCharArray());
		// The login store knows only alice, whose password is wonder.
		UserAuthenticationFilter filter = new UserAuthenticationFilter(new DefaultUserLoginStore(alice), null);
		filter.setRealm("lanrerel");
		context.addFilter(new FilterHolder(filter), "/secure/*", EnumSet.of(DispatcherType.REQUEST));
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort();
	}

	@After
	public void stopJetty() throws Exception
	{
		// server is still null when the database setup throws before it is created.
		if (server != null) server.stop();
	}

	@Test
	public void servesTextAndBarcodeImages() throws Exception
	{
		BufferedImage text = ImageIO.read(new URL(base + "/text-image?" + TextImageServlet.generateQueryString(
			"Hello", new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 30), java.awt.Color.BLACK, java.awt.Color.WHITE, false)));
		// A single line of large text is wider than it is tall.
		assertTrue(text.getWidth() > text.getHeight());
		// a font size beyond the largest drawn one, as fontSize or in font, is drawn at the largest
		int height = ImageIO.read(new URL(base + "/text-image?text=x&fontSize=200")).getHeight();
		assertEquals(height, ImageIO.read(new URL(base + "/text-image?text=x&fontSize=1000")).getHeight());
		assertEquals(height, ImageIO.read(new URL(base + "/text-image?text=x&font=arial-plain-1000")).getHeight());

		// The Code128 image must decode with ZXing to the exact text it was made from, space
		// included.
		HttpURLConnection con = open(base + "/barcode?" + BarcodeImageServlet.generateQuery("LANRE 61", "Code128", false, "UTF-8"), null);
		assertEquals("image/png", con.getContentType());
		BufferedImage code = ImageIO.read(con.getInputStream());
		assertEquals("LANRE 61", new MultiFormatReader().decode(
			new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(code)))).getText());

		// a CAPTCHA draws its string again once the string changes
		CAPTCHA captcha = new CAPTCHA("xk7Q");
		// The width of the first image is the base for comparing with the longer string.
		int width = ImageIO.read(captcha.getImageData()).getWidth();
		captcha.setString("a much longer code");
		assertTrue(ImageIO.read(captcha.getImageData()).getWidth() > width);
		assertEquals("image/png", captcha.getContentType());
	}

	@Test
	public void servesEntriesAsHtmlImageAndText() throws Exception
	{
		HttpURLConnection html = open(entry(Page.class, "p1"), null);
		assertTrue(html.getContentType().startsWith("text/html"));
		assertTrue(read(html).contains("<h1>page p1</h1>"));

		// Scaling to 40x20 must give a PNG exactly 40 wide.
		HttpURLConnection png = open(entry(Picture.class, "i1") + "&width=40&height=20", null);
		assertEquals("image/png", png.getContentType());
		assertEquals(40, ImageIO.read(png.getInputStream()).getWidth());

		// RowItem has no HTML or image form, so the row comes back as plain text that holds its
		// name column.
		HttpURLConnection text = open(entry(RowItem.class, "w1"), null);
		assertTrue(text.getContentType().startsWith("text/plain"));
		assertTrue(read(text).contains("Widget"));
		// a request that fails is answered with an error status
		assertEquals(500, open(base + "/entries?class=no.such.Entry&id=w1", null).getResponseCode());
	}

	@Test
	public void filterAsksForCredentials() throws Exception
	{
		HttpURLConnection anonymous = open(base + "/secure/text-image?text=x", null);
		// A request without credentials gets 401, and the challenge names the realm set on the
		// filter.
		assertEquals(401, anonymous.getResponseCode());
		assertTrue(anonymous.getHeaderField("WWW-Authenticate").contains("lanrerel"));
		assertEquals(401, open(base + "/secure/text-image?text=x", "alice:wrong").getResponseCode());
		HttpURLConnection bearer = open(base + "/secure/text-image?text=x", null);
		// The header is set before getResponseCode sends the request; a Bearer token is refused
		// like a wrong password.
		bearer.setRequestProperty("Authorization", "Bearer x");
		assertEquals(401, bearer.getResponseCode());
		// Only the right Basic credentials reach the servlet, which answers with its PNG.
		HttpURLConnection alice = open(base + "/secure/text-image?text=x", "alice:wonder");
		assertEquals(200, alice.getResponseCode());
		assertEquals("image/png", alice.getContentType());
	}

	private String entry(Class<?> type, String id) throws Exception
	{
		// The class name is URL-encoded, but the id is appended as it is, which the plain ids used
		// here allow.
		return base + "/entries?class=" + URLEncoder.encode(type.getName(), "UTF-8") + "&id=" + id;
	}

	/**
	 * openConnection does not send anything yet, so callers can still add headers. credentials has
	 * the form user:password and is sent Base64-encoded as a Basic header.
	 */
	private static HttpURLConnection open(String url, String credentials) throws IOException
	{
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		if (credentials != null)
		{
			con.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		return con;
	}

	private static String read(HttpURLConnection con) throws IOException
	{
		// Decodes the body as UTF-8 and closes the stream; an error status makes getInputStream
		// throw an IOException.
		try (InputStream in = con.getInputStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}

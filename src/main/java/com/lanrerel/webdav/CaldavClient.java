package com.lanrerel.webdav;

import com.lanrerel.ThirdParty;
import com.lanrerel.util.XmlHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.data.CalendarParser;
import net.fortuna.ical4j.data.CalendarParserFactory;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ParameterFactoryRegistry;
import net.fortuna.ical4j.model.PropertyFactoryRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.CalendarComponent;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Version;

import org.xml.sax.SAXException;

/**
 * A CalDAV client.
 * 
 * <p>Dependencies:<br/>
 * iCal4j (net.fortuna.ical4j.ical4j.jar)<br/>
 * HTTPClient (org.apache.httpcomponents)<br/>
 * XmlHelper (com.lanrerel)
 */
@ThirdParty({ "iCal4j (net.fortuna.ical4j)", "Apache Commons HttpClient (org.apache.http)" })
public class CaldavClient extends WebdavClient {
	/** Default iCalendar product id */
	public static final String PRODID = "-//Lanrerel.com//CalDAV Client//DE";
	
	public CaldavClient(URL url, String user, String password) throws IOException {
		super(url, user, password);
	}

	public XmlHelper getCalendarXml() throws IOException, SAXException, ParserConfigurationException {
		URL calurl = getURLFor("xml");
		String xml = getUrlContent(calurl);
		return new XmlHelper(xml);
	}
	
	public Calendar getCalendarIcs() throws IOException, ParserException {
		// The whole response is read into a string before it is parsed.
		return parseCalendarIcs(new StringReader(getCalendarIcsContent()));
	}

	public String getCalendarIcsContent() throws IOException {
		return getUrlContent(getURLFor("ics"));		
	}

	public static Calendar parseCalendarIcs(Reader reader) throws IOException, ParserException {
		CalendarBuilder builder = createCalendarBuilder();
		return builder.build(reader);		
	}

	URL getURLFor(String suffix) throws MalformedURLException {
		String urlText = getUrl().toString();
		if(urlText.endsWith("/")) urlText = urlText.substring(0, urlText.length() - 1);
		urlText = urlText + "." + suffix;
		return new URL(urlText);
	}
	
	/**
	 * Creates a new {@link CalendarBuilder} with valid, parsing and unfolding state of relaxed to avoid errors during parsing.
	 * @return the calendar builder
	 */
	public static CalendarBuilder createCalendarBuilder() {
		// setting validation/parsing/unfolding rules to relaxed mode to avoid parsing errors
		System.setProperty("ical4j.validation.relaxed", "true");
		// These are JVM-wide system properties, so they affect every later ical4j use in the
		// process, not just this builder. They are set before the parser and builder are created.
		System.setProperty("ical4j.parsing.relaxed", "true");
		System.setProperty("ical4j.unfolding.relaxed", "true");
		
		CalendarParser parser = CalendarParserFactory.getInstance().createParser();
		PropertyFactoryRegistry propsFR = new PropertyFactoryRegistry();
		// ACKNOWLEDGED lines are mapped to AcknowledgedProperty so the builder creates that class
		// for them.
		propsFR.register(AcknowledgedProperty.ACK, new AcknowledgedProperty.Factory());
		ParameterFactoryRegistry paramFR = new ParameterFactoryRegistry();
		// EMAIL parameters are mapped to EmailParameter in the same way.
		paramFR.register(EmailParameter.EMAIL, new EmailParameter.Factory());
		TimeZoneRegistry tzRegistry = TimeZoneRegistryFactory.getInstance().createRegistry();
		return new CalendarBuilder(parser, propsFR, paramFR, tzRegistry);		
	}
		
	/**
	 * Exports one component to the given file as iCalendar.
	 * @param cc the calendar component
	 * @param file the file
	 * @param charset the charset
	 * @throws IOException
	 */
	public static void export(CalendarComponent cc, File file, String charset) throws IOException {
		Calendar cal = new Calendar();
		// PRODID, VERSION 2.0 and CALSCALE GREGORIAN are added so the single component is written
		// inside a complete VCALENDAR.
		cal.getProperties().add(new ProdId(PRODID));
		cal.getProperties().add(Version.VERSION_2_0);
		cal.getProperties().add(CalScale.GREGORIAN);
		cal.getComponents().add(cc);
		export(cal, file, charset);		
	}

	/**
	 * Exports the given calendar as iCalendar to a file
	 * @param cal the calendar
	 * @param file the file
	 * @param charset the charset
	 * @throws IOException
	 */
	public static void export(Calendar cal, File file, String charset) throws IOException {
		CalendarOutputter cout = new CalendarOutputter();
		// An existing file is overwritten. An unsupported charset name fails with
		// UnsupportedEncodingException, which is an IOException.
		FileOutputStream fos = new FileOutputStream(file);
		try {
			cout.output(cal, new OutputStreamWriter(fos, charset));
		} finally {
			fos.close();
		}
	}
}

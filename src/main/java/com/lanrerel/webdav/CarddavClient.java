package com.lanrerel.webdav;

import com.lanrerel.ThirdParty;
import com.lanrerel.Todo;
import com.lanrerel.net.Spider;
import com.lanrerel.util.Strings;
import com.lanrerel.util.XmlHelper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implements the CardDAV protocol for synchronizing the contact data.
 * <p>Dependencies:<br/>
 * HTTPClient (org.apache.httpcomponents)<br/>
 * XmlHelper (com.lanrerel)
 * <p>
 * Contacts are stored as vCards and they can be thought of as an address book.
 * 
 */
@ThirdParty({ "Apache Commons HttpClient (org.apache.http)" })
public class CarddavClient extends WebdavClient {

	public CarddavClient(URL url, String username, String password) {
		super(url, username, password);
	}

	/**
	 * Lists all cards.
	 * @return the XML from the server
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws URISyntaxException 
	 */
	public XmlHelper listCardXml() throws IOException, SAXException, ParserConfigurationException, URISyntaxException {
		// This PROPFIND body asks the server for all properties of each resource.
		return propfind("<d:propfind xmlns:d=\"DAV:\"><d:allprop/></d:propfind>");
	}	
	
	public Collection<Properties> listInfo() throws IOException, SAXException, ParserConfigurationException, URISyntaxException {
		ArrayList<Properties> list = new ArrayList<Properties>();		
		for(XmlHelper response: parseResponses(listCardXml())) {
			Properties p = new Properties();
			p.put("href", response.getTagText("D:href"));
			XmlHelper propstat = new XmlHelper(response.getFirstChild("D:propstat", false));
			XmlHelper prop = new XmlHelper(propstat.getFirstChild("D:prop", false));
			NodeList nlist = prop.getElement().getChildNodes();
			// A response whose prop element has no children is dropped entirely, href included.
			if(nlist == null || nlist.getLength() == 0) continue;
			for(int i = 0; i < nlist.getLength(); i++) {
				Node n = nlist.item(i);
				if(n instanceof Element == false) continue;
				Element e = (Element) n;
				String name = e.getTagName();
				// Tag names are matched literally, so only elements that the server writes with
				// the "D:" prefix are kept.
				if(name.startsWith("D:") == false) continue;
				name = name.substring(2);
				// "get" is stripped, e.g. "D:getetag" becomes "etag" and "D:getcontentlength"
				// becomes "contentlength".
				if(name.startsWith("get")) name = name.substring(3);
				String txt = e.getTextContent();
			    // Empty values are not stored, so the key is absent rather than blank.
			    if(Strings.isEmpty(txt)) continue;
			    // etag is stored unquoted. contentlength is stored as an Integer, so getProperty
			    // will not return it, and a non-numeric value throws NumberFormatException.
			    if(name.equals("etag"))
			    	p.put(name, txt = unquote(txt));
			    else if(name.equals("contentlength"))
			    	p.put(name, Integer.parseInt(txt));
			    else
			    	p.put(name, txt);
			}
			list.add(p);
		}		
		return list;
	}
	
    /**
     * Lists all cards.
     * 
     * @return the headers of all cards
     * @throws ParserConfigurationException 
     * @throws SAXException 
     * @throws IOException 
     * @throws URISyntaxException 
     */
    public ArrayList<CardHeader> listCards() throws IOException, SAXException, ParserConfigurationException, URISyntaxException {
    	ArrayList<CardHeader> list = new ArrayList<CardHeader>();		
    	for(XmlHelper response: parseResponses(listCardXml())) {
    		String id = response.getTagText("D:href");
    		// Both displayname and getetag are read from the propstat element.
    		XmlHelper propstat = new XmlHelper(response.getFirstChild("D:propstat", false));
    		CardHeader entry = new CardHeader(
    				id,
    				propstat.getTagText("D:displayname"),
    				unquote(propstat.getTagText("D:getetag")));
    		list.add(entry);    		
    	}
        return list;
    }		
		
	protected String unquote(String text) {
		if(text == null) return null;
		text = text.trim();
		// Example: "\"abc\"" becomes "abc". Text shorter than 3 characters, such as "\"\"", is
		// returned trimmed but still quoted. The closing quote is checked only when assertions are
		// enabled.
		if(text.startsWith("\"") == false || text.length() < 3) return text;
		assert text.charAt(text.length() - 1) == '\"';
		text = text.substring(1, text.length() - 1);
		return text;
	}

	/**
     * Loads the vcard content.
     * 
     * @return the server's response
	 * @throws IOException 
	 * @throws ParserConfigurationException 
	 * @throws SAXException 
	 * @throws URISyntaxException 
     */
    public XmlHelper loadCardData() throws IOException, SAXException, ParserConfigurationException, URISyntaxException {
    	return loadCardData(null);
    }

    /**
     * Loads the vcard content.
     * 
     * @param ids the set of ids or null to get all
     * 
     * @return the server's response
     * @throws URISyntaxException 
     * @throws ParserConfigurationException 
     * @throws SAXException 
     * @throws IOException 
     */
    public XmlHelper loadCardData(Collection<String> ids) throws IOException, SAXException, ParserConfigurationException, URISyntaxException {
    	String requestXml;
    	// A null or empty id collection both lead to a query for every card.
    	if(ids == null || ids.isEmpty()) {
    		StringBuilder sb = new StringBuilder("<C:addressbook-query xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\">"); 
    		sb.append("<D:prop><C:address-data/></D:prop>");
    		sb.append("</C:addressbook-query>");
    		requestXml = sb.toString();
    	}
    	else {
    		StringBuilder sb = new StringBuilder("<C:addressbook-multiget xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\">"); 
    		sb.append("<D:prop><D:getetag/><C:address-data/></D:prop>");
    		for(String id: ids) {
    			sb.append("<D:href>");
    			// Each id is XML-escaped before it is embedded as an href.
    			sb.append(Strings.encodeXML(id));
    			sb.append("</D:href>");    			
    		}
    		sb.append("</C:addressbook-multiget>");
    		requestXml = sb.toString();
    	}
		// The request body is sent as a REPORT.
		return report(requestXml);
	}
    
    @Todo("not working yet")
    public XmlHelper loadCardDataForCategory(String category) throws IOException, SAXException, ParserConfigurationException, URISyntaxException {
    	StringBuilder sb = new StringBuilder("<d:propfind xmlns:d=\"DAV:\"><d:prop><d:allprop/></d:prop>");
    	sb.append("<C:filter test=\"allof\">");
    	sb.append("<C:prop-filter name=\"CATEGORIES\" test=\"allof\">");
    	sb.append("<C:text-match collation=\"i;unicode-casemap\" match-type=\"contains\">");
    	sb.append(Strings.encodeXML(category));
    	sb.append("</C:text-match>");
    	sb.append("</C:prop-filter>");
    	sb.append("</C:filter>");
    	sb.append("<C:limit><C:nresults>10</C:nresults></C:limit>");
    	sb.append("</d:propfind>");    	
    	XmlHelper xml = propfind(sb.toString());
    	HashSet<String> set = new HashSet<String>();
    	for(XmlHelper response: parseResponses(xml)) {
    		String id = response.getTagText("D:href");
    		set.add(id);
    	}
    	return loadCardData(set);
	}
    
	/**
	 * Loads the content of one vCard.
	 * 
	 * @param refid the card id
	 * @return the card's contents 
	 * @throws URISyntaxException
	 * @throws ParserConfigurationException 
	 * @throws IOException 
	 * @throws SAXException 
	 */
	public String loadCardContent(String refid)
	throws SAXException, IOException, ParserConfigurationException, URISyntaxException {
		// refid is used as the absolute path. Only the protocol, host and port are taken from the
		// base URL.
		URI uri = new URI(getUrl().getProtocol(), null, getUrl().getHost(), getUrl().getPort(), null, null, null).resolve(new URI(refid));
		Spider spider = new Spider(uri.toURL());
		// Basic authentication is used, so getPassword must not return null here.
		spider.setBasicAuthentication(getUsername(), getPassword().toCharArray());
		return spider.getContentAsString(getCharset());
	}

	/**
	 * Parses the address data from the response.
	 * 
	 * @param xml the response
	 * @return the address data texts
	 * @throws DOMException
	 * @throws IOException
	 */
	public static ArrayList<String> parseAddressData(XmlHelper xml)
	throws DOMException, IOException {
		ArrayList<String> list = new ArrayList<String>();
		// The text of each address-data element is collected in document order.
		for(Element element: xml.getChildElements("C:address-data", true)) 
			list.add(element.getTextContent());
		return list;
	}
	

	public static ArrayList<XmlHelper> parseResponses(XmlHelper xml) throws DOMException, IOException {	
		ArrayList<XmlHelper> list = new ArrayList<XmlHelper>();
		// Only elements named exactly "D:response" are collected.
		for(Element element: xml.getChildElements("D:response", false)) {
			list.add(new XmlHelper(element));
		}
		return list;
	}
	
	public static String parseEtag(String source) throws SAXException, IOException, ParserConfigurationException {
		return parseEtag(new XmlHelper(source));
	}
	
	public static String parseEtag(XmlHelper xml) {
		// The etag is returned as the server wrote it, quotes included, unlike listCards, which
		// unquotes it.
		return xml.getTagText("D:getetag");
	}
		
}

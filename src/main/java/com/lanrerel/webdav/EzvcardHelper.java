package com.lanrerel.webdav;

import com.lanrerel.ThirdParty;
import com.lanrerel.crm.AddressInfoImpl;
import com.lanrerel.crm.Contact;
import com.lanrerel.crm.ContactImpl;
import com.lanrerel.crm.GlobalAddress;
import com.lanrerel.crm.Person;
import com.lanrerel.crm.PersonImpl;
import com.lanrerel.crm.SnailMailAddress;
import com.lanrerel.db.Keyword;
import com.lanrerel.io.BinaryData;
import com.lanrerel.math.GeoPoint;
import com.lanrerel.util.Converter;
import com.lanrerel.util.Forgeable;
import com.lanrerel.util.I18n;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Strings;
import com.lanrerel.util.XmlHelper;

import ezvcard.VCard;
import ezvcard.io.text.VCardReader;
import ezvcard.parameter.TelephoneType;
import ezvcard.parameter.VCardParameter;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Categories;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Geo;
import ezvcard.property.Impp;
import ezvcard.property.Logo;
import ezvcard.property.Note;
import ezvcard.property.Photo;
import ezvcard.property.RawProperty;
import ezvcard.property.Revision;
import ezvcard.property.Role;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.TextListProperty;
import ezvcard.property.Timezone;
import ezvcard.property.Title;
import ezvcard.property.Uid;
import ezvcard.property.Url;
import ezvcard.property.VCardProperty;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A thin wrapper around ezvcard objects that can convert these objects
 * to crm objects that implement the com.lanrerel.crm.Person interface
 */
@ThirdParty("ezvcard")
public class EzvcardHelper implements Forgeable<Contact>{
	/**
	 * Maps between ezvcard ADR properties and crm snail-mail addresses. The two directions are not
	 * exact inverses: country travels as a code one way and as a name the other.
	 */
	public static final Converter<Address, SnailMailAddress> SNAILMAIL_CONVERTER = 
		new Converter<Address, SnailMailAddress>() {
			public SnailMailAddress convert(Address vadr) throws IllegalArgumentException {
				SnailMailAddress adr = new SnailMailAddress();
			    String countryName = vadr.getCountry();
			    if (countryName != null) {
			    	// Country names with no known code are dropped rather than stored as text.
			    	String cc = I18n.getCountryCodeForName(countryName);
			    	if (cc != null) adr.setCountry(cc);
			    }				
		    	adr.setState(vadr.getRegion());
		    	adr.setCity(vadr.getLocality());
		    	adr.setZip(vadr.getPostalCode());
		    	adr.setStreet(vadr.getStreetAddress());
			    String label = vadr.getLabel();
			    if (!Strings.isEmpty(label)) adr.setFullAddress(label);
			    String lang = vadr.getLanguage();
			    // The vCard LANGUAGE parameter becomes a language-only Locale, so any region part
			    // of the tag is not split out.
			    if (lang != null) adr.setLocale(new Locale(lang));
				return adr;
			}
			
			public Address convertBack(SnailMailAddress adr) throws IllegalArgumentException,
					UnsupportedOperationException {
				Address vadr = new Address();
				// The street number is appended after the street, e.g. "Main St" and "12" give
				// "Main St 12".
				StringBuilder sb = new StringBuilder(adr.getStreet() == null ? "" : adr.getStreet());
				if (!Strings.isEmpty(adr.getStreetNumber())) sb.append(" " + adr.getStreetNumber());
			    vadr.setStreetAddress(sb.toString());
			    // The country is written as its name, which convert() maps back to a code.
			    vadr.setCountry(adr.getCountryName());
			    vadr.setLocality(adr.getCity());
			    vadr.setPostalCode(adr.getZip());
			    vadr.setRegion(adr.getState());
			    if (!Strings.isEmpty(adr.getFullAddress())) {
			    	vadr.setLabel(adr.getFullAddress());
			    }
			    Locale locale = adr.getLocale();
			    if (locale != null) vadr.setLanguage(locale.getLanguage());
				return vadr;
			}
		};

	private VCard vcard;
	
	public EzvcardHelper(VCard vcard) {
		this.vcard = vcard;
	}
	
	public void setAllFrom(Contact contact) 
			throws NullPointerException, IllegalArgumentException {
	}
	
	/**
	 * Creates a Person from the current VCard
	 * 
	 * @return The converted Person
	 */
	public Person toPerson() {
		Uid uid = vcard.getUid();
		String id = uid == null ? null : uid.getValue();		
		// A card without UID gets a random id, so converting the same card twice yields persons
		// with different ids.
		PersonImpl<Keyword> person = new PersonImpl<Keyword>(id == null ? UUID.randomUUID().toString() : id) {
			private static final long serialVersionUID = -6629545976093117486L;
			public Class<Keyword> getTagType() {
				return Keyword.class;
			}
		};
		
		List<Title> titles = vcard.getTitles();
		if (titles != null && !titles.isEmpty()) {
			// TODO: can a person have more than one title?
			person.setPersonTitle(titles.get(0).getValue());
		}
		
		FormattedName fn = vcard.getFormattedName();
		if (fn != null) {
			person.setContactName(fn.getValue());
		}
		
		StructuredName sname = vcard.getStructuredName();
		if (sname != null) {
			person.setFamilyName(sname.getFamily());
			person.setFirstName(sname.getGiven());
			// Additional names are joined with single spaces, e.g. ["Anna", "Maria"] gives the
			// middle name "Anna Maria".
			List<String> names = sname.getAdditionalNames();
			if (names != null && !names.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (String name : names) {
					if (sb.length() > 0) sb.append(" ");
					sb.append(name);
				}
				person.setMiddleName(sb.toString());
			}
		}

		Birthday bday = vcard.getBirthday();
		if (bday != null) {
			person.setBirthday(bday.getDate());
		}
		
		List<Note> notes = vcard.getNotes();
		// Empty notes are skipped and the rest are separated by a blank line. If every note is
		// empty, the contact notes become an empty string.
		if (notes != null && !notes.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Note note : notes) {
				String str = note.getValue();
				if (Strings.isEmpty(str)) continue;
				if (sb.length() > 0) sb.append("\n\n");
				sb.append(str);
			}
			person.setContactNotes(sb.toString());
		}
		
		// TODO multiple images (use photo parameter types)		
		Photo photo = findPreferred(Photo.class);
		if (photo != null) {
			// Inline image data takes precedence over a URL.
			if (photo.getData() != null) {
				person.setDisplayImage(new BinaryData(photo.getData()));
			}
			else if (photo.getUrl() != null) {
				try {
					person.setDisplayImage(new URL(photo.getUrl()));
				}
				catch (MalformedURLException ex) {
					// A URL that java.net.URL cannot parse is still kept, as a plain string
					// property.
					person.setProperty("displayImageURL", photo.getUrl());
				}
			}
		}
		
		Logo logo = findPreferred(Logo.class);
		if (logo != null) {
			if (logo.getData() != null) {
				person.getIconHolder().setImage(new BinaryData(logo.getData()));
			}
			else if (logo.getUrl() != null) {
				try {
					person.getIconHolder().setImage(new URL(logo.getUrl()));
				}
				catch (MalformedURLException ex) {
					person.setProperty("iconURL", logo.getUrl());
				}
			}
		}
		
		String org = getPropertyString(vcard.getOrganization());
		if (org != null) {
			person.setProperty("Organization", org);
		}
		
		List<Role> roles = vcard.getRoles();
		if (roles != null && !roles.isEmpty()) {
			person.setProperty("Role", roles.get(0).getValue());
		}
		
		List<RawProperty> xprops = vcard.getExtendedProperties();
		if (xprops != null) {
			for (RawProperty rp : xprops) {
				String key = rp.getPropertyName();
				String value = rp.getValue();
				// Property names are compared case-sensitively, while the X-GENDER value is not.
				// Values other than male or female leave the gender unchanged.
				if (key.equals("X-GENDER") && value != null) {
					value = value.toLowerCase();
					if (value.equals("male")) {
						person.setGender(Person.Gender.MALE);
					}
					else if (value.equals("female")) {
						person.setGender(Person.Gender.FEMALE);
					}
				}
				else if (key.equals("X-WAB-GENDER")) {
					try {
						// Only 1 and 2 are recognised. A null or non-numeric value makes parseInt
						// throw, and that exception is swallowed.
						int g = Integer.parseInt(value);
						if (g == 1) {
							person.setGender(Person.Gender.FEMALE);
						}
						else if (g == 2) {
							person.setGender(Person.Gender.MALE);
						}
					}
					catch (Exception ignore) {
					}
				}
				else {
					// Every other extension is stored under its raw property name, which may
					// overwrite a property set earlier under the same key.
					person.setProperty(key, value);
				}
			}
		}
		
		// This runs after the X- extensions, so a standard GENDER property overrides any gender
		// taken from them.
		ezvcard.property.Gender gender = vcard.getGender();
		if (gender != null) {
			if (gender.isFemale()) {
				person.setGender(Person.Gender.FEMALE);
			}
			else if (gender.isMale()) {
				person.setGender(Person.Gender.MALE);
			}
			else if (gender.isOther()) {
				person.setGender(Person.Gender.OTHER);
			}
			else {
				person.setGender(Person.Gender.UNSPECIFIED);
			}
		}
		
		Revision rev = vcard.getRevision();
		if (rev != null) person.setProperty("Revision", rev.getValue());
		
		// The main address gets the preferred entries. The additional addresses then skip those
		// same entries, so this order keeps them from being duplicated.
		initAddress(person.getAddress());
		initCategories(person);
		initAdditionalAddresses(person);
		
		return person;
	}
	
	// TODO: need type-safe functions for phones/emails, etc.
	
	/**
	 * Returns the first preferred vcard property of the specified type 
	 * or the first one of the sorted properties if none is marked as preferred.
	 *  
	 * @param type The property class
	 * @return The found vcard property
	 */
	public <T extends VCardProperty> T findPreferred(Class<T> type) {
		// Returns the first property with a TYPE value spelled exactly "PREF" after sorting, or
		// else the first in sort order. The copy keeps the card's own list unsorted. Returns null
		// when the card has none.
		List<T> props = vcard.getProperties(type);
		if (props != null && !props.isEmpty()) {
			ArrayList<T> list = new ArrayList<T>(props);
			Collections.sort(list);
			for (T t : list) {
				for (String key : t.getParameters("TYPE")) {
					if (key.equals("PREF")) return t;
				}
			}
			return list.get(0);
		}
		return null;
	}
	
	/**
	 * Adds the categories of the current vcard as keywords
	 * to the specified contact
	 * 
	 * @param contact The contact to add the keywords to
	 */
	public void initCategories(ContactImpl<Keyword> contact ) { 
		// Each category value becomes a separate Keyword, and duplicates are passed on as they
		// are.
		Categories categories = vcard.getCategories();
		if (categories != null) {
			List<String> list = categories.getValues();
			if (list != null) {
				for (String c : list) {
					contact.add(new Keyword(c));
				}
			}
		}
	}
	
	/**
	 * Returns the first value of the specified text list property
	 * or null if there is none
	 * 
	 * @param property The text property to extract the value from
	 * @return The first value of the text property
	 */
	public <T extends TextListProperty> String getPropertyString(T property) {
		if (property == null) return null;
		List<String> list = property.getValues(); 
		if (list != null && !list.isEmpty()) return list.get(0);
		return null;
	}
	
	public void initAddress(GlobalAddress adr) {
		// Fax and textphone numbers are looked up independently of the preferred phone, so one
		// number can fill more than one slot.
		Address vadr = findPreferred(Address.class);
		if (vadr != null) adr.setSnailMail(SNAILMAIL_CONVERTER.convert(vadr));
		Email email = findPreferred(Email.class);
		if (email != null) adr.setEmail(email.getValue());
		Telephone phone = findPreferred(Telephone.class);
		if (phone != null) adr.setVoice(phone.getText());
		phone = findParam(vcard.getTelephoneNumbers(), TelephoneType.FAX);
		if (phone != null) adr.setFax(phone.getText());
		phone = findParam(vcard.getTelephoneNumbers(), TelephoneType.TEXTPHONE);
		if (phone != null) adr.setSMS(phone.getText());
		Geo geo = vcard.getGeo();
		if (geo != null) adr.setGeoPoint(new GeoPoint(geo.getLatitude(), geo.getLongitude()));
		Url url = findPreferred(Url.class);
		if (url != null) {
			try {
				adr.setURL(new URL(url.getValue()));
			}
			catch (MalformedURLException ignore) {
			}
		}
		Impp im = findPreferred(Impp.class);
		if (im != null) {
			URI uri = im.getUri();
			adr.setIM(uri == null ? null : uri.toString());
		}
		Timezone tz = findPreferred(Timezone.class);
		// The time zone is always assigned, so an existing zone is cleared to null when the card
		// has none.
		adr.setTimeZone(tz == null ? null : tz.toTimeZone());
	}
	
	/**
	 * Adds the non-preferred addresses, emails and phone numbers of the
	 * current vcard as address infos to the specified person
	 * 
	 * @param person The person to add the address infos to
	 */
	public void initAdditionalAddresses(PersonImpl<Keyword> person) {
		List<Address> adrs = vcard.getAddresses();
		if (adrs != null && !adrs.isEmpty()) {
			Address pref = findPreferred(Address.class);
			for (Address adr : adrs) {
				// Compared with equals(), so an entry equal to the preferred one is skipped as
				// well.
				if (adr.equals(pref)) continue;
				AddressInfoImpl ai = new AddressInfoImpl();
				ai.setDescription(getDescription(adr));
				ai.getAddress().setSnailMail(SNAILMAIL_CONVERTER.convert(adr));
				person.add(ai);
			}
		}
		List<Email> emails = vcard.getEmails();
		if (emails != null && !emails.isEmpty()) {
			Email pref = findPreferred(Email.class);
			for (Email email : emails) {
				if (email.equals(pref)) continue;
				AddressInfoImpl ai = new AddressInfoImpl();
				ai.setDescription(getDescription(email));
				ai.getAddress().setEmail(email.getValue());
				person.add(ai);
			}
		}
		List<Telephone> phones = vcard.getTelephoneNumbers();
		if (phones != null && !phones.isEmpty()) {
			Telephone pref = findPreferred(Telephone.class);
			Telephone fax = findParam(phones, TelephoneType.FAX);
			Telephone sms = findParam(phones, TelephoneType.TEXTPHONE);
			for (Telephone phone : phones) {
				// Preferred, fax and SMS numbers were already placed on the main address by
				// initAddress.
				if (Misc.isObjectIn(phone, pref, fax, sms)) continue;
				AddressInfoImpl ai = new AddressInfoImpl();
				ai.setDescription(getDescription(phone));
				ai.getAddress().setVoice(phone.getText());
				person.add(ai);
			}
		}
	}

	/**
	 * Return a description of the specified property
	 * 
	 * @param prop The property to return a description of
	 * @return The stringified TYPE parameters of the specified property
	 * or "[no name]" if the property has no such parameters
	 */
	public String getDescription(VCardProperty prop) {
		List<String> params = prop.getParameters("TYPE");
		// Several TYPE values give the List form, e.g. "[home, pref]", while a single value is
		// returned as it is.
		if (params.size() > 1) return params.toString();
		if (!params.isEmpty()) return params.get(0);
		return "[no name]";
	}
	
	/**
	 * Returns all snail-mail addresses of the current vcard
	 * 
	 * @return A list of all snailmail addresses
	 */
	public ArrayList<SnailMailAddress> getAddresses() {
		// Never returns null. The list is empty when the card has no addresses.
		ArrayList<SnailMailAddress> list = new ArrayList<SnailMailAddress>();
		List<Address> adrs = vcard.getAddresses();
		if (adrs != null && !adrs.isEmpty()) {
			for (Address adr : adrs) {
				list.add(SNAILMAIL_CONVERTER.convert(adr));
			}
			return list;
		}
		return list;
	}
	
	/**
	 * Finds the first telephone property of the specified list that has the
	 * specified type or null if no such property exists
	 * 
	 * @param list The list of properties to search in
	 * @param param The property parameter to search for
	 * @return The first property of the specified list that has the
	 * given type or null if no such property exists
	 */
	public <T extends VCardProperty> T findParam(List<T> list, VCardParameter param) {
		if (list != null && !list.isEmpty()) {
			for (T prop : list) {
				for (String type : prop.getParameters("TYPE")) {
					// TYPE values are compared case-insensitively, and only Telephone instances
					// can match, so lists of other property types always yield null.
					if (type.equalsIgnoreCase(param.getValue()) && prop instanceof Telephone) return prop;
				}
			}
		}
		return null;
	}
	
	/**
	 * Fetches and parses all vcards from the specified address book
	 * 
	 * @param client The client that points at the specified address book
	 * @return The created list of VCards (can be empty if there are none)
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws URISyntaxException
	 * @throws DOMException 
	 */
	public static ArrayList<VCard> loadVCards(CarddavClient client) 
			throws IOException, SAXException, ParserConfigurationException, 
			URISyntaxException, DOMException {
		return loadVCards(client, null);
	}
	
	/**
	 * Fetches and parses vcards either from the specified address book or
	 * only the ones with the specified ids
	 * 
	 * @param client The client that points at the specified address book
	 * @param ids The ids of the vcards to fetch
	 * @return The created list of VCards (can be empty if there are none)
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws URISyntaxException
	 * @throws DOMException 
	 */
	public static ArrayList<VCard> loadVCards(CarddavClient client, Collection<String> ids) 
			throws IOException, SAXException, ParserConfigurationException, 
			URISyntaxException, DOMException {
		return parseCards(client.loadCardData(ids));
	}

	/**
	 * Fetches the vcard that is located underneath the specified address book
	 * and resource id
	 * 
	 * @param client The client that points at the specified address book
	 * @param refid The reference ID of the vcard
	 * @return The parsed VCard
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws URISyntaxException
	 */
	public static VCard loadVCard(CarddavClient client, String refid)
			throws IOException, SAXException, ParserConfigurationException,
			URISyntaxException {
		final String content = client.loadCardContent(refid);
		VCardReader reader = new VCardReader(content);
		try  {
			// Only the first card in the content is returned, or null if there is none. The reader
			// is closed even when parsing throws.
			return reader.readNext();
		}
		finally {
			reader.close();
		}
	}
	
	/**
	 * Parses all vcards that are a descendant of the specified XML
	 * 
	 * @param multiResponse The XML content of multiple responses
	 * @return All parsed vcards from their address-data elements
	 * @throws DOMException
	 * @throws IOException
	 */
	public static ArrayList<VCard> parseCards(XmlHelper multiResponse) 
			throws DOMException, IOException {
		ArrayList<VCard> list = new ArrayList<VCard>();
		for (XmlHelper response : CarddavClient.parseResponses(multiResponse)) {
			String href = response.getFirstChild("D:href", false).getTextContent();
			Element content = response.getFirstChild("C:address-data", true);
			// Responses without address-data are skipped, as are those whose content holds no
			// card.
			if (content == null) continue;
			VCardReader reader = new VCardReader(content.getTextContent());
			try {
				VCard card = reader.readNext();
				if (card == null) continue;
				// The card's own UID is replaced by the resource href, so a Person built from it
				// is keyed by its server path.
				card.setUid(new Uid(href));
				list.add(card);
			}
			finally {
				reader.close();
			}
		}
		return list;
	}
}

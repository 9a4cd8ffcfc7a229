package com.lanrerel.crm;

import com.lanrerel.io.XMLSerializable;
import com.lanrerel.math.GeoEncoded;
import com.lanrerel.math.GeoPoint;
import com.lanrerel.util.DetailedString;
import com.lanrerel.util.Forgeable;
import com.lanrerel.util.I18n;
import com.lanrerel.util.Localizable;
import com.lanrerel.util.Localized;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Sets;
import com.lanrerel.util.Strings;
import com.lanrerel.util.XmlHelper;

import java.awt.datatransfer.DataFlavor;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.xml.sax.SAXException;

/**
 * This class combines various ways to communicate (globally).
 * Such as email, snail mail address, bank account, phone numbers, Skype name etc.
 */
public class GlobalAddress
implements Serializable, Forgeable<GlobalAddress>, DetailedString, GeoEncoded, XMLSerializable, Localizable{
	// attach version
	private static final long serialVersionUID = -6977316260313536969L;
	
	// enumeration of available transports
	public enum Transport{
		// Postal address as SnailMailAddress
		SNAIL_MAIL(SnailMailAddress.class),
		// email address
		EMAIL(String.class),
		// Web site URL
		URL(URL.class),
		// Phone calls
		VOICE(PhoneNumber.class),
		// Mobile short message number
		SMS(PhoneNumber.class),
		// Fax number
		FAX(PhoneNumber.class),
		// instant messaging, e.g. Skype, Yahoo messenger etc. name
		IM(String.class),
		// bank account number with BIC etc.
		BANK_ACCOUNT(BankAccount.class),
		// geographical placement
		GEODATA(GeoPoint.class),
		// specific time zone offset
		TIMEZONE(TimeZone.class);
				
		// transport mechanism type
		private Class<?> type;
		
		/**
		 * Constructor.
		 * @param type Transport mechanism.
		 */
		Transport(Class<?> type) {
			this.type = type;
		}
		
		/**
		 * Get the class representing the address representation.
		 * Example: The SMS would be presented as PhoneNumber but a URL as URL.
		 * @return Java type to represent an address.
		 */
		public Class<?> getRepresentationType(){
			return type;
		}
	}
	
	/**
	 * Data Flavor for transferring complex objects.
	 */
	public static final DataFlavor GLOBAL_ADDRESS_FLAVOR=new DataFlavor(GlobalAddress.class, "global address");
	
	
	// salutation used (like "Dear Mr. ...", "Dear Mrs. ...")
	private String salutation;
	
	// preferred personalization
	private Locale locale;	
	
	// all contact transport address
	private final Hashtable<Transport, Object> map=new Hashtable<Transport, Object>(Transport.values().length);

	/**
	 * Constructor.
	 */
	public GlobalAddress() {	
	}
	
	/**
	 * Constructor.
	 * @param adr Address to copy from.
	 * @see #setAllFrom(GlobalAddress)
	 */
	public GlobalAddress(GlobalAddress adr) {
		setAllFrom(adr);
	}
	
	/**
	 * Clear all contact information.
	 */
	public synchronized void clearAll(){
		this.locale=null;
		this.salutation=null;
		map.clear();
	}
	
	/**
	 * Check whether this address is void of any data.
	 * @return true for none, else false.
	 */
	public synchronized boolean isEmpty(){
		return map.isEmpty();
	}
	
	/**
	 * Assures that a snail mail address is available.
	 * If a snail mail address has to be added the new address is empty.
	 * @return true for added snail mail address, false otherwise.
	 */
	public synchronized boolean ensureSnailMail(){
		if (hasSnailMail())
			return false;
		setSnailMail(new SnailMailAddress());
		return true;
	}
	 	
	/**
	 * All fields within a global access address which need a persistence delegate for XML serialization.
	 * @return All field types and their corresponding persistence delegate.
	 */
	public static Hashtable<Class<?>, PersistenceDelegate> getPersistenceDelegates(){
		Hashtable<Class<?>, PersistenceDelegate> map=new Hashtable<Class<?>, PersistenceDelegate>(7);
		map.put(Locale.class, new DefaultPersistenceDelegate(new String[]{"language", "country", "variant"}));
		map.put(BankAccount.class, new DefaultPersistenceDelegate(new String[]{"ownerName", "countryCode", "bankCode", "accountNumber", "IBAN", "BIC"}));
		map.put(PhoneNumber.class, new DefaultPersistenceDelegate(new String[]{"number"}));
		map.put(GeoPoint.class, new DefaultPersistenceDelegate(new String[]{"latitude", "longitude", "altitude"}));
		map.put(BigDecimal.class, XmlHelper.getToStringDelegator());
		map.put(URL.class, XmlHelper.getToStringDelegator());
		// a time zone is the JDK's own class, which the encoder can't read; it is written by its ID
		map.put(TimeZone.getTimeZone("UTC").getClass(), new PersistenceDelegate(){
			@Override
			protected Expression instantiate(Object oldInstance, Encoder out) {
				return new Expression(oldInstance, TimeZone.class, "getTimeZone", new Object[]{((TimeZone)oldInstance).getID()});
			}
		});
		return map;
	}
	
	/**
	 * The classes that the XML of an address names: those of its persistence delegates, its snail mail
	 * with the maps in it, and the given ones.
	 */
	static List<Class<?>> getXMLClasses(Class<?>... types){
		List<Class<?>> list=new ArrayList<Class<?>>(getPersistenceDelegates().keySet());
		list.addAll(Arrays.asList(SnailMailAddress.class, HashMap.class, Collections.class, TimeZone.class));
		list.addAll(Arrays.asList(types));
		return list;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void exportXML(OutputStream out) throws IOException {
		XMLEncoder encoder=new XMLEncoder(out);
		for(Map.Entry<Class<?>, PersistenceDelegate> me:getPersistenceDelegates().entrySet())
			encoder.setPersistenceDelegate(me.getKey(), me.getValue());
		encoder.writeObject(this);
		encoder.close();		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void importXML(InputStream source) throws SAXException, IOException {
		XMLDecoder decoder=new XMLDecoder(XmlHelper.checkBeanXML(source, getXMLClasses(getClass()), "put", "unmodifiableMap", "getTimeZone"), this);
		GlobalAddress adr=(GlobalAddress)decoder.readObject();
		decoder.close();
		setAllFrom(adr);
	}
	
	/**
	 * Create detailed report.
	 * @return Detailed information.
	 */
	@Override
	public String toDetailedString(){
		return this.getAddressDetailString().replace(Strings.lb, "\n");
	}
	
	/**
	 * The address in detailed form.
	 * @return Address with full details.
	 */
	@Localized
	public synchronized String getAddressDetailString(){
		StringBuilder sb=new StringBuilder();		
		SnailMailAddress sn=getSnailMail();
		if (sn != null)
			sb.append(sn.getAddressString());
		
		// salutation
		if (salutation != null && salutation.length() > 0){
			if (sb.length() > 0)
				sb.append(Strings.lb);
			sb.append("Anrede: "+salutation);
		}
		
		// Email		
		String email=getEmail();
		if (email != null && email.length() > 0){
			if (sb.length() > 0)
				sb.append(Strings.lb);
			sb.append("Email: "+email);
		}
		
		// Web URL
		URL url=getURL();
		if (url != null){
			if (sb.length() > 0)
				sb.append(Strings.lb);
			sb.append("Website: "+url.toString());
		}
		
		// Phone numbers
		PhoneNumber pn=getVoice();
		if (pn != null){
			if (sb.length() > 0)
				sb.append(Strings.lb);
			sb.append("Telefon: "+pn.toString());
		}
		pn=getSMS();
		if (pn != null){
			if (sb.length() > 0)
				sb.append(Strings.lb);
			sb.append("Mobil: "+pn.toString());
		}
		pn=getFax();
		if (pn != null){
			if (sb.length() > 0)
				sb.append(Strings.lb);
			sb.append("Fax: "+pn.toString());
		}
		
		// Instant messengers
		String im=getIM();
		if (im != null && im.length() > 0){
			if (sb.length() > 0)
				sb.append(Strings.lb);
			sb.append("IM: "+im);
		}
		
		//  bank account
		BankAccount ba=getBankAccount();
		if (ba != null){
			if (sb.length() > 0)
				sb.append(Strings.lb);
			sb.append(ba.toString());
		}
		
		// locale
		if (locale != null){
			if (sb.length() > 0)
				sb.append(Strings.lb);
			sb.append("Sprache: "+locale.getDisplayLanguage());
		}
		
		// Geodata
		GeoPoint gp=getGeoPoint();
		if (gp != null){
			if (sb.length() > 0)
				sb.append(Strings.lb);
			sb.append("Geodaten: "+gp);
		}
		return sb.toString();
	}
	
	/**
	 * {@inheritDoc}
	 * @throws NullPointerException Address is null.
	 * @throws IllegalArgumentException one result address has a transport which is not supported.
	 * @see #supportsTransport(Transport)
	 */
	@Override
	public synchronized void setAllFrom(GlobalAddress ga) throws NullPointerException, IllegalArgumentException {
		if (ga == null)
			throw new NullPointerException();
		if (this == ga)
			return;		
		this.map.clear();
		Enumeration<Transport> e=ga.map.keys();
		while (e.hasMoreElements()){
			Transport t=e.nextElement();
			if (!supportsTransport(t))
				throw new IllegalArgumentException("transport not supported: "+t);
			Object value=ga.map.get(t);
			if (value instanceof SnailMailAddress)
				value=new SnailMailAddress((SnailMailAddress)value);
			this.map.put(t, value);
		}
		this.locale=ga.locale;
		this.salutation=ga.salutation;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		return map.hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof GlobalAddress))
			return false;
		if (this == obj)
			return true;
		return sameAs((GlobalAddress)obj);
	}
	
	/**
	 * Check if the content is the same as the given address object.
	 * @param adr Address object to compare.
	 * @return true for equal content, false if different.
	 */
	public boolean sameAs(GlobalAddress adr) {
		if (!Misc.same(this.salutation, adr.salutation))
			return false;
		if (!Misc.same(this.locale, adr.locale))
			return false;
		if (!Sets.same(this.map, adr.map))
			return false;
		return true;
	}
	
	/**
	 * Get the internal representation of a given type of transport.
	 * @param t Required transport.
	 * @return Internal representation of the address for the given transport.
	 */
	public synchronized Object getValuefor(Transport t){
		return map.get(t);
	}
	
	/**
	 * Check whether this address supports the given transport.
	 * Custom implementations can support only a restricted set of transport types.
	 * @param t Transport type.
	 * @return true for supported, false otherwise.
	 */
	public boolean supportsTransport(Transport t){
		return true;
	}
	
	/**
	 * Check if a certain transport method is available.
	 * @param t Transport type.
	 * @return true for existence, else false.
	 */
	public synchronized boolean containsTransport(Transport t){
		return map.containsKey(t);
	}
	
	/**
	 * Obtain an array of all available transports.
	 * @return Non-null array.
	 */
	public synchronized Transport[] getAvailableTransports(){
		return map.keySet().toArray(new Transport[map.size()]);
	}
	
	/**
	 * Remove the address for a given transport.
	 * @param t Transport type.
	 */
	public synchronized void removeAddress(Transport t){
		map.remove(t);
	}
		
	/**
	 * Change the given address for a given transport.
	 * @param t Transport mechanism.
	 * @param address Address to assign for the given transport.
	 * @see #supportsTransport(Transport)
	 * @throws IllegalArgumentException given address for the given transport is not compatible.
	 * @throws NullPointerException No transport type given.
	 */
	public synchronized void setValueFor(Transport t, Object address) throws IllegalArgumentException, NullPointerException {
		if (t == null)
			throw new NullPointerException("no transport given");
		if (!supportsTransport(t))
			throw new IllegalArgumentException("transport not supported: "+t);
		if (address == null){ // null address means deletion
			map.remove(t);
			return;
		}
		if (!t.getRepresentationType().isAssignableFrom(address.getClass()))
			throw new IllegalArgumentException("address type "+address.getClass()+" not compatible with required type for transport: "+t.getRepresentationType());
		map.put(t, address);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public GeoPoint getGeoPoint(){
		return (GeoPoint)map.get(Transport.GEODATA);
	}
	
	/**
	 * Change the geographical position.
	 * @param gp Geographical position.
	 */
	public synchronized void setGeoPoint(GeoPoint gp){
		setValueFor(Transport.GEODATA, gp);
	}
	
	/**
	 * Check if a snail mail address is available.
	 * @return true postal address available, else false.
	 */
	public boolean hasSnailMail(){
		return map.containsKey(Transport.SNAIL_MAIL);
	}
	
	/**
	 * Get the snail mail address.
	 */
	public SnailMailAddress getSnailMail(){
		return (SnailMailAddress)map.get(Transport.SNAIL_MAIL);
	}
	
	/**
	 * Set the snail mail address.
	 * @param adr Mailing address of this person.
	 */
	public synchronized void setSnailMail(SnailMailAddress adr){
		setValueFor(Transport.SNAIL_MAIL, adr);
	}
	
	/**
	 * Obtain the address in text format using current locale.
	 */
	public String getSnailMailAddressString(){
		SnailMailAddress adr=this.getSnailMail();
		return (adr == null) ? null : adr.getAddressString();
	}
	
	/**
	 * Obtain the address in text format using given locale.
	 */
	public String getSnailMailAddressString(Locale l){
		SnailMailAddress adr=this.getSnailMail();
		return (adr == null) ? null : adr.getAddressString(l);
	}
	
	/**
	 * Check whether a email address exists.
	 * @return true email address available, else false.
	 */
	public boolean hasEmail(){
		return map.containsKey(Transport.EMAIL);
	}
	
	/**
	 * Get email address.
	 * @return Email address of this customer contact.
	 */
	public String getEmail() {
		return (String)map.get(Transport.EMAIL);
	}

	/**
	 * Change the email address.
	 * @param email Email address of this customer contact.
	 */
	public synchronized void setEmail(String email) {
		setValueFor(Transport.EMAIL, email);
	}

	/**
	 * The voice phone number.
	 */
	public PhoneNumber getVoice() {
		return (PhoneNumber)map.get(Transport.VOICE);
	}

	/**
	 * Change the voice phone number.
	 * @param phone Voice phone number related to and applicable to this customer.
	 */
	public void setVoice(String phone) {
		setVoice(phone == null?null:new PhoneNumber(phone));
	}
	
	/**
	 * Change the voice phone number.
	 * @param phone Voice phone number related to and applicable to this customer.
	 */
	public synchronized void setVoice(PhoneNumber phone) {
		setValueFor(Transport.VOICE, phone);
	}

	/**
	 * Get the fax phone number.
	 */
	public PhoneNumber getFax() {
		return (PhoneNumber)map.get(Transport.FAX);
	}
		
	/**
	 * Change the fax phone number.
	 * @param number Fax phone number of this customer contact.
	 */
	public void setFax(String number) {
		setFax(number == null?null:new PhoneNumber(number));
	}
	
	/**
	 * Change the fax phone number.
	 * @param fax Fax phone number of this customer contact.
	 */
	public synchronized void setFax(PhoneNumber fax) {
		setValueFor(Transport.FAX, fax);
	}
	
	/**
	 * Get Messenger ID.
	 * @return Messenger id or <tt>null</tt>.
	 */
	public String getIM(){
		return (String)map.get(Transport.IM);
	}
	
	/**
	 * Change the messenger id.
	 * @param im instant messaging name.
	 */
	public synchronized void setIM(String im){
		setValueFor(Transport.IM, im);
	}
	
	/**
	 * Obtain web site.
	 * @return Web site of this customer.
	 */
	public URL getURL() {
		return (URL)map.get(Transport.URL);
	}

	/**
	 * Web site URL.
	 * @param url Web Site of this customer.
	 */
	public void setURL(URL url) {
		setValueFor(Transport.URL, url);
	}
	
	/**
	 * SMS capable phone number.
	 */
	public PhoneNumber getSMS(){
		return (PhoneNumber)map.get(Transport.SMS);
	}
	
	/**
	 * Change SMS mobile number.
	 * @param number Mobile number which is capable to receiving text messages.
	 */
	public void setSMS(String number){
		setSMS(number == null?null:new PhoneNumber(number));
	}
	
	/**
	 * Change SMS mobile number.
	 * @param sms Mobile number which is capable to receiving text messages.
	 */
	public synchronized void setSMS(PhoneNumber sms){
		setValueFor(Transport.SMS, sms);
	}
	
	/**
	 * Get bank account.
	 * @return Bank account or <tt>null</tt>.
	 */
	public BankAccount getBankAccount(){
		return (BankAccount)map.get(Transport.BANK_ACCOUNT);
	}
	
	/**
	 * Change bank account.
	 * @param ba Bank account information.
	 */
	public synchronized void setBankAccount(BankAccount ba){
		setValueFor(Transport.BANK_ACCOUNT, ba);
	}
	
	/**
	 * Get time zone.
	 * @return Defined time zone or <tt>null</tt>.
	 */
	public TimeZone getTimeZone(){		
		return (TimeZone)map.get(Transport.TIMEZONE);
	}
	
	/**
	 * Set time zone.
	 * @param tz Time zone.
	 */
	public synchronized void setTimeZone(TimeZone tz){
		setValueFor(Transport.TIMEZONE, tz);
	}
		
	/**
	 * Change salutation text.
	 * @param salutation How to address this person.
	 */
	public synchronized void setSalutation(String salutation) {
		this.salutation = salutation;
	}

	/**
	 * Get salutation text.
	 * @return Salutation or <tt>null</tt> for undefined.
	 */
	public String getSalutation() {
		return salutation;
	}

	/**
	 * Set special locale of communication.
	 * @param locale Locale to use for personal interactions.
	 * @param context If possible, context information for the locale.
	 */
	@Override
	public synchronized void setLocale(Locale locale, Object context) {
		this.locale=locale;
	}
	
	/**
	 * Set the locale.
	 * @param locale Personal locale. May be <tt>null</tt> to indicate no specific setting.
	 * @see #getLocale()
	 */
	public synchronized void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Get specifically set locale, if any.
	 * @return Specifically set locale.
	 */
	public Locale getSpecifiedLocale() {
		return this.locale;
	}
	
	/**
	 * Get the specified locale or one derived from the country.
	 * @return Locale or <tt>null</tt> if none is applicable.
	 */
	@Override
	public synchronized Locale getLocale() {
		// specific locale!?
		if (this.locale != null)
			return this.locale;
		
		// default
		if (getCountry() == null)
			return null;
				
		// obtain language from country information
		return I18n.localeForCountry(getCountry());
	}
	
	/**
	 * Obtain associate country name.
	 * @return Country of domicile.
	 */
	public String getCountry(){
		SnailMailAddress adr=this.getSnailMail();
		if (adr == null)
			return null;
		return adr.getCountry();
	}
	
	/**
	 * Get title.
	 * @return Title or <tt>null</tt> for none.
	 */
	public String getTitle(){
		SnailMailAddress adr=this.getSnailMail();
		if (adr == null)
			return null;
		return adr.getTitle();
	}
	
	/**
	 * Set title for this contact.
	 * @param title Title of this contact, like Doctor etc.
	 */
	public synchronized void setTitle(String title){
		SnailMailAddress adr=this.getSnailMail();
		if (adr == null){
			adr=new SnailMailAddress();
			setSnailMail(adr);
		}
		adr.setTitle(title);
	}
	
	/**
	 * Obtain essential address. The first available of snail mail, email, phone, bank account, URL and IM is used.
	 * @return Compact address information.
	 */
	@Override
	public String toString(){
		StringBuilder sb=new StringBuilder();
		SnailMailAddress adr=this.getSnailMail();
		if (adr != null)
			sb.append(adr.toString());
		if (sb.length() < 1){
			String email=getEmail();
			if (email != null)
				sb.append(email);
		}
		if (sb.length() < 1){
			PhoneNumber pn=getVoice();
			if (pn == null)
				pn=getSMS();
			if (pn == null)
				pn=getFax();
			if (pn != null)
				sb.append(pn.toString());
		}
		if (sb.length() < 1){
			BankAccount ba=getBankAccount();
			if (ba != null)
				sb.append(ba.toString());
		}
		if (sb.length() < 1){
			URL url=getURL();
			if (url != null)
				sb.append(url.toString());
		}
		if (sb.length() < 1){
			String im=getIM();
			if (im != null)
				sb.append(im);
		}
		if (sb.length() < 1)
			sb.append("[n/a]");
		return sb.toString();
	}
}

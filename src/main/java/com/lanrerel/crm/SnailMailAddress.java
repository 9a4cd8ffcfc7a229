package com.lanrerel.crm;

import com.lanrerel.io.XMLSerializable;
import com.lanrerel.util.DetailedString;
import com.lanrerel.util.Forgeable;
import com.lanrerel.util.I18n;
import com.lanrerel.util.Localizable;
import com.lanrerel.util.Localized;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Sets;
import com.lanrerel.util.Strings;
import com.lanrerel.util.XmlHelper;
import com.lanrerel.util.gui.FormHelper;

import java.awt.datatransfer.DataFlavor;
import java.beans.DefaultPersistenceDelegate;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * A common mail address.
 */
public class SnailMailAddress implements Serializable, Forgeable<SnailMailAddress>, DetailedString, Localizable, XMLSerializable {
    private static final long serialVersionUID = -5183855206108296875L;

    /**
     * The countries that require state. In an Address, the field 'state' is only used, if the field 'country' indicates that
     * the address belongs to a 'country' that uses 'states'.
     */
    static Object[] stateCountries = new Object[]{"US", "CA"};

    public static final DataFlavor ADDRESS_FLAVOR = new DataFlavor(SnailMailAddress.class, "snail-mail address");

    private String title;
    private String street;
    private String streetNumber;
    private String city;
    private String zip;
    private String country;
    private String state;
    private final HashMap<Locale, String> fullAddressMap = new HashMap<>(1);

    /**
     * Defines the '<i>current</i>' locale for this mail-address; <tt>null</tt> means the default locale is used.
     */
    private transient Locale locale;

    public SnailMailAddress() {
    }

    public SnailMailAddress(final String fullAddress) {
        // not through the overridable setter, which a subclass may forbid
        if (fullAddress != null) fullAddressMap.put(Locale.getDefault(), fullAddress);
    }

    public SnailMailAddress(final SnailMailAddress adr) {
        setAllFrom(adr);
    }

    /**
     * Determines the currently used locale. The default is <tt>null</tt>. The locale is stored as a transient
     * property and is thus not serialized.
     */
    @Override
    public synchronized Locale getLocale() {
        return locale;
    }

    @Override
    public synchronized void setLocale(final Locale locale, final Object context) {
        this.locale = locale;
    }

    public synchronized void setLocale(final Locale locale) {
        this.locale = locale;
    }

    @Override
    public void exportXML(final OutputStream out) throws IOException {
        final XMLEncoder encoder = new XMLEncoder(out);
        encoder.setPersistenceDelegate(Locale.class, new DefaultPersistenceDelegate(new String[]{"language", "country", "variant"}));
        encoder.writeObject(this);
        encoder.close();
    }

    @Override
    public void importXML(final InputStream source) throws SAXException, IOException {
        final XMLDecoder decoder = new XMLDecoder(XmlHelper.checkBeanXML(source, Arrays.asList(SnailMailAddress.class,
                getClass(), Locale.class, HashMap.class, Collections.class), "put", "unmodifiableMap"), this);
        final SnailMailAddress adr = (SnailMailAddress) decoder.readObject();
        decoder.close();
        setAllFrom(adr);
    }

    public synchronized void clearAll() {
        title = null;
        street = null;
        streetNumber = null;
        city = null;
        zip = null;
        country = null;
        state = null;
        fullAddressMap.clear();
    }

    public synchronized boolean isEmpty() {
        return title == null && street == null && streetNumber == null && city == null && zip == null && country == null
                && state == null && fullAddressMap.isEmpty();
    }

    @Override
    public synchronized void setAllFrom(final SnailMailAddress adr) throws NullPointerException {
        if (this == adr) return;
        title = adr.title;
        street = adr.street;
        streetNumber = adr.streetNumber;
        city = adr.city;
        zip = adr.zip;
        country = adr.country;
        state = adr.state;
        fullAddressMap.clear();
        fullAddressMap.putAll(adr.fullAddressMap);
    }

    @Override
    public int hashCode() {
        int h = 7293;
        if (title != null) {
            h = title.hashCode();
        }
        if (street != null) {
            h = h + street.hashCode();
        }
        if (city != null) {
            h = h + city.hashCode();
        }
        if (country != null) {
            h = h + country.hashCode();
        }
        if (zip != null) {
            h = h + zip.hashCode();
        }
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SnailMailAddress)) {
            return false;
        }
        if (this == obj) return true;
        return sameAs((SnailMailAddress) obj);
    }

    /**
     * Determines if the given {@link SnailMailAddress} has all the same values as this one.
     */
    public boolean sameAs(final SnailMailAddress adr) {
        if (!Misc.same(adr.title, title)) {
            return false;
        }
        if (!Misc.same(adr.street, street)) {
            return false;
        }
        if (!Misc.same(adr.streetNumber, streetNumber)) {
            return false;
        }
        if (!Misc.same(adr.city, city)) {
            return false;
        }
        if (!Misc.same(adr.zip, zip)) {
            return false;
        }
        if (!Misc.same(adr.country, country)) {
            return false;
        }
        if (!Misc.same(adr.state, state)) {
            return false;
        }
        if (!Sets.same(adr.fullAddressMap, fullAddressMap)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return title == null ? "[no title]" : Strings.asSingleLine(title, ", ");
    }

    @Override
    public String toDetailedString() {
        return getAddressString();
    }

    /**
     * <p>
     * Retrieves a mail-address -- as it is supposed to be used - for the current locale. If not full-address is available
     * as a string, the property-parts city, zip, country, state etc. are used to create the address.
     */
    @Localized
    public String getAddressString() {
        return getAddressString(locale);
    }

    /**
     * <p>
     * Retrieves a mail-address -- as it is supposed to be used - for a locale. If not full-address is available as a
     * string, the property-parts city, zip, country, state etc. are used to create the address.
     */
    public synchronized String getAddressString(Locale l) {
        final String adr = fullAddressMap.get(l == null ? Locale.getDefault() : l);
        if (adr != null) return adr;
        return getFormattedAddress(l);
    }

    /**
     * Retrieves the full address string stored for the current locale; null if none is set.
     */
    public String getFullAddress() {
        return getFullAddress(locale);
    }

    /**
     * Retrieves the full address string stored for a locale; null if none is set.
     */
    public synchronized String getFullAddress(Locale l) {
        return fullAddressMap.get(l == null ? Locale.getDefault() : l);
    }

    /**
     * Sets a full address string. This is supposed to be used if the address can <i>not</i> be reproduced from the
     * properties street, streetNumber, city, country etc. For the current locale.
     */
    public synchronized String setFullAddress(final String fullAddress) {
        return setFullAddress(fullAddress, locale);
    }

    /**
     * Sets a full address string. This is supposed to be used if the address can <i>not</i> be reproduced from the
     * properties street, streetNumber, city, country etc. For one locale; a null address removes the entry.
     */
    public synchronized String setFullAddress(final String fullAddress, Locale l) {
        l = l == null ? Locale.getDefault() : l;
        if(fullAddress==null) return fullAddressMap.remove(l);
        return fullAddressMap.put(l, fullAddress);
    }

    /**
     * Retrieves the full address string for this address and all locales.
     */
    public synchronized Map<Locale, String> getFullAddressMap() {
        return Collections.unmodifiableMap(fullAddressMap);
    }

    /**
     * Sets all full-address strings. This method clears the existing content before importing the input map.
     */
    public synchronized void setFullAddressMap(Map<Locale, String> map) {
        fullAddressMap.clear();
        fullAddressMap.putAll(map);
    }

    /**
     * Determines the <i>correctly formatted</i> address for the <i>current</i> locale. See
     * {@link #getFormattedAddress(Locale)} for further details.
     */
    public String getFormattedAddress() {
        return getFormattedAddress(locale);
    }

    /**
     * Determines the <i>correctly formatted</i> address for a locale. The method {@link #getAddressString(Locale)} returns the
     * address as is defined by the user. If the address is to be formatted for display however, this method should be
     * used. If the {@link SnailMailAddress#country} differs from the <i>country</i> of the locale, the country name is
     * added as the last line.
     *
     * @param l the locale; if null the default locale is used
     */
    public synchronized String getFormattedAddress(Locale l) {
        l = l == null ? Locale.getDefault() : l;
        final StringBuilder sb = new StringBuilder();
        if (title != null && title.length() > 0) {
            sb.append(title.replace(Strings.lb, "\n"));
            sb.append("\n");
        }
        if (street != null && street.length() > 0) {
            sb.append(street.replace(Strings.lb, "\n"));
        }
        if (streetNumber != null && streetNumber.length() > 0) {
            sb.append(" " + streetNumber);
        }
        if (!Strings.isEmpty(street) || !Strings.isEmpty(streetNumber)) {
            sb.append("\n");
        }

        if (requiresState()) {
            if (city != null) {
                sb.append(city);
            }
            if (state != null) {
                sb.append(", ");
                sb.append(state);
            }
            sb.append(" "); // delibiratly ends with a ' ' here
            if (zip != null) {
                sb.append(zip);
            }
        }
        // UK: city before postcode
        else if (country != null && country.equalsIgnoreCase("gb"))
        {
            if (city != null) {
                sb.append(city);
                if (zip != null) {
                    sb.append(" ");
                }
            }
            if (zip != null) {
                sb.append(zip);
            }
        } else {
            if (zip != null) {
                sb.append(zip);
            }
            if (zip != null && city != null) {
                sb.append(" ");
            }
            if (city != null) {
                sb.append(city);
            }
        }
        if (country != null && !country.equals(l.getCountry())) {
            sb.append("\n");
            String countryName = I18n.getCountryName(country, l);
            // German locales get the country name in upper case
            if (l.getCountry().equals("DE")) {
                countryName = countryName.toUpperCase();
            }
            sb.append(countryName);
        }
        return sb.toString();
    }

    /**
     * Determines wether this SnailMailAddress represents an address of the kind that has states. The states as units in an
     * address are supposed to be used only for countries that include states (e.g. USA, Canada, ...). If such a country is
     * indicated in the field {@link #country} this method returns <tt>true</tt> undependend of whether there is a state set in
     * the field {@link #state}.
     */
    public synchronized boolean requiresState() {
        if (country == null) {
            return false;
        }
        return Misc.isObjectIn(country, stateCountries);
    }

    /**
     * Determines wether a country code requires states in an address.
     */
    public static boolean requiresState(String countryCode) {
        return Misc.isObjectIn(countryCode, stateCountries);
    }

    public String getTitle() {
        return title;
    }

    public synchronized void setTitle(final String title) {
        this.title = title;
    }

    public String getStreet() {
        return street;
    }

    public synchronized void setStreet(final String street) {
        this.street = street;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public synchronized void setStreetNumber(final String sn) {
        streetNumber = sn;
    }

    public String getCity() {
        return city;
    }

    public synchronized void setCity(final String city) {
        this.city = city;
    }

    public String getZip() {
        return zip;
    }

    public synchronized void setZip(final String zip) {
        this.zip = zip;
    }

    public final String getCountry() {
        return country;
    }

    /**
     * @see #getCountryName(Locale)
     */
    public String getCountryName() {
        return getCountryName(locale);
    }

    /**
     * Determines the name of the defined country code in the given <code>locale</code>. The code returned by
     * {@link #getCountry()} is transformed to the displayable name in the language of the given locale.
     *
     * @param l may be null (uses the default locale then)
     * @return null if country is not set
     */
    public String getCountryName(Locale l) {
        if (country == null) {
            return null;
        }
        return I18n.getCountryName(country, l == null ? Locale.getDefault() : l);
    }

    /**
     * Sets a country code.
     *
     * @param country an ISO country code (two-char code like US for United States); may be set to null which means the
     * country is <i>not defined</i>
     * @throws IllegalArgumentException if country is not null and is not known as an ISO country code
     */
    public void setCountry(final String country) throws IllegalArgumentException {
        if (country != null && !I18n.isISOCountry(country)) {
            throw new IllegalArgumentException("not a valid country code: " + country);
        }
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public synchronized void setState(final String state) {
        this.state = state;
    }

    /**
     * This is used for form processing. Empty strings are usually set in the text fields. Thus, to simplify processing in all
     * required cases, (empty) <i>strings</i> are replaced by <tt>null</tt>.
     */
    public synchronized void replaceEmptyStringsWithNull() {
        title = FormHelper.nullForEmpty(title);
        street = FormHelper.nullForEmpty(street);
        streetNumber = FormHelper.nullForEmpty(streetNumber);
        city = FormHelper.nullForEmpty(city);
        zip = FormHelper.nullForEmpty(zip);
        country = FormHelper.nullForEmpty(country);
        state = FormHelper.nullForEmpty(state);
    }
}

/*
 * Converts between a GlobalAddress and flat property data, using the map field to tell which
 * property (column) name holds each AddressKey. addressToProperties writes every mapped key from
 * an address into a PropertyEntry or a plain map, and propertiesToAddress reads the same names
 * back into postal, bank, contact and geo parts. The Converter methods reuse that pair for maps
 * that are not entries, and the no-argument variants move data between this entry's own properties
 * and its address field. The mapping must be filled first, through a constructor, setAddressKey,
 * setAddressKeys or setAddressKeyMap, because unmapped keys are skipped on write.
 * checkPropertyChange keeps values written to address columns as Strings, which are what the read
 * side casts to.
 */
package com.lanrerel.crm;

import com.lanrerel.db.PropertyEntry;
import com.lanrerel.db.PropertyEntryImpl;
import com.lanrerel.math.GeoPoint;
import com.lanrerel.sql.MappingInfo;
import com.lanrerel.util.Converter;
import com.lanrerel.util.FormatException;
import com.lanrerel.util.Misc;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Stores address data in a PropertyEntry. The property names that are used to
 * save the address information are mapped from the address keys using a map.
 */
public class PropertyEntryWithAddress extends PropertyEntryImpl
    implements Addressable, Converter<Map<?, ?>, GlobalAddress> {
  private static final long serialVersionUID = -1269075332662620009L;
  /** Keys are address keys, values are the property (column) names. */
  private Hashtable<AddressKey, String> map = new Hashtable<AddressKey, String>();

  /**
   * The entry's own address. propertiesToAddress() fills it from the properties,
   * addressToProperties(boolean) writes it back, and getAddress hands out this same instance.
   */
  private final GlobalAddress address = new GlobalAddress();

  public PropertyEntryWithAddress() {
  }

  public PropertyEntryWithAddress(final Object id) {
    super(id);
  }

  /**
   * Initializes the properties and checks if a PropertyEntryWithAddress is
   * given; in that case its address key mapping is copied as well.
   */
  public PropertyEntryWithAddress(Object id, final PropertyEntry pe) {
    // Loads pe's property values through the (id, Map) constructor first; the address mapping is
    // attached afterwards.
    this(id, pe.getProperties());

    if (pe instanceof PropertyEntryWithAddress) {
      // setAddressKeys clears and then putAll, so this entry gets its own copy of the source's
      // mapping rather than sharing the source's table.
      setAddressKeys(((PropertyEntryWithAddress) pe).getAddressMap());
    }
  }

  public PropertyEntryWithAddress(final Object id, Map<String, ?> map) {
    super(id, map);
  }

  /**
   * Initializes the address key mapping from an input stream that contains a
   * properties file.
   */
  public PropertyEntryWithAddress(final InputStream in) throws IOException {
    // Starts from an empty mapping, so only the pairs in the stream end up mapped.
    this();

    /** Load address key names */
    Properties props = new Properties();
    // Each line of the stream is read as KEY=column, e.g. STREET=str_col maps AddressKey STREET to
    // the property str_col; every key is resolved by name through AddressKey.valueOf.
    props.load(in);
    for (Object key : props.keySet()) {
      setAddressKey((String) key, (String) props.get(key));
    }
  }

  public PropertyEntryWithAddress(final Map<?, ?> keyMap) {
    this();
    for (Object key : keyMap.keySet()) {
      // Null values are skipped because Hashtable rejects null values. Keys may be AddressKey
      // constants or any object whose toString is a key name.
      if (keyMap.get(key) != null) {
        setAddressKey(key, keyMap.get(key).toString());
      }
    }
  }

  @Override
  public void verifyProperties() throws IllegalArgumentException {
    // Adds no address-specific check; the String rule for address columns is enforced per change
    // in checkPropertyChange instead.
    super.verifyProperties();
  }

  /**
   * Makes sure the data types have the correct type.
   */
  @Override
  protected void checkPropertyChange(final String key, final Object value) {
    // Property names that equal an AddressKey key name, or a column mapped to a non-geo address
    // key, are type-checked. Any other name passes unchecked.
    if (Misc.isObjectIn(key, (Object[]) AddressKey.getKeyNames()) || isStringColumn(key)) {
      /** Null values are allowed */
      if (value == null) {
        // A null clears a field on the address side, so it is let through for both key names and
        // mapped columns.
        return;
      }

      /** Check for correct class */
      if (!(value instanceof String)) {
        // propertiesToAddress casts these values to String, so a wrong type is rejected here
        // rather than failing later with a ClassCastException.
        throw new IllegalArgumentException(key + " is not a String, but "
            + value.getClass());
      }
    }
  }

  /**
   * Returns true if the column is mapped to an address key whose value is read as a String.
   */
  private boolean isStringColumn(final String column) {
    if (map == null) {
      return false;
    }
    // Linear scan over the mapping. One column may be mapped under several keys; it counts as a
    // String column if any non-geo key maps to it. Geo keys are excluded because
    // addressToProperties stores Double values in those columns.
    for (Map.Entry<AddressKey, String> me : map.entrySet()) {
      if (me.getValue().equals(column) && me.getKey() != AddressKey.GEO_LATITUDE
          && me.getKey() != AddressKey.GEO_LONGITUDE && me.getKey() != AddressKey.GEO_ALTITUTE) {
        return true;
      }
    }
    return false;
  }

  public Map<AddressKey, String> getAddressMap() {
    // Read-only view of the current table; if setAddressKeyMap later swaps in another table, an
    // earlier view still shows the old one.
    return Collections.unmodifiableMap(map);
  }

  public String getAddressKey(final String addressKeyName) {
    // Resolves the name through AddressKey.valueOf and returns null when that key has no column.
    return getAddressKey(AddressKey.valueOf(addressKeyName));
  }

  public String getAddressKey(final AddressKey key) {
    return map.get(key);
  }

  public synchronized void removeAddressKey(final String key) {
    // After removal the key is no longer written by addressToProperties, and propertiesToAddress
    // looks it up with a null column name.
    removeAddressKey(AddressKey.valueOf(key));
  }

  public synchronized void removeAddressKey(final AddressKey key) {
    map.remove(key);
  }

  public void setAddressKey(final Object key, final String columnName)
      throws IllegalArgumentException {
    // Dispatches on the key's type; any non-AddressKey goes through its toString name, so a null
    // key fails with a NullPointerException.
    if (key instanceof AddressKey) {
      setAddressKey((AddressKey) key, columnName);
    } else {
      setAddressKey(key.toString(), columnName);
    }
  }

  public void setAddressKey(final String key, final String columnName)
      throws IllegalArgumentException {
    setAddressKey(AddressKey.valueOf(key), columnName);
  }

  public synchronized void setAddressKey(final AddressKey key,
      final String columnName) {
    // Hashtable throws NullPointerException for a null column name. Re-setting a key replaces its
    // column.
    map.put(key, columnName);
  }

  public synchronized void clearAddressKeys() {
    map.clear();
  }

  public synchronized void setAddressKeys(final Map<AddressKey, String> template) {
    // Clearing first makes the template replace the mapping instead of merging into it; a null
    // template leaves the mapping empty.
    map.clear();

    if (null != template) {
      map.putAll(template);
    }
  }

  /**
   * Sets the address key map directly, without copying it.
   */
  public synchronized void setAddressKeyMap(final Hashtable<AddressKey, String> map) {
    if (map == null) {
      throw new NullPointerException();
    }
    // Keeps the caller's table itself, so later edits on either side affect both; null is rejected
    // to keep the field non-null.
    this.map = map;
  }

  public synchronized void setAddressKeyMap(final MappingInfo mi) {
    if (mi == null) {
      throw new NullPointerException();
    }

    // The old mapping is discarded in full, so any key mi has no topic for ends up unmapped.
    map.clear();
    for (AddressKey key : AddressKey.values()) {
      String column = mi.getMappingForTopic(key);
      if (column != null) {
        map.put(key, column);
      }
    }
  }

  public synchronized Set<AddressKey> getMissingKeys() {
    // Fresh set each call, empty when every AddressKey has a column; callers may change it freely.
    HashSet<AddressKey> set = new HashSet<AddressKey>();
    for (AddressKey key : AddressKey.values()) {
      if (!map.containsKey(key)) {
        set.add(key);
      }
    }

    return set;
  }

  @Override
  public GlobalAddress convert(final Map<?, ?> map) throws IllegalArgumentException {
    /** Convert properties to Map<String, Object> */
    HashMap<String, Object> data = new HashMap<String, Object>();
    // Keys become Strings through toString so any key type can be used, while values stay as-is; a
    // non-String value in a postal column still fails the casts in propertiesToAddress.
    for (Map.Entry<?, ?> me : map.entrySet()) {
      data.put(me.getKey().toString(), me.getValue());
    }

    // The new address is cleared by propertiesToAddress anyway, so no data from this entry's own
    // address leaks in.
    GlobalAddress ga = new GlobalAddress();
    propertiesToAddress(data, ga);
    return ga;
  }

  @Override
  public HashMap<String, Object> convertBack(final GlobalAddress address)
      throws IllegalArgumentException {
    // The result holds only mapped columns, with Double values in the latitude and longitude
    // columns when a geo point is set.
    HashMap<String, Object> map = new HashMap<String, Object>();
    addressToProperties(address, map);
    return map;
  }

  public synchronized void addressToProperties(final GlobalAddress address,
      final PropertyEntry entry) {
    /** Save from address */
    SnailMailAddress adr = address.getSnailMail();
    // With no postal part, mapped postal columns are written from a blank SnailMailAddress, so old
    // values are overwritten rather than kept.
    if (adr == null) {
      adr = new SnailMailAddress();
    }

    // Writes go through the target entry's setProperty, one per mapped key; unmapped keys leave
    // the entry untouched.
    if (map.get(AddressKey.TITLE) != null) {
      entry.setProperty(map.get(AddressKey.TITLE), adr.getTitle());
    }
    if (map.get(AddressKey.STREET) != null) {
      entry.setProperty(map.get(AddressKey.STREET), adr.getStreet());
    }
    if (map.get(AddressKey.STREET_NUMBER) != null) {
      entry.setProperty(map.get(AddressKey.STREET_NUMBER), adr.getStreetNumber());
    }
    if (map.get(AddressKey.CITY) != null) {
      entry.setProperty(map.get(AddressKey.CITY), adr.getCity());
    }
    if (map.get(AddressKey.ZIP) != null) {
      entry.setProperty(map.get(AddressKey.ZIP), adr.getZip());
    }
    if (map.get(AddressKey.COUNTRY) != null) {
      entry.setProperty(map.get(AddressKey.COUNTRY), adr.getCountry());
    }
    if (map.get(AddressKey.STATE) != null) {
      entry.setProperty(map.get(AddressKey.STATE), adr.getState());
    }
    if (map.get(AddressKey.FULL_ADDRESS) != null) {
      entry.setProperty(map.get(AddressKey.FULL_ADDRESS), adr.getFullAddress());
    }

    /** Save bank account */
    BankAccount ba = address.getBankAccount();
    // Without a bank account every mapped bank column is set to null, so stale account data does
    // not survive a save.
    if (ba == null) {
      if (map.get(AddressKey.BANK_ACCOUNT_OWNER) != null) {
        entry.setProperty(map.get(AddressKey.BANK_ACCOUNT_OWNER), null);
      }
      if (map.get(AddressKey.BANK_ACCOUNT_COUNTRY_CODE) != null) {
        entry.setProperty(map.get(AddressKey.BANK_ACCOUNT_COUNTRY_CODE), null);
      }
      if (map.get(AddressKey.BANK_ACCOUNT_CODE) != null) {
        entry.setProperty(map.get(AddressKey.BANK_ACCOUNT_CODE), null);
      }
      if (map.get(AddressKey.BANK_ACCOUNT_NUMBER) != null) {
        entry.setProperty(map.get(AddressKey.BANK_ACCOUNT_NUMBER), null);
      }
      if (map.get(AddressKey.BANK_ACCOUNT_IBAN) != null) {
        entry.setProperty(map.get(AddressKey.BANK_ACCOUNT_IBAN), null);
      }
      if (map.get(AddressKey.BANK_ACCOUNT_BIC) != null) {
        entry.setProperty(map.get(AddressKey.BANK_ACCOUNT_BIC), null);
      }
    } else {
      if (map.get(AddressKey.BANK_ACCOUNT_OWNER) != null) {
        entry.setProperty(map.get(AddressKey.BANK_ACCOUNT_OWNER),
            ba.getOwnerName());
      }
      if (map.get(AddressKey.BANK_ACCOUNT_COUNTRY_CODE) != null) {
        entry.setProperty(map.get(AddressKey.BANK_ACCOUNT_COUNTRY_CODE),
            ba.getCountryCode());
      }
      if (map.get(AddressKey.BANK_ACCOUNT_CODE) != null) {
        entry.setProperty(map.get(AddressKey.BANK_ACCOUNT_CODE), ba.getBankCode());
      }
      if (map.get(AddressKey.BANK_ACCOUNT_NUMBER) != null) {
        entry.setProperty(map.get(AddressKey.BANK_ACCOUNT_NUMBER),
            ba.getAccountNumber());
      }
      if (map.get(AddressKey.BANK_ACCOUNT_IBAN) != null) {
        entry.setProperty(map.get(AddressKey.BANK_ACCOUNT_IBAN), ba.getIBAN());
      }
      if (map.get(AddressKey.BANK_ACCOUNT_BIC) != null) {
        entry.setProperty(map.get(AddressKey.BANK_ACCOUNT_BIC), ba.getBIC());
      }
    }

    /** Save other */
    if (map.get(AddressKey.SALUTATION) != null) {
      entry.setProperty(map.get(AddressKey.SALUTATION), address.getSalutation());
    }
    if (map.get(AddressKey.LANGUAGE) != null) {
      // Only the language code is stored: a locale built as new Locale("de", "CH") is saved as
      // "de", so any country part is lost on reading back.
      entry.setProperty(map.get(AddressKey.LANGUAGE), (address.getLocale() == null
          ? null : address.getLocale().getLanguage()));
    }
    if (map.get(AddressKey.VOICE) != null) {
      entry.setProperty(map.get(AddressKey.VOICE), (address.getVoice() == null ? null
          : address.getVoice().toString()));
    }
    if (map.get(AddressKey.FAX) != null) {
      entry.setProperty(map.get(AddressKey.FAX),
          (address.getFax() == null ? null : address.getFax().toString()));
    }
    if (map.get(AddressKey.SMS) != null) {
      entry.setProperty(map.get(AddressKey.SMS),
          (address.getSMS() == null ? null : address.getSMS().toString()));
    }
    if (map.get(AddressKey.IM) != null) {
      entry.setProperty(map.get(AddressKey.IM), address.getIM());
    }
    if (map.get(AddressKey.EMAIL) != null) {
      entry.setProperty(map.get(AddressKey.EMAIL), address.getEmail());
    }
    if (map.get(AddressKey.URL) != null) {
      entry.setProperty(map.get(AddressKey.URL),
          (address.getURL() == null ? null : address.getURL().toString()));
    }

    /** Save geo point */
    GeoPoint point = address.getGeoPoint();
    // Without a geo point the mapped geo columns are cleared to null.
    if (point == null) {
      if (map.get(AddressKey.GEO_LATITUDE) != null) {
        entry.setProperty(map.get(AddressKey.GEO_LATITUDE), null);
      }
      if (map.get(AddressKey.GEO_LONGITUDE) != null) {
        entry.setProperty(map.get(AddressKey.GEO_LONGITUDE), null);
      }
      if (map.get(AddressKey.GEO_ALTITUTE) != null) {
        entry.setProperty(map.get(AddressKey.GEO_ALTITUTE), null);
      }
    } else {
      if (map.get(AddressKey.GEO_LATITUDE) != null) {
        // Stored as a Double via doubleValue; latitude and longitude are read here without a null
        // check, while altitude below is optional.
        entry.setProperty(map.get(AddressKey.GEO_LATITUDE), point.getLatitude()
            .doubleValue());
      }
      if (map.get(AddressKey.GEO_LONGITUDE) != null) {
        entry.setProperty(map.get(AddressKey.GEO_LONGITUDE), point.getLongitude()
            .doubleValue());
      }
      if (map.get(AddressKey.GEO_ALTITUTE) != null) {
        entry.setProperty(map.get(AddressKey.GEO_ALTITUTE),
            (point.getAltitude() == null ? null : point.getAltitude().doubleValue()));
      }
    }
  }

  /**
   * Writes all address data to the properties.
   */
  public void addressToProperties(final GlobalAddress address,
      final Map<String, Object> props) {
    /** Save from address */
    SnailMailAddress adr = address.getSnailMail();
    // Same layout as the PropertyEntry overload, but values are put straight into the map, so no
    // setProperty logic runs and the method is not synchronized.
    if (adr == null) {
      adr = new SnailMailAddress();
    }

    if (map.get(AddressKey.TITLE) != null) {
      props.put(map.get(AddressKey.TITLE), adr.getTitle());
    }
    if (map.get(AddressKey.STREET) != null) {
      props.put(map.get(AddressKey.STREET), adr.getStreet());
    }
    if (map.get(AddressKey.STREET_NUMBER) != null) {
      props.put(map.get(AddressKey.STREET_NUMBER), adr.getStreetNumber());
    }
    if (map.get(AddressKey.CITY) != null) {
      props.put(map.get(AddressKey.CITY), adr.getCity());
    }
    if (map.get(AddressKey.ZIP) != null) {
      props.put(map.get(AddressKey.ZIP), adr.getZip());
    }
    if (map.get(AddressKey.COUNTRY) != null) {
      props.put(map.get(AddressKey.COUNTRY), adr.getCountry());
    }
    if (map.get(AddressKey.STATE) != null) {
      props.put(map.get(AddressKey.STATE), adr.getState());
    }
    if (map.get(AddressKey.FULL_ADDRESS) != null) {
      props.put(map.get(AddressKey.FULL_ADDRESS), adr.getFullAddress());
    }

    /** Save bank account */
    BankAccount ba = address.getBankAccount();
    // As in the entry overload, a missing bank account nulls every mapped bank column.
    if (ba == null) {
      if (map.get(AddressKey.BANK_ACCOUNT_OWNER) != null) {
        props.put(map.get(AddressKey.BANK_ACCOUNT_OWNER), null);
      }
      if (map.get(AddressKey.BANK_ACCOUNT_COUNTRY_CODE) != null) {
        props.put(map.get(AddressKey.BANK_ACCOUNT_COUNTRY_CODE), null);
      }
      if (map.get(AddressKey.BANK_ACCOUNT_CODE) != null) {
        props.put(map.get(AddressKey.BANK_ACCOUNT_CODE), null);
      }
      if (map.get(AddressKey.BANK_ACCOUNT_NUMBER) != null) {
        props.put(map.get(AddressKey.BANK_ACCOUNT_NUMBER), null);
      }
      if (map.get(AddressKey.BANK_ACCOUNT_IBAN) != null) {
        props.put(map.get(AddressKey.BANK_ACCOUNT_IBAN), null);
      }
      if (map.get(AddressKey.BANK_ACCOUNT_BIC) != null) {
        props.put(map.get(AddressKey.BANK_ACCOUNT_BIC), null);
      }
    } else {
      if (map.get(AddressKey.BANK_ACCOUNT_OWNER) != null) {
        props.put(map.get(AddressKey.BANK_ACCOUNT_OWNER), ba.getOwnerName());
      }
      if (map.get(AddressKey.BANK_ACCOUNT_COUNTRY_CODE) != null) {
        props.put(map.get(AddressKey.BANK_ACCOUNT_COUNTRY_CODE), ba.getCountryCode());
      }
      if (map.get(AddressKey.BANK_ACCOUNT_CODE) != null) {
        props.put(map.get(AddressKey.BANK_ACCOUNT_CODE), ba.getBankCode());
      }
      if (map.get(AddressKey.BANK_ACCOUNT_NUMBER) != null) {
        props.put(map.get(AddressKey.BANK_ACCOUNT_NUMBER), ba.getAccountNumber());
      }
      if (map.get(AddressKey.BANK_ACCOUNT_IBAN) != null) {
        props.put(map.get(AddressKey.BANK_ACCOUNT_IBAN), ba.getIBAN());
      }
      if (map.get(AddressKey.BANK_ACCOUNT_BIC) != null) {
        props.put(map.get(AddressKey.BANK_ACCOUNT_BIC), ba.getBIC());
      }
    }

    /** Save other */
    if (map.get(AddressKey.SALUTATION) != null) {
      props.put(map.get(AddressKey.SALUTATION), address.getSalutation());
    }
    if (map.get(AddressKey.LANGUAGE) != null) {
      props.put(map.get(AddressKey.LANGUAGE), (address.getLocale() == null ? null
          : address.getLocale().getLanguage()));
    }
    if (map.get(AddressKey.VOICE) != null) {
      props.put(map.get(AddressKey.VOICE), (address.getVoice() == null ? null
          : address.getVoice().toString()));
    }
    if (map.get(AddressKey.FAX) != null) {
      props.put(map.get(AddressKey.FAX),
          (address.getFax() == null ? null : address.getFax().toString()));
    }
    if (map.get(AddressKey.SMS) != null) {
      props.put(map.get(AddressKey.SMS),
          (address.getSMS() == null ? null : address.getSMS().toString()));
    }
    if (map.get(AddressKey.IM) != null) {
      props.put(map.get(AddressKey.IM), address.getIM());
    }
    if (map.get(AddressKey.EMAIL) != null) {
      props.put(map.get(AddressKey.EMAIL), address.getEmail());
    }
    if (map.get(AddressKey.URL) != null) {
      props.put(map.get(AddressKey.URL),
          (address.getURL() == null ? null : address.getURL().toString()));
    }

    /** Save geo point */
    GeoPoint point = address.getGeoPoint();
    // Missing geo point clears the mapped geo columns.
    if (point == null) {
      if (map.get(AddressKey.GEO_LATITUDE) != null) {
        props.put(map.get(AddressKey.GEO_LATITUDE), null);
      }
      if (map.get(AddressKey.GEO_LONGITUDE) != null) {
        props.put(map.get(AddressKey.GEO_LONGITUDE), null);
      }
      if (map.get(AddressKey.GEO_ALTITUTE) != null) {
        props.put(map.get(AddressKey.GEO_ALTITUTE), null);
      }
    } else {
      if (map.get(AddressKey.GEO_LATITUDE) != null) {
        // Numeric Doubles are stored here, not Strings, matching the geo exclusion in
        // isStringColumn.
        props.put(map.get(AddressKey.GEO_LATITUDE), point.getLatitude().doubleValue());
      }
      if (map.get(AddressKey.GEO_LONGITUDE) != null) {
        props.put(map.get(AddressKey.GEO_LONGITUDE), point.getLongitude()
            .doubleValue());
      }
      if (map.get(AddressKey.GEO_ALTITUTE) != null) {
        props.put(map.get(AddressKey.GEO_ALTITUTE),
            (point.getAltitude() == null ? null : point.getAltitude().doubleValue()));
      }
    }
  }

  public synchronized void addressToProperties(final boolean useChangePropertyMethod) {
    /** Save from address */
    SnailMailAddress adr = address.getSnailMail();
    if (adr == null) {
      adr = new SnailMailAddress();
    }

    // True routes every write through this entry's own setProperty; false puts values directly
    // into the inherited props map and skips any per-change handling.
    if (useChangePropertyMethod) {
      addressToProperties(address, this);
    } else {
      addressToProperties(address, props);
    }
  }

  @Override
  public GlobalAddress getAddress() {
    // Returns the live object, not a copy; edits reach the properties only once
    // addressToProperties(boolean) runs.
    return address;
  }

  public void propertiesToAddress(final Map<String, Object> props,
      final GlobalAddress address) {
    /** Reset the address */
    address.clearAll();

    /** Load postal address */
    SnailMailAddress adr = address.getSnailMail();
    // The fresh postal object is attached below only when it holds data, so an all-empty postal
    // part leaves the address without one.
    if (adr == null) {
      adr = new SnailMailAddress();
    }
    // For an unmapped key map.get yields null, and props.get(null) then gives null for a HashMap
    // unless it has a null key. A non-String value throws ClassCastException.
    adr.setTitle((String) props.get(map.get(AddressKey.TITLE)));
    adr.setStreet((String) props.get(map.get(AddressKey.STREET)));
    adr.setStreetNumber((String) props.get(map.get(AddressKey.STREET_NUMBER)));
    adr.setCity((String) props.get(map.get(AddressKey.CITY)));
    adr.setZip((String) props.get(map.get(AddressKey.ZIP)));
    adr.setCountry((String) props.get(map.get(AddressKey.COUNTRY)));
    adr.setState((String) props.get(map.get(AddressKey.STATE)));
    adr.setFullAddress((String) props.get(map.get(AddressKey.FULL_ADDRESS)));

    if (!adr.isEmpty()) {
      address.setSnailMail(adr);
    }

    /** Load bank account */
    if (props.get(map.get(AddressKey.BANK_ACCOUNT_COUNTRY_CODE)) != null
        || props.get(map.get(AddressKey.BANK_ACCOUNT_OWNER)) != null
        || props.get(map.get(AddressKey.BANK_ACCOUNT_CODE)) != null
        || props.get(map.get(AddressKey.BANK_ACCOUNT_NUMBER)) != null
        || props.get(map.get(AddressKey.BANK_ACCOUNT_IBAN)) != null
        || props.get(map.get(AddressKey.BANK_ACCOUNT_BIC)) != null) {
      // Built as soon as any one bank field is present; the others are passed as null. Argument
      // order is owner, country code, bank code, account number, IBAN, BIC.
      BankAccount ba = new BankAccount(
          (String) props.get(map.get(AddressKey.BANK_ACCOUNT_OWNER)),
          (String) props.get(map.get(AddressKey.BANK_ACCOUNT_COUNTRY_CODE)),
          (String) props.get(map.get(AddressKey.BANK_ACCOUNT_CODE)),
          (String) props.get(map.get(AddressKey.BANK_ACCOUNT_NUMBER)),
          (String) props.get(map.get(AddressKey.BANK_ACCOUNT_IBAN)),
          (String) props.get(map.get(AddressKey.BANK_ACCOUNT_BIC)));

      address.setBankAccount(ba);
    }

    /** Load other */
    if (props.get(map.get(AddressKey.SALUTATION)) != null) {
      address.setSalutation((String) props.get(map.get(AddressKey.SALUTATION)));
    }
    if (props.get(map.get(AddressKey.LANGUAGE)) != null) {
      // The stored value is only a language code, so the rebuilt Locale has no country part.
      address.setLocale(new Locale((String) props.get(map.get(AddressKey.LANGUAGE))),
          null);
    }
    if (props.get(map.get(AddressKey.VOICE)) != null) {
      // Each phone field is rebuilt from its String form by the PhoneNumber constructor.
      address.setVoice(new PhoneNumber((String) props.get(map.get(AddressKey.VOICE))));
    }
    if (props.get(map.get(AddressKey.FAX)) != null) {
      address.setFax(new PhoneNumber((String) props.get(map.get(AddressKey.FAX))));
    }
    if (props.get(map.get(AddressKey.SMS)) != null) {
      address.setSMS(new PhoneNumber((String) props.get(map.get(AddressKey.SMS))));
    }
    if (props.get(map.get(AddressKey.IM)) != null) {
      address.setIM((String) props.get(map.get(AddressKey.IM)));
    }
    if (props.get(map.get(AddressKey.EMAIL)) != null) {
      address.setEmail((String) props.get(map.get(AddressKey.EMAIL)));
    }
    if (props.get(map.get(AddressKey.URL)) != null) {
      try {
        // A malformed URL aborts with IllegalArgumentException; the address was already cleared
        // and partly filled by then, so callers see a partial result.
        address.setURL(new URL((String) props.get(map.get(AddressKey.URL))));
      } catch (MalformedURLException ex) {
        throw new IllegalArgumentException(ex);
      }
    }

    /** Load geo point */
    Object lat = props.get(map.get(AddressKey.GEO_LATITUDE));
    // Values go through toString, so both the Double written by addressToProperties and a String
    // such as "48.1" are accepted.
    Object lon = props.get(map.get(AddressKey.GEO_LONGITUDE));
    Object alt = props.get(map.get(AddressKey.GEO_ALTITUTE));
    // Latitude and longitude must both be present; altitude may be missing and is passed as null.
    if (lat != null && lon != null) {
      try {
        GeoPoint point = new GeoPoint(lat.toString(), lon.toString(),
            (alt == null ? null : alt.toString()));
        address.setGeoPoint(point);
      } catch (FormatException ex) {
        // Unparsable coordinates are wrapped like a bad URL, again leaving the address partly
        // filled.
        throw new IllegalArgumentException(ex);
      }
    }
  }

  protected synchronized void propertiesToAddress() {
    // Reads into the entry's own address first; only then are properties named exactly after
    // AddressKey key names removed. Columns mapped under other names stay in props.
    propertiesToAddress(getProperties(), address);

    for (String key : AddressKey.getKeyNames()) {
      props.remove(key);
    }
  }
}

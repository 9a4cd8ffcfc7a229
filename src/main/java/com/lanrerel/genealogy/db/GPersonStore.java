/*
 * Builds the persistence chain for GPerson: a bean mapper ties persons columns to bean properties,
 * an address mapper adds the address columns, and the JDBC row store is wrapped by stores for
 * name-value attributes in person_attributes and for tags in person_tags. createHeaderStore
 * derives a GPerson.Header store from the registered GPerson store, leaving the image column out.
 */
package com.lanrerel.genealogy.db;

import com.lanrerel.crm.AddressKey;
import com.lanrerel.crm.AddressableMapper;
import com.lanrerel.crm.PropertyEntryWithAddress;
import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.IDFactory;
import com.lanrerel.db.WrappedDBClassStore;
import com.lanrerel.db.WrongDataException;
import com.lanrerel.genealogy.GPerson;
import com.lanrerel.genealogy.GTag;
import com.lanrerel.sql.BeanMapper;
import com.lanrerel.sql.DefaultMappingInfo;
import com.lanrerel.sql.GenericPropertyEntryStore;
import com.lanrerel.sql.JDBCRowStore;
import com.lanrerel.sql.MappingInfo;
import com.lanrerel.sql.PropertyEntryTableStore;
import com.lanrerel.sql.TaggableSQLStore;

import java.awt.Image;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class GPersonStore extends WrappedDBClassStore<GPerson> {
    /**
     * Binds each persons column, given first, to a GPerson bean property, and passes generated row
     * values through emptyStringsToNull before they are written.
     */
    static class Mapper extends BeanMapper<GPerson> {
        public Mapper(Database<Connection> db, MappingInfo mi, IDFactory idFactory) throws DatabaseException {
            super(db, mi, idFactory, GPerson.class);

            // active maps to enabled, while birthday and deceased map to GPerson properties that
            // are in fact the inherited begin and end times.
            addBeanProperty("active", "enabled");
            addBeanProperty("birthday", "birthday");
            addBeanProperty("deceased", "deceasedDate");
            addBeanProperty("birth_location", "birthLocation");
            addBeanProperty("deceased_location", "deceasedLocation");
            addBeanProperty("occupation", "occupation");
            addBeanProperty("religion", "religion");
            addBeanProperty("education", "highestEducation");

            addBeanProperty("maidenname", "maidenName");
            addBeanProperty("contact_name", "contactName");
            addBeanProperty("person_title", "personTitle");
            addBeanProperty("first_name", "firstName");
            addBeanProperty("middle_name", "middleName");
            addBeanProperty("family_name", "familyName");
            addBeanProperty("gender", "gender");
            addBeanProperty("notes", "contactNotes");
            addBeanProperty("birthday_exact", "birthdayExact");
            addBeanProperty("deceased_exact", "deceasedDateExact");
            // image is bound to setDisplayImage(Image) found by reflection; if that lookup fails,
            // the error is rethrown as DatabaseException, so the store cannot be built.
            try {
                addBeanProperty("image", GPerson.class.getMethod("setDisplayImage", Image.class));
            } catch (Exception ex) {
                throw new DatabaseException(ex);
            }
        }

        @Override
        protected Map<String, Object> generateRowProperties(GPerson entry) throws WrongDataException {
            return emptyStringsToNull(super.generateRowProperties(entry));
        }
    }

    public GPersonStore(Database<Connection> db, IDFactory idFactory) throws DatabaseException {
        // persons rows are keyed by person_id; contact_name is the same column createHeaderStore
        // later sets as the header display property.
        DefaultMappingInfo mi = new DefaultMappingInfo("persons", "person_id", "contact_name");
        PropertyEntryWithAddress adr = new PropertyEntryWithAddress();
        adr.setAddressKey(AddressKey.TITLE, "address_title");
        adr.setAddressKey(AddressKey.STREET, "address_street");
        adr.setAddressKey(AddressKey.STREET_NUMBER, "address_street_number");
        adr.setAddressKey(AddressKey.CITY, "address_city");
        adr.setAddressKey(AddressKey.ZIP, "address_zip");
        adr.setAddressKey(AddressKey.COUNTRY, "address_country");
        adr.setAddressKey(AddressKey.STATE, "address_state");
        adr.setAddressKey(AddressKey.FULL_ADDRESS, "address_full");
        adr.setAddressKey(AddressKey.LANGUAGE, "language");
        adr.setAddressKey(AddressKey.VOICE, "address_voice");
        adr.setAddressKey(AddressKey.SMS, "address_sms");
        adr.setAddressKey(AddressKey.URL, "url");
        // AddressableMapper wraps the bean mapper so the address columns set above map alongside
        // the bean columns.
        AddressableMapper<GPerson> mapper = new AddressableMapper<GPerson>(new Mapper(db, mi, idFactory), adr);
        store = new JDBCRowStore<GPerson>(db, mapper, GPerson.class);
        // Each assignment wraps the previous store, leaving the inherited store field holding the
        // tag store, which encloses the attribute store, which encloses the row store.
        store = new PropertyEntryTableStore<GPerson>(store, "person_attributes", "person_id", "attribute_name", "attribute_value");
        store = new TaggableSQLStore<GPerson, GTag>(store, "person_tags", "person_id", "tag_name", GTag.class);
    }

    public static DBClassStore<GPerson.Header> createHeaderStore(Database<Connection> db) throws DatabaseException {
        // Wraps whatever db returns for GPerson, so it works only once GPersonStore has been
        // registered, which GDB does first.
        GenericPropertyEntryStore<GPerson.Header> store = new GenericPropertyEntryStore<GPerson.Header>(db.getStore(GPerson.class), GPerson.Header.class);
        ArrayList<String> columns = new ArrayList<String>(Arrays.asList(store.getMapper().getColumnNames()));
        // Removes image from the copied column list, so header stores map every persons column
        // except the display image.
        columns.remove("image");
        store.setRestrictedMappedColumns(columns.toArray(new String[columns.size()]));
        store.getMapper().setDisplayProperty("contact_name");
        return store;
    }
}

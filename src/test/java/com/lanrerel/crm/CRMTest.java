/*
 * Tests the contact data of a person. It covers how named and unnamed persons compare, the country
 * code of an IBAN, a GlobalAddress and an extra AddressInfoImpl written to XML and read back, and
 * postal formatting by locale. It also covers storage through GDB: address fields land in columns
 * of the persons table, and a friendship stored once through FriendsEntryStore shows up as rows in
 * both directions. The database part creates the test database, takes ids from the database's ID
 * factory and closes the GDB in a finally block; a second GDB reads the stored person back.
 */
package com.lanrerel.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrerel.db.EntryRelationship;
import com.lanrerel.db.Stub;
import com.lanrerel.genealogy.GPerson;
import com.lanrerel.genealogy.db.GDB;
import com.lanrerel.genealogy.db.GDBTestDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Addresses of a person in XML and in SQL columns, formatted addresses, friends in both directions.
 */
public class CRMTest {

    /**
     * FriendsEntry bound to GPerson, for the store registered under Friends.class below.
     */
    public static class Friends extends FriendsEntry<GPerson> {
        private static final long serialVersionUID = 1L;

        public Friends(Object id, Stub<GPerson> p1, Stub<GPerson> p2) {
            super(id, p1, p2);
        }

        public Friends(Object id, EntryRelationship er) {
            super(id, er, GPerson.class);
        }
    }

    /**
     * Builds a new address on each call, so the two addresses below do not share one object.
     */
    static SnailMailAddress snailMail() {
        SnailMailAddress sm = new SnailMailAddress();
        sm.setStreet("Hauptstr.");
        sm.setStreetNumber("12");
        sm.setZip("91052");
        sm.setCity("Erlangen");
        sm.setCountry("DE");
        return sm;
    }

    @Test
    public void contactWithoutNameSortsAndIbanInLowerCase() {
        GPerson anna = new GPerson("p1");
        anna.setContactName("Anna Berg");
        GPerson unnamed = new GPerson("p2");
        // A person without a contact name sorts before a named one, in both directions of
        // compareTo.
        assertTrue(unnamed.compareTo(anna) < 0);
        assertTrue(anna.compareTo(unnamed) > 0);
        // The IBAN is given in lower case, and the country code still comes back as upper-case DE.
        assertEquals("DE", new BankAccount("Anna Berg", "BYLADEM1ERH", "de12763500000000012345").getCountryCode());
    }

    @Test
    public void addressesInXMLAndSQL() throws Exception {
        GPerson anna = new GPerson("p1");
        anna.setContactName("Anna Berg");
        GlobalAddress adr = anna.getAddress();
        adr.setSnailMail(snailMail());
        adr.setEmail("anna@example.org");
        adr.setVoice("+49 9131 123456");
        adr.setSMS("+49 170 1234567");
        adr.setBankAccount(new BankAccount("Anna Berg", "DE", "76350000", "12345", "DE12763500000000012345", "BYLADEM1ERH"));
        adr.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The XML round trip must give an address equal to the original, across every field set
        // above.
        adr.exportXML(out);
        GlobalAddress imported = new GlobalAddress();
        imported.importXML(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(adr, imported);

        // a further address of the person, its XML keeps the address
        AddressInfoImpl work = new AddressInfoImpl();
        work.setDescription("work");
        work.getAddress().setEmail("anna@work.example.org");
        work.getAddress().setSnailMail(snailMail());
        // The person now holds a second, described address, and its detailed text shows the
        // description followed by the street line.
        anna.add(work);
        assertTrue(anna.toDetailedString().contains("work\nHauptstr. 12"));
        // The stream is reset so that only the work address's XML is read back.
        out.reset();
        work.exportXML(out);
        AddressInfoImpl workRead = new AddressInfoImpl();
        workRead.importXML(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("work", workRead.getDescription());
        assertEquals(work.getAddress(), workRead.getAddress());

        // German post keeps zip before city; abroad the country is added
        assertEquals("Hauptstr. 12\n91052 Erlangen", adr.getSnailMail().getFormattedAddress(Locale.GERMANY));
        // Only the locale differs from the line above, so the added country line depends on the
        // reader's locale, not on the address.
        assertEquals("Hauptstr. 12\n91052 Erlangen\nGermany", adr.getSnailMail().getFormattedAddress(Locale.US));

        // Creates the test database before GDB opens it through the factory.
        GDBTestDatabase.create();
        GDB db = new GDB(GDBTestDatabase.factory());
        try {
            // Ids come from the database's ID factory, so the SQL query below finds the row by
            // contact name rather than by a fixed id.
            GPerson stored = new GPerson(db.getIDFactory().generateNewID(GPerson.class));
            stored.setContactName("Anna Berg");
            // setAllFrom copies the address checked above into the stored person.
            stored.getAddress().setAllFrom(adr);
            db.getStore(GPerson.class).insert(stored);
            GPerson paul = new GPerson(db.getIDFactory().generateNewID(GPerson.class));
            paul.setContactName("Paul Berg");
            db.getStore(GPerson.class).insert(paul);

            // A separate JDBC connection reads the columns directly, checking that address fields
            // are stored as columns of the person's row.
            try (Connection con = GDBTestDatabase.connect();
                    ResultSet rs = con.createStatement().executeQuery("select address_city, address_voice from persons where contact_name='Anna Berg'")) {
                assertTrue(rs.next());
                assertEquals("Erlangen", rs.getString(1));
                assertEquals("+49 9131 123456", rs.getString(2));
            }
            // A second GDB reads the person back, so the values come through a fresh instance
            // rather than the first one's objects.
            GDB db2 = new GDB(GDBTestDatabase.factory());
            GPerson read = db2.getStore(GPerson.class).getEntry(stored.getID());
            db2.close();
            assertEquals("Erlangen", read.getAddress().getSnailMail().getCity());
            // The SMS number is compared as a PhoneNumber.
            assertEquals(new PhoneNumber("+49 170 1234567"), read.getAddress().getSMS());

            // The store maps the friends table: its id column, the two person columns and a
            // comment column. It is registered under Friends.class so that getStore finds it.
            FriendsEntryStore<Friends> friends = new FriendsEntryStore<Friends>(db, "friends", "friend_id", "person_from",
                    "person_to", "comment", db.getIDFactory(), Friends.class, GPerson.class);
            db.putClassStore(Friends.class, friends);
            // The stubs carry only the person ids, and a single insert is made.
            db.getStore(Friends.class).insert(new Friends(db.getIDFactory().generateNewID(Friends.class), new Stub<GPerson>(stored.getID(), null, GPerson.class),
                    new Stub<GPerson>(paul.getID(), null, GPerson.class)));
            // The count covers both directions, so 2 means the single insert wrote a row for each.
            try (Connection con = GDBTestDatabase.connect();
                    ResultSet rs = con.createStatement().executeQuery("select count(*) from friends where (person_from='"
                            + stored.getID() + "' and person_to='" + paul.getID() + "') or (person_from='" + paul.getID()
                            + "' and person_to='" + stored.getID() + "')")) {
                rs.next();
                assertEquals(2, rs.getInt(1));
            }
        } finally {
            db.close();
        }
    }
}

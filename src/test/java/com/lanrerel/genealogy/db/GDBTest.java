/*
 * Stores two persons, a parent relation between them and a user through one GDB, closes it, and
 * reads them all back through a second GDB on a fresh connection. The shared test database is
 * dropped and recreated first, so the counts checked afterwards hold. It also checks that the two
 * GDB instances draw IDs from different session prefixes.
 */
package com.lanrerel.genealogy.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lanrerel.crm.Person;
import com.lanrerel.db.DBUtils;
import com.lanrerel.db.Stub;
import com.lanrerel.db.UserImpl;
import com.lanrerel.genealogy.GPerson;
import com.lanrerel.genealogy.GPersonRelation;
import com.lanrerel.genealogy.GPersonRelationType;
import com.lanrerel.genealogy.GTag;
import com.lanrerel.genealogy.GUser;

import java.util.List;

import org.junit.Test;

/**
 * Persons with tags and attributes, a relation and a user stored in GDB over MariaDB.
 */
public class GDBTest {

    @Test
    public void storesPersonsRelationsAndUsers() throws Exception {
        // A fresh database guarantees that the single relation inserted below is the only one
        // listed later.
        GDBTestDatabase.create();
        GDB db = new GDB(GDBTestDatabase.factory());
        // Each new ID comes from the database's ID factory for the given class.
        GPerson anna = new GPerson(db.getIDFactory().generateNewID(GPerson.class));
        anna.setContactName("Anna Berg");
        anna.setFirstName("Anna");
        anna.setFamilyName("Berg");
        anna.setGender(Person.Gender.FEMALE);
        anna.add(new GTag("family"));
        anna.setProperty("nickname", "Annie");
        db.getStore(GPerson.class).insert(anna);
        GPerson paul = new GPerson(db.getIDFactory().generateNewID(GPerson.class));
        paul.setContactName("Paul Berg");
        db.getStore(GPerson.class).insert(paul);
        // The stubs carry only the ID and class of each person, with null as their second
        // argument.
        db.getStore(GPersonRelation.class).insert(new GPersonRelation(db.getIDFactory().generateNewID(GPersonRelation.class),
                new Stub<GPerson>(anna.getID(), null, GPerson.class), new Stub<GPerson>(paul.getID(), null, GPerson.class),
                GPersonRelationType.PARENT));
        // The arguments to UserImpl are passed as is.
        GUser user = new GUser(new UserImpl(db.getIDFactory().generateNewID(GUser.class), "anna", null, true, "keeper"));
        db.getStore(GUser.class).insert(user);
        // The first GDB is closed before the second opens; only its ID factory is still used
        // below.
        db.close();

        // a second program sees the data, and gets ids of its own session
        GDB db2 = new GDB(GDBTestDatabase.factory());
        try {
            // Each GDB's GIDFactory gets its own session prefix, so IDs made by the two programs
            // differ.
            assertNotEquals(((GIDFactory) db.getIDFactory()).getSessionPrefix(), ((GIDFactory) db2.getIDFactory()).getSessionPrefix());
            // Read through db2, so the values come back from the database, not from the objects
            // held above.
            GPerson read = db2.getStore(GPerson.class).getEntry(anna.getID());
            assertEquals("Anna", read.getFirstName());
            assertEquals(Person.Gender.FEMALE, read.getGender());
            // The tag is checked with a new GTag instance, so the check matches by value.
            assertTrue(read.isTagged(new GTag("family")));
            assertEquals("Annie", read.getProperty("nickname"));
            // The null argument is passed as is, and it lists the relations in the store.
            List<GPersonRelation> relations = DBUtils.listEntries(db2.getStore(GPersonRelation.class), null);
            assertEquals(1, relations.size());
            assertEquals(anna.getID(), relations.get(0).getFromReference().getReferenceID());
            assertEquals(paul.getID(), relations.get(0).getToReference().getReferenceID());
            // Users stored through GUser come back with the name given to the wrapped UserImpl.
            assertEquals("anna", db2.getStore(GUser.class).getEntry(user.getID()).getName());
        } finally {
            db2.close();
        }
    }
}

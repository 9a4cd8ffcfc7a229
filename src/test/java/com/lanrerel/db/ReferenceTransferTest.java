/*
 * Checks that a DBEntrySelection built from a stored entry or from a reference resolves, inside
 * one transaction on an SQLDatabase, to the stored PropertyEntryImpl. It also checks that
 * references built from the entry or from its ID, and stubs made from them, lead back to that
 * entry. A second test checks that a relationship copied under a new ID still compares as the
 * same.
 */
package com.lanrerel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import com.lanrerel.sql.SQLDatabase;
import com.lanrerel.sql.TestDB;

import org.junit.Test;

/**
 * In an SQLDatabase's in-memory store, an entry dragged as a DBEntrySelection, once as the entry and once as a bare reference,
 * arrives at the drop side as the stored entry; stubs and references point back to it.
 */
public class ReferenceTransferTest {

    @Test
    public void dropResolvesEntriesAndReferences() throws Exception {
        SQLDatabase db = new SQLDatabase(TestDB.connect());
        // Registers an in-memory collection store for PropertyEntryImpl, so that db.store and the
        // later lookups of "p1" go through it; the false argument is passed as is.
        db.putClassStore(PropertyEntryImpl.class, new CollectionClassStore<PropertyEntryImpl>(db, PropertyEntryImpl.class, false));
        PropertyEntryImpl entry = new PropertyEntryImpl("p1", Collections.singletonMap("name", "Paula"));
        db.store(entry);

        // The extractions and lookups below all run in this transaction, which is committed just
        // before the database is closed.
        db.getTransaction().begin();
        ArrayList<DBEntry> dropped = DBEntrySelection.extractEntries(new DBEntrySelection(entry), db);
        assertEquals(1, dropped.size());
        // assertSame requires the very instance that was stored, not an equal copy.
        assertSame(entry, dropped.get(0));

        DBReference ref = DefaultDBReference.fromEntry(entry);
        DBEntrySelection byRef = new DBEntrySelection(ref);
        // The string flavor of a selection holding only a reference must equal the entry's
        // toString, so the reference carries the entry's display text.
        assertEquals(entry.toString(), byRef.getTransferData(DataFlavor.stringFlavor));
        DBEntry resolved = DBEntrySelection.extractEntries(byRef, db).get(0);
        assertEquals("Paula", ((PropertyEntry) resolved).getProperty("name"));

        assertTrue(DefaultDBReference.refersTo(ref, entry));
        // A reference built from only the ID and the class gets its reference string once
        // ensureReferenceString looks the entry up in db.
        DefaultDBReference byID = new DefaultDBReference(db, "p1", PropertyEntryImpl.class);
        byID.ensureReferenceString(db);
        assertEquals(entry.toString(), byID.getReferenceString());
        // Stub.makeStub turns the reference into a stub that getEntry resolves to the stored
        // entry.
        assertEquals("Paula", ((PropertyEntry) db.getEntry(Stub.makeStub(ref))).getProperty("name"));
        db.getTransaction().commit();
        db.close();
    }

    /**
     * A copied relationship between two stubs keeps option, comment and times.
     */
    @Test
    public void relationshipCopyKeepsSettableFields() {
        DefaultSpecialRelationship<PropertyEntryImpl, PropertyEntryImpl, String> rel = new DefaultSpecialRelationship<PropertyEntryImpl, PropertyEntryImpl, String>(1,
                new Stub<PropertyEntryImpl>("a", "A", PropertyEntryImpl.class), new Stub<PropertyEntryImpl>("b", "B", PropertyEntryImpl.class), "knows");
        rel.setRelationOption("close");
        rel.setComment("since school");
        rel.setBeginTime(new Date(0));
        rel.setEndTime(new Date(1000));
        // The copy carries ID 2 and the original ID 1, so sameAs with true must succeed even
        // though the IDs differ.
        assertTrue(new DefaultSpecialRelationship<PropertyEntryImpl, PropertyEntryImpl, String>(2, rel).sameAs(rel, true));
    }
}

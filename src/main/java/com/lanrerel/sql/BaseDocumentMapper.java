/*
 * Maps BaseDocument entries to and from table rows through six topics (title, description, notes,
 * location, begin, end), each bound to a column name. After initKeys runs, the constructor
 * registers each non-null column field as the mapping for its topic. generateRowProperties turns
 * an entry into a column-to-value map, and instantiate builds an entry from the row ID and then
 * fills it via initInstance. A topic with no mapping is skipped in both directions. Deletion can
 * be vetoed by an optional RelationshipManager.
 */
package com.lanrerel.sql;

import com.lanrerel.Warning;
import com.lanrerel.db.BaseDocument;
import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.DefaultDBReference;
import com.lanrerel.db.IDFactory;
import com.lanrerel.db.WrongDataException;

import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Row mapper for {@link BaseDocument} entries.
 */
public class BaseDocumentMapper<T extends BaseDocument>
        extends BaseRowMapper<T> {

    /**
     * Topic keys passed to setTopic and getMappingForTopic; each stands for one document property.
     */
    public enum Column {
        TITLE, DESCRIPTION, NOTES, LOCATION, BEGIN, END
    }

    /**
     * Default column names; initKeys may change them or set them to null, and a null field leaves
     * its topic unmapped.
     */
    protected String titleColumn = "titel";
    protected String descriptionColumn = "beschreibung";
    protected String notesColumn = "notizen";
    protected String locationColumn = "herkunft";
    protected String beginColumn = "anfang";
    protected String endColumn = "ende";

    private RelationshipManager relationshipManager;

    public BaseDocumentMapper(Database<Connection> db, String tableName, String idColumn,
            String displayColumn, IDFactory idFactory, Class<T> type, String query)
            throws DatabaseException {
        super(db, tableName, idColumn, displayColumn, idFactory, type, query);

        // Runs after these field defaults are assigned but before the setTopic calls, so changes
        // made there take effect; fields declared in a subclass are still uninitialized at this
        // point.
        initKeys();

        if (titleColumn != null) setTopic(Column.TITLE, titleColumn);
        if (descriptionColumn != null) setTopic(Column.DESCRIPTION, descriptionColumn);
        if (notesColumn != null) setTopic(Column.NOTES, notesColumn);
        if (locationColumn != null) setTopic(Column.LOCATION, locationColumn);
        if (beginColumn != null) setTopic(Column.BEGIN, beginColumn);
        if (endColumn != null) setTopic(Column.END, endColumn);
    }

    @Warning("this method is called by the constructor, so the inheriting class is not yet initialized")
    protected void initKeys() {

    }

    @Override
    protected Map<String, Object> generateRowProperties(T entry)
            throws WrongDataException {
        HashMap<String, Object> map = new HashMap<String, Object>();

        String column = getMappingForTopic(Column.TITLE);
        if (column != null) map.put(column, entry.getTitle());
        column = getMappingForTopic(Column.DESCRIPTION);
        if (column != null) map.put(column, entry.getDescription());
        column = getMappingForTopic(Column.NOTES);
        if (column != null) map.put(column, entry.getNotes());
        column = getMappingForTopic(Column.LOCATION);
        // The location is written as its string form; a null URL stays null.
        URL url = entry.getOriginalLocation();
        if (column != null) map.put(column, (url == null) ? null : url.toString());
        column = getMappingForTopic(Column.BEGIN);
        if (column != null) {
            Date date = entry.getBeginTime();
            // A java.util.Date becomes a java.sql.Timestamp with the same millisecond value, e.g.
            // a Date at 1000 ms becomes Timestamp(1000).
            map.put(column, (date == null) ? null : new Timestamp(date.getTime()));
        }
        column = getMappingForTopic(Column.END);
        if (column != null) {
            Date date = entry.getEndTime();
            map.put(column, (date == null) ? null : new Timestamp(date.getTime()));
        }

        return map;
    }

    @Override
    public T instantiate(RowItem row) throws Exception {
        // The entry class must have a public constructor taking a single Object, which receives
        // the row ID; otherwise reflection throws NoSuchMethodException.
        T entry = getEntryClass().getConstructor(Object.class).
                newInstance(row.getID());
        initInstance(entry, row);

        return entry;
    }

    /**
     * Reverses generateRowProperties. The casts expect String values for the text and location
     * columns and Date values for the time columns, so another type throws ClassCastException, and
     * a malformed location string throws MalformedURLException.
     */
    protected void initInstance(T entry, RowItem row) throws Exception {
        String column = getMappingForTopic(Column.TITLE);
        if (column != null) entry.setTitle((String) row.getProperty(column));
        column = getMappingForTopic(Column.DESCRIPTION);
        if (column != null) entry.setDescription((String) row.getProperty(column));
        column = getMappingForTopic(Column.NOTES);
        if (column != null) entry.setNotes((String) row.getProperty(column));
        column = getMappingForTopic(Column.LOCATION);
        if (column != null) {
            String urlString = (String) row.getProperty(column);
            entry.setOriginalLocation(urlString == null ? null : new URL(urlString));
        }
        column = getMappingForTopic(Column.BEGIN);
        if (column != null) {
            // A Timestamp read from the row is a Date subclass, so it passes the cast unchanged.
            entry.setBeginTime((Date) row.getProperty(column));
        }
        column = getMappingForTopic(Column.END);
        if (column != null) {
            entry.setEndTime((Date) row.getProperty(column));
        }
    }

    /**
     * Optional: can be set to verify relationships before deleting an entry
     */
    public RelationshipManager getRelationshipManager() {
        return this.relationshipManager;
    }

    public synchronized void setRelationshipManager(RelationshipManager rm) {
        relationshipManager = rm;
    }

    @Override
    public void verifyBeforeDelete(Object id) throws DatabaseException, SQLException {
        // With no manager set, every delete passes this check.
        if (relationshipManager == null) return;

        // The reference is built from the ID and the entry class with a null third argument; any
        // relationship aborts the delete with a WrongDataException whose message says
        // relationships to this document still exist.
        if (relationshipManager.hasRelationships(
                new DefaultDBReference(id, getEntryClass(), null))) {
            throw new WrongDataException(
                    "Es existieren noch Beziehungen zu diesem Dokument");
        }
    }
}

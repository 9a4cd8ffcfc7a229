/*
 * Stores relationships between two database entries as rows of a JDBC table, each row holding from
 * and to reference columns plus type, option, bidirectional flag, comment and begin and end times.
 * The nested Mapper turns an entry into a column map for writing and rebuilds an entry from a row.
 * Before a store it can reject wrong endpoint classes, duplicate relations and references to
 * missing entries. The outer store configures that mapper and turns Column-keyed restriction maps
 * into filters for listing and counting. It also queries a reference from both sides, and a static
 * helper scans a whole store inside a transaction to collect broken relationships.
 */
package com.lanrerel.sql;

import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBEntry;
import com.lanrerel.db.DBEnumeration;
import com.lanrerel.db.DBReference;
import com.lanrerel.db.DBUtils;
import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.DefaultDBReference;
import com.lanrerel.db.DefaultEntryRelationship;
import com.lanrerel.db.EntryClassMapper;
import com.lanrerel.db.EntryRelationship;
import com.lanrerel.db.IDFactory;
import com.lanrerel.db.WrongDataException;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Monitor;
import com.lanrerel.util.Task;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RelationshipStore<T extends DefaultEntryRelationship> 
    extends JDBCRowStore<T>
    implements RelationshipManager {
    
    /**
     * Converts between relationship entries and table rows, using the Column topics registered
     * from the config map to find each column name; its setters are synchronized with the row
     * conversion and verification methods.
     */
    public static class Mapper<T extends DefaultEntryRelationship>
        extends BaseRowMapper<T> {
        /**
         * When set, verifyBeforeStore requires the from reference class to be exactly this class,
         * and instantiate hands it to extractReference when rebuilding the from side.
         */
        private Class<? extends DBEntry> fromClass = null;
        private Class<? extends DBEntry> toClass = null;
        /**
         * Starts as a fresh Object, so unless replaced, every row with a null type column gets
         * this one identity-only marker as its relation type.
         */
        private Object defaultRelationType=new Object();
        private boolean preventSameRelation;
        private boolean verifyRelationsOnStore;
        
        public Mapper(Database<Connection> db, String tableName, String idColumn, 
                IDFactory idFactory, Class<T> type) throws DatabaseException {
            this(db, tableName, idColumn,
                RelationshipStore.getDefaultColumns(), 
                idFactory, type);
        }

        /**
         * Delegates with no table query, so the mapper uses whatever table access the base class
         * sets up.
         */
        public Mapper(Database<Connection> db, String tableName, String idColumn, 
                Map<Column, String> config, IDFactory idFactory, Class<T> type) 
            throws DatabaseException {
            this(db, tableName, idColumn, config, idFactory, type, null);
        }

        public Mapper(Database<Connection> db, String tableName, String idColumn, 
                Map<Column, String> config, IDFactory idFactory, Class<T> type, String query) 
            throws DatabaseException {
            super(db, tableName, idColumn, idFactory, type);

            // Each Column to column-name pair from the config is registered as a topic; later code
            // asks getMappingForTopic and skips optional columns that come back null.
            for (Map.Entry<Column, String> me: config.entrySet())
                setTopic(me.getKey(), me.getValue());

            if (query != null)
                setTableQuery(query);
        }
        
        /**
         * Null is refused because verifyBeforeStore calls getEntryClassMapper() to translate
         * endpoint classes when preventSameRelation is on.
         */
        @Override
        public synchronized void setEntryClassMapper(EntryClassMapper ecm) {
            if (ecm==null)
                throw new NullPointerException();
            super.setEntryClassMapper(ecm);
        }
        
        protected synchronized void setFromClass(Class<? extends DBEntry> c) {
            this.fromClass=c;
        }
        
        protected synchronized void setToClass(Class<? extends DBEntry> c) {
            this.toClass=c;
        }
        
        public Object getDefaultRelationType() {
            return defaultRelationType;
        }

        public synchronized void setDefaultRelationType(Object defaultRelationType) {
            this.defaultRelationType = defaultRelationType;
        }
        
        @Override
        protected synchronized Map<String, Object> generateRowProperties(T entry) 
                throws WrongDataException {
            HashMap<String, Object> map = new HashMap<String, Object>();
            
            DBReference ref = entry.getFromReference();
            mapReference(ref, map, 
                    Column.FROM_ID, 
                    Column.FROM_CLASS, 
                    Column.FROM_STRING);
            
            ref = entry.getToReference();
            mapReference(ref, map, 
                    Column.TO_ID, 
                    Column.TO_CLASS, 
                    Column.TO_STRING, 
                    null);

            setMappedValue(Column.BI, map, entry.isBidirectional());
            setMappedValue(Column.TYPE, map, entry.getRelationType());
            setMappedValue(Column.OPTION, map, entry.getRelationOption());
            setMappedValue(Column.COMMENT, map, entry.getComment());
            setMappedValue(Column.BEGIN, map, entry.getBeginTime());
            setMappedValue(Column.END, map, entry.getEndTime());
            
            return map;
        }
        
        @Override
        public synchronized T instantiate(RowItem row) 
                throws Exception {
            DefaultDBReference from = extractReference(row, 
                    Column.FROM_ID, 
                    Column.FROM_CLASS, 
                    Column.FROM_STRING, fromClass);
            DefaultDBReference to = extractReference(row, 
                    Column.TO_ID, 
                    Column.TO_CLASS, 
                    Column.TO_STRING, toClass);
            
            Object relType = getMappedValue(Column.TYPE, row);
            relType = relType==null ? defaultRelationType : relType;
            Boolean bi = sqlToJava(getMappedValue(Column.BI, row), Boolean.class);
            DefaultEntryRelationship entry = new DefaultEntryRelationship(row.getID(), 
                    from, to, relType, bi==null ? false : bi);
            entry.setRelationOption(getMappedValue(Column.OPTION, row));
            entry.setComment((String)getMappedValue(Column.COMMENT, row));
            Date d = sqlToJava(getMappedValue(Column.BEGIN, row), Date.class);
            entry.setBeginTime(d);
            d = sqlToJava(getMappedValue(Column.END, row), Date.class);
            entry.setEndTime(d);
            
            // The entry class must declare a public constructor taking (Object,
            // EntryRelationship); otherwise getConstructor throws NoSuchMethodException, which
            // leaves through the throws Exception clause.
            Constructor<T> constructor = getEntryClass().
                getConstructor(Object.class, EntryRelationship.class);
            return constructor.newInstance(entry.getID(), entry);
        }
        
        public boolean isPreventSameRelation() {
            return preventSameRelation;
        }

        public synchronized void setPreventSameRelation(boolean preventSameRelation) {
            this.preventSameRelation = preventSameRelation;
        }
        
        public boolean isVerifyRelationsOnStore() {
            return verifyRelationsOnStore;
        }

        public synchronized void setVerifyRelationsOnStore(boolean flag) {
            this.verifyRelationsOnStore = flag;
        }
        
        @Override
        public void verifyBeforeStore(T entry, boolean isInsert) 
            throws DatabaseException, SQLException {
            super.verifyBeforeStore(entry, isInsert);
            
            Class<?> c = null;
            if (fromClass != null) {
                c = entry.getFromReference().getReferenceClass();
                // Uses equals, so a subclass of fromClass is rejected just like an unrelated
                // class.
                if (!c.equals(fromClass))
                    throw new WrongDataException("given 'from' class not allowed: "+c);
            }
            
            if (toClass != null) {
                c = entry.getToReference().getReferenceClass();
                if (!c.equals(toClass))
                    throw new WrongDataException("given 'to' class not allowed: "+c);
            }
            
            // Builds an equality filter on endpoint classes (translated to their stored form),
            // endpoint ids and, if mapped, the type; any matching row means the same relation is
            // already stored.
            if (preventSameRelation) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                String column = getMappingForTopic(Column.FROM_CLASS);
                if (column != null) {
                    map.put(column, getEntryClassMapper().entryClassToObject(
                            entry.getFromReference().getReferenceClass()));
                }
                column = getMappingForTopic(Column.TO_CLASS);
                if (column != null) {
                    map.put(column, getEntryClassMapper().entryClassToObject(
                            entry.getToReference().getReferenceClass()));
                }
                map.put(getMappingForTopic(Column.FROM_ID), entry.getFromReference().getReferenceID());
                map.put(getMappingForTopic(Column.TO_ID), entry.getToReference().getReferenceID());
                
                String typeMapping = getMappingForTopic(Column.TYPE);
                if (typeMapping != null)
                    map.put(typeMapping, entry.getRelationType());

                // On update the entry's own row is excluded; for example, re-saving relation 7
                // unchanged would otherwise match row 7 itself and be rejected as a duplicate.
                if (!isInsert)
                    map.put(getIDColumn(), new NotCondition(entry.getID()));

                ResultSet rs = helper.filterTable(getTableName(), map);
                try {
                    if (rs.next())
                        throw new WrongDataException("relationship already exists");
                } finally {
                    // The statement behind the result set is closed in finally, whether the
                    // duplicate exception was thrown or not.
                    rs.getStatement().close();
                }
            }

            // Checks both endpoints, from before to, so a missing from entry is reported first.
            if (verifyRelationsOnStore) {
                checkExistence(entry.getFromReference());
                checkExistence(entry.getToReference());
            }
        }
    }

    
    /**
     * Passes no IDFactory; with useNextIntAsID the mapper gets a next-integer factory afterwards
     * instead.
     */
    public RelationshipStore(Database<Connection> db, String tableName, 
            String idColumn, Class<T> type, boolean useNextIntAsID) 
        throws DatabaseException {
        super(db, new Mapper(db, tableName, idColumn,
            getDefaultColumns(), null, type), type);
        
        if (useNextIntAsID)
            getMapper().setNextIntIdAsFactory(type);
        
        // Every constructor of this store enables fast delete, either directly or through the
        // mapper constructor at the end.
        setFastDelete(true);
    }

    public RelationshipStore(final Database<Connection> db, String tableName, 
            String idColumn, Map<Column, 
            String> config, Class<T> type, boolean useNextIntAsID) 
        throws DatabaseException {
        super(db, new Mapper<T>(db, tableName, idColumn, config, 
                null, type), type);
        
        if (useNextIntAsID)
            getMapper().setNextIntIdAsFactory(type);
        
        setFastDelete(true);
    }
    
    public RelationshipStore(Database<Connection> db, String tableName, 
            String idColumn, IDFactory factory, Class<T> type) throws DatabaseException {
        this(db, new Mapper<T>(db, tableName, idColumn, getDefaultColumns(), 
                factory, type), type);
    }
    
    public RelationshipStore(Database<Connection> db, String tableName, 
            String idColumn, Map<Column, String> config, IDFactory factory, 
            Class<T> type) throws DatabaseException {
        this(db, new Mapper<T>(db, tableName, idColumn, config, 
                factory, type), type);
    }
    
    public RelationshipStore(Database<Connection> db, String tableName, 
            String idColumn, Map<Column, String> config, IDFactory factory, 
            Class<T> type, String query) 
        throws DatabaseException {
        this(db, new Mapper<T>(db, tableName, idColumn, config, 
                factory, type, query), type);
    }
    
    public RelationshipStore(Database<Connection> db, Mapper<T> mapper, 
            Class<T> type) {
        super(db, mapper, type);
        setFastDelete(true);
    }
    
    /**
     * Returns a new map on each call, so a caller may change it as a config without affecting
     * other stores.
     */
    public static HashMap<Column, String> getDefaultColumns() {
        HashMap<Column, String> map = new HashMap<Column, String>();
        map.put(Column.BEGIN, "rbegin");
        map.put(Column.END, "rend");
        map.put(Column.FROM_CLASS, "fromclass");
        map.put(Column.FROM_ID, "fromid");
        map.put(Column.TO_CLASS, "toclass");
        map.put(Column.TO_ID, "toid");
        map.put(Column.TYPE, "rtype");
        map.put(Column.OPTION, "roption");
        map.put(Column.BI, "bi");
        map.put(Column.COMMENT, "comment");
        
        return map;
    }

    public synchronized void setTableQuery(String query) throws DatabaseException {
        getMapper().setTableQuery(query);
    }
    
    @Override
    public Mapper<T> getMapper() {
        // Every constructor gives the superclass a Mapper, so this cast holds for the store's own
        // mapper.
        return (Mapper<T>) super.getMapper();
    }
    
    public void setEntryClassMapper(EntryClassMapper ecm) {
        getMapper().setEntryClassMapper(ecm);
    }
    
    public synchronized void setFromClass(Class<? extends DBEntry> c) {
        getMapper().setFromClass(c);
    }
    
    public synchronized void setToClass(Class<? extends DBEntry> c) {
        getMapper().setToClass(c);
    }
    
    public synchronized void setDefaultRelationType(Object relationType) {
        getMapper().setDefaultRelationType(relationType);
    }

    public synchronized void setPreventSameRelation(boolean flag) {
        getMapper().setPreventSameRelation(flag);
    }

    public synchronized void setVerifyRelationsOnStore(boolean flag) {
        getMapper().setVerifyRelationsOnStore(flag);
    }
    
    /**
     * Only a Class value under the from-class or to-class column is converted through the entry
     * class mapper; every other value, and a non-Class value in those columns, passes through
     * unchanged.
     */
    protected Object translateForColumn(Object value, String column) {
        if (Misc.isObjectIn(column, 
                getMappingForTopic(Column.FROM_CLASS),
                getMappingForTopic(Column.TO_CLASS))
                && value instanceof Class) 
            return getEntryClassMapper().entryClassToObject((Class)value);

        return value;
    }
    
    protected Object translateForColumn(Object value, Column column) {
        return translateForColumn(value, getMappingForTopic(column));
    }
    
    /**
     * Drops restrictions whose topic has no column mapping, so for example a TYPE filter is
     * silently ignored when the config maps no type column; the surviving keys remain Column
     * values.
     */
    protected Map<Object, Object> translateMap(Map<Column, Object> in) {
        Map<Column, Object> restrictions = in;
        
        // Hashtable refuses null keys and values, so a restriction whose value is null makes put
        // throw NullPointerException.
        Hashtable<Object, Object> map = new Hashtable<Object, Object>();
        for (Map.Entry<Column, Object> me: restrictions.entrySet()) {
            if (getMappingForTopic(me.getKey())==null)
                continue;
            
            map.put(me.getKey(), translateForColumn(me.getValue(), me.getKey()));
        }
        return map;
    }
    
    @Override
    public List<DefaultEntryRelationship> listRelations(Map<Column, Object> in) throws DatabaseException {
        Map<Column, Object> restrictions = in;
        // A null restriction map is treated as an empty one.
        restrictions = restrictions==null ? Collections.EMPTY_MAP : restrictions;

        Map<Object, Object> map = translateMap(restrictions);
        TopicMapFilter<T> filter = new TopicMapFilter<T>(map);
        // The matching rows are drained from the enumeration into a list in the order it yields
        // them.
        DBEnumeration<T> e = fetch(filter);
        ArrayList<DefaultEntryRelationship> list=new ArrayList<DefaultEntryRelationship>();
        while (e.hasMoreElements())
            list.add(e.nextElement());
        
        return list;
    }
    
    @Override
    public int countRelations(Map<Column, Object> in) throws DatabaseException {
        Map<Column, Object> restrictions = in;
        restrictions = restrictions==null ? Collections.EMPTY_MAP : restrictions;

        Map<Object, Object> map = translateMap(restrictions);
        TopicMapFilter<T> filter = new TopicMapFilter<T>(map);
        // Uses the same translation as listRelations, so both methods apply identical
        // restrictions.
        return size(filter);
    }

    @Override
    public boolean hasRelationships(DBReference ref) throws DatabaseException {
        // Queries the from side first and queries the to side only when the reference occurs in no
        // from column.
        HashMap<Column, Object> map = new HashMap<Column, Object>();
        map.put(Column.FROM_CLASS, ref.getReferenceClass());
        map.put(Column.FROM_ID, ref.getReferenceID());
        if (countRelations(map) > 0)
            return true;
        
        map.clear();
        map.put(Column.TO_CLASS, ref.getReferenceClass());
        map.put(Column.TO_ID, ref.getReferenceID());
        return countRelations(map) > 0;
    }
    
    /**
     * Lists all relations in which the given reference occurs either as the
     * from or as the to reference.
     * @param ref used to check the from and to parameter of this reference
     * @param relationType optional indicator for which relation types to check
     * @return the matching relations
     */
    @Override
    public Set<DefaultEntryRelationship> listAllRelations(DBReference ref, Object relationType) 
        throws DatabaseException {

        HashMap<Column, Object> map = new HashMap<Column, Object>();
        map.put(Column.FROM_CLASS, ref.getReferenceClass());
        map.put(Column.FROM_ID, ref.getReferenceID());
        if (relationType!=null)
            map.put(Column.TYPE, relationType);
        
        // Merging into a set collapses a relation that both queries return, such as one whose both
        // ends are ref, but only as far as DefaultEntryRelationship's equals and hashCode treat
        // the two fetched instances as equal.
        HashSet<DefaultEntryRelationship> set=new HashSet<DefaultEntryRelationship>(listRelations(map));
        
        map.clear();
        map.put(Column.TO_CLASS, ref.getReferenceClass());
        map.put(Column.TO_ID, ref.getReferenceID());
        if (relationType!=null)
            map.put(Column.TYPE, relationType);
        
        set.addAll(listRelations(map));
        
        return set;
    }
    
    public static <T extends DefaultEntryRelationship> ArrayList<T> findBrokenRelationships(
            DBClassStore<T> store, boolean breakOnFirstEncounter) throws DatabaseException {
        return findBrokenRelationships(store, null, breakOnFirstEncounter);
    }
    
    public static <T extends DefaultEntryRelationship> ArrayList<T> findBrokenRelationships(
            DBClassStore<T> store, Monitor monitor, boolean breakOnFirstEncounter) 
        throws DatabaseException {
        
        ArrayList<T> brokenRelations = new ArrayList<T>();
        findBrokenRelationships(store, brokenRelations, monitor, breakOnFirstEncounter);
        return brokenRelations;
    }
    
    /**
     * Scans every entry of the store inside a transaction, adding each whose isBroken reports
     * true; the loop stops early when the monitor is disabled or, with breakOnFirstEncounter,
     * after the first broken entry.
     */
    public static <T extends DefaultEntryRelationship> void findBrokenRelationships(
            DBClassStore<T> store, Collection<T> brokenRelations, Monitor monitor, 
            boolean breakOnFirstEncounter) throws DatabaseException {
        // Falls back to a fresh Monitor so the loop can report progress without checking for null.
        final Monitor mon=monitor==null ? new Monitor() : monitor;

        final Database<?> db = store.getDatabase();
        Task<Exception> task = new Task<Exception>() {

            @Override
            public void runTask() throws Exception {
                mon.setMin(0);
                // The monitor range is 0 to the store's total size, and it is incremented once per
                // fetched entry.
                mon.setMax(store.size(null));
                
                DBEnumeration<T> e = store.fetch(null);
                try {
                    while (e.hasMoreElements() && !mon.disabled()) {
                        T rel = e.nextElement();
                        mon.increment();
                        mon.runTask();
                        if (rel.isBroken(db)) {
                            brokenRelations.add(rel);
                            
                            if (breakOnFirstEncounter)
                                return;
                        }
                    }
                } finally {
                    // Runs also on the early return, so the monitor is always marked done and the
                    // enumeration closed.
                    mon.done();
                    e.close();
                }            
            }
        };

        DBUtils.runInTransaction(task, db.getTransaction(), false);
    }
    
    @Override
    public EntryClassMapper getEntryClassMapper() {
        return getMapper().getEntryClassMapper();
    }

    /**
     * Unlike translateMap, keys are already column names and are neither checked against mappings
     * nor dropped; only endpoint class values are translated.
     */
    protected Map<String, Object> translateQueryMap(Map<String, Object> in) {
        Map<String, Object> restrictions = in;
        
        Hashtable<String, Object> map = new Hashtable<String, Object>();
        for (Map.Entry<String, Object> me: restrictions.entrySet()) {
            map.put(me.getKey(), translateForColumn(me.getValue(), me.getKey()));
        }
        return map;
    }
}

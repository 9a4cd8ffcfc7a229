/*
 * Holds the mapping between a table and an entry type: table name, ID and display columns, an
 * optional table query, the column names, and per-column display names, SQL types, sizes, topic
 * mappings, foreign keys and foreign key filters, plus several arrays that assign roles to
 * columns. An instance can be filled from column metadata read through a JDBC connection, copied
 * from any MappingInfo or DefaultMappingInfo, or built for a DBClassStore by asking the store's
 * database and the store itself for these interfaces. Once columnNames is set, the setters for
 * display names, types, sizes and foreign key filters reject columns outside that list, so the
 * column names must be set before those values. Bean XML export writes the extra maps as setter
 * calls, and import replays them on a decoded instance and then copies its state in through
 * setAllFrom.
 */
package com.lanrerel.sql;

import com.lanrerel.db.AbstractDatabase;
import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBEntry;
import com.lanrerel.db.Stub;
import com.lanrerel.io.XMLSerializable;
import com.lanrerel.util.DetailedString;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Forgeable;
import com.lanrerel.util.Misc;
import com.lanrerel.util.XmlHelper;

import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.PersistenceDelegate;
import java.beans.Statement;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * The interfaces MappingInfo and ForeignKeyMappingInfo can be used with any
 * DBClassStore.
 * 
 * Alternatively a DBClassStore may implement these interfaces.
 * 
 * To simplify implementations of these interfaces the class DefaultMappingInfo
 * can be used.
 * 
 * @see com.lanrerel.db.DBClassStore
 * @see MappingInfo
 * @see ForeignKeyMappingInfo
 * @see DefaultMappingInfo
 */
public class DefaultMappingInfo
    implements
        MappingInfo, ForeignKeyMappingInfo, Forgeable<DefaultMappingInfo>, Serializable,
        DetailedString, XMLSerializable {

    private static final long                    serialVersionUID = 654832747669687461L;

    private String                               tableName;
    private String                               idColumn;
    /**
     * The two-argument constructor sets this to the ID column; like tableName and idColumn, its
     * setter refuses null.
     */
    private String                               displayColumn;
    /**
     * May be null; unlike tableName, idColumn and displayColumn, this has no null check.
     */
    private String                               tableQuery;
    /**
     * Null means no column list is known; the per-column setters then accept any column name.
     */
    private String[]                             columnNames;
    /**
     * Holds only aliases; getDisplayNameForColumn falls back to the column name itself for any
     * column without an entry.
     */
    private final Hashtable<String, String>      displayMap;
    /**
     * Topics are arbitrary keys: topicMap gives a topic one mapping string, while columnTopics
     * gives it a list of columns.
     */
    private final Hashtable<Object, String>      topicMap;
    private final Hashtable<Object, String[]>    columnTopics;
    /**
     * Holds java.sql.Types codes per column; a column without an entry reads as Types.OTHER.
     */
    private final Hashtable<String, Integer>     typeMap;
    /**
     * A column without an entry makes getColumnSize throw IllegalArgumentException instead of
     * returning a default.
     */
    private final Hashtable<String, Integer>     sizeMap;
    private final Hashtable<String, Class<? extends DBEntry>>         foreignKeysMap;
    private final Hashtable<String, Filter<? super Stub<?>>>          foreignKeysFilter;
    /**
     * These getters return an empty array for null, and their setters keep the array passed in,
     * while setAllFrom stores copies.
     */
    private String[]                             readOnlyColumns, booleanColumns,
            chooseableColumns, dateRangeColumns, numberRangeColumns;
    private String[]                             requiredColumns;
    private String[]                             selectedTextSearchColumns;
    private String[]                             textSearchColumns;

    /**
     * All three strings start out empty, because the display column defaults to the ID column.
     */
    public DefaultMappingInfo() {
        this("", "");
    }

    public DefaultMappingInfo(String tableName, String idColumn) {
        this(tableName, idColumn, idColumn);
    }

    public DefaultMappingInfo(String tableName, String idColumn,
            String displayColumn) {
        // The setters only check for null and do not touch the maps, so they can run before the
        // final maps are created.
        setTableName(tableName);
        setIDColumn(idColumn);
        setDisplayColumn(displayColumn);

        this.displayMap = new Hashtable<>();
        this.topicMap = new Hashtable<>();
        this.columnTopics = new Hashtable<>();
        this.typeMap = new Hashtable<>();
        this.sizeMap = new Hashtable<>();
        this.foreignKeysMap = new Hashtable<>();
        this.foreignKeysFilter = new Hashtable<>();
    }

    public DefaultMappingInfo(String tableName, String idColumn,
            String displayColumn, String tableQuery, Connection con)
        throws SQLException {
        this(tableName, idColumn, displayColumn);
        // Column metadata is read from tableQuery when one is given, otherwise from tableName.
        String table = tableQuery == null ? tableName : tableQuery;

        ConnectionHelper helper = new ConnectionHelper(con);
        this.columnNames = helper.getColumnNames(table).toArray(new String[0]);

        // Types and sizes go straight into the maps with putAll, so the setters' column checks are
        // not applied here.
        this.typeMap.putAll(helper.mapColumnNamesToSQLTypes(table));
        this.sizeMap.putAll(helper.mapColumnNamesToSize(table));

        Map<String, String> map = helper.mapColumnNamesToDisplayNames(table);
        for (String column : map.keySet()) {
            String label = map.get(column);
            // A null label, or one equal to the column name, is skipped because the getter already
            // falls back to the name; for example, NAME labelled "NAME" stores nothing, while NAME
            // labelled "Full Name" stores that alias.
            if (label == null || label.equals(column)) continue;
            this.displayMap.put(column, label);
        }
    }

    /**
     * extractMI supplies the base mapping; foreign keys are then looked up the other way round,
     * first from the store itself and then from its database, and they are added to any keys the
     * delegated constructor already copied.
     */
    public DefaultMappingInfo(DBClassStore<?> store) {
        this(extractMI(store));

        ForeignKeyMappingInfo fmi = AbstractDatabase.extractInterface(store,
                ForeignKeyMappingInfo.class);
        if (fmi==null)
          fmi = store.getDatabase().queryStoreForInterface(
                store.getEntryClass(), ForeignKeyMappingInfo.class);
        if (fmi != null) {
            setAllFrom(fmi);
        }
    }

    /**
     * Empty strings satisfy the non-null setters until setAllFrom overwrites every field.
     */
    public DefaultMappingInfo(DefaultMappingInfo mi) {
        this("", "", "");
        setAllFrom(mi);
    }

    /**
     * Only the topics passed in are copied, and a mapping or a column list is taken over only when
     * the source returns a non-null value for that topic.
     */
    public DefaultMappingInfo(MappingInfo mi, Object... topics) {
        this(mi.getTableName(), mi.getIDColumn(), mi.getDisplayColumn());
        setTableQuery(mi.getTableQuery());
        // The column names are set before the loop, so every per-column setter below accepts the
        // source's own columns.
        setColumnNames(mi.getColumnNames());
        for (String column : mi.getColumnNames()) {
            // The source's fallback means a column without an alias comes back as its own name,
            // which is then stored here as an explicit entry.
            setDisplayNameForColumn(column, mi.getDisplayNameForColumn(column));
            try {
                setColumnSize(column, mi.getColumnSize(column));
            } catch (IllegalArgumentException ex) {
                // no size known for this column
            }
            // Unlike sizes, a type is stored for every column, including whatever the source
            // reports for columns it has no type for.
            setSQLTypeForColumn(column, mi.getSQLTypeforColumn(column));
        }
        for (Object topic : topics) {
            String m = mi.getMappingForTopic(topic);
            if (m != null)
                setMappingForTopic(topic, m);
            String[] c = mi.getColumnsForTopic(topic);
            if (c != null)
                setColumnsForTopic(topic, c);
        }
        if (mi instanceof ForeignKeyMappingInfo)
            setAllFrom((ForeignKeyMappingInfo) mi);
    }

    /**
     * Prefers the database's answer for the store's entry class and falls back to extracting the
     * interface from the store itself; the result may be null.
     */
    private static MappingInfo extractMI(DBClassStore<?> store) {
        MappingInfo mi = store.getDatabase().queryStoreForInterface(
                store.getEntryClass(), MappingInfo.class);
        if (mi != null)
            return mi;
        return AbstractDatabase.extractInterface(store, MappingInfo.class);
    }

    /**
     * Adds or overwrites each foreign key of fmi together with its filter, and keeps keys that fmi
     * lacks; a null filter removes the one held for that column. setForeinKeyFilter throws for a
     * column outside columnNames, which stops the loop after the earlier keys were already set.
     */
    public void setAllFrom(ForeignKeyMappingInfo fmi) {
        for (Map.Entry<String, Class<? extends DBEntry>> me : fmi.getForeignKeys()
                .entrySet()) {
            setForeignKey(me.getKey(), me.getValue());
            setForeinKeyFilter(me.getKey(),
                    fmi.getForeignKeyFilter(me.getKey()));
        }
    }

    /**
     * Replaces every field: arrays are copied, and each final map is cleared and refilled, so this
     * instance keeps its own map objects but shares their values, such as topic column arrays and
     * filters, with mi.
     */
    @Override
    public void setAllFrom(DefaultMappingInfo mi) {
        this.tableName = mi.tableName;
        this.idColumn = mi.idColumn;
        this.displayColumn = mi.displayColumn;
        this.tableQuery = mi.tableQuery;
        this.columnNames = copy(mi.columnNames);
        this.displayMap.clear();
        this.displayMap.putAll(mi.displayMap);
        this.topicMap.clear();
        this.topicMap.putAll(mi.topicMap);
        this.columnTopics.clear();
        this.columnTopics.putAll(mi.columnTopics);
        this.typeMap.clear();
        this.typeMap.putAll(mi.typeMap);
        this.sizeMap.clear();
        this.sizeMap.putAll(mi.sizeMap);
        this.foreignKeysMap.clear();
        this.foreignKeysMap.putAll(mi.foreignKeysMap);
        this.foreignKeysFilter.clear();
        this.foreignKeysFilter.putAll(mi.foreignKeysFilter);
        this.readOnlyColumns = copy(mi.readOnlyColumns);
        this.booleanColumns = copy(mi.booleanColumns);
        this.chooseableColumns = copy(mi.chooseableColumns);
        this.dateRangeColumns = copy(mi.dateRangeColumns);
        this.numberRangeColumns = copy(mi.numberRangeColumns);
        this.requiredColumns = copy(mi.requiredColumns);
        this.selectedTextSearchColumns = copy(mi.selectedTextSearchColumns);
        this.textSearchColumns = copy(mi.textSearchColumns);
    }

    /**
     * Null stays null, so an unset array still reads as empty through its getter.
     */
    private String[] copy(String[] array) {
        return array == null ? null : Arrays.copyOf(array, array.length);
    }

    /**
     * Finds a constant name by reflectively scanning the public static final int fields of
     * java.sql.Types and returning the first field whose value equals type; for example, 12 gives
     * "VARCHAR". A code with no matching constant yields "UNKNOWN (" followed by the code and ")".
     */
    public static String getNameForType(int type) {
        for (Field field : Types.class.getFields()) {
            int mod = field.getModifiers();
            if (Modifier.isPublic(mod) && Modifier.isStatic(mod)
                    && Modifier.isFinal(mod) && field.getType().equals(int.class)) {
                try {
                    if (((Number) field.get(null)).intValue() != type) continue;
                    return field.getName();
                } catch (IllegalAccessException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        return "UNKNOWN (" + type + ")";
    }

    @Override
    public String[] getColumnNames() {
        // Returns a fresh copy, or an empty array when no column list is set, so callers cannot
        // change the stored list.
        return columnNames==null ? new String[0] : copy(columnNames);
    }

    public synchronized void setColumnNames(String[] columnNames) {
        this.columnNames = copy(columnNames);
    }

    @Override
    public String getDisplayColumn() {
        return displayColumn;
    }

    public synchronized void setDisplayColumn(String column) {
        if (column == null) throw new NullPointerException();
        this.displayColumn = column;
    }

    @Override
    public String getDisplayNameForColumn(String column) {
        String s = displayMap.get(column);
        return s == null ? column : s;
    }

    public synchronized void setDisplayNameForColumn(String column,
            String display) {
        // When a column list exists, names that Misc.isObjectIn does not find in it are rejected.
        if (columnNames!=null && ! Misc.isObjectIn(column, columnNames))
            throw new IllegalArgumentException("not a valid column: " + column);

        // A null display name removes the alias, so the column name is shown again.
        if (display == null)
            displayMap.remove(column);
        else
            displayMap.put(column, display);
    }

    @Override
    public String getIDColumn() {
        return idColumn;
    }

    public synchronized void setIDColumn(String column) {
        if (column == null) throw new NullPointerException();
        this.idColumn = column;
    }

    /**
     * Builds a new set each call from the keys of both topic maps; a topic that has both a mapping
     * and columns appears once.
     */
    public HashSet<Object> getTopics() {
        HashSet<Object> set = new HashSet<>();
        set.addAll(topicMap.keySet());
        set.addAll(columnTopics.keySet());
        return set;
    }

    @Override
    public String getMappingForTopic(Object topic) {
        return topicMap.get(topic);
    }

    public synchronized void setMappingForTopic(Object topic, String mapping) {
        if (mapping == null)
            topicMap.remove(topic);
        else
            topicMap.put(topic, mapping);
    }

    /**
     * Unlike setMappingForTopic, this does not filter out nulls, and Hashtable.putAll throws
     * NullPointerException on a null key or value; it returns this for chaining.
     */
    public synchronized DefaultMappingInfo setAllTopics(Map<?, String> map) {
        topicMap.putAll(map);
        return this;
    }

    @Override
    public String[] getColumnsForTopic(Object topic) {
        // Returns the stored array itself, or an empty array when the topic has no columns.
        String[] value = columnTopics.get(topic);
        return value == null ? new String[0] : value;
    }

    public synchronized void setColumnsForTopic(Object topic,
            String... columns) {
        // A null or empty list removes the topic, so the getter returns an empty array in both
        // cases.
        if (columns == null || columns.length == 0)
            columnTopics.remove(topic);
        else
            columnTopics.put(topic, columns);
    }

    @Override
    public synchronized int getSQLTypeforColumn(String column)
            throws IllegalArgumentException {
        // Rejects unlisted columns when a list exists; a listed column without a stored type reads
        // as Types.OTHER.
        if (columnNames!=null && ! Misc.isObjectIn(column, columnNames))
            throw new IllegalArgumentException("not a valid column: " + column);

        Integer i = typeMap.get(column);
        if (i != null) return i;
        return Types.OTHER;
    }

    public synchronized void setSQLTypeForColumn(String column, int type)
            throws IllegalArgumentException {
        if (columnNames!=null && !Misc.isObjectIn(column, columnNames))
            throw new IllegalArgumentException("not a valid column: " + column);

        typeMap.put(column, type);
    }

    @Override
    public synchronized int getColumnSize(String column)
            throws IllegalArgumentException {
        // Checks only sizeMap and not columnNames; the copy constructor relies on this exception
        // to skip columns without a size.
        Integer i = sizeMap.get(column);
        if (i == null)
            throw new IllegalArgumentException("not a known column: " + column);
        return i;
    }

    public synchronized void setColumnSize(String column, int size)
            throws IllegalArgumentException {
        if (columnNames!=null && !Misc.isObjectIn(column, columnNames))
            throw new IllegalArgumentException("not a valid column: " + column);

        sizeMap.put(column, size);
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    public synchronized void setTableName(String tableName) {
        if (tableName == null) throw new NullPointerException();
        this.tableName = tableName;
    }

    @Override
    public String getTableQuery() {
        return tableQuery;
    }

    /**
     * Null clears the query.
     */
    public synchronized void setTableQuery(String query) {
        this.tableQuery = query;
    }

    public String[] getReadOnlyColumns() {
        return readOnlyColumns == null ? new String[0] : readOnlyColumns;
    }

    public synchronized void setReadOnlyColumns(String... readOnlyColumns) {
        this.readOnlyColumns = readOnlyColumns;
    }

    public String[] getBooleanColumns() {
        return booleanColumns == null ? new String[0] : booleanColumns;
    }

    public synchronized void setBooleanColumns(String[] booleanColumns) {
        this.booleanColumns = booleanColumns;
    }

    public String[] getChoosableColumns() {
        return chooseableColumns == null ? new String[0] : chooseableColumns;
    }

    public synchronized void setChoosableColumns(String[] chooseableColumns) {
        this.chooseableColumns = chooseableColumns;
    }

    public String[] getDateRangeColumns() {
        return dateRangeColumns == null ? new String[0] : dateRangeColumns;
    }

    public synchronized void setDateRangeColumns(String[] dateRangeColumns) {
        this.dateRangeColumns = dateRangeColumns;
    }

    @Override
    public Filter<? super Stub<?>> getForeignKeyFilter(String column) {
        return foreignKeysFilter.get(column);
    }

    /**
     * Returns the filter previously held for the column; a null filter removes the entry, and the
     * previous filter is still returned.
     */
    public synchronized Filter<? super Stub<?>> setForeinKeyFilter(String column,
            Filter<? super Stub<?>> filter) {
        if (columnNames!=null && !Misc.isObjectIn(column, columnNames))
            throw new IllegalArgumentException("not a valid column: "+column);

        if (filter == null) {
            return foreignKeysFilter.remove(column);
        } else {
            return foreignKeysFilter.put(column, filter);
        }
    }

    @Override
    public Map<String, Class<? extends DBEntry>> getForeignKeys() {
        // The view is backed by the live map, so later setForeignKey calls show through it.
        return Collections.unmodifiableMap(foreignKeysMap);
    }

    public synchronized void setForeignKey(String column,
            Class<? extends DBEntry> c) {
        // A null class removes the foreign key; no column check is done here.
        if (c == null)
            foreignKeysMap.remove(column);
        else
            foreignKeysMap.put(column, c);
    }

    public String[] getNumberRangeColumns() {
        return numberRangeColumns == null ? new String[0] : numberRangeColumns;
    }

    public synchronized void setNumberRangeColumns(String[] numberRangeColumns) {
        this.numberRangeColumns = numberRangeColumns;
    }

    public String[] getRequiredColumns() {
        return requiredColumns == null ? new String[0] : requiredColumns;
    }

    public synchronized void setRequiredColumns(String[] requiredColumns) {
        this.requiredColumns = requiredColumns;
    }

    public String[] getSelectedTextSearchColumns() {
        return selectedTextSearchColumns == null ? new String[0] : selectedTextSearchColumns;
    }

    public synchronized void setSelectedTextSearchColumns(
            String[] selectedTextSearchColumns) {
        this.selectedTextSearchColumns = selectedTextSearchColumns;
    }

    public String[] getTextSearchColumns() {
        return textSearchColumns == null ? new String[0] : textSearchColumns;
    }

    public synchronized void setTextSearchColumns(String[] textSearchColumns) {
        this.textSearchColumns = textSearchColumns;
    }

    /**
     * Returns the first column whose referenced class equals type exactly, so a subclass does not
     * match; null when none does. If several columns reference the same class, which one is
     * returned depends on the map's iteration order.
     */
    public static String getColumnForForeignKey(ForeignKeyMappingInfo fmi,
            Class<?> type) {
        for (Map.Entry<String, Class<? extends DBEntry>> me : fmi
                .getForeignKeys().entrySet()) {
            if (me.getValue().equals(type)) return me.getKey();
        }
        return null;
    }

    /**
     * For each column it lists the display name, the type name from ConnectionHelper and, only
     * when one is stored, the size; it reads sizeMap directly so that a missing size does not
     * throw as getColumnSize would.
     */
    @Override
    public String toDetailedString() {
        StringBuilder sb = new StringBuilder("MappingInfo Details:");
        sb.append("\ntable name: " + getTableName());
        if (getTableQuery() != null)
        	sb.append("\ntable query: " + getTableQuery());
		sb.append("\nid column: " + getIDColumn());
		sb.append("\ndisplay column: " + getDisplayColumn());
        sb.append("\nall columns:\n");
        for (String column : getColumnNames()) {
            sb.append("\ncolumn: " + column);
            sb.append("; display name: " + getDisplayNameForColumn(column));
            sb.append("; type: "
                    + ConnectionHelper.getTypeNameFor(getSQLTypeforColumn(column)));
            Integer size = sizeMap.get(column);
            if (size != null)
                sb.append("; size: " + size);
        }
        return sb.toString();
    }

    /**
     * Writes the bean properties, then the display names, topics, types, sizes and foreign keys
     * through their setters; the foreign key filters are not written.
     */
    private static final PersistenceDelegate XML_DELEGATE = new DefaultPersistenceDelegate() {
        // The superclass writes the bean properties, including columnNames; the map entries are
        // written afterwards as setter statements, so on decode the checked setters run after the
        // column list is restored.
        @Override
        protected void initialize(Class<?> type, Object oldInstance, Object newInstance, Encoder out) {
            super.initialize(type, oldInstance, newInstance, out);
            DefaultMappingInfo mi = (DefaultMappingInfo) oldInstance;
            writeMap(out, mi, "setDisplayNameForColumn", mi.displayMap);
            writeMap(out, mi, "setMappingForTopic", mi.topicMap);
            writeMap(out, mi, "setColumnsForTopic", mi.columnTopics);
            writeMap(out, mi, "setSQLTypeForColumn", mi.typeMap);
            writeMap(out, mi, "setColumnSize", mi.sizeMap);
            writeMap(out, mi, "setForeignKey", mi.foreignKeysMap);
        }
    };

    /**
     * Writes each map entry as a call of the named two-argument setter on the target, which
     * XMLDecoder replays in the same order.
     */
    private static void writeMap(Encoder out, Object target, String setter, Map<?, ?> map) {
        for (Map.Entry<?, ?> me : map.entrySet())
            out.writeStatement(new Statement(target, setter, new Object[] { me.getKey(), me.getValue() }));
    }

    @Override
    public void exportXML(OutputStream out) throws IOException {
        // Closing the encoder flushes the document and also closes out.
        XMLEncoder encoder = new XMLEncoder(out);
        encoder.setPersistenceDelegate(DefaultMappingInfo.class, XML_DELEGATE);
        encoder.writeObject(this);
        encoder.close();
    }

    @Override
    public void importXML(InputStream source) throws SAXException, IOException,
            ClassCastException {
        // The stream is passed through XmlHelper.checkBeanXML along with the allowed classes and
        // setter names before decoding; a root object that is not a DefaultMappingInfo fails the
        // cast with ClassCastException.
        XMLDecoder decoder = new XMLDecoder(XmlHelper.checkBeanXML(source,
                Arrays.asList(getClass(), DefaultMappingInfo.class, String.class), "setDisplayNameForColumn",
                "setMappingForTopic", "setColumnsForTopic", "setSQLTypeForColumn", "setColumnSize", "setForeignKey"));
        DefaultMappingInfo mi = (DefaultMappingInfo) decoder.readObject();
        decoder.close();
        // The decoded state is copied into this instance, so existing references to it stay valid.
        setAllFrom(mi);
    }

}

/*
 * Maps DBEntry objects to and from rows of one JDBC table, or of a query that stands in for that
 * table, and reads them back as full result sets or as id/display stubs. At construction,
 * setTableQuery runs initMapping, which reads the column labels, SQL types and sizes from the
 * first row inside a database transaction. Those cached columns then drive value conversion
 * (javaToSql, toSQLMap), display names, and topic lookup, where a topic key resolves to one column
 * or to a list of columns set from a MappingInfo or by setters. getResultSet and getStubResultSet
 * pick a query form from the filter's class, re-dispatching topic and combo filters, and always
 * restore the helper's fetch size. mapToRow wraps the subclass's generateRowProperties output and
 * drops read-only columns, and new ids come from a pluggable IDFactory such as the max-plus-one
 * integer factory, which caches per transaction counter.
 */
package com.lanrerel.sql;

import com.lanrerel.Warning;
import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBEntry;
import com.lanrerel.db.DBReference;
import com.lanrerel.db.DBUtils;
import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.DefaultDBReference;
import com.lanrerel.db.EntryClassMapper;
import com.lanrerel.db.IDFactory;
import com.lanrerel.db.NotApplicableDataWarning;
import com.lanrerel.db.Stub;
import com.lanrerel.db.TransactionCounter;
import com.lanrerel.db.WrongDataException;
import com.lanrerel.util.Converter;
import com.lanrerel.util.Filter;
import com.lanrerel.util.InconsistentContentException;
import com.lanrerel.util.Misc;
import com.lanrerel.util.PatternExtractor;
import com.lanrerel.util.Strings;
import com.lanrerel.util.Task;
import com.lanrerel.util.VerboseFilter;
import com.lanrerel.util.revision.StatusString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Subclasses supply generateRowProperties for writing; convert and convertBack adapt instantiate
 * and mapToRow to the Converter interface.
 */
public abstract class BaseRowMapper<T extends DBEntry> implements ObjectRowMapper<T>, Converter<RowItem, T> {
   /**
    * Supplies the transaction that initMapping, getTableColumnNames and the transaction counter
    * run in, and the store lookups used by convertTopicFilter and checkExistence.
    */
   protected final Database<Connection> db;
   /**
    * Built once from the database service; all SQL in this class, including locking and max-id
    * lookups, runs through it.
    */
   protected final ConnectionHelper helper;
   private String tableName;
   /**
    * When non-null, this replaces tableName as the source for column discovery and reads; writes
    * still name tableName in mapToRow.
    */
   private String tableQuery;
   /**
    * Takes precedence over tableQuery only for filtered stub reads (map, stub and full-text
    * filters), not for getAll or getResultSet.
    */
   private String stubQuery;
   private String idColumn;
   private String displayColumn;
   /**
    * Null until setRestrictedMappedColumns is called; it is passed as the column list of every
    * full-entry read.
    */
   private String[] retrieveColumns;
   private IDFactory idFactory;
   private Class<T> type;

   /**
    * Holds the last id handed out by getNextIntID; it is valid only while cachedTransaction
    * matches the counter, and -1 means nothing is cached yet.
    */
   private int cachedIntID = -1;
   private int cachedTransaction = -1;
   /**
    * Taken from the database's transaction at construction, so the id cache follows that
    * transaction's counter.
    */
   private final TransactionCounter tc;

   /**
    * Filled by initMappingVariables with the column labels in result-set order; getMappingForTopic
    * treats each of them as an implicit topic.
    */
   private ArrayList<String> columnNames;
   private Hashtable<String, Integer> columnTypes;
   private Hashtable<String, Integer> columnSizes;
   /**
    * Maps an underlying column name to its label where the two differ; applyFromMapping adds more
    * entries, and a re-run of initMapping clears them.
    */
   private final Hashtable<String, String> columnDisplayNames = new Hashtable<String, String>();
   private final Hashtable<Object, String> topicMapping = new Hashtable<Object, String>();
   /**
    * Each list keeps its first-seen order with no nulls or duplicates, as enforced by
    * setColumnsForTopic and addColumnsForTopic.
    */
   private final Hashtable<Object, ArrayList<String>> columnTopics =
           new Hashtable<Object, ArrayList<String>>();
   /**
    * Synchronized because getReadOnlyColumns hands out this live set, so callers can change it
    * while mapToRow or setMappedValue read it.
    */
   private final Set<String> readOnlyColumns = Collections.synchronizedSet(new HashSet<String>());
   /**
    * When true, the values of SQL map and stub filters pass through toSQLMap before querying.
    */
   private boolean translate = false;
   private EntryClassMapper ecm = EntryClassMapper.STRING_MAPPER;
   private Filter<? super T> preStoreFilter;

   /**
    * The id column doubles as the display column, and no id factory is set.
    */
   public BaseRowMapper(Database<Connection> db, String tableName, String idColumn)
                    throws DatabaseException {
      this(db, tableName, idColumn, idColumn);
   }

   public BaseRowMapper(Database<Connection> db, String tableName, String idColumn,
                    IDFactory idFactory, Class<T> type)
                    throws DatabaseException {
      this(db, tableName, idColumn, idColumn, idFactory, type);
   }

   public BaseRowMapper(Database<Connection> db, String tableName, String idColumn,
                    String displayColumn)
                    throws DatabaseException {
      this(db, tableName, idColumn, displayColumn, null, null);
   }

   public BaseRowMapper(Database<Connection> db, String tableName, String idColumn,
                    String displayColumn, IDFactory idFactory, Class<T> type)
                    throws DatabaseException {
      this(db, tableName, idColumn, displayColumn, idFactory, type, null);
   }

   /**
    * Order matters: helper, table name and id column must be set before setTableQuery, because it
    * calls initMapping, which reads them and queries the database immediately.
    */
   public BaseRowMapper(Database<Connection> db, String tableName, String idColumn,
                    String displayColumn, IDFactory idFactory, Class<T> type, String query)
                    throws DatabaseException {
      this.db = db;
      this.helper = new ConnectionHelper(db.getDatabaseService());
      this.tableName = tableName;
      this.idColumn = idColumn;
      // A null display column falls back to the id column, so stub reads then need only one
      // column.
      this.displayColumn = (displayColumn == null ? idColumn : displayColumn);
      // Throws NullPointerException when a factory is given without a type.
      setIDFactory(idFactory, type);
      this.tc = TransactionCounter.getTransactionCounter(db.getTransaction());
      setTableQuery(query);
   }

   /**
    * Display names and topics are applied only after the constructor chain has discovered the
    * columns, because applyFromMapping iterates getColumnNames.
    */
   public BaseRowMapper(Database<Connection> db, MappingInfo mi,
                    IDFactory idFactory, Class<T> type, Object... topics)
                    throws DatabaseException {
      this(db, mi.getTableName(), mi.getIDColumn(), mi.getDisplayColumn(),
                       idFactory, type, mi.getTableQuery());
      applyFromMapping(mi, topics);
   }

   @Override
   @SuppressWarnings("unchecked")
   public T convert(RowItem obj) throws IllegalArgumentException {
      try {
         return instantiate(obj);
      } catch (RuntimeException ex) {
         throw ex;
      } catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }

   @Override
   @SuppressWarnings("unchecked")
   public RowItem convertBack(T obj) throws IllegalArgumentException, UnsupportedOperationException {
      try {
         return mapToRow(obj);
      } catch (RuntimeException ex) {
         throw ex;
      } catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }

   /**
    * Runs in three passes: display names for the discovered columns, then every topic and the
    * read-only columns of a DefaultMappingInfo, then the explicitly listed topics from any
    * MappingInfo, where later passes overwrite earlier mappings. Null mappings and empty column
    * arrays are skipped so that existing settings survive; passing them to setTopic or
    * setColumnsForTopic would remove or empty them.
    */
   public synchronized void applyFromMapping(MappingInfo mi, Object... topics) {
      if (mi != null) {
         for (String column : getColumnNames()) {
            String displayName = mi.getDisplayNameForColumn(column);
            if (displayName != null) {
               this.getColumnDisplayMapping().put(column, displayName);
            }
         }
      }

      if (mi instanceof DefaultMappingInfo) {
         DefaultMappingInfo dmi = (DefaultMappingInfo)mi;
         for (Object topic : dmi.getTopics()) {
            String mapping = dmi.getMappingForTopic(topic);
            if (mapping != null) {
               this.setTopic(topic, mapping);
            }

            String[] columns = dmi.getColumnsForTopic(topic);
            if (columns != null && columns.length > 0) {
               this.setColumnsForTopic(topic, columns);
            }
         }

         // Read-only columns are added to the current set, never replacing it.
         for (String roc : dmi.getReadOnlyColumns()) {
            this.getReadOnlyColumns().add(roc);
         }
      }

      if (mi != null && topics != null) {
         for (Object topic : topics) {
            String mapping = mi.getMappingForTopic(topic);
            if (mapping != null) {
               this.setTopic(topic, mapping);
            }

            String[] columns = mi.getColumnsForTopic(topic);
            if (columns != null && columns.length > 0) {
               this.setColumnsForTopic(topic, columns);
            }
         }
      }
   }

   @Warning(value = "called by the constructor")
   protected synchronized void initMapping() throws DatabaseException {
      final String table = (tableQuery == null)
                       ? tableName
                       : tableQuery;
      Task<SQLException> c = new Task<SQLException>() {
         @Override
         public void runTask() throws SQLException {
            initMappingVariables(table);
         }
      };
      DBUtils.runInTransaction(c, db.getTransaction(), false);
   }

   /**
    * Replaces columnNames, columnTypes and columnSizes and rebuilds the display names from the
    * first row's metadata. For example, a query selecting name AS Title, on a driver that reports
    * the two differently, stores Title in columnNames and the pair name to Title in the display
    * map.
    */
   private void initMappingVariables(String table) throws SQLException {
      class TempHelper extends ConnectionHelper {
         public TempHelper(Connection con) {
            super(con);
         }

         @Override
         public ResultSet getFirstRowFor(Statement stmt, String tableNameOrQueryString)
                          throws SQLException {
            return super.getFirstRowFor(stmt, tableNameOrQueryString);
         }
      }
      // The local helper subclass wraps the connection of the shared helper, so the scan runs on
      // the same connection as the transaction.
      TempHelper thelper = new TempHelper(this.helper.getConnection());
      columnNames = new ArrayList<String>();
      HashMap<String, String> map = new HashMap<String, String>();
      // The statement is closed in finally even when reading the metadata fails; under JDBC,
      // closing a statement also closes its open result set.
      Statement stmt = thelper.getConnection().createStatement();
      try {
         ResultSet rs = thelper.getFirstRowFor(stmt, table);
         ResultSetMetaData meta = rs.getMetaData();

         for (int i = 1; i <= meta.getColumnCount(); i++) {
            // Labels, not underlying names, become the column names, so topics and type lookups
            // use the labels.
            columnNames.add(meta.getColumnLabel(i));
            map.put(meta.getColumnName(i), meta.getColumnLabel(i));
         }
         // Cleared before refilling, so display names added earlier by applyFromMapping are lost
         // whenever the mapping is re-read.
         columnDisplayNames.clear();
         for (String column : map.keySet()) {
            String label = map.get(column);
            if (label != null && !label.equals(column)) {
               columnDisplayNames.put(column, label);
            }
         }
         columnTypes = thelper.mapColumnNamesToSQLTypes(meta);
         columnSizes = thelper.mapColumnNamesToSize(meta);
         rs.close();
      } finally {
         stmt.close();
      }
   }

   public final Filter<? super T> getPreStoreFilter() {
      return preStoreFilter;
   }

   public synchronized void setPreStoreFilter(Filter<? super T> filter) {
      this.preStoreFilter = filter;
   }

   public final String getStubQuery() {
      return stubQuery;
   }

   public synchronized void setStubQuery(String stubQuery) {
     this.stubQuery = stubQuery;
   }

   public final boolean isTranslate() {
      return translate;
   }

   public synchronized void setTranslate(boolean flag) {
     this.translate = flag;
   }

   public final EntryClassMapper getEntryClassMapper() {
      return ecm;
   }

   public synchronized void setEntryClassMapper(EntryClassMapper ecm) {
      this.ecm = ecm;
   }

   /**
    * Returns the live set, so changes apply at once to mapToRow and setMappedValue.
    */
   public Set<String> getReadOnlyColumns() {
      return readOnlyColumns;
   }

   /**
    * Replaces the whole set; a null argument leaves it empty.
    */
   public synchronized void setReadOnlyColumns(String... columns) {
      readOnlyColumns.clear();
      if (columns == null) {
         return;
      }
      for (String column : columns) {
         readOnlyColumns.add(column);
      }
   }

   /**
    * Returns the previous mapping; a null mapping removes the topic instead of storing null, which
    * Hashtable would reject.
    */
   public synchronized String setTopic(Object topic, String mapping) {
      if (mapping == null) {
         return topicMapping.remove(topic);
      }
      return topicMapping.put(topic, mapping);
   }

   public synchronized ArrayList<String> removeColumnTopic(Object topic) {
      return columnTopics.remove(topic);
   }

   /**
    * The topic keys are copied into a String array, using the string form of non-String keys.
    */
   public synchronized String[] getSupportedTopicColumns() {
      // The topic keys are copied into a String array, using the string form of non-String keys.
      ArrayList<String> topics = new ArrayList<String>(columnTopics.size());
      for (Object topic : columnTopics.keySet()) {
         topics.add(String.valueOf(topic));
      }
      return topics.toArray(new String[topics.size()]);
   }

   /**
    * Replaces any existing list, dropping null entries and duplicates while keeping first-seen
    * order; for example, a, null, b, a becomes [a, b]. The columns array itself must not be null,
    * and an empty array stores an empty list.
    */
   public synchronized void setColumnsForTopic(Object topic, String... columns) {
      final ArrayList<String> list = new ArrayList<String>(columns.length);
      columnTopics.put(topic, list);
      for (String column : columns) {
         if (column != null && !list.contains(column)) {
            list.add(column);
         }
      }
   }

   /**
    * Appends to the existing list in place; a new list is stored only if at least one non-null
    * column was added, so an all-null call creates nothing.
    */
   public synchronized void addColumnsForTopic(Object topic, String... columns) {
      if (columns == null || columns.length == 0) {
         return;
      }
      ArrayList<String> list = columnTopics.get(topic);
      if (list == null) {
         list = new ArrayList<String>(columns.length);
      }
      for (String column : columns) {
         if (column != null && !list.contains(column)) {
            list.add(column);
         }
      }
      if (list.size() > 0) {
         columnTopics.put(topic, list);
      }
   }

   /**
    * The live table is returned, so callers such as applyFromMapping add display names directly.
    */
   public Hashtable<String, String> getColumnDisplayMapping() {
      return columnDisplayNames;
   }

   public final ConnectionHelper getConnectionHelper() {
      return helper;
   }

   @Override
   public final Connection getConnection() {
      return helper.getConnection();
   }

   @Override
   public final String getTableName() {
      return tableName;
   }

   @Override
   public final String getTableQuery() {
      return tableQuery;
   }

   @Override
   public final String getIDColumn() {
      return idColumn;
   }

   @Override
   public final String getDisplayColumn() {
      return displayColumn;
   }

   /**
    * Changing the display column does not re-read the mapping; it only affects later stub reads.
    */
   protected final synchronized void setDisplayColumn(String displayColumn) {
      this.displayColumn = displayColumn;
   }

   @Warning(value = "called by the constructor")
   protected synchronized void setTableQuery(String tableQuery) throws DatabaseException {
      this.tableQuery = tableQuery;
      initMapping();
   }

   @Warning(value = "called by the constructor")
   protected synchronized void setTableQuery(String tableQuery, String newIdColumn)
                                throws DatabaseException {
      this.idColumn = newIdColumn;
      setTableQuery(tableQuery);
   }

   @Override
   public synchronized void verifyBeforeStore(T entry, boolean isInsert)
                    throws DatabaseException, SQLException {
      if (preStoreFilter != null && !preStoreFilter.accept(entry)) {
         String msg = VerboseFilter.Adapter.extractMessage(preStoreFilter, entry);
         throw new NotApplicableDataWarning(msg);
      }
   }

   /**
    * Does nothing here; it is a hook for subclasses to veto deletes.
    */
   @Override
   public void verifyBeforeDelete(Object id) throws DatabaseException, SQLException {
   }

   /**
    * Does nothing here; it is a hook for subclasses to act after a store.
    */
   @Override
   public void handleAfterStore(T entry, boolean isInsert) throws DatabaseException, SQLException {
   }

   public final IDFactory getIDFactory() {
      return idFactory;
   }

   public final Class<T> getEntryClass() {
      return type;
   }

   /**
    * Keeps the same rule as setIDFactory: the type may be null only while no factory is set.
    */
   public synchronized void setEntryClass(Class<T> type) {
      if (idFactory != null && type == null) {
         throw new NullPointerException("type must not be null if an idFactory is given");
      }
      this.type = type;
   }

   /**
    * Factory and type are set together so that generateNewID always has a type to pass when a
    * factory exists.
    */
   public synchronized void setIDFactory(IDFactory idFactory, Class<T> type) {
      if (idFactory != null && type == null) {
         throw new NullPointerException("type must not be null if an idFactory is given");
      }
      this.idFactory = idFactory;
      this.type = type;
   }

   /**
    * The anonymous factory ignores its entry-class argument and delegates to this mapper's
    * getNextIntID, and so shares its per-transaction cache.
    */
   public synchronized void setNextIntIdAsFactory(Class<T> type) throws NullPointerException {
      IDFactory f = new IDFactory() {
         @Override
         public Object generateNewID(Class<? extends DBEntry> entryClass) throws DatabaseException {
            return getNextIntID();
         }
      };
      this.setIDFactory(f, type);
   }

   @Override
   public Object generateNewID() throws DatabaseException, UnsupportedOperationException {
      if (idFactory == null) {
         throw new UnsupportedOperationException();
      }
      return idFactory.generateNewID(type);
   }

   /**
    * Returns a Map which maps column names to values.
    */
   protected abstract Map<String, Object> generateRowProperties(T entry)
                    throws WrongDataException;

   /**
    * The subclass's map is copied before read-only columns are removed, so it is never modified;
    * without read-only columns it is used as is. For example, properties id, name and created with
    * created read-only yield a row holding only id and name.
    */
   @Override
   public RowItem mapToRow(T entry) throws WrongDataException {
      Map<String, Object> map = generateRowProperties(entry);
      if (!getReadOnlyColumns().isEmpty()) {
         map = new HashMap<String, Object>(map);
         for (String column : getReadOnlyColumns()) {
            map.remove(column);
         }
      }
      // The row always names the base table, even when reads use a table query.
      return new RowItem(tableName, idColumn, entry.getID(), map);
   }

   @Override
   public Stub<T> extractStub(ResultSet rs, Class<T> typeClass) throws SQLException {
      String ic = JDBCRowStore.trimIdString(idColumn);
      Object id = rs.getObject(ic);
      Object display = null;
      if (ic.equals(displayColumn) || idColumn.equals(displayColumn)) {
         display = id;
      } else {
         display = rs.getObject(displayColumn);
      }
      return new Stub<T>(id, display, typeClass);
   }

   /**
    * One column is selected when the display column equals the trimmed id column, otherwise both.
    */
   protected String[] getStubColumns() {
      String idc = JDBCRowStore.trimIdString(idColumn);
      if (idc.equals(displayColumn)) {
         return new String[]{idc};
      }
      return new String[]{idc, displayColumn};
   }

   /**
    * Reads the given columns from the query or the table with no restriction map, forward-only and
    * read-only.
    */
   protected ResultSet getAll(String[] columns) throws SQLException {
      return helper.filterTable((tableQuery == null)
                                          ? tableName
                                          : tableQuery,
                                columns, null, true,
                                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
   }

   @Override
   public ResultSet getStubResultSet(Filter<? super Stub<?>> filter) throws SQLException {
      int fetchSize = helper.getFetchSize();
      SQLFetchSizeFilter<?> fsf = Misc.unwrap(filter, SQLFetchSizeFilter.class);
      if (fsf != null) {
         helper.setFetchSize(fsf.getFetchSize());
      }
      try {
         if (filter == null) {
            return getAll(getStubColumns());
         }
         if (filter instanceof PreparedStatementEntryFilter) {
            return ((PreparedStatementEntryFilter)filter).getPreparedStatement().executeQuery();
         }
         // Map and stub filters query stubQuery if set, then tableQuery, then the table, and their
         // values are first converted to column types when translation is on.
         if (filter instanceof SQLMapFilter) {
            Map<String, Object> map = ((SQLMapFilter)filter).getSQLFilterMap();
            if (isTranslate()) {
               map = toSQLMap(map);
            }
            return helper.filterTable((stubQuery == null)
                                                ? ((tableQuery == null)
                                                           ? tableName
                                                           : tableQuery)
                                                : stubQuery,
                                      getStubColumns(), map,
                                      ((SQLMapFilter)filter).isCombineWithAnd(),
                                      ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
                                      ((SQLMapFilter)filter).getOrder());

         }
         if (filter instanceof SQLStubFilter) {
            Map<String, Object> map = ((SQLStubFilter)filter).getSQLFilter();
            if (isTranslate()) {
               map = toSQLMap(map);
            }
            return helper.filterTable((stubQuery == null)
                                                ? ((tableQuery == null)
                                                           ? tableName
                                                           : tableQuery)
                                                : stubQuery,
                                      getStubColumns(), map,
                                      ((SQLStubFilter)filter).isCombineWithAnd(),
                                      ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
                                      ((SQLStubFilter)filter).getOrder());
         }
         // Parameters are bound 1-based in array order; with none, a plain statement runs the
         // query string as written, and its own select list replaces the stub columns.
         if (filter instanceof SQLDirectQueryEntryFilter) {
            SQLDirectQueryEntryFilter<?> sqf = (SQLDirectQueryEntryFilter<?>)filter;
            if (sqf.getParams() != null && sqf.getParams().length != 0) {
               PreparedStatement pst = helper.getConnection().prepareStatement(sqf.getQueryString());
               for (int i = 0; i < sqf.getParams().length; i++) {
                  pst.setObject(i + 1, sqf.getParams()[i]);
               }
               return pst.executeQuery();
            } else {
               Statement stmt = helper.getConnection().createStatement();
               return stmt.executeQuery(sqf.getQueryString());
            }
         }
         // Full-text search uses the same source precedence as the map filters, with the filter's
         // pattern and optional column restriction.
         if (filter instanceof FullTextSearchFilter) {
            FullTextSearchFilter<?> f = (FullTextSearchFilter<?>)filter;
            return helper.filterTableForText((stubQuery == null)
                                                        ? ((tableQuery == null)
                                                                   ? tableName
                                                                   : tableQuery)
                                                        : stubQuery,
                                              f.getPattern(), f.getRestrictToColumns());
         }
         // A topic filter is turned into an SQLMapFilter and dispatched again through this method.
         if (filter instanceof TopicMapFilter) {
            return getStubResultSet(castFilter(Stub.class, convertTopicFilter((
                     TopicMapFilter<?>)filter)));
         }
         // A combo filter builds a prepared-statement filter over the stub columns against
         // getTableQueryForComboFilter's source, which the PreparedStatementEntryFilter branch
         // then executes on re-dispatch.
         if (filter instanceof SQLComboFilter) {
            return getStubResultSet(castFilter(Stub.class, ((SQLComboFilter<?>)filter).
                                               createPreparedStatementEntryFilter(this,
                                      helper.getConnection(), getTableQueryForComboFilter(
                                                                                              (SQLComboFilter<
                                                                                                      ?>)filter), getStubColumns())));
         }
         // Any other filter type is not translated to SQL: every stub row is returned.
         return getAll(getStubColumns());
      } finally {
         helper.setFetchSize(fetchSize);
      }
   }

   /**
    * The class SQLComboFilter itself is used as the topic key; its mapping, if set, overrides the
    * usual query-or-table source.
    */
   protected synchronized String getTableQueryForComboFilter(SQLComboFilter<?> filter) {
      String s = getMappingForTopic(SQLComboFilter.class);
      if (s != null) {
         return s;
      }
      return (tableQuery == null) ? tableName : tableQuery;
   }

   @SuppressWarnings("unchecked")
   private <X> Filter<X> castFilter(Class<X> c, Filter<?> filter) {
      return (Filter<X>)filter;
   }

   @Override
   public ResultSet getResultSet(Filter<? super T> filter) throws SQLException {
      int fetchSize = helper.getFetchSize();
      SQLFetchSizeFilter<?> fsf = Misc.unwrap(filter, SQLFetchSizeFilter.class);
      if (fsf != null) {
         helper.setFetchSize(fsf.getFetchSize());
      }
      try {
         if (filter == null) {
            return getAll(getRestrictMappedColumns());
         }
         if (filter instanceof PreparedStatementEntryFilter) {
            return ((PreparedStatementEntryFilter)filter).getPreparedStatement().executeQuery();
         }

         if (filter instanceof SQLMapFilter) {
            Map<String, Object> map = ((SQLMapFilter)filter).getSQLFilterMap();
            if (isTranslate()) {
               map = toSQLMap(map);
            }
            return helper.filterTable((tableQuery == null) ? tableName : tableQuery,
                                      getRestrictMappedColumns(), map,
                                      ((SQLMapFilter)filter).isCombineWithAnd(),
                                      ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
                                      ((SQLMapFilter)filter).getOrder());

         }
         if (filter instanceof SQLDirectQueryEntryFilter) {
            SQLDirectQueryEntryFilter<?> sqf = (SQLDirectQueryEntryFilter<?>)filter;
            if (sqf.getParams() != null && sqf.getParams().length != 0) {
               PreparedStatement pst = helper.getConnection().prepareStatement(sqf.getQueryString());
               for (int i = 0; i < sqf.getParams().length; i++) {
                  pst.setObject(i + 1, sqf.getParams()[i]);
               }
               return pst.executeQuery();
            } else {
               Statement stmt = helper.getConnection().createStatement();
               return stmt.executeQuery(sqf.getQueryString());
            }
         }
         if (filter instanceof FullTextSearchFilter) {
            FullTextSearchFilter<?> f = (FullTextSearchFilter<?>)filter;
            return helper.filterTableForText((tableQuery == null) ? tableName : tableQuery,
                                              f.getPattern(), f.getRestrictToColumns());
         }
         if (filter instanceof TopicMapFilter) {
            return getResultSet(convertTopicFilter((TopicMapFilter<?>)filter));
         }
         if (filter instanceof SQLComboFilter) {
            return this.getResultSet(castFilter(DBEntry.class, ((SQLComboFilter<
                     ?>)filter).createPreparedStatementEntryFilter(this, helper.getConnection(),
                                                                               getTableQueryForComboFilter((SQLComboFilter<?>)filter),
                                                                               getRestrictMappedColumns())));
         } else
            return getAll(getRestrictMappedColumns());
      } finally {
         helper.setFetchSize(fetchSize);
      }
   }

   /**
    * The topic filter is resolved against the MappingInfo interface of the store for this mapper's
    * entry type, so a mapper without a type cannot convert it.
    */
   protected SQLMapFilter<T> convertTopicFilter(TopicMapFilter<?> tfilter) {
      if (type == null) {
         String msg = "The mapping info could be overridden by the store, but we cannot query "
                          + "the database for the store, "
                          + "since the type is not given to this mapper. "
                          + "Solution: to use a Topic filter with this store, provide"
                          + "the type info to this mapper!";
         throw new RuntimeException(msg);
      }
      return (SQLMapFilter<T>)tfilter.convertTopicFilter(
               db.queryStoreForInterface(type, MappingInfo.class));
   }

   public synchronized boolean isMappedTopic(Object topic) {
      return getMappingForTopic(topic) != null;
   }

   @Override
   public synchronized String getMappingForTopic(Object topic) {
      if (topic == null) {
         return null;
      }
      String column = topicMapping.get(topic);
      if (column == null && topic instanceof String &&
                       Misc.isObjectIn(topic, columnNames.toArray())) {
         column = (String)topic; // for convenience, each existing(!) column name is a topic
      }
      return column;
   }

   @Override
   public synchronized String[] getColumnsForTopic(Object topic) {
      ArrayList<String> list = columnTopics.get(topic);
      if (list == null) {
         return new String[0];
      }
      return list.toArray(new String[list.size()]);
   }

   @Override
   public synchronized String[] getColumnNames() {
      return columnNames.toArray(new String[columnNames.size()]);
   }

   /**
    * Asks the database for the base table's columns on every call, inside the transaction,
    * regardless of any table query.
    */
   public synchronized String[] getTableColumnNames() throws DatabaseException {
      Callable<String[]> call = new Callable<String[]>() {
         @Override
         public String[] call() throws Exception {
            return helper.getColumnNames(getTableName()).toArray(new String[0]);
         }
      };
      return DBUtils.runInTransaction(call, db.getTransaction(), false);
   }

   @Override
   public int getSQLTypeforColumn(String column) throws IllegalArgumentException {
      Integer i = columnTypes.get(column);
      if (i == null) {
         i = columnTypes.get(JDBCRowStore.trimIdString(column));
      }
      if (i == null) {
         throw new IllegalArgumentException("column not found: " + column);
      }
      return i;
   }

   @Override
   public int getColumnSize(String column) throws IllegalArgumentException {
      Integer i = columnSizes.get(column);
      if (i == null) {
         i = columnSizes.get(JDBCRowStore.trimIdString(column));
      }
      if (i == null) {
         throw new IllegalArgumentException("column not found: " + column);
      }
      return i;
   }

   @Override
   public String getDisplayNameForColumn(String column) {
      String label = columnDisplayNames.get(column);
      if (label == null) {
         label = columnDisplayNames.get(JDBCRowStore.trimIdString(column));
      }
      return label == null ? column : label;
   }

   public TransactionCounter getTransactionCounter() {
      return tc;
   }

   protected void lockTable() throws SQLException {
      helper.lockTable(true, tableName);
   }

   /**returns the next free integer id; within the same transaction the id is counted up
    * from a cached value instead of querying the table again.
    * <p>this method must be called synchronized on the transaction
    * (which is usually the case when callled by <code>generateNewID()</code>).
    */
   @Warning(value = {"to avoid deadlocks/inconsistencies this method would have to explicitly write-lock the table"
                        + " (which is database-specific) before accessing it",
                         "this method must be called synchronized on the transaction"
                        + " (which is usually the case when callled by generateNewID())"
   })
   protected synchronized Integer getNextIntID() throws DatabaseException {
      try {
         if (cachedTransaction > -1 && tc.getCounter() == cachedTransaction) {
            return ++cachedIntID;
         }
         lockTable();
         Object value = helper.getMaxValue(getTableName(), getIDColumn());
         if (value == null) {
            value = new Integer(0);
         }
         cachedIntID = ((Number)value).intValue() + 1;
         cachedTransaction = tc.getCounter();
         return cachedIntID;
      } catch (ClassCastException ex) {
         throw new WrongDataException(ex);
      } catch (SQLException ex) {
         throw new DatabaseException(ex);
      }
   }

   public static IDFactory getNextIntIDFactory(ConnectionHelper helper, String tableName, String idColumn) {
      return getNextIntIDFactory(helper, tableName, idColumn, null);
   }

   /**
    * Unlike getNextIntID, this factory locks the table and queries the maximum on every call and
    * ignores the entry class. For example, a maximum of 9 gives 10, and an empty table gives 1.
    * The extractor, when given, pulls the number out of the stored value; if it yields null, the
    * value itself must be a Number.
    */
   public static IDFactory getNextIntIDFactory(final ConnectionHelper helper, final String tableName,
                    final String idColumn, final PatternExtractor<Object, Number> numberExtractor) {
      return new IDFactory() {
         @Override
         public Object generateNewID(Class<? extends DBEntry> entryClass) throws DatabaseException,
                          UnsupportedOperationException {
            try {
               helper.lockTable(true, tableName);
               Object value = helper.getMaxValue(tableName, idColumn);
               if (value == null) {
                  return 1;
               }
               Number extractedNumber = (numberExtractor != null)
                                                ? numberExtractor.extractPattern(value)
                                                : null;
               int n = (extractedNumber != null)
                               ? extractedNumber.intValue()
                               : ((Number)value).intValue();
               return n + 1;
            } catch (SQLException ex) {
               throw new DatabaseException(ex);
            }
         }
      };

   }

   /**
    * A random UUID string, for keys that need uniqueness without a table query.
    */
   public String getUniqueRandomString() {
      return UUID.randomUUID().toString();
   }

   /**
    * Works in place and returns the same map, which must be mutable; replacing values of existing
    * keys does not change the key set being iterated. Only values that Strings.isEmpty reports are
    * set to null.
    */
   public Map<String, Object> emptyStringsToNull(Map<String, Object> map) {
      for (String key : map.keySet()) {
         Object value = map.get(key);
         if (value instanceof String && Strings.isEmpty((String)value)) {
            map.put(key, null);
         }
      }
      return map;
   }

   /**
    * The id column must appear exactly as stored, untrimmed, among the columns, so every full read
    * still carries ids; for example, id column ID with columns name alone is rejected. The array
    * is kept by reference.
    */
   public synchronized void setRestrictedMappedColumns(String... columns) {
      if (columns == null || columns.length < 1 || !Misc.isObjectIn(idColumn, (Object[])columns)) {
         throw new IllegalArgumentException("id column not present in the given restricted columns");
      }
      this.retrieveColumns = columns;
   }

   @Override
   public String[] getRestrictMappedColumns() {
      return retrieveColumns;
   }

   /**
    * Builds a new map, leaving the input untouched, with each value converted by its key's column
    * type and size; a key that is not a known column throws IllegalArgumentException.
    */
   public Map<String, Object> toSQLMap(Map<String, Object> restrictions) {
      HashMap<String, Object> map = new HashMap<String, Object>();
      Map.Entry<String, Object> me;
      for (Iterator<Map.Entry<String, Object>> rit = restrictions.entrySet().iterator(); rit.
                       hasNext();) {
         me = rit.next();
         map.put(me.getKey(), javaToSql(me.getValue(), me.getKey()));
      }
      return map;
   }

   public Object javaToSql(Object value, String column) {
      return javaToSql(value, getSQLTypeforColumn(column), getColumnSize(column));
   }

   /**
    * Requests for a Class decode the stored value through the entry-class mapper, with
    * ClassNotFoundException wrapped unchecked; everything else goes to the helper.
    */
   public <X> X sqlToJava(Object obj, Class<X> requiredJavaType) {
      if (getEntryClassMapper() != null && obj != null && requiredJavaType.equals(Class.class)) {
         try {
            return requiredJavaType.cast(getEntryClassMapper().objectToEntryClass(obj));
         } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex);
         }
      }
      return helper.sqlToJava(obj, requiredJavaType);
   }

   /**
    * StatusString values go straight to the helper. A Class that is a DBEntry subtype is first
    * encoded by the entry-class mapper, and the result is still converted for the column's type
    * and size.
    */
   public Object javaToSql(Object obj, int sqlType, int precision) {
      if (obj != null && obj.getClass().equals(StatusString.class)) {
         return helper.javaToSql(obj, sqlType, precision);
      }
      if (getEntryClassMapper() != null && obj != null && obj instanceof Class &&
                       (DBEntry.class.isAssignableFrom((Class)obj))) {
         obj = (getEntryClassMapper().entryClassToObject((Class)obj));
      }
      return helper.javaToSql(obj, sqlType, precision);
   }

   /**
    * Returns null both for an unmapped topic and for a mapped column with no value.
    */
   public Object getMappedValue(Object topic, RowItem ri) {
      String column = getMappingForTopic(topic);
      if (column == null) {
         return null;
      }
      return ri.getProperty(column);
   }

   /**
    * Returns false without touching the map when the topic is unmapped or its column is read-only;
    * otherwise it stores the value converted for that column.
    */
   public boolean setMappedValue(Object topic, Map<String, Object> map, Object value) {
      String column = getMappingForTopic(topic);
      if (column == null) {
         return false;
      }
      if (getReadOnlyColumns().contains(column)) {
         return false;
      }
      map.put(column, javaToSql(value, column));
      return true;
   }

   @SuppressWarnings("unchecked")
   public <S extends DBEntry> Stub<S> extractStub(RowItem ri, Object idTopic, Object stringTopic,
                    Class<S> type)
                    throws InconsistentContentException, ClassNotFoundException {
      DefaultDBReference ref = extractReference(ri, idTopic, null, stringTopic, type);
      return Stub.makeStub(ref, type);

   }

   /**
    * The class is resolved only when an id is present: from the default class when no class column
    * is mapped (and required then), otherwise by decoding the class column. Null is returned only
    * when id, class and string are all null.
    */
   public DefaultDBReference extractReference(RowItem ri, Object idTopic, Object classTopic,
                    Object stringTopic, Class<?> defaultClass)
                    throws InconsistentContentException, ClassNotFoundException {
      Object id = ri.getProperty(getMappingForTopic(idTopic));
      Class<?> type = null;
      if (id != null) {
         String classColumn = getMappingForTopic(classTopic);
         if (classColumn == null) {
            type = defaultClass;
            if (type == null) {
               throw new InconsistentContentException(
                                "no class column and no default class configured");
            }
         } else {
            Object obj = ri.getProperty(classColumn);
            if (ecm == null) {
               type = sqlToJava(obj, Class.class);
            } else {
               type = ecm.objectToEntryClass(obj);
            }
         }
      }
      String str = sqlToJava(ri.getProperty(getMappingForTopic(stringTopic)), String.class);
      if (type == null && id == null && str == null) {
         return null;
      }
      return new DefaultDBReference(id, type, str);
   }

   public void mapReference(DBReference ref, Map<String, Object> map, Object idTopic,
                    Object classTopic, Object stringTopic) {
      mapReference(ref, map, idTopic, classTopic, stringTopic, null);
   }

   /**
    * A null reference is replaced by an empty one, so the mapped columns are written as nulls. Id
    * and string go through setMappedValue, which honors read-only columns, while the class column
    * is written directly. Without a class column, the reference class must equal refType exactly;
    * a subclass is rejected with IllegalArgumentException.
    */
   public void mapReference(DBReference ref, Map<String, Object> map, Object idTopic,
                    Object classTopic, Object stringTopic, Class<?> refType) {
      if (ref == null) {
         ref = new DefaultDBReference((Object)null, (Class)null, (String)null);
      }
      setMappedValue(idTopic, map, ref.getReferenceID());
      String classColumn = getMappingForTopic(classTopic);
      if (classColumn != null) {
         if (ref.getReferenceClass() == null) {
            map.put(classColumn, null);
         } else {
            Object value = (ecm == null)
                                   ? javaToSql(ref.getReferenceClass(), classColumn)
                                   : ecm.entryClassToObject(ref.getReferenceClass());
            map.put(classColumn, value);
         }
      } else if (refType != null && ref.getReferenceClass() != null &&
                       !ref.getReferenceClass().equals(refType)) {
         throw new IllegalArgumentException(
                          "expected " + refType + "; got " + ref.getReferenceClass());
      }
      setMappedValue(stringTopic, map, ref.getReferenceString());
   }

   /**
    * Fails with WrongDataException, in order, for an empty reference, for a class with no store in
    * the database, and for an id that the store does not contain.
    */
   protected void checkExistence(DBReference ref) throws DatabaseException {
      if (DefaultDBReference.isEmpty(ref)) {
         throw new WrongDataException("no reference given");
      }
      DBClassStore<? extends DBEntry> store = db.getStore(ref.getReferenceClass());
      if (store == null) {
         throw new WrongDataException("no store available for class: " + ref.getReferenceClass());
      }
      if (!store.containsID(ref.getReferenceID())) {
         throw new WrongDataException("entry doesn't exist in database: " + ref);
      }
   }

}

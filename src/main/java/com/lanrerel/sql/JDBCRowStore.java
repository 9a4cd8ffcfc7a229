/*
 * Exposes one mapped table as a DBClassStore. An ObjectRowMapper turns entries into RowItems and
 * back and supplies the table, ID column and result sets, while a ConnectionHelper built from the
 * database's service runs the inserts, updates, deletes and counts. Entries built by getEntry and
 * fetch pass through the registered processor list before they are returned. fetch and fetchStubs
 * return lazy enumerations that hold an open statement until they run out of rows or are closed,
 * and each step needs an active transaction. deleteEntries and size choose SQL shortcuts by filter
 * type and otherwise fetch and test entries.
 */
package com.lanrerel.sql;

import com.lanrerel.db.AbstractDBEnumeration;
import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBEntry;
import com.lanrerel.db.DBEnumeration;
import com.lanrerel.db.DBUtils;
import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.IntegrityWarning;
import com.lanrerel.db.Stub;
import com.lanrerel.db.TransactionException;
import com.lanrerel.db.WrongDataException;
import com.lanrerel.util.CascadingFilter;
import com.lanrerel.util.Filter;
import com.lanrerel.util.IterationException;
import com.lanrerel.util.Misc;
import com.lanrerel.util.OffsetFilter;
import com.lanrerel.util.Placeholder;
import com.lanrerel.util.Processor;
import com.lanrerel.util.ProcessorHook;
import com.lanrerel.util.ProcessorList;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Also serves as MappingInfo by forwarding every mapping query to the mapper, and as a
 * ProcessorHook whose processors post-process instantiated entries.
 */
public class JDBCRowStore<T extends DBEntry> implements DBClassStore<T>,
       MappingInfo, ProcessorHook<T, DatabaseException> {
   protected Database<Connection> database;
   protected ConnectionHelper helper;
   protected ObjectRowMapper<T> mapper;
   private final Class<T> typeClass;
   /**
    * When true, deleteEntries may delete with SQL DELETE statements or cursor deletes instead of
    * calling deleteEntry, and so verifyBeforeDelete, for each entry.
    */
   private boolean fastDelete;
   private boolean ignoreInvalidProperties = false;
   /**
    * When true, fetch and fetchStubs call DBUtils.ensureActive on the database transaction before
    * querying; no constructor here sets it.
    */
   protected boolean ensureTransactionsOnFetch = false;
   /**
    * Holds the processors registered through add; it starts with capacity one and is applied to
    * each entry produced by getEntry and fetch.
    */
   private final ProcessorList<T, DatabaseException> plist =
         new ProcessorList<T, DatabaseException>(new ArrayList<Processor<T, ? extends DatabaseException>>(1));
   
   /** @see #JDBCRowStore(Database, ObjectRowMapper, Class, boolean)
    */
   public JDBCRowStore(Database<Connection> database, ObjectRowMapper<T> mapper,
                       Class<T> typeClass) {
      this(database, mapper, typeClass, false);
   }

   /** equivalent to JDBCRowStore(database, mapper, typeClass,
    *                             ignoreInvalidProperties, false)
    */
   public JDBCRowStore(Database<Connection> database, ObjectRowMapper<T> mapper,
                       Class<T> typeClass, boolean ignoreInvalidProperties) {
      this(database, mapper, typeClass, ignoreInvalidProperties, false);
   }
   
   /**
    *  Creates new JDBCRowStore with the given database, object mapper, typeClass and ignoreInvalidProperties.
    *  @param fastDelete if true, SQL DELETE statements are used where possible
    */
   public JDBCRowStore(Database<Connection> database, ObjectRowMapper<T> mapper,
                       Class<T> typeClass, boolean ignoreInvalidProperties,
                       boolean fastDelete) {
      this.database = database;
      // The mapper is checked first; a null database fails on the next line when its service is
      // read.
      if(mapper == null) throw new NullPointerException();
      helper = new ConnectionHelper(database.getDatabaseService());
      this.mapper = mapper;
      this.typeClass = typeClass;
      this.ignoreInvalidProperties = ignoreInvalidProperties;
      this.fastDelete = fastDelete;
   }

   public Database<Connection> getDatabase() {
      return database;
   }
   
   public Class<T> getEntryClass() {
      return typeClass;
   }

   public ObjectRowMapper<T> getMapper() {
      return mapper;
   }
   
   @Override
   public String getDisplayColumn() {
      return mapper.getDisplayColumn();
   }
   
   @Override
   public String getIDColumn() {
      return mapper.getIDColumn();
   }
   
   @Override
   public String getTableName() {
      return mapper.getTableName();
   }
   
   @Override
   public String getTableQuery() {
      return mapper.getTableQuery();
   }
   
   @Override
   public String getMappingForTopic(Object topic) {
      return mapper.getMappingForTopic(topic);
   }
   
   @Override
   public String[] getColumnsForTopic(Object topic) {
      return mapper.getColumnsForTopic(topic);
   }
   
   @Override
   public String[] getColumnNames() {
      return mapper.getColumnNames();
   }
   
   @Override
   public String getDisplayNameForColumn(String column) {
      return mapper.getDisplayNameForColumn(column);
   }
   
   @Override
   public int getSQLTypeforColumn(String column)
         throws IllegalArgumentException {
      return mapper.getSQLTypeforColumn(column);
   }
   
   @Override
   public int getColumnSize(String column)
         throws IllegalArgumentException {
      return mapper.getColumnSize(column);
   }

   @Override
   public boolean containsID(Object id) throws DatabaseException {
      try {
         HashMap<String, Object> map = new HashMap<String, Object>(1);
         // The lookup keys on the ID column without any table prefix, so "t.id" becomes "id".
         map.put(trimIdString(mapper.getIDColumn()), id);
         ResultSet rs = helper.filterTable(mapper.getTableName(), map);
         // Only the first row is read, since any match means the ID exists; the statement is
         // closed before returning.
         boolean flag = rs.next();
         rs.getStatement().close();
         return flag;
      } catch (SQLException ex) {
         throw new DatabaseException(this, ex);
      }
   }
   
   /** Is fast delete active?
    * @see #setFastDelete(boolean)
    */
   public boolean isFastDelete() {
      return fastDelete;
   }
   
   /**
    * With fast delete active, SQL DELETE statements will be used. Otherwise,
    * all entries are retrieved, verified and deleted.
    * */
   public synchronized JDBCRowStore<T> setFastDelete(boolean fastDelete) {
	  this.fastDelete = fastDelete;
      return this;
   }
   
   public boolean isIgnoreInvalidProperties() {
      return ignoreInvalidProperties;
   }
   
   /** Forces JDBCRowStore to ignore non-existing properties in rows */
   public synchronized void setIgnoreInvalidProperties(boolean ignoreInvalidProperties) {
      this.ignoreInvalidProperties = ignoreInvalidProperties;
   }
   
   @Override
   public boolean deleteEntry(Object id) throws DatabaseException {
      try {
         // verifyBeforeDelete runs before any SQL, so an exception from it leaves the table
         // untouched.
         mapper.verifyBeforeDelete(id);
         int n = helper.deleteRow(mapper.getTableName(),
               trimIdString(mapper.getIDColumn()), id);
         // The delete has already run when this check happens; a count above one is reported as an
         // IntegrityWarning instead of a result, and a count of zero yields false.
         if(n > 1) throw new IntegrityWarning(n + " entries would be affected by deleting id " + id);
         return n > 0;
      } catch (SQLException ex) {
         throw new DatabaseException(this, ex);
      }
   }
   
   @SuppressWarnings("unchecked")
   @Override
   public int deleteEntries(Filter<? super T> filter) throws DatabaseException {
      try {
         // A null filter with fast delete removes every row in one statement by passing no
         // condition map.
         if(filter == null && fastDelete) {
            return helper.deleteRows(mapper.getTableName(), null);
         }
         String idColumn = trimIdString(mapper.getIDColumn());
         // Otherwise a null filter is replaced by the include-all filter, so later branches never
         // see null.
         if(filter == null) filter = Filter.INCLUDE_ALL_FILTER;
         if(filter instanceof SQLMapFilter) {
            // The filter map becomes the DELETE condition only when fast delete is on and no inner
            // filter has to inspect the entries.
            if(fastDelete && ((SQLMapFilter<T>)filter).getInnerFilter() == null) {
               return helper.deleteRows(mapper.getTableName(),
                     ((SQLMapFilter<T>)filter).getSQLFilterMap());
            } else {
               // Otherwise matching IDs are queried and each row is removed through deleteEntry,
               // so verifyBeforeDelete runs per row; with an inner filter the full entry is loaded
               // and must be accepted first.
               ResultSet rs = helper.filterTable(mapper.getTableName(),
                     ((SQLMapFilter<T>)filter).getSQLFilterMap());
               try {
                  int count = 0;
                  while(rs.next()) {
                     Object id = rs.getObject(idColumn);
                     Filter ifilter = ((SQLMapFilter<T>)filter).getInnerFilter();
                     if(ifilter != null) {
                        T entry = getEntry(id);
                        if(ifilter.accept(entry)) {
                           deleteEntry(id);
                           count++;
                        }
                     } else {
                        deleteEntry(id);
                        count++;
                     }
                  }
                  return count;
               } finally {
                  // Closing the statement also releases the result set, even if a delete fails
                  // midway.
                  rs.getStatement().close();
               }
            }
         } else if(filter instanceof SQLDirectQueryEntryFilter) {
            String sql = ((SQLDirectQueryEntryFilter)filter).getQueryString();
            // The query string is run directly as an update only if it begins with "delete " in
            // any letter case; other SQL is treated as a selection.
            if(fastDelete && sql.toLowerCase()
                     .startsWith("delete ") && ((SQLDirectQueryEntryFilter)filter)
                     .getInnerFilter() == null) {
               return helper.executeUpdate(sql);
            } else {
               // An updatable forward-only cursor is needed so rows can be removed in place with
               // deleteRow.
               Statement stmt = helper.getConnection()
                     .createStatement(ResultSet.TYPE_FORWARD_ONLY,
                           ResultSet.CONCUR_UPDATABLE);
               try {
                  ResultSet rs = stmt.executeQuery(sql);
                  int count = 0;
                  while(rs.next()) {
                     // Fast delete without an inner filter deletes through the cursor, bypassing
                     // deleteEntry and verifyBeforeDelete.
                     if(fastDelete && ((SQLDirectQueryEntryFilter)filter)
                           .getInnerFilter() == null) {
                        rs.deleteRow();
                        count++;
                     } else {
                        // The query must return the trimmed ID column for this lookup to work.
                        Object id = rs.getObject(idColumn);
                        Filter ifilter = ((SQLDirectQueryEntryFilter)filter)
                              .getInnerFilter();
                        if(ifilter != null) {
                           T entry = getEntry(id);
                           if(ifilter.accept(entry)) {
                              deleteEntry(id);
                              count++;
                           }
                        } else {
                           deleteEntry(id);
                           count++;
                        }
                     }
                  }
                  return count;
               } finally {
                  stmt.close();
               }
            }
         } else if(filter instanceof PreparedStatementEntryFilter) {
            // The filter's own prepared statement is executed as given; only its result set is
            // closed here, and the statement stays with the filter.
            PreparedStatement pst = ((PreparedStatementEntryFilter)filter)
                  .getPreparedStatement();
            ResultSet rs = pst.executeQuery();
            try {
            int count = 0;
            while(rs.next()) {
               // Cursor deletion here follows JDBC rules, so it needs the statement to have been
               // prepared with an updatable result set.
               if(fastDelete && ((PreparedStatementEntryFilter)filter)
                     .getInnerFilter() == null) {
                  rs.deleteRow();
                  count++;
               }else{
                  Object id = rs.getObject(idColumn);
                  Filter ifilter = ((PreparedStatementEntryFilter)filter)
                        .getInnerFilter();
                  if(ifilter != null) {
                     T entry = getEntry(id);
                     if(ifilter.accept(entry)) {
                        deleteEntry(id);
                        count++;
                     }
                  } else {
                     deleteEntry(id);
                     count++;
                  }
               }
            }
            return count;
            } finally {
               rs.close();
            }
         } else if(filter instanceof TopicMapFilter) {
            // Topic filters are converted against this store by the filter itself, and the result
            // is deleted by a recursive call.
            return deleteEntries(convertTopicFilter(filter));
         } else {
            // Any other filter: entries are fetched with the filter and tested again with accept
            // before each is deleted by its ID.
            DBEnumeration<T> e = fetch(filter);
            int count = 0;
            while(e.hasMoreElements()) {
               T entry = e.nextElement();
               if(filter.accept(entry)) {
                  deleteEntry(entry.getID());
                  count++;
               }
            }
            return count;
         }
      } catch (SQLException ex) {
         throw new DatabaseException(this, ex);
      }
   }
   
   private Filter<T> convertTopicFilter(Filter<?> filter) {
	   // Raw casts let the topic filter convert itself against this store; the stub variant below
	   // returns the same conversion typed for stubs.
	   return ((TopicMapFilter)filter).convertTopicFilter((DBClassStore)this);
   }
   
   private Filter<Stub<?>> convertStubTopicFilter(Filter<?> filter) {
	   return ((TopicMapFilter)filter).convertTopicFilter((DBClassStore)this);
   }

   @Override
   public void insert(T entry) throws DatabaseException {
      try {
         // The mapper checks the entry as a new insert (true) before mapping; handleAfterStore is
         // reached only if the insert succeeded.
         mapper.verifyBeforeStore(entry, true);
         RowItem row = mapper.mapToRow(entry);
         HashMap<String, Object> map = new HashMap<String, Object>();
         map.putAll(row.getProperties());
         // The entry's own ID is stored under the trimmed column name and put after the
         // properties, so it overrides any property with that name.
         map.put(trimIdString(row.getIdColumn()), row.getID());
         helper.insertRow(row.getTableName(), map,
               ignoreInvalidProperties);
         mapper.handleAfterStore(entry, true);
      } catch (SQLException ex) {
         throw new DatabaseException(this, ex);
      }
   }
   
   @Override
   public Object insertAsNew(T entry) throws DatabaseException, UnsupportedOperationException {
      try {
         mapper.verifyBeforeStore(entry, true);
         RowItem row = mapper.mapToRow(entry);
         HashMap<String, Object> map = new HashMap<String, Object>();
         map.putAll(row.getProperties());
         // insertAsNew ignores the row's ID and stores a fresh one from generateNewID, which is
         // returned to the caller.
         Object id = generateNewID();
         map.put(trimIdString(row.getIdColumn()), id);
         helper.insertRow(row.getTableName(), map,
               ignoreInvalidProperties);
         mapper.handleAfterStore(entry, true);
         return id;
      } catch (SQLException ex) {
         throw new DatabaseException(this, ex);
      }
   }
   
   @Override
   public void update(T entry) throws DatabaseException {
      try {
         // false marks this store as an update of an existing row.
         mapper.verifyBeforeStore(entry, false);
         RowItem row = mapper.mapToRow(entry);
         HashMap<String, Object> map = new HashMap<String, Object>();
         map.putAll(row.getProperties());
         // The ID is removed from the values so it serves only as the key; both the removal and
         // the key use the untrimmed column name, unlike insert.
         map.remove(row.getIdColumn());
         helper.updateRows(row.getTableName(),
               row.getIdColumn(), row.getID(), map, ignoreInvalidProperties);
         mapper.handleAfterStore(entry, false);
      } catch (SQLException ex) {
         throw new DatabaseException(this, ex);
      }
   }

   @Override
   @SuppressWarnings("unchecked")
   public T getEntry(Object id) throws DatabaseException {
      try {
         // This NullPointerException is caught below like every other non-SQL exception and
         // surfaces as a WrongDataException.
         if(id == null) throw new NullPointerException("no id given");
         SQLMapFilter filter = new SQLMapFilter(mapper.getIDColumn(), id);
         // The ID is wrapped in an SQLMapFilter and handed to the mapper, so the mapper builds the
         // query.
         ResultSet rs = mapper.getResultSet(filter);
         RowItem row = null;
         try {
         String idc = trimIdString(getIDColumn());
         if(rs.next()) {
            // Only the first matching row is used; the ID column is skipped when copying values
            // because the RowItem already carries the ID.
            row = new RowItem(getTableName(), idc, id, getColumnNames());
            // without a column restriction, all mapped columns are read
            String[] columns = mapper.getRestrictMappedColumns();
            if(columns == null || columns.length < 1) {
               columns = getColumnNames();
            }
            for(String column : columns) {
               if(!trimIdString(column).equals(idc)) {
                  row.setProperty(column, rs.getObject(column));
               }
            }
         }
         } finally {
            // The statement is closed even if reading a column fails.
            rs.getStatement().close();
         }
         // No row gives null; otherwise the instantiated entry passes through the processors.
         if(row == null) return null;
         else return plist.process(mapper.instantiate(row));
      } catch (SQLException ex) {
         throw new DatabaseException(this, ex);
      } catch(Exception ex) {
         throw new WrongDataException(ex);
      }
   }
   
   @Override
   public Stub<T> getStub(Object id) throws DatabaseException {
      try {
         // Unlike getEntry, a null ID escapes as the NullPointerException itself, since only
         // SQLException is caught here.
         if(id == null) throw new NullPointerException("no id given");
         String idColumn = mapper.getIDColumn();
         SQLStubFilter filter = new SQLStubFilter(idColumn, id);
         ResultSet rs = mapper.getStubResultSet(filter);
         // The mapper builds the stub from the current row; the statement is closed on both the
         // found and the not-found path.
         if(rs.next()) {
            Stub<T> stub = mapper.extractStub(rs, typeClass);
            rs.getStatement().close();
            return stub;
         }
         rs.getStatement().close();
         return null;
      } catch (SQLException ex) {
         throw new DatabaseException(this, ex);
      }
   }
   
   /**
    * Called on every enumeration step, so reading after the transaction has ended fails with a
    * TransactionException, which the enumeration wraps in an IterationException.
    */
   protected void checkTransaction() throws TransactionException {
      if(!getDatabase().getTransaction().isActive()) {
         throw new TransactionException("transaction not active");
      }
   }

   @Override
   @SuppressWarnings("unchecked")
   public DBEnumeration<T> fetch(Filter<? super T> filter) throws DatabaseException {
      if(ensureTransactionsOnFetch) DBUtils.ensureActive(database.getTransaction());
      ResultSet rs = null;
      try {
         final String idField = trimIdString(mapper.getIDColumn());
         // Placeholders carry offset and limit into the anonymous enumeration; the defaults 0 and
         // -1 mean starting at the first row with no limit.
         final Placeholder<Integer> offset = new Placeholder<Integer>(0);
         final Placeholder<Integer> limit = new Placeholder<Integer>(-1);
         // An OffsetFilter is unwrapped: its bounds are kept and its inner filter is used for the
         // query.
         if(filter instanceof OffsetFilter) {
            offset.setValue(((OffsetFilter)filter).getOffset());
            limit.setValue(((OffsetFilter)filter).getLimit());
            filter = Misc.unsaveCast(((OffsetFilter)filter).getInnerFilter());
         } else if(filter instanceof TopicMapFilter) {
        	// Topic filters are converted against this store and fetched by a recursive call.
        	return fetch(convertTopicFilter(filter));
         }
         rs = mapper.getResultSet(filter);
         final ResultSet rs2 = rs;
         ResultSetMetaData meta = rs.getMetaData();
         final int columnCount = meta.getColumnCount();
         // Sized one larger so indexes match JDBC's 1-based column numbers; slot 0 stays empty,
         // which also lets idIndex 0 mean the ID column is missing.
         final String[] columnNames = new String[columnCount + 1];
         ArrayList<String> fieldNames = new ArrayList<String>(columnNames.length);
         int idIndex = 0;
         for (int i = 1; i <= columnCount; i++) {
            // Labels are compared with the trimmed ID column name, and every other label becomes a
            // field name of the RowItems.
            columnNames[i] = meta.getColumnLabel(i);
            if(columnNames[i].equals(idField)) idIndex = i;
            else fieldNames.add(columnNames[i]);
         }
         // Without an ID column no entry could be keyed, so the statement is closed and the fetch
         // fails at once.
         if(idIndex == 0) {
            rs.getStatement().close();
            throw new DatabaseException(
               "id column not found in table of store " + getEntryClass().getName());
         }
         final int idColumn = idIndex;
         final String[] fields = fieldNames.toArray(new String[fieldNames.size()]);
         // The table name for the RowItems is taken from the ID column's metadata.
         final String tableName = meta.getTableName(idColumn);
         AbstractDBEnumeration<T> iterator = new AbstractDBEnumeration<T>() {
            boolean closed = false;
            int start = offset.getValue();
            // Offset 2 with limit 3 gives start 2 and end 5, so the rows at positions 2, 3 and 4
            // are returned; a limit of zero or less leaves end at Integer.MAX_VALUE.
            int end = limit.getValue() <= 0 ? Integer.MAX_VALUE :
                  start + limit.getValue();
            // Position of the current cursor row, counted from 0; it is -1 before the first row is
            // read.
            int pos = -1;
            // The mapped-column restriction is read once, when the enumeration is created; null
            // means every non-ID column is copied.
            String[] restriction = mapper.getRestrictMappedColumns();
            
            @Override
            protected T getNextElement() {
               if(closed) throw new IllegalStateException("DBEnumeration has already been closed");
               // Each step synchronizes on the transaction object and requires it to be active, so
               // rows are never read outside a running transaction.
               synchronized(database.getTransaction()) {
                  try {
                     checkTransaction();
                     if(rs2.next()) {
                        pos++;
                        // Once the position reaches end, the enumeration closes and yields null.
                        if(pos >= end) {
                           close();
                           return null;
                        }
                        // Skipping up to start happens only on the first call, because pos stays
                        // at or above start afterwards; running out of rows while skipping closes
                        // the enumeration.
                        while(pos < start) {
                           if(rs2.next()) pos++;
                           else {
                              close();
                              return null;
                           }
                        }
                        Object id = null;
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        for (int i = 1; i <= columnCount; i++) {
                           if(i == idColumn) {
                              // The ID is read by label and the other columns by index; columns
                              // outside the restriction are left out of the map.
                              id = rs2.getObject(columnNames[i]);
                           }else if(restriction == null || Misc.isObjectIn(
                                 columnNames[i], (Object[])restriction)) {
                              map.put(columnNames[i], rs2.getObject(i));
                           }
                        }
                        RowItem ri = new RowItem(tableName, idField, id, map, fields);
                        // Each row becomes a RowItem, is instantiated by the mapper and passes
                        // through the processors before it is handed out.
                        return plist.process(mapper.instantiate(ri));
                     } else {
                        close();
                        return null;
                     }
                  } catch (Exception ex) {
                     // Any failure closes the statement first, ignoring a close error, then is
                     // rethrown wrapped in an IterationException.
                     try{close();} catch (IOException ignore) {}
                     throw new IterationException(ex);
                  }
               }
            }
            
            @Override
            public synchronized void close() throws IOException {
               try {
                  // closed is set only after the statement has closed, so repeated calls do
                  // nothing.
                  if(!closed) rs2.getStatement().close();
                  closed = true;
               } catch (SQLException ex) {
                  throw new DatabaseException(JDBCRowStore.this, ex);
               }
            }
            
            @Override
            protected void finalize() throws Exception {
               close();
            }
         };
         // The filter, unwrapped from an OffsetFilter where needed, is handed to the enumeration,
         // and exceptions are set to propagate to the caller.
         iterator.setFilter(filter);
         iterator.setPropagateException(true);
         return iterator;
      } catch (SQLException ex) {
         // If reading the metadata fails after the query, the open statement is closed before the
         // SQLException is wrapped.
         if(rs != null) {
            try {
               rs.getStatement().close();
            } catch (SQLException ignore) {}
         }
         throw new DatabaseException(this, ex);
      }
   }
   
   @SuppressWarnings("unchecked")
   @Override
   public DBEnumeration<Stub<T>> fetchStubs(Filter<? super Stub<?>> filter) throws DatabaseException {
      if(ensureTransactionsOnFetch) DBUtils.ensureActive(database.getTransaction());
      try {
         final Placeholder<Integer> offset = new Placeholder<Integer>(0);
         final Placeholder<Integer> limit = new Placeholder<Integer>(-1);
         if(filter instanceof OffsetFilter) {
            offset.setValue(((OffsetFilter)filter).getOffset());
            limit.setValue(((OffsetFilter)filter).getLimit());
            filter = Misc.unsaveCast(((OffsetFilter)filter).getInnerFilter());
         } else if(filter instanceof TopicMapFilter) {
        	return fetchStubs(convertStubTopicFilter(filter));
         }
         // Offset, limit and transaction handling are the same as in fetch, but the mapper turns
         // rows into stubs directly, with no processors and no ID column check.
         final ResultSet rs = mapper.getStubResultSet(filter);
         AbstractDBEnumeration<Stub<T>> iterator = new AbstractDBEnumeration<Stub<T>>() {
            boolean closed = false;
            int start = offset.getValue();
            int end = limit.getValue() <= 0 ? Integer.MAX_VALUE :
                  start + limit.getValue();
            int pos = -1;
            
            @Override
            protected Stub<T> getNextElement() {
               if(closed) throw new IllegalStateException("DBEnumeration has already been closed");
               synchronized(database.getTransaction()) {
                  try {
                     checkTransaction();
                     if(rs.next()) {
                        pos++;
                        if(pos >= end) {
                           close();
                           return null;
                        }
                        while(pos < start) {
                           if(rs.next()) pos++;
                           else {
                              close();
                              return null;
                           }
                        }
                        return mapper.extractStub(rs, typeClass);
                     } else {
                        close();
                        return null;
                     }
                  } catch (Exception ex) {
                     try{close();} catch (DatabaseException ignore) {}
                     throw new IterationException(ex);
                  }
               }
            }
            
            @Override
            public synchronized void close() throws DatabaseException {
               try {
                  if(!closed) rs.getStatement().close();
                  closed = true;
               } catch (SQLException ex) {
                  // SQL errors on close are wrapped without passing the store, unlike the entry
                  // enumeration.
                  throw new DatabaseException(ex);
               }
            }
            
            @Override
            protected void finalize() throws Exception {
               close();
            }
         };
         iterator.setFilter(filter);
         iterator.setPropagateException(true);
         return iterator;
      }catch (SQLException ex) {
         throw new DatabaseException(this, ex);
      }
   }

   @Override
   public Object generateNewID() throws DatabaseException, UnsupportedOperationException {
      return mapper.generateNewID();
   }
   
   @Override
   public int size(Filter<? super T> filter) throws DatabaseException {
      // With no filter, rows are counted through the mapper's table query if it has one, else
      // through its table name.
      if(filter == null) {
         try {
            String table = mapper.getTableQuery();
            if(table == null) table = mapper.getTableName();
            return helper.getCount(table);
         } catch (SQLException ex) {
            throw new DatabaseException(this, ex);
         }
      } else if(filter instanceof TopicMapFilter) {
        return size(convertTopicFilter(filter));
      } else if(filter instanceof SQLMapFilter && ((SQLMapFilter<T>)filter)
            .getInnerFilter()== null && ((SQLMapFilter<T>)filter).isCombineWithAnd()) {
         // An AND-combined SQLMapFilter with no inner filter is counted by the database from its
         // column map.
         String table = mapper.getTableQuery();
         if(table == null) table = mapper.getTableName();
         try {
            return helper.getCount(table, ((SQLMapFilter<T>)filter)
                  .getSQLFilterMap());
         } catch (SQLException ex) {
            throw new DatabaseException(this, ex);
         }
      } else if((filter instanceof SQLDirectQueryEntryFilter ||
                 filter instanceof SQLMapFilter ||
                 filter instanceof FullTextSearchFilter ||
                 filter instanceof SQLComboFilter ||
                 filter instanceof PreparedStatementEntryFilter) &&
                    ((CascadingFilter<T>)filter).getInnerFilter() == null) {
         ResultSet rs = null;
         try {
            // Other SQL-backed filters without an inner filter are counted by stepping through
            // their result set, without building entries.
            rs = mapper.getResultSet(filter);
            int count = 0;
            while(rs.next()) count++;
            return count;
         } catch (SQLException ex) {
            throw new DatabaseException(this, ex);
         }  finally {
            if(rs != null) {
               try {
                  // Any error while closing is ignored, so it cannot hide the count or the
                  // original exception.
                  rs.getStatement().close();
               } catch (Exception ignore) {}
            }
         }
      } else {
         // All remaining filters, including those with inner filters, are counted by fetching and
         // instantiating each entry, then closing the enumeration.
         DBEnumeration<T> e = fetch(filter);
         int count = 0;
         while(e.hasMoreElements()) {
            e.nextElement();
            count++;
         }
         try {
            e.close();
            return count;
         } catch (IOException ex) {
            throw new DatabaseException(this, ex);
         }
      }
   }

   @Override
   public void add(Processor<T, ? extends DatabaseException> processor) {
      // Processors added here are applied to every entry instantiated afterwards by getEntry and
      // fetch.
      plist.add(processor);
   }

   @Override
   public boolean remove(Processor<T, ? extends DatabaseException> processor) {
      return plist.remove(processor);
   }
   
   /**
    * returns the id column name without table name
    * (e.g. "prefix.columnname" -> "columnname").
    */
   public static String trimIdString(String idColumn) {
      // Only the first dot splits the name, so "a.b.c" becomes "b.c"; a name without a dot is
      // returned unchanged, and a null name throws a NullPointerException.
      int idx = idColumn.indexOf(".");
      if(idx < 0) return idColumn;
      else return idColumn.substring(idx + 1);
   }
}

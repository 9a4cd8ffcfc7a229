/*
 * Redirects a row mapper's table query to a database view on MySQL. While the static switch is on
 * and a query is given, a view named after the table is created from that query if it does not
 * exist yet, and the superclass receives the view name instead of the query. The constructors only
 * delegate to BaseRowMapper. deleteAssociatedViews drops the views that class stores still name as
 * their table query.
 */
package com.lanrerel.sql;

import com.lanrerel.db.DBEntry;
import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.EntryHeader;
import com.lanrerel.db.IDFactory;
import com.lanrerel.util.Misc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * is capable of creating a view on an appropriate
 * stored query
 */
public abstract class MySqlQueryToViewMapper<T extends DBEntry> extends BaseRowMapper<T>
{
  /**
   * Global switch read by checkMySqlViewForQuery and trimIfApplicable for every mapper.
   */
  public static boolean enabled = true;

  public MySqlQueryToViewMapper(Database<Connection> db, MappingInfo mi, IDFactory idFactory, Class<T> type, Object... topics) throws DatabaseException
  {
    super(db, mi, idFactory, type, topics);
  }

  public MySqlQueryToViewMapper(Database<Connection> db, String tableName, String idColumn, IDFactory idFactory, Class<T> type) throws DatabaseException
  {
    super(db, tableName, idColumn, idFactory, type);
  }

  public MySqlQueryToViewMapper(Database<Connection> db, String tableName, String idColumn, String displayColumn, IDFactory idFactory, Class<T> type, String query) throws DatabaseException
  {
    super(db, tableName, idColumn, displayColumn, idFactory, type, query);
  }

  public MySqlQueryToViewMapper(Database<Connection> db, String tableName, String idColumn, String displayColumn, IDFactory idFactory, Class<T> type) throws DatabaseException
  {
    super(db, tableName, idColumn, displayColumn, idFactory, type);
  }

  public MySqlQueryToViewMapper(Database<Connection> db, String tableName, String idColumn, String displayColumn) throws DatabaseException
  {
    super(db, tableName, idColumn, displayColumn);
  }

  public MySqlQueryToViewMapper(Database<Connection> db, String tableName, String idColumn) throws DatabaseException
  {
    super(db, tableName, idColumn);
  }

  @Override
  public synchronized void setTableQuery(final String tableQuery) throws DatabaseException
  {
    // The superclass receives the view name, or the query unchanged when mapping does not apply.
    super.setTableQuery(checkMySqlViewForQuery(this, tableQuery));
  }

  public static synchronized String checkMySqlViewForQuery(final BaseRowMapper<?> mapper,
                                                           final String tableQuery) throws DatabaseException
  {
    if(!isEnabled()) return tableQuery;

    // A null query or a non-MySQL connection returns the query as given.
    if(tableQuery != null && mapper.getConnectionHelper().isMySQL())
    {
      try
      {
        // Example: table Orders gives orders_view, or orders_headerview when the entry class is an
        // EntryHeader type; the name is lowercased before the lookup.
        String view = mapper.getTableName() + "_view";
        if(mapper.getEntryClass() != null && EntryHeader.class.isAssignableFrom(mapper.getEntryClass()))
          view = mapper.getTableName() + "_headerview";
        view = view.toLowerCase();

        // An existing view of that name is reused without comparing its definition to the query.
        if(!Misc.isObjectIn(view, (Object[])mapper.getConnectionHelper().getViews()))
        {
          // A parenthesised query keeps the text between its first character and the last ')',
          // e.g. '(select * from t) x' becomes 'select * from t'.
          final String query = tableQuery.startsWith("(") ? tableQuery.substring(1, tableQuery.lastIndexOf(")")) : tableQuery;
          mapper.getConnectionHelper().executeUpdate("create view " + view + " as " + query);
        }
        return view;  //redirect to view instead
      }
      catch(final SQLException ex)
      {
        throw new DatabaseException(ex);
      }
    }
    return tableQuery;
  }

  public static boolean isEnabled()
  {
    return enabled;
  }

  public static synchronized void setEnabled(final boolean enabled)
  {
    MySqlQueryToViewMapper.enabled = enabled;
  }

  public static String trimIfApplicable(final String columnName)
  {
    // Applies JDBCRowStore.trimIdString only while view mapping is on; otherwise the name is
    // returned as is.
    return isEnabled() ? JDBCRowStore.trimIdString(columnName) : columnName;
  }

  public static int deleteAssociatedViews(final Database<Connection> db) throws SQLException
  {
    final MySQLHelper helper = new MySQLHelper(Misc.unwrap(db.getDatabaseService(), com.mysql.jdbc.Connection.class));
    final Object[] views = helper.getViews();
    // Nothing is dropped and 0 returned when the database lists no views.
    if(views == null || views.length == 0) return 0;

    int count = 0;
    // A store counts only if Misc.isObjectIn finds its table query among the view names, e.g.
    // orders_view; that view is then dropped and the count raised by one.
    for(Class<? extends DBEntry> type : db.getAvailableClassStores())
    {
      final MappingInfo mi = db.queryStoreForInterface(type, MappingInfo.class);
      if(mi == null || mi.getTableQuery() == null) continue;

      if(Misc.isObjectIn(mi.getTableQuery(), views))
      {
        helper.executeUpdate("drop view " + helper.escape(mi.getTableQuery()));
        count++;
      }
    }
    return count;
  }
}

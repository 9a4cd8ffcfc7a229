/*
 * Wraps a JDBC connection that must unwrap to a MySQL driver connection and adds MySQL statements
 * on top of ConnectionHelper: session variables, table locks, table copies, export to a
 * server-side file and reading a view's defining query. Statements are built as SQL text, with
 * table names passed through escape, and run through executeUpdate; values are bound as parameters
 * only where shown. The static configure methods only put driver properties into a Connector's
 * property map and return the same Connector, so calls can be chained.
 */
package com.lanrerel.sql;

import com.lanrerel.ThirdParty;
import com.lanrerel.Todo;
import com.lanrerel.Warning;
import com.lanrerel.util.Misc;
import com.lanrerel.util.table.TableModelWrapper;
import com.mysql.jdbc.MySQLConnection;
import com.mysql.jdbc.ProfilerEventHandlerFactory;
import com.mysql.jdbc.log.Jdk14Logger;
import com.mysql.jdbc.log.Log;
import com.mysql.jdbc.profiler.ProfilerEventHandler;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * <p>Special utilities for MySQL database connections:<ul>
 * <li><code>getSessionVariable/s</code>: retrieve on or all session variables
 * <li><code>setSessionVariable</code>: set a session variable
 * <li><code>setWaitTimeout</code>: set the <code>wait_timeout</code> session variable
 * </ul>
 */
@ThirdParty("MySQL JDBC driver: com.mysql.jdbc")
public class MySQLHelper extends ConnectionHelper
{

  /**
   * Throws IllegalArgumentException during construction unless the connection unwraps to a MySQL
   * driver connection, so getConnection never yields null afterwards.
   */
  public MySQLHelper(final Connection con)
  {
    super(con);
    if(!isMySQL()) throw new IllegalArgumentException("not a MySQL connection: " + con);
  }

  @Override
  public boolean isMySQL()
  {
    // A null from Misc.unwrap means the wrapped connection neither is nor wraps a MySQL driver
    // connection.
    return Misc.unwrap(unwrap(), com.mysql.jdbc.Connection.class) != null;
  }

  @Override
  public com.mysql.jdbc.Connection getConnection()
  {
    return Misc.unwrap(unwrap(), com.mysql.jdbc.Connection.class);
  }

  /**
   * MySQL reads wait_timeout in seconds; the value applies to the current session only.
   */
  public void setWaitTimeout(final int timeout) throws SQLException
  {
    setSessionVariable("wait_timeout", String.valueOf(timeout));
  }

  @Todo("still problems w/ intrusiveness & transactions")
  @Override
  public void lockTable(final boolean exclusive, final String... tables) throws SQLException
  {
    // With no tables no statement is sent. Example: exclusive true with tables a and b builds
    // 'lock tables <a> write, <b> write', each name passed through escape; false gives read locks
    // instead. flag puts the comma before every name but the first.
    if(tables.length < 1) return;
    final StringBuilder sb = new StringBuilder("lock tables ");
    boolean flag = false;
    for(final String table : tables)
    {
      if(flag) sb.append(", ");
      sb.append(escape(table));
      sb.append(exclusive ? " write" : " read");
      flag = true;
    }
    executeUpdate(sb.toString());
  }

  /**
   * a fetch size of Integer.MIN_VALUE makes the MySQL driver stream results row by row
   */
  public void setStreamResults(boolean flag)
  {
    // Zero returns to the ordinary fetch-size hint, so results are no longer streamed.
    setFetchSize(flag ? Integer.MIN_VALUE : 0);
  }

  @Warning("be aware of SQL-Injection here as PreparedStatement parameters won't work")
  public synchronized void setSessionVariable(final String variable, final String value)
  throws SQLException
  {
    executeUpdate("set session " + variable + "=" + value);
  }

  /**
   * The name is bound into a LIKE pattern, so '%' and '_' act as wildcards; the value column
   * (column 2) of the first matching row is returned, or null if no row matches.
   */
  public String getSessionVariable(final String variable) throws SQLException
  {
    final PreparedStatement pst
      = getConnection().prepareStatement("show variables like ?");
    try
    {
      pst.setString(1, variable);
      final ResultSet rs = pst.executeQuery();
      if(!rs.next()) return null;
      return rs.getString(2);
    }
    finally
    {
      pst.close();
    }
  }

  public HashMap<String, String> getSessionVariables() throws SQLException
  {
    // Each row is name then value; a null cell stays a null key or value, and a repeated name
    // keeps the last row's value.
    final ResultSet rs = filterTable("show variables", null);
    final TableModelWrapper model = loadTable(rs, true);
    final HashMap<String, String> map = new HashMap<>();
    for(int r = 0; r < model.getRowCount(); r++)
    {
      final Object key = model.getValueAt(r, 0);
      final Object value = model.getValueAt(r, 1);
      map.put(key == null ? null : key.toString(), value == null ? null : value.toString());
    }
    return map;
  }
  
  /**
   * Two separate statements copy first the structure, then the rows; if the insert fails, the new
   * empty table remains.
   */
  public synchronized void copyTable(final String source, final String newTable) throws SQLException
  {
    final String t1 = escape(source);
    final String t2 = escape(newTable);
    
    executeUpdate("create table " + t2 + " like " + t1);
    executeUpdate("insert into " + t2 + " select * from " + t1);
  }

  /**
   * A plain table name becomes 'select * from <table>', while an argument isSelect accepts is used
   * as the query itself. MySQL writes INTO OUTFILE on the server's host, not the client's.
   */
  public synchronized void export(final String table, final File file) throws SQLException
  {
    StringBuilder query = new StringBuilder();
    if(!isSelect(table))
      query.append("select * from ").append(escape(table));
    else
      query.append(escape(table));
    query.append(" into outfile ?");
    final CallableStatement pst = getConnection().prepareCall(query.toString());
    try
    {
      pst.setString(1, file.getAbsolutePath());
      pst.executeQuery();
    }
    finally
    {
      pst.close();
    }
  }
  
  /**
   * Takes the second column of SHOW CREATE VIEW and cuts off everything through 'VIEW <name> AS ',
   * leaving the select; without that text the full statement is returned, and no row gives null.
   */
  public String getSqlForView(final String viewName) throws SQLException
  {
    final String view = escape(viewName);
    final ResultSet rs = filterTable("show create view " + view, null);
    try
    {
      if(!rs.next()) return null;
      final String sql = rs.getString(2);
      final String prefix = "VIEW " + view + " AS ";
      final int i = sql.indexOf(prefix);
      return i < 0 ? sql : sql.substring(i + prefix.length());
    }
    finally 
    { 
      // Closing the producing statement also closes the result set; only when there is none is the
      // set closed directly.
      if(rs.getStatement() != null) rs.getStatement().close();
      else rs.close();
    }
  }

  /**
   * The threshold is stored as a decimal string, e.g. 500 becomes "500".
   */
  public static Connector configureSlowQueries(final Connector c, final long millis)
  {
    c.getConnectionProperties().put("logSlowQueries", "true");
    c.getConnectionProperties().put("explainSlowQueries", "true");
    c.getConnectionProperties().put("slowQueryThresholdMillis", String.valueOf(millis));
    return c;
  }

  /**
   * The connection itself must be a MySQLConnection, since it is cast without unwrapping; a
   * SQLException is rethrown unchecked.
   */
  public static ProfilerEventHandler getProfileEventHandler(final Connection con)
  {
    try
    {
      return ProfilerEventHandlerFactory.getInstance((MySQLConnection)con);
    }
    catch(SQLException ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Profiling is always switched on; a null class leaves any handler already named in the
   * properties.
   */
  public static Connector configureProfiler(final Connector c,
                                            final Class<? extends ProfilerEventHandler> loggerClass)
  {
    c.getConnectionProperties().put("profileSQL", "true");
    if(loggerClass != null)
      c.getConnectionProperties().put("profilerEventHandler", loggerClass.getName());
    return c;
  }

  /**
   * Also switches on profileSQL; a null class leaves any logger already named in the properties.
   */
  public static Connector configureLogger(final Connector c,
                                          final Class<? extends Log> logClass)
  {
    c.getConnectionProperties().put("profileSQL", "true");
    if(logClass != null)
      c.getConnectionProperties().put("logger", logClass.getName());
    return c;
  }

  /**
   * Returns the java.util.logging logger named MySQL with parent handlers off, so its records
   * reach only handlers the caller attaches to it.
   */
  public static Logger configureAndGetLogger(final Connector c)
  {
    c.getConnectionProperties().put("profileSQL", "true");
    configureLogger(c, Jdk14Logger.class);
    final Logger logger = Logger.getLogger("MySQL");
    logger.setUseParentHandlers(false);
    return logger;
  }
}

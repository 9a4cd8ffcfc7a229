/*
 * Presents one Connection whose calls all go to a replaceable target connection held in a single
 * field. refreshConnection swaps that target, and first applies the auto-commit mode last set
 * through setAutoCommit to the new connection. No other setting is carried over. setAutoCommit and
 * refreshConnection are synchronized with each other, while the forwarding methods read the field
 * without locking. Statements, savepoints and other objects handed out stay bound to the
 * connection that created them, so after a swap they keep using the old one.
 */
package com.lanrerel.sql;

import com.lanrerel.util.Wrapped;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A Connection that hands every call on to a connection which can be swapped
 * ({@link #refreshConnection(Connection)}), so that users keep one Connection object while the
 * physical connection behind it changes. The auto-commit mode set through this wrapper is
 * carried over to each new connection.
 */
public class ConnectionWrapper implements Connection, Reconnectable, Wrapped<Connection>
{
	/**
	 * The current target of every forwarded call; only refreshConnection replaces it.
	 */
	private Connection con;
	/**
	 * Null until setAutoCommit is called through the wrapper, so a refresh then leaves the new
	 * connection's own default alone. Once set, it is the value applied on each refresh.
	 */
	private Boolean autoCommit;

	public ConnectionWrapper(Connection con)
	{
		// The auto-commit field stays null here, so the first connection keeps whatever mode it
		// already has.
		this.con = con;
	}

	/** replaces the connection calls are handed to; the old one is left as it is */
	@Override
	public synchronized void refreshConnection(Connection con) throws SQLException
	{
		// The mode is applied before the swap, so if the new connection rejects setAutoCommit, the
		// exception leaves the old target in place. Example: after setAutoCommit(false), a refresh
		// calls setAutoCommit(false) on the new connection before any forwarded call can reach it.
		if(autoCommit != null) con.setAutoCommit(autoCommit);
		this.con = con;
	}

	/**
	 * Gives the target that is current at this moment, so the result changes after
	 * refreshConnection; a caller that keeps it keeps the old connection.
	 */
	@Override
	public Connection unwrap()
	{
		return con;
	}

	/**
	 * Forwards first and records the mode only after that succeeds, so a mode the connection
	 * refused is never applied on a refresh. Being synchronized with refreshConnection, a mode set
	 * during a swap cannot fall between the refresh's replay and its assignment.
	 */
	@Override
	public synchronized void setAutoCommit(boolean autoCommit) throws SQLException
	{
		con.setAutoCommit(autoCommit);
		this.autoCommit = autoCommit;
	}

	@Override
	public Statement createStatement() throws SQLException
	{
		return con.createStatement();
	}

	@Override
	public PreparedStatement prepareStatement(String s) throws SQLException
	{
		return con.prepareStatement(s);
	}

	@Override
	public CallableStatement prepareCall(String s) throws SQLException
	{
		return con.prepareCall(s);
	}

	@Override
	public String nativeSQL(String s) throws SQLException
	{
		return con.nativeSQL(s);
	}

	/**
	 * Reads the live mode from the current connection rather than the recorded field, which is
	 * null before the first setAutoCommit.
	 */
	@Override
	public boolean getAutoCommit() throws SQLException
	{
		return con.getAutoCommit();
	}

	/**
	 * Acts only on the current target; work done on a connection before a swap can be committed or
	 * rolled back only on that connection.
	 */
	@Override
	public void commit() throws SQLException
	{
		con.commit();
	}

	@Override
	public void rollback() throws SQLException
	{
		con.rollback();
	}

	/**
	 * Closes only the current target. The wrapper keeps no closed state of its own, so after a
	 * later refreshConnection its calls go to the new connection again.
	 */
	@Override
	public void close() throws SQLException
	{
		con.close();
	}

	@Override
	public boolean isClosed() throws SQLException
	{
		return con.isClosed();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException
	{
		return con.getMetaData();
	}

	/**
	 * This setting is not recorded, so refreshConnection does not apply it to the new connection.
	 * The same holds for catalog, isolation, holdability, type map, schema, client info and
	 * network timeout.
	 */
	@Override
	public void setReadOnly(boolean flag) throws SQLException
	{
		con.setReadOnly(flag);
	}

	@Override
	public boolean isReadOnly() throws SQLException
	{
		return con.isReadOnly();
	}

	@Override
	public void setCatalog(String s) throws SQLException
	{
		con.setCatalog(s);
	}

	@Override
	public String getCatalog() throws SQLException
	{
		return con.getCatalog();
	}

	@Override
	public void setTransactionIsolation(int i) throws SQLException
	{
		con.setTransactionIsolation(i);
	}

	@Override
	public int getTransactionIsolation() throws SQLException
	{
		return con.getTransactionIsolation();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException
	{
		return con.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException
	{
		con.clearWarnings();
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return con.createStatement(resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return con.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return con.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException
	{
		return con.getTypeMap();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException
	{
		con.setTypeMap(map);
	}

	@Override
	public void setHoldability(int i) throws SQLException
	{
		con.setHoldability(i);
	}

	@Override
	public int getHoldability() throws SQLException
	{
		return con.getHoldability();
	}

	/**
	 * A savepoint belongs to the connection that created it; rollback(Savepoint) and
	 * releaseSavepoint pass it to whichever connection is current at that call.
	 */
	@Override
	public Savepoint setSavepoint() throws SQLException
	{
		return con.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String s) throws SQLException
	{
		return con.setSavepoint(s);
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException
	{
		con.rollback(savepoint);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		con.releaseSavepoint(savepoint);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return con.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return con.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return con.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
	{
		return con.prepareStatement(sql, autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
	{
		return con.prepareStatement(sql, columnIndexes);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
	{
		return con.prepareStatement(sql, columnNames);
	}

	@Override
	public Clob createClob() throws SQLException
	{
		return con.createClob();
	}

	@Override
	public Blob createBlob() throws SQLException
	{
		return con.createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException
	{
		return con.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException
	{
		return con.createSQLXML();
	}

	@Override
	public boolean isValid(int i) throws SQLException
	{
		return con.isValid(i);
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{
		con.setClientInfo(name, value);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{
		con.setClientInfo(properties);
	}

	@Override
	public String getClientInfo(String s) throws SQLException
	{
		return con.getClientInfo(s);
	}

	@Override
	public Properties getClientInfo() throws SQLException
	{
		return con.getClientInfo();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		return con.createArrayOf(typeName, elements);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		return con.createStruct(typeName, attributes);
	}

	@Override
	public void setSchema(String s) throws SQLException
	{
		con.setSchema(s);
	}

	@Override
	public String getSchema() throws SQLException
	{
		return con.getSchema();
	}

	@Override
	public void abort(Executor executor) throws SQLException
	{
		con.abort(executor);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		con.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public int getNetworkTimeout() throws SQLException
	{
		return con.getNetworkTimeout();
	}

	/**
	 * Checks the current target's own class first, then asks the target to unwrap further.
	 * Example: unwrap(Connection.class) returns the target itself, not this wrapper. For a type
	 * the target neither is nor wraps, JDBC's unwrap contract has the target throw an
	 * SQLException.
	 */
	@Override
	public <T> T unwrap(Class<T> type) throws SQLException
	{
		return type.isInstance(con) ? type.cast(con) : con.unwrap(type);
	}

	/**
	 * Uses the same order of checks as unwrap(Class): first the target's class, then the target's
	 * own isWrapperFor.
	 */
	@Override
	public boolean isWrapperFor(Class<?> type) throws SQLException
	{
		return type.isInstance(con) || con.isWrapperFor(type);
	}
}

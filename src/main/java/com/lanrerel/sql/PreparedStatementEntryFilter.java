/*
 * Pairs a prepared JDBC statement with an optional in-memory Filter. The query narrows rows in the
 * database, and accept applies the inner filter to each resulting entry. The statement is either
 * built from SQL text plus positional parameters or supplied ready-made. Only the first form keeps
 * the SQL and parameters that reInitialize needs to prepare it again. close releases the statement
 * and reports failures as IOException.
 */
package com.lanrerel.sql;

import com.lanrerel.util.CascadingFilter;
import com.lanrerel.util.Filter;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class PreparedStatementEntryFilter<T> implements CascadingFilter<T>, Closeable {
	
	protected Connection con;
	protected PreparedStatement pst;
	protected Filter<? super T> internalFilter;
	protected String sql;
	protected Object[] parameters;
	
	/**
	 * Leaves every field null for subclasses, which must set them themselves; close dereferences
	 * pst without a check.
	 */
	protected PreparedStatementEntryFilter() {
	}
	
	public PreparedStatementEntryFilter(Connection con, String sql) throws SQLException {
		this(con, sql, null);
	}
	
	public PreparedStatementEntryFilter(Connection con, String sql, Filter<? super T> internalFilter,
										Object ... parameters) throws SQLException {
		// Delegating first runs the null check and connection lookup before any parameter is
		// bound. Parameters are bound at JDBC indexes starting at 1, and an empty parameter array
		// binds nothing.
		this(con.prepareStatement(sql), internalFilter);
		
		// insert the parameters
		this.sql = sql;
		this.parameters = parameters;
		for (int i = 0; i < parameters.length; i++)
			pst.setObject(i+1, parameters[i]);
	}
	
	public PreparedStatementEntryFilter(PreparedStatement pst, Filter<? super T> internalFilter) throws SQLException {
		if (pst == null)
			throw new NullPointerException();
		
		this.pst = pst;
		this.internalFilter = internalFilter;
		// The connection comes from the statement. sql and parameters stay null here, so
		// reInitialize throws IllegalStateException for filters built this way.
		this.con = pst.getConnection();
	}
	
	public synchronized void reInitialize() throws IllegalStateException, SQLException {
		if (sql == null || parameters == null)
			throw new IllegalStateException("query and parameters have not been initialized");
		
		// Close errors on the old statement are ignored so that a fresh one can still be prepared
		// and rebound with the same parameters.
		try { if (pst != null) pst.close(); } catch (SQLException ignore) {}
		this.pst = con.prepareStatement(sql);
		for (int i = 0; i < parameters.length; i++)
			pst.setObject(i+1, parameters[i]);
	}
	
	public PreparedStatement getPreparedStatement() { return pst; }
	
	public String getSQLString() { return sql; }
	
	public synchronized Object[] getParameters() {
		if (parameters == null)
			return null;
		// Returns a copy, so callers cannot alter the parameters that reInitialize binds.
		return parameters.clone();
	}

	public Filter<? super T> getInnerFilter() { return internalFilter; }
	
	public void setInnerFilter(Filter<? super T> filter) { internalFilter = filter; }
	
	public boolean accept(T entry) {
		if (internalFilter == null)
			return true;
		return internalFilter.accept(entry);
	}

	public void close() throws IOException {
		try {
			pst.close();
		} catch (SQLException  ex) {
			IOException ioex = new IOException(ex.getMessage());
			ioex.initCause(ex);
			throw ioex;
		}
	}
}

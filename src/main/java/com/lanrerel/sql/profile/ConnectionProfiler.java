/*
 * Wraps a JDBC Connection so that its createStatement, prepareStatement and prepareCall overrides
 * return a StatementWrapper, PreparedStatementWrapper or CallableStatementWrapper around the
 * statement the superclass creates. It also keeps a list of ProfileListener objects and relays
 * preCall, postCall and error events to them through package-private methods. Each relay iterates
 * over a copy of the list and logs any exception a listener throws instead of letting it escape.
 * Adding, removing and copying listeners are synchronized on the profiler itself.
 */
package com.lanrerel.sql.profile;

import com.lanrerel.Todo;
import com.lanrerel.sql.ConnectionWrapper;
import com.lanrerel.util.logging.Logger;
import com.lanrerel.util.logging.LoggerProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

@Todo("not done yet")
class ConnectionProfiler extends ConnectionWrapper implements LoggerProvider {

	/**
	 * One Logger per profiler, handed out by getLogger and used for listener failures.
	 */
	private final Logger logger = new Logger();
	/**
	 * Changed only inside synchronized methods. The relay methods loop over the array copy from
	 * getProfileListeners, so a listener that adds or removes listeners during a callback does not
	 * disturb the running loop.
	 */
	private final ArrayList<ProfileListener> listeners = new ArrayList<>();

	public ConnectionProfiler(Connection con) {
		super(con);
	}

	void preCall(Statement source, SQLCall.Type type, String sql, Object... params) {
		// Avoids building the array copy when nobody listens.
		if (listeners.isEmpty()) {
			return;
		}
		for (ProfileListener l : getProfileListeners()) {
			try {
				l.preCall(source, type, sql, params);
			} catch (Exception ex) {
				ex.printStackTrace();;
				getLogger().log(l, ex);
			}
		}
	}

	void postCall(Statement source, SQLCall.Type type, long timeTaken, String sql, Object... params) {
		if (listeners.isEmpty()) {
			return;
		}
		for (ProfileListener l : getProfileListeners()) {
			try {
				l.postCall(source, type, timeTaken, sql, params);
			} catch (Exception ex) {
				ex.printStackTrace();;
				getLogger().log(l, ex);
			}
		}
	}

	void error(Statement source, SQLCall.Type type, SQLException ex) {
		if (listeners.isEmpty()) {
			return;
		}
		for (ProfileListener l : getProfileListeners()) {
			try {
				l.error(source, type, ex);
			} catch (Exception exx) {
				exx.printStackTrace();;
				getLogger().log(l, exx);
			}
		}
	}

	/**
	 * Builds a new array sized to the current list on every call, so callers can iterate it while
	 * other threads change the list.
	 */
	public final synchronized ProfileListener[] getProfileListeners() {
		return this.listeners.toArray(new ProfileListener[this.listeners.size()]);
	}

	/**
	 * No duplicate check: a listener added twice gets each event twice, and one remove drops only
	 * its first occurrence.
	 */
	public final synchronized boolean addProfileListener(ProfileListener listener) {
		return this.listeners.add(listener);
	}

	public final synchronized boolean removeProfileListener(ProfileListener listener) {
		return this.listeners.remove(listener);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		this.listeners.clear();
	}

	@Override
	public final Logger getLogger() {
		return logger;
	}

	/**
	 * Covariant return types let callers holding a ConnectionProfiler get the wrapper type without
	 * a cast; an SQLException from the wrapped connection propagates before any wrapper is built.
	 */
	@Override
	public StatementWrapper createStatement() throws SQLException {
		return new StatementWrapper(super.createStatement());
	}

	@Override
	public PreparedStatementWrapper prepareStatement(String sql) throws SQLException {
		return new PreparedStatementWrapper(super.prepareStatement(sql));
	}

	@Override
	public CallableStatementWrapper prepareCall(String sql) throws SQLException {
		return new CallableStatementWrapper(super.prepareCall(sql));
	}

	@Override
	public StatementWrapper createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException {
		return new StatementWrapper(super.createStatement(resultSetType, resultSetConcurrency));
	}

	@Override
	public PreparedStatementWrapper prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		return new PreparedStatementWrapper(super.prepareStatement(sql, resultSetType, resultSetConcurrency));
	}

	@Override
	public CallableStatementWrapper prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		return new CallableStatementWrapper(super.prepareCall(sql, resultSetType, resultSetConcurrency));
	}

	@Override
	public StatementWrapper createStatement(int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return new StatementWrapper(super.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	@Override
	public PreparedStatementWrapper prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return new PreparedStatementWrapper(super.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	@Override
	public CallableStatementWrapper prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return new CallableStatementWrapper(super.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	@Override
	public PreparedStatementWrapper prepareStatement(String sql, int autoGeneratedKeys)
			throws SQLException {
		return new PreparedStatementWrapper(super.prepareStatement(sql, autoGeneratedKeys));
	}

	@Override
	public PreparedStatementWrapper prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
		return new PreparedStatementWrapper(super.prepareStatement(sql, columnIndexes));
	}

	@Override
	public PreparedStatementWrapper prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		return new PreparedStatementWrapper(super.prepareStatement(sql, columnNames));
	}

}

/*
 * Callback contract for profiling events, which ConnectionProfiler relays before a call, after it
 * with its time, and on an SQLException.
 */
package com.lanrerel.sql.profile;

import java.sql.SQLException;
import java.sql.Statement;

interface ProfileListener {
	void preCall(Statement source, SQLCall.Type type, String sql, Object... params);

	void postCall(Statement source, SQLCall.Type type, long timeTaken, String sql, Object... params);

	void error(Statement source, SQLCall.Type type, SQLException ex);
	
	/**
	 * Empty implementations, so a subclass overrides only the callbacks it needs.
	 */
	static class Adapter implements ProfileListener {

		@Override
		public void preCall(Statement source, SQLCall.Type type, String sql, Object... params) {
		}

		@Override
		public void postCall(Statement source, SQLCall.Type type, long timeTaken, String sql, Object... params) {
		}

		@Override
		public void error(Statement source, SQLCall.Type type, SQLException ex) {
		}
	}
}

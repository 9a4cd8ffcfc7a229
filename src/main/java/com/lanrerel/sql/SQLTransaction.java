/*
 * Runs a database transaction on the JDBC Connection held by a Database. The constructor refuses
 * connections that report TRANSACTION_NONE or have auto-commit on. doBegin, doCommit and doAbort
 * take one of two paths chosen by useLocalTransaction. One path sends dialect statements through a
 * ConnectionHelper, and only for MySQL or SQL Server. The other calls commit or rollback on the
 * Connection and then clears read-only mode if the transaction was read-only. The three methods
 * are synchronized on the instance, so a commit and an abort can't run on it at the same time.
 */
package com.lanrerel.sql;

import com.lanrerel.Todo;
import com.lanrerel.db.AbstractDBTransaction;
import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.TransactionException;

import java.sql.Connection;
import java.sql.SQLException;

@Todo("use savepoints to simulate nested transactions")
public class SQLTransaction extends AbstractDBTransaction {

	private final ConnectionHelper helper;

	private boolean useLocalTransaction = false;

	@SuppressWarnings("resource")
	public SQLTransaction(Database<Connection> database) throws SQLException {
		super(database);
		helper = new ConnectionHelper(database.getDatabaseService());

		// Only TRANSACTION_NONE is rejected; every other isolation level is accepted unchanged.
		switch (getDatabase().getDatabaseService().getTransactionIsolation()) {
		case Connection.TRANSACTION_NONE:
			throw new SQLException(
					"no transactions supported on the given Connection");

		}

		// Auto-commit has to be off, because with it on each statement commits by itself and the
		// later commit or rollback on the connection would have nothing to act on.
		if (getDatabase().getDatabaseService().getAutoCommit())
			throw new SQLException(
					"auto-commit wrongfully enabled on the given Connection");
	}

	@SuppressWarnings("unchecked")
	@Override
	public Database<Connection> getDatabase() {
		return (Database<Connection>) super.getDatabase();
	}

	@Override
	protected synchronized void doBegin() throws TransactionException {

		// Read-only is set on the connection before any work starts; the non-local path turns it
		// off again after commit or rollback.
		if (isReadOnly())
			try {
				getDatabase().getDatabaseService().setReadOnly(true);
			} catch (SQLException ex) {
				throw new TransactionException(ex);
			}

		// The statement is chosen by dialect; for a database that is neither MySQL nor SQL Server
		// nothing is sent.
		if (useLocalTransaction)
			try {
				if (helper.isMySQL())
					helper.executeUpdate("start transaction");
				else if (helper.isSQLServer())
					helper.executeUpdate("begin transaction");
			} catch (SQLException ex) {
				throw new TransactionException(ex);
			}
	}

	@Override
	protected synchronized void doCommit() throws DatabaseException {
		try {
			if (useLocalTransaction) {
				if (helper.isMySQL())
					helper.executeUpdate("commit");
				else if (helper.isSQLServer())
					helper.executeUpdate("commit transaction");
			} else {
				// Commit comes first, because JDBC doesn't allow setReadOnly during a transaction.
				getDatabase().getDatabaseService().commit();
				if (isReadOnly())
					getDatabase().getDatabaseService().setReadOnly(false);
			}
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}

	@Override
	protected synchronized void doAbort() throws DatabaseException {
		try {
			if (useLocalTransaction) {
				if (helper.isMySQL())
					helper.executeUpdate("rollback");
				else if (helper.isSQLServer())
					helper.executeUpdate("rollback transaction");
			} else {
				getDatabase().getDatabaseService().rollback();
				if (isReadOnly())
					getDatabase().getDatabaseService().setReadOnly(false);
			}
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}

}

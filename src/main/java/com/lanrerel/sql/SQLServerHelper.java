package com.lanrerel.sql;

import com.lanrerel.math.MyMath;

import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class for SQL Server specific SQL routines.
 */
public class SQLServerHelper extends ConnectionHelper {

	private Boolean is2000;

	/**
	 * Only connections that isSQLServer() accepts get through, so every method here can use SQL
	 * Server syntax such as "top 1", lock hints and sp_help without checking again.
	 */
	public SQLServerHelper(Connection con) {
		super(con);
		if (!isSQLServer())
			throw new IllegalArgumentException(
					"not an SQL-Server connection: " + con);
	}

	/**
	 * Returns true for SQL-Server 2000, false for any other.
	 * 
	 * @return true for SQL-Server 2000.
	 */
	public synchronized boolean is2000() throws SQLException {
		// The version is read from the metadata on the first call only and then cached;
		// synchronized keeps two threads from both querying and writing the field.
		if (is2000 == null)
			is2000 = getConnection().getMetaData().getDatabaseMajorVersion() == 8;

		return is2000;
	}

	@Override
	public void lockTable(boolean exclusive, String... tables)
			throws SQLException {

		// Each table is locked by its own statement, in the order given, and an empty array locks
		// nothing. With exclusive, the XLOCK, TABLOCKX hints ask for an exclusive lock on the
		// whole table, which SQL Server holds until the surrounding transaction ends.
		for (String table : tables) {
			StringBuilder sql = new StringBuilder("select top 1 * from ");
			sql.append(escape(table));
			if (exclusive)
				sql.append(" with (XLOCK, TABLOCKX)");

			Statement stmt = getConnection().createStatement();
			try {
				stmt.execute(sql.toString());
			} finally {
				stmt.close();
			}
		}
	}

	/**
	 * Without a name, SQL Server generates the constraint name itself.
	 */
	public void addColumnDefault(String table, String column, String value)
			throws SQLException {
		addColumnDefault(table, column, null, value);
	}

	/**
	 * Adds a default constraint to the given table.
	 * 
	 * @param table
	 *            the table to add the constraint to.
	 * @param column
	 *            the column that gets the constraint.
	 * @param constraintName
	 *            the name of the constraint.
	 * @param value
	 *            the default value.
	 * @throws SQLException
	 *             if a DB error occurs.
	 */
	public void addColumnDefault(String table, String column,
			String constraintName, String value) throws SQLException {

		StringBuilder sb = new StringBuilder("alter table "
				+ escape(table) + " add");

		// The constraint name and the value go into the SQL unescaped. The value must already be a
		// SQL Server literal or expression, e.g. 0 or 'abc' with its quotes.
		if (constraintName != null)
			sb.append(" constraint " + constraintName);

		sb.append(" default " + value + " for " + escape(column));

		executeUpdate(sb.toString());
	}

	/**
	 * Removes a constraint from the given table.
	 * 
	 * @param table
	 *            the table to remove the constraint from.
	 * @param constraintName
	 *            the name of the constraint.
	 * @throws SQLException
	 *             if a DB error occurs.
	 */
	public void removeConstraint(String table, String constraintName)
			throws SQLException {

	    executeUpdate("alter table " + escape(table) +
				   " drop constraint " + escape(constraintName));
	}

	/**
	 * Executes the stored procedure sp_help on the given table and returns the
	 * first ResultSet that has the expected column as defined by the method's
	 * arguments.
	 * 
	 * @param table
	 *            a table name.
	 * @param columnIndex
	 *            the index of the column to check in each ResultSet.
	 * @param columnName
	 *            the expected name of the column at the given index.
	 * @return the requested ResultSet or null if non was found.
	 * @throws SQLException
	 *             if a DB error occurs.
	 */
	public ResultSet getSpHelp(String table, int columnIndex, String columnName)
			throws SQLException {

		// sp_help returns several result sets for one table. This steps through them until the
		// column at columnIndex (1-based, as in JDBC) has the expected name. A match is returned
		// open, and the caller must close its Statement. When nothing matches, the statement is
		// closed here and null is returned.
		ResultSet rs = getResultSet("exec sp_help ?", escape(table));
		Statement stmt = rs.getStatement();

		while (!rs.getMetaData().getColumnName(columnIndex).equals(columnName)) {
			if (stmt.getMoreResults() == false) {
				stmt.close();
				return null;
			}
			rs = stmt.getResultSet();
		}

		return rs;
	}

	/**
	 * Lists the open connections using sp_who and returns all rows as a
	 * ResultSet.
	 * 
	 * @return a ResultSet instance.
	 * @throws SQLException
	 *             if a DB error occurs.
	 */
	public ResultSet listOpenConnections() throws SQLException {
		return getResultSet("exec sp_who");
	}

	public ResultSet getConstraints(String table) throws SQLException {
		// The constraints result set of sp_help is the one whose first column is named
		// constraint_type.
		return getSpHelp(table, 1, "constraint_type");
	}

	/**
	 * A null target copies within this connection. Returns the number of defaults copied, or 0
	 * when sp_help yields no constraints result set.
	 */
	public int copyColumnDefaults(String sourceTable, Connection target,
			String targetTable) throws SQLException {

		if (target == null)
			target = getConnection();

		SQLServerHelper helper = new SQLServerHelper(target);
		ResultSet rs = getConstraints(sourceTable);
		if (rs == null)
			return 0;

		Statement stmt = rs.getStatement();
		try {
			String prefix = "DEFAULT on column ";

			int count = 0;
			while (rs.next()) {
				String constraint_type = rs.getString("constraint_type");

				// Rows for other constraint types are skipped. For defaults, the column name
				// follows the prefix, e.g. "DEFAULT on column qty" gives "qty".
				if (!constraint_type.startsWith(prefix))
					continue;

				String column = constraint_type.substring(prefix.length(),
						constraint_type.length());

                String cname = rs.getString("constraint_name");
                String df = rs.getString("constraint_keys");

				// Only one outer pair of parentheses is stripped, e.g. "((0))" becomes "(0)".
				if (df.startsWith("("))
					df = df.substring(1);
				if (df.endsWith(")"))
					df = df.substring(0, df.length() - 1);

				helper.addColumnDefault(targetTable, column,
						target == getConnection() ? null : cname, df);
				count++;
			}
			return count;
		} finally {
			stmt.close();
		}
	}

	/**
	 * The names are all collected and their statement closed before any constraint is dropped.
	 * Returns how many were dropped.
	 */
	public int removeDefaults(String table) throws SQLException {
		int count = 0;
		for (String name : getColumnDefaultConstraintNames(table)) {
			removeConstraint(table, name);
			count++;
		}
		return count;
	}

	public Set<String> getColumnDefaultConstraintNames(String table)
			throws SQLException {

		HashSet<String> set = new HashSet<String>();
		ResultSet rs = getConstraints(table);
		if (rs == null)
			return set;

		Statement stmt = rs.getStatement();
		try {
			String prefix = "DEFAULT on column ";

            while (rs.next()) {
                String constraint_type = rs.getString("constraint_type");

                if (!constraint_type.startsWith(prefix))
                    continue;

                set.add(rs.getString("constraint_name"));
            }
			return set;
		} finally {
			stmt.close();
		}
	}

	/**
	 * Maps each column name to its default expression as a String, with one outer pair of
	 * parentheses removed.
	 */
	public Map<String, Object> getColumnDefaults(String table)
			throws SQLException {

		HashMap<String, Object> map = new HashMap<String, Object>();
		ResultSet rs = getConstraints(table);
		if (rs == null)
			return map;

		Statement stmt = rs.getStatement();
		try {
			String prefix = "DEFAULT on column ";

            while (rs.next()) {
                String constraint_type = rs.getString("constraint_type");

                if (!constraint_type.startsWith(prefix))
                    continue;

                String column = constraint_type.substring(prefix.length(),
                        constraint_type.length());

                String value = rs.getString("constraint_keys");

                if (value.startsWith("("))
                    value = value.substring(1);
                if (value.endsWith(")"))
                    value = value.substring(0, value.length() - 1);

                map.put(column, value);
            }
			return map;
		} finally {
			stmt.close();
		}
	}

	/**
	 * Returns false when the table has no primary key constraint.
	 */
	public boolean dropPrimaryKey(String table) throws SQLException {

        String spkName = getPrimaryKeyConstraintName(table);

		if (spkName == null)
			return false;

		removeConstraint(table, spkName);
		return true;
	}

	/**
	 * Returns the name of the first constraint whose type starts with "PRIMARY KEY", or null when
	 * there is none.
	 */
	public String getPrimaryKeyConstraintName(String table) throws SQLException {
		ResultSet rs = getConstraints(table);
		if (rs == null)
			return null;

		Statement stmt = rs.getStatement();
		try {
			String spkName = null;
			while (rs.next()) {
				String constraint_type = rs.getString("constraint_type");

				if (!constraint_type.startsWith("PRIMARY KEY"))
					continue;

				spkName = rs.getString("constraint_name");
				break;
			}
			return spkName;
		} finally {
			stmt.close();
		}
	}

	/**
	 * Returns an empty list when sp_help gives no result set headed by index_name.
	 */
	public List<String> getIndexNames(String table) throws SQLException {
		ResultSet rs = getSpHelp(table, 1, "index_name");
		if (rs == null)
			return Collections.emptyList();

		Statement stmt = rs.getStatement();
		try {
			ArrayList<String> list = new ArrayList<String>();
			while (rs.next()) {
				list.add(rs.getString("index_name"));
			}
			return list;
		} finally {
			stmt.close();
		}
	}

    public void changeOwner(String table, String oldSchema, String newSchema)
            throws SQLException, IllegalArgumentException {

        ConnectionHelper helper = new ConnectionHelper(getConnection());

        helper.executeUpdate("sp_changeobjectowner '" + oldSchema.replace("'", "''")
                + "." + table.replace("'", "''") + "', '" + newSchema.replace("'", "''") + "'");
    }

    public Object adjustForColumn(Object value, String column, MappingInfo mi)
            throws SQLException, IllegalArgumentException {

        return adjustForColumn(value, mi.getSQLTypeforColumn(column),
                mi.getColumnSize(column));
    }

    /**
     * Only Number values are handled; any other value throws UnsupportedOperationException.
     */
    public Object adjustForColumn(Object value, int sqltype, int precision)
            throws SQLException, IllegalArgumentException {

        if (value instanceof Number)
            return adjustForColumn((Number)value, sqltype, precision);

        throw new UnsupportedOperationException();
    }

    /**
     * Adjusts the precision of a number for the given column type.
     *
     * @param number a number to adjust the precision of.
     * @param sqltype the SQL type as defined by Types.
     * @param precision the precision of the respective column.
     * @return the adjusted number.
     * @throws SQLException if a DB error occurs.
     * @throws IllegalArgumentException if an illegal argument is specified.
     */
    public Number adjustForColumn(Number number, int sqltype, int precision)
            throws SQLException, IllegalArgumentException {

        // DECIMAL and DOUBLE round to precision significant digits, half up, e.g. 123.456 with
        // precision 4 gives 123.5. A precision of 0 means unlimited in MathContext. Every other
        // type throws.
        switch(sqltype) {
            case Types.DECIMAL:
            case Types.DOUBLE:
                return MyMath.valueOf(number).round(new MathContext(precision,
                        RoundingMode.HALF_UP));
        }

        throw new UnsupportedOperationException();
    }

	/**
	 * Each call sets the driver logger to FINE, and that level stays in effect JVM-wide. Output
	 * still needs a handler that accepts FINE.
	 */
	public static Logger getJDBCLogger() {
		Logger logger = Logger.getLogger("com.microsoft.sqlserver.jdbc");
		logger.setLevel(Level.FINE);
		return logger;
	}
}

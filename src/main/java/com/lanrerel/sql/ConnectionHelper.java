package com.lanrerel.sql;

import com.lanrerel.util.Range;
import com.lanrerel.util.Wrapped;
import com.lanrerel.util.revision.StatusString;
import com.lanrerel.util.table.TableModelWrapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.table.DefaultTableModel;

/**
 * Runs the everyday SQL work on one JDBC connection: selecting rows by a map of conditions,
 * inserting, updating and deleting rows, counting, aggregating and reading table metadata.
 * <p>
 * A "table" argument may also be a select statement; it is then read as a derived table.
 * Condition maps take column names as keys; the values render as follows:
 * <ul>
 * <li>null or {@link SQLConstraint#IS_NULL}: <code>col is null</code>, {@link SQLConstraint#NOT_NULL}: <code>col is not null</code>
 * <li>{@link NotCondition}: the negated condition of its value (<code>not in</code> for a sub-select)
 * <li>{@link SubSelectCondition}: <code>col in (select ...)</code> and the other operators
 * <li>{@link SQLQueryClause}: the clause itself, its parameters appended
 * <li>{@link LikeCondition}: <code>col like ?</code>
 * <li>{@link Range}: <code>col between ? and ?</code> (or one-sided / exclusive comparisons)
 * <li>Object[]: <code>col in (?, ...)</code>
 * <li>anything else, Boolean included: <code>col=?</code>
 * </ul>
 * All values go to the database as parameters of prepared statements.
 */
public class ConnectionHelper implements Wrapped<Connection>
{
	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");
	private static final String ALIAS = " as chtq1";

	private final Connection con;
	private int fetchSize = 0;
	private String productName;

	public ConnectionHelper(Connection con)
	{
		this.con = con;
	}

	public Connection getConnection()
	{
		return con;
	}

	@Override
	public Connection unwrap()
	{
		return con;
	}

	/** true for MySQL and MariaDB connections */
	public boolean isMySQL()
	{
		String name = getProductName();
		return name.contains("mysql") || name.contains("mariadb");
	}

	public boolean isSQLServer()
	{
		return getProductName().contains("sql server");
	}

	private String getProductName()
	{
		// read once: a wrapped connection may be swapped or closed between transactions
		if(productName != null) return productName;
		try
		{
			productName = getConnection().getMetaData().getDatabaseProductName().toLowerCase();
			return productName;
		}
		catch(SQLException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/** the fetch size set on every statement this helper creates; 0 leaves the driver's default */
	public int getFetchSize()
	{
		return fetchSize;
	}

	public void setFetchSize(int fetchSize)
	{
		this.fetchSize = fetchSize;
	}

	/**
	 * Locks the tables for the running transaction. This generic version reads the tables'
	 * rows "for update" when exclusive; MySQLHelper and SQLServerHelper use their own statements.
	 */
	public void lockTable(boolean exclusive, String... tables) throws SQLException
	{
		if(!exclusive) return;
		for(String table : tables)
		{
			ResultSet rs = getResultSet("select 1 from " + escape(table) + " for update");
			try
			{
				while(rs.next())
				{
					// reading the rows takes the locks
				}
			}
			finally
			{
				rs.getStatement().close();
			}
		}
	}

	/**
	 * Quotes a plain (optionally dotted) identifier the way the database expects it; anything
	 * else, a select statement for example, is returned unchanged.
	 */
	public String escape(String name)
	{
		if(name == null || !IDENTIFIER.matcher(name).matches()) return name;
		String open, close;
		if(isMySQL())
		{
			open = "`";
			close = "`";
		}
		else if(isSQLServer())
		{
			open = "[";
			close = "]";
		}
		else return name;
		StringBuilder sb = new StringBuilder();
		for(String part : name.split("\\."))
		{
			if(sb.length() > 0) sb.append('.');
			sb.append(open).append(part).append(close);
		}
		return sb.toString();
	}

	/** true if the string is a statement returning rows rather than a table name */
	public boolean isSelect(String table)
	{
		String s = table.trim().toLowerCase();
		return s.startsWith("(") || s.matches("(?s)(select|show|with|describe)\\s.*");
	}

	/** the from part for a table or a select statement */
	protected String fromPart(String table)
	{
		String s = table.trim();
		if(s.startsWith("(")) return s.endsWith(")") ? s + ALIAS : s;
		if(isSelect(s)) return "(" + s + ")" + ALIAS;
		return escape(s);
	}

	private StringBuilder select(String what, String table)
	{
		return new StringBuilder("select " + what + " from " + fromPart(table));
	}

	private static boolean isEmpty(Map<String, Object> map)
	{
		return map == null || map.isEmpty();
	}

	// ---------------------------------------------------------------- statements

	protected PreparedStatement prepare(String sql, int type, int concurrency, Object... params)
	throws SQLException
	{
		PreparedStatement pst = getConnection().prepareStatement(sql, type, concurrency);
		try
		{
			if(fetchSize != 0) pst.setFetchSize(fetchSize);
			if(params != null)
				for(int i = 0; i < params.length; i++)
					setParameter(pst, i + 1, params[i]);
		}
		catch(SQLException ex)
		{
			pst.close();
			throw ex;
		}
		return pst;
	}

	protected void setParameter(PreparedStatement pst, int index, Object value) throws SQLException
	{
		value = javaToSql(value, Types.OTHER, 0);
		if(value == null) pst.setObject(index, null);
		else if(value instanceof InputStream) pst.setBinaryStream(index, (InputStream)value);
		else if(value instanceof Reader) pst.setCharacterStream(index, (Reader)value);
		else if(value instanceof CharSequence) pst.setString(index, value.toString());
		else if(value instanceof Boolean) pst.setBoolean(index, (Boolean)value);
		else pst.setObject(index, value);
	}

	/**
	 * Runs the query with the given parameters; the caller closes the statement
	 * (<code>rs.getStatement().close()</code>).
	 */
	public ResultSet getResultSet(String sql, Object... params) throws SQLException
	{
		return executeQuery(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, params);
	}

	private ResultSet executeQuery(String sql, int type, int concurrency, Object... params) throws SQLException
	{
		PreparedStatement pst = prepare(sql, type, concurrency, params);
		try
		{
			return pst.executeQuery();
		}
		catch(SQLException ex)
		{
			pst.close();
			throw ex;
		}
	}

	/** runs an insert, update, delete or DDL statement and returns the update count */
	public int executeUpdate(String sql, Object... params) throws SQLException
	{
		PreparedStatement pst = getConnection().prepareStatement(sql);
		try
		{
			for(int i = 0; i < params.length; i++)
				setParameter(pst, i + 1, params[i]);
			return pst.executeUpdate();
		}
		finally
		{
			pst.close();
		}
	}

	private Object queryValue(String sql, Object... params) throws SQLException
	{
		ResultSet rs = getResultSet(sql, params);
		try
		{
			return rs.next() ? rs.getObject(1) : null;
		}
		finally
		{
			rs.getStatement().close();
		}
	}

	// ---------------------------------------------------------------- where clauses

	public void addWhereClause(StringBuilder sb, ArrayList<Object> params, Map<String, Object> map)
	{
		addWhereClause(sb, params, map, true);
	}

	/**
	 * Appends the conditions of the map (without the word "where"), joined by "and" or "or"
	 * (then in parentheses, so that the clause can be combined with others), and adds their
	 * parameters.
	 */
	public void addWhereClause(StringBuilder sb, ArrayList<Object> params, Map<String, Object> map,
	                           boolean combineWithAnd)
	{
		boolean first = true;
		if(!combineWithAnd) sb.append("(");
		for(Map.Entry<String, Object> me : map.entrySet())
		{
			if(!first) sb.append(combineWithAnd ? " and " : " or ");
			first = false;
			addCondition(sb, params, me.getKey(), me.getValue());
		}
		if(!combineWithAnd) sb.append(")");
	}

	protected void addCondition(StringBuilder sb, ArrayList<Object> params, String column, Object value)
	{
		String col = escape(column);
		if(value == null || value == SQLConstraint.IS_NULL)
		{
			sb.append(col).append(" is null");
		}
		else if(value == SQLConstraint.NOT_NULL)
		{
			sb.append(col).append(" is not null");
		}
		else if(value instanceof NotCondition)
		{
			Object inner = ((NotCondition)value).getValue();
			if(inner == null || inner == SQLConstraint.IS_NULL)
				sb.append(col).append(" is not null");
			else if(inner == SQLConstraint.NOT_NULL)
				sb.append(col).append(" is null");
			else if(inner instanceof SubSelectCondition
			        && ((SubSelectCondition)inner).getOperator() == SubSelectCondition.Operator.IN)
				addSubSelect(sb, params, col, "not in", (SubSelectCondition)inner);
			else
			{
				sb.append("not (");
				addCondition(sb, params, column, inner);
				sb.append(")");
			}
		}
		else if(value instanceof SubSelectCondition)
		{
			SubSelectCondition ssc = (SubSelectCondition)value;
			String op;
			switch(ssc.getOperator())
			{
				case IS: op = "="; break;
				case LIKE: op = "like"; break;
				case IN: op = "in"; break;
				case GREATER_THAN: op = ">"; break;
				case SMALLER_THAN: op = "<"; break;
				case GREATER_OR_EQUALS_THAN: op = ">="; break;
				case SMALLER_OR_EQUALS_THAN: op = "<="; break;
				default: throw new AssertionError(ssc.getOperator());
			}
			addSubSelect(sb, params, col, op, ssc);
		}
		else if(value instanceof SQLQueryClause)
		{
			SQLQueryClause qc = (SQLQueryClause)value;
			sb.append("(").append(qc.getQueryClause()).append(")");
			params.addAll(Arrays.asList(qc.getParameters()));
		}
		else if(value instanceof LikeCondition)
		{
			sb.append(col).append(" like ?");
			params.add(((LikeCondition)value).getValue());
		}
		else if(value instanceof Range)
		{
			Range<?> range = (Range<?>)value;
			Object low = range.getLowerBound(), high = range.getUpperBound();
			if(low != null && high != null && range.isInclusive())
			{
				sb.append(col).append(" between ? and ?");
				params.add(low);
				params.add(high);
			}
			else if(low == null && high == null)
			{
				sb.append("1=1");
			}
			else
			{
				String inc = range.isInclusive() ? "=" : "";
				if(low != null)
				{
					sb.append(col).append(">").append(inc).append("?");
					params.add(low);
				}
				if(low != null && high != null) sb.append(" and ");
				if(high != null)
				{
					sb.append(col).append("<").append(inc).append("?");
					params.add(high);
				}
			}
		}
		else if(value instanceof Object[])
		{
			Object[] values = (Object[])value;
			if(values.length == 0)
			{
				sb.append("1=0");
				return;
			}
			sb.append(col).append(" in (");
			for(int i = 0; i < values.length; i++)
			{
				sb.append(i == 0 ? "?" : ", ?");
				params.add(values[i]);
			}
			sb.append(")");
		}
		else
		{
			sb.append(col).append("=?");
			params.add(value);
		}
	}

	private static void addSubSelect(StringBuilder sb, ArrayList<Object> params, String col, String op,
	                                 SubSelectCondition ssc)
	{
		sb.append(col).append(" ").append(op).append(" (").append(ssc.getSubQueryString()).append(")");
		params.addAll(Arrays.asList(ssc.getParameters()));
	}

	/**
	 * Appends a full text condition: every pattern token has to occur (as <code>like %token%</code>,
	 * unless it carries its own % at either end) in one of the given columns, or when none are
	 * given in one of the character columns of the type map.
	 */
	public void addWhereClauseOnSearchPattern(String[] pattern, StringBuilder sb, ArrayList<Object> params,
	                                          Map<String, Integer> columnTypes, String[] restrictToColumns)
	{
		ArrayList<String> columns = new ArrayList<String>();
		if(restrictToColumns != null && restrictToColumns.length > 0)
			columns.addAll(Arrays.asList(restrictToColumns));
		else
			for(Map.Entry<String, Integer> me : columnTypes.entrySet())
				if(me.getValue() != null && isCharType(me.getValue())) columns.add(me.getKey());
		if(columns.isEmpty())
		{
			sb.append("1=0");
			return;
		}
		boolean first = true;
		for(String token : pattern)
		{
			if(!first) sb.append(" and ");
			first = false;
			if(!token.startsWith("%") && !token.endsWith("%")) token = "%" + token + "%";
			sb.append("(");
			for(int i = 0; i < columns.size(); i++)
			{
				if(i > 0) sb.append(" or ");
				sb.append(escape(columns.get(i))).append(" like ?");
				params.add(token);
			}
			sb.append(")");
		}
	}

	public void addOrderBy(StringBuilder sb, String... order)
	{
		if(order == null || order.length == 0) return;
		sb.append(" order by ");
		for(int i = 0; i < order.length; i++)
		{
			if(i > 0) sb.append(", ");
			sb.append(order[i]);
		}
	}

	private void appendWhere(StringBuilder sb, ArrayList<Object> params, Map<String, Object> map)
	{
		if(isEmpty(map)) return;
		sb.append(" where ");
		addWhereClause(sb, params, map, true);
	}

	// ---------------------------------------------------------------- reading

	public ResultSet filterTable(String table, Map<String, Object> map) throws SQLException
	{
		return filterTable(table, null, map, true, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	public ResultSet filterTable(String table, String column, Object value) throws SQLException
	{
		return filterTable(table, singleton(column, value));
	}

	public ResultSet filterTable(String table, Map<String, Object> map, boolean combineWithAnd,
	                             int resultSetType, int resultSetConcurrency, String... order)
	throws SQLException
	{
		return filterTable(table, null, map, combineWithAnd, resultSetType, resultSetConcurrency, order);
	}

	/**
	 * Selects the given columns (all if null) of the rows matching the map (all rows if null or
	 * empty), ordered by the given columns. The caller closes the statement.
	 */
	public ResultSet filterTable(String table, String[] columns, Map<String, Object> map, boolean combineWithAnd,
	                             int resultSetType, int resultSetConcurrency, String... order)
	throws SQLException
	{
		boolean plain = (columns == null || columns.length == 0) && isEmpty(map) && (order == null || order.length == 0);
		StringBuilder sb;
		if(plain && isSelect(table) && !table.trim().startsWith("(")) sb = new StringBuilder(table);
		else sb = select(columnList(columns), table);
		ArrayList<Object> params = new ArrayList<Object>();
		if(!isEmpty(map))
		{
			sb.append(" where ");
			addWhereClause(sb, params, map, combineWithAnd);
		}
		addOrderBy(sb, order);
		return executeQuery(sb.toString(), resultSetType, resultSetConcurrency, params.toArray());
	}

	private String columnList(String[] columns)
	{
		if(columns == null || columns.length == 0) return "*";
		StringBuilder sb = new StringBuilder();
		for(String column : columns)
		{
			if(sb.length() > 0) sb.append(", ");
			sb.append(escape(column));
		}
		return sb.toString();
	}

	/** like filterTable, but the rows can be changed through the result set */
	public ResultSet filterTableUpdateable(String table, Map<String, Object> map) throws SQLException
	{
		return filterTable(table, null, map, true, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
	}

	/**
	 * Selects the rows in which every token of the pattern occurs in one of the columns (all
	 * character columns if none are given).
	 */
	public ResultSet filterTableForText(String table, String[] pattern, String[] columns) throws SQLException
	{
		StringBuilder sb = select("*", table);
		ArrayList<Object> params = new ArrayList<Object>();
		if(pattern != null && pattern.length > 0)
		{
			sb.append(" where ");
			addWhereClauseOnSearchPattern(pattern, sb, params,
			        (columns == null || columns.length == 0) ? mapColumnNamesToSQLTypes(table) : null, columns);
		}
		return getResultSet(sb.toString(), params.toArray());
	}

	/**
	 * Returns the value of valueColumn in the row where keyColumn equals key.
	 *
	 * @throws IllegalArgumentException if no row matches
	 */
	public Object getValue(String table, String keyColumn, Object key, String valueColumn)
	throws SQLException, IllegalArgumentException
	{
		ResultSet rs = filterTable(table, new String[]{valueColumn}, singleton(keyColumn, key), true,
		                           ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		try
		{
			if(!rs.next()) throw new IllegalArgumentException("no row with " + keyColumn + "=" + key + " in " + table);
			return rs.getObject(1);
		}
		finally
		{
			rs.getStatement().close();
		}
	}

	private static Map<String, Object> singleton(String column, Object value)
	{
		HashMap<String, Object> map = new HashMap<String, Object>(1);
		map.put(column, value);
		return map;
	}

	/** the first row where column equals value, or null */
	public HashMap<String, Object> getRow(String table, String column, Object value) throws SQLException
	{
		ResultSet rs = filterTable(table, singleton(column, value));
		try
		{
			return rs.next() ? extractRow(rs) : null;
		}
		finally
		{
			rs.getStatement().close();
		}
	}

	/** the current row as column label to value */
	public HashMap<String, Object> extractRow(ResultSet rs) throws SQLException
	{
		ResultSetMetaData meta = rs.getMetaData();
		HashMap<String, Object> map = new HashMap<String, Object>();
		for(int i = 1; i <= meta.getColumnCount(); i++)
			map.put(meta.getColumnLabel(i), rs.getObject(i));
		return map;
	}

	/** maps the keyColumn's values to the valueColumn's values of the matching rows */
	@SuppressWarnings("unchecked")
	public <K, V> HashMap<K, V> loadAsMap(String table, String keyColumn, String valueColumn, Map<String, Object> map)
	throws SQLException
	{
		ResultSet rs = filterTable(table, new String[]{keyColumn, valueColumn}, map, true,
		                           ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		try
		{
			HashMap<K, V> result = new HashMap<K, V>();
			while(rs.next())
				result.put((K)rs.getObject(1), (V)rs.getObject(2));
			return result;
		}
		finally
		{
			rs.getStatement().close();
		}
	}

	/**
	 * Loads all rows of the result set into a table model, with the column labels as column names.
	 *
	 * @param closeStatement whether the result set's statement is closed afterwards
	 */
	public TableModelWrapper loadTable(ResultSet rs, boolean closeStatement) throws SQLException
	{
		try
		{
			ResultSetMetaData meta = rs.getMetaData();
			Vector<String> names = new Vector<String>();
			for(int i = 1; i <= meta.getColumnCount(); i++)
				names.add(meta.getColumnLabel(i));
			DefaultTableModel model = new DefaultTableModel(names, 0);
			while(rs.next())
			{
				Object[] row = new Object[names.size()];
				for(int i = 0; i < row.length; i++)
					row[i] = rs.getObject(i + 1);
				model.addRow(row);
			}
			return new TableModelWrapper(model);
		}
		finally
		{
			if(closeStatement)
			{
				if(rs.getStatement() != null) rs.getStatement().close();
				else rs.close();
			}
		}
	}

	public int getCount(String table) throws SQLException
	{
		return getCount(table, null);
	}

	public int getCount(String table, Map<String, Object> map) throws SQLException
	{
		StringBuilder sb = select("count(*)", table);
		ArrayList<Object> params = new ArrayList<Object>();
		appendWhere(sb, params, map);
		return ((Number)queryValue(sb.toString(), params.toArray())).intValue();
	}

	/** the largest value of the column, or null for an empty table */
	public Object getMaxValue(String table, String column) throws SQLException
	{
		return queryValue(select("max(" + escape(column) + ")", table).toString());
	}

	public boolean contains(String table, String column, Object value) throws SQLException
	{
		StringBuilder sb = select("1", table);
		ArrayList<Object> params = new ArrayList<Object>();
		appendWhere(sb, params, singleton(column, value));
		ResultSet rs = getResultSet(sb.toString(), params.toArray());
		try
		{
			return rs.next();
		}
		finally
		{
			rs.getStatement().close();
		}
	}

	public HashSet<Object> getDistinctValues(String table, String column) throws SQLException
	{
		return getDistinctValues(table, column, null);
	}

	public HashSet<Object> getDistinctValues(String table, String column, Map<String, Object> map)
	throws SQLException
	{
		StringBuilder sb = select("distinct " + escape(column), table);
		ArrayList<Object> params = new ArrayList<Object>();
		appendWhere(sb, params, map);
		ResultSet rs = getResultSet(sb.toString(), params.toArray());
		try
		{
			HashSet<Object> set = new HashSet<Object>();
			while(rs.next())
				set.add(rs.getObject(1));
			return set;
		}
		finally
		{
			rs.getStatement().close();
		}
	}

	/** the number of distinct non-null values of the column in the matching rows */
	public int countDistinctValues(String table, String column, Map<String, Object> map) throws SQLException
	{
		StringBuilder sb = select("count(distinct " + escape(column) + ")", table);
		ArrayList<Object> params = new ArrayList<Object>();
		appendWhere(sb, params, map);
		return ((Number)queryValue(sb.toString(), params.toArray())).intValue();
	}

	/**
	 * Counts the matching rows per distinct value of the columns. With one column the keys are
	 * its values, with several they are lists of the columns' values.
	 */
	public HashMap<Object, Integer> getDistinctValuesWithCount(String table, Map<String, Object> map, String... columns)
	throws SQLException
	{
		String list = columnList(columns);
		StringBuilder sb = select(list + ", count(*)", table);
		ArrayList<Object> params = new ArrayList<Object>();
		appendWhere(sb, params, map);
		sb.append(" group by ").append(list);
		ResultSet rs = getResultSet(sb.toString(), params.toArray());
		try
		{
			HashMap<Object, Integer> result = new HashMap<Object, Integer>();
			while(rs.next())
			{
				Object key;
				if(columns.length == 1) key = rs.getObject(1);
				else
				{
					ArrayList<Object> values = new ArrayList<Object>(columns.length);
					for(int i = 1; i <= columns.length; i++)
						values.add(rs.getObject(i));
					key = values;
				}
				result.put(key, rs.getInt(columns.length + 1));
			}
			return result;
		}
		finally
		{
			rs.getStatement().close();
		}
	}

	public Object getFunctionValue(String table, String column, SQLFunction function, Map<String, Object> map)
	throws SQLException
	{
		StringBuilder sb = select(function.name().toLowerCase() + "(" + escape(column) + ")", table);
		ArrayList<Object> params = new ArrayList<Object>();
		appendWhere(sb, params, map);
		return queryValue(sb.toString(), params.toArray());
	}

	/** the length of the longest text in the column among the matching rows, 0 if there is none */
	public int getMaxTextLength(String table, String column, Map<String, Object> map) throws SQLException
	{
		String len = isSQLServer() ? "len" : "char_length";
		StringBuilder sb = select("max(" + len + "(" + escape(column) + "))", table);
		ArrayList<Object> params = new ArrayList<Object>();
		appendWhere(sb, params, map);
		Object value = queryValue(sb.toString(), params.toArray());
		return value == null ? 0 : ((Number)value).intValue();
	}

	// ---------------------------------------------------------------- writing

	public int insertRow(String table, Map<String, Object> map) throws SQLException
	{
		return insertRow(table, map, false);
	}

	/**
	 * Inserts one row.
	 *
	 * @param ignoreInvalidColumns if true, keys that are not columns of the table are left out
	 */
	public int insertRow(String table, Map<String, Object> map, boolean ignoreInvalidColumns) throws SQLException
	{
		if(ignoreInvalidColumns) map = validColumnsOnly(table, map);
		StringBuilder sb = new StringBuilder("insert into " + escape(table) + " (");
		StringBuilder values = new StringBuilder();
		ArrayList<Object> params = new ArrayList<Object>();
		for(Map.Entry<String, Object> me : map.entrySet())
		{
			if(!params.isEmpty())
			{
				sb.append(", ");
				values.append(", ");
			}
			sb.append(escape(me.getKey()));
			values.append("?");
			params.add(me.getValue());
		}
		sb.append(") values (").append(values).append(")");
		return executeUpdate(sb.toString(), params.toArray());
	}

	/** inserts one row whose values are given in the order of the table's columns */
	public int insertRow(String table, Object... values) throws SQLException
	{
		StringBuilder sb = new StringBuilder("insert into " + escape(table) + " values (");
		for(int i = 0; i < values.length; i++)
			sb.append(i == 0 ? "?" : ", ?");
		sb.append(")");
		return executeUpdate(sb.toString(), values);
	}

	/** inserts the row's id and properties into its table */
	public int insert(RowItem row) throws SQLException
	{
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
		map.put(row.getIdColumn(), row.getID());
		map.putAll(row.getProperties());
		return insertRow(row.getTableName(), map);
	}

	/** writes the row's properties into the row of its table with the row's id */
	public int update(RowItem row) throws SQLException
	{
		return updateRows(row.getTableName(), row.getIdColumn(), row.getID(), row.getProperties(), false);
	}

	/** sets column to value in the rows matching the restrictions (all rows if null or empty) */
	public int update(String table, String column, Object value, Map<String, Object> restrictions)
	throws SQLException
	{
		return updateRows(table, singleton(column, value), restrictions);
	}

	/** sets column to value in the rows where idColumn equals id */
	public int update(String table, String idColumn, Object id, String column, Object value) throws SQLException
	{
		return updateRows(table, singleton(column, value), singleton(idColumn, id));
	}

	/**
	 * Writes the map's values into the rows where idColumn equals id.
	 *
	 * @param ignoreInvalidColumns if true, keys that are not columns of the table are left out
	 */
	public int updateRows(String table, String idColumn, Object id, Map<String, Object> map,
	                      boolean ignoreInvalidColumns)
	throws SQLException
	{
		if(ignoreInvalidColumns) map = validColumnsOnly(table, map);
		return updateRows(table, map, singleton(idColumn, id));
	}

	private int updateRows(String table, Map<String, Object> values, Map<String, Object> restrictions)
	throws SQLException
	{
		if(values.isEmpty()) return 0;
		StringBuilder sb = new StringBuilder("update " + escape(table) + " set ");
		ArrayList<Object> params = new ArrayList<Object>();
		for(Map.Entry<String, Object> me : values.entrySet())
		{
			if(!params.isEmpty()) sb.append(", ");
			sb.append(escape(me.getKey())).append("=?");
			params.add(me.getValue());
		}
		appendWhere(sb, params, restrictions);
		return executeUpdate(sb.toString(), params.toArray());
	}

	/** replaces oldValue by newValue in the column and returns the number of rows changed */
	public int replace(String table, String column, Object oldValue, Object newValue) throws SQLException
	{
		return updateRows(table, singleton(column, newValue), singleton(column, oldValue));
	}

	public int deleteRow(String table, String column, Object value) throws SQLException
	{
		return deleteRows(table, singleton(column, value));
	}

	/** deletes the rows matching the map; a null or empty map deletes all rows */
	public int deleteRows(String table, Map<String, Object> map) throws SQLException
	{
		StringBuilder sb = new StringBuilder("delete from " + escape(table));
		ArrayList<Object> params = new ArrayList<Object>();
		appendWhere(sb, params, map);
		return executeUpdate(sb.toString(), params.toArray());
	}

	private Map<String, Object> validColumnsOnly(String table, Map<String, Object> map) throws SQLException
	{
		HashSet<String> valid = new HashSet<String>();
		for(String column : getColumnNames(table))
			valid.add(column.toLowerCase());
		LinkedHashMap<String, Object> result = new LinkedHashMap<String, Object>();
		for(Map.Entry<String, Object> me : map.entrySet())
			if(valid.contains(me.getKey().toLowerCase())) result.put(me.getKey(), me.getValue());
		return result;
	}

	// ---------------------------------------------------------------- metadata

	public String[] getTableNames() throws SQLException
	{
		return getTables("TABLE");
	}

	public String[] getViews() throws SQLException
	{
		return getTables("VIEW");
	}

	private String[] getTables(String type) throws SQLException
	{
		DatabaseMetaData meta = getConnection().getMetaData();
		ResultSet rs = meta.getTables(getConnection().getCatalog(), null, "%", new String[]{type});
		try
		{
			ArrayList<String> list = new ArrayList<String>();
			while(rs.next())
				list.add(rs.getString("TABLE_NAME"));
			return list.toArray(new String[list.size()]);
		}
		finally
		{
			rs.close();
		}
	}

	/**
	 * Runs a query returning at most the first row of the table or select statement, to read its
	 * metadata; the caller closes the statement.
	 */
	protected ResultSet getFirstRowFor(Statement stmt, String tableNameOrQueryString) throws SQLException
	{
		stmt.setMaxRows(1);
		String s = tableNameOrQueryString.trim();
		if(isSelect(s) && !s.startsWith("(")) return stmt.executeQuery(s);
		return stmt.executeQuery("select * from " + fromPart(s));
	}

	private interface MetaReader<X>
	{
		X read(ResultSetMetaData meta) throws SQLException;
	}

	private <X> X readMetaData(String table, MetaReader<X> reader) throws SQLException
	{
		Statement stmt = getConnection().createStatement();
		try
		{
			return reader.read(getFirstRowFor(stmt, table).getMetaData());
		}
		finally
		{
			stmt.close();
		}
	}

	/** the column labels of the table or select statement, in order */
	public ArrayList<String> getColumnNames(String table) throws SQLException
	{
		return readMetaData(table, new MetaReader<ArrayList<String>>()
		{
			@Override
			public ArrayList<String> read(ResultSetMetaData meta) throws SQLException
			{
				ArrayList<String> list = new ArrayList<String>();
				for(int i = 1; i <= meta.getColumnCount(); i++)
					list.add(meta.getColumnLabel(i));
				return list;
			}
		});
	}

	/** maps the column labels to their java.sql.Types */
	public Hashtable<String, Integer> mapColumnNamesToSQLTypes(String table) throws SQLException
	{
		return readMetaData(table, this::mapColumnNamesToSQLTypes);
	}

	public Hashtable<String, Integer> mapColumnNamesToSQLTypes(ResultSetMetaData meta) throws SQLException
	{
		Hashtable<String, Integer> map = new Hashtable<String, Integer>();
		for(int i = 1; i <= meta.getColumnCount(); i++)
			map.put(meta.getColumnLabel(i), meta.getColumnType(i));
		return map;
	}

	/** maps the column labels to their declared sizes */
	public Hashtable<String, Integer> mapColumnNamesToSize(String table) throws SQLException
	{
		return readMetaData(table, this::mapColumnNamesToSize);
	}

	public Hashtable<String, Integer> mapColumnNamesToSize(ResultSetMetaData meta) throws SQLException
	{
		Hashtable<String, Integer> map = new Hashtable<String, Integer>();
		for(int i = 1; i <= meta.getColumnCount(); i++)
			map.put(meta.getColumnLabel(i), meta.getPrecision(i));
		return map;
	}

	/** maps the column names to the labels the table or select statement gives them */
	public HashMap<String, String> mapColumnNamesToDisplayNames(String table) throws SQLException
	{
		return readMetaData(table, new MetaReader<HashMap<String, String>>()
		{
			@Override
			public HashMap<String, String> read(ResultSetMetaData meta) throws SQLException
			{
				HashMap<String, String> map = new HashMap<String, String>();
				for(int i = 1; i <= meta.getColumnCount(); i++)
					map.put(meta.getColumnName(i), meta.getColumnLabel(i));
				return map;
			}
		});
	}

	/** the name of the java.sql.Types constant */
	public static String getTypeNameFor(int type)
	{
		return DefaultMappingInfo.getNameForType(type);
	}

	public static boolean isCharType(int type)
	{
		switch(type)
		{
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.CLOB:
			case Types.NCLOB:
				return true;
			default:
				return false;
		}
	}

	private static boolean isNumericType(int type)
	{
		switch(type)
		{
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.DECIMAL:
			case Types.NUMERIC:
			case Types.BIT:
			case Types.BOOLEAN:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				return true;
			default:
				return false;
		}
	}

	// ---------------------------------------------------------------- conversion

	/**
	 * Converts a value read from the database to the required Java type: numbers, booleans,
	 * characters, enums (by name or ordinal), classes (by name), dates, streams and byte arrays.
	 * Null becomes null, or the default value of a primitive type.
	 *
	 * @throws IllegalArgumentException if the value cannot be converted
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public <X> X sqlToJava(Object obj, Class<X> type)
	{
		Class<?> t = wrapperOf(type);
		if(obj == null)
		{
			if(!type.isPrimitive()) return null;
			if(t == Boolean.class) return (X)Boolean.FALSE;
			if(t == Character.class) return (X)Character.valueOf((char)0);
			obj = 0;
		}
		if(t.isInstance(obj)) return (X)obj;
		try
		{
			if(obj instanceof Clob) obj = ((Clob)obj).getSubString(1, (int)((Clob)obj).length());
			if(t == String.class)
				return (X)(obj instanceof byte[] ? new String((byte[])obj, StandardCharsets.UTF_8) : obj.toString());
			if(obj instanceof Blob)
			{
				Blob blob = (Blob)obj;
				obj = blob.getBytes(1, (int)blob.length());
				if(t.isInstance(obj)) return (X)obj;
			}
			if(t == InputStream.class && obj instanceof byte[])
				return (X)new ByteArrayInputStream((byte[])obj);
			if(t == byte[].class && obj instanceof String)
				return (X)((String)obj).getBytes(StandardCharsets.UTF_8);
			if(Number.class.isAssignableFrom(t) && (obj instanceof Number || obj instanceof String || obj instanceof Boolean))
			{
				Number n;
				if(obj instanceof Boolean) n = ((Boolean)obj) ? 1 : 0;
				else if(obj instanceof Number) n = (Number)obj;
				else n = new BigDecimal(obj.toString().trim());
				if(t == Integer.class) return (X)Integer.valueOf(n.intValue());
				if(t == Long.class) return (X)Long.valueOf(n.longValue());
				if(t == Double.class) return (X)Double.valueOf(n.doubleValue());
				if(t == Float.class) return (X)Float.valueOf(n.floatValue());
				if(t == Short.class) return (X)Short.valueOf(n.shortValue());
				if(t == Byte.class) return (X)Byte.valueOf(n.byteValue());
				if(t == BigDecimal.class) return (X)new BigDecimal(n.toString());
				if(t == BigInteger.class) return (X)new BigDecimal(n.toString()).toBigInteger();
			}
			if(t == Boolean.class)
			{
				if(obj instanceof Number) return (X)Boolean.valueOf(((Number)obj).intValue() != 0);
				String s = obj.toString().trim();
				return (X)Boolean.valueOf(s.equalsIgnoreCase("true") || s.equals("1"));
			}
			if(t == Character.class && obj.toString().length() > 0)
				return (X)Character.valueOf(obj.toString().charAt(0));
			if(t.isEnum())
			{
				if(obj instanceof Number) return (X)t.getEnumConstants()[((Number)obj).intValue()];
				return (X)Enum.valueOf((Class<Enum>)t, obj.toString());
			}
			if(t == Class.class) return (X)Class.forName(obj.toString());
			if(Date.class.isAssignableFrom(t) && obj instanceof Date)
				return (X)t.getConstructor(long.class).newInstance(((Date)obj).getTime());
			if(t == Calendar.class && obj instanceof Date)
			{
				Calendar c = Calendar.getInstance();
				c.setTime((Date)obj);
				return (X)c;
			}
		}
		catch(SQLException | ReflectiveOperationException | RuntimeException ex)
		{
			throw new IllegalArgumentException("cannot convert " + obj + " to " + type.getName(), ex);
		}
		throw new IllegalArgumentException("cannot convert " + obj.getClass().getName() + " to " + type.getName());
	}

	private static Class<?> wrapperOf(Class<?> type)
	{
		if(!type.isPrimitive()) return type;
		if(type == int.class) return Integer.class;
		if(type == long.class) return Long.class;
		if(type == double.class) return Double.class;
		if(type == float.class) return Float.class;
		if(type == short.class) return Short.class;
		if(type == byte.class) return Byte.class;
		if(type == boolean.class) return Boolean.class;
		if(type == char.class) return Character.class;
		return type;
	}

	/**
	 * Converts a Java value into one the database stores in a column of the given
	 * java.sql.Types type: enums become their name (their ordinal for numeric columns), classes
	 * their name, dates JDBC dates or timestamps, and texts for character columns are cut to the
	 * column's size (precision, if above 0).
	 */
	public Object javaToSql(Object obj, int sqlType, int precision)
	{
		if(obj == null) return null;
		if(obj instanceof Enum) obj = isNumericType(sqlType) ? (Object)((Enum<?>)obj).ordinal() : ((Enum<?>)obj).name();
		else if(obj instanceof Class) obj = ((Class<?>)obj).getName();
		else if(obj instanceof Character || obj instanceof StatusString || obj instanceof StringBuffer
		        || obj instanceof StringBuilder) obj = obj.toString();
		else if(obj instanceof Calendar) obj = new Timestamp(((Calendar)obj).getTimeInMillis());
		if(obj instanceof Date)
		{
			long time = ((Date)obj).getTime();
			if(sqlType == Types.DATE) obj = new java.sql.Date(time);
			else if(sqlType == Types.TIME) obj = new java.sql.Time(time);
			else if(!(obj instanceof java.sql.Date || obj instanceof java.sql.Time || obj instanceof Timestamp))
				obj = new Timestamp(time);
		}
		if(obj instanceof Boolean && isNumericType(sqlType) && sqlType != Types.BIT && sqlType != Types.BOOLEAN)
			obj = ((Boolean)obj) ? 1 : 0;
		if(isCharType(sqlType) && !(obj instanceof String || obj instanceof Reader || obj instanceof InputStream
		        || obj instanceof Clob || obj instanceof byte[]))
			obj = obj.toString();
		if(obj instanceof String && precision > 0 && ((String)obj).length() > precision
		        && (sqlType == Types.CHAR || sqlType == Types.VARCHAR || sqlType == Types.NCHAR || sqlType == Types.NVARCHAR))
			obj = ((String)obj).substring(0, precision);
		return obj;
	}
}

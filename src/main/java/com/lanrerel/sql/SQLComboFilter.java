package com.lanrerel.sql;

import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBEntry;
import com.lanrerel.db.Database;
import com.lanrerel.db.Stub;
import com.lanrerel.util.CascadingFilter;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Strings;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

/**
 * A class implementation that facilitates combining filtering methods for the
 * generation of SQL statements and filtering for an Iterator. The class
 * enables {@link com.lanrerel.sql.SQLMapFilter} and
 * {@link FullTextSearchFilter} to be combined with &quot;and&quot; or
 * &quot;or&quot; logical operators. This class is thread-safe.
 */
public class SQLComboFilter<T> implements Serializable, SQLComboFilterSupported<T>, CascadingFilter<T> {
    private static final long serialVersionUID = 5875012268721768027L;
    private final SQLComboFilterSupported<? super T> first;
    /**
     * Holds operators and filters alternately, each operator before its filter: [" and ", f1, " or
     * ", f2]. Filters sit at the odd indices, and first is kept separately.
     */
    private final ArrayList<Object> list = new ArrayList<Object>();
    private Filter<? super T> innerFilter;
    private String[] order;
    private boolean negated;
    private String[] restrictToColumns;
    private BaseRowMapper<?> mapper;

    /**
     * Initializes class with given filter.
     *
     * @param filter the filter with which to initialize class
     */
    public SQLComboFilter(final SQLComboFilterSupported<? super T> filter) {
        // first is never null, because hasConditions() and contains() call it without a check.
        if (filter == null) {
            throw new NullPointerException();
        }
        this.first = filter;
    }

    /**
     * Returns if the conditions of this filter are negated
     *
     * @return if the conditions of this filter are negated
     */
    public boolean isNegated() {
        return negated;
    }

    /**
     * Sets if the conditions of this filter are negated
     *
     * @param flag if the conditions of this filter are negated
     */
    public synchronized void setNegated(boolean flag) {
        this.negated = flag;
    }

    /**
     * Returns all sub-level filters that the instance contains
     * 
     * @return all sub-level filters that the instance contains
     */
    public synchronized Filter<?>[] getAllFilters() {
        if (list.isEmpty()) {
            return new Filter[]{first};
        }

        // With a list of 4 items there are 4/2 + 1 = 3 filters: first, then the items at indices 1
        // and 3.
        Filter<?>[] array = new Filter[list.size() / 2 + 1];
        array[0] = first;
        for (int i = 1; i <= list.size() / 2; ++i) {
            array[i] = (Filter<?>) list.get(i * 2 - 1);
        }

        return array;
    }

    /**
     * Creates and returns a filter suited for a prepared statement using the
     * given store. The filter will only be valid as long as the database
     * connection is open.
     *
     * @param store the class store whose underlyng table is to be queried
     * @return a filter suited for a prepared statement using the
     *         given store
     * @throws SQLException if a database access error occurs or this method is
     *         called on a closed connection
     */
    @Deprecated
    public synchronized <E extends DBEntry> PreparedStatementEntryFilter<T> createPreparedStatementEntryFilter(final DBClassStore<E> store) throws SQLException {
        Database<?> db = store.getDatabase();
        Connection con = (Connection) db.getDatabaseService();
        MappingInfo mi = db.queryStoreForInterface(store.getEntryClass(), MappingInfo.class);
        String table = mi.getTableQuery();
        // A table query, if set, takes precedence over the plain table name.
        if (table == null) {
            table = mi.getTableName();
        }

        BaseRowMapper<?> mapper = db.queryStoreForInterface(store.getEntryClass(), BaseRowMapper.class);
        // Without a mapper the column array is empty, so "*" is selected unless restrictToColumns
        // is set.
        return createPreparedStatementEntryFilter(mapper, con, table, mapper == null ? new String[0] : mapper.getRestrictMappedColumns());
    }

    /**
     * Creates and returns a filter suited for a prepared statement using the
     * given table query. The filter will only be valid as long as the
     * database connection is open.
     *
     * @param con an open database connection
     * @param tableQuery the table name or a select statement to query from
     * @param selectColumns the columns to select
     * @return a filter suited for a prepared statement using the given table
     *         query
     * @throws SQLException if a database access error occurs or this method is
     *         called on a closed connection
     */
    public synchronized PreparedStatementEntryFilter<T> createPreparedStatementEntryFilter(final Connection con, final String tableQuery, final String... selectColumns) throws SQLException {
        return createPreparedStatementEntryFilter(null, con, tableQuery, selectColumns);
    }

    /**
     * Creates and returns a filter suited for a prepared statement using the
     * given table query. The filter will only be valid as long as the
     * database connection is open.
     *
     * @param mapper an optional mapper which also translates between sql and
     * object domains
     * @param con an open database connection
     * @param tableQuery the table name or a select statement to query from
     * @param selectColumns the columns to select
     * @return a filter suited for a prepared statement using the given table
     *         query
     * @throws SQLException if a database access error occurs or this method is
     *         called on a closed connection
     */
    public synchronized PreparedStatementEntryFilter<T> createPreparedStatementEntryFilter(final BaseRowMapper<?> mapper, final Connection con, final String tableQuery, final String... selectColumns) throws SQLException {
        ArrayList<Object> params = new ArrayList<Object>();
        String sql = createQueryString(mapper, con, tableQuery, params, selectColumns);
        // Parameters are collected while the where clause is built, so their order matches the
        // placeholders in sql.
        return new PreparedStatementEntryFilter<T>(con, sql, innerFilter, params.toArray());
    }

    /**
     * Creates and returns an sql condition on the given table and id column.
     * The returned sql condition is a sub-select statement.
     *
     * @param store the class store whose underlyng table is to be queried
     * @return the created sql condition thats based on the given parameters
     * @throws SQLException if a database access error occurs
     */
    public synchronized SubSelectCondition createSubSelectCondition(final DBClassStore<?> store) throws SQLException {
        Database<?> db = store.getDatabase();
        Connection con = (Connection) db.getDatabaseService();
        MappingInfo mi = db.queryStoreForInterface(store.getEntryClass(), MappingInfo.class);
        String table = mi.getTableQuery();
        if (table == null) {
            table = mi.getTableName();
        }
        BaseRowMapper<?> mapper = db.queryStoreForInterface(store.getEntryClass(), BaseRowMapper.class);
        return createSubSelectCondition(mapper, con, table, mi.getIDColumn());
    }

    /**
     * Creates and returns an sql condition on the given table and id column.
     * The returned sql condition is a sub-select statement.
     *
     * @param con an open database connection
     * @param tableQuery the table name or a select statement to query from
     * @param idColumn the column with which to query the main table
     * @return the created sql condition thats based on the given parameters
     * @throws SQLException if a database access error occurs
     */
    public synchronized SubSelectCondition createSubSelectCondition(final Connection con, final String tableQuery, final String idColumn) throws SQLException {
        return createSubSelectCondition(null, con, tableQuery, idColumn);
    }

    /**
     * Creates and returns an sql condition on the given table and id column.
     * The returned sql condition is a sub-select statement.
     *
     * @param mapper an optional mapper which also translates between sql and
     * object domains
     * @param con an open database connection
     * @param tableQuery the table name or a select statement to query from
     * @param idColumn the column with which to query the main table
     * @return the created sql condition thats based on the given parameters
     * @throws SQLException if a database access error occurs
     */
    public synchronized SubSelectCondition createSubSelectCondition(final BaseRowMapper<?> mapper, final Connection con, final String tableQuery, final String idColumn) throws SQLException {
        ArrayList<Object> params = new ArrayList<Object>();
        String[] restricted = restrictToColumns;
        restrictToColumns = null;
        String sql;
        try {
            sql = createQueryString(mapper, con, tableQuery, params, idColumn);
        } finally {
            restrictToColumns = restricted;
        }
        // Only the id column is selected, so the result can serve as the right side of an IN
        // condition.
        return new SubSelectCondition(SubSelectCondition.Operator.IN, sql, params.toArray());
    }

    public synchronized String createQueryString(final BaseRowMapper<?> mapper, final Connection con, final String tableQuery, final ArrayList<Object> params, final String... selectColumns) throws SQLException {
        // The mapper is kept in a field only while this query is built, so that addFilterStatement
        // can translate map keys. The finally block clears it even when an SQLException is thrown.
        this.mapper = mapper;
        try {
            String sel = "*";
            // restrictToColumns takes precedence over selectColumns and is never empty, since
            // setRestrictToColumns stores null instead. Only selectColumns pass through
            // trimIdString.
            if (restrictToColumns != null) {
                StringBuilder tmp = new StringBuilder(restrictToColumns[0]);
                for (int i = 1; i < restrictToColumns.length; ++i) {
                    tmp.append(", ").append(restrictToColumns[i]);
                }
                sel = tmp.toString();
            } else if (selectColumns != null && selectColumns.length > 0) {
                StringBuilder tmp = new StringBuilder(JDBCRowStore.trimIdString(selectColumns[0]));
                for (int i = 1; i < selectColumns.length; ++i) {
                    tmp.append(", ").append(JDBCRowStore.trimIdString(selectColumns[i]));
                }
                sel = tmp.toString();
            }

            StringBuilder sb = new StringBuilder();
            // A tableQuery that starts with "select " in any case is treated as a subquery. With
            // narrowed columns, "select * from a" and sel "x, y" give "select x, y from (select *
            // from a) as scftq1".
            if (Strings.indexOfIgnoreCase(tableQuery, "select ") == 0) {
                if (sel.equals("*") && !hasConditions()) {
                    sb.append(tableQuery);
                } else {
                    sb.append("select " + sel + " from (" + tableQuery + ") as scftq1");
                }
            } else {
                sb.append("select " + sel + " from " + tableQuery);
            }

            ConnectionHelper helper = new ConnectionHelper(con);
            // With no conditions no where clause is written, but ordering still applies.
            if (!hasConditions()) {
                helper.addOrderBy(sb, order);
                return sb.toString();
            }

            sb.append(" where ");
            addWhereClause(con, tableQuery, sb, params);
            helper.addOrderBy(sb, order);
            return sb.toString();
        } finally {
            this.mapper = null;
        }
    }

    /**
     * Returns if there are any conditions in the filter.
     *
     * @return true if the filter has conditions
     */
    public boolean hasConditions() {
        if (hasConditions(first)) {
            return true;
        }

        for (Object obj : list) {
            if (obj instanceof Filter<?>) {
                if (hasConditions((Filter<?>) obj)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only combo, map and full-text filters are expected here. Any other filter throws
     * AssertionError.
     */
    protected static boolean hasConditions(final Filter<?> filter) {
        if (filter instanceof SQLComboFilter<?>) {
            return ((SQLComboFilter<?>) filter).hasConditions();
        } else if (filter instanceof SQLMapFilter<?>) {
            return !((SQLMapFilter<?>) filter).getSQLFilterMap().isEmpty();
        } else if (filter instanceof FullTextSearchFilter<?>) {
            FullTextSearchFilter<?> f = (FullTextSearchFilter<?>) filter;
            return (f.getPattern() != null && f.getPattern().length > 0);
        }

        throw new AssertionError();
    }

    protected synchronized void addWhereClause(final Connection con, final String table, final StringBuilder sb, final ArrayList<Object> params) throws SQLException {
        if (negated) {
            // Negation wraps the whole clause of this instance, nested combos included.
            sb.append(" not (");
        }

        // get the first filter
        boolean flag = hasConditions(first);
        // An empty first filter writes nothing, and flag stays false so that the next operator is
        // dropped.
        if (flag) {
            addFilterStatement(con, table, first, sb, params);
        }

        // Holds the operator that preceded the current filter. It is written only after an earlier
        // filter produced conditions. With first empty and list [" or ", f2], the output is
        // "(...f2...)" with no leading " or ".
        String word = null;
        for (Object param : list) {
            if (param instanceof String) {
                word = param.toString();
                continue;
            }

            // it must be a filter
            Filter<?> filter = (Filter<?>) param;
            // Empty filters are skipped together with their operator, so no dangling "and" or "or"
            // is written.
            if (!hasConditions(filter)) {
                continue;
            } else if (flag) {
                sb.append(word);
            }

            flag = true;
            sb.append("(");
            addFilterStatement(con, table, (Filter<?>) param, sb, params);
            sb.append(")");
        }

        if (negated) {
            sb.append(")");
        }
    }

    protected synchronized void addFilterStatement(final Connection con, final String table, final Filter<?> filter, final StringBuilder sb, final ArrayList<Object> params) throws SQLException {
        ConnectionHelper helper = new ConnectionHelper(con);
        // A nested combo is parenthesized and applies its own negated flag through its own
        // addWhereClause.
        if (filter instanceof SQLComboFilter) {
            SQLComboFilter<?> nested = (SQLComboFilter<?>) filter;
            sb.append("(");
            synchronized (nested) {
                BaseRowMapper<?> previous = nested.mapper;
                nested.mapper = mapper;
                try {
                    nested.addWhereClause(con, table, sb, params);
                } finally {
                    nested.mapper = previous;
                }
            }
            sb.append(")");
        } else if (filter instanceof SQLMapFilter) {
            SQLMapFilter<?> f = (SQLMapFilter) filter;
            Map<String, Object> map = f.getSQLFilterMap();
            // Map keys are translated to SQL names only when a mapper is present and translation
            // is switched on.
            if (mapper != null && mapper.isTranslate()) {
                map = mapper.toSQLMap(map);
            }

            helper.addWhereClause(sb, params, map, f.isCombineWithAnd());
        } else if (filter instanceof FullTextSearchFilter) {
            FullTextSearchFilter<?> f = (FullTextSearchFilter<?>) filter;
            // The column types of the table are looked up again on every call.
            helper.addWhereClauseOnSearchPattern(f.getPattern(), sb, params, helper.mapColumnNamesToSQLTypes(table), f.getRestrictToColumns());
        } else {
            throw new IllegalArgumentException("not a supported filter: " + filter);
        }
    }

    /**
     * Sets the columns on which to order the results or <code>null</code> for
     * no special ordering. This method overrides all previous calls to this
     * method and is thread-safe.
     *
     * @param orderByColumns the columns on which to order the results
     */
    public synchronized void setOrderByColumns(final String... orderByColumns) {
        this.order = orderByColumns;
    }

    /**
     * Adds another filter to this combo filter using the indicated operator.
     *
     * @param filter the filter to add to this combo filter
     * @param combineWithAndIfTrue if the two filters should be combined with an
     *        <code>and</code> clause or with the <code>or</code> else
     * @throws IllegalArgumentException if the given filter is already contained
     *         in this instance
     */
    public synchronized void add(final SQLComboFilterSupported<? super T> filter, final boolean combineWithAndIfTrue) {
        // Containment also searches nested combos, so a filter can appear only once in the whole
        // tree. A null filter throws NullPointerException in contains().
        if (contains(filter)) {
            throw new IllegalArgumentException("the given filter already exists in this instance");
        }

        // The operator goes in before the filter to keep the alternating layout that getAllFilters
        // and addWhereClause rely on.
        this.list.add(combineWithAndIfTrue ? " and " : " or ");
        this.list.add(filter);
    }

    /**
     * Returns if this instance either contains the given filter or one of its
     * nested SQLComboFilters does
     *
     * @param filter a non-null filter which is checked for containment
     * @return if the given filter is contained within this instance
     */
    public synchronized boolean contains(final Filter<?> filter) {
        // Matching uses equals(), not identity.
        if (filter.equals(first)) {
            return true;
        }

        for (Object param : list) {
            if (!(param instanceof Filter<?>)) {
                continue;
            }

            if (param.equals(filter)) {
                return true;
            } else if (param instanceof SQLComboFilter<?>) {
                if (((SQLComboFilter<?>) param).contains(filter)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The SQL conditions are not evaluated in memory. Only the inner filter is, and without one
     * every entry is accepted.
     */
    public synchronized boolean accept(final T entry) {
        if (innerFilter != null && !innerFilter.accept(entry)) {
            return false;
        }

        return true;
    }

    @Override
    public Filter<? super T> getInnerFilter() {
        return innerFilter;
    }

    @Override
    public synchronized void setInnerFilter(final Filter<? super T> filter) {
        this.innerFilter = filter;
    }

    public synchronized void setRestrictToColumns(final String... columns) {
        // Null and empty both mean no restriction, which keeps index 0 valid in createQueryString.
        restrictToColumns = columns == null ? null : columns.length == 0 ? null : columns;
    }

    /**
     * The columns that will be restricted to
     * @return the columns to select or <code>null</code> if not restricted
     */
    public String[] getRestrictToColumns() {
        return restrictToColumns;
    }
    
    /**
     * Returns this instance typed as an SQLComboFilter&lt;Stub&lt;?&gt;&gt;.
     * Note that the original instance is being returned, only viewed under
     * another generic type.
     *
     * @return this instance as an SQLComboFilter&lt;Stub&lt;?&gt;&gt;
     * @throws RuntimeException if an inner filter is set
     */
    public SQLComboFilter<Stub<?>> asStubFilter() throws RuntimeException {
        if (getInnerFilter() != null) {
            throw new RuntimeException("cannot convert because of an inner filter");
        }

        // The cast goes through Object because the generic types are unrelated. It is refused when
        // an inner filter is set, since that filter is typed for T.
        @SuppressWarnings(value = "unchecked")
        SQLComboFilter<Stub<?>> obj = (SQLComboFilter<Stub<?>>) (Object) this;
        return obj;
    }
}

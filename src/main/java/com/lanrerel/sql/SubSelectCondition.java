package com.lanrerel.sql;

import com.lanrerel.Todo;
import com.lanrerel.db.DBClassStore;

import java.util.ArrayList;

/**
 *  An SQLConstraint that will select records which satisfy a sub-select statement.
 * 
 */
public class SubSelectCondition implements SQLConstraint {
    /**
     * The relation between the outer value and the rows returned by the sub-query.
     */
    public enum Operator {IS, LIKE, IN, GREATER_THAN, SMALLER_THAN, GREATER_OR_EQUALS_THAN, SMALLER_OR_EQUALS_THAN};
    
    private static final long serialVersionUID = 1484574787291269930L;
    private final String subQueryString;
    private final Operator operator;
    private final Object[] parameters;
    
    /**
     * Creates a new SubSelectCondition for the given operator, sub-query and optional parameters.
     * 
     * @param operation the SQL operator to use
     * @param subQueryString an SQL query that starts with "select "
     * @param parameters an optional list of params passed to the subQuery
     * @throws IllegalArgumentException if subQueryString is not null but doesn't start with "select "
     * @throws NullPointerException if operation or subQueryString are null
     */
    public SubSelectCondition(Operator operation, String subQueryString, Object... parameters) {
        // The operator is checked explicitly because nothing else here would reject a null one; a
        // null sub-query would otherwise also fail on the next line.
        if (operation==null || subQueryString==null) throw new NullPointerException();
        // The prefix check ignores case, so "SELECT " passes. Exactly one space must follow, so
        // leading blanks or "select" followed by a line break are rejected.
        if (!subQueryString.toLowerCase().startsWith("select "))
            throw new IllegalArgumentException("subQueryString doesn't start with 'select '");
        this.subQueryString=subQueryString;
        this.operator = operation;
        // A null varargs array becomes an empty array, so getParameters never returns null. A
        // non-null array is stored as given.
        this.parameters = (parameters==null)? new String[0] : parameters;
    }
    
    /**
     * Gets the sub-query String used to build the SubSelectCondition.
     * 
     * @return a valid sub-query String
     */

    public String getSubQueryString() {
        return subQueryString;
    }

    /**
     * Returns the Operator used in the condition.
     * 
     * @return the Operator used in the condition
     */
    public Operator getOperator() {
        return operator;
    }

    /**
     * Returns the Parameters used in the condition.
     * 
     * @return a non-null array of Objects
     */

    public Object[] getParameters() {
        // The array is cloned so callers cannot replace stored parameters through it; the elements
        // themselves are shared.
        return parameters.clone();
    }                
    
    /**
     * Creates a SubSelectCondition that will match multiple entries with the same values for the given columns.
     * 
     * @param store a DBClassStore designating the table or view to extract the duplicate constraint for
     * @param columns the columns whose values have to match duplicate values in order for a record to be selected
     * @return a SubSelectCondition that will select all records where the given columns have the same values as entries in other records
     * @throws IllegalArgumentException if columns is null or empty
     */
    public static SubSelectCondition createDuplicateConstraint(DBClassStore<?> store, String... columns) throws IllegalArgumentException {
        final MappingInfo mi = store.getDatabase().queryStoreForInterface(store.getEntryClass(), MappingInfo.class);
        // Without MappingInfo there is no table name to build the sub-query from.
        if (mi==null) throw new IllegalArgumentException("MappingInfo not supported on the given class: " +store.getEntryClass());        
        String table=mi.getTableQuery();
        // A table query, if present, is preferred over the plain table name. It is then wrapped as
        // a derived table by the overload below.
        if (table==null) table=mi.getTableName();
        return createDuplicateConstraint(table, columns);
    }
    
    /**
     * Creates a SubSelectCondition that will match multiple entries with the same values for the given columns.
     * 
     * @param table the table or view to extract the duplicate constraint for
     * @param columns the columns whose values have to match duplicate values in order for a record to be selected
     * @return a SubSelectCondition that will select all records where the given columns have the same values as entries in other records
     * @throws IllegalArgumentException if columns is null or empty
     */
    public static SubSelectCondition createDuplicateConstraint(String table, String... columns) throws IllegalArgumentException {
        // Only columns are validated; a null table fails with a NullPointerException two lines
        // below.
        if (columns==null || columns.length<1) throw new IllegalArgumentException("no columns given");
        String ref=table;
        // A query passed as table becomes a derived table aliased x1temp below. The correlation
        // clauses must then refer to the outer row, which ConnectionHelper.filterTable aliases
        // chtq1 when the store's table is a query, rather than to the query text.
        if (table.toLowerCase().startsWith("select ")) {
            table = "("+table+")";
            ref = "chtq1";
        }
        // The sub-query selects only the first column, which the IN operator compares with the
        // outer row. The other columns are tied to the outer row in the having clause. Table "t"
        // with columns a, b gives: "select a from t as x1temp group by a, b having count(*)>1 and
        // b=t.b".
        StringBuilder sb = new StringBuilder("select ");
        sb.append(columns[0]);
        sb.append(" from ");
        sb.append(table);
        sb.append(" as x1temp group by ");
        boolean flag = false;
        for (String column: columns) {
            if (flag) sb.append(", ");
            sb.append(column);
            flag = true;
        }
        sb.append(" having count(*)>1");
        // This starts at 1 because column 0 is already matched through IN. Unqualified names
        // resolve to the inner alias x1temp, and ref names the outer row.
        for (int i=1; i<columns.length; i++) {
            sb.append(" and "+columns[i]+"="+ref+"."+columns[i]);
        }
        // Everything is concatenated into the SQL text, so no parameters are passed.
        return new SubSelectCondition(Operator.IN, sb.toString());
    }    
    
    /**
     * Creates a SubSelectCondition which will match only entries in the given store associated with one of the given groups.
     * 
     * Note: If no groups are given, the SubSelectCondition will match all entries in the store that have no associated groups at all.
     *  
     * @param store the DBClassStore of entries to consider for this SubSelectCondition
     * @param groups the groups to look for when matching entries with this table condition
     * @return a valid SubSelectCondition which will match all entries in the given table which are connected with one of the groups
     * @throws IllegalArgumentException if there is not enough info to match entries to groups
     */
    public static SubSelectCondition createGroupConstraint(DBClassStore<?> store, String... groups) throws IllegalArgumentException {
        final MappingInfo mi = store.getDatabase().queryStoreForInterface(store.getEntryClass(), MappingInfo.class);
        if (mi==null) throw new IllegalArgumentException("MappingInfo not supported on the given class: "+store.getEntryClass());
        final TaggableMapping gm = store.getDatabase().queryStoreForInterface(store.getEntryClass(), TaggableMapping.class);
        if (gm==null) throw new IllegalArgumentException("GroupableMapping not supported on the given class: "+store.getEntryClass());
        return createGroupConstraint(mi, gm, groups);
    }
    
    /**
     * Creates a SubSelectCondition which will match only entries in the given store associated with one of the given groups.
     * 
     * Note: If no groups are given, the SubSelectCondition will match all entries in the store that have no associated groups at all.
     * 
     * @param mi MappingInfo object for a table/view to match against
     * @param gm GroupableMapping information for the given table to extract mapping info from
     * @param groups the groups to look for when matching entries with this table condition
     * @return a valid SubSelectCondition which will match all entries in the given table which are connected with one of the groups
     * @throws IllegalArgumentException if there is not enough info to match entries to groups
     */
    @Todo("actually, this implementation shouldn't requre a join; it should suffice to just select the ids from the rows that contain the group")
    public static SubSelectCondition createGroupConstraint(MappingInfo mi, TaggableMapping gm, String... groups) throws IllegalArgumentException {
        final String table = mi.getTableName();
        final String idColumn = mi.getIDColumn();
        final String groupTable = gm.getTagTable();
        final String groupIdColumn = gm.getTagIdColumn();
        final String groupColumn = gm.getGroupNameColumn();
        // All five names are concatenated into the SQL, so each one must be present.
        if (table==null || idColumn==null || groupTable==null || groupIdColumn==null || groupColumn==null) 
            throw new IllegalArgumentException("no sufficient mapping information present");
        final StringBuilder sb = new StringBuilder("select "+table+"."+idColumn+" from "+table);
        // Without groups, this builds an anti-join selecting ids that have no row in the tag
        // table. Example: "select t.id from t left join g on t.id = g.id where g.id is null".
        if (groups==null || groups.length<1) {            
            sb.append(" left join "+groupTable);
            sb.append(" on "+table+"."+idColumn+" = "+groupTable+"."+groupIdColumn);
            // entries without any group have no joined row, so the joined id is null
            sb.append(" where "+groupTable+"."+groupIdColumn+" is null");
        } else {
            sb.append(" inner join "+groupTable);
            sb.append(" on "+table+"."+idColumn+" = "+groupTable+"."+groupIdColumn);
            sb.append(" where "+groupTable+"."+groupColumn+" in (");
            // One placeholder is added per group, and the trailing ", " is cut off afterwards.
            // Three groups give "in (?, ?, ?)", bound in array order.
            for (int i=0; i<groups.length; i++) {
                sb.append("?, ");
            }
            sb.delete(sb.length()-2, sb.length());
            sb.append(")");
        }        
        // The cast passes the groups array itself as the parameter list, one parameter per group.
        // A null array becomes empty in the constructor.
        return new SubSelectCondition(Operator.IN, sb.toString(), (Object[]) groups);
    }

    /**
     * Creates a SubSelectCondition which will match only entries in the given mi associated with one of the the given keys and values.
     * The key or the values can be null which constitutes a wildcard that matches any value.
     * The values may contain the SQL % wildcards which will be left untouched if present. Otherwise they will be encapsulated in % for 
     * matching. The case-sensitivity of the value-match depends on the underlying SQL DBMS.
     * 
     * If key and values are null, the SubSelectCondition will match all entries in the store.
     * 
     * @param store the DBClassStore of entries to consider for this SubSelectCondition
     * @param key the property key to consider or null
     * @param values an optional list of values to match to the property for this SubSelectCondition
     * @return a valid SubSelectCondition which will match all entries in the given table whose detail table matches a value for the given key
     * @throws IllegalArgumentException if there is not enough info to match entries to values
     */
    @Todo("actually, this implementation shouldn't requre a join; it should suffice to just select the ids from the rows that contain the property")
    public static SubSelectCondition createPropertyConstraint(DBClassStore<?> store, String key, String... values) throws IllegalArgumentException {
        final MappingInfo mi = store.getDatabase().queryStoreForInterface(store.getEntryClass(), MappingInfo.class);
        if (mi==null) throw new IllegalArgumentException("MappingInfo not supported on the given class: "+store.getEntryClass());
        final String table = mi.getTableName();
        final String idColumn = mi.getIDColumn();
        final String detailTable = mi.getMappingForTopic(PropertyEntryMapping.DetailKey.TABLE);
        final String detailId = mi.getMappingForTopic(PropertyEntryMapping.DetailKey.ID);
        final String detailKey = mi.getMappingForTopic(PropertyEntryMapping.DetailKey.KEY);
        final String detailValue = mi.getMappingForTopic(PropertyEntryMapping.DetailKey.VALUE);
        if (table==null || idColumn==null || detailTable==null || detailId==null || detailKey==null || detailValue==null) 
            throw new IllegalArgumentException("no sufficient mapping information present");
        final StringBuilder sb = new StringBuilder("select "+table+"."+idColumn+" from "+table);
        // With neither key nor values, all ids of the table are selected without a join, so every
        // entry matches.
        if (key==null && (values==null || values.length<1)) {
            return new SubSelectCondition(Operator.IN, sb.toString());
        } else {
            // Parameters are collected in the order their placeholders appear: the key first, then
            // each value.
            final ArrayList<Object> params=new ArrayList<Object>();
            sb.append(" inner join "+detailTable);
            sb.append(" on "+table+"."+idColumn+" = "+detailTable+"."+detailId);
            sb.append(" where ");
            if (key!=null) {
                sb.append(detailTable+"."+detailKey+" =?");
                params.add(key);
            }            
            if (values!=null && values.length>0) {
                // The parentheses keep "key =? and (v1 or v2)" from binding as "(key and v1) or
                // v2".
                if (key!=null) sb.append(" and (");
                boolean first=true; 
                for (String value: values) {
                    if (!first) sb.append(" or ");
                    first=false;
                    sb.append(detailTable+"."+detailValue+" like ?");
                    // A value is wrapped only if it has % at neither end. "abc" becomes "%abc%",
                    // while "abc%" and "%abc" stay as they are. A null value throws a
                    // NullPointerException here.
                    if (!value.startsWith("%") && !value.endsWith("%")) {
                        value = "%"+value+"%";
                    }                
                    params.add(value);
                }
                if (key!=null) sb.append(")");
            }
            // Key "color" with values "red" and "%blue" gives "where d.k =? and (d.v like ? or d.v
            // like ?)" with parameters [color, %red%, %blue].
            return new SubSelectCondition(Operator.IN, sb.toString(), params.toArray());
        }        
    }
}

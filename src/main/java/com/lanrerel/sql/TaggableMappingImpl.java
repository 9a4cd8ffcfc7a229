package com.lanrerel.sql;

import com.lanrerel.db.Keyword;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implements a Taggable store based on a table/view that has a key column and a value column which correspond to Keywords.
 *
 *
 */
public class TaggableMappingImpl implements TaggableMapping {
    private final ConnectionHelper helper;
    private final Class<? extends Keyword> type;
    private final String tagTable, tagIdColumn, tagNameColumn;

    public TaggableMappingImpl(Connection con, Class<? extends Keyword> type, String table, String idColumn, String displayColumn) {
        this.helper = new ConnectionHelper(con);
        this.type = type;
        this.tagTable = table;
        this.tagIdColumn = idColumn;
        this.tagNameColumn = displayColumn;
    }

    public ConnectionHelper getHelper() {
        return helper;
    }

    public Class<? extends Keyword> getType() {
        return type;
    }

    @Override
    public String getTagTable() {
        return tagTable;
    }

    @Override
    public String getTagIdColumn() {
        return tagIdColumn;
    }

    @Override
    public String getGroupNameColumn() {
        return tagNameColumn;
    }

    @Override
    public Class<? extends Keyword> getTagType() {
        return type;
    }

    @Override
    public Set<? extends Keyword> getExistingTags() throws SQLException {
        // Distinct names become Keywords of the configured type. The TreeSet sorts them by Keyword
        // ordering and drops equal ones.
        final HashSet<Object> set = helper.getDistinctValues(tagTable, tagNameColumn);
        final TreeSet<Keyword> tags = new TreeSet<Keyword>();
        for (Object obj : set) {
            tags.add(Keyword.createNewTag(type, obj.toString()));
        }
        return tags;
    }

    /**
     * Renames a group name by replacing old group with a new group in all relevant entries.
     *
     * @param oldName the old group name
     * @param newName the new group name
     * @throws SQLException if a database error occurs
     * @throws NullPointerException if a name is null
     */
    @Override
    public void renameTag(String oldName, String newName) throws SQLException, NullPointerException {
        // Equal names are a no-op. A null oldName throws a NullPointerException here.
        if (oldName.equals(newName)) return;
        final HashMap<String, Object> map = new HashMap<String, Object>(2);
        map.put(tagNameColumn, oldName);
        // Only rows with the old name whose id does not already carry the new name are renamed in
        // place. For example, entry 5 tagged a and b keeps its b row when a is renamed to b, while
        // entry 6 tagged only a becomes (6, b).
        final StringBuilder sb = new StringBuilder("select "+tagIdColumn+" from "+tagTable+" where ");
        sb.append(tagNameColumn+"=?");
        SubSelectCondition ssc = new SubSelectCondition(SubSelectCondition.Operator.IN, sb.toString(), newName);
        map.put(tagIdColumn, new NotCondition(ssc));
        final ResultSet rs = helper.filterTableUpdateable(tagTable, map);
        try {
            while (rs.next()) {            
                rs.updateString(tagNameColumn, newName);
                rs.updateRow();
            }
            // Any old-name rows left are exactly those skipped above, whose entries already carry
            // the new name. Deleting them avoids a duplicate tag on one entry.
            helper.deleteRow(tagTable, tagNameColumn, oldName);
        } finally {
            // Closing the statement also closes the updatable result set.
            rs.getStatement().close();
        }
    }

    @Override
    public void deleteTag(String group) throws SQLException {
        if (group==null) throw new NullPointerException();
        helper.deleteRow(tagTable, tagNameColumn, group);
    }	
}

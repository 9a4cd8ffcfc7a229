package com.lanrerel.sql;

import com.lanrerel.db.Keyword;
import com.lanrerel.db.TransactionRequired;

import java.sql.SQLException;
import java.util.Set;

/**
 * This interface supports mapping taggable records from the DB to objects in memory using Keywords.
 *
 */
public interface TaggableMapping extends TransactionRequired {
    /**
     * Returns the table that has columns for group mapping.
     *
     * @return the name of the table with columns id and group
     */
    String getTagTable();

    /**
     * Returns the name of the id column in the group table.
     *
     * @return the name of the id column in the group table
     */
    String getTagIdColumn();

    /**
     * Returns the name of the group column in the group table.
     *
     * @return the name of the group column in the group table
     */
    String getGroupNameColumn();
 
    /**
     * Returns the class that is used for the Keywords of this store.
     *
     * @return the class of the elements in this store
     */
    Class<? extends Keyword> getTagType();

    /**
     * Gets all tags currently in use.
     *
     * @return a non-null Set containing the existing groups in this Store
     * @throws java.sql.SQLException if a database error occurs
     */
    Set<? extends Keyword> getExistingTags() throws SQLException;

    /**
     * Renames a group name by replacing old group with a new group in all relevant entries.
     *
     * @param oldName the old group name
     * @param newName the new group name
     * @throws SQLException if a database error occurs
     * @throws NullPointerException if a name is null
     */
    void renameTag(String oldName, String newName) throws SQLException, NullPointerException;

    /**
     * Deletes a previously created Tag.
     *
     * This operation also deletes all links between entries and the deleted Tag.
     *
     * @param group the Tag to delete
     * @throws SQLException if a database error occurs
     */
    void deleteTag(String group) throws SQLException;
}

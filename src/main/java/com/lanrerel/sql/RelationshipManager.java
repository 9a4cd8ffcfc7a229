/*
 * Declares queries over stored relationships between entries. It lists or counts those matching a
 * restriction map, checks whether a reference has any, and lists all of a reference's relations of
 * a given type.
 */
package com.lanrerel.sql;

import com.lanrerel.db.DBReference;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.DefaultEntryRelationship;
import com.lanrerel.db.EntryClassMapper;
import com.lanrerel.db.TransactionRequired;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RelationshipManager extends TransactionRequired {
	/**
	 * These constants are the keys of the restriction maps passed to listRelations and
	 * countRelations.
	 */
	enum Column {FROM_ID, FROM_CLASS, FROM_STRING, 
		TO_ID, TO_CLASS, TO_STRING, TYPE, OPTION, BI, BEGIN, END, COMMENT};
	
	List<DefaultEntryRelationship> listRelations(Map<Column, Object> restrictions) 
			throws DatabaseException;
			
	int countRelations(Map<Column, Object> restrictions) throws DatabaseException;
	
	boolean hasRelationships(DBReference ref) throws DatabaseException;
	
	Set<DefaultEntryRelationship> listAllRelations(DBReference ref, Object type) 
			throws DatabaseException;
	
	EntryClassMapper getEntryClassMapper();
}

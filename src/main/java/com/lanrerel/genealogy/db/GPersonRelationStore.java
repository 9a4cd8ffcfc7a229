/*
 * Stores person-to-person relations in person_relations, reading them through a query that joins
 * persons twice to attach both contact names. The constructor fixes both ends to GPerson and maps
 * each relationship role to its SQL column.
 */
package com.lanrerel.genealogy.db;

import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.IDFactory;
import com.lanrerel.genealogy.GPerson;
import com.lanrerel.genealogy.GPersonRelation;
import com.lanrerel.sql.RelationshipManager;
import com.lanrerel.sql.RelationshipStore;

import java.sql.Connection;
import java.util.HashMap;

public class GPersonRelationStore extends RelationshipStore<GPersonRelation> {
    public GPersonRelationStore(Database<Connection> db, IDFactory idFactory) throws DatabaseException {
        // Both joins are inner joins on person_id, so a relation row appears only when both of its
        // persons exist in persons.
        super(db, "person_relations", "person_relation_id", new HashMap(), idFactory, GPersonRelation.class,
                "select r.*, a.contact_name as from_name, b.contact_name as to_name from person_relations r join persons a on r.person_from=a.person_id join persons b on r.person_to=b.person_id");
        setFromClass(GPerson.class);
        setToClass(GPerson.class);
        getMapper().setTopic(RelationshipManager.Column.FROM_ID, "person_from");
        getMapper().setTopic(RelationshipManager.Column.TO_ID, "person_to");
        getMapper().setTopic(RelationshipManager.Column.TYPE, "relation_type");
        getMapper().setTopic(RelationshipManager.Column.BEGIN, "begin_time");
        getMapper().setTopic(RelationshipManager.Column.END, "end_time");
        getMapper().setTopic(RelationshipManager.Column.FROM_STRING, "from_name");
        getMapper().setTopic(RelationshipManager.Column.TO_STRING, "to_name");
        getMapper().setTopic(RelationshipManager.Column.COMMENT, "comment");
        // The two name aliases take their values from the joined persons rows rather than from a
        // person_relations row, so they are marked read-only.
        getMapper().setReadOnlyColumns("from_name","to_name");
    }
}

/*
 * Keeps a GDB reference for genealogy relationship queries; findPath, its only operation, throws
 * OptionNotAvailableWarning for every pair of persons.
 */
package com.lanrerel.genealogy.db;

import com.lanrerel.Todo;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.Stub;
import com.lanrerel.genealogy.GPath;
import com.lanrerel.genealogy.GPerson;
import com.lanrerel.util.OptionNotAvailableWarning;

/**
 * Manages access to genealogy relationships in the database.
 */
@Todo
class GenealogyManager {
    @SuppressWarnings("unused")
    private GDB db;

    public GenealogyManager(GDB db) {
        this.db = db;
    }

    public synchronized GPath findPath(Stub<GPerson> p1, Stub<GPerson> p2) throws DatabaseException {
        throw new OptionNotAvailableWarning();
    }
}

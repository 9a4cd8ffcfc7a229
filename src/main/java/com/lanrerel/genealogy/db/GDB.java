/*
 * Opens the genealogy SQL database with automated transactions, starts a session-based id factory,
 * then registers one store per stored class.
 */
package com.lanrerel.genealogy.db;

import com.lanrerel.db.IDFactory;
import com.lanrerel.genealogy.GPerson;
import com.lanrerel.genealogy.GPersonRelation;
import com.lanrerel.genealogy.GUser;
import com.lanrerel.sql.SQLFactoryDatabase;
import com.lanrerel.sql.UserImplMapper;
import com.lanrerel.sql.UserImplStore;
import com.lanrerel.util.Factory;

import java.sql.Connection;

/**
 * Specialized genealogy database.
 */
public class GDB extends SQLFactoryDatabase {
    private final GIDFactory idFactory;

    public GDB(Factory<Connection> factory) throws Exception {
        super(factory);
        setAutomatedTransactions(true);
        idFactory = new GIDFactory(this);
        // The id session starts before any store is built, so every store handed idFactory
        // receives it already initialised.
        idFactory.initNewSession();

        putClassStore(GPerson.class, new GPersonStore(this, idFactory));
        // The header store reads db.getStore(GPerson.class), so it must be registered after the
        // GPerson store on the line above.
        putClassStore(GPerson.Header.class, GPersonStore.createHeaderStore(this));
        putClassStore(GPersonRelation.class, new GPersonRelationStore(this, idFactory));
        putClassStore(GUser.class, new UserImplStore<GUser>(this, new UserImplMapper<GUser>(this, "users", "user_id", "username", idFactory, GUser.class),
                GUser.class));
    }

    public IDFactory getIDFactory() {
        return idFactory;
    }
}

/*
 * Receives event arrays from a connection, rebuilds each one as a DBUpdateEvent against the local
 * database, and passes the whole batch to every registered listener. Other message types are
 * ignored. setRemoteFilter only sends the filter over the given connection. The listener list is
 * guarded by the instance lock.
 */
package com.lanrerel.db.remote;

import com.lanrerel.db.DBUpdateEvent;
import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseChangeListener;
import com.lanrerel.net.NetConnection;
import com.lanrerel.net.NetConnectionHandler;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Handler for remote database modification notifications
 */
public class RemoteDatabaseChangeHandler implements NetConnectionHandler {
    
    private Database<?> db;
    private final ArrayList<DatabaseChangeListener> listeners = new ArrayList<>();

    public RemoteDatabaseChangeHandler(Database<?> db) {
        this.db = db;
    }

    @Override
    public void handleMessage(Object message, NetConnection connection) {
        if(!(message instanceof RemoteDBUpdateEvent[]))
            return;
        try {
            deliverChanges((RemoteDBUpdateEvent[])message);
        }
        catch(ClassNotFoundException ex) {
            // A class the local side cannot load surfaces as an unchecked exception on the
            // delivering thread.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void connectionLost(NetConnection connection) {
    }
    
    public synchronized void setRemoteFilter(NetConnection con,RemoteDBChangeFilter filter) throws IOException {
        if(filter == null)
            throw new NullPointerException();
        con.sendMessage(filter);
    }
    
    public synchronized void addListener(DatabaseChangeListener l) {
        listeners.add(l);
    }
    
    public synchronized boolean removeListener(DatabaseChangeListener l) {
        return listeners.remove(l);
    }
    
    public synchronized DatabaseChangeListener[] getListeners() {
        // Returns a snapshot, so changes to the listener list while iterating do not affect it.
        return listeners.toArray(new DatabaseChangeListener[listeners.size()]);
    }
    
    protected synchronized void deliverChanges(RemoteDBUpdateEvent[] msg) throws ClassNotFoundException {
        DBUpdateEvent[] events = new DBUpdateEvent[msg.length];
        // All events are converted before any listener runs, so a failed conversion means no
        // listener sees any part of the batch.
        for(int i = 0;i < msg.length;i++) {
            events[i] = msg[i].makeDBUpdateEvent(db);
        }
        // Listeners are called while the handler lock is held, so they run one batch at a time.
        for(DatabaseChangeListener l:getListeners()) {
            l.committedDatabaseChanges(db, events);
        }
    }
}

/*
 * Connects a local database to a change notification relay over a single connection. Incoming
 * event arrays are read by a MessageDelegator on a daemon thread and passed to a
 * RemoteDatabaseChangeHandler, which rebuilds them against the local database and calls the
 * registered listeners. When deliverChanges is true, a DatabaseChangeMonitor on the same database
 * sends local commits to a RemoteDBChangeNotifier, which writes them to that same connection.
 * close nulls every field, so it must be the last call on an instance.
 */
package com.lanrerel.db.remote;

import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseChangeListener;
import com.lanrerel.db.DatabaseChangeMonitor;
import com.lanrerel.net.MessageDelegator;
import com.lanrerel.net.NetConnection;
import com.lanrerel.net.SocketConnection;

import java.io.Closeable;
import java.io.IOException;

public class ChangeNotificationClient implements Closeable{
    
    private RemoteDBChangeNotifier notifier;
    private RemoteDatabaseChangeHandler handler;
    private MessageDelegator dispatcher;
    private DatabaseChangeMonitor dbmon;
    private Thread t;
    
    public ChangeNotificationClient(String databaseName,Database<?> db,String server,boolean deliverChanges) throws IOException {
        // Uses the relay's default port.
        this(databaseName,db,server,ChangeNotificationServer.PORT,deliverChanges);
    }

    public ChangeNotificationClient(String databaseName,Database<?> db,String server,int port,boolean deliverChanges) throws IOException {
        // Client and server both build the handshake from the database name, so the two sides must
        // use the same name for their handshakes to match.
        this(SocketConnection.createConnection(server, port,ChangeNotificationServer.createHandshake(databaseName)),db,deliverChanges);
        ((SocketConnection)dispatcher.getConnection()).setAutoReset(true);
    }
    
    public ChangeNotificationClient(NetConnection con,Database<?> db,boolean deliverChanges) throws IOException {
        this.handler = new RemoteDatabaseChangeHandler(db);
        this.dispatcher = new MessageDelegator(con,handler);
        this.t = new Thread(dispatcher);
        // A daemon thread does not keep the JVM alive after the other threads end.
        t.setDaemon(true);
        // Listening starts before the notifier exists, so remote events can arrive before local
        // delivery is set up.
        t.start();
        if(deliverChanges) {
            // A null filter makes the notifier send every committed change.
            this.notifier = new RemoteDBChangeNotifier(con, null);
            this.dbmon = new DatabaseChangeMonitor(db);
            this.dbmon.addListener(notifier);
        }
    }
    
    public void setNotificationFilter(RemoteDBChangeFilter filter) throws IOException {
        // Sends the filter to the relay, which stores it for this connection. A null filter is
        // rejected with NullPointerException before anything is sent.
        handler.setRemoteFilter(dispatcher.getConnection(),filter);
    }

    public RemoteDBChangeNotifier getNotifier() {
        return notifier;
    }

    public Thread getDelegatorThread() {
        return t;
    }

    public RemoteDatabaseChangeHandler getHandler() {
        return handler;
    }

    public MessageDelegator getDelegator() {
        return dispatcher;
    }
    
    public void addListener(DatabaseChangeListener l) {
        handler.addListener(l);
    }
    
    public boolean removeListener(DatabaseChangeListener l) {
        return handler.removeListener(l);
    }
    
    @Override
    public synchronized void close() {
        // A second close returns here because the first close nulls dispatcher.
        if(dispatcher == null)
            return;
        try { 
            dispatcher.stopListening();
            // A notifier shares the connection and closes it after its queued notifications.
            if(notifier == null)
                dispatcher.getConnection().close();
        }
        catch(IOException ignore) { }
        if(notifier != null) {
            try {
                // The notifier queues the connection close behind any sends still pending, then
                // detaches the monitor.
                notifier.close();
                dbmon.removeAllDatabases();
                dbmon.removeAllListeners();
            }
            catch(IOException ignore) { }
        }
        dispatcher = null;
        handler = null;
        notifier = null;
        dbmon = null;
    }
    
    @Override
    protected void finalize() throws Throwable {
    }
}

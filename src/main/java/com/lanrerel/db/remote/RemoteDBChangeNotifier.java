package com.lanrerel.db.remote;

import com.lanrerel.db.DBUpdateEvent;
import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseChangeListener;
import com.lanrerel.net.NetConnection;
import com.lanrerel.net.SocketConnection;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Task;
import com.lanrerel.util.ThreadWorker;

import java.io.Closeable;
import java.io.IOException;

/**
 * Implements a change listener for database modifications that delivers 
 * change notifications to a remote NetConnectionServer. 
 */
public class RemoteDBChangeNotifier implements DatabaseChangeListener,Closeable {
    
    private Filter<? super DBUpdateEvent> filter;
    private NetConnection con;
    private ThreadWorker executor;
    
    /**
     * Initializes a new notifier instance connecting to a change notification
     * server running on the given server at port 20083
     * @throws IOException  if creating the connection to the server fails
     */
    public RemoteDBChangeNotifier(String databaseName,String server) throws IOException {
        this(databaseName,server,ChangeNotificationServer.PORT);
    }
    
    /**
     * Initializes a new notifier instance connecting to the given change
     * notification server
     * @param server    the server host name or IP address 
     * @param port      the port number the receiving server is listening on
     * @throws IOException  if creating the connection to the server fails
     */
    public RemoteDBChangeNotifier(String databaseName,String server,int port) throws IOException {
        this(databaseName,server,port,null);
    }
    
    /**
     * Initializes a new notifier instance using the given filter connecting to the 
     * given change notification server
     * @param filter    filter for database change delivery
     * @throws IOException  if creating the connection to the server fails
     */
    public RemoteDBChangeNotifier(String databaseName,String server,int port,Filter<? super DBUpdateEvent> filter) throws IOException {
        this(SocketConnection.createConnection(server,port,ChangeNotificationServer.createHandshake(databaseName)), filter);
        ((SocketConnection)con).setAutoReset(true);
    }
    
    /**
     * Initializes a new notifier instance using the given open connection which will be used for change delivery
     * @param con   the connection to the change receiving server 
     * @param filter    filter for database change delivery
     */
    public RemoteDBChangeNotifier(NetConnection con,Filter<? super DBUpdateEvent> filter) {
        this.filter = filter;
        this.con = con;
        this.executor = new ThreadWorker(getClass().getName());
        executor.setDaemon(true);
        executor.start();
    }
    
    /**
     * @return  the executor for delivering remote 
     * database change events
     */
    public ThreadWorker getExecutor() {
        return executor;
    }
    
    /**
     * Sets the executor for delivering remote 
     * database change events
     * @param executor new delivery executor 
     */
    public synchronized void setExecutor(ThreadWorker executor) {
        this.executor = executor;
    }

    /**
     * @return  the current filter for delivering only certain changes
     * to the remote server
     */
    public Filter<? super DBUpdateEvent> getFilter() {
        return filter;
    }
    
    /**
     * Sets a filter for delivering only certain changes
     * and discarding all others. To deliver all changes 
     * set this property to null. To deliver no changes set
     * this property to Filter.EXCLUDE_ALL_FILTER.
     * @param filter    filter for database change delivery
     */    
    public synchronized void setFilter(Filter<? super DBUpdateEvent> filter) {
        this.filter = filter;
    }

    @Override
    public synchronized void committedDatabaseChanges(final Database<?> db,final DBUpdateEvent...events) {
        if(events == null || events.length < 1)
            return;
        if(!con.isActive())
            return;
        Task<Exception> task = new Task<Exception>() {
            @Override
            public void runTask() throws Exception {
                RemoteDBUpdateEvent[] array = new RemoteDBUpdateEvent[events.length];
                int count = 0;
                Filter<? super DBUpdateEvent> filter = RemoteDBChangeNotifier.this.filter;
                for(int i = 0;i < array.length;i++) {
                    if((filter == null || filter.accept(events[i])))
                        array[count++] = new RemoteDBUpdateEvent(events[i]);
                }
                if(count == 0)
                    return;
                RemoteDBUpdateEvent[] re = new RemoteDBUpdateEvent[count];
                System.arraycopy(array, 0, re, 0, count);

                con.sendMessage(re);
            }            
        };
        executor.runTask(task);
    }

    @Override
    public synchronized void close() throws IOException {
        executor.runTask(new Task<Exception>() {
            @Override
            public void runTask() throws Exception {
                con.close();
            }
        });
        executor.endAfterLast();
    }
    
    @Override
    protected void finalize() throws Throwable {
    }
}

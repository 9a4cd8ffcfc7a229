/*
 * Relays event arrays among all clients connected for one database name. Its NetConnectionServer
 * uses the handshake from createHandshake(databaseName). Each client message goes to
 * handleMessage, which either records a RemoteDBChangeFilter for that connection or forwards an
 * event array to the other connections, trimmed by each one's filter. The filter map, the sweep
 * timestamp and deliverToSelf are guarded by the instance lock, and connectionLost drops a
 * connection's filter. startGUIServer starts the server and attaches a Swing log window.
 */
package com.lanrerel.db.remote;

import com.lanrerel.net.Handshake;
import com.lanrerel.net.NetConnection;
import com.lanrerel.net.NetConnectionHandler;
import com.lanrerel.net.NetConnectionServer;
import com.lanrerel.net.SimpleHandshake;
import com.lanrerel.util.gui.JMainFrame;
import com.lanrerel.util.logging.ConsoleLog;
import com.lanrerel.util.logging.JTextComponentLog;
import com.lanrerel.util.logging.Level;
import com.lanrerel.util.logging.Logger;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class ChangeNotificationServer implements NetConnectionHandler {

    /**
     * Default port, also used by the client and notifier constructors that take no port.
     */
    public static final int PORT = 20083;
    
    private final String databaseName;
    private final NetConnectionServer server;
    
    /**
     * A connection with no entry receives every event.
     */
    private final HashMap<NetConnection,RemoteDBChangeFilter> filterMap = new HashMap<>();
    private boolean deliverToSelf;
    /**
     * Time of the last sweep of inactive connections, starting at construction.
     */
    private long timestamp = System.currentTimeMillis();

    public ChangeNotificationServer(String databaseName, Logger logger) throws IOException {
        this(databaseName,PORT,logger);
    }
    
    public ChangeNotificationServer(String databaseName,int port,Logger logger) throws IOException {
        this.databaseName = databaseName;
        this.server = new NetConnectionServer(port,this,createHandshake(databaseName),logger);
    }
    
    public static Handshake createHandshake(String databaseName) {
        // The handshake text combines this class name and the database name, so it differs for
        // each database name.
        return new SimpleHandshake(ChangeNotificationServer.class.getName()+databaseName);
    }
    
    public synchronized boolean isDeliverToSelf() {
        return deliverToSelf;
    }

    public synchronized void setDeliverToSelf(boolean deliverToSelf) {
        this.deliverToSelf = deliverToSelf;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public synchronized NetConnectionServer getServer() {
        return server;
    }
    
    @Override @SuppressWarnings("element-type-mismatch")
    public synchronized void handleMessage(Object message, NetConnection connection) {
        // Sweeps at most once every 10 seconds, and only when a message arrives. With timestamp at
        // 0, a message at 12s sweeps and resets timestamp to 12s, and a message at 20s does not
        // sweep.
        if(System.currentTimeMillis()-timestamp > 10000) {
            timestamp = System.currentTimeMillis();
            server.removeInactiveConnections();
        }
        if(message instanceof RemoteDBUpdateEvent[]) {
            server.getLogger().log(this,Level.FINER,"RemoteDBUpdateEvent received",connection);
            RemoteDBUpdateEvent[] re = (RemoteDBUpdateEvent[])message;
            // An empty array is forwarded to no one and is not logged as delivered.
            if(re.length < 1)
                return;
            int connectionCount = 0;
            for(NetConnection con:server.getNetConnections()) {
                // The sender gets its own events back only when deliverToSelf is set.
                if(!deliverToSelf && con.equals(connection))
                    continue;
                // each connection gets its own (possibly filtered) copy of the events
                Object out = message;
                RemoteDBChangeFilter filter = filterMap.get(con);
                if(filter != null) {
                    // Collects the accepted events. If a filter accepts e0 and e2 of [e0,e1,e2],
                    // array becomes [e0,e2,null] with count 2, and renew becomes [e0,e2].
                    RemoteDBUpdateEvent[] array = new RemoteDBUpdateEvent[re.length];
                    int count = 0;
                    for(int i = 0;i < re.length;i++) {
                        if(filter.accept(re[i]))
                            array[count++] = re[i];
                    }
                    // When the filter accepts nothing, this connection gets no message and is not
                    // counted.
                    if(count == 0)
                        continue;
                    RemoteDBUpdateEvent[] renew = new RemoteDBUpdateEvent[count];
                    System.arraycopy(array,0,renew,0,count);
                    out = renew;
                }
                try {
                    con.sendMessage(out);
                    // connectionCount counts only successful sends.
                    ++connectionCount;
                    server.getLogger().log(this,Level.FINER,"message sent",out,con);
                }
                catch(IOException ex) {
                    // A failed send closes only that connection, and the loop goes on to the
                    // remaining ones.
                    server.getLogger().log(this,Level.WARNING,ex,"change notification delivery failed; closing this connection",out,con);
                    try { con.close(); } catch(IOException exx) { }
                }
            }
            server.getLogger().log(this,Level.FINE, "change notification delivered to "+connectionCount+" clients",message);
        }
        else if(message instanceof RemoteDBChangeFilter) {
            // A new filter replaces any earlier filter for the same connection.
            filterMap.put(connection,(RemoteDBChangeFilter)message);
            server.getLogger().log(this,Level.CONFIG,"filter set",connection,message);
        }
    }

    @Override
    public void connectionLost(NetConnection connection) {
        // The map is guarded by the instance lock, but closing the connection happens outside it.
        synchronized(this) { filterMap.remove(connection); }
        try { connection.close(); } catch(IOException ignore) { }
    }
    
    /**
     * Starts the relay with its log window; arguments: databaseName [port]
     */
    public static void main(String[] args) throws IOException {
        if(args.length < 1) {
            System.err.println("usage: ChangeNotificationServer databaseName [port]");
            System.exit(1);
        }
        // The port argument is optional. A non-numeric port makes parseInt throw
        // NumberFormatException.
        startGUIServer(args[0],args.length > 1?Integer.parseInt(args[1]):PORT);
    }

    public static void startGUIServer(String databaseName) throws IOException {
        startGUIServer(databaseName,PORT);
    }

    public static void startGUIServer(String databaseName,int port) throws IOException {
        final Logger logger = new Logger(new ConsoleLog());
        final ChangeNotificationServer server = new ChangeNotificationServer(databaseName, port, logger);
        // The server starts before the window exists, so early log lines go only to the console.
        server.getServer().start();
        
        // Swing components are built on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                final JTextComponentLog tlog = new JTextComponentLog();
                tlog.setLimit(5000);
                logger.addWriter(tlog);
                
                JPanel panel = new JPanel(new BorderLayout());
                panel.add(new JScrollPane(tlog.getComponent()));
                
                JButton button = new JButton("clear");
                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev) {
                        tlog.purge();
                    }
                });
                panel.add(button,"North");
                
                JMainFrame frame = new JMainFrame(panel);
                frame.setSize(new Dimension(400,200));
                frame.setTitle("CNS database: "+server.getDatabaseName()+", port: "+server.getServer().getLocalPort());
                frame.setLocationRelativeTo(null);
                // Closing the window exits the JVM, which stops the relay.
                frame.setDefaultCloseOperation(JMainFrame.EXIT_ON_CLOSE);
                frame.setVisible(true);
            }
        }
        );
    }
        
}

package com.lanrerel.net;

import com.lanrerel.util.logging.Level;
import com.lanrerel.util.logging.Logger;
import com.lanrerel.util.logging.LoggerProvider;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Accepts SocketConnections on a TCP port, checks each with the given handshake
 * and hands its messages to the handler, each connection in its own thread.
 */
public class NetConnectionServer implements Runnable, LoggerProvider {

  private final ServerSocket serverSocket;
  private final NetConnectionHandler handler;
  private final Handshake handshake;
  private final Logger logger;
  private final ArrayList<NetConnection> connections = new ArrayList<>();
  private Thread thread;

  /**
   * Binds the given port at once (0 takes a free one); start begins accepting clients.
   */
  public NetConnectionServer(int port, NetConnectionHandler handler, Handshake handshake, Logger logger)
      throws IOException {
    this.serverSocket = new ServerSocket(port);
    this.handler = handler;
    this.handshake = handshake;
    this.logger = logger == null ? new Logger() : logger;
  }

  /**
   * Starts accepting clients in a thread of its own.
   */
  public synchronized void start() {
    if(thread != null)
      return;
    thread = new Thread(this, getClass().getSimpleName() + ":" + getLocalPort());
    thread.start();
    logger.log(this, Level.INFO, "listening on port " + getLocalPort());
  }

  @Override
  public void run() {
    while(!serverSocket.isClosed()) {
      final Socket socket;
      try {
        socket = serverSocket.accept();
      }
      catch(IOException ex) {
        if(!serverSocket.isClosed())
          logger.log(this, Level.WARNING, ex, "accept failed");
        continue;
      }
      Thread t = new Thread(new Runnable() {
        @Override
        public void run() {
          serve(socket);
        }
      }, "connection " + socket.getRemoteSocketAddress());
      t.setDaemon(true);
      t.start();
    }
  }

  void serve(final Socket socket) {
    SocketConnection con;
    try {
      con = new SocketConnection(socket);
      if(handshake != null) {
        // the client is not known until the handshake accepts it
        con.setHandshakeOnly(true);
        handshake.serverHandshake(con);
        con.setHandshakeOnly(false);
      }
    }
    catch(IOException ex) {
      logger.log(this, Level.WARNING, ex, "connection refused", socket.getRemoteSocketAddress());
      try { socket.close(); } catch(IOException ignore) { }
      return;
    }
    synchronized(connections) {
      connections.add(con);
    }
    logger.log(this, Level.INFO, "client connected", con);
    new MessageDelegator(con, new NetConnectionHandler() {
      @Override
      public void handleMessage(Object message, NetConnection connection) {
        handler.handleMessage(message, connection);
      }

      @Override
      public void connectionLost(NetConnection connection) {
        synchronized(connections) {
          connections.remove(connection);
        }
        try { socket.close(); } catch(IOException ignore) { }
        logger.log(NetConnectionServer.this, Level.INFO, "client disconnected", connection);
        handler.connectionLost(connection);
      }
    }).run();
  }

  /**
   * Returns a copy of the list of connected clients.
   */
  public List<NetConnection> getNetConnections() {
    synchronized(connections) {
      return new ArrayList<>(connections);
    }
  }

  /**
   * Drops the connections that are no longer active.
   */
  public void removeInactiveConnections() {
    synchronized(connections) {
      for(Iterator<NetConnection> it = connections.iterator(); it.hasNext();) {
        if(!it.next().isActive())
          it.remove();
      }
    }
  }

  public int getLocalPort() {
    return serverSocket.getLocalPort();
  }

  @Override
  public Logger getLogger() {
    return logger;
  }
}

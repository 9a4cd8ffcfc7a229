package com.lanrerel.net;

import java.io.IOException;

/**
 * Reads the messages of one connection and hands each to a handler, until
 * the connection breaks down or stopListening is called. Run it in its own thread.
 */
public class MessageDelegator implements Runnable {

  private final NetConnection connection;
  private final NetConnectionHandler handler;
  private volatile boolean listening = true;

  public MessageDelegator(NetConnection connection, NetConnectionHandler handler) {
    this.connection = connection;
    this.handler = handler;
  }

  public NetConnection getConnection() {
    return connection;
  }

  /**
   * Stops handing on messages; the loop ends with the next message or when the connection closes.
   */
  public void stopListening() {
    listening = false;
  }

  @Override
  public void run() {
    try {
      while(listening) {
        Object message = connection.receiveMessage();
        if(listening)
          handler.handleMessage(message, connection);
      }
    }
    catch(IOException ex) {
      // the connection is gone
    }
    finally {
      listening = false;
      handler.connectionLost(connection);
    }
  }
}

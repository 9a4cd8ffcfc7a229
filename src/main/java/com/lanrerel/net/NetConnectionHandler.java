package com.lanrerel.net;

/**
 * Receives the messages arriving on NetConnections.
 */
public interface NetConnectionHandler {

  /**
   * Called for each message received on the given connection.
   */
  public void handleMessage(Object message, NetConnection connection);

  /**
   * Called once when the given connection was closed or broke down.
   */
  public void connectionLost(NetConnection connection);
}

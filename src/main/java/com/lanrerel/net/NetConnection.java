package com.lanrerel.net;

import java.io.Closeable;
import java.io.IOException;

/**
 * A two-way connection that carries whole objects as messages.
 * Equality is identity, so a connection can serve as a map key.
 */
public interface NetConnection extends Closeable {

  /**
   * Sends the given object to the other side.
   */
  public void sendMessage(Object message) throws IOException;

  /**
   * Blocks until the next object arrives from the other side.
   *
   * @throws java.io.EOFException if the other side closed the connection
   */
  public Object receiveMessage() throws IOException;

  /**
   * Returns false once the connection was closed or broke down.
   */
  public boolean isActive();

  @Override
  public void close() throws IOException;
}

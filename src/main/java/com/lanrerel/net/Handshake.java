package com.lanrerel.net;

import java.io.IOException;

/**
 * The Handshake interface is used for the NetConnection class to implement
 * the handshake procedure between server and client.
 */
public interface Handshake {

  /**
   * Returns a String identifying this handshake.
   */
  public String getIdentificationString();
  
  /**
   * Returns the answer to the given handshake question.
   */
  public Object getHandshakeAnswer(Object param);
  
  /**
   * Paired with getHandshakeAnswer, which takes a question object and returns its answer.
   */
  public Object getHandshakeQuestion();
  
  /**
   * Performs the server-side part of the handshake.
   *
   * @throws HandshakeException if the handshake was not successful
   */
  public void serverHandshake(NetConnection net) 
      throws IOException, HandshakeException;

  /**
   * Performs the client-side part of the handshake.
   *
   * @throws HandshakeException if the handshake was not successful
   */
  public void clientHandshake(NetConnection net) 
      throws IOException, HandshakeException;
}

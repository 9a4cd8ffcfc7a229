/*
 * Proves that both sides share the same identification string: the server sends a random Long, the
 * client returns the id, a colon and that number, and the server compares it with the answer it
 * computes itself. Each side then throws HandshakeException if the result is refused.
 */
package com.lanrerel.net;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * A handshake by a shared identification string: the server sends a random
 * question and the client must answer it together with the same identification.
 */
public class SimpleHandshake implements Handshake {

  private static final SecureRandom random = new SecureRandom();

  private final String id;

  public SimpleHandshake(String id) {
    if(id == null)
      throw new NullPointerException();
    this.id = id;
  }

  @Override
  public String getIdentificationString() {
    return id;
  }

  @Override
  public Object getHandshakeAnswer(Object param) {
    // For example, id "abc" and question 42 give "abc:42".
    return id + ":" + param;
  }

  @Override
  public Object getHandshakeQuestion() {
    return Long.valueOf(random.nextLong());
  }

  @Override
  public void serverHandshake(NetConnection net) throws IOException, HandshakeException {
    Object question = getHandshakeQuestion();
    net.sendMessage(question);
    Object answer = net.receiveMessage();
    boolean ok = getHandshakeAnswer(question).equals(answer);
    // The result goes out even on a mismatch, so the client learns of the refusal before the
    // server throws.
    net.sendMessage(Boolean.valueOf(ok));
    if(!ok)
      throw new HandshakeException();
  }

  @Override
  public void clientHandshake(NetConnection net) throws IOException, HandshakeException {
    net.sendMessage(getHandshakeAnswer(net.receiveMessage()));
    // Any reply other than Boolean.TRUE, null included, counts as refusal.
    if(!Boolean.TRUE.equals(net.receiveMessage()))
      throw new HandshakeException();
  }

  @Override
  public String toString() {
    return "SimpleHandshake[" + id + "]";
  }
}

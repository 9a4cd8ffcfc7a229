/*
 * Signals a failed handshake as an IOException. Each constructor supplies its own default message,
 * and the cause-taking constructors attach the given failure as the cause.
 */
package com.lanrerel.net;

import java.io.IOException;

public class HandshakeException extends IOException {

  private static final long serialVersionUID = 6718445048018685292L;

  public HandshakeException() {
    this("signatures did not match during NetConnection handshake");
  }

  public HandshakeException(String msg) {
    super(msg);
  }

  public HandshakeException(IOException cause) {
    super("connection failure during handshake");
    this.initCause(cause);
  }

  public HandshakeException(Throwable cause) {
    super("error encountered during handshake");
    this.initCause(cause);
  }
}

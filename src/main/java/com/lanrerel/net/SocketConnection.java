package com.lanrerel.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.List;

/**
 * A NetConnection over a TCP socket carrying serialized objects.
 */
public class SocketConnection implements NetConnection {

  /** What a handshake sends: its question, answer and result. */
  private static final List<Class<?>> HANDSHAKE_CLASSES = List.of(Long.class, Number.class, String.class, Boolean.class);

  private final Socket socket;
  private final ObjectOutputStream out;
  private final ObjectInputStream in;
  private volatile boolean active = true;
  private boolean autoReset;
  private volatile boolean handshakeOnly;

  /**
   * Opens the object streams on an already connected socket; no handshake is done.
   */
  public SocketConnection(Socket socket) throws IOException {
    this.socket = socket;
    // the output header must go out first, or both sides wait for each other's header
    this.out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    out.flush();
    this.in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
    // a JVM-wide filter still checks all that this one lets pass
    final ObjectInputFilter serialFilter = ObjectInputFilter.Config.getSerialFilter();
    in.setObjectInputFilter(info -> handshakeOnly && info.serialClass() != null && !HANDSHAKE_CLASSES.contains(info.serialClass())
        ? ObjectInputFilter.Status.REJECTED : serialFilter == null ? ObjectInputFilter.Status.UNDECIDED : serialFilter.checkInput(info));
  }

  /**
   * While set, only the values a handshake sends are read; any other class is refused unread.
   */
  void setHandshakeOnly(boolean handshakeOnly) {
    this.handshakeOnly = handshakeOnly;
  }

  /**
   * Connects to the given server and performs the client side of the handshake.
   *
   * @throws HandshakeException if the server did not accept the handshake
   */
  public static SocketConnection createConnection(String host, int port, Handshake handshake)
      throws IOException {
    Socket socket = new Socket(host, port);
    SocketConnection con;
    try {
      con = new SocketConnection(socket);
    }
    catch(IOException ex) {
      socket.close();
      throw ex;
    }
    if(handshake != null) {
      try {
        handshake.clientHandshake(con);
      }
      catch(IOException ex) {
        con.close();
        throw ex;
      }
    }
    return con;
  }

  /**
   * If set, the stream forgets the objects already sent after each message,
   * so a changed object is sent again in full and sent objects are not kept in memory.
   */
  public synchronized void setAutoReset(boolean autoReset) {
    this.autoReset = autoReset;
  }

  @Override
  public synchronized void sendMessage(Object message) throws IOException {
    try {
      out.writeObject(message);
      if(autoReset)
        out.reset();
      out.flush();
    }
    catch(IOException ex) {
      active = false;
      throw ex;
    }
  }

  @Override
  public Object receiveMessage() throws IOException {
    try {
      return in.readObject();
    }
    catch(ClassNotFoundException ex) {
      throw new IOException(ex);
    }
    catch(IOException ex) {
      active = false;
      throw ex;
    }
  }

  @Override
  public boolean isActive() {
    return active && !socket.isClosed();
  }

  @Override
  public void close() throws IOException {
    active = false;
    socket.close();
  }

  @Override
  public String toString() {
    return "SocketConnection[" + socket.getRemoteSocketAddress() + "]";
  }
}

package com.lanrerel.ooffice;

import com.sun.star.io.BufferSizeExceededException;
import com.sun.star.io.IOException;
import com.sun.star.io.NotConnectedException;
import com.sun.star.io.XOutputStream;

import java.io.ByteArrayOutputStream;

/**
 * An XOutputStream that is a ByteArrayOutputStream
 *
 */
public class OOOutputStream extends ByteArrayOutputStream implements XOutputStream {

  /**
   * Create a new output stream with an initial buffer of 32 KB
   *
   */
  public OOOutputStream() {
    // The initial buffer is 32 * 1024 = 32768 bytes and grows as needed.
    super(32 * 1024);
  }

  /**
   * @throws NotConnectedException
   * @throws BufferSizeExceededException
   * @throws IOException
   */
  @Override
  public void closeOutput() throws NotConnectedException, BufferSizeExceededException, IOException {
    try {
      // Closing a ByteArrayOutputStream has no effect, so the written bytes stay readable
      // afterwards.
      super.close();
    } catch (java.io.IOException ex) {
      // The java.io.IOException is rethrown as the UNO IOException, with the original kept as its
      // cause.
      IOException iex = new IOException(ex.getMessage());
      iex.initCause(ex);
      throw iex;
    }
  }

  /**
   * @throws RuntimeException wrapping a java.io.IOException
   */
  @Override
  public void flush() {
    // This one method implements both OutputStream.flush and XOutputStream.flush, so it declares
    // no checked exception and wraps the java.io.IOException instead.
    try {
      super.flush();
    } catch (java.io.IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Implements both ByteArrayOutputStream.writeBytes (since Java 11) and XOutputStream.writeBytes,
   * so it declares no checked exception.
   */
  @Override
  public void writeBytes(byte[] bytes) {
    super.writeBytes(bytes);
  }
}

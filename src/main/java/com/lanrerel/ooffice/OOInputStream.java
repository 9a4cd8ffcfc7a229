package com.lanrerel.ooffice;

import com.lanrerel.io.Data;

import com.sun.star.io.BufferSizeExceededException;
import com.sun.star.io.IOException;
import com.sun.star.io.NotConnectedException;
import com.sun.star.io.XInputStream;
import com.sun.star.io.XSeekable;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * An XInputStream that is a ByteArrayInputStream, the counterpart of {@link OOOutputStream}.
 * The given stream is read completely when this one is created, so the office can also seek
 * in it.
 */
public class OOInputStream extends ByteArrayInputStream implements XInputStream, XSeekable {

  /**
   * Reads the given stream to its end and closes it.
   *
   * @throws java.io.IOException if the stream cannot be read
   */
  public OOInputStream(InputStream in) throws java.io.IOException {
    super(Data.toByteArray(in));
  }

  /**
   * Reads up to length bytes into data[0], which gets exactly the bytes read; 0 at the end.
   */
  @Override
  public int readBytes(byte[][] data, int length)
      throws NotConnectedException, BufferSizeExceededException, IOException {
    if (length < 0) {
      throw new BufferSizeExceededException("negative length: " + length);
    }
    int n = Math.min(length, available());
    data[0] = new byte[n];
    read(data[0], 0, n);
    return n;
  }

  /**
   * Same as readBytes: all bytes are at hand, so "some" are as many as asked for.
   */
  @Override
  public int readSomeBytes(byte[][] data, int maxLength)
      throws NotConnectedException, BufferSizeExceededException, IOException {
    return readBytes(data, maxLength);
  }

  @Override
  public void skipBytes(int length)
      throws NotConnectedException, BufferSizeExceededException, IOException {
    skip(length);
  }

  @Override
  public void closeInput() throws NotConnectedException, IOException {
    // Closing a ByteArrayInputStream has no effect; the bytes stay readable.
  }

  @Override
  public void seek(long position) throws com.sun.star.lang.IllegalArgumentException, IOException {
    if (position < 0 || position > count) {
      throw new com.sun.star.lang.IllegalArgumentException("position out of range: " + position);
    }
    pos = (int) position;
  }

  @Override
  public long getPosition() throws IOException {
    return pos;
  }

  @Override
  public long getLength() throws IOException {
    return count;
  }
}

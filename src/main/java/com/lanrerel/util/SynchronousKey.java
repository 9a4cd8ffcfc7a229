/*
 * Declares a two-way stream transform in which encode and decode each read an input stream, write
 * an output stream, and a signature string describes the key.
 */
package com.lanrerel.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

public interface SynchronousKey {

    public void encode(InputStream in, OutputStream out) throws IOException, GeneralSecurityException;

    public void decode(InputStream in, OutputStream out) throws IOException, GeneralSecurityException;

    public String getKeySignature();
}

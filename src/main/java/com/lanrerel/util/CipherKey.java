package com.lanrerel.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * A password based symmetric key (by default PBEWithMD5AndDES). Strings are encoded to Base64
 * text of the encrypted UTF-8 bytes and decoded back; streams are transformed as they are read.
 */
public class CipherKey implements SynchronousKey
{
	public static final String DEFAULT_ALGORITHM = "PBEWithMD5AndDES";
	public static final int DEFAULT_ITERATIONS = 17;

	private static final byte[] DEFAULT_SALT = {
		(byte) 0x4c, (byte) 0x61, (byte) 0x9e, (byte) 0x17,
		(byte) 0xd2, (byte) 0x3b, (byte) 0x80, (byte) 0xf5 };

	private final String algorithm;
	private final byte[] salt;
	private final int iterations;
	private SecretKey key;

	/**
	 * A key for the password with the default algorithm, salt and iteration count.
	 */
	public CipherKey(String password) throws GeneralSecurityException
	{
		this(password.toCharArray(), DEFAULT_ALGORITHM, getDefaultSalt(), DEFAULT_ITERATIONS);
	}

	public CipherKey(char[] password, String algorithm, byte[] salt, int iterations)
		throws GeneralSecurityException
	{
		this.algorithm = algorithm;
		this.salt = salt.clone();
		this.iterations = iterations;
		setPassword(password);
	}

	/**
	 * @return a copy of the 8 byte salt used when none is given
	 */
	public static byte[] getDefaultSalt()
	{
		return DEFAULT_SALT.clone();
	}

	public synchronized void setPassword(char[] password) throws GeneralSecurityException
	{
		key = SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password));
	}

	private synchronized Cipher cipher(int mode) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(mode, key, new PBEParameterSpec(salt, iterations));
		return cipher;
	}

	/**
	 * @return the Base64 text of the encrypted text
	 */
	public String encode(String text) throws GeneralSecurityException
	{
		byte[] bytes = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * @param encoded text made by {@link #encode(String)}
	 * @throws GeneralSecurityException if the key does not match the content
	 * @throws IllegalArgumentException if the text is not Base64
	 */
	public String decode(String encoded) throws GeneralSecurityException
	{
		byte[] bytes = Base64.getDecoder().decode(encoded.trim());
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(bytes), StandardCharsets.UTF_8);
	}

	/**
	 * Decodes a stored (encoded) value such as a password from a settings file.
	 *
	 * @throws IllegalArgumentException if the value cannot be decoded with this key
	 */
	public String get(String encoded)
	{
		try
		{
			return decode(encoded);
		}
		catch (GeneralSecurityException ex)
		{
			throw new IllegalArgumentException("value cannot be decoded with this key", ex);
		}
	}

	public void encode(InputStream in, OutputStream out) throws IOException, GeneralSecurityException
	{
		transfer(in, new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE)));
	}

	public void decode(InputStream in, OutputStream out) throws IOException, GeneralSecurityException
	{
		transfer(new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE)), out);
	}

	private static void transfer(InputStream in, OutputStream out) throws IOException
	{
		try (InputStream i = in; OutputStream o = out)
		{
			i.transferTo(o);
		}
	}

	/**
	 * @return the algorithm and a SHA-1 digest of key and salt; equal for equal keys, without
	 *         revealing the password
	 */
	public synchronized String getKeySignature()
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(key.getEncoded());
			md.update(salt);
			StringBuilder sb = new StringBuilder(algorithm).append(':').append(iterations).append(':');
			for (byte b : md.digest())
				sb.append(String.format("%02x", b));
			return sb.toString();
		}
		catch (GeneralSecurityException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}

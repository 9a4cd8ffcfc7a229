package com.lanrerel.db;

import com.lanrerel.io.Data;
import com.lanrerel.util.Strings;

@SuppressWarnings("hiding")
public class SecureUserImpl extends UserImpl {
	private static final long serialVersionUID = 2715888965765341277L;
	
	private static String saltSeparator = "@";

	public SecureUserImpl(Object id, String name, String passwordHash, boolean enabled, String description) {
		super(id, name, passwordHash, enabled, description);
	}

	public SecureUserImpl(Object id, String name, String passwordHash, boolean active) {
		super(id, name, passwordHash, active);
	}

	public SecureUserImpl(Object id, String name) {
		super(id, name);
	}

	public SecureUserImpl(Object id, User user) {
		super(id, user);
	}

	public SecureUserImpl(Object idAndName) {
		super(idAndName);
	}

	/**
	 * Result format is Base64(digest) + "@" + Base64(salt). The salt is taken from the currently
	 * stored hash, so hashing the same password again gives the same string as the stored one. A
	 * fresh 8-byte salt is used only when no salt is stored.
	 */
	@Override
	protected String hashPassword(char[] password) {
		// A null password is hashed as the empty password, so a digest is always produced.
		if (password == null) // guarantee always a secure digest
			password = new char[0];

			byte[] salt = extractSaltFromHash(this.getPasswordHash());

			if (salt == null) {
				salt = generateInitalSalt();
			}

			String hash = Strings.secureHash(new String(password), salt);
			// The hex digest is turned back into bytes and re-encoded in Base64, which is shorter.
			// For example, 32 bytes take 64 hex characters but only 44 in Base64.
			hash = Data.encodeBase64(Strings.hexToBytes(hash));

			// serialize salt and attach it to the hash:
			return hash + saltSeparator + Data.encodeBase64(salt);
	}
	
	/**
	 * The hash must store the hash-part as well as the salt
	 * separated by an at sign. 
	 * @param hash the stored hash
	 * @return null, if the hash is null or no salt is stored in the hash
	 */
	private byte[] extractSaltFromHash(String hash) {
		if (hash == null)
			return null;
		
		int i = hash.indexOf(saltSeparator);
		// No separator, or a separator as the last character, means no salt and a null result.
		// Base64 never contains "@", so the first "@" is the separator.
		if (i < 0 || i == hash.length()-1)
			return null;

		// extract salt
		String str = hash.substring(i+1);

		// deserialize the salt
		return Data.decodeBase64(str);
	}

	protected byte[] generateInitalSalt() {
		return Data.generateSalt(8);
	}
}

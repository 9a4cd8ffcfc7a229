package com.lanrerel.calendar;

/**
 * One NTP (RFC 1305 / SNTP, RFC 4330) packet of 48 bytes. Timestamps are seconds
 * since 1 January 1900 as doubles.
 */
public class NtpMessage {

	/** leap indicator, 2 bits */
	public byte leapIndicator = 0;
	/** version number, 3 bits */
	public byte version = 3;
	/** mode, 3 bits: 3 is client, 4 is server */
	public byte mode = 0;
	public short stratum = 0;
	public byte pollInterval = 0;
	public byte precision = 0;
	public double rootDelay = 0;
	public double rootDispersion = 0;
	public byte[] referenceIdentifier = {0, 0, 0, 0};
	public double referenceTimestamp = 0;
	public double originateTimestamp = 0;
	public double receiveTimestamp = 0;
	public double transmitTimestamp = 0;

	/**
	 * A client request (mode 3) stamped with the current time as its transmit timestamp.
	 */
	public NtpMessage() {
		this.mode = 3;
		this.transmitTimestamp = (System.currentTimeMillis() / 1000.0) + NTPClient.TIME_OFFSET;
	}

	/**
	 * Parses a packet received from the network.
	 */
	public NtpMessage(byte[] array) {
		leapIndicator = (byte) ((array[0] >> 6) & 0x3);
		version = (byte) ((array[0] >> 3) & 0x7);
		mode = (byte) (array[0] & 0x7);
		stratum = (short) (array[1] & 0xff);
		pollInterval = array[2];
		precision = array[3];
		rootDelay = array[4] * 256.0 + (array[5] & 0xff) + (array[6] & 0xff) / 256.0 + (array[7] & 0xff) / 65536.0;
		rootDispersion = (array[8] & 0xff) * 256.0 + (array[9] & 0xff) + (array[10] & 0xff) / 256.0 + (array[11] & 0xff) / 65536.0;
		referenceIdentifier = new byte[] {array[12], array[13], array[14], array[15]};
		referenceTimestamp = decodeTimestamp(array, 16);
		originateTimestamp = decodeTimestamp(array, 24);
		receiveTimestamp = decodeTimestamp(array, 32);
		transmitTimestamp = decodeTimestamp(array, 40);
	}

	/**
	 * Returns the 48 bytes of this packet.
	 */
	public byte[] toByteArray() {
		byte[] p = new byte[48];
		p[0] = (byte) (leapIndicator << 6 | version << 3 | mode);
		p[1] = (byte) stratum;
		p[2] = pollInterval;
		p[3] = precision;
		int delay = (int) (rootDelay * 65536.0);
		int dispersion = (int) (rootDispersion * 65536.0);
		for (int i = 0; i < 4; i++) {
			p[4 + i] = (byte) (delay >> (24 - 8 * i));
			p[8 + i] = (byte) (dispersion >> (24 - 8 * i));
		}
		System.arraycopy(referenceIdentifier, 0, p, 12, 4);
		encodeTimestamp(p, 16, referenceTimestamp);
		encodeTimestamp(p, 24, originateTimestamp);
		encodeTimestamp(p, 32, receiveTimestamp);
		encodeTimestamp(p, 40, transmitTimestamp);
		return p;
	}

	/**
	 * Reads the 64-bit fixed point timestamp at the given offset: 32 bits of seconds, 32 bits of fraction.
	 */
	public static double decodeTimestamp(byte[] array, int pointer) {
		long seconds = 0;
		long fraction = 0;
		for (int i = 0; i < 4; i++) {
			seconds = (seconds << 8) | (array[pointer + i] & 0xff);
			fraction = (fraction << 8) | (array[pointer + 4 + i] & 0xff);
		}
		return seconds + fraction / 4294967296.0;
	}

	/**
	 * Writes the timestamp (seconds since 1900) as 64-bit fixed point at the given offset.
	 */
	public static void encodeTimestamp(byte[] array, int pointer, double timestamp) {
		long seconds = (long) timestamp;
		long fraction = (long) ((timestamp - seconds) * 4294967296.0);
		for (int i = 0; i < 4; i++) {
			array[pointer + i] = (byte) (seconds >> (24 - 8 * i));
			array[pointer + 4 + i] = (byte) (fraction >> (24 - 8 * i));
		}
	}
}

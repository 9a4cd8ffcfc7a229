/*
 * Pairs each underline style with the short code stored under CharUnderline; applyTo sets that
 * code on an object via OfficeUtils.setXPropertyValue, and fromValue looks a code up.
 */
package com.lanrerel.ooffice;

public enum Underline {
	NONE((short) 0), SINGLE((short) 1),
	DOUBLE((short) 2), DOTTED((short) 3),
	DONTKNOW((short) 4), DASH((short) 5),
	LONGDASH((short) 6), DASHDOT((short) 7),
	DASHDOTDOT((short) 8), BOLD((short) 12),
	BOLDDOTTED((short) 13), BOLDDASH((short) 14),
	BOLDLONGDASH((short) 15), BOLDDASHDOT((short) 16),
	/**
	 * Declaration order differs from code order, so ordinal() is not the code; WAVE, for example,
	 * is 10.
	 */
	BOLDDASHDOTDOT((short) 17), WAVE((short) 10),
	BOLDWAVE((short) 18), SMALLWAVE((short) 9),
	DOUBLEWAVE((short) 11);
	
	public static final String KEY = "CharUnderline";
	
	private final short value;
	
	private Underline(short value) {
		this.value = value;
	}
	
	public short getValue() {
		return value;
	}

	public static Underline fromValue(int value) {
		for (Underline u : values()) {
			if (u.value == value) {
				return u;
			}
		}
		// An unmatched code such as 19 becomes the message.
		throw new IllegalArgumentException(String.valueOf(value));
	}
	
	public void applyTo(Object text) throws IllegalArgumentException, OfficeException {
		OfficeUtils.setXPropertyValue(text, KEY, getValue());
	}
}

/*
 * Holds each paragraph alignment with its numeric code; applyTo writes that code as a short to the
 * object's alignment property, and fromValue maps a code back.
 */
package com.lanrerel.ooffice;

public enum ParagraphAlignment {
	
	BLOCK(2), CENTER(3), LEFT(0),
	RIGHT(1), STRETCH(4);

	public static final String KEY = "ParaAdjust";
	
	private final int n;

	private ParagraphAlignment(int n) {
		this.n = n;
	}

	public short getValue() {
		return (short) n;
	}

	public static ParagraphAlignment fromValue(int value) {
		for (ParagraphAlignment p : values()) {
			if (value == p.n) {
				return p;
			}
		}
		// Codes outside 0 to 4 match no constant.
		throw new IllegalArgumentException();
	}
	
	public void applyTo(Object text) throws IllegalArgumentException, OfficeException {
		OfficeUtils.setXPropertyValue(text, KEY, getValue());
	}
}

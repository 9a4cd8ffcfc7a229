package com.lanrerel.crm;

import java.io.Serializable;

/**
 * A telephone number as the user wrote it. toString gives the number back unchanged,
 * so it can be stored as text and read in again.
 */
public class PhoneNumber implements Serializable {

	private static final long serialVersionUID = 1783203920348761521L;

	private final String number;

	public PhoneNumber(String number) {
		if (number == null)
			throw new NullPointerException();
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PhoneNumber && ((PhoneNumber) obj).number.equals(number);
	}

	@Override
	public int hashCode() {
		return number.hashCode();
	}

	@Override
	public String toString() {
		return number;
	}
}

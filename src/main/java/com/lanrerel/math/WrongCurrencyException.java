/*
 * Unchecked exception for mismatched currencies; its constructors build the message "wrong
 * currency: " followed by the currency, given directly or taken from a CurrencyUnit.
 */
package com.lanrerel.math;

import java.util.Currency;

/**
 * Thrown when mismatched/incompatible currencies appear in an operation.
 */
public class WrongCurrencyException extends RuntimeException {
	private static final long serialVersionUID = -7073663553789104703L;

	public WrongCurrencyException() {
		super();
	}
	public WrongCurrencyException(CurrencyUnit unit) {
		this(unit.getCurrency());
	}
	public WrongCurrencyException(Currency c) {
		super("wrong currency: " + c);
	}
}

/*
 * Wraps a java.util.Currency as a unit, taking its code and name from the currency, looking up the
 * symbol per locale, and sharing one instance per currency through a cache.
 */
package com.lanrerel.math;

import com.lanrerel.util.Localized;
import com.lanrerel.util.Wrapped;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CurrencyUnit extends DefaultUnit implements Wrapped<Currency> {
	private static final long serialVersionUID = -5547716110731977429L;
	/**
	 * Filled only by the synchronized asUnit, keyed by currency.
	 */
	private static Map<Currency, CurrencyUnit> cache = new HashMap<>();
	
	private final Currency c;
	
	@Deprecated
	public CurrencyUnit(Currency c) {
		super(c.getCurrencyCode(), c.toString());
		this.c = c;
	}
	
	public Currency getCurrency() {
		return c;
	}
	
	@Override
	@Localized
	public String getUnitSymbol() {
		return getUnitSymbol(getLocale());
	}
	
	private String getUnitSymbol(Locale locale) {
		// A null locale falls back to the JVM default locale.
		return c.getSymbol(locale == null ? Locale.getDefault() : locale);
	}
	
	@Override
	public Currency unwrap() {
		return getCurrency();
	}
	
	public static CurrencyUnit fromSymbol(String symbol) {
		try {
			// Currency.getInstance throws IllegalArgumentException for an unknown currency code,
			// which yields null here.
			Currency c = Currency.getInstance(symbol);
			return asUnit(c);
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}
	
	/**
	 * Returns the cached unit when present, otherwise creates, stores and returns a new one.
	 */
	public static synchronized CurrencyUnit asUnit(Currency c) {
		CurrencyUnit u = cache.get(c);
		if (u != null) return u;
		u = new CurrencyUnit(c);
		cache.put(c, u);
		return u;
	}
}

/*
 * Money arithmetic and locale formatting, then a MoneyConverter with EUR as base currency. Each
 * added rate is units of that currency per euro: conversions divide into euros or multiply out of
 * them, and results are rounded to cents.
 */
package com.lanrerel.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

import org.junit.Test;

/**
 * Money arithmetic, formatting and conversion between currencies.
 */
public class MoneyTest {

	@Test
	public void moneyAndConversion() {
		Currency eur = Currency.getInstance("EUR");
		Currency usd = Currency.getInstance("USD");
		Money price = new Money(new BigDecimal("19.99"), eur);
		// 19.99 × 3 = 59.97, plus 0.03 gives 60.00.
		Money total = price.multiply(3).add(new Money(new BigDecimal("0.03"), eur));
		assertEquals(new Money(new BigDecimal("60.00"), eur), total);
		assertEquals("$1,234.50", new Money(new BigDecimal("1234.5"), usd).toString(Locale.US));

		MoneyConverter converter = new MoneyConverter(eur);
		converter.addCurrency(eur, BigDecimal.ONE);
		converter.addCurrency(usd, new BigDecimal("1.10"));
		// 11.00 / 1.10 = 10.00 euros.
		assertEquals(new Money(new BigDecimal("10.00"), eur), converter.convertToBaseCurrency(new Money(new BigDecimal("11.00"), usd)));
		converter.addCurrency(Currency.getInstance("CHF"), new BigDecimal("0.96"));
		// 100 / 0.96 = 104.1666…, rounded to 104.17; this Money is built from a currency code
		// string.
		assertEquals(new Money(new BigDecimal("104.17"), eur), converter.convertToBaseCurrency(new Money(new BigDecimal("100"), "CHF")));
		// The other way round: 20.00 × 1.10 = 22.00 dollars.
		assertEquals(new Money(new BigDecimal("22.00"), usd), converter.convertToCurrency(new Money(new BigDecimal("20.00"), eur), usd));
		CurrencyUnit dollar = CurrencyUnit.fromSymbol("USD");
		// 19.99 × 1.10 = 21.989, rounded to 21.99.
		assertEquals(new Money(new BigDecimal("21.99"), usd), converter.convert(price.toMeasure(), dollar));
		// asUnit returns the very instance fromSymbol found, and an unknown code gives null.
		assertTrue(dollar == CurrencyUnit.asUnit(usd) && CurrencyUnit.fromSymbol("XYZ") == null);
		assertEquals("$", dollar.getUnitSymbol());
		// 11.00 dollars are 10.00 euros, more than 9.99 euros, so the result is positive.
		assertTrue(converter.compare(new Money(new BigDecimal("11.00"), usd), new Money(new BigDecimal("9.99"), eur)) > 0);
	}
}

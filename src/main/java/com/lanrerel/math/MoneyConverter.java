package com.lanrerel.math;

import com.lanrerel.util.Converter;
import com.lanrerel.util.PatternExtractor;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This class converts money values from one currency to another.
 * 
 */
public class MoneyConverter implements Serializable, Comparator<Money>, Converter<Money, Money>, UnitConverter {

	private static final long serialVersionUID = 7804795522958550100L;

	private final Currency baseCurrency;
	/** map from currency to exchange rates from one unit for the local currency */
	private final Hashtable<Currency, BigDecimal> map = new Hashtable<Currency, BigDecimal>();

	/**
	 * Constructor.
	 */
	public MoneyConverter() {
		this(Currency.getInstance(Locale.getDefault()));
	}

	/**
	 * Constructor.
	 * 
	 * @param baseCurrency
	 *            the base currency
	 */
	public MoneyConverter(Currency baseCurrency) {
		// The base currency must never be null, because every conversion compares against it.
		if (baseCurrency == null) {
			throw new NullPointerException();
		}
		this.baseCurrency = baseCurrency;
	}

	/**
	 * Returns the "main" currency.
	 * 
	 * @return the base currency
	 */
	public Currency getBaseCurrency() {
		return this.baseCurrency;
	}

	/**
	 * Returns if the converted currency is known.
	 * 
	 * @param c
	 *            a currency
	 * @return true if supported else false
	 */
	public boolean contains(Currency c) {
		return this.map.containsKey(c);
	}

	/**
	 * Returns a list of currencies known by this converter.
	 * 
	 * @return a set of currencies
	 */
	public Set<Currency> getKnownCurrencies() {
		return Collections.unmodifiableSet(this.map.keySet());
	}

	/**
	 * Returns the exchange rate currency to the local currency.
	 * 
	 * @param currency
	 *            a currency
	 * @return the stored exchange rate
	 */
	public BigDecimal getExchangeRate(Currency currency) {
		return this.map.get(currency);
	}

	/**
	 * Returns the exchange rate currency to the local currency.
	 * 
	 * @param money
	 *            a money value
	 * @return the stored exchange rate
	 */
	public BigDecimal getExchangeRate(Money money) {
		return this.map.get(money.getCurrency());
	}

	/**
	 * Adds a new currency with an exchange rate. Overwrites the exchange rate
	 * of the currency, if the currency is already known.
	 * 
	 * @param c
	 *            the currency
	 * @param exchangeRate
	 *            the exchange value between this currency an the local one
	 * @return the overwritten value if it already existed, otherwise null
	 */
	public BigDecimal addCurrency(Currency c, double exchangeRate) {
		return addCurrency(c, BigDecimal.valueOf(exchangeRate));
	}

	/**
	 * Adds a new currency with an exchange rate. Overwrites the exchange rate
	 * of the currency, if the currency is already known.
	 * 
	 * @param c
	 *            the currency
	 * @param exchangeRate
	 *            the exchange value between this currency an the local one
	 * @return the overwritten value if it already existed, otherwise null
	 */
	public BigDecimal addCurrency(Currency c, BigDecimal exchangeRate) {
		return this.map.put(c, exchangeRate);
	}

	/**
	 * Removes a currency from this converter.
	 * 
	 * @param c
	 *            a currency
	 * @return the removed exchange rate if it existed, otherwise null
	 */
	public BigDecimal removeCurrency(Currency c) {
		return this.map.remove(c);
	}

	/**
	 * Converts a money value to the "local" currency.
	 * 
	 * @param m
	 *            a Money value
	 * @return the local currency value
	 */
	public Money convertToBaseCurrency(Money m) throws WrongCurrencyException {
		// Money already in the base currency is returned without a lookup, so the base currency
		// needs no entry for this direction.
		if (m.getCurrency().equals(this.baseCurrency)) {
			return m;
		}
		try {
			// Rates are units of the currency per one base unit, so converting to base divides.
			// For example, with a USD rate of 1.10, 11.00 USD becomes 10.00 in the base currency.
			BigDecimal nv = m.getValue();
			// The quotient is rounded half up to the base currency's fraction digits, so 100 CHF
			// at a rate of 0.96 becomes 104.17. An unknown currency yields a null rate and a
			// NullPointerException, which is turned into WrongCurrencyException.
			nv = nv.divide(this.map.get(m.getCurrency()), this.baseCurrency.getDefaultFractionDigits(), RoundingMode.HALF_UP);
			return new Money(nv, this.baseCurrency);
		} catch (NullPointerException ex) {
			// the currency is unknown
			throw new WrongCurrencyException(m.getCurrency());
		}
	}

	/**
	 * Converts a money value to another currency.
	 * 
	 * @param m
	 *            the original money
	 * @param c
	 *            the new currency
	 * @return the money in the new currency
	 */
	public Money convertToCurrency(Money m, Currency c) {
		try {
			// The target rate multiplies the base amount. The target needs an entry in the map
			// even when it is the base currency; otherwise the null rate leads to
			// WrongCurrencyException.
			return convertToBaseCurrency(m).convertTo(c, this.map.get(c));
		} catch (NullPointerException ex) {
			throw new WrongCurrencyException();
		}
	}

	/**
	 * Compares its two money objects for order. Returns a negative integer,
	 * zero, or a positive integer as the first argument is less than, equal to,
	 * or greater than the second.
	 * 
	 * @param m1
	 *            the first money value
	 * @param m2
	 *            the second money value
	 * @throws WrongCurrencyException
	 *             if comparing the money of different currency or is not
	 *             convertible to BigDecimal
	 */
	@Override
	public int compare(final Money m1, final Money m2) throws WrongCurrencyException {
		if (m1.getCurrency().equals(m2.getCurrency())) {
			// Equal currencies compare directly, without rates, so this also works for currencies
			// that are not in the map.
			return m1.getValue().compareTo(m2.getValue());
		}
		// Both values are rounded to the base currency's scale before comparing, so amounts that
		// differ only below that scale compare as equal.
		return convertToBaseCurrency(m1).compareTo(convertToBaseCurrency(m2));
	}

	/**
	 * Aggregates the money values of a map by a certain pattern. The money is
	 * converted to the base currency and then aggregated.
	 * 
	 * @param <T>
	 *            the type of the key that is aggregated further
	 * @param <P>
	 *            the new money map entry key
	 * @param map
	 *            a Map value
	 * @param extractor
	 *            the pattern for aggregation
	 * @return a new HashMap with the aggregated values
	 */
	public <P, T> HashMap<P, Money> aggregate(Map<T, Money> map, PatternExtractor<T, P> extractor)
			throws WrongCurrencyException {
		HashMap<P, Money> result = new HashMap<P, Money>();
		for (T key : map.keySet()) {
			P matchedKey = extractor.extractPattern(key);
			Money m = result.get(matchedKey);
			if (m == null) {
				// no match, just copy it
				result.put(matchedKey, convertToBaseCurrency(map.get(key)));
			} else {
				// add to previous money
				result.put(matchedKey, convertToBaseCurrency(map.get(key)).add(m));
			}
		}
		return result;
	}

	@Override
	public Money convert(Money source) {
		return convertToBaseCurrency(source);
	}

	@Override
	public Money convertBack(Money obj) throws UnsupportedOperationException {
		// Conversion only goes toward the base currency.
		throw new UnsupportedOperationException();
	}

	@Override
	public Money convert(Measurable source, Unit targetUnit) throws IllegalArgumentException, UnsupportedOperationException {
		// Both units must be CurrencyUnit; any other unit is rejected before conversion.
		if (!CurrencyUnit.class.isAssignableFrom(source.getUnit().getClass())) {
			throw new IllegalArgumentException("not a currency unit: " + source.getUnit());
		}
		if (!CurrencyUnit.class.isAssignableFrom(targetUnit.getClass())) {
			throw new IllegalArgumentException("not a currency unit: " + targetUnit);
		}
		
		// The amount is re-rounded to the source currency's scale before converting.
		Money m = new Money(source.getAmount(), (CurrencyUnit)source.getUnit());
		Currency c = ((CurrencyUnit)targetUnit).getCurrency();
		return convertToCurrency(m, c);
	}
}

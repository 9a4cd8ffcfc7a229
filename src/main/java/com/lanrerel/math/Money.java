package com.lanrerel.math;

import com.lanrerel.servlet.HtmlSupported;
import com.lanrerel.util.PatternExtractor;
import com.lanrerel.util.Strings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class represents a currency value with an actual amount (value) and a
 * currency (e.g. EUR, GBP or USD).
 * 
 * The sorting just works if both operands are of the same currency. In all
 * other cases a WrongCurrencyException is thrown. Comparisons to zero are the
 * only exception. They are independent from the currency.
 * 
 * This class is immutable, hence all operations are thread safe.
 */
public final class Money extends Number implements Comparable<Money>, Addable<Money>, Measurable, HtmlSupported {

	private static final long serialVersionUID = -4973398705731809185L;
	/** public constant representing no money */
	public static final Money NO_MONEY = new Money((BigDecimal.ZERO));

	// ------------------------------------------------------------------------------------
	// property access

	private final CurrencyUnit currency;
	/**
	 * Always carries the scale of the currency's default fraction digits, set by the main
	 * constructor.
	 */
	private final BigDecimal value;

	/**
	 * Constructs a money value in the system currency. Prefer using the
	 * variable NO_MONEY instead to save memory. 0 is the default value.
	 * 
	 * @deprecated use NO_MONEY
	 */
	@Deprecated
	public Money() {
		this(BigDecimal.ZERO);
	}

	/**
	 * Constructs a money value in the system currency.
	 * 
	 * @param amount
	 *            the value as double. Will be rounded to the used currency.
	 */
	public Money(double amount) {
		// BigDecimal.valueOf(double) goes through Double.toString, so 0.1 stays 0.1 and does not
		// become its long binary expansion.
		this(BigDecimal.valueOf(amount));
	}

	/**
	 * Constructs a money value with an number in its default currency.
	 * 
	 * @param value
	 *            the value to represent
	 */
	public Money(Number value) {
		// A null number becomes zero through MyMath.valueOf.
		this(MyMath.valueOf(value));
	}

	/**
	 * Constructs a money value with an number in the system currency.
	 * 
	 * @param value
	 *            the value to represent
	 */
	public Money(BigDecimal value) {
		// The currency comes from the default locale at construction time, so the same call can
		// give different currencies on differently configured machines.
		this(value, Currency.getInstance(Locale.getDefault()));
	}

	/**
	 * Constructs a money value with an number in the given currency. The
	 * currency can be any of Currency.getAvailableCurrencies().
	 * 
	 * @param value
	 *            the value to represent
	 * @param currency
	 *            the currency
	 */
	public Money(Number value, Currency currency) {
		this(MyMath.valueOf(value), currency);
	}

	/**
	 * Constructs a money value with an number in the given currency. Only the
	 * given default currencies are accepted (see Currency.getAvailableCurrencies()).
	 * 
	 * @param value
	 *            a number
	 * @param currencyCode
	 *            the currency code like "EUR" or "USD". The currency code
	 *            must be available in
	 *            java.util.Currency.getAvailableCurrencies().
	 * @throws NullPointerException
	 *             if the currency code is null
	 * @throws IllegalArgumentException
	 *             if the currency code is not a supported ISO 4217 code
	 */
	public Money(BigDecimal value, String currencyCode) throws NullPointerException, IllegalArgumentException {
		this(value, Currency.getInstance(currencyCode));
	}

	/**
	 * Constructs a money value with an number in the given currency. Only the
	 * given default currencies are accepted (see Currency.getAvailableCurrencies()).
	 * 
	 * @param value
	 *            a number
	 * @param currency
	 *            the currency
	 * @throws NullPointerException
	 *             if the currency code is null
	 * @throws IllegalArgumentException
	 *             if the currency are not an ISO 4217 code
	 */
	public Money(BigDecimal value, Currency currency) {
		this(value, CurrencyUnit.asUnit(currency));
	}

	/**
	 * Constructs a money value with an number in the given currency. Only the
	 * supported ISO 4217 values are accepted (see CurrencyUnit.values()). In special
	 * cases new obsolete units can be used by using the other constructor.
	 * 
	 * @param value
	 *            a number
	 * @param currency
	 *            the currency
	 * @throws NullPointerException
	 *             if the currency code is null
	 * @throws IllegalArgumentException
	 *             if the currency are not an ISO 4217 code
	 */
	public Money(Number value, CurrencyUnit currency) {
		this(MyMath.valueOf(value), currency);
	}

	/**
	 * Constructs a money value with an number in the given currency. Only the
	 * supported ISO 4217 values are accepted (see CurrencyUnit.values()). In special
	 * cases new obsolete units can be used by using the other constructor.
	 * 
	 * @param value
	 *            a number
	 * @param currencyUnit
	 *            the currency
	 * @throws NullPointerException
	 *             if the currency code is null
	 * @throws IllegalArgumentException
	 *             if the currency are not an ISO 4217 code
	 */
	public Money(BigDecimal value, CurrencyUnit currencyUnit) {
		// round half up to the fraction digits of the currency
		// The scale always becomes the currency's default fraction digits, and every other
		// constructor ends up here. For example, 2.345 in EUR is stored as 2.35, and 2.5 in JPY as
		// 3. HALF_UP moves ties away from zero, so -2.345 EUR becomes -2.35. equals and hashCode
		// rely on this shared scale.
		this.value = value.setScale(currencyUnit.getCurrency().getDefaultFractionDigits(), RoundingMode.HALF_UP);
		this.currency = currencyUnit;
	}

	/**
	 * Returns the rounded decimal value for the given currency.
	 * 
	 * @param amount
	 *            the amount
	 * @param currency
	 *            the currency
	 * @return the rounded number as big decimal
	 */
	public static BigDecimal round(Number amount, Currency currency) {
		// Rounds the same way as the constructor, so the result equals new Money(amount,
		// currency).getValue(). A null amount gives zero at the currency's scale.
		return MyMath.valueOf(amount).setScale(currency.getDefaultFractionDigits(), RoundingMode.HALF_UP);
	}

	@Override
	public final BigDecimal getAmount() {
		return this.value;
	}

	@Override
	public final CurrencyUnit getUnit() {
		return this.currency;
	}
	
	/**
	 * Returns the value of this number.
	 * 
	 * @return a BigDecimal
	 * @see getAmount()
	 */
	public final BigDecimal getValue() {
		return this.value;
	}

	@Override
	public final double doubleValue() {
		return this.value.doubleValue();
	}

	/**
	 * Returns the underlying currency value for this money value.
	 * 
	 * @return the currency for this money value
	 */
	public final Currency getCurrency() {
		return this.currency.getCurrency();
	}

	/**
	 * Returns true if this money is exactly worth nothing.
	 * 
	 * @return true if it's a zero money otherwise false
	 */
	public final boolean isZero() {
		// signum ignores scale, so 0, 0.00 and -0.00 all count as zero whatever the currency.
		return (this.value.signum() == 0);
	}

	/**
	 * Returns if this money is negative value of any currency.
	 * 
	 * @return true
	 */
	public final boolean isNegative() {
		return this.value.signum() == -1;
	}

	/**
	 * Returns if this money is positive value of any currency.
	 * 
	 * @return true
	 */
	public final boolean isPositive() {
		return this.value.signum() == 1;
	}
	
	/**
	 * Returns this money as measure.
	 * 
	 * @return the measured equivalent 
	 */
	public Measure<CurrencyUnit> toMeasure() {
		return new Measure<CurrencyUnit>(getAmount(), getUnit());
	}

	/**
	 * Returns if the this Money value can be converted to the other currency
	 * without any conversion rate. This method does not know about the actual
	 * exchange rates between the two currencies!!!
	 * 
	 * @param money
	 *            another money
	 * @return true if both currencies are the same
	 */
	public boolean isCompatibleTo(Money money) {
		// Zero is compatible with every currency. This lets NO_MONEY, which is in the locale
		// currency, be combined with or compared to money in any currency.
		if (isZero() || money.isZero()) {
			return true;
		}
		return this.currency.equals(money.currency);
	}

	/**
	 * Compares this Money object with the one passed as parameter.
	 * 
	 * @param money
	 *            the other money.
	 * @return < 0 if smaller, 0 if the same value and > 0 if this money is
	 *         larger than the other money accordingly
	 * @throws WrongCurrencyException
	 *             if comparing the money of different currency or is not zero
	 */
	@Override
	public int compareTo(Money money) throws WrongCurrencyException {
		if (!isCompatibleTo(money)) {
			// Reached only when both amounts are non-zero and the currencies differ.
			throw new WrongCurrencyException(money.currency.getCurrency());
		}
		return this.value.compareTo(money.value);
	}

	@Override
	public boolean equals(Object obj) {
		// be more intelligent for zero
		if (!(obj instanceof Money)) {
			return false;
		}
		Money m = (Money)obj;
		// Any two zeros are equal even across currencies. hashCode returns 0 for every zero to
		// stay consistent with this.
		if (m.isZero() && isZero()) {
			return true;
		}
		if (!this.currency.equals(m.currency)) {
			return false;
		}
		// BigDecimal.equals is scale-sensitive. Values of the same currency always share one
		// scale, so this compares amounts only.
		if (!this.value.equals(m.value)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		if (isZero()) {
			// zero values are equal regardless of currency and scale
			return 0;
		}
		// Non-zero values are equal only when both value and currency match, so combining both
		// hashes keeps the equals contract.
		return this.value.hashCode() + this.currency.hashCode();
	}

	@Override
	public String toString() {
		return toString(Locale.getDefault());
	}

	public String toString(Locale locale) {
		NumberFormat format = null;
		// Any exception from the locale-specific lookup, such as for a null locale, falls back to
		// the default locale's format below.
		try {
			format = NumberFormat.getCurrencyInstance(locale);
		} catch (Exception ignore) {
		}
		if (format == null) {
			format = NumberFormat.getCurrencyInstance();
		}
		// The symbol follows this money's currency, while the separators and layout follow the
		// given locale.
		format.setCurrency(this.currency.getCurrency());
		return format.format(this.value);
	}

	@Override
	public String toHtml(Object parameter) {
		// The parameter is ignored; the default locale is always used.
		return toHtml(Locale.getDefault());
	}

	public String toHtml(Locale locale) {
		// Spaces become non-breaking so the amount and symbol stay on one line. The replacement
		// runs after encoding so the inserted entity does not go through encodeXML.
		return Strings.encodeXML(toString(locale)).replace(" ", "&nbsp;");
	}

	/**
	 * Returns the absolute value of this money value.
	 * 
	 * @return the absolute value of this money.
	 */
	public final Money abs() {
		// A positive value returns this same instance; zero and negative values give a new one.
		if (this.value.signum() == 1) {
			return this;
		} else {
			return new Money(this.value.abs(), this.currency);
		}
	}

	/**
	 * Returns the signum of this money.
	 * 
	 * @return -1, 0 or 1 as the value is negative, zero or positive.
	 */
	public int signum() {
		return this.value.signum();
	}

	/**
	 * Returns the addition of the given money and this money.
	 * 
	 * @param money
	 *            Money to add.
	 * @return the result of the addition as money.
	 * @throws WrongCurrencyException
	 *             if adding the money of different currency or is not zero
	 */
	@Override
	public Money add(Money money) throws WrongCurrencyException {
		if (!isCompatibleTo(money)) {
			throw new WrongCurrencyException(money.currency);
		}
		// When this is zero, the result takes the other operand's currency, so NO_MONEY plus 5 USD
		// yields USD. If both are zero, the other operand's currency wins.
		return new Money(this.value.add(money.value), (isZero()) ? money.currency : this.currency);
	}

	/**
	 * Returns the addition of a default double value and this money.
	 * 
	 * @param value
	 *            value to add.
	 * @return the result of the addition as money.
	 * @throws WrongCurrencyException
	 *             if adding the money of different currency or is not zero
	 */
	public Money add(Number value) {
		// The number is wrapped in the locale currency. Adding a non-zero number to non-zero money
		// of another currency therefore throws WrongCurrencyException.
		return add(new Money(value));
	}

	/**
	 * Returns the addition of a default double value and this money.
	 * 
	 * @param value
	 *            value to add.
	 * @return the result of the addition as money.
	 */
	public final Money add(double value) {
		return add(BigDecimal.valueOf(value));
	}

	/**
	 * Returns the addition of a default BigDecimal value and this money.
	 * 
	 * @param value
	 *            value to add.
	 * @return the result of the addition as money.
	 */
	public final Money add(BigDecimal value) {
		// There is no currency check here. The raw amount is added in this currency and the sum is
		// rounded to its scale.
		return new Money(this.value.add(value), this.currency);
	}

	/**
	 * Performs a subtraction between this Money and the other passed as
	 * parameter.
	 * 
	 * @param money
	 *            the Money representing the subtrahend
	 * @return the result of the subtraction
	 * @throws WrongCurrencyException
	 *             if subtracting the money of different currency or is not zero
	 */
	public Money subtract(Money money) throws WrongCurrencyException {
		if (!isCompatibleTo(money)) {
			throw new WrongCurrencyException(money.currency);
		}
		// Same currency rule as add: a zero minuend takes the subtrahend's currency.
		return new Money(this.value.subtract(money.value), (isZero()) ? money.currency : this.currency);
	}

	/**
	 * Returns the substraction of a default double value and this money.
	 * 
	 * @param subtrahend
	 *            value to subtract.
	 * @return the result of the substraction as money.
	 */
	public final Money subtract(Number subtrahend) {
		// There is no currency check; the number is treated as an amount in this currency.
		return new Money(this.value.subtract(MyMath.valueOf(subtrahend)), this.currency);
	}

	/**
	 * Returns the substraction of a default double value and this money.
	 * 
	 * @param subtrahend
	 *            value to subtract
	 * @return the result of the substraction as money.
	 */
	public final Money subtract(double subtrahend) {
		return subtract(BigDecimal.valueOf(subtrahend));
	}

	/**
	 * Performs a multiplication of the current money value with the passed
	 * factor.
	 * 
	 * @param factor
	 *            the factor
	 * @return the instance representing the result
	 */
	public Money multiply(double factor) {
		return multiply(BigDecimal.valueOf(factor));
	}

	/**
	 * Performs a multiplication of the current budget value with the passed
	 * factor.
	 * 
	 * @param factor
	 *            the factor
	 * @return the instance representing the result
	 */
	public Money multiply(long factor) {
		return multiply(BigDecimal.valueOf(factor));
	}

	/**
	 * Performs a multiplication of the current budget value with the passed
	 * factor.
	 * 
	 * @param factor
	 *            the factor
	 * @return the instance representing the result
	 */
	public Money multiply(Number factor) {
		// The product is re-rounded to the currency scale. For example, 10.00 * 0.333 = 3.33000,
		// stored as 3.33.
		return new Money(this.value.multiply(MyMath.valueOf(factor)), this.currency);
	}

	/**
	 * Performs a multiplication of the current money value with the passed
	 * factor
	 * 
	 * @param factor
	 *            the factor
	 * @return the instance representing the result
	 * @throws WrongCurrencyException
	 *             if multiplying the money of different currency or is not zero
	 */
	public Money multiply(Money factor) throws WrongCurrencyException {
		if (!isCompatibleTo(factor)) {
			throw new WrongCurrencyException(factor.currency);
		}
		// The product of two money values keeps the currency, and this value's currency wins
		// unless this is zero.
		return new Money(this.value.multiply(factor.value), (isZero()) ? factor.currency : this.currency);
	}

	/**
	 * Performs a division using the passed divisor. Note that the scaling is
	 * always set in relationship to the scaling of the currency of the Money
	 * instance, thus losing some rest value.
	 * 
	 * @param divisor
	 *            the divisor
	 * @return the instance representing the result
	 */
	public Money divide(double divisor) {
		return divide(BigDecimal.valueOf(divisor));
	}

	/**
	 * Performs a division using the passed divisor. Note that the scaling is
	 * always set in relationship to the scaling of the currency of the Money
	 * instance, thus losing some rest value.
	 * 
	 * @param divisor
	 *            the divisor
	 * @return the instance representing the result
	 */
	public Money divide(Number divisor) {
		// divide(BigDecimal, RoundingMode) keeps this value's scale, so the quotient is rounded to
		// the currency's digits: 10.00 / 3 = 3.33. A zero divisor throws ArithmeticException.
		return new Money(this.value.divide(MyMath.valueOf(divisor), 
				RoundingMode.HALF_UP), this.currency);
	}

	/**
	 * Performs a division using the passed divisor. Note that the scaling is
	 * always set in relationship to the scaling of the currency of the Money
	 * instance, thus losing some rest value.
	 * 
	 * @param divisor
	 *            the divisor
	 * @return the instance representing the result
	 * @throws WrongCurrencyException
	 *             if comparing the money of different currency or is not zero
	 */
	public Money divide(Money divisor) throws WrongCurrencyException {
		if (!isCompatibleTo(divisor)) {
			throw new WrongCurrencyException(divisor.currency);
		}
		// Zero counts as compatible, so a zero divisor passes the check and reaches divide, which
		// throws ArithmeticException. The ratio keeps this scale: 10.00 / 3.00 = 3.33.
		return new Money(this.value.divide(divisor.value, 
				RoundingMode.HALF_UP), (isZero()) ? divisor.currency : this.currency);
	}

	/**
	 * Performs a negation of the current money value.
	 * 
	 * @return the instance representing the negated result
	 */
	public Money negate() {
		return new Money(this.value.negate(), this.currency);
	}

	/**
	 * Returns the value scaled to a factor and rounded to that number.
	 * Depending on the factor the returned value may contain cents.
	 * 
	 * @param factor
	 *            the factor
	 * @return the rounded value
	 */
	public Money roundToScale(Number factor) {
		// Rounds to the nearest multiple of the factor. For example, 12.34 with factor 0.05 gives
		// 12.35, and 12.34 with factor 5 gives 10.00.
		return new Money(MyMath.roundToScale(this.value, MyMath.valueOf(factor)), this.currency);
	}

	/**
	 * Performs a conversion of the current money object to the equivalent
	 * value on another currency context.
	 * 
	 * @param currency
	 *            the currency to convert to
	 * @param rate
	 *            the exchange rate between this money currency and the passed
	 *            currency
	 * @return the money converted to the new currency
	 */
	public Money convertTo(Currency currency, double rate) {
		return convertTo(currency, BigDecimal.valueOf(rate));
	}

	/**
	 * Performs a conversion of the current money object to the equivalent
	 * value on another currency context.
	 * 
	 * @param currency
	 *            the currency to convert to
	 * @param rate
	 *            the exchange rate between this money currency and the passed
	 *            currency
	 * @return the money converted to the new currency
	 */
	public Money convertTo(Currency currency, BigDecimal rate) {
		// The rate is target units per one unit of this currency. For example, 10.00 at rate 1.1
		// gives 11.00, rounded to the target currency's digits.
		return new Money(this.value.multiply(rate), currency);
	}

	@Override
	public float floatValue() {
		return this.value.floatValue();
	}

	@Override
	public int intValue() {
		// The fractional part is discarded, as with BigDecimal.intValue.
		return this.value.intValue();
	}

	@Override
	public long longValue() {
		return this.value.longValue();
	}

	/**
	 * Aggregates the money values of a map by a certain pattern.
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
	public static <P, T> HashMap<P, Money> aggregate(Map<T, Money> map, PatternExtractor<T, P> extractor)
			throws WrongCurrencyException {
		HashMap<P, Money> result = new HashMap<P, Money>();
		// Keys that map to the same pattern are summed. The first value is stored as is, and later
		// ones are added to it.
		for (T key : map.keySet()) {
			P matchedKey = extractor.extractPattern(key);
			Money m = result.get(matchedKey);
			if (m == null) {
				// no match, just copy it
				result.put(matchedKey, map.get(key));
			} else {
				// add to previous money
				result.put(matchedKey, map.get(key).add(m));
			}
		}
		return result;
	}

	/**
	 * Returns the smallest money amount possible for the selected currency.
	 * 
	 * @param forCurrency
	 *            the currency
	 * @return a Money object
	 */
	public static Money getSmallestPositiveAmountFor(Currency forCurrency) {
		BigDecimal n = BigDecimal.ONE;
		// Gives one unit of the last fraction digit, for example 0.01 for EUR and 1 for JPY.
		n = n.movePointLeft(forCurrency.getDefaultFractionDigits());
		return new Money(n, forCurrency);
	}
}

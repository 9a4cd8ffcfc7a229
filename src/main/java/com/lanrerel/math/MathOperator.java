/*
 * Five arithmetic operators, each with a symbol that toString returns. asNumber picks an
 * arithmetic type from the operand classes, and the typed overloads apply the operator in that
 * type.
 */
package com.lanrerel.math;

import java.math.BigDecimal;

public enum MathOperator {

	ADD("+"), SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/"), RAISE_TO_POWER("^");
	
	private final String symbol;
	
	MathOperator(String symbol) {
		this.symbol = symbol;
	}
	
	/**
	 * An instance method, so it must be called on some constant. Trimmed, lowercased input is
	 * matched against each symbol, then each constant name in lower case, such as raise_to_power,
	 * then the words plus, minus, times, divided and divided by; anything else gives null.
	 */
	public MathOperator fromString(String exp) {
		exp = exp.trim().toLowerCase();
		for (MathOperator o : MathOperator.values()) {
			if (o.toString().equals(exp))
				return o;
			if (o.name().toLowerCase().equals(exp))
				return o;
		}
		if (exp.equals("plus"))
			return ADD;
		if (exp.equals("minus"))
			return SUBTRACT;
		if (exp.equals("times"))
			return MULTIPLY;
		if (exp.equals("divided"))
			return DIVIDE;
		if (exp.equals("divided by"))
			return DIVIDE;
		return null;
	}
	
	@Override
	public String toString() {
		return symbol;
	}
	
	/**
	 * Types are tried from widest to narrowest, and one operand of a type is enough: Integer 7
	 * divided by Double 2.0 gives the double 3.5, while two Integers 7 and 2 give 3. Types not
	 * listed, such as Short, fall through to BigDecimal. A null operand throws
	 * NullPointerException.
	 */
	public Number asNumber(Number n1, Number n2) {
		if (hasInstance(BigDecimal.class, n1, n2))
			return asBigDecimal(n1, n2);
		if (hasInstance(Money.class, n1, n2))
			return asBigDecimal(n1, n2);
		if (hasInstance(Double.class, n1, n2))
			return asDouble(n1, n2);
		if (hasInstance(Float.class, n1, n2))
			return asFloat(n1, n2);
		if (hasInstance(Long.class, n1, n2))
			return asLong(n1, n2);
		if (hasInstance(Integer.class, n1, n2))
			return asInt(n1, n2);
		if (hasInstance(RomanNumber.class, n1, n2))
			return asInt(n1, n2);
		return asBigDecimal(n1, n2);
	}
	
	private boolean hasInstance(Class<? extends Number> type, Number n1, Number n2) {
		if (type.isAssignableFrom(n1.getClass())) return true;
		if (type.isAssignableFrom(n2.getClass())) return true;
		return false;
	}
	
	public double asDouble(Number n1, Number n2) {
		return asDouble(n1.doubleValue(), n2.doubleValue());
	}
	
	/**
	 * Division by zero gives infinity or NaN rather than an exception.
	 */
	public double asDouble(double n1, double n2) {
		switch (this) {
		case ADD: return n1 + n2;
		case SUBTRACT: return n1 - n2;
		case MULTIPLY: return n1 * n2;
		case DIVIDE: return n1 / n2;
		case RAISE_TO_POWER: return Math.pow(n1, n2);
		default: throw new AssertionError();
		}
	}
	
	public float asFloat(Number n1, Number n2) {
		return asFloat(n1.floatValue(), n2.floatValue());
	}
	
	public float asFloat(float n1, float n2) {
		switch (this) {
		case ADD: return n1 + n2;
		case SUBTRACT: return n1 - n2;
		case MULTIPLY: return n1 * n2;
		case DIVIDE: return n1 / n2;
		case RAISE_TO_POWER: return (float) Math.pow(n1, n2);
		default: throw new AssertionError();
		}
	}
	
	public int asInt(Number n1, Number n2) {
		return asInt(n1.intValue(), n2.intValue());
	}
	
	/**
	 * Sums and products wrap around on overflow, division by zero throws ArithmeticException, and
	 * a power is computed as a double and cast, so a result above the int range becomes
	 * Integer.MAX_VALUE.
	 */
	public int asInt(int n1, int n2) {
		switch (this) {
		case ADD: return n1 + n2;
		case SUBTRACT: return n1 - n2;
		case MULTIPLY: return n1 * n2;
		case DIVIDE: return n1 / n2;
		case RAISE_TO_POWER: return (int) Math.pow(n1, n2);
		default: throw new AssertionError();
		}
	}
	
	public long asLong(Number n1, Number n2) {
		return asLong(n1.longValue(), n2.longValue());
	}
	
	public long asLong(long n1, long n2) {
		switch (this) {
		case ADD: return n1 + n2;
		case SUBTRACT: return n1 - n2;
		case MULTIPLY: return n1 * n2;
		case DIVIDE: return n1 / n2;
		case RAISE_TO_POWER: return (long) Math.pow(n1, n2);
		default: throw new AssertionError();
		}
	}
	
	public BigDecimal asBigDecimal(Number n1, Number n2) {
		return asBigDecimal(n1, n2, BigDecimal.ROUND_HALF_UP);
	}
	
	/**
	 * DIVIDE keeps the scale of b1 from MyMath.valueOf, so with scale 0, 2 / 3 rounds half up to
	 * 1. RAISE_TO_POWER uses only the integer part of n2, so 2 ^ 0.5 gives 1, and a negative
	 * exponent throws ArithmeticException.
	 */
	public BigDecimal asBigDecimal(Number n1, Number n2, int roundingMode) {
		BigDecimal b1 = MyMath.valueOf(n1);
		BigDecimal b2 = MyMath.valueOf(n2);
		switch (this) {
		case ADD: return b1.add(b2);
		case SUBTRACT: return b1.subtract(b2);
		case MULTIPLY: return b1.multiply(b2);
		case DIVIDE: return b1.divide(b2, roundingMode);
		case RAISE_TO_POWER: return b1.pow(n2.intValue());
		default: throw new AssertionError();
		}
	}
	
}

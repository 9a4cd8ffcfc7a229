/*
 * An amount and a unit, both required and fixed at construction. Ordering is defined only between
 * measures with equal units, so meters and kilometers cannot be compared even though they convert.
 * Equality needs the same class, unit and Number.equals on the amounts, so Integer 1 and Double
 * 1.0 differ. hashCode uses the same two fields, so equal measures hash alike. toString formats
 * the amount in the default locale, which shows at most three fraction digits.
 */
package com.lanrerel.math;

import java.text.NumberFormat;

public class Measure<T extends Unit> implements Measurable, Comparable<Measure<T>> {

	private static final long serialVersionUID = 2370374210901560907L;
	
	private final Number number;
	
	private final T unit;
	
	public Measure(Number number, T unit) {
		if (number == null || unit == null)
			throw new NullPointerException();
		this.number = number;
		this.unit = unit;
	}
	
	@Override
	public Number getAmount() {
		return number;
	}
	
	@Override
	public final T getUnit() {
		return unit;
	}
	
	@Override
	public int compareTo(Measure<T> m) {
		if (!getUnit().equals(m.getUnit()))
			throw new IllegalArgumentException("incompatible units");
		return MyMath.NUMBER_COMPARATOR.compare(getAmount(), m.getAmount());
	}
	
	@Override
	public String toString() {
		return NumberFormat.getInstance().format(number) + " " + unit.getUnitSymbol();
	}
	
	@Override
	public int hashCode() {
		return getClass().hashCode() * 13 + number.hashCode() + unit.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Measurable m = (Measurable)obj;
		if (!m.getAmount().equals(number)) return false;
		if (!m.getUnit().equals(unit)) return false;
		return true;
	}
	
}

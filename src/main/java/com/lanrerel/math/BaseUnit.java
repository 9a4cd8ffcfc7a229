package com.lanrerel.math;

import com.lanrerel.util.Converter;

/**
 * Represents a Unit that must be convertible to a base Unit and vice versa. The
 * base Unit itself can be any other type of Unit.
 */
public class BaseUnit extends DefaultUnit {
	private static final long serialVersionUID = -2986531404737690910L;
	
	public static final UnitConverter CONVERTER = new UnitConverter() {
		public Measurable convert(Measurable m, Unit targetUnit)
				throws IllegalArgumentException, UnsupportedOperationException {
			// Equal units return the same Measurable unchanged, even when the unit is not a
			// BaseUnit.
			if (m.getUnit().equals(targetUnit))
				return m;

			if (!(m.getUnit() instanceof BaseUnit))
				throw new IllegalArgumentException();
			BaseUnit bu = (BaseUnit) m.getUnit();

			if (!(targetUnit instanceof BaseUnit))
				throw new IllegalArgumentException();
			BaseUnit tu = (BaseUnit) targetUnit;

			// Converts through the base: from the source to the base, then from the base to the
			// target. The result is only meaningful when both units have the same base.
			Number n = bu.toBaseUnit(m.getAmount());
			n = tu.fromBaseUnit(n);
			return new Measure<Unit>(n, tu);
		}
	};

	private final Unit base;
	private final Converter<Number, Number> thisToBaseConverter;

	/**
	 * Use this constructor for simple Units that require only a multiplication
	 * for the base format conversion.
	 * 
	 * @param symbol
	 * @param name
	 * @param base
	 *            base Unit to use for conversion
	 * @param factor
	 *            number that must be multiplied with this format to be
	 *            converted to the base format
	 */
	public BaseUnit(String symbol, String name, Unit base, final Number factor) {
		// toBaseUnit multiplies by factor and fromBaseUnit divides by it as a double, so whole
		// amounts are not cut. With factor 1000, 2 becomes 2000 in the base, and 1500 comes back as 1.5.
		this(symbol, name, base, new Converter<Number, Number>() {
			public Number convert(Number n) {
				return MathOperator.MULTIPLY.asNumber(n, factor);
			}

			public Number convertBack(Number n) {
				return MathOperator.DIVIDE.asNumber(n, factor.doubleValue());
			}
		});
	}

	/**
	 * @param symbol
	 * @param name
	 * @param base
	 * @param thisToBaseConverter
	 *            number converter that can used to convert numbers from this
	 *            base format to the base format
	 */
	public BaseUnit(String symbol, String name, Unit base,
			Converter<Number, Number> thisToBaseConverter) {
		super(symbol, name);
		this.base = base;
		this.thisToBaseConverter = thisToBaseConverter;
	}

	/**
	 * Returns the base format of this BaseUnit.
	 * 
	 * @see #toBaseUnit(Number)
	 * @see #fromBaseUnit(Number)
	 * @see #toBaseUnit(Measurable)
	 */
	public Unit getBase() {
		return base;
	}

	/**
	 * Converts the given Number from this Unit to its base Unit.
	 * 
	 * @param n
	 * @return the amount converted to the base format
	 */
	public Number toBaseUnit(Number n) {
		return thisToBaseConverter.convert(n);
	}

	/**
	 * Converts the given amount from the base Unit to this Unit.
	 * 
	 * @param n
	 * @return the amount converted from the base format
	 */
	public Number fromBaseUnit(Number n) {
		return thisToBaseConverter.convertBack(n);
	}

	/**
	 * Converts the given Measurable into this format.
	 * 
	 * @param m
	 * @return the converted Measurable
	 * @throws IllegalArgumentException
	 */
	public Measurable convert(Measurable m) throws IllegalArgumentException {
		return CONVERTER.convert(m, this);
	}

	/**
	 * Converts the given Measurable to the BaseUnit.
	 * 
	 * @param m
	 * @return the converted Measurable
	 * @throws IllegalArgumentException
	 */
	public Measurable toBaseUnit(Measurable m) throws IllegalArgumentException {
		// Unless m is already in the base, the base itself must be a BaseUnit, or this throws
		// IllegalArgumentException.
		return CONVERTER.convert(m, base);
	}

	/**
	 * Shortcut that returns only the converted amount; it throws like CONVERTER.
	 */
	public static Number convert(Number n, BaseUnit source, BaseUnit target) {
		return CONVERTER.convert(new Measure<Unit>(n, source), target)
				.getAmount();
	}
}

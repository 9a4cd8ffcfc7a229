/*
 * Builds area units as squares of a length unit and converts amounts between them by passing each
 * amount through the side-length conversion twice.
 */
package com.lanrerel.math;

import com.lanrerel.Todo;
import com.lanrerel.util.Strings;

@Todo
public class AreaUnit extends DefaultUnit {
	private static final long serialVersionUID = -7553926485399011092L;
	
	public static final AreaUnit HA = new AreaUnit(new LengthUnit("100m",
			"100 meter", 100));
	public static UnitConverter CONVERTER = new UnitConverter() {
		public Measurable convert(Measurable m, Unit targetUnit)
				throws IllegalArgumentException, UnsupportedOperationException {
			// Only a pair of area units is handled; any other source or target unit throws
			// IllegalArgumentException.
			if (m.getUnit() instanceof AreaUnit
					&& targetUnit instanceof AreaUnit) {
				Number n = m.getAmount();
				LengthUnit slength = ((AreaUnit) m.getUnit()).length;
				LengthUnit tlength = ((AreaUnit) targetUnit).length;
				// converted twice, once per dimension of the square
				n = BaseUnit.convert(n, slength, tlength);
				// If one source side equals 100 target sides, an amount of 2 becomes 200 after the
				// first pass and 20000 after this one.
				n = BaseUnit.convert(n, slength, tlength);
				return new Measure<AreaUnit>(n, (AreaUnit) targetUnit);
			}
			throw new IllegalArgumentException();
		}
	};

	private final LengthUnit length;

	public AreaUnit(LengthUnit squaredUnit) {
		super(squaredUnit.getUnitSymbol() + Strings.Symbol.SQUARED, "square "
				+ squaredUnit.getUnitName());
		this.length = squaredUnit;
	}
}

/*
 * Length units, each given as a symbol, a name and a factor to SIBaseUnit.METER, so KM with factor
 * 1000 means 1 km equals 1000 m. getAll and fromSymbol both draw on the constants collected by
 * Misc.getConstants, while getMetricValues returns a fixed list of the five metric units.
 */
package com.lanrerel.math;

import com.lanrerel.util.Misc;

public class LengthUnit extends BaseUnit {

	private static final long serialVersionUID = -8499591629721506629L;
	public static final LengthUnit METER = new LengthUnit("m", "meter", 1);
	public static final LengthUnit KM = new LengthUnit("km", "kilometer", 1000);
	public static final LengthUnit DM = new LengthUnit("dm", "decimeter", 0.1);
	public static final LengthUnit CM = new LengthUnit("cm", "centimeter", 0.01);
	public static final LengthUnit MM = new LengthUnit("mm", "millimeter", 0.001);
	
	public static final LengthUnit YARD = new LengthUnit("yd", "yard", 0.9144);
	public static final LengthUnit FEET = new LengthUnit("ft", "feet", 0.3048);
	public static final LengthUnit INCH = new LengthUnit("in", "inch", 0.0254);
	public static final LengthUnit MILE = new LengthUnit("mi", "mile", 1609.344);
	public static final LengthUnit NMILE = new LengthUnit("nm", "nautical mile", 1852);
	
	/**
	 * The factor exceeds the int range, so it is given as a long literal.
	 */
	public static final LengthUnit LIGHTYEAR = new LengthUnit("ly", "light year", 9460730472580800L);
	
	public LengthUnit(String symbol, String name, Number factor) {
		super(symbol, name, SIBaseUnit.METER, factor);
	}
	
	public static LengthUnit[] getAll() {
		return Misc.getConstants(LengthUnit.class, LengthUnit.class);
	}
	
	public static LengthUnit[] getMetricValues() {
		return new LengthUnit[] {METER, KM, DM, CM, MM};
	}
	
	/**
	 * Matches symbols exactly and case-sensitively, returns the first match or null, and throws
	 * NullPointerException for a null symbol.
	 */
	public static LengthUnit fromSymbol(String symbol) {
		for (LengthUnit l : Misc.getConstants(LengthUnit.class, LengthUnit.class))
			if (symbol.equals(l.getUnitSymbol()))
				return l;
		return null;
	}
	
}

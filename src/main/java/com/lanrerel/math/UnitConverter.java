package com.lanrerel.math;

/**
 * Generic interface for unit conversions.  
 */
public interface UnitConverter {
	/**
	 * Returns the converted quantity in the new unit or an new equivalent
	 * quantity if no conversion is needed/possible (as in the 1:1 conversion
	 * between zero-base units, e.g. Celsius and Kelvin).
     * A exceptions is thrown in case of type/unit incompatibilities.
	 */
	public Measurable convert(Measurable m, Unit newUnit) 
		throws IllegalArgumentException, UnsupportedOperationException;
}

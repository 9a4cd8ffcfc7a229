/*
 * Defines common mass units as constants of a BaseUnit type based on SIBaseUnit.KILOGRAM, each
 * with a factor relative to the kilogram, and looks them up by symbol among the declared
 * constants.
 */
package com.lanrerel.math;

import com.lanrerel.util.Misc;
import com.lanrerel.util.Strings;

/**
 * Standard non-SI units of weight measurements. 
 * 
 *
 */
public class Weight 
	extends BaseUnit {
	private static final long serialVersionUID = -2847900554720120327L;

	/**
	 * Standard types of weight measurements. 
	 */
	public enum Type {
		NET,
		GROSS,
		TARE
	};
	
	/**
	 * The factor gives kilograms per unit: KG is 1, T is 1000 and G is 0.001.
	 */
	public static final Weight KG = new Weight("kg", "kilogram", 1);
    public static final Weight T = new Weight("t", "tonne", 1000);
    public static final Weight G = new Weight("g", "gram", 0.001);
    public static final Weight MG = new Weight("mg", "miligram", 0.000001);
	public static final Weight LB = new Weight(
			Strings.Symbol.LB.toString(), "pound", 0.45359237);
	public static final Weight ZTR = new Weight("Ztr.", "Zentner", 50);
	public static final Weight OZ = new Weight("oz", "ounce", 0.0283495231250);
	public static final Weight ST = new Weight("st", "stone", 6.35029318);
	public static final Weight KT = new Weight("CD", "carat", 0.0002);
	
	public Weight(String symbol, String name, Number factor) {
		super(symbol, name, SIBaseUnit.KILOGRAM, factor);
	}
	
	/**
	 * Returns the first constant whose symbol matches exactly, or null when none matches.
	 */
	public static Weight fromSymbol(String symbol) {
		for(Weight w : getKnownValues())
			if(symbol.equals(w.getUnitSymbol()))
				return w;
		return null;
	}
	
	/**
	 * Gathers the constants through Misc.getConstants, so units created elsewhere with the
	 * constructor are not found by fromSymbol.
	 */
	public static Weight[] getKnownValues() {
		return Misc.getConstants(Weight.class, Weight.class);
	}
}

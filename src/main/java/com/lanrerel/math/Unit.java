package com.lanrerel.math;

import com.lanrerel.util.Localizable;

import java.io.Serializable;

/**
 * Generic interface of units of physical and economic metrics. 
 *
 */
public interface Unit
	extends Serializable, Localizable {
	/**
	 * Returns the name of the unit.
	 */
	public String getUnitName();
	
	/**
	 * Return the unit symbol.
	 */
	public String getUnitSymbol();
}

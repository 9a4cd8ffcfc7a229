/*
 * Seven quantity kinds; SIBaseUnit.fromType maps each to one base unit.
 */
package com.lanrerel.math;

public enum SIBaseUnitType {

    LENGTH,
    MASS,
    TIME,
    ELECTRIC_CURRENT,
    TEMPERATURE,
    AMOUNT,
    LUMINOUS_INTENSITY
}

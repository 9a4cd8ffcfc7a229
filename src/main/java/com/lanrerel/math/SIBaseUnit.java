package com.lanrerel.math;

import com.lanrerel.util.Wrapped;

import java.util.Locale;

/**
 * The International System of Units (abbreviated as SI from the French system
 * international d'unités) is the modern metric system of measurement. Coherent
 * SI units can be built from the following seven SI base units, which are
 * dimensionally independent:
 * <ol>
 * <li>meter (m)</li>
 * <li>kilogram (kg)</li>
 * <li>second (s)</li>
 * <li>ampere (A)</li>
 * <li>kelvin (K)</li>
 * <li>mole (mol)</li>
 * <li>candela (cd)</li>
 * </ol>
 */
public enum SIBaseUnit implements Unit, Wrapped<DefaultUnit> {

    /**
     * Each constant owns a single DefaultUnit, so all users of a constant share its state.
     */
    METER(SIBaseUnitType.LENGTH, "meter", "m"),
    KILOGRAM(SIBaseUnitType.MASS, "kilogram", "kg"),
    SECOND(SIBaseUnitType.TIME, "second", "s"),
    AMPERE(SIBaseUnitType.ELECTRIC_CURRENT, "ampere", "A"),
    KELVIN(SIBaseUnitType.TEMPERATURE, "kelvin", "K"),
    MOLE(SIBaseUnitType.AMOUNT, "mole", "mol"),
    CANDELA(SIBaseUnitType.LUMINOUS_INTENSITY, "candela", "cd");
    private final DefaultUnit du;
    private final SIBaseUnitType type;

    private SIBaseUnit(SIBaseUnitType type, String name, String symbol) {
        this.du = new DefaultUnit(symbol, name);
        this.type = type;
    }

    @Override
    public DefaultUnit unwrap() {
        return du;
    }

    @Override
    public Locale getLocale() {
        return du.getLocale();
    }

    /**
     * Changes the locale of the shared unit for every user of this constant.
     */
    @Override
    public void setLocale(Locale locale, Object context) {
        du.setLocale(locale, context);
    }

    @Override
    public String getUnitSymbol() {
        return du.getUnitSymbol();
    }

    @Override
    public String getUnitName() {
        return du.getUnitName();
    }

    @Override
    public String toString() {
        return du.toString();
    }

    public final SIBaseUnitType getType() {
        return type;
    }

    /**
     * The inverse of getType. A null type throws NullPointerException from the switch, and a type
     * without a case ends in AssertionError.
     */
    public static SIBaseUnit fromType(SIBaseUnitType type) {
        switch (type) {
            case LENGTH:
                return METER;
            case MASS:
                return KILOGRAM;
            case TIME:
                return SECOND;
            case ELECTRIC_CURRENT:
                return AMPERE;
            case TEMPERATURE:
                return KELVIN;
            case AMOUNT:
                return MOLE;
            case LUMINOUS_INTENSITY:
                return CANDELA;
        }

        throw new AssertionError();
    }
}

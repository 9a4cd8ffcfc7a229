/*
 * Temperature units defined against kelvin: K with factor 1, and C and F through converters whose
 * convert maps the unit to kelvin and whose convertBack maps kelvin back. fromSymbol searches
 * getKnownValues for an exact symbol match and returns null when none matches.
 */
package com.lanrerel.math;

import com.lanrerel.util.Converter;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Strings;

public class Temperature extends BaseUnit {

    private static final long serialVersionUID = 7604553885513900618L;
    public static final Temperature K = new Temperature("K", "Kelvin", 1f);
    public static final Temperature C = new Temperature(Strings.Symbol.DEGREE + "C", "Celsius",
        new Converter<Number, Number>() {
        @Override
        public Number convert(Number n) {
            // Done in float, so results carry float rounding; 25 Celsius gives about 298.15
            // kelvin.
            return n.floatValue() + 273.15f;
        }

        @Override
        public Number convertBack(Number n) {
            return n.floatValue() - 273.15f;
        }
    });
    public static final Temperature F = new Temperature("F", "Fahrenheit",
        new Converter<Number, Number>() {
            @Override
            public Number convert(Number n) {
                // Example: 32 Fahrenheit gives (32 + 459.67) * 5 / 9 = 273.15 kelvin, the same as
                // 0 Celsius.
                return (n.floatValue() + 459.67f) * 5f / 9f;
            }

            @Override
            public Number convertBack(Number n) {
                return n.floatValue() * 9f / 5f - 459.67f;
            }
        });

    Temperature(String symbol, String name, Number factor) {
        super(symbol, name, SIBaseUnit.KELVIN, factor);
    }

    public Temperature(String symbol, String name, Converter<Number, Number> thisToBaseConverter) {
        super(symbol, name, SIBaseUnit.KELVIN, thisToBaseConverter);
    }

    public static Temperature[] getKnownValues() {
        return Misc.getConstants(Temperature.class, Temperature.class);
    }

    /**
     * The symbol of C starts with Strings.Symbol.DEGREE, so "C" alone does not match it.
     */
    public static Temperature fromSymbol(String symbol) {
        for (Temperature t : getKnownValues()) {
            if (symbol.equals(t.getUnitSymbol())) {
                return t;
            }
        }

        return null;
    }
}

/*
 * An int-backed Number that prints and parses as Roman numerals. CONVERTER does the text work with
 * one descending table of values and letters, including subtractive pairs, and FORMAT exposes it
 * as a NumberFormat. The class stores only the int and derives toString, comparison and addition
 * from it.
 */
package com.lanrerel.math;

import com.lanrerel.util.Converter;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class RomanNumber extends Number implements Addable<RomanNumber>, Comparable<Number> {

    private static final long serialVersionUID = -8236007827195939171L;
    public static final Converter<Integer, String> CONVERTER = new Converter<Integer, String>() {
        // The two arrays are parallel and must stay in descending order, because both directions
        // walk them front to back.
        private final int[] numbers
                = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        private String[] letters
                = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

        @Override
        public String convert(Integer number) {
            int n = number;
            StringBuilder sb = new StringBuilder();
            if (n < 0) {
                sb.append("-");
                n = Math.abs(n);
            }

            // Greedy: each value is used as often as it fits. Example 1994: M leaves 994, CM
            // leaves 94, XC leaves 4 and IV leaves 0, giving "MCMXCIV". Zero yields "", and 4000
            // yields "MMMM".
            for (int i = 0; i < numbers.length; i++) {
                int q = n / numbers[i];
                for (int x = 0; x < q; x++) {
                    sb.append(letters[i]);
                }
                n -= q * numbers[i];
            }

            return sb.toString();
        }

        @Override
        public Integer convertBack(String romanNumber)
                throws IllegalArgumentException {
            if (romanNumber.isEmpty()) {
                return 0;
            }

            StringBuilder sb = new StringBuilder(romanNumber.toUpperCase());
            boolean negate = false;
            if (romanNumber.startsWith("-")) {
                sb.deleteCharAt(0);
                negate = true;
            }

            // One pass in table order, each entry consumed from the front while it matches.
            // "mcmxciv" reads as 1000+900+90+4 = 1994 and "IIII" as 4, while "IM" leaves a
            // remainder and throws.
            int n = 0;
            for (int i = 0; i < numbers.length; i++) {
                while (sb.indexOf(letters[i]) == 0) {
                    n += numbers[i];
                    sb.delete(0, letters[i].length());
                }
            }

            if (sb.length() != 0) {
                throw new IllegalArgumentException("non-parseable remainder: " + sb.toString());
            }

            if (negate) {
                n = -n;
            }

            return n;
        }
    };

    public static final NumberFormat FORMAT = new NumberFormat() {
        private static final long serialVersionUID = -1665810921569796028L;

        @Override
        public Number parse(String source, ParsePosition parsePosition) {
            Number n = null;
            try {
                n = CONVERTER.convertBack(source);
                // The index is moved past the input, to 1 for the empty string that converts to 0,
                // because NumberFormat.parse(String) treats an index still at 0 as failure. The
                // whole source is read, whatever start index is given.
                parsePosition.setIndex(source.isEmpty() ? 1 : source.length());
            } catch (IllegalArgumentException ex) {
            }

            return n;
        }

        @Override
        public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
            toAppendTo.append(CONVERTER.convert((int) number));
            return toAppendTo;
        }

        @Override
        public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
            // The cast truncates, so 3.9 formats as "III".
            toAppendTo.append(CONVERTER.convert((int) number));
            return toAppendTo;
        }
    };
    private final int value;

    public RomanNumber() {
        this(0);
    }

    public RomanNumber(int n) {
        this.value = n;
    }

    public RomanNumber(Number n) {
        this(n.intValue());
    }

    public RomanNumber(String n)
            throws IllegalArgumentException {
        this.value = CONVERTER.convertBack(n).intValue();
    }

    @Override
    public final RomanNumber add(RomanNumber other) {
        return new RomanNumber(value + other.value);
    }

    /**
     * Compares against o.intValue(), so a Double of 3.7 compares equal to III, although equals
     * accepts only another RomanNumber.
     */
    @Override
    public final int compareTo(Number o) {
        return value > o.intValue()
                ? 1 : value == o.intValue()
                    ? 0 : -1;
    }

    @Override
    public String toString() {
        return CONVERTER.convert(value);
    }

    @Override
    public final int intValue() {
        return value;
    }

    @Override
    public final long longValue() {
        return value;
    }

    @Override
    public final float floatValue() {
        return value;
    }

    @Override
    public final double doubleValue() {
        return value;
    }

    @Override
    public final int hashCode() {
        return value;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof RomanNumber) {
            return ((RomanNumber) obj).value == value;
        }

        return false;
    }
}

/*
 * Six comparison operators, each tied to the symbol that toString returns, plus helpers that
 * recognize operators in text and evaluate a comparison result. scanNext finds the operator at the
 * start of a string, fromString maps an exact string including aliases, and isTrueFor turns
 * compareTo or a Comparator into a boolean.
 */
package com.lanrerel.math;

import com.lanrerel.util.Strings;

import java.util.Comparator;

public enum RelationalOperator {

    EQUAL("="),
    NON_EQUAL("<>"),
    GREATER(">"),
    GREATER_OR_EQUAL(">="),
    LESSER("<"),
    LESSER_OR_EQUAL("<=");

    /**
     * Characters other than '=', '<' and '>' are skipped, and null is returned if none is found.
     * Two-character forms are checked before one-character ones, so "<=5" gives LESSER_OR_EQUAL,
     * and "!=" gives EQUAL because the '!' is skipped.
     */
    public static RelationalOperator scanNext(String str) {
        while (str.length() > 0) {
            char c = str.charAt(0);
            if (c == '=') {
                return EQUAL;
            } else if (c == '<') {
                if (str.length() < 2) {
                    return LESSER;
                }

                if (str.charAt(1) == '=') {
                    return LESSER_OR_EQUAL;
                } else if (str.charAt(1) == '>') {
                    return NON_EQUAL;
                } else {
                    return LESSER;
                }
            } else if (c == '>') {
                if (str.length() < 2) {
                    return GREATER;
                }

                if (str.charAt(1) == '=') {
                    return GREATER_OR_EQUAL;
                } else {
                    return GREATER;
                }
            }

            str = str.substring(1);
        }

        return null;
    }

    /**
     * A prefix test on the symbols only, so "==" passes but "!=" does not.
     */
    public static boolean startsWithOperator(String str) {
        for (RelationalOperator ro : values()) {
            if (str.startsWith(ro.symbol)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isOperatorString(String str) {
        try {
            fromString(str);
        } catch (IllegalArgumentException ex) {
            return false;
        }

        return true;
    }

    /**
     * Needs an exact match. "!", "!=" and Strings.Symbol.UNEQUAL are extra names for NON_EQUAL and
     * "==" for EQUAL, but toString gives only the enum's own symbols.
     */
    public static RelationalOperator fromString(String str)
        throws IllegalArgumentException {
        if (str.equals(Strings.Symbol.UNEQUAL.toString())) {
            return NON_EQUAL;
        } else if (str.equals("<>")) {
            return NON_EQUAL;
        } else if (str.equals("!=")) {
            return NON_EQUAL;
        } else if (str.equals("!")) {
            return NON_EQUAL;
        } else if (str.equals("=")) {
            return EQUAL;
        } else if (str.equals("==")) {
            return EQUAL;
        } else if (str.equals(">")) {
            return GREATER;
        } else if (str.equals(">=")) {
            return GREATER_OR_EQUAL;
        } else if (str.equals("<")) {
            return LESSER;
        } else if (str.equals("<=")) {
            return LESSER_OR_EQUAL;
        }

        throw new IllegalArgumentException("unrecognized symbol: " + str);
    }
    private final String symbol;

    RelationalOperator(String symbol) {
        this.symbol = symbol;
    }

    public synchronized String getSymbol() {
        return symbol;
    }

    @Override
    public String toString() {
        return getSymbol();
    }

    /**
     * Reads as "first OPERATOR other": GREATER.isTrueFor(7, 5) calls 7.compareTo(5), which is
     * positive, so it returns true.
     */
    public <T extends Comparable<? super T>> boolean isTrueFor(T first, T other) {
        return isTrueForCompareValue(first.compareTo(other));
    }

    public <T> boolean isTrueFor(T first, T other, Comparator<? super T> comp) {
        return isTrueForCompareValue(comp.compare(first, other));
    }

    /**
     * Only the sign of c matters, so any magnitude works. All six constants have a case, so the
     * AssertionError is never reached.
     */
    public boolean isTrueForCompareValue(int c) {
        switch (this) {
            case EQUAL:
                return c == 0;
            case GREATER:
                return c > 0;
            case GREATER_OR_EQUAL:
                return c >= 0;
            case LESSER:
                return c < 0;
            case LESSER_OR_EQUAL:
                return c <= 0;
            case NON_EQUAL:
                return c != 0;
        }

        throw new AssertionError();
    }
}

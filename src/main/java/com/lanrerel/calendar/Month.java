package com.lanrerel.calendar;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * The months of the year; intValue holds the 0-based Calendar.MONTH constant.
 */
public enum Month {

    JANUARY(Calendar.JANUARY), FEBRUARY(Calendar.FEBRUARY), MARCH(Calendar.MARCH), APRIL(Calendar.APRIL),
    MAY(Calendar.MAY), JUNE(Calendar.JUNE), JULY(Calendar.JULY), AUGUST(Calendar.AUGUST),
    SEPTEMBER(Calendar.SEPTEMBER), OCTOBER(Calendar.OCTOBER), NOVEMBER(Calendar.NOVEMBER), DECEMBER(Calendar.DECEMBER);

    private Month(int intValue) {
        this.intValue = intValue;
    }
    private final int intValue;

    /**
     * returns the constant from Calendar, a number between 0 (JANUARY) and 11 (DECEMBER).
     */
    public int intValue() {
        return intValue;
    }

    public String getName(Locale l) {
        return new DateFormatSymbols(l).getMonths()[intValue];
    }

    @Override
    public String toString() {
        return getName(Locale.getDefault());
    }
}

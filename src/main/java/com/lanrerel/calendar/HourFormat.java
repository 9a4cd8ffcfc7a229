package com.lanrerel.calendar;

import com.lanrerel.util.FormatException;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * The HourFormat is a format class that is used to format and parse between Long values
 * for time (in milliseconds) and a textual format.
 * 
 */
public class HourFormat extends Format {
    private static final long serialVersionUID = -3061507115321063389L;

    private final boolean useLongDisplayFormat;

    private DecimalFormat decimalFormat;

    public HourFormat(String decimalFormat) {
        this(false);
        this.decimalFormat = new DecimalFormat(decimalFormat);
    }

    public HourFormat() {
        this(false);
    }

    public HourFormat(boolean useLongDisplayFormat) {
        this.useLongDisplayFormat = useLongDisplayFormat;
    }

    public boolean isUseLongDisplayFormat() {
        return useLongDisplayFormat;
    }

    public StringBuffer format(Object value, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        if (!(value instanceof Number)) throw new IllegalArgumentException("not a number: " + value);
        // Double and Float values are taken as decimal hours and converted to milliseconds. Any
        // other Number is taken as milliseconds already, cut to a long.
        long time = ((value instanceof Double) || (value instanceof Float)) ? decimalHoursToTime(((Number) value).doubleValue())
                : ((Number) value).longValue();

        // A decimal pattern takes precedence over the long display flag.
        if (decimalFormat != null) return toAppendTo.append(decimalFormat.format(toDecimalHours(time)));
        if (useLongDisplayFormat) {
            toAppendTo.append(Stopwatch.timeAsString(time));
        }
        else
            toAppendTo.append(Stopwatch.timeAsStringShort(time));
        return toAppendTo;
    }

    public Long parseObject(String source, ParsePosition pos) {
        // Long display output cannot be parsed back.
        if (useLongDisplayFormat) throw new UnsupportedOperationException();

        if (decimalFormat != null) {
            try {
                double d = decimalFormat.parse(source.trim()).doubleValue();
                // On success the whole source counts as consumed.
                pos.setIndex(source.length());
                return decimalHoursToTime(d);
            } catch (ParseException ex) {
                return null;
            }
        }

        try {
            Long time = Long.valueOf(Stopwatch.parse(source));
            pos.setIndex(source.length());
            return time;
        } catch (com.lanrerel.util.FormatException ex) {
            // Returning null leaves pos unchanged, which makes Format.parseObject(String) throw a
            // ParseException.
            return null;
        }
    }

    /**
     * Converts hours (numbers in decimal format) to time.
     * 
     * @param hours the number of hours
     * @return the number of milliseconds.
     */
    public static long decimalHoursToTime(double hours) {
        // Example: 1.5 hours gives 5,400,000 ms. Fractions below one millisecond are truncated
        // toward zero.
        return (long) (hours * (60 * 60 * 1000));
    }

    /**
     * Converts milliseconds to decimal hours.
     * 
     * @param time the number of milliseconds
     * @return the hours.
     */
    public static double toDecimalHours(long time) {
        // Example: 5,400,000 ms gives 1.5 hours.
        return (time / (60.0 * 60.0 * 1000.0));
    }
}

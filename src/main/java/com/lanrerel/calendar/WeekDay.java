package com.lanrerel.calendar;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public enum WeekDay {

    /**
     * Declared Monday first, so ordinal() and values() order differ from the Calendar numbering
     * held in intValue, where SUNDAY is 1.
     */
    MONDAY(Calendar.MONDAY), TUESDAY(Calendar.TUESDAY), WEDNESDAY(Calendar.WEDNESDAY),
    THURSDAY(Calendar.THURSDAY), FRIDAY(Calendar.FRIDAY), SATURDAY(Calendar.SATURDAY), SUNDAY(Calendar.SUNDAY);

    private WeekDay(int intValue) {
        this.intValue = intValue;
    }
    private final int intValue;

    public boolean isWeekend() {
        switch (this) {
            case SATURDAY:
            case SUNDAY:
                return true;
            default:
                return false;
        }
    }

    /**
     * returns true if the passed date is equal to this weekDay - false otherwise.
     * @param date
     * @return
     */
    public boolean appliesTo(Date date) {
        // Uses the default calendar and time zone.
        return fromDate(date).intValue == this.intValue;
    }

    /**
     * gets the date of the next weekDay following the passed date.
     *
     * @param date
     * @return
     */
    public Date next(Date date) {
        return next(date, Calendar.getInstance());
    }

    public Date next(Date date, Calendar cal) {
        cal.setTime(date);
        // Strictly after: the same weekday gives +7. Example: MONDAY (2) from a Wednesday (4)
        // gives -2 + 7 = 5. The time of day is kept, and cal is overwritten.
        int diff = this.intValue - cal.get(Calendar.DAY_OF_WEEK);
        if (diff <= 0) {
            diff += 7;
        }
        cal.add(Calendar.DATE, diff);
        return cal.getTime();
    }

    /**
     * gets the date of the weekDay before the passed date.
     *
     * @param date
     * @return
     */
    public Date previous(Date date) {
        return previous(date, Calendar.getInstance());
    }

    public Date previous(Date date, Calendar cal) {
        cal.setTime(date);
        // Strictly before: the same weekday gives -7. Example: MONDAY (2) from a Saturday (7)
        // gives -5.
        int diff = this.intValue - cal.get(Calendar.DAY_OF_WEEK);
        if (diff >= 0) {
            diff -= 7;
        }
        cal.add(Calendar.DATE, diff);
        return cal.getTime();
    }

    /**
     * returns the constant from Calendar which is a number between 1 (SUNDAY)
     * and 7 (SATURDAY) corresponding to this weekDay.
     *
     * @return the value of this weekday constant as defined in Calendar
     */
    public int intValue() {
        return intValue;
    }

    /**
     * returns the weekday corresponding to the passed value.
     *
     * @param weekDay
     * @return
     * @throws IllegalArgumentException if weekDay is not a valid Calendar weekday constant.
     */
    public static WeekDay fromInt(int weekDay) throws IllegalArgumentException {
        switch (weekDay) {
            case Calendar.SUNDAY:
                return SUNDAY;
            case Calendar.MONDAY:
                return MONDAY;
            case Calendar.TUESDAY:
                return TUESDAY;
            case Calendar.WEDNESDAY:
                return WEDNESDAY;
            case Calendar.THURSDAY:
                return THURSDAY;
            case Calendar.FRIDAY:
                return FRIDAY;
            case Calendar.SATURDAY:
                return SATURDAY;
            default:
                throw new IllegalArgumentException("not a valid weekDay: " + weekDay);
        }
    }

    /**
     * Constructs a weekday instance from the date passed. This is a convenience
     * method and can simplify code as it avoids having to construct a
     * Calendar instance and calling its methods to obtain the week day.
     * @param date
     * @return
     */
    public static WeekDay fromDate(Date date) {
        return fromDate(date, Calendar.getInstance());
    }

    public static WeekDay fromDate(Date date, Calendar cal) {
        cal.setTime(date);
        return WeekDay.fromInt(cal.get(Calendar.DAY_OF_WEEK));
    }

    public String getName(Locale l) {
        DateFormatSymbols dfs = new DateFormatSymbols(l);
        // The names array is indexed by Calendar constants 1 to 7, so intValue() is used directly.
        return dfs.getWeekdays()[intValue()];
    }

    @Override
    public String toString() {
        // Depends on the default locale, so the text is not stable across machines; name() stays
        // fixed.
        return getName(Locale.getDefault());
    }
}

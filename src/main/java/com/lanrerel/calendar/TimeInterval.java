package com.lanrerel.calendar;

import com.lanrerel.Todo;
import com.lanrerel.Version;
import com.lanrerel.math.BaseUnit;
import com.lanrerel.math.Measurable;
import com.lanrerel.math.Measure;
import com.lanrerel.math.SIBaseUnit;
import com.lanrerel.math.Unit;
import com.lanrerel.math.UnitConverter;
import com.lanrerel.util.Localized;
import com.lanrerel.util.Range;
import com.lanrerel.util.gui.Menus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * enum representing different intervals of time. This enum can be effectively
 * used in date calculations.
 */
public enum TimeInterval implements Unit {

    /**
     * Each constant keeps one DateFormat instance, and getFormat() hands that same object to every
     * caller. DateFormat instances are not synchronized, so callers that format from several
     * threads share its mutable state.
     */
    MILLISECOND(new SimpleDateFormat("yyyy/MM/dd HH:mm:s.S")),
    SECOND(new SimpleDateFormat("yyyy/MM/dd HH:mm:s.S")),
    MINUTE(new SimpleDateFormat("yyyy/MM/dd HH:mm:s.S")),
    HOUR(new SimpleDateFormat("yyyy/MM/dd HH:mm:s.S")),
    DAY(java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT)),
    /**
     * On JRE 7 or later, "YYYY" is the week-based year, so a week that spans New Year prints with
     * the year its week number belongs to. Older runtimes lack that letter and use the calendar
     * year instead.
     */
    WEEK(new SimpleDateFormat(Version.isJRE7orBetter() ? "ww/YYYY" : "ww/yyyy")),
    MONTH(new SimpleDateFormat("MM/yyyy")),
    QUARTER(new QuarterFormat()),
    YEAR(new SimpleDateFormat("yyyy"));

    /**
     * Converts amounts by the fixed lengths from milliseconds(), not by calendar arithmetic. So
     * one MONTH always equals 30 DAY, and one YEAR equals 360 DAY.
     */
    public static class Converter implements UnitConverter {

        private boolean useDecimals;

        public Converter(boolean useDecimals) {
            this.useDecimals = useDecimals;
        }

        /**
         * Only TimeInterval is accepted as both source and target unit. Anything else throws
         * IllegalArgumentException.
         */
        public Measurable convert(Measurable m, Unit targetUnit)
                throws IllegalArgumentException, UnsupportedOperationException {
            if (m.getUnit() instanceof TimeInterval && targetUnit instanceof TimeInterval) {
                Number n = convert((TimeInterval) m.getUnit(), m.getAmount(), (TimeInterval) targetUnit);
                return new Measure<>(n, (TimeInterval) targetUnit);
            }
            throw new IllegalArgumentException("Only TimeInterval units are supported.");
        }

        public Number convert(TimeInterval unit, Number number, TimeInterval target) {
            if (unit.equals(target)) {
                // When the units are the same, the passed Number is returned unchanged, so its
                // type and any fractional part are kept.
                return number;
            } else if (useDecimals) {
                // Example: 90 DAY to MONTH gives 90 * 86,400,000 / 2,592,000,000 = 3.0.
                return number.doubleValue() * unit.milliseconds() / target.milliseconds();
            } else {
                // The amount is truncated to a long first and the quotient is truncated after: 45
                // DAY to MONTH gives 1. For YEAR the product overflows long above roughly 296
                // million.
                return number.longValue() * unit.milliseconds() / target.milliseconds();
            }
        }
    }

    /**
     * Only the units of a day or longer, in increasing order.
     */
    public static TimeInterval[] getDateIntervals() {
        return new TimeInterval[]{DAY, WEEK, MONTH, QUARTER, YEAR};
    }

    /**
     * Matches getUnitSymbol() exactly and is case-sensitive. An unknown or null symbol gives null.
     */
    public static TimeInterval fromSymbol(String symbol) {
        for (TimeInterval unit : values()) {
            if (unit.getUnitSymbol().equals(symbol)) {
                return unit;
            }
        }
        return null;
    }

    private TimeInterval(DateFormat pattern) {
        this.format = pattern;
    }
    private DateFormat format;
    private transient Locale locale;

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public synchronized void setLocale(Locale l, Object configuration) {
        this.locale = l;
    }

    public DateFormat getFormat() {
        return format;
    }

    /**
     * returns the dates which the passed date belongs to. For example if we
     * pass WEEK as interval and 24.05.2006 as date then the returned range
     * would be 22.05.2006 to 28.05.2006.
     *
     * @param date
     * @return
     */
    public Range<Date> getIntervalDateRange(Date date) {
        // Both ends are inclusive: the first and the last millisecond of the interval containing
        // date, computed with the default calendar.
        return new Range(adjustToBegin(date), adjustToEnd(date));
    }

    /**
     * returns whether the two passed dates are in the same interval of this
     * interval.
     *
     * @param time1
     * @param time2
     * @return
     */
    public boolean isInSameInterval(Date time1, Date time2) {
        // Two dates share an interval exactly when their adjusted begins are equal. The default
        // calendar's time zone and first day of week therefore decide the outcome.
        long l1 = adjustToBegin(time1.getTime());
        long l2 = adjustToBegin(time2.getTime());
        return l1 == l2;
    }

    /**
     * returns whether the two times are in the same interval of this interval.
     *
     * @param time1
     * @param time2
     * @return
     */
    public boolean isInSameInterval(long time1, long time2) {
        long l1 = adjustToBegin(time1);
        long l2 = adjustToBegin(time2);
        return l1 == l2;
    }

    public ArrayList<Date> getEntriesInRange(Date begin, Date end) throws IllegalArgumentException {
        return getEntriesInRange(new Range(begin, end));
    }

    public ArrayList<Date> getEntriesInRange(Range<? extends Date> range)
            throws IllegalArgumentException {
        // Open ranges and untyped ranges are both rejected.
        if (!range.isClosedRange() || !range.isTyped(Date.class)) {
            throw new IllegalArgumentException();
        } else if (!range.isClosedRange() || !range.isTyped(Date.class)) {
            throw new IllegalArgumentException("this range is not supported (either not typed or not closed): " + range);
        } else {
            ArrayList<Date> list = new ArrayList<Date>();
            // The end is widened to the end of its interval, so the interval containing it is
            // included. Example: MONTH from 15 January to 2 March yields 1 January, 1 February and
            // 1 March. If begin lies after end, the list is empty.
            Date end = adjustToEnd(range.getEnd());
            for (Date entry = adjustToBegin(range.getBegin()); !entry.after(end); entry = addInterval(entry, 1)) {
                list.add(entry);
            }
            return list;
        }
    }

    /**
     * this method returns the time interval(s) between the two extreme points
     * which correspond to this time interval.
     */
    public long count(long time0, long time1) {
        // Uses fixed lengths and truncates toward zero, and the result is negative when time1
        // precedes time0. Example: DAY over 36 hours gives 1, and MONTH over 59 days gives 1.
        return (time1 - time0) / milliseconds();
    }

    public long count(Date date0, Date date1) {
        return count(date0.getTime(), date1.getTime());
    }

    /**
     * this method rounds the passed time to the nearest interval determined by
     * this instance.
     *
     * @param time
     * @return
     */
    public long round(long time) {
        // Pure millisecond arithmetic on epoch time, so DAY rounds to a UTC midnight. Example with
        // HOUR: 5,400,000 has rest 1,800,000, and 2 * rest >= 3,600,000, so the result is
        // 7,200,000. For negative times % yields a non-positive rest, so -900 with SECOND gives 0.
        long interval = milliseconds();
        long rest = time % interval;
        long t = time - rest;
        if (rest * 2 >= interval) {
            t += interval;
        }
        return t;
    }

    /**
     * returns the last millisecond of the interval the passed time belongs to.
     *
     * @param time
     * @return
     */
    public long adjustToEnd(long time) {
        return adjustToEnd(new Date(time), Calendar.getInstance()).getTime();
    }

    /**
     * Adjust the passed date by calling {@link #adjustToBegin(long) } with
     * {@link Date#getTime() } as parameter and then returning the result - 1
     * millisecond. For example if we pass a date of 6th of June which is a Friday
     * and we make this date have the week granularity then {@link #adjustToBegin(long) }
     * would return the Monday (Sunday?) of that week. This method will return
     * the following Sunday (Saturday?) at 23:59:59 (depending on locale).
     *
     * @param date
     * @return
     */
    public Date adjustToEnd(Date date) {
        return adjustToEnd(date, Calendar.getInstance());
    }

    public Date adjustToEnd(Date date, Calendar cal) {
        // The order matters. Snapping to the begin before adding one interval makes
        // variable-length months come out right: MONTH for 10 February in a leap year goes to 1
        // February, then 1 March, then 29 February 23:59:59.999.
        date = adjustToBegin(date, cal);
        date = addInterval(date, 1, cal);
        return new Date(date.getTime() - 1);
    }

    public long adjustToEnd(long time, Calendar cal) {
        time = adjustToBegin(time, cal);
        time = addInterval(time, 1, cal);
        return time - 1;
    }

    /**
     * when getting input of various sources (like from SQL queries) the
     * different time values don't agree (like the same day may not have exactly
     * the same time). This method adjusts the passed time to the beginning of
     * its 'block' according to this TimeInterval. For example if <tt>this</tt>
     * is {@link #DAY} and <tt>time</tt> is the 1.1.2006 at 13:45:13 then this
     * method will return 1.1.2006 at 00:00:00.
     */
    public long adjustToBegin(long time) {
        return adjustToBegin(time, Calendar.getInstance());
    }

    public Date adjustToBegin(Date date) {
        return adjustToBegin(date, Calendar.getInstance());
    }

    public Date adjustToBegin(Date date, Calendar cal) {
        return new Date(adjustToBegin(date.getTime(), cal));
    }

    /**
     * cal is overwritten. Passing it in lets the caller choose the time zone and first day of
     * week, but the same Calendar must not be used by two threads at once.
     */
    public long adjustToBegin(long time, Calendar cal) {
        cal.setTimeInMillis(time);
        switch (this) {
            case MILLISECOND:
                return time;
            case SECOND:
                cal.set(java.util.Calendar.MILLISECOND, 0);
                return cal.getTimeInMillis();
            case MINUTE:
                cal.set(java.util.Calendar.MILLISECOND, 0);
                cal.set(java.util.Calendar.SECOND, 0);
                return cal.getTimeInMillis();
            case HOUR:
                cal.set(java.util.Calendar.MILLISECOND, 0);
                cal.set(java.util.Calendar.SECOND, 0);
                cal.set(java.util.Calendar.MINUTE, 0);
                return cal.getTimeInMillis();
            case DAY:
                cal.set(java.util.Calendar.MILLISECOND, 0);
                cal.set(java.util.Calendar.SECOND, 0);
                cal.set(java.util.Calendar.MINUTE, 0);
                cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
                return cal.getTimeInMillis();
            case WEEK:

                cal.set(java.util.Calendar.MILLISECOND, 0);
                cal.set(java.util.Calendar.SECOND, 0);
                cal.set(java.util.Calendar.MINUTE, 0);
                cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
                // diff is the number of days from today back to the calendar's first day of week.
                // Example: with first day MONDAY (2) and today FRIDAY (6), diff is -4.
                int diff = cal.getFirstDayOfWeek() - cal.get(java.util.Calendar.DAY_OF_WEEK);
                if (diff == 0) {
                    return cal.getTime().getTime();
                }
                if (diff > 0) {
                    // A positive diff would move forward. Example: with first day MONDAY (2) and
                    // today SUNDAY (1), diff 1 becomes -6, which lands on the previous Monday.
                    diff = diff - 7;
                }
                cal.add(java.util.Calendar.DATE, diff);
                return cal.getTimeInMillis();

            case MONTH:
                cal.set(java.util.Calendar.MILLISECOND, 0);
                cal.set(java.util.Calendar.SECOND, 0);
                cal.set(java.util.Calendar.MINUTE, 0);
                cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
                cal.set(java.util.Calendar.DAY_OF_MONTH, 1);
                return cal.getTimeInMillis();
            case QUARTER:
                cal.set(java.util.Calendar.MILLISECOND, 0);
                cal.set(java.util.Calendar.SECOND, 0);
                cal.set(java.util.Calendar.MINUTE, 0);
                cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
                // The day is set to 1 before the month changes. Otherwise a lenient calendar
                // moving from 31 May to month 3 (April, which has no 31st) would roll over into
                // May.
                cal.set(java.util.Calendar.DAY_OF_MONTH, 1);
                // Months are zero-based, so /3*3 maps to 0, 3, 6 or 9. Example: August (7) becomes
                // 6, which is July.
                cal.set(java.util.Calendar.MONTH, cal.get(java.util.Calendar.MONTH) / 3 * 3);
                return cal.getTimeInMillis();
            case YEAR:
                cal.set(java.util.Calendar.MILLISECOND, 0);
                cal.set(java.util.Calendar.SECOND, 0);
                cal.set(java.util.Calendar.MINUTE, 0);
                cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
                cal.set(java.util.Calendar.DAY_OF_MONTH, 1);
                cal.set(java.util.Calendar.MONTH, java.util.Calendar.JANUARY);
                return cal.getTimeInMillis();
        }
        // Reached only if a constant is added without a matching case.
        throw new AssertionError();
    }

    /**
     * This method accepts a date and returns a version of it which is
     * re-calculated to the beginning of the nearest time interval. For example
     * if this time interval is {@link #DAY} and the passed date is May, 21th
     * 18:30:13 of the current year, then this method will return May 21th at
     * 00:00 of the current year. If this time interval is {@link #MONTH} and
     * the passed date is May, 21th 10:11:12 of the current year, this method
     * will return May, 1th at 00:00 hours of the same year.
     *
     * @param date
     * @param n the number of intervals forming one block; must be at least 1
     * @return
     */
    public Date adjust(Date date, int n) {
        // For n above 1, a block of n intervals is floored on a grid of fixed-length milliseconds
        // counted from the epoch, after the calendar adjustment. With n = 1 only the calendar
        // adjustment applies.
        if (n < 1) {
            throw new IllegalArgumentException("not allowed: " + n);
        }
        if (n == 1) {
            return adjustToBegin(date);
        }
        TimeInterval ti = this;
        // QUARTER is treated as 3n MONTH.
        if (this.equals(QUARTER)) {
            n *= 3;
            ti = MONTH;
        }
        long time = ti.adjustToBegin(date).getTime();
        // For YEAR, n above roughly 296 million overflows this product.
        long q = ti.milliseconds() * n;
        // For times before the epoch, / truncates toward zero, so those times move later rather
        // than earlier.
        time = time / q * q;
        return new Date(time);
    }

    /**
     * adds the passed number of time intervals to the passed date and returns
     * the new date.
     *
     * @param date
     * @param amount
     * @return
     */
    public Date addInterval(Date date, int amount) {
        return addInterval(date, amount, Calendar.getInstance());
    }

    public long addInterval(long time, int amount) {
        return addInterval(time, amount, Calendar.getInstance());
    }

    /**
     * adds the passed number of time intervals to the passed date and returns
     * the new date.
     *
     * @param date
     * @param amount
     * @param cal
     * @return
     */
    public Date addInterval(Date date, int amount, Calendar cal) {
        return new Date(addInterval(date.getTime(), amount, cal));
    }

    /**
     * Calendar arithmetic, so months and years keep their real lengths, and a missing day clamps
     * to the month's end: 31 January plus one MONTH gives the last day of February. cal is
     * overwritten.
     */
    public long addInterval(long time, int amount, Calendar cal) {
        cal.setTimeInMillis(time);
        switch (this) {
            case MILLISECOND:
                cal.add(java.util.Calendar.MILLISECOND, amount);
                break;
            case SECOND:
                cal.add(java.util.Calendar.SECOND, amount);
                break;
            case MINUTE:
                cal.add(java.util.Calendar.MINUTE, amount);
                break;
            case HOUR:
                cal.add(java.util.Calendar.HOUR, amount);
                break;
            case DAY:
                cal.add(java.util.Calendar.DATE, amount);
                break;
            case WEEK:
                cal.add(java.util.Calendar.WEEK_OF_YEAR, amount);
                break;
            case MONTH:
                cal.add(java.util.Calendar.MONTH, amount);
                break;
            case QUARTER:
                cal.add(java.util.Calendar.MONTH, amount * 3);
                break;
            case YEAR:
                cal.add(java.util.Calendar.YEAR, amount);
                break;
            default:
                throw new AssertionError();
        }
        return cal.getTimeInMillis();
    }

    @Override
    public String toString() {
        return getUnitName();
    }

    @Override
    @Localized
    public String getUnitName() {
        // locale stays null until setLocale is called.
        return getUnitName(this.locale);
    }

    public String getUnitName(Locale l) {
        // super.toString() is the constant name and serves as the resource key. Calling toString()
        // here would recurse, because it is overridden to return this name.
        return Menus.getLanguage(l).getString(super.toString());
    }

    /**
     * These fixed strings are what fromSymbol matches, so changing one stops stored symbols from
     * being recognized.
     */
    @Override
    @Todo("localize")
    public String getUnitSymbol() {
        switch (this) {
            case MILLISECOND:
                return "ms";
            case SECOND:
                return "s";
            case MINUTE:
                return "min";
            case HOUR:
                return "h";
            case DAY:
                return "days";
            case WEEK:
                return "weeks";
            case MONTH:
                return "months";
            case QUARTER:
                return "Qs";
            case YEAR:
                return "years";
        }
        throw new AssertionError();
    }

    /**
     * returns the amount of milliseconds who belong to the interval described
     * by this instance. For example {@link #HOUR} would
     * return 60*60*1000, ergo the number of milliseconds in an hour. Attention:
     * The month unit is a month of 30 days. The year unit is a year of 360
     * days...
     *
     * @return
     */
    public long milliseconds() {
        // DAY and WEEK still fit in int arithmetic (604,800,000 at most). From MONTH on,
        // 2,592,000,000 exceeds 2,147,483,647, so the long literal is required.
        switch (this) {
            case MILLISECOND:
                return 1;
            case SECOND:
                return 1000;
            case MINUTE:
                return 1000 * 60;
            case HOUR:
                return 1000 * 60 * 60;
            case DAY:
                return 1000 * 60 * 60 * 24;
            case WEEK:
                return 1000 * 60 * 60 * 24 * 7;
            case MONTH:
                return 1000L * 60 * 60 * 24 * 30;
            case QUARTER:
                return 3L * 1000 * 60 * 60 * 24 * 30;
            case YEAR:
                return 12L * 1000 * 60 * 60 * 24 * 30;
        }
        throw new AssertionError();
    }

    /**
     * this method returns the time interval as fraction of this interval. For
     * example passing as time = 1 hour and <tt>this</tt> = {@link #MINUTE} we
     * would receive 60 since 60 minutes are in one hour.
     */
    public double toDecimal(long millis) {
        return (double) millis / milliseconds();
    }

    public int seconds() {
        // The largest unit, YEAR, gives 31,104,000, which fits in an int.
        return (int) (milliseconds() / 1000L);
    }

    public BaseUnit toBaseUnit() {
        // The factor is in seconds: HOUR gives 3600.0 and MONTH gives 2,592,000.0.
        return new BaseUnit(getUnitSymbol(), getUnitName(), SIBaseUnit.SECOND, milliseconds() / 1000.0d);
    }

    public TimeUnit toTimeUnit() {
        // WEEK and longer have no TimeUnit counterpart and give null.
        switch (this) {
            case MILLISECOND:
                return TimeUnit.MILLISECONDS;
            case SECOND:
                return TimeUnit.SECONDS;
            case MINUTE:
                return TimeUnit.MINUTES;
            case HOUR:
                return TimeUnit.HOURS;
            case DAY:
                return TimeUnit.DAYS;
            default:
                return null;
        }
    }

    public static TimeInterval fromTimeUnit(TimeUnit unit) {
        // NANOSECONDS and MICROSECONDS give null.
        switch (unit) {
            case DAYS:
                return DAY;
            case HOURS:
                return HOUR;
            case MINUTES:
                return MINUTE;
            case SECONDS:
                return SECOND;
            case MILLISECONDS:
                return MILLISECOND;
            default:
                return null;
        }
    }
}

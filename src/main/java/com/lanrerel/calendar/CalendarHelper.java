package com.lanrerel.calendar;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Provides a set of useful miscellaneous functions that
 * ease the handling and comparison of dates.
 */
public final class CalendarHelper
implements Serializable
{
    private static final long serialVersionUID = -7596163217194694024L;

    /**
    *   "EEE, dd MMM yyyy HH:mm:ss z"
    */
    public static final SimpleDateFormat IETF_DATE_FORMAT=new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss z", Locale.US );

    /**
     * This one calendar is shared by all methods. Each method that sets its time and then reads it
     * holds the instance lock, so two callers cannot overwrite each other's time between the set
     * and the get.
     */
    private Calendar calendar;

    /**
     * Constructs a new CalendarHelper based on the
     * default {@link GregorianCalendar}.
     */
    public CalendarHelper() { this( new GregorianCalendar() ); }

    /**
     * Constructs a new CalendarHelper based on the
     * specified calendar.
     */
    public CalendarHelper( Calendar calendar ) {
        this.calendar=calendar;
    }
    
    /**
     * Returns the live calendar, so any change made through it affects every later call on this
     * helper.
     */
    public Calendar getCalendar() { return calendar; }
    public synchronized void setCalendar( Calendar calendar ) {
        if ( calendar==null ) { throw new NullPointerException(); }
        this.calendar=calendar;
    }
    
    /**
     * Determines the year to which a date belongs.
     *
     * @param date the date whose year is to be determined
     * @return the year
     */
    public synchronized int getYear( Date date ) {
        calendar.setTime( date );
        return calendar.get( Calendar.YEAR );
    }

    /**
     * Determines the business year to which a date belongs.
     * This is important, if the business year does not match the
     * calendar year. In that case it should be noted which
     * month is the first month of the business year.
     *
     * @param date the date whose business year is to be determined
     * @param monthOfYearBegin the first month of the business year
     *
     * @return the business year
     */
    public int getBusinessYear( Date date, Month monthOfYearBegin ) {
        return getBusinessYear( date, monthOfYearBegin.intValue() );
    }

    /**
     * Determines the business year to which a date belongs.
     * This is important, if the business year does not match the
     * calendar year. In that case it should be noted which
     * month is the first month of the business year.
     *
     * @param date the date whose business year is to be determined
     * @param monthOfYearBegin the first month of the business year
     *
     * @return the business year
     */
    public synchronized int getBusinessYear( Date date, int monthOfYearBegin ) {
        // Shifting back by the start month maps the first month of the business year to January.
        // Months are zero-based here. Example: with monthOfYearBegin 3 (Calendar.APRIL), March
        // 2024 moves to December 2023 and gives 2023, while April 2024 moves to January 2024 and
        // gives 2024.
        calendar.setTime( date );
        calendar.add( Calendar.MONTH,-monthOfYearBegin );
        return calendar.get( Calendar.YEAR );
    }

    /**
     * Determines if a date is a weekend day.
     */
    public boolean isWeekend( Date date ) {
        // No lock is needed here, since dayOfWeek locks itself and only an int comes back.
        switch(dayOfWeek(date)) {
            case Calendar.SUNDAY: case Calendar.SATURDAY: return true;
            default: return false;
        }
    }

    /**
     * Returns the day of week of the date.
     */
    public synchronized int dayOfWeek( Date date ) {
        calendar.setTime( date );
        return calendar.get( Calendar.DAY_OF_WEEK );
    }

    /**
     * Determines the time within the day of the date. This is
     * the difference between the previous
     * midnight in the calendar's time zone and the date.
     *
     * @param date the date
     * @return time within the day in milliseconds
     */
    public int timeInDay( Date date ) {
        // Adding the offset turns UTC millis into local wall time, so the remainder by one day
        // (86400000 ms) is the time since local midnight. Example: 23:30 UTC at offset +1h gives
        // 00:30, which is 1800000.
        return (int)((date.getTime()+offset(date))%86400000L);
    }

    /**
     * Determines the difference in milliseconds between two time zones
     * for a given day.<br>
     * Some dates can yield a difference of +/- 1 hour depending on
     * whether the dates lie within daylight saving time.
     *
     * @param tz the time zone 2
     * @param timeInMillis the time in milliseconds
     * @return the difference between tz and timezone 1 in milliseconds
     */
    public synchronized long zoneDiff( TimeZone tz, long timeInMillis ) {
        Date date=new Date( timeInMillis );

        Date here=dayBegin( date );

        // The helper's own zone is restored before returning, so later calls keep using it.
        TimeZone zone=calendar.getTimeZone();
        calendar.setTimeZone( tz );
        Date there=dayBegin( date );
        calendar.setTimeZone( zone );

        return there.getTime()-here.getTime();
    }

    /**
     * Determines the time difference to UTC in milliseconds
     * for the specified time.
     *
     * @param date the date for which the timezone offset is to be computed
     * @return the zone offset in milliseconds (between +/- 1 day)
     */
    public synchronized int offset( Date date ) {
        calendar.setTime( date );

        TimeZone zone=calendar.getTimeZone();
        // The offset is the raw offset plus the DST savings while the date is in daylight time.
        // Example: a +1h zone in summer gives 7200000.
        int offset=zone.getRawOffset();
        if ( zone.inDaylightTime( date ) ) {
            offset+=zone.getDSTSavings();
        }

        return offset;
    }

    /**
     * Determines whether <code>referenceDate</code> falls on the anniversary of <code>anniversary</code>,
     * i.e., whether it lies on the same day and month as <code>anniversary</code>.
     *
     * @param anniversary the anniversary which repeats
     * @param referenceDate the date for which it is determined whether it is the anniversary
     * @return true, if <code>referenceDate</code> falls on the anniversary of <code>anniversary</code>
     */
    public synchronized boolean isAnniversary( Date anniversary, Date referenceDate ) {
        calendar.setTime( anniversary );
        int month1=calendar.get( Calendar.MONTH );
        int dom1=calendar.get( Calendar.DAY_OF_MONTH );

        calendar.setTime( referenceDate );
        int month2=calendar.get( Calendar.MONTH );
        int dom2=calendar.get( Calendar.DAY_OF_MONTH );

        // The year is ignored, so a 29 February anniversary only matches in leap years.
        return dom1==dom2&&month1==month2;
    }

    /**
     * Determines whether both dates lie into the same day
     * of the same year.
     *
     * @return true if both dates are on the same day
     */
    public synchronized boolean sameDay( Date d1, Date d2 ) {
        // Both values are local wall times divided by one day, so they are equal exactly when the
        // two dates share a local day number.
        return
            (d1.getTime()+offset(d1))/86400000L==
            (d2.getTime()+offset(d2))/86400000L;
    }

    /**
     * Determines whether both dates lie on the same day of week.
     *
     * @return true if both dates are on the same day of week
     */
    public synchronized boolean sameDayOfWeek( Date d1, Date d2 ) {
        calendar.setTime( d1 );
        int n=calendar.get( Calendar.DAY_OF_WEEK );
        calendar.setTime( d2 );
        return n==calendar.get( Calendar.DAY_OF_WEEK );
    }

    /**
     * Determines whether both dates lie within the same year.
     *
     * @return true if both dates are in the same year
     */
    public synchronized boolean sameYear( Date d1, Date d2 ) {
        calendar.setTime( d1 );
        int n=calendar.get( Calendar.YEAR );
        calendar.setTime( d2 );
        return n==calendar.get( Calendar.YEAR );
    }

    /**
     * Determines whether both dates lie within the same week
     * of the same year.
     *
     * @return true if both dates are in the same week
     */
    public synchronized boolean sameWeek( Date d1, Date d2 ) {
        calendar.setTime( d1 );
        int n=calendar.get( Calendar.YEAR );
        calendar.setTime( d2 );
        // The year is compared first because WEEK_OF_YEAR numbers repeat every year.
        if ( n!=calendar.get( Calendar.YEAR ) ) { return false; }
        n=calendar.get( Calendar.WEEK_OF_YEAR );
        calendar.setTime( d1 );
        return n==calendar.get( Calendar.WEEK_OF_YEAR );
    }

    /**
     * Determines whether both dates lie within the same month
     * of the same year.
     *
     * @return true if both dates are in the same month
     */
    public synchronized boolean sameMonth( Date d1, Date d2 ) {
        calendar.setTime( d1 );
        int n=calendar.get( Calendar.YEAR );
        calendar.setTime( d2 );
        // The year is compared first because MONTH values repeat every year.
        if ( n!=calendar.get( Calendar.YEAR ) ) { return false; }
        n=calendar.get( Calendar.MONTH );
        calendar.setTime( d1 );
        return n==calendar.get( Calendar.MONTH );
    }

    /**
     * Computes the time when the specified day ends, i.e.
     * one millisecond before the next day begins.
     */
    public synchronized Date dayEnd( Date d ) { return new Date(nextDay(dayBegin(d)).getTime()-1); }

    /**
     * Computes the time when the specified day begins.
     */
    public synchronized Date dayBegin( Date d ) {
    	return TimeInterval.DAY.adjustToBegin(d, calendar);
    }

    /**
     * Computes the time when the week in which the date lies begins.
     */
    public synchronized Date weekBegin( Date d ) {
    	return TimeInterval.WEEK.adjustToBegin(d);
    }

    /**
     * Computes the time when the month in which the date lies begins.
     */
    public synchronized Date monthBegin( Date d ) {
    	return TimeInterval.MONTH.adjustToBegin(d);
    }

    /**
     * Computes the time when the month in which the date lies ends.
     */
    public synchronized Date monthEnd( Date d ) { return new Date(nextMonth(monthBegin(d)).getTime()-1); }
   
    /**
     * Computes the time when the quarter in which the date lies begins.
     */
    public synchronized Date quarterBegin( Date d ) {
    	return TimeInterval.QUARTER.adjustToBegin(d);
    }

    /**
     * Computes the time when the year in which the date lies begins.
     */
    public synchronized Date yearBegin( Date d ) {
    	return TimeInterval.YEAR.adjustToBegin(d);
    }

    /**
     * Computes the time when the year in which the date lies ends.
     */
    public synchronized Date yearEnd( Date d ) { return new Date(nextYear(yearBegin(d)).getTime()-1); }

    /**
     * Returns the current time moved into the specified year.
     */
    public synchronized Date yearToDate( int year ) {
        calendar.setTimeInMillis( System.currentTimeMillis() );
        // Month, day and time of day are kept from now. On a lenient calendar, 29 February moved
        // into a non-leap year rolls over to 1 March.
        calendar.set( Calendar.YEAR,year );
        return calendar.getTime();
    }

    /**
     * Determines the next day.
     */
    public synchronized Date nextDay( Date d ) {
        calendar.setTime( d );
        // Adding a calendar day keeps the wall-clock time, so across a DST change the step is 23
        // or 25 hours rather than 86400000 ms.
        calendar.add( Calendar.DAY_OF_MONTH,1 );
        return calendar.getTime();
    }
    
    /**
     * Adds n days to date.
     */
    public synchronized Date addDays( Date date, int n) {
    	calendar.setTime( date );
        calendar.add( Calendar.DAY_OF_MONTH,n );
        return calendar.getTime();
    }

    /**
     * Determines the date that is one week later.
     */
    public synchronized Date nextWeek( Date d ) {
        calendar.setTime( d );
        calendar.add( Calendar.WEEK_OF_YEAR,1 );
        return calendar.getTime();
    }

    /**
     * Determines the date that is one month later.
     */
    public synchronized Date nextMonth( Date d ) {
        calendar.setTime( d );
        // Calendar.add clamps to the end of the target month, e.g. 31 January becomes 28 or 29
        // February. monthEnd always starts from a month begin, so the clamp never applies there.
        calendar.add( Calendar.MONTH,1 );
        return calendar.getTime();
    }

    /**
     * Determines the date that is one quarter year later.
     */
    public synchronized Date nextQuarter( Date d ) {
        calendar.setTime( d );
        calendar.add( Calendar.MONTH,3 );
        return calendar.getTime();
    }

    /**
     * Determines the date that is one year later.
     */
    public synchronized Date nextYear( Date d ) {
        calendar.setTime( d );
        calendar.add( Calendar.YEAR,1 );
        return calendar.getTime();
    }

    /**
     * Determines the previous day.
     */
    public synchronized Date previousDay( Date d ) {
        calendar.setTime( d );
        calendar.add( Calendar.DAY_OF_MONTH,-1 );
        return calendar.getTime();
    }

    /**
     * Determines the date one month before the specified date.
     */
    public synchronized Date previousMonth( Date d ) {
        calendar.setTime( d );
        calendar.add( Calendar.MONTH,-1 );
        return calendar.getTime();
    }

    /**
     * Determines the date one quarter year before the specified date.
     */
    public synchronized Date previousQuarter( Date d ) {
        calendar.setTime( d );
        calendar.add( Calendar.MONTH,-3 );
        return calendar.getTime();
    }

    /**
     * Determines the date one year before the specified date.
     */
    public synchronized Date previousYear( Date d ) {
        calendar.setTime( d );
        calendar.add( Calendar.YEAR,-1 );
        return calendar.getTime();
    }

    /**
     * Determines the date one week before the specified date.
     */
    public synchronized Date previousWeek( Date d ) {
        calendar.setTime( d );
        calendar.add( Calendar.WEEK_OF_YEAR,-1 );
        return calendar.getTime();
    }

    /**
     * Returns the number of the week within the year.
     */
    public synchronized int weekInYear( Date d ) {
        calendar.setTime( d );
        return calendar.get( Calendar.WEEK_OF_YEAR );
    }

    /**
     * Returns the number of the week within the month.
     */
    public synchronized int weekInMonth( Date d ) {
        calendar.setTime( d );
        return calendar.get( Calendar.WEEK_OF_MONTH );
    }

    /**
     * Returns the number of the day within the {@link com.lanrerel.calendar.TimeInterval#MONTH month}.
     */
    public synchronized int dayInMonth( Date d ) {
        calendar.setTime( d );
        return calendar.get( Calendar.DAY_OF_MONTH );
    }

    /**
     * Returns the number of the days within the month.
     */
    public synchronized int daysInMonth( Date d ) {
        // The day of month of the month's last millisecond equals the month's length, e.g. 30 for
        // April.
        calendar.setTime( monthEnd(d) );
        return calendar.get( Calendar.DAY_OF_MONTH );
    }

    /**
     * Returns the number of the month of the specified date.
     */
    public synchronized int month( Date d ) {
        calendar.setTime( d );
        // The result is zero-based, so Calendar.JANUARY is 0.
        return calendar.get( Calendar.MONTH );
    }

    /**
     * Determines whether the specified day marks
     * the end of the month.
     *
     * @param d the date to be checked
     * @return true if this is the last day within the month
     */
    public synchronized boolean isLastDayInMonth( Date d ) {
        // sameMonth also compares years, so 31 December is reported as a last day as well.
        return !sameMonth(d, nextDay(d));
    }
    
    /**
     * Returns the age of a person born on the specified day.
     */
    public synchronized int age( Date birthday ) {
        calendar.setTime( birthday );
        int birthyear=calendar.get( Calendar.YEAR );
        int birthMonth=calendar.get( Calendar.MONTH );
        int birthDay=calendar.get( Calendar.DAY_OF_MONTH );
        calendar.setTimeInMillis( System.currentTimeMillis() );
        int now=calendar.get( Calendar.YEAR );
        int month=calendar.get( Calendar.MONTH );

        // This is the difference of calendar years, less one while this year's birthday is still
        // ahead.
        if ( month<birthMonth || ( month==birthMonth && calendar.get( Calendar.DAY_OF_MONTH )<birthDay ) ) { now--; }
        return now-birthyear;
    }

    /**
    *   Creates a Comparator that ignores the years of two Dates
    *   while comparing them.
    *
    */
    public static Comparator<Date> createBirthdayComparator() {
        // Each comparator owns its two calendars. compare is synchronized because these fields are
        // reused on every call.
        return new Comparator<Date>() {
            final Calendar cal1=new GregorianCalendar();
            final Calendar cal2=new GregorianCalendar();

            public synchronized int compare( Date d1, Date d2 ) {
                cal1.setTime( d1 );
                cal2.setTime( d2 );
                // Giving d1 the year of d2 leaves only month, day and time of day to decide the
                // order.
                cal1.set( Calendar.YEAR,cal2.get( Calendar.YEAR ) );

                return cal1.getTime().compareTo( cal2.getTime() );
            }
        };
    } // createBirthdayComparator

    /**
    *   Given two point in times, this method determines
    *   the number of days between these moments,
    *   taking daylight saving into account.
    *
    *   This can also be a negative value, if <code>b</code>
    *   predates <code>a</code>.
    *   <p>
    *   This is not thread-safe!
    *
    *   @param a the beginning of the day interval
    *   @param b the end of the day interval
    *
    *   @return the number of days between <code>a</code> and <code>b</code>
    *           or the negative equivalent, if <code>b</code> precedes <code>a</code>
    *
    */
    public int daysBetween( Date a, Date b ) {
        calendar.setTime( a );

        long startTime=a.getTime()+offset( a );
        long endTime=b.getTime()+offset( b );

        // Both ends are taken as local wall time, and the difference in ms is divided by one day
        // (8.64E07) and rounded. A 23- or 25-hour span across DST therefore still counts as one
        // day; for example, 25h gives 1.04, which rounds to 1.
        return (int)Math.round(((endTime-startTime)/8.64E07));
    } // daysBetween

    /**
    *   Computes the number of days between two dates, where
    *   the days are rounded to midnight from which the days
    *   are counted. A positive or negative number may be returned,
    *   depending on whether <code>b</code> later or earlier than
    *   <code>a</code>.
    *   <p>
    *   This is not thread-safe!
    *
    *   @param a the first date
    *   @param b the second date
    *
    *   @return the number of days between the two dates
    *
    */
    public int differenceInDays( Date a, Date b ) { return daysBetween(dayBegin(a),dayBegin(b)); }

    /**
     * Returns a date in a given year. The exact time, day and month
     * of this date depend on the time, time zone and locale of this
     * system.
     *
     * @param year the year for which the date is to be computed
     *
     * @return a date that lies in the specified year
     */
    public synchronized Date getDateForYear( int year ) {
        calendar.setTime( new Date() );
        // Month, day and time of day are taken from now, as in yearToDate.
        calendar.set( Calendar.YEAR,year );

        return calendar.getTime();
    } // getDateForYear

    /**
     * If <code>twoDigitYear</code> happens to be a 2-digit year,
     * it is converted to a 4-digit year by adding the most
     * appropriate multiple of 100 to it.
     *<br>
     * E.g., if this is the year 2007 and <code>twoDigitYear</code> is 98,
     * the result will be 1998.
     *
     * @param twoDigitYear either is a 4-digit year or a 2-digit year,
     * 	which will then be converted to a 4-digit year
     *
     * @return the 4-digit year
     */
    public synchronized int y2k( int twoDigitYear ) {
        // Values of 100 or more are treated as full years and returned unchanged.
        if ( twoDigitYear>=100 )
        { return twoDigitYear; }

        calendar.setTimeInMillis( System.currentTimeMillis() );
        int ytd=calendar.get( Calendar.YEAR );
        int cent=ytd/100;
        int yearInCentury=ytd%100;
        // A two-digit year more than 30 above the current year's last two digits goes to the
        // previous century. Example: in 2007, 98 gives 98-7=91, which is above 30, so 1998; 30
        // gives 23, so 2030.
        if ( (twoDigitYear-yearInCentury)>30 )
        { cent--; }

        return cent*100+twoDigitYear;
    } // y2k
}

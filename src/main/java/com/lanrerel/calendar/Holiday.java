/*
 * Holds a named, optionally public day whose date is cut back to the start of its day, so holidays
 * given at different times of one day compare equal. Ordering and equality use the date first,
 * then the name. The locale is fixed at construction and only affects toString.
 */
package com.lanrerel.calendar;

import com.lanrerel.util.Localizable;
import com.lanrerel.util.Localized;
import com.lanrerel.util.ResourceNotFoundException;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A fixed day on the calendar.
 *
 */
public class Holiday
implements Serializable, Comparable<Holiday>, Localizable
{
    private static final long serialVersionUID=-9094150444942241536L;

    private Date date;
    private Locale locale;
    private String name;
    private boolean isPublic;

    public Holiday( String name, Date date )
    {
        this( name, date, true, null );
    }

    public Holiday( String name, Date date, boolean isPublic, Locale locale )
    {
        if ( name==null )
        { throw new NullPointerException("name must not be null"); }
        if ( date==null )
        { throw new NullPointerException("date must not be null"); }

        // A fresh CalendarHelper uses a default GregorianCalendar, so the day boundary follows the
        // default time zone.
        this.date=new CalendarHelper().dayBegin(date);
        this.name=name;
        this.isPublic=isPublic;
        this.locale=locale;
    }

    public String getName() { return name; }
    public Date getDate() { return date; }
    public boolean isSameDay( Date date ) { return TimeInterval.DAY.isInSameInterval(date, this.date); }
    public boolean isPublic() { return isPublic; }

    public Locale getLocale() { return locale; }
    /**
     * Does nothing; the locale stays as given to the constructor.
     */
    public void setLocale( Locale locale, Object context ) throws ResourceNotFoundException { }

    public int compareTo( Holiday h )
    {
        int c=date.compareTo( h.date );
        if ( c!=0 ) { return c; }

        return name.compareTo( h.name );
    }

    /**
     * Falls back to the default locale when none was given.
     */
    @Localized
    public String toString()
    { return DateFormat.getDateInstance(
            DateFormat.SHORT,locale==null?Locale.getDefault():locale
            ).format(date)+": "+name; }

    /**
     * Hashing by date alone stays consistent with equals, since equal holidays share a date.
     */
    public int hashCode() { return date.hashCode(); }
    public boolean equals( Object obj )
    {
        if ( !(obj instanceof Holiday) ) { return false; }
        Holiday h=(Holiday)obj;
        if ( !h.date.equals(date) ) { return false; }
        if ( !h.name.equals(name) ) { return false; }

        return true;
    } // equals
}

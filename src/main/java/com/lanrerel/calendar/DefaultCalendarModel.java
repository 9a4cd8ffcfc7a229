package com.lanrerel.calendar;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Stores the presented values in its own structure.
 *
 */
public class DefaultCalendarModel
extends AbstractCalendarModel
implements Serializable
{
    private static final long serialVersionUID=2191843903653700086L;

    /**
     * Keys are always day begins, so all times within one day share one value.
     */
    protected TreeMap<Date,Object> map=new TreeMap<Date,Object>();

    protected Date thisMonthOnly;

    protected final CalendarHelper ch=new CalendarHelper();

    public DefaultCalendarModel() {}

    public void setThisMonthOnly( Date date ) { thisMonthOnly=date; }
    public Date getThisMonthOnly() { return thisMonthOnly; }

    /**
     * This is a read-only view of the live map, not a copy.
     */
    public synchronized SortedMap<Date,Object> getView() { return Collections.unmodifiableSortedMap(map); }

    /**
    *   Puts a value into the underlying map.
    *
    * @param date the date the day whose value is to be edited
    * @param value the new value to be stored under <code>date</code>
    *
    * @return the previous value at date
    */
    public synchronized Object put( Date date, Object value ) {
        Object ret=map.put(ch.dayBegin(date),value);
        // Listeners get the date as passed in, not the normalized key.
        fireChange( date, date );
        return ret;
    }

    /**
    *   Removes the value from the <code>date</code>
    *
    * @param date the date whose value is to be deleted
    *
    * @return the previous value at date
    */
    public synchronized Object remove( Date date ) {
        Object ret=map.remove(ch.dayBegin(date));
        fireChange( date, date );
        return ret;
    }

    public synchronized Object getValueFor( Date date ) {
        // While thisMonthOnly is set, dates outside its month read as null even if a value is
        // stored.
        if ( thisMonthOnly!=null && !ch.sameMonth(date,thisMonthOnly) )
        { return null; }

        return map.get(ch.dayBegin(date));
    }
}

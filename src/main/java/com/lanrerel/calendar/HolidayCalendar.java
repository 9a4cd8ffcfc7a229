/*
 * Holds a sorted set of holidays and answers questions about a given day or span of days. Lookups
 * by date build probe holidays at the start of each day through CalendarHelper and take a subSet
 * view of the TreeSet. Returned sets are read-only views, so every change goes through the add and
 * remove methods.
 */
package com.lanrerel.calendar;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class HolidayCalendar implements Serializable, Iterable<Holiday> {
    private static final long serialVersionUID = 3172912195476794583L;

    /**
     * Ordered by Holiday's natural ordering, so an element that compares equal to one already
     * present is not added and add returns false.
     */
    private TreeSet<Holiday> holidays = new TreeSet<Holiday>();

    private CalendarHelper ch = new CalendarHelper();

    public HolidayCalendar() {
    }

    public HolidayCalendar(Collection< ? extends Holiday> col) {
        addAll(col);
    }

    public boolean addAll(Collection< ? extends Holiday> col) {
        return holidays.addAll(col);
    }

    public boolean addHoliday(Holiday holiday) {
        return holidays.add(holiday);
    }

    public boolean removeHoliday(Holiday holiday) {
        return holidays.remove(holiday);
    }

    /**
     * True as soon as any holiday on that day is public; a day with no holidays gives false.
     */
    public boolean isPublicHoliday(Date date) {
        for (Holiday h : getHolidays(date)) {
            if (h.isPublic()) return true;
        }
        return false;
    }

    public SortedSet<Holiday> getHolidays() {
        return Collections.unmodifiableSortedSet(holidays);
    }

    public SortedSet<Holiday> getHolidays(Date date) {
        // One day runs from the start of the date's day, inclusive, up to the start of the next
        // day, exclusive.
        return getHolidays(date, ch.nextDay(ch.dayBegin(date)));
    }

    public SortedSet<Holiday> getHolidays(Date begin, Date end) {
        // subSet includes the lower probe and excludes the upper one, and the view tracks later
        // changes to the set.
        return Collections
                .unmodifiableSortedSet(holidays.subSet(new Holiday("", ch.dayBegin(begin)), new Holiday("", ch.dayBegin(end))));
    }

    public Iterator<Holiday> iterator() {
        return holidays.iterator();
    }
}

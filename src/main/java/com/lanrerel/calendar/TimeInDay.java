/*
 * Holds a time of day as milliseconds since midnight, from 0 to 86399999, and converts it to and
 * from Dates and "H:mm" strings. Date conversions go through a CalendarHelper kept in a
 * SoftHolder, whose retriever creates a new one when needed. Ordering, equality and hash use only
 * the millisecond value. The shared SimpleDateFormat is used only while the TimeInDay class lock
 * is held, in parse and in toString.
 */
package com.lanrerel.calendar;

import com.lanrerel.util.SoftHolder;
import com.lanrerel.util.ValueRetriever;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeInDay implements Serializable, Comparable<TimeInDay>,Timed {
	private static final long serialVersionUID = -5526502034225256712L;
	public static final SimpleDateFormat FOMRAT = new SimpleDateFormat("H:mm");
	private static SoftHolder<CalendarHelper> ch= new SoftHolder<CalendarHelper>(new ValueRetriever<CalendarHelper>() {
		@Override
		public CalendarHelper getRelevantValue() throws IOException {
			return new CalendarHelper();
		}
	});
	private int timeInDay;
	
	public TimeInDay()  {
		this(new Date());
	}
	
	public TimeInDay(Date time) {
		setTime(ch.getValue().timeInDay(time));
	}
	
	public TimeInDay(long timeInDay) {
		setTime(timeInDay);
	}
	
	public TimeInDay(TimeInDay tid) {
		this((int)tid.getTime());
	}
	
	public TimeInDay(String hourString) throws ParseException {
		setTime(parse(hourString));
	}

	public void setTime(Date time) {
		setTime(ch.getValue().timeInDay(time));
	}
	
	synchronized public void setTime(long timeInDay) {
		if (timeInDay < 0) throw new IllegalArgumentException("no negative value allowed "+timeInDay);
		// 86400000 is 24*60*60*1000, the milliseconds in a day; for example, 13:30 is stored as
		// 48600000.
		if (timeInDay >= 86400000L) throw new IllegalArgumentException("time is larger than what fits in a day: "+timeInDay);
		
		this.timeInDay = (int)timeInDay;
	}

	public Date getDate(Date inDay) {
		// Adds the stored offset to the start of the given day; for example, 9:00 gives dayBegin
		// plus 32400000.
		return new Date(ch.getValue().dayBegin(inDay).getTime()+timeInDay);
	}

	public boolean before(TimeInDay time) {
		return timeInDay < time.timeInDay;
	}

	public boolean after(TimeInDay time) {
		return timeInDay > time.timeInDay;
	}

	public boolean before(Date time) {
		return timeInDay < ch.getValue().timeInDay(time);
	}

	public boolean after(Date time) {
		return timeInDay > ch.getValue().timeInDay(time);
	}

	public int getMillis() {
		return timeInDay;
	}

	@Override
	public long getTime() {
		return timeInDay;
	}
	
	@Override
	public int compareTo(TimeInDay time) { 
		return new Integer(timeInDay).compareTo(time.timeInDay);
	}
	
	synchronized public static int parse(String s) throws ParseException {
		// For example, "9:05" is parsed to a Date, reduced to 18300000 ms, and passed through the
		// constructor so the range check applies.
		return (int) new TimeInDay(new CalendarHelper().timeInDay(FOMRAT.parse(s))).getTime();
	}

	@Override
	synchronized public String toString() {
		synchronized (TimeInDay.class) {
			// Formats the time on today's date; the date part is dropped by the pattern.
			return FOMRAT.format(getDate(new Date()));
		}
	}

	@Override
	public int hashCode() {
		return timeInDay;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TimeInDay)) return false;  
		return timeInDay == ((TimeInDay)obj).timeInDay;
	}
}

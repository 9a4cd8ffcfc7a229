/*
 * Holds what one calendar cell displays: a date passed through CalendarHelper.dayBegin, an
 * optional value, and flags for the active month and for week-header cells. getDateString and
 * toString turn these into the cell label, and equals and hashCode compare only the date and the
 * week-header flag, so value and isActiveMonth never affect equality.
 */
package com.lanrerel.calendar;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.util.Date;

/**
 * A calendar cell defines what will be displayed in a particular cell 
 * of the calendar.
 */
public class CalendarCell implements Serializable {
	private static final long serialVersionUID = 6167233154902576430L;
	private Date date;
	private Object value;
	private boolean weekHeader;
	private boolean isActiveMonth;
	private final CalendarHelper ch=new CalendarHelper();
	
	public CalendarCell(Date date, Object value, boolean isActiveMonth) {
		if(date==null) {
			throw new NullPointerException();
		}

		// Equality uses this stored result of dayBegin, not the raw argument.
		this.date=ch.dayBegin(date);
		this.value=value;
		this.isActiveMonth=isActiveMonth;
	}
	
	public static CalendarCell getWeekHeaderInstance(Date date, boolean isActiveMonth) {
		CalendarCell cell=new CalendarCell(date,null,isActiveMonth);
		// The header flag is set after construction, so header cells always carry a null value.
		cell.weekHeader=true;
		return cell;
	}
	
	public Date getDate() {
		return date;
	}
	
	public boolean isActiveMonth() {
		return isActiveMonth;
	}
	
	public boolean isWeekHeader() {
		return weekHeader;
	}
	
	public Object getValue() {
		return value;
	}
	
	public String getDateString() {
		StringBuilder sb=new StringBuilder();
		// The short month name is prefixed only on a month's first or last day; ch.month must
		// return a zero-based index into getShortMonths.
		if(ch.dayInMonth(date)==1 || ch.isLastDayInMonth(date)) {
			sb.append(new DateFormatSymbols().getShortMonths()[ch.month(date)]+" ");
		}
		sb.append(ch.dayInMonth(date));
		return sb.toString();
	}
	
	@Override
	public String toString() {
		if(weekHeader) {
			return String.valueOf(ch.weekInYear(date));
		}

		StringBuilder sb=new StringBuilder(getDateString());
		if(value!=null) {
			sb.append(": "+value.toString());
		}
		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((date == null) ? 0 : date.hashCode());
		// These are the same constants Boolean.hashCode uses, matching the weekHeader check in
		// equals.
		result = prime * result + (weekHeader ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof CalendarCell)) {
			return false;
		}
		CalendarCell other = (CalendarCell) obj;
		if (date == null) {
			if (other.date != null) {
				return false;
			}
		} else if (!date.equals(other.date)) {
			return false;
		}
		if (weekHeader != other.weekHeader) {
			return false;
		}
		return true;
	}
}

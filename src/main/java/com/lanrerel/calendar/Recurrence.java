package com.lanrerel.calendar;

import com.lanrerel.Todo;
import com.lanrerel.util.AbstractIterator;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

@Todo("missing: somewhat irregular events such as each first Monday in a Month")
public class Recurrence implements Serializable
{
	private static final long serialVersionUID = -8754381421104027709L;

	private int field;

	private int amount;

	private java.util.Date until;

	public Recurrence(int calendarField, int amount, Date until)
	{
		this.field = calendarField;
		this.amount = amount;
		this.until = until;

		// Every listed field falls through to the single amount check. Any other field value is
		// rejected.
		switch (calendarField)
		{
			case Calendar.YEAR:
				// recurrence after amount years
			case Calendar.MONTH:
				// recurrence after amount months
			case Calendar.WEEK_OF_YEAR:
				// recurrence after amount week of year
			case Calendar.WEEK_OF_MONTH:
				// recurrence after amount week of month
			case Calendar.DATE:
				// recurrence after number of days
			case Calendar.DAY_OF_YEAR:
				// recurrence after number of day of year
			case Calendar.DAY_OF_WEEK:
				// recurrence after number of days using number of week days
				// given amount
			case Calendar.DAY_OF_WEEK_IN_MONTH:
				// recurrence after amount day of weeks of month i.e. the
				// month's second monday
			case Calendar.HOUR:
				// recurrence after amount hours in am/pm indicator
			case Calendar.HOUR_OF_DAY:
				// recurrence after amount hours
			case Calendar.MINUTE:
				// recurrence after (amount) minutes
			case Calendar.SECOND:
				// recurrence after amount seconds
			case Calendar.MILLISECOND:
				// recurrence after amount milliseconds
				if (amount <= 0)
					throw new IllegalArgumentException("amount must be greater than 0");
				break;
			default:
				throw new IllegalArgumentException("field not recognized");
		}
	}

	public Recurrence(Recurrence original)
	{
		this.field = original.field;
		this.amount = original.amount;
		// The until date is copied, so later changes to the original's Date do not affect this
		// copy.
		this.until = original.until == null ? null : new Date(original.until.getTime());
	}

	public int getField()
	{
		return field;
	}

	public int getAmount()
	{
		return amount;
	}

	public Date until()
	{
		// Returns the stored Date itself, not a copy.
		return until;
	}

	Iterator<Date> getRecurrences(CalendarEntry entry, final Date after, final Date before)
	{
		if (after.after(before))
			throw new IllegalArgumentException("after is after before date");

		// The iteration state lives in this one calendar, so each iterator advances independently
		// from the entry's begin time.
		final Calendar calendar = new GregorianCalendar();
		calendar.setTime(entry.getBeginTime());

		return new AbstractIterator<Date>() {
			@Override
			protected Date getNextElement()
			{
				// The calendar is advanced before anything is returned, so the begin time itself
				// is never yielded.
				calendar.add(field, amount);
				// +--------------------------------------------
				// | continuing until next event is in the required range
				// +--------------------------------------------
				while (calendar.getTime().before(after))
				{
					// move to next date according to the described calendar
					// field and amount
					calendar.add(field, amount);
				}
				// check for the until property if one
				if (until != null && until.before(calendar.getTime()))
					return null;
				// return null if date is after date range
				if (calendar.getTime().after(before))
					return null;
				// getTime() builds a new Date each call, so returned values do not change as the
				// calendar moves on.
				return calendar.getTime();
			}
		};
	}
}

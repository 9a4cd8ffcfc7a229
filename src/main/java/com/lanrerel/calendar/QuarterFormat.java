package com.lanrerel.calendar;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Quarter is currently missing in DateFormat
 * 
 */
public class QuarterFormat extends DateFormat
{
	private static final long serialVersionUID = 1146255091276805269L;
	
	private boolean show4YearDigits;
	private boolean showQ;
	private boolean yearFirst;
	private char separator = '/';
	
	public QuarterFormat()
	{
		this(true, true, false);
	}
	
	public QuarterFormat(boolean show4YearDigits, boolean showQ, boolean yearFirst)
	{
		this(show4YearDigits, showQ, yearFirst, '/');
	}
	
	public QuarterFormat(boolean show4YearDigits, boolean showQ, boolean yearFirst, char separator)
	{
		this.show4YearDigits = show4YearDigits;
		this.showQ = showQ;
		this.yearFirst = yearFirst;
		this.separator = separator;
	}
	
	@Override
	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition)
	{
		// Uses the default time zone and calendar, not the calendar held by DateFormat.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Month 0..11 divided by 3 gives 0..3, so quarter is 1..4; May (month 4) gives quarter 2.
		int year = calendar.get(Calendar.YEAR), quarter = (calendar.get(Calendar.MONTH) / 3 + 1);
		if (!show4YearDigits)
			year = year % 100;
		int start = toAppendTo.length();
		toAppendTo.append(Integer.toString(year));
		if (toAppendTo.length() - start < 2)
			toAppendTo.insert(start, "0");
		while (show4YearDigits && toAppendTo.length() - start < 4)
			toAppendTo.insert(start, "0");
		if (yearFirst)
		{
			toAppendTo.append(separator);
			if (showQ)
				toAppendTo.append("Q");
			toAppendTo.append(Integer.toString(quarter));
		}
		else
		{
			// Quarter-first output is inserted before the year digits. With defaults, a May 2007 date
			// gives "Q2/2007"; with yearFirst it gives "2007/Q2".
			int i = start;
			if (showQ)
				toAppendTo.insert(i++, "Q");
			toAppendTo.insert(i++, Integer.toString(quarter));
			toAppendTo.insert(i++, separator);
		}
		return toAppendTo;
	}
	
	@Override
	public Date parse(String source, ParsePosition pos)
	{
		try
		{
			int start = pos.getIndex();
			int i = start;
			if (showQ) // skip first Q
				i = i + 1;
			if (yearFirst)
			{
				i = i + 3; // two digits of year plus separator
				if (show4YearDigits)
					i = i + 2; // the second two digits of year
			}
			// this is the Quarter digit
			int month = Integer.parseInt(source.substring(i, i + 1)) - 1;
			int end = i + 1;
			// Quarter 1..4 becomes the first month of that quarter: 0, 3, 6 or 9.
			month = month * 3;
			// now we start at the beginning again
			i = start;
			if (!yearFirst)
			{
				// quarter digit plus separator
				i = i + 2;
				// skip "Q" character
				if (showQ)
					i = i + 1;
			}
			// Fixed widths are assumed. For "Q2/2007" the year starts at index 3; for "07/Q2" it
			// starts at 0 and is two digits long.
			int yearEnd = show4YearDigits ? i + 4 : i + 2;
			int year = Integer.parseInt(source.substring(i, yearEnd));
			if (!show4YearDigits)
				year = new CalendarHelper().y2k(year);
			GregorianCalendar calendar = new GregorianCalendar(year, month, 1);
			pos.setIndex(Math.max(end, yearEnd));
			return calendar.getTime();
		}
		catch (NumberFormatException ex)
		{
		}
		catch (IndexOutOfBoundsException ex)
		{
			pos.setErrorIndex(pos.getIndex());
		}
		// A non-numeric field yields null and leaves pos unchanged.
		return null;
	}
}

/*
 * Checks date helpers against fixed 2024 dates in the default time zone. These cover business
 * years, month lengths and ends, zone differences, weekdays, interval starts and symbols. It also
 * checks the quarter, hour and time-of-day formats, including formatting into a buffer and parsing
 * from inside a larger string.
 */
package com.lanrerel.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Calendar arithmetic, intervals, weekdays, months and the time formats.
 */
public class CalendarFormatsTest {

	@Test
	public void datesAndFormats() throws Exception {
		Date march15 = new GregorianCalendar(2024, Calendar.MARCH, 15, 10, 30).getTime();
		CalendarHelper helper = new CalendarHelper();
		// With a business year starting in April, 15 March 2024 still belongs to the year that
		// began in April 2023, while 1 April 2024 starts 2024.
		assertEquals(2023, helper.getBusinessYear(march15, Month.APRIL));
		assertEquals(2024, helper.getBusinessYear(new GregorianCalendar(2024, Calendar.APRIL, 1).getTime(), Month.APRIL));
		assertEquals("März", Month.MARCH.getName(Locale.GERMAN));
		assertEquals(31, helper.daysInMonth(march15));
		// Tokyo's day begins 8 hours before Berlin's
		CalendarHelper berlin = new CalendarHelper(Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin")));
		// A February date is used so that Berlin is on standard time, UTC+1, against Tokyo's
		// UTC+9, which gives -8 hours, or -28800000 ms.
		assertEquals(-28800000L, berlin.zoneDiff(TimeZone.getTimeZone("Asia/Tokyo"), new GregorianCalendar(2024, Calendar.FEBRUARY, 10, 13, 45).getTimeInMillis()));
		// The month end is the last millisecond of 31 March, 23:59:59.999.
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 31, 23, 59, 59).getTime().getTime() + 999, helper.monthEnd(march15).getTime());

		assertEquals(WeekDay.FRIDAY, WeekDay.fromDate(march15));
		// From Friday 15 March, the next Monday is 18 March, and the time of day, 10:30, is kept.
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 18, 10, 30).getTime(), WeekDay.MONDAY.next(march15));
		assertFalse(WeekDay.FRIDAY.isWeekend());

		assertTrue(TimeInterval.MONTH.isInSameInterval(march15, new GregorianCalendar(2024, Calendar.MARCH, 1).getTime()));
		// adjustToBegin for DAY cuts the date back to midnight.
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 15).getTime(), TimeInterval.DAY.adjustToBegin(march15));
		assertEquals(TimeInterval.WEEK, TimeInterval.fromSymbol("weeks"));
		assertFalse(TimeInterval.DAY.getUnitName(Locale.US).isEmpty());

		assertEquals("Q1/2024", new QuarterFormat().format(march15));
		assertEquals("24/Q1", new QuarterFormat(false, true, true).format(march15));
		// 5400000 ms is 1.5 hours, written with two decimals.
		assertEquals("1.50", new HourFormat("0.00").format(5400000L));
		TimeInDay nineThirty = new TimeInDay("9:30");
		// 9 * 3600000 + 30 * 60000 = 34200000 ms after midnight.
		assertEquals(34200000L, nineThirty.getTime());
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 15, 9, 30).getTime(), nineThirty.getDate(march15));
		assertTrue(nineThirty.before(new TimeInDay(march15)));
	}

	@Test
	public void calendarStartsAgeAndFormatsWithinText() throws Exception {
		Date march15 = new GregorianCalendar(2024, Calendar.MARCH, 15, 10, 30).getTime();
		// one interval is the calendar start, not a fixed-length grid
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 1).getTime(), TimeInterval.MONTH.adjust(march15, 1));
		// Adjusting by QUARTER moves 15 March back to 1 January, the start of the first quarter.
		assertEquals(new GregorianCalendar(2024, Calendar.JANUARY, 1).getTime(), TimeInterval.QUARTER.adjust(march15, 1));
		// a birthday still ahead this year does not count yet
		Calendar birthday = Calendar.getInstance();
		birthday.add(Calendar.YEAR, -30);
		birthday.add(Calendar.DATE, 1);
		// The birthday falls 30 years ago tomorrow, so the thirtieth has not come yet and the age
		// is 29.
		assertEquals(29, new CalendarHelper().age(birthday.getTime()));

		QuarterFormat quarter = new QuarterFormat();
		// format appends to the given buffer after its existing text.
		assertEquals("due Q1/2024", quarter.format(march15, new StringBuffer("due "), new FieldPosition(0)).toString());
		ParsePosition pos = new ParsePosition(4);
		// Parsing starts at index 4, after "due ", and a quarter parses to its first day.
		assertEquals(new GregorianCalendar(2024, Calendar.JANUARY, 1).getTime(), quarter.parse("due Q1/2024 ok", pos));
		// "Q1/2024" takes 7 characters, so the index stops at 11, before " ok".
		assertEquals(11, pos.getIndex());
		// Non-numeric text must fail to parse with a ParseException.
		assertThrows(ParseException.class, () -> new HourFormat("0.00").parseObject("abc"));
	}
}

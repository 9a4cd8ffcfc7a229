/*
 * Extends the toedter JCalendar so that getDate first copies the year, month and day shown in the
 * choosers back into the calendar. It also offers a static OK/Cancel dialog that returns the
 * picked date.
 */
package com.lanrerel.util.gui;

import com.lanrerel.ThirdParty;
import com.toedter.calendar.JCalendar;

import java.awt.Component;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.JOptionPane;

/**
 *
 * @see com.toedter.calendar.JCalendar
 */
@ThirdParty("com.toedter.calendar")
public class MyJCalendar extends JCalendar
{
  private static final long serialVersionUID = -4636075722052066263L;

  public MyJCalendar ()
  {
    this (null, null, true, true);
  }

  public MyJCalendar (Date date)
  {
    this (date, null, true, true);
  }

  public MyJCalendar (Calendar calendar)
  {
    // The date is passed as null and the calendar is applied afterwards, so the given calendar
    // sets the initial state.
    this (null, null, true, true);
    setCalendar (calendar);
  }

  public MyJCalendar (Locale locale)
  {
    this (null, locale, true, true);
  }

  public MyJCalendar (Date date, Locale locale)
  {
    this (date, locale, true, true);
  }

  public MyJCalendar (Date date, boolean monthSpinner)
  {
    this (date, null, monthSpinner, true);
  }

  public MyJCalendar (Locale locale, boolean monthSpinner)
  {
    this (null, locale, monthSpinner, true);
  }

  public MyJCalendar (boolean monthSpinner)
  {
    this (null, null, monthSpinner, true);
  }

  public MyJCalendar (Date date,
                      Locale locale,
                      boolean monthSpinner,
                      boolean weekOfYearVisible)
  {
    super (date, locale, monthSpinner, weekOfYearVisible);

  }

  @Override
  public Date getDate ()
  {
    // The chooser values are written into the calendar before asking the superclass. The result
    // then matches what the user sees, and the time-of-day fields are kept from the calendar.
    Calendar c = getCalendar();
    c.set (Calendar.YEAR, getYearChooser().getYear());
    c.set (Calendar.MONTH, getMonthChooser().getMonth());
    c.set (Calendar.DAY_OF_MONTH, getDayChooser().getDay());
    return super.getDate();
  }

  public static Date showDialog (Component parent, String title, Date defaultDate)
  {
    // A null default date starts the dialog at the current date and time.
    MyJCalendar cal = new MyJCalendar (defaultDate == null ? new Date() : defaultDate);
    int result = JOptionPane.showConfirmDialog (parent, cal, title, JOptionPane.OK_CANCEL_OPTION);
    // Cancel, or closing the dialog, returns null rather than the calendar's date.
    if (result != JOptionPane.OK_OPTION)
    {
      return null;
    }
    return cal.getDate();
  }
}

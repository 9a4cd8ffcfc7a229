/*
 * Presents one month as a table of weeks: seven weekday columns, plus a leading week-number column
 * when enabled, and one row per week the month touches. Each cell's date comes from getDateFor,
 * its value from the CalendarModel, and both go into a CalendarCell flagged by whether the date
 * lies in the shown month. Model changes refresh the table only when their date range meets the
 * visible dates.
 */
package com.lanrerel.calendar;

import com.lanrerel.util.Localizable;
import com.lanrerel.util.Localized;
import com.lanrerel.util.Misc;
import com.lanrerel.util.gui.Menus;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.table.AbstractTableModel;

/**
 * A TableModel that uses a {@link CalendarModel} for the presentation
 * of dynamic entries.
 *
 */
public class CalendarTableModel
extends AbstractTableModel
implements CalendarModelListener, Localizable
{
    private static final long serialVersionUID = -8925594031417065614L;

    private Locale locale=Locale.getDefault();
    private CalendarModel cmodel;
    private Calendar calendar;
    private boolean withWeekNumber;
    /**
     * Works on a clone of calendar, so its setTime calls never move the time that selects the
     * shown month.
     */
    private CalendarHelper ch=new CalendarHelper();

    public CalendarTableModel( CalendarModel cmodel ) {
        this( cmodel, Calendar.getInstance() );
    }

    public CalendarTableModel( CalendarModel cmodel, Date month ) {
        this( cmodel, Calendar.getInstance() );
        calendar.setTime( TimeInterval.MONTH.adjustToBegin(month) );
    }

    public CalendarTableModel( CalendarModel cmodel, Calendar calendar ) {
        this(cmodel, calendar, false);
    }

    public CalendarTableModel( CalendarModel cmodel, Calendar calendar, Locale locale ) {
        this( cmodel, calendar, locale, false );
    }

    public CalendarTableModel(
            CalendarModel cmodel, Calendar calendar,
            boolean withWeekNumber )
    {
        this( cmodel, calendar, null, withWeekNumber );
    }

    public CalendarTableModel(
            CalendarModel cmodel, Calendar calendar,
            Locale locale, boolean withWeekNumber )
    {
        // Must be assigned before setCalendarModel, which first unregisters from the current model
        // and would otherwise dereference null.
        this.cmodel=cmodel;
        this.calendar=calendar;
        ch.setCalendar( (Calendar)calendar.clone() );
        this.withWeekNumber=withWeekNumber;
        setLocale( locale, null );
        setCalendarModel( cmodel );
    }

    public boolean isWithWeekNumber() { return withWeekNumber; }
    public synchronized void setWithWeekNumber( boolean flag ) {
        withWeekNumber=flag;
        // Structure, not just data, changes because the column count switches between 7 and 8.
        fireTableStructureChanged();
    }

    public CalendarModel getCalendarModel() { return cmodel; }
    public synchronized void setCalendarModel( CalendarModel cmodel ) {
        if ( cmodel==null ) { throw new NullPointerException(); }

        this.cmodel.removeCalendarModelListener( this );
        cmodel.addCalendarModelListener( this );
        this.cmodel=cmodel;
    }

    protected void finalize() throws Throwable {
        cmodel.removeCalendarModelListener( this );
    }

    public Locale getLocale() { return this.locale; }
    public synchronized void setLocale( Locale locale, Object context ) {
        this.locale=locale==null ? Locale.getDefault() : locale;
    }

    public Calendar getCalendar() { return calendar; }
    public synchronized void setCalendar( Calendar calendar ) {
        this.calendar=calendar;
        ch.setCalendar( (Calendar)calendar.clone() );
        fireTableDataChanged();
    }

    public Class<?> getColumnClass( int column ) { return CalendarCell.class; }

    @Localized
    public synchronized String getColumnName( int column ) {
        if ( withWeekNumber ) {
            if ( column==0 ) {
                return Menus.getLanguage(locale).getString("week");
            }
            column--;
        }

        // Maps a weekday column to a Calendar day constant from 1 to 7. With Monday (2) as the
        // first day, column 0 gives 2 and column 6 gives ((6+1)%7)+1 = 1, Sunday.
        int n=((column+calendar.getFirstDayOfWeek()-1)%7)+1;
        return new DateFormatSymbols(locale).getShortWeekdays()[n];
    }

    public int getRowCount() {
        Date monthBegin=ch.monthBegin( calendar.getTime() );
        Date monthEnd=ch.nextMonth( monthBegin );

        int woy1=ch.weekInYear( monthBegin );
        int woy2=ch.weekInYear( ch.previousDay(monthEnd) );

        if ( woy2<woy1 ) {
            // week numbering wraps around at year end, so count the weeks directly
            int i=4;
            // Starting at 4, i rises while the start of the week holding the date i weeks after
            // the month's first day still falls in that month; the first i that leaves it is the
            // row count.
            while ( ch.sameMonth(monthBegin,TimeInterval.WEEK.adjustToBegin(TimeInterval.WEEK.addInterval(monthBegin,i,ch.getCalendar()),ch.getCalendar())) ) { i++; }
            return i;
        } else {
            // Example: first day in week 40 and last day in week 44 gives 5 rows.
            return woy2-woy1+1;
        }
    }

    public int getColumnCount() { return (withWeekNumber ? 8 : 7); }

    public synchronized Object getValueAt( int row, int column ) {
        Date date=getDateFor(  row, column );

        if ( withWeekNumber && column==0 ) {
            // The week-number cell takes its week from the first weekday column of the same row.
            return CalendarCell.getWeekHeaderInstance(getDateFor(row, column+1), ch.sameMonth(calendar.getTime(), getDateFor(row, column+1)) );
        }

        return new CalendarCell(
                date,
                cmodel.getValueFor( date ),
                ch.sameMonth( calendar.getTime(), date ) );
    }

    public synchronized Date getDateFor( int row, int column ) {
        if ( row<0||row>=getRowCount()||column<0||column>=getColumnCount() )
        { throw new IllegalArgumentException( "not valid: row "+row+", column "+column ); }

        // With week numbers, weekday columns start at 1, so this realigns them to 0.
        if ( withWeekNumber ) { column--; }

        Date monthBegin=ch.monthBegin( calendar.getTime() );
        int dow=ch.dayOfWeek( monthBegin );
        int offset=calendar.getFirstDayOfWeek()-dow;
        int dayOffset=row*7+column+offset;
        // A positive offset would start row 0 inside the month, so it moves a week back. Example:
        // Monday first (2), month starting on Sunday (1): offset 1, so row 0 column 0 gives 1-7 =
        // -6, the Monday six days before.
        if ( offset>0 ) { dayOffset-=7; }

        return ch.addDays( monthBegin, dayOffset );
    }

    public synchronized Date getFirstVisibleDate() {
        return getDateFor(0, (withWeekNumber ? 1 : 0));
    }

    public synchronized Date getLastVisibleDate() {
        return getDateFor(getRowCount()-1, getColumnCount()-1);
    }

    public synchronized void calendarChanged( CalendarChangeEvent event ) {
        if ( event==null ) { return; }
        if ( !Misc.same(event.getSource(),cmodel) ) { return; }

        Date date=event.getFirstChangedDate();
        // A null bound counts as open. Events starting on or after the day after the last visible
        // date are ignored, as are those ending before the first visible date.
        if ( date!=null && !date.before( ch.nextDay(getLastVisibleDate()) ) ) { return; }
        date=event.getLastChangedDate();
        if ( date!=null && date.before( getFirstVisibleDate() ) ) { return; }

        fireTableDataChanged();
    }
}

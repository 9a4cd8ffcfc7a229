/*
 * Lets the user pick a begin and an end date, either freely (CUSTOM) or as a begin date plus a
 * fixed interval such as a week or month, from which the end date is derived. COMPACT, HORIZONTAL
 * and VERTICAL show label and date-chooser pairs in a grid. BIG shows two calendars, which then
 * replace the choosers for every read and write. One shared listener keeps begin from passing end
 * in CUSTOM mode and otherwise recomputes the end through checkIntervalChange, which the interval
 * combo box also triggers. Setters raise the internal flag while writing dates so the listener
 * ignores their events, then call notifyListeners.
 */
package com.lanrerel.util.gui;

import com.lanrerel.Settings;
import com.lanrerel.ThirdParty;
import com.lanrerel.calendar.CalendarHelper;
import com.lanrerel.calendar.TimeInterval;
import com.lanrerel.util.Range;
import com.lanrerel.util.ValueRetriever;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JSpinnerDateEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.event.AncestorEvent;

/**
 * JDateRangeChooser is a component that allows the user to specify a begin and end date.
 */
@ThirdParty("com.toedter.calendar components")
public class JDateRangeChooser extends JComponent
	implements ValueRetriever<Range<Date>>
{
	private static final long serialVersionUID = 0L;
	
	/**
	 * Interval defines common intervals for which a JDateRangeChooser may be used.
	 * CUSTOM denotes an arbitrary interval. 
	 */
	public enum Interval 
	{ 
		DAY("day"), 
		WEEK("week"), 
		MONTH("month"), 
		QUARTER("quarter"), 
		YEAR("year"),
		CUSTOM("custom");
		
		private String name;
		
		private Interval(String name)
		{
			this.name = name;
		}
		
		public String toString()
		{
			// The stored key is looked up in the language bundle, so the combo box shows localized
			// names. setIntervalFromSettings still needs the constant name, such as MONTH.
			return Menus.language().getString(name);
		}
		
		/**
		 * CUSTOM has no fixed length and gives null; the trailing throw is reached only by a
		 * constant that has no case here.
		 */
		public TimeInterval getDateInterval()
		{
			switch (this)
			{
				case CUSTOM: return null;
				case DAY: return TimeInterval.DAY;
				case MONTH: return TimeInterval.MONTH;
				case QUARTER: return TimeInterval.QUARTER;
				case WEEK: return TimeInterval.WEEK;
				case YEAR: return TimeInterval.YEAR;
			}
			throw new AssertionError();					
		}
	}
	
	private JComboBox intervalField = new JComboBox();
	private JDateChooser beginField = new JDateChooser(new JSpinnerDateEditor());
	private JDateChooser endField = new JDateChooser(new JSpinnerDateEditor());

	// calendar areas, only used in the BIG layout
	private MyJCalendar beginArea, endArea;
	
	/**
	 * Passed as all four gap arguments of makeCompactSpringGrid; the main constructor overwrites
	 * the default of 2.
	 */
	int padding = 2;
	/**
	 * Source of the increasing id given to each ActionEvent built by notifyListeners.
	 */
	int count;
	/**
	 * Raised while this class itself writes dates, so the shared date listener ignores the
	 * resulting change events and notifyListeners stays silent.
	 */
	private boolean internal = false;
	private final CalendarHelper ch = new CalendarHelper();

/* ------------------------------------------------------------------------------------------------------- */	
	
	public JDateRangeChooser()
	{
		this(LayoutOption.COMPACT);
	}
	
	public JDateRangeChooser(LayoutOption layout)
	{
		this(new Date(),Interval.CUSTOM,layout);
	}
	
	public JDateRangeChooser(int padding)
	{
		this(new Date(),Interval.CUSTOM,LayoutOption.COMPACT,padding);
	}
	
	public JDateRangeChooser(String dateFormatPattern)
	{
		this(new Date(),Interval.CUSTOM,LayoutOption.COMPACT,dateFormatPattern);
	}
	
	public JDateRangeChooser(Date begin, Interval interval)
	{
		this(begin,interval,LayoutOption.COMPACT);
	}

	public JDateRangeChooser(Date begin, Interval interval, LayoutOption layout)
	{
		this(begin,interval,layout,(String)null);
	}
	
	public JDateRangeChooser(Date begin, Interval interval, LayoutOption layout, int padding)
	{
		this(begin,interval,layout,padding,null);
	}

	public JDateRangeChooser(Date begin, Interval interval, LayoutOption layout, String dateFormatPattern)
	{
		this(begin,interval,layout,2,dateFormatPattern);
	}
	
	public JDateRangeChooser(Date begin, Interval interval, LayoutOption layout, int padding, String dateFormatPattern)
	{
		// The end starts equal to the begin; setInterval then derives the real end from the chosen
		// interval.
		this(begin,begin,layout,padding,dateFormatPattern);
		setInterval(begin,interval);
	}

	public JDateRangeChooser(Date begin, Date end)
	{
		this(begin,end,LayoutOption.COMPACT,(String)null);
	}

	public JDateRangeChooser(Date begin, Date end, LayoutOption layout)
	{
		this(begin,end,layout,(String)null);
	}

	public JDateRangeChooser(Date begin, Date end, LayoutOption layout, String dateFormatPattern)
	{
		this(begin,end,layout,2,dateFormatPattern);
	}

	public JDateRangeChooser(Date begin, Date end, LayoutOption layout, int padding)
	{
		this(begin, end, layout, padding, null);
	}
	
	public JDateRangeChooser(Date begin, Date end, LayoutOption layout, int padding, String dateFormatPattern)
	{
		this.padding = padding;

		setName(Menus.language().getString("date interval"));
		
		beginField.setDate(begin);
		endField.setDate(end);
		
		// Shared by both date choosers and, in the BIG layout, by both calendars, so one rule set
		// governs every date edit.
		PropertyChangeListener pcl = new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent ev)
			{
				if (internal) return;
				if (intervalField.getSelectedItem().equals(Interval.CUSTOM))
				{
					internal = true;
					if (beginArea != null)
					{
						// In CUSTOM mode the side just changed wins. Moving begin past end pulls
						// end forward to it, and moving end before begin pulls begin back.
						// internal keeps these corrections from re-entering this listener.
						if (beginArea.getDate().after(endArea.getDate()))
						{
							if (ev.getSource().equals(beginArea))
							{
								endArea.setDate(beginArea.getDate());
							}
							else
							{
								beginArea.setDate(endArea.getDate());
							}
						}
					}
					else
					{
						if (beginField.getDate().after(endField.getDate()))
						{
							if (ev.getSource().equals(beginField))
							{
								endField.setDate(beginField.getDate());
							}
							else
							{
								beginField.setDate(endField.getDate());
							}
						}
					}
					internal = false;
					notifyListeners();
				}
				else checkIntervalChange();				
			}
		};	
		beginField.addPropertyChangeListener("date".intern(),pcl);
		endField.addPropertyChangeListener("date".intern(),pcl);

		// Adding to an empty combo box selects the first constant, so CUSTOM is selected
		// explicitly afterwards. The action listener is attached only after both steps, so neither
		// runs checkIntervalChange.
		for (Interval iv : Interval.values()) intervalField.addItem(iv);
		intervalField.setSelectedItem(Interval.CUSTOM);
		intervalField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				checkIntervalChange();
			}
		});

		JLabel intervalLabel = new JLabel(Menus.language().getString("interval") + ":");
		JLabel fromLabel = new JLabel(Menus.language().getString("from") + ": ");
		JLabel untilLabel = new JLabel(Menus.language().getString("until") + ": ");
		
		if (layout.equals(LayoutOption.BIG))
		{
			beginArea = new MyJCalendar();
			endArea = new MyJCalendar();
			// The calendars take the choosers' starting dates. The choosers are not placed in this
			// layout, and from here on a non-null beginArea routes every read and write to the
			// calendars.
			beginArea.setDate(beginField.getDate());
			endArea.setDate(endField.getDate());
			// Registered without a property name, so every property change of a calendar, not just
			// its date, runs the shared listener.
			beginArea.addPropertyChangeListener(pcl);
			endArea.addPropertyChangeListener(pcl);
			setLayout(new SpringLayout());

			JPanel top = new JPanel();
			top.add(intervalLabel);
			top.add(intervalField);
			add(top);
			
			JPanel bottom = new JPanel(new SpringLayout());
			JPanel left = new JPanel(new BorderLayout());
			JPanel right = new JPanel(new BorderLayout());
			left.add(beginArea);
			right.add(endArea);
			left.setBorder(BorderFactory.createTitledBorder(fromLabel.getText()));
			right.setBorder(BorderFactory.createTitledBorder(untilLabel.getText()));
			bottom.add(left);
			bottom.add(right);
			Menus.makeCompactSpringGrid(bottom,2,2,padding,padding,padding,padding);
			add(bottom);
			// Two rows of one column each: the interval selector sits above the pair of calendars.
			Menus.makeCompactSpringGrid(this,2,1,padding,padding,padding,padding);
		}
		else
		{
			setLayout(new SpringLayout());
			add(intervalLabel);
			add(intervalField);
			add(fromLabel);
			add(beginField);
			add(untilLabel);
			add(endField);
			
			int columns = 0;
			switch (layout)
			{
				// The six components form label and field pairs. Two columns gives three rows, six
				// puts everything in one row, and one stacks all six.
				case COMPACT: columns = 2; break;
				case HORIZONTAL: columns = 6; break;
				case VERTICAL: columns = 1; break;
				default: throw new AssertionError();					
			}
			Menus.makeCompactSpringGrid(this,0,columns,padding,padding,padding,padding);
			
			// The pattern only reaches the date choosers, which are shown in this branch only.
			if (dateFormatPattern != null) setDateFormatPattern(dateFormatPattern);
		}
			
		addAncestorListener(new AncestorAdapter()
		{
			@Override
			public void ancestorRemoved(AncestorEvent event)
			{
				// Called once the chooser leaves a displayed hierarchy, so both JDateChoosers can
				// run their cleanup.
				if (beginField != null) beginField.cleanup();
				if (endField != null) endField.cleanup();
			}
		});
	} // JDateRangeChooser
	
/* ------------------------------------------------------------------------------------------------------- */

	public Range<Date> showSelectionDialog(Component parent, String title)
	{
		int result = 
			JOptionPane.showConfirmDialog(
				parent,
				this,
				title,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Cancel or closing the dialog returns null. The plain message type shows no icon.
		if (result != JOptionPane.OK_OPTION) return null; 
		return getRange();
	}
	
	public static Range<Date> showDialog(Component parent, String title)
	{
		// Builds a fresh BIG chooser starting today in CUSTOM mode. OK returns its whole-day
		// range; any other result gives null.
		JDateRangeChooser chooser = new JDateRangeChooser(LayoutOption.BIG);
		int result = 
			JOptionPane.showConfirmDialog(
				parent,
				chooser,
				title,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (result != JOptionPane.OK_OPTION) return null; 
		return chooser.getRange();
	}
	
	@Override
	public void setEnabled(boolean flag) 
	{
		super.setEnabled(flag);
		intervalField.setEnabled(flag);
		beginField.setEnabled(flag);
		endField.setEnabled(flag);
		if (beginArea != null) beginArea.setEnabled(flag);
		if (endArea != null) endArea.setEnabled(flag);
		// With a fixed interval the end is derived from the begin, so enabling the component still
		// leaves the end input disabled.
		if (flag && !intervalField.getSelectedItem().equals(Interval.CUSTOM)) 
		{
			endField.setEnabled(false);
			if (endArea != null) endArea.setEnabled(false);
		}
	}
	
	public void setDateFormatPattern(String pattern)
	{ 
		beginField.setDateFormatString(pattern); 
		endField.setDateFormatString(pattern); 
	}

	/**
	 * Derives the end from the begin for the selected interval, keeping the begin's time of day.
	 * The date is advanced by the interval, then one day is taken off, so the range ends the day
	 * before the next period starts. For example, a begin on the 10th with MONTH goes to the 10th
	 * of the next month, then back to the 9th. WEEK from the 10th gives the 17th, then the 16th.
	 * CUSTOM and DAY instead start from ch.nextDay of the end or the begin before that same step
	 * back.
	 */
	void checkIntervalChange()
	{
		Interval interval = (Interval)intervalField.getSelectedItem();
		Calendar cal = Calendar.getInstance();
		if (beginArea != null) cal.setTime(beginArea.getDate());
		else cal.setTime(beginField.getDate());

		// Without this, the setDate calls below would re-enter the shared listener, which calls
		// this method again for any fixed interval.
		internal = true;
		switch (interval)
		{
			case CUSTOM: cal.setTime(ch.nextDay(
					(endArea != null)?endArea.getDate():endField.getDate())); break;
			case DAY: cal.setTime(ch.nextDay(
					(beginArea != null)?beginArea.getDate():beginField.getDate())); break;
			case MONTH: cal.add(Calendar.MONTH,1); break;
			case QUARTER: cal.add(Calendar.MONTH,3); break;
			case WEEK: cal.add(Calendar.DAY_OF_MONTH,7); break;
			case YEAR: cal.add(Calendar.YEAR,1); break;
			default: throw new AssertionError();					
		}
		cal.add(Calendar.DAY_OF_MONTH,-1);
		if (endArea != null) 
		{
			// The end calendar is enabled while its date is set. It is then left enabled only for
			// CUSTOM, where the user may edit the end.
			endArea.setEnabled(true);
			endArea.setDate(cal.getTime());
			endArea.setEnabled(Interval.CUSTOM.equals(interval));
		}
		else
		{
			endField.setDate(cal.getTime());
			endField.setEnabled(Interval.CUSTOM.equals(interval));
		}
		internal = false;
		
		notifyListeners();
	}
	
	public Date getBegin()
	{
		// Reads whichever input is in use and trims it with ch.dayBegin; getEnd applies ch.dayEnd
		// the same way.
		return 
			ch.dayBegin(
			(beginArea != null)?beginArea.getDate():beginField.getDate());
	}
	
	public Date getEnd()
	{
		return 
			ch.dayEnd(
			(endArea != null)?endArea.getDate():endField.getDate());
	}

	/**
	 * Gives the range from the day begin of the chosen begin date to the day end
	 * of the chosen end date.
	 * @return the chosen date range
	 */
	public Range<Date> getRange()
	{
		return new Range<Date>(getBegin(),getEnd());
	}
		
	/**
	 * Gives the range specified by the begin and end date adjusted to begin at 00:00:00:000
	 * and end at 23:59:59:999.
	 * @return the interval adjusted to begin at 00:00:00:000 and end at 23:59:59:999
	 */
	public Range<Date> getFullRange()
	{
		// Applies TimeInterval.DAY on top of the day adjustment that getBegin and getEnd already
		// make.
		return new Range<Date>(
			TimeInterval.DAY.adjustToBegin(getBegin()),
			TimeInterval.DAY.adjustToEnd(getEnd()));
	}
	

	@Override
	public Range<Date> getRelevantValue() 
	{
		return getRange();
	}
	
/* ------------------------------------------------------------------------------------------------------- */

	public synchronized void addActionListener(ActionListener listener)
	{
		// Kept in JComponent's listenerList, which notifyListeners reads back by the
		// ActionListener class.
		listenerList.add(ActionListener.class,listener);
	}

	public synchronized void removeActionListener(ActionListener listener)
	{
		listenerList.remove(ActionListener.class,listener);
	}
	
	synchronized void notifyListeners()
	{
		if (internal) return;
		// Each event has this chooser as its source and the next count value as its id. Listeners
		// run in the order the listener list returns them.
		ActionEvent ev = new ActionEvent(this,count++,"time inverval change");
		for (ActionListener listener : listenerList.getListeners(ActionListener.class))
		{
			listener.actionPerformed(ev);
		}
	}

/* ------------------------------------------------------------------------------------------------------- */

	/** 
	 * Sets the interval from the Settings properties.
	 * Requires the property <i>prefix</i>beginDate to be given and either <i>prefix</i>interval
	 * or <i>prefix</i>endDate.
	 */
	public synchronized void setIntervalFromSettings(String prefix)
		throws IllegalArgumentException, ParseException
	{
		setIntervalFromSettings(prefix, Settings.getProperties());
	}
	
	public synchronized void setIntervalFromSettings(String prefix, Map<?, ?> props)
		throws IllegalArgumentException, ParseException
	{
		// DateFormat.getDateInstance uses the default style and locale, so the stored dates must
		// be written in that format.
		setIntervalFromSettings(prefix, props, DateFormat.getDateInstance());
	}
	
	public synchronized void setIntervalFromSettings(String prefix, Map<?, ?> props, DateFormat df)
		throws IllegalArgumentException, ParseException
	{
		// A null prefix makes the lookups use the plain keys beginDate, interval and endDate.
		prefix = (prefix == null)?"":prefix;
		
		Object beginDateString = props.get(prefix + "beginDate".intern());
		if (beginDateString == null) 
		{
			throw new IllegalArgumentException("required property not given: " + prefix + "beginDate");
		}
		// Text that df cannot parse throws ParseException before any field is changed.
		Date beginDate = df.parse(beginDateString.toString());

		Object intervalString = props.get(prefix + "interval".intern());
		if (intervalString != null) 
		{
			// valueOf accepts only a constant name such as WEEK, not the localized text, and
			// throws IllegalArgumentException for anything else. When interval is present, endDate
			// is not read.
			Interval interval = Interval.valueOf(intervalString.toString());
			setInterval(beginDate,interval);
		}
		else
		{
			Object endDateString = props.get(prefix + "endDate".intern());
			if (endDateString == null) 
			{
				throw new IllegalArgumentException("property not given: " + prefix + "endDate");
			}
			Date endDate = df.parse(endDateString.toString());
			setInterval(beginDate,endDate);
		}
	}
	
	/**
	 * Copies the other chooser's day-trimmed begin and end and its interval choice.
	 * setSelectedItem fires the combo box's action listener, so checkIntervalChange also runs and
	 * recomputes the end for a fixed interval.
	 */
	public synchronized void setInterval(JDateRangeChooser jic)
	{
		internal = true;
		if (beginArea != null) 
		{
			beginArea.setDate(jic.getBegin());
			endArea.setDate(jic.getEnd());
		}
		else
		{
			beginField.setDate(jic.getBegin());
			endField.setDate(jic.getEnd());
		}
		intervalField.setSelectedItem(jic.intervalField.getSelectedItem());
		internal = false;
		notifyListeners();
	}
	
	/**
	 * Sets the date interval of this component
	 * @param range the new interval
	 */
	public void setInterval(Range<Date> range)
	{
		// The lower end becomes the begin and the upper end the end; the order of the two is not
		// checked here.
		setInterval(range.getLowerEnd(),range.getUpperEnd());
	}
	
	/**
	 * Sets the date interval of this component
	 * @param begin the begin date
	 * @param end the end date
	 */
	public synchronized void setInterval(Date begin, Date end)
	{
		internal = true;
		if (beginArea != null) 
		{
			beginArea.setDate(begin);
			endArea.setDate(end);
		}
		else
		{
			beginField.setDate(begin);
			endField.setDate(end);
		}
		// Selecting CUSTOM fires the combo box's action listener, so checkIntervalChange runs on
		// the new dates and notifies listeners before the call below does.
		intervalField.setSelectedItem(Interval.CUSTOM);
		internal = false;
		notifyListeners();
	}
	
	/**
	 * Sets the date range to be from <code>days</code> days before until <b>today</b>.
	 * The value is denoted as CUSTOM interval.
	 * @param days the number of days that shall be subtracted from today to denote 
	 * the begin date of the new interval
	 */
	public synchronized void setDaysBeforeToday(int days)
	{
		// The end is set to the start of today. The begin is taken from getEnd, the end of today,
		// moved back by days. With days 7 the begin falls seven days before today, and getBegin
		// later trims it to that day's start.
		internal = true;
		intervalField.setSelectedItem(Interval.CUSTOM);
		if (endArea != null) 
		{
			endArea.setDate(ch.dayBegin(new Date()));
		}
		else
		{
			endField.setDate(ch.dayBegin(new Date()));
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(getEnd());
		cal.add(Calendar.DAY_OF_MONTH, -days);
		if (beginArea != null) 
		{
			beginArea.setDate(cal.getTime());
		}
		else
		{
			beginField.setDate(cal.getTime());
		}
		internal = false;
		notifyListeners();
	}
	
	public synchronized Interval getChosenInterval()
	{
		return (Interval)intervalField.getSelectedItem();
	}
	
	/**
	 * Sets the date interval of this component from a begin date and an interval.
	 * @param begin the begin date
	 * @param interval the interval begins at the start of <code>begin.getDay()</code> and ends 
	 * at the end of <code>interval(days,months,years).getDays()-1</code>
	 */
	public synchronized void setInterval(Date begin, Interval interval)
		throws IllegalArgumentException
	{
		// The begin is trimmed to the start of its day. In CUSTOM mode an earlier end is raised to
		// match it. checkIntervalChange then derives or keeps the end and notifies listeners.
		begin = ch.dayBegin(begin);

		internal = true;
		if (beginArea != null) 
		{
			beginArea.setDate(begin);
		}
		else
		{
			beginField.setDate(begin);
		}
		intervalField.setSelectedItem(interval);
		
		if (interval.equals(Interval.CUSTOM))
		{
			if (beginArea != null)
			{
				if (beginArea.getDate().after(endArea.getDate()))
				{
					endArea.setDate(beginArea.getDate());
				}
			}
			else
			{
				if (beginField.getDate().after(endField.getDate()))
				{
					endField.setDate(beginField.getDate());
				}
			}
		}
		internal = false;		
		checkIntervalChange();
	}
}

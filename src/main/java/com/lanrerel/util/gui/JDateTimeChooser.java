/*
 * Edits one Date as two parts: a date chooser for the day and a time chooser for hour and minute,
 * merged again in getDate. setDate hands the same Date to both parts. A change in either part is
 * relayed as one ChangeEvent from this panel to the ChangeListeners kept in the panel's own
 * listenerList.
 */
package com.lanrerel.util.gui;

import com.lanrerel.util.ValueRetriever;
import com.lanrerel.util.ValueSetter;
import com.toedter.calendar.JDateChooser;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Chooses a point in time: the day in a date chooser with a calendar popup, the time of day in a
 * spinner. An empty date means no value. ChangeListeners hear of each change.
 */
public class JDateTimeChooser extends JPanel implements ValueRetriever<Date>, ValueSetter<Date>, EditableComponent
{
	private static final long serialVersionUID = 1L;
	private final JDateChooser dateChooser;
	private final JTimeChooser timeChooser;

	public JDateTimeChooser(Date date)
	{
		super(new BorderLayout(2, 0));
		dateChooser = new JDateChooser();
		timeChooser = new JTimeChooser("HH:mm");
		// Set before the listeners are attached, so construction notifies no one.
		setDate(date);
		dateChooser.addPropertyChangeListener("date", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent ev)
			{
				fireStateChanged();
			}
		});
		timeChooser.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ev)
			{
				fireStateChanged();
			}
		});
		add(dateChooser, BorderLayout.CENTER);
		add(timeChooser, BorderLayout.EAST);
	}

	/**
	 * The chosen day at the chosen time of day (whole minutes), or null without a day.
	 */
	public Date getDate()
	{
		Date day = dateChooser.getDate();
		if (day == null)
			return null;
		// Calendar.getInstance uses the default time zone and locale, so the day's hour and minute
		// are replaced in that zone. For example, a day with 14:37 in the time chooser gives that
		// day at 14:37:00.000.
		Calendar c = Calendar.getInstance();
		c.setTime(day);
		Date time = timeChooser.getTime();
		if (time == null)
		{
			// Without a time the result is the day at midnight.
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
		}
		else
		{
			Calendar t = Calendar.getInstance();
			t.setTime(time);
			c.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
			c.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
		}
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	public void setDate(Date date)
	{
		dateChooser.setDate(date);
		// Both parts get the whole Date, but getDate later takes only the day from the first and
		// only the hour and minute from the second.
		timeChooser.setTime(date);
	}

	public Date getRelevantValue()
	{
		return getDate();
	}

	public void setRelevantValue(Date date)
	{
		setDate(date);
	}

	public void addChangeListener(ChangeListener l)
	{
		listenerList.add(ChangeListener.class, l);
	}

	protected void fireStateChanged()
	{
		ChangeEvent ev = new ChangeEvent(this);
		for (ChangeListener l : listenerList.getListeners(ChangeListener.class))
			l.stateChanged(ev);
	}

	public boolean isEditable()
	{
		return dateChooser.isEnabled();
	}

	public void setEditable(boolean flag)
	{
		dateChooser.setEnabled(flag);
		timeChooser.setEditable(flag);
	}
}

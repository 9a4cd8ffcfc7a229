/*
 * Builds a month panel, a holiday list and a day grid on the event thread and shows them together
 * in a frame. The month model must show the holiday on 1 May exactly once, with the German week
 * layout. A separate September model must end its last visible week on 6 October and fire one
 * table event when a date inside it changes. The test is skipped without a display.
 */
package com.lanrerel.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * A month view with a holiday, the holiday list and a day grid with an entry, shown in a window.
 */
public class CalendarWindowsTest {

	@Test
	public void monthDayAndHolidayViews() throws Exception {
		// On a headless machine no frame can be shown, so the test is skipped rather than failed.
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		Date may1 = new GregorianCalendar(2024, Calendar.MAY, 1).getTime();
		DefaultCalendarModel model = new DefaultCalendarModel();
		model.put(may1, "Labour Day");
		// The German locale makes weeks start on Monday, which fixes the first and last visible
		// dates checked below.
		Calendar cal = Calendar.getInstance(Locale.GERMANY);
		cal.setTime(may1);
		HolidayCalendar holidays = new HolidayCalendar();
		holidays.addHoliday(new Holiday("Labour Day", may1));
		assertTrue(holidays.isPublicHoliday(may1));
		CalendarEntry meeting = new CalendarEntry(0, new GregorianCalendar(2024, Calendar.MAY, 1, 10, 0).getTime(), 3600000L, "meeting");

		// A one-element array lets the second lambda reach the frame that the first one created.
		JFrame[] frame = new JFrame[1];
		// The Swing components are created and checked on the event thread; invokeAndWait returns
		// only after the block has run.
		SwingUtilities.invokeAndWait(() -> {
			JSimpleCalendarPanel month = new JSimpleCalendarPanel(model, cal);
			CalendarTableModel table = month.getModel();
			int found = 0;
			// Every cell is scanned; week-header cells hold no date and are skipped.
			for (int r = 0; r < table.getRowCount(); r++)
				for (int c = 0; c < table.getColumnCount(); c++) {
					CalendarCell cell = (CalendarCell) table.getValueAt(r, c);
					if (!cell.isWeekHeader() && cell.getDate().equals(may1)) {
						assertEquals("Labour Day", cell.getValue());
						assertTrue(cell.isActiveMonth());
						found++;
					}
				}
			assertEquals(1, found);
			// May 2024 begins on a Wednesday, the week on a Monday
			assertEquals(new GregorianCalendar(2024, Calendar.APRIL, 29).getTime(), table.getFirstVisibleDate());
			// September 2024 ends on a Monday, so its weeks run to 6 October; a change on the 20th redraws it
			Calendar september = Calendar.getInstance(Locale.GERMANY);
			september.setTime(new GregorianCalendar(2024, Calendar.SEPTEMBER, 1).getTime());
			CalendarTableModel septemberTable = new CalendarTableModel(model, september);
			assertEquals(new GregorianCalendar(2024, Calendar.OCTOBER, 6).getTime(), septemberTable.getLastVisibleDate());
			int[] redrawn = {0};
			septemberTable.addTableModelListener(e -> redrawn[0]++);
			model.put(new GregorianCalendar(2024, Calendar.SEPTEMBER, 20).getTime(), "Harvest");
			// A single put inside the visible range must fire exactly one table event.
			assertEquals(1, redrawn[0]);

			JHolidayList list = new JHolidayList(holidays);
			// The list holds exactly the one holiday that was added.
			assertEquals(1, list.getModel().getSize());
			JDayGrid day = new JDayGrid(may1);
			day.placeEntry(meeting);
			// After placeEntry, the grid holds a component for the entry.
			assertNotNull(day.getComponentFor(meeting));

			frame[0] = new JFrame("calendar");
			frame[0].add(month, BorderLayout.CENTER);
			frame[0].add(new JScrollPane(list), BorderLayout.EAST);
			frame[0].add(day, BorderLayout.SOUTH);
			frame[0].pack();
			frame[0].setVisible(true);
		});
		// A second pass on the event thread runs after the frame was shown, checks that it is on
		// screen, and disposes of it.
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(frame[0].isShowing());
			frame[0].dispose();
		});
	}
}

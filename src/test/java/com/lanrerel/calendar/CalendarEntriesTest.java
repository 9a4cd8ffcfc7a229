/*
 * One weekly entry runs through every part. Its recurrences are computed inside a date range, and
 * an alert for it is delivered to a handler on the shared AlertTimer. It is then stored, updated
 * and read back from a file database and from a MariaDB database described by property keys. The
 * second test checks that a handler which removes itself while being called does not stop the
 * handlers added after it.
 */
package com.lanrerel.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanrerel.sql.TestDB;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A weekly entry with its recurrences, an alert firing on the AlertTimer, and the entry stored
 * in a file and in MariaDB.
 */
public class CalendarEntriesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static Date date(int month, int day, int hour) {
		// Months are zero-based Calendar constants and the default time zone applies, so the
		// results are local times in 2024.
		return new GregorianCalendar(2024, month, day, hour, 0).getTime();
	}

	@Test
	public void entriesRecurrencesAlertsAndStorage() throws Exception {
		// The entry begins on 1 January at 9:00 and lasts 15 * 60000 ms, which is 15 minutes.
		CalendarEntry standup = new CalendarEntry(0, date(Calendar.JANUARY, 1, 9), 15 * 60000L, "standup");
		standup.setRecurrence(new Recurrence(Calendar.WEEK_OF_YEAR, 1, date(Calendar.JANUARY, 29, 12)));
		// The weekly series runs on 8, 15, 22 and 29 January at 9:00, up to the end on 29 January
		// at 12:00. Because the range starts on 10 January, only the last three occurrences are
		// returned.
		assertArrayEquals(new Date[] {date(Calendar.JANUARY, 15, 9), date(Calendar.JANUARY, 22, 9), date(Calendar.JANUARY, 29, 9)},
				standup.getRecurrences(date(Calendar.JANUARY, 10, 0), date(Calendar.MARCH, 1, 0)));

		// The queue has capacity one, so add throws if a second alert arrives before this one is
		// polled.
		BlockingQueue<Alert> fired = new ArrayBlockingQueue<Alert>(1);
		AlertHandler handler = new AlertHandler() {
			public void processAlert(Alert alert) {
				fired.add(alert);
			}

			public void alertAcknowledged(Alert alert) {
			}
		};
		// AlertTimer is one shared instance, so the handler is removed afterwards to keep it from
		// receiving later tests' alerts.
		AlertTimer.getAlertTimer().addAlertHandler(handler);
		// The alert is due 200 ms from now, and poll waits up to 5 seconds for it.
		Alert alert = new Alert(standup, "standup in 5 minutes", new Date(System.currentTimeMillis() + 200));
		AlertTimer.getAlertTimer().scheduleAlert(alert);
		assertSame(alert, fired.poll(5, TimeUnit.SECONDS));
		AlertTimer.getAlertTimer().removeAlertHandler(handler);

		File file = new File(folder.getRoot(), "calendar.db");
		FileCalendarDB fileDB = new FileCalendarDB(file);
		CalendarEntry stored = fileDB.insertEntry(standup);
		stored.setTitle("daily standup");
		fileDB.updateEntry(stored);
		// A new FileCalendarDB over the same file shows that the update was written to the file.
		Collection<CalendarEntry> read = new FileCalendarDB(file).getEntries(e -> true);
		assertEquals(1, read.size());
		assertEquals("daily standup", read.iterator().next().getTitle());

		// This part needs a reachable MariaDB through TestDB.
		Connection con = TestDB.connect();
		try (Statement st = con.createStatement()) {
			// Dropping and recreating both tables makes every run start empty.
			st.execute("DROP TABLE IF EXISTS cal_entries, cal_props");
			st.execute("CREATE TABLE cal_entries (id INT PRIMARY KEY, title VARCHAR(255), location VARCHAR(255), description TEXT,"
					+ " begin_time DATETIME, end_time DATETIME, confirmed BOOLEAN, canceled BOOLEAN, categories VARCHAR(255),"
					+ " created DATETIME, updated DATETIME)");
			st.execute("CREATE TABLE cal_props (entry_id INT, prop_key VARCHAR(64), prop_value VARCHAR(255), PRIMARY KEY (entry_id, prop_key))");
		}
		Properties props = new Properties();
		// The entries come in key-and-column pairs: for each field, the loop stores the even-index
		// key with the column name after it. The cal_props keys describe a second table that holds
		// an entry's properties by entry id and property key.
		String[] names = {"tableName", "cal_entries", "idField", "id", "titleField", "title", "locationField", "location",
				"descriptionField", "description", "beginDateField", "begin_time", "endDateField", "end_time",
				"confirmField", "confirmed", "cancelField", "canceled", "categoryField", "categories",
				"createdField", "created", "updatedField", "updated", "propsTableName", "cal_props",
				"propsIdField", "entry_id", "propsKeyField", "prop_key", "propsValueField", "prop_value"};
		for (int i = 0; i < names.length; i += 2)
			props.setProperty(names[i], names[i + 1]);
		SQLCalendarDB sqlDB = new SQLCalendarDB(con, props);
		try {
			// The category and property are set before the insert, so the round trip covers both
			// tables.
			standup.addCategory("team");
			standup.setProperty("room", "A1");
			CalendarEntry inserted = sqlDB.insertEntry(standup);
			assertTrue(sqlDB.containsEntry(inserted));
			inserted.setLocation("Room A1");
			sqlDB.updateEntry(inserted);
			CalendarEntry back = sqlDB.getEntries(e -> true).iterator().next();
			assertEquals("Room A1", back.getLocation());
			assertEquals(standup.getBeginTime(), back.getBeginTime());
			assertTrue(back.hasCategory("team"));
			assertEquals("A1", back.getProperty("room"));
			// deleteEntry returns true only when a stored entry was removed.
			assertTrue(sqlDB.deleteEntry(back));
			assertFalse(sqlDB.containsEntry(back));
			// a row without created and updated times is read, and a filter sees the stored times
			try (Statement st = con.createStatement()) {
				st.execute("INSERT INTO cal_entries (id, title, begin_time) VALUES (9, 'imported', '2024-01-02 09:00:00')");
			}
			// A filter sees creationTime() as 0 for a row whose created column is empty.
			assertEquals("imported", sqlDB.getEntries(e -> e.creationTime() == 0).iterator().next().getTitle());
		} finally {
			// The database is closed even if an assertion fails.
			sqlDB.close();
		}
	}

	/**
	 * The handler named once removes itself while the timer is delivering, yet the handler added
	 * after it must still receive the alert.
	 */
	@Test
	public void handlerRemovingItselfLeavesTheOthers() throws Exception {
		BlockingQueue<Alert> fired = new ArrayBlockingQueue<Alert>(1);
		AlertHandler once = new AlertHandler() {
			public void processAlert(Alert alert) {
				AlertTimer.getAlertTimer().removeAlertHandler(this);
			}

			public void alertAcknowledged(Alert alert) {
			}
		};
		AlertHandler handler = new AlertHandler() {
			public void processAlert(Alert alert) {
				fired.add(alert);
			}

			public void alertAcknowledged(Alert alert) {
			}
		};
		AlertTimer.getAlertTimer().addAlertHandler(once);
		AlertTimer.getAlertTimer().addAlertHandler(handler);
		Alert alert = new Alert(new CalendarEntry(0, new Date(), 60000L, "call"), "call now", new Date(System.currentTimeMillis() + 100));
		AlertTimer.getAlertTimer().scheduleAlert(alert);
		try {
			assertSame(alert, fired.poll(5, TimeUnit.SECONDS));
		} finally {
			// The remaining handler is removed in all cases; once has already removed itself.
			AlertTimer.getAlertTimer().removeAlertHandler(handler);
		}
	}
}

package com.lanrerel.calendar;

import com.lanrerel.db.AbstractDBEntry;
import com.lanrerel.util.AbstractIterator;
import com.lanrerel.util.LifeCycleObject;
import com.lanrerel.util.Strings;

import java.awt.datatransfer.DataFlavor;
import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Every calendar entry consists of a start time and a duration. The duration
 * can be zero still identifying an entry with length zero. Furthermore, it 
 * comes with a description, a title and a location. Optionally, the description
 * and the location can be set to null.
 * <p>
 * The description of the calendar entry is open to any content so that you
 * can store any suitable data with the entry.
 * <p>
 * In addition, a calendar entry may contain a recurrence pattern, which
 * identifies repeated occurrences. This functionality is implemented by the
 * Recurrence class.
 */
public class CalendarEntry extends AbstractDBEntry implements LifeCycleObject {
	private static final long serialVersionUID = -7505463629238949069L;

	/** the data flavor for the calendar entry */
	public final static DataFlavor calendarEntryFlavor
			=new DataFlavor(CalendarEntry.class,"CalendarEntry");
	/** the standard comparator used for calendar entries */
	public final static Comparator<CalendarEntry> standardComparator
			=new Comparator<CalendarEntry>() {
			@Override
			public int compare(CalendarEntry e1, CalendarEntry e2) {
				// Orders by begin time, then by title; title is never null because setTitle
				// rejects it. Entries with equal begin and title compare as 0, so a sorted set
				// using this comparator keeps only one of them.
				int n=e1.begin.compareTo(e2.begin);
				if(n!=0) {
					return n;
				} else {
					return e1.title.compareTo(e2.title);
				}
			}
		};

	/**
	 * One short date and time format in the default locale, fixed when the class is loaded and
	 * shared by all entries.
	 */
	static DateFormat dformat=
			DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);

	private Date begin;
	private long duration;
	private String title;
	private String description;
	private String location;
	private boolean confirmed;
	private boolean canceled;
	/**
	 * Milliseconds since 1970; every setter resets updated to the current time.
	 */
	long created,updated;
	protected HashSet<String> categories=new HashSet<String>();
	protected Properties properties=new Properties();
	protected Recurrence recurrence;

	/**
	 * Creates a new calendar entry with the specified begin date, end date
	 * and title.
	 * 
	 * @param id the database id that is associated with the entry
	 * @param begin the begin date of the calendar entry
	 * @param end the end date of the calendar entry
	 * @param title the title of the calendar entry.
	 */
	public CalendarEntry(Object id,Date begin,Date end,String title) {
		this(id,begin,end,title,null,null);
	}

	/**
	 * Creates a new calendar entry with the specified begin date, duration
	 * and title.
	 * 
	 * @param id the database id that is associated with the entry
	 * @param begin the begin date of the calendar entry
	 * @param duration the duration of the calendar entry in milliseconds.
	 * @param title the title of the calendar entry.
	 */
	public CalendarEntry(Object id,Date begin,long duration,String title) {
		this(id, begin,duration,title,null,null);
	}

	/**
	 * Creates a new calendar entry with the specified begin date, end date
	 * and title.
	 * 
	 * @param id the database id that is associated with the entry
	 * @param begin the begin date of the calendar entry
	 * @param end the end date of the calendar entry
	 * @param title the title of the calendar entry.
	 * @param location the location of the calendar entry.
	 * @param description the description of the calendar entry.
	 */
	public CalendarEntry(Object id,Date begin,Date end,String title,
			String location,String description) {
		// The end date becomes a duration: 10:00 to 11:30 gives 5_400_000 ms. A null end means
		// zero duration, and an end before begin fails in setDuration. A null begin with a
		// non-null end throws here before setBeginTime can report it.
		this(id, begin,(end==null?0:end.getTime()-begin.getTime()),
				title,location,description);
	}

	/**
	 * Creates a new calendar entry with the specified begin date, duration
	 * and title.
	 * 
	 * @param id the database id that is associated with the entry
	 * @param begin the begin date of the calendar entry
	 * @param durationMillis the duration of the calendar entry in milliseconds.
	 * @param title the title of the calendar entry.
	 * @param location the location of the calendar entry.
	 * @param description the description of the calendar entry.
	 */
	public CalendarEntry(Object id,Date begin,long durationMillis,String title,
			String location,String description) {
		super(id);
		// Each setter rejects its invalid input: a null title, a null begin or a negative
		// duration.
		setTitle(title);
		setBeginTime(begin);
		setDuration(durationMillis);
		this.location=location;
		this.description=description;
		// Taken after the setters, which each stamped updated, so a new entry starts with created
		// equal to updated.
		this.created=System.currentTimeMillis();
		this.updated=created;
	}
	
	/**
	 * Allocates a new calendar entry and copies the calendar properties from
	 * the specified entry. You can use this constructor in order to make a 
	 * deep copy from the specified calendar entry.
	 * 
	 * @param id the database id that is associated with the entry
	 * @param e the entry that is copied
	 */
	public CalendarEntry(Object id,CalendarEntry e) {
		this(id,e.begin,e.duration,e.title,e.location,e.description);
		this.confirmed=e.confirmed;
		this.canceled=e.canceled;
		// Must come after this(...), which stamped both times with the current time. The copy
		// keeps the source's times instead.
		this.created=e.created;
		this.updated=e.updated;
		// Keys and values are shared with the source, not cloned, so a mutable property value is
		// the same object in both entries.
		for(Object key: e.properties.keySet()) {
			this.properties.put(key,e.properties.get(key));
		}
		for(String cat: e.categories) {
			this.categories.add(cat);
		}
		if(e.recurrence!=null) {
			// The recurrence is copied through its own copy constructor rather than shared.
			recurrence=new Recurrence(e.recurrence);
		}
	}
	
	/**
	 * Returns the creation time of this entry in milliseconds
	 * since January 1, 1970, 00:00:00 GMT.
	 * 
	 * @return the creation time of this entry
	 */
	public long creationTime() {
		return created;
	}
	
	/**
	 * Returns the last time in milliseconds since January 1, 1970, 00:00:00 GMT
	 * when any of the calendar entry properties were changed.
	 * 
	 * @return the last update time of this entry
	 */
	public long lastUpdated() {
		return updated;
	}

	/**
	 * Returns the begin date of the calendar entry.
	 * 
	 * @return the begin date of the entry
	 */
	@Override
	public Date getBeginTime() {
		return begin;
	}

	/**
	 * Changes the begin date of this calendar entry. 
	 * 
	 * @param begin the new begin date of the entry
	 */
	public void setBeginTime(Date begin) {
		if(begin==null) {
			throw new NullPointerException("begin date must not be null");
		}
		// Kept by reference, so changing the caller's Date later moves this entry without updating
		// its timestamp.
		this.begin=begin;
		this.updated=System.currentTimeMillis();
	}

	/**
	 * Returns the computed end date of this calendar entry. 
	 * 
	 * @return the end date of this entry
	 */
	@Override
	public Date getEndTime() {
		// A new Date each call, so changing the result does not move the entry. A begin plus
		// 3_600_000 ms ends one hour later.
		return new Date(begin.getTime()+duration);
	}

	/**
	 * Returns the duration of the calendar entry in milliseconds. The
	 * duration may be zero, if the entry only consists of an information
	 * rather than an event.
	 * 
	 * @return the duration of the entry
	 */
	public long getDuration() {
		return duration;
	}

	/**
	 * Sets the duration of this calendar entry in milliseconds. 
	 * 
	 * @param millis the new duration of the entry
	 */
	public void setDuration(long millis) {
		// Zero is allowed and marks an entry without length.
		if(millis<0) {
			throw new IllegalArgumentException("duration must not be negative");
		}
		this.duration=millis;
		this.updated=System.currentTimeMillis();
	}
	
	/**
	 * Returns the title of the calendar entry.
	 * 
	 * @return the title of the entry
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the title of this calendar entry. 
	 * 
	 * @param title the new title of the entry
	 */
	public void setTitle(String title) {
		if(title==null) {
			throw new NullPointerException("title must not be null");
		}
		this.title=title;
		this.updated=System.currentTimeMillis();
	}
	
	/**
	 * Returns the location of this calendar entry.
	 * 
	 * @return the location or null for no location
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * Sets the location of the calendar entry. The given string
	 * may be arbitrary or void if no location is specified.
	 * 
	 * @param location the location of the calendar entry or null
	 */
	public void setLocation(String location) {
		this.location=location;
		this.updated=System.currentTimeMillis();
	}

	/**
	 * Returns the description of the calendar entry.
	 * 
	 * @return the description of the entry
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the confirmation status of this calendar entry.
	 * 
	 * @return true if this entry has been confirmed
	 */
	public boolean isConfirmed() {
		return confirmed;
	}
	
	/**
	 * Returns true if this calendar entry has been canceled.
	 * 
	 * @return the cancel status of the entry
	 */
	public boolean isCanceled() {
		return canceled;
	}

	/**
	 * Sets the description of this calendar entry. 
	 * 
	 * @param desc the new (textual) description of the entry
	 */
	public void setDescription(String desc) {
		this.description=desc;
		this.updated=System.currentTimeMillis();
	}

	/**
	 * Sets the confirmation status of the entry.
	 * 
	 * @param flag true if the entry has been confirmed
	 */
	public void setConfirmed(boolean flag) {
		this.confirmed=flag;
		this.updated=System.currentTimeMillis();
	}
	
	/**
	 * Sets the cancel status of the entry. A canceled entry
	 * will remain in the calendar, but it should be indicated
	 * as canceled.
	 * 
	 * @param flag true if the entry has been canceled
	 */
	public void setCanceled(boolean flag) {
		this.canceled=flag;
		this.updated=System.currentTimeMillis();
	}

	/**
	 * Adds a category to the calendar entry. If the calendar entry is already
	 * associated with the category then false will be returned.
	 * 
	 * @param category the category that is added to this calendar entry
	 * @return true if a new category has been assigned
	 */
	synchronized public boolean addCategory(String category) {
		// updated is stamped even when the category was already present and nothing changes.
		this.updated=System.currentTimeMillis();
		return categories.add(category);
	}
	
	/**
	 * Removes a category from this calendar entry.
	 * 
	 * @param category the category that is removed from the calendar entry
	 * @return true if a category of this name was associated
	 */
	synchronized public boolean removeCategory(String category) {
		this.updated=System.currentTimeMillis();
		return categories.remove(category);
	}
	
	/**
	 * The method tests if the calendar entry is associated with the given category.
	 * 
	 * @param category the category to which we are looking for
	 * @return true if the entry is associated with the category
	 */
	public boolean hasCategory(String category) {
		return categories.contains(category);
	}
	
	/**
	 * Returns a list of all categories which are associated with this calendar entry. 
	 * Note that this array reflects the current state of the entry only.
	 * 
	 * @return all known categories of this entry
	 */
	synchronized public String[] getCategories() {
		// A snapshot array; later category changes do not show up in it.
		return categories.toArray(new String[categories.size()]);
	}
	
	/**
	 * Sets the value of the given property.
	 * 
	 * @param property the key of the property
	 * @param value the new value of the property
	 * @return the previous value for the key or null
	 */
	public Object setProperty(Object property,Object value) {
		this.updated=System.currentTimeMillis();
		// Properties is a Hashtable, so a null key or value throws NullPointerException.
		return properties.put(property, value);
	}
	
	/**
	 * Returns the value of the specified property.
	 * 
	 * @param key the key for which the value should be found
	 * @return the value for the requested property or null
	 */
	public Object getProperty(Object key) {
		// A null key throws NullPointerException for the same reason.
		return properties.get(key);
	}
	
	/**
	 * Removes a property from the list of properties. 
	 * 
	 * @param key the property for which the entry must be found
	 * @return the removed value for the key or null
	 */
	public Object removeProperty(Object key) {
		this.updated=System.currentTimeMillis();
		return properties.remove(key);
	}

	/**
	 * Returns a value for the given property. If no property has been 
	 * found, the defaultValue is returned instead.
	 * 
	 * @param key the property for which the entry must be found
	 * @param defaultValue the default value that is returned when no property has been found
	 * @return the property for the key or the default value
	 */
	public Object getProperty(Object key,Object defaultValue) {
		Object value=properties.get(key);
		// Stored values are never null, so the default is returned only for absent keys.
		return value==null?defaultValue:value;
	}

	/**
	 * Returns all property keys that are currently registered for this calendar entry.
	 * 
	 * @return the properties for this entry.
	 */
	public Set<Object> getPropertyKeys() {
		// This is the live key set. Removing a key through it deletes the property without
		// stamping updated.
		return properties.keySet();
	}

	/**
	 * Returns the recurrence object that has been set with the
	 * setRecurrence() method.
	 * 
	 * @return the attached recurrence object for this entry or null
	 * @see #setRecurrence(Recurrence)
	 */
	public Recurrence getRecurrence() {
		return recurrence;
	}

	/**
	 * Sets a new recurrence object. If this object is null then
	 * this calendar entry is assumed not to be regular returning null for
	 * the getRecurrence() and getRecurrences() methods.
	 * 
	 * @param recurrence the new recurrence object for this entry or null
	 * @see #getRecurrence()
	 */
	synchronized public void setRecurrence(Recurrence recurrence) {
		this.recurrence=recurrence;
		this.updated=System.currentTimeMillis();
	}

	/**
	 * Returns a list of dates that match to the recurrence rule. If the calendar 
	 * entry has no recurrence then null will be returned.
	 * 
	 * @param after the first date of the search interval
	 * @param before the last date of the search interval
	 * @return all matching dates
	 * @throws IllegalArgumentException if after.after(before)
	 */
	synchronized public Date[] getRecurrences(Date after, Date before)
			throws IllegalArgumentException {
		if(recurrence==null) {
			// Null, not an empty array, marks an entry without recurrence.
			return null;
		}
		return AbstractIterator.list(recurrence.getRecurrences(
				this,after,before)).toArray(new Date[]{});
	}
	
	/**
	 * The deep compare checks if the entries are essentially the 
	 * same. Two entries are the same if they are equal and have 
	 * the same start dates, same title and the same location.
	 * 
	 * @param other the entry that is compared with
	 * @return true if the entries are essentially the same
	 */
	public boolean deepCompare(CalendarEntry other) {
		// Starts with equals, then compares begin, title and location through Strings.same.
		// Duration, description, categories and properties are not compared.
		if(!this.equals(other)) {
			return false;
		} else if(!other.begin.equals(begin)) {
			return false;
		} else if(!other.title.equals(title)) {
			return false;
		} else if(!Strings.same(location,other.location)) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public String toString() {
		synchronized(dformat) {
			return title+" ("+dformat.format(begin)+")";
		}
	}
	
	/**
	 * Two entries overlap if they begin at the same time or if one
	 * of the entries begins before the other one has ended.
	 * 
	 * @param ce the entry against which this entry is tested for overlap
	 * @return true if the two entries overlap
	 */
	public boolean overlapsWith(CalendarEntry ce) {
		// Equal begins overlap even when both durations are zero. The end comparison is strict, so
		// 9:00-10:00 and 10:00-11:00 do not overlap. A zero-length entry at 9:30 does overlap
		// 9:00-10:00.
		if(begin.equals(ce.begin)) {
			// both entries begin at the same time
			return true;
		} else if(begin.before(ce.begin)) {
			// this is earlier, check if the end
			// of the entry is after the other's begin date
			return new Date(begin.getTime()+duration).after(ce.begin);
		} else {
			// other ce is earlier in time
			return new Date(ce.begin.getTime()+ce.duration).after(begin);
		}
	}
	
	/**
	 * Tests whether this entry begins on the same day as the given date.
	 * 
	 * @param date the date against which the entry is tested
	 * @return true if the entry begins on this day
	 */
	public boolean sameDay(Date date) {
		// A fresh helper is made on each call, so the entry keeps no helper state.
		return new CalendarHelper().sameDay(begin, date);
	}
}

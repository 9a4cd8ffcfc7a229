package com.lanrerel.db;

import java.lang.reflect.Constructor;
import java.text.Collator;

/**
 * Class Keyword can be used as an implementation of the
 * {@code com.lanrerel.db.Tag} interface. The main difference between this
 * Keyword class and other {@code Tag} interface implementations is that this
 * class does not have any additional information besides it's name. It's meant
 * for simple keywords that only have their name/value and have no additional
 * properties, such as an additional useful description.
 */
public class Keyword extends AbstractDBEntry implements Tag,
		Comparable<Keyword> {

	private static final long serialVersionUID = -6232821917483842808L;

	/**
	 * Alternate Constructor
	 * 
	 * @param name
	 */
	public Keyword(Object name) {
		// name must not be null. Its toString becomes the ID and the tag name.
		this(name.toString());
	}

	/**
	 * Constructor
	 * 
	 * @param name
	 */
	public Keyword(String name) {
		super(name);
	}

	/**
	 * See {@code Tag#getTagName()}. This method simply returns
	 * {@code getID().toString()}.
	 */
	public String getTagName() {
		return getID().toString();
	}

	/**
	 * See {@code Comparable#compareTo(Object)}. This method compares the
	 * names/labels of this Keyword to the names/labels of {@code kw} and
	 * returns negative if this keyword is less than the other, zero if they
	 * match, and a positive number if this keyword is greater than the other.
	 * Note that this compare method uses a {@code Collator} for the default
	 * locale.
	 */
	public int compareTo(Keyword kw) {

		// A new Collator for the current default locale is taken on each call, so the order
		// follows that locale.
		return Collator.getInstance().compare(getTagName(),
				kw.getTagName());
	}

	/**
	 * Returns getID().toString()
	 */
	public String toString() {
		return getID().toString();
	}

	/**
	 * The tags are copied to an array first, so removing them does not alter the collection being
	 * iterated. Holding the entry's monitor keeps the removal as one step for code that also
	 * synchronizes on the entry.
	 */
	static public <T extends Keyword> void removeAllTags(Taggable<T> entry) {
		synchronized (entry) {
			for (Object group : entry.getTags().toArray())
				entry.remove((T) group);
		}
	}

	/**
	 * Creates a new instance of a {@code Tag}-class-entry with the specified ID
	 * object. The object is used to make a new {@code Tag} entry using
	 * reflection.
	 * 
	 * Note: this also implies that the given {@code type} must have a
	 * public accessible constructor with a single parameter of class
	 * {@code String} or {@code Object}.
	 * 
	 * @param type
	 *            the class of the new entry
	 * @param idAndName
	 *            the id object used to create the name of the entry
	 * @return the new entry; reflection failures are rethrown as
	 *         {@code RuntimeException}
	 */
	static public <T extends Keyword> T createNewTag(Class<T> type,
			Object idAndName) {
		// A plain Keyword is built directly through its Object constructor, without reflection.
		if (type.equals(com.lanrerel.db.Keyword.class))
			return type.cast(new com.lanrerel.db.Keyword(idAndName));
		try {
			Constructor<T> c;
			try {
				// A public String constructor is preferred, and the Object one is used only if
				// none exists. With the String constructor, idAndName must itself be a String, or
				// newInstance throws IllegalArgumentException.
				c = type.getConstructor(String.class);
			} catch (NoSuchMethodException nex) {
				c = type.getConstructor(Object.class);
			}
			return c.newInstance(idAndName);
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}

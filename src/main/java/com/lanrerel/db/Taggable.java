package com.lanrerel.db;

import com.lanrerel.util.Forgeable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Common interface for entries that can be a member of different groups. 
 * Groups are however considered to be of the same type.
 * @param <T> the type of groups to be stored
 * @see SortedGroupable
 * @see Tag
 * 
 */
public interface Taggable<T extends Tag> {
	
	/**
	 * Default implementation of <code>Taggable</code> for non-sorted
	 * tags, backed by a set.
	 * <p>
	 * If an object needs to provide the order of the tags
	 * then use {@link SortedGroupable} instead.
	 * </p>
	 * @param <T> the type of groups to be stored
	 * 
	 */
	static class Adapter<T extends Tag> 
	implements Taggable<T>, Serializable, Iterable<T>, Forgeable<Taggable<T>> {
		private static final long serialVersionUID = 2714263015360281166L;

		/**
		 * No order and no duplicates; membership depends on the equals and hashCode of T.
		 */
		private final HashSet<T> groups = new HashSet<T>();
		
		/**
		 * Adds a new tag to this object.
		 * @return <code>false</code> if the tag was already contained
		 * @see java.util.Collection#add(Object)
		 */ 
		@Override
		public synchronized boolean add(T tag) throws IllegalArgumentException { 
			return groups.add(tag); 
		}

		/**
		 * Returns the number of groups in this taggable object.
		 * @return the number of all groups
		 */
		public int size() {
			return groups.size(); 
		}

		/**
		 * Removes all tags from this object.
		 */
		public synchronized void clear() {
			groups.clear(); 
		}

		/**
		 * Adds all elements of the collection.
		 * @see java.util.Collection#addAll(java.util.Collection)
		 */ 
		public synchronized boolean addAll(Collection<T> col) { 
			return groups.addAll(col); 
		}
		
		/**
		 * Removes all current tags and inserts all tags from the given object.
		 * @throws NullPointerException if <code>t</code> is null
		 */
		@Override
		public synchronized void setAllFrom(Taggable<T> t) 
		throws NullPointerException { 
			// Checked before clearing, so a null argument leaves the current tags intact.
			if (t == null)
				throw new NullPointerException();

			// If t is this adapter, getTags is a view of this same set, so its tags are
			// copied before clearing.
			Collection<T> copy = new ArrayList<T>(t.getTags());
			groups.clear();
			groups.addAll(copy);
		}
		
		/**
		 * Returns a sorted array of all group names.
		 * @return a new sorted array containing all group names
		 */
		public synchronized String[] getTagStrings() { 
			// The array is sized before iterating; holding the lock keeps the synchronized methods
			// of this adapter from changing the set in between.
			String[] array = new String[size()];

			int i = 0;
			for (T tag : this) {
				array[i++] = tag.getTagName();
			}

			// Sorting by natural String order throws NullPointerException if any tag name is null.
			Arrays.sort(array);
			return array;
		}

		/**
		 * Returns a new sorted string array containing all tag names.
		 * This method returns all tags even if the object has not used
		 * this adapter to store them.
		 */
		public static String[] getTagStrings(Taggable<?> t) {
			// Works on any Taggable through getTags, not just this adapter. It does not lock t, so
			// concurrent changes to t are not guarded here.
			ArrayList<String> list = new ArrayList<String>();
			Collection<? extends Tag> tags = t.getTags();
			
			Tag tag;
			// Raw iterator and cast because getTags returns a wildcard collection here.
			for (Iterator<?> iterator = tags.iterator(); iterator.hasNext();) {
				tag = (Tag) iterator.next();
				list.add(tag.getTagName());
			}
			
			String[] array = list.toArray(new String[list.size()]);

			Arrays.sort(array);
			return array;
		}

		public Iterator<T> iterator() {
			// Iterates the live set without the lock. Iterator.remove changes the tags directly,
			// bypassing the synchronized remove.
			return groups.iterator(); 
		}

		@Override
		public synchronized Collection<T> getTags() {
			return Collections.unmodifiableCollection(groups);
		}

		@Override
		public synchronized boolean isTagged(T tag) {
			return groups.contains(tag);
		}

		@Override
		public synchronized boolean remove(T tag) {
			return groups.remove(tag);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Hash and equality depend only on the tag set: two adapters with the same tags are
			// equal.
			result = prime * result
			+ ((groups == null) ? 0 : groups.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Exact class comparison, so an instance of a subclass never equals a plain Adapter.
			if (getClass() != obj.getClass())
				return false;
			Adapter<?> other = (Adapter<?>) obj;
			
			if (groups == null) {
				if (other.groups != null)
					return false;
			} else if (!groups.equals(other.groups))
				return false;
			
			return true;
		}		

		
		
	}


	/**
	 * Adds a new tag to this object.
	 * @return <code>false</code> if the state of this object
	 * has not been changed.
	 * @throws IllegalArgumentException if the tag cannot be added
	 * @see java.util.Collection#add(Object)
	 */
	boolean add(T tag) throws IllegalArgumentException;

	
	/**
	 * Removes the given group from the set of groups of this object.
	 * This method must only remove <code>tag</code>
	 * if it is tagged to this object.<br>
	 * Both <code>isTagged</code> and 
	 * <code>remove</code> <i>must</i>
	 * use the same means to compare <code>group</code>
	 * with the groups of this object.<br>
	 * Please ensure consistency among different calls.
	 * Thus, you should implement it synchronized ({@code synchronized}).
	 * <p>Otherwise, you could try to remove a group that
	 * does not exist in this object.
	 * @return <code>true</code> if the state of the object changed, 
	 * i.e. the group has been removed.
	 */
	boolean remove(T tag);

	/**
	 * Returns an unmodifiable collection of all groups
	 * that this object is tagged with.
	 */
	Collection<T> getTags();

	/**
	 * Returns whether the object is tagged as being a member of
	 * the given group.<br>
	 * Please ensure consistency of this method with 
	 * {@link #remove(Tag)}.
	 * Thus, you may implement it synchronized ({@code synchronized}).
	 * <p>Otherwise, you could add the same group twice if the <code>isTagged</code> 
	 * method cannot recognize it.
	 */
	boolean isTagged(T tag);
}

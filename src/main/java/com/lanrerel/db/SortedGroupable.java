package com.lanrerel.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Common interface for entries that can have a set of arbitrarily sorted groups.
 * Use this interface if the order of the groups on individual entries play
 * an important role. If the list of groups does not matter,
 * use {@link Taggable} as generic methods for group membership instead.
 * @param <T> the type of groups to be stored
 * 
 */
public interface SortedGroupable<T extends Tag> extends Taggable<T> {
	/**
	 * Default implementation of <code>SortedGroupable</code> backed by a list.
	 * 
	 */
	static class Adapter<T extends Tag> implements SortedGroupable<T> {
		/**
		 * The list keeps insertion order. Only insertAt rejects a group that is already present.
		 */
		private ArrayList<T> groups = new ArrayList<T>();

		/**
		 * Appends the given group to the list of groups of this object.
		 * @return <code>true</code> if the state of the object changed, 
		 * i.e. the group has been added
		 */
		@Override
		public synchronized boolean add(T group)
		throws IllegalArgumentException {
			// Appends even when the group is already listed, so a group can appear twice. remove
			// then drops only its first occurrence.
			return groups.add(group);
		}

		@Override
		public synchronized Collection<T> getTags() {
			return Collections.unmodifiableCollection(groups);
		}

		@Override
		public synchronized boolean isTagged(T group) {
			return groups.contains(group);
		}

		@Override
		public synchronized boolean remove(T group) {
			return groups.remove(group);
		}

		@Override
		public synchronized boolean insertAt(T group, int index) {
			// The duplicate check comes first, so a known group with an invalid index returns
			// false instead of throwing.
			if (groups.contains(group))
				return false;
			
			// The index must lie in [0, size()], otherwise ArrayList throws
			// IndexOutOfBoundsException.
			groups.add(index, group);
			return true;
		}

		@Override
		public List<T> getSortedGroups() {
			// Returns a read-only view, not a copy, so later add, remove and insertAt calls show
			// through it.
			return Collections.unmodifiableList(groups);
		}
	}

	/**
	 * Inserts the given new group into the list at the given position.
	 * @param tag the new group
	 * @param index the position to insert the group at
	 * @return <code>true</code> if it has been added successfully
	 */
	boolean insertAt(T tag, int index);
	
	/**
	 * Returns an unmodifiable list of all groups in this object
	 * in the stored order.
	 * The returned list may be altered internally but not externally.
	 */
	List<T> getSortedGroups();
	
	@Override
	boolean add(T tag) throws IllegalArgumentException;
}

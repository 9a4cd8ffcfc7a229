package com.lanrerel.db;

import com.lanrerel.Settings;
import com.lanrerel.util.DetailedString;
import com.lanrerel.util.Misc;
import com.lanrerel.util.PatternExtractor;
import com.lanrerel.util.Sets;
import com.lanrerel.util.Strings;
import com.lanrerel.util.UniversalComparator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * Property entry that holds its properties in a HashMap internally.
 */
public class PropertyEntryImpl extends AbstractDBEntry implements PropertyEntry, DetailedString {
	private static final long serialVersionUID = -3839228105275911858L;

	/**
	 * Undo step for one or more property changes. Undo and redo write straight into props, so they
	 * bypass checkPropertyChange, vetoable and change listeners, and no new edit is recorded while
	 * replaying.
	 */
	private class Edit extends AbstractUndoableEdit {
		private static final long serialVersionUID = -4251041040458026008L;
		private final PropertyChangeEvent[] pces;

		public Edit(PropertyChangeEvent... pces) {
			super();
			this.pces = pces;
		}

		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			// A property that did not exist before the change is restored as a key with a null
			// value, not removed.
			for (PropertyChangeEvent pce : pces)
				props.put(pce.getPropertyName(), pce.getOldValue());
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			for (PropertyChangeEvent pce : pces)
				props.put(pce.getPropertyName(), pce.getNewValue());
		}
	}

	/**
	 * Only put, get and remove lowercase the key, and only while case insensitivity is on. Other
	 * map methods see keys exactly as stored.
	 */
	protected final HashMap<String, Object> props = new HashMap<String, Object>() {
		private static final long serialVersionUID = 4416400677762058089L;

		@Override
		public Object put(String key, Object value) {
			key = isCaseInsensitive() ? key == null ? null : key.toLowerCase() : key;
			return super.put(key, value);
		}

		@Override
		public Object get(Object key) {
			key = isCaseInsensitive() ? key == null ? null : key.toString().toLowerCase() : key;
			return super.get(key);
		}

		@Override
		public Object remove(Object key) {
			key = isCaseInsensitive() ? key == null ? null : key.toString().toLowerCase() : key;
			return super.remove(key);
		}
	};
	protected PropertyChangeSupport propertyChangeSupport;
	protected VetoableChangeSupport vcs;
	protected UndoManager um;
	/**
	 * True while putAll or clearProperties runs, so the nested setProperty and removeProperty
	 * calls add no edits of their own. The bulk method records one compound edit instead.
	 */
	private boolean internalEdit;
	private boolean caseInsensitive = false;

	/**
	 * Creates a new empty PropertyEntry with random UUID.
	 */
	public PropertyEntryImpl() {
		this(UUID.randomUUID());
	}

	/**
	 * Creates a new empty PropertyEntry with the given id
	 * 
	 * @param id The unique identifier of this entity.
	 */
	public PropertyEntryImpl(Object id) {
		super(id);
	}

	/**
	 * Creates a new PropertyEntry from the given template
	 * 
	 * @param id The unique identifier of this entity.
	 * @param template template
	 */
	public PropertyEntryImpl(Object id, PropertyEntry template) {
		this(id, template.getProperties());
	}

	/**
	 * Creates a new PropertyEntry from the Map
	 * 
	 * @param id The unique identifier of this entity.
	 * @param properties map of initial properties
	 */
	public PropertyEntryImpl(Object id, Map<String, ? > properties) {
		this(id);
		// Copied directly into the map, so checkPropertyChange is not applied to initial
		// properties.
		if (properties != null)
			props.putAll(properties);
	}

	public boolean isCaseInsensitive() {
		return caseInsensitive;
	}

	/**
	 * Existing keys are not rewritten, so keys stored with upper case before enabling this may no
	 * longer be found through getProperty.
	 */
	public synchronized void setCaseInsensitive(boolean caseInsensitive) {
		this.caseInsensitive = caseInsensitive;
	}

	public synchronized boolean equalWithProperties(PropertyEntry entry) {
		return equalWithProperties(this, entry);
	}

	/**
	 * Ids must be equal, then every key of either entry is compared on both sides. Checking both
	 * key sets catches keys present in only one entry.
	 */
	public static boolean equalWithProperties(PropertyEntry entry1, PropertyEntry entry2) {
		if (!entry1.equals(entry2))
			return false;
		for (String key : entry1.getProperties().keySet()) {
			if (!Misc.same(entry1.getProperty(key), entry2.getProperty(key)))
				return false;
		}

		for (String key : entry2.getProperties().keySet()) {
			if (!Misc.same(entry1.getProperty(key), entry2.getProperty(key)))
				return false;
		}
		return true;
	}

	/**
	 * A missing or null value yields 0, and a value that is not a Number throws
	 * ClassCastException.
	 */
	public Number getNumber(String key) {
		Number n = (Number)getProperty(key);
		return n == null ? 0 : n;
	}

	/**
	 * Uses the {@link Settings#isValueTrue(Object)} method to check if the given key contains
	 * a true value.
	 * 
	 * @param key property key
	 * @return true, if the value is recognized as true; else false
	 */
	public boolean getBoolean(String key) {
		return Settings.isValueTrue(getProperty(key));
	}

	@Override
	public synchronized Object getProperty(String key) {
		return props.get(key);
	}

	/**
	 * A stored null is treated like a missing key and yields defaultValue.
	 */
	public synchronized Object getProperty(String key, Object defaultValue) {
		Object value = getProperty(key);
		return value == null ? defaultValue : value;
	}

	public synchronized String[] getPropertyKeys() {
		return props.keySet().toArray(new String[props.size()]);
	}

	/**
	 * Checks the current properties of the entry.
	 * 
	 * @throws IllegalArgumentException if the properties are in the wrong format etc.
	 */
	public synchronized void verifyProperties() throws IllegalArgumentException {
		// The first failing check propagates, and the remaining keys are not checked.
		for (String key : props.keySet())
			checkPropertyChange(key, props.get(key));
	}

	/**
	 * Method that may be overridden by children classes to perform a verification of property
	 * keys and values. The default implementation does not perform any checks.
	 * 
	 * @param key the property key
	 * @param value the property value
	 * 
	 * @throws IllegalArgumentException if this change is illegal
	 * @throws NullPointerException if key is null
	 */
	protected void checkPropertyChange(String key, Object value) throws IllegalArgumentException,
			NullPointerException {}

	/**
	 * Compares the given key pattern with a set of potential key candidates. If one of the
	 * candidates matches, the method returns true.
	 * 
	 * @param key search pattern
	 * @param keyCandidates
	 * 
	 * @return true, if the key pattern matches with one of the key candidates; else false
	 */
	public static boolean isKeyIn(String key, String... keyCandidates) {
		for (String k : keyCandidates)
			if (Strings.same(key, k))
				return true;
		return false;
	}

	/**
	 * Adds a new parameter to the object that will overwrite potentially already existing old values.
	 * 
	 * @param key parameter key
	 * @param value corresponding parameter value
	 * 
	 * @return old value of the parameter if such a value already existed
	 * 
	 * @throws IllegalArgumentException if this change is illegal
	 * @throws NullPointerException if key is null
	 */
	@Override
	public synchronized Object setProperty(String key, Object value) throws IllegalArgumentException {
		// The order matters. The check runs first, then the vetoable listeners see the old value,
		// then the value is stored, then change listeners and the undo manager are told. A veto is
		// rethrown as IllegalArgumentException with the veto as cause, and the map is left
		// unchanged.
		checkPropertyChange(key, value);
		Object old = props.get(key);
		if (vcs != null) {
			try {
				vcs.fireVetoableChange(key, old, value);
			} catch (PropertyVetoException ex) {
				throw new IllegalArgumentException(ex); // TODO: is this a good idea of shall we pass the original vetoable reason?
			}
		}
		props.put(key, value);
		if (propertyChangeSupport != null)
			propertyChangeSupport.firePropertyChange(key, old, value);
		// Skipped during putAll and clearProperties, which record a single compound edit.
		if (um != null && !internalEdit) {
			um.addEdit(new Edit(new PropertyChangeEvent(this, key, old, value)));
		}
		return old;
	}

	/**
	 * Removes a property with the given key from the object.
	 * 
	 * @param key key parameter
	 * @return old removed value
	 * 
	 * @throw IllegalArgumentException if key is not a valid property of this entity
	 */
	@Override
	public synchronized Object removeProperty(String key) throws IllegalArgumentException {
		// The old value is read first so that listeners and the undo edit see it. For an absent
		// key it is null.
		Object old = props.get(key);
		// The check receives null as the new value, so subclasses see a removal as a change to
		// null.
		checkPropertyChange(key, null);
		if (vcs != null) {
			try {
				vcs.fireVetoableChange(key, old, null);
			} catch (PropertyVetoException ex) {
				throw new IllegalArgumentException(ex); // TODO: is this a good idea of shall we pass the original vetoable reason?
			}
		}
		props.remove(key);
		if (propertyChangeSupport != null)
			propertyChangeSupport.firePropertyChange(key, old, null);
		if (um != null && !internalEdit) {
			um.addEdit(new Edit(new PropertyChangeEvent(this, key, old, null)));
		}
		return old;
	}

	/**
	 * Set all properties from the given map. Old existing property values will be removed before the
	 * setting of any property.
	 * 
	 * @param map properties Map
	 * 
	 * @throw IllegalArgumentException an exception is thrown if at least one property change was not
	 *        allowed.
	 */
	public synchronized void setAllFrom(Map<? , ? > map) {
		// Clearing and putting each add their own undo edit, so undoing this takes two steps. If a
		// put fails, the entry stays cleared.
		clearProperties();
		putAll(map);
	}

	public synchronized void putAll(Map<? , ? > map) {
		if (map == null || map.isEmpty())
			return;
		// Keys are converted with toString. The compound edit is added only after every entry
		// succeeds. If one throws, earlier changes remain and no undo edit covers them.
		internalEdit = true;
		try {
			PropertyChangeEvent[] pces = null;
			if (um != null)
				pces = new PropertyChangeEvent[map.size()];
			int i = 0;
			for (Object key : map.keySet()) {
				Object old = setProperty(key.toString(), map.get(key));
				if (pces != null)
					pces[i++] = new PropertyChangeEvent(this, key.toString(), old, map.get(key));
			}
			if (pces != null)
				um.addEdit(new Edit(pces));
		} finally {
			internalEdit = false;
		}
	}

	/**
	 * Removes all properties from the entity.
	 * 
	 * @throw IllegalArgumentException an exception is thrown if at least one property change was not
	 *        allowed.
	 */
	public synchronized void clearProperties() throws IllegalArgumentException {
		internalEdit = true;
		try {
			PropertyChangeEvent[] pces = null;
			if (um != null)
				pces = new PropertyChangeEvent[props.size()];
			int i = 0;
			// Iterates over a copy of the keys because removeProperty modifies props inside the
			// loop.
			for (String key : props.keySet().toArray(new String[props.size()])) {
				Object old = removeProperty(key);
				if (pces != null)
					pces[i++] = new PropertyChangeEvent(this, key, old, null);
			}
			if (pces != null)
				um.addEdit(new Edit(pces));
		} finally {
			internalEdit = false;
		}
	}

	@Override
	public synchronized Map<String, Object> getProperties() {
		// This is a read-only view, not a copy. It reflects later changes and is not synchronized
		// on this entry.
		return Collections.<String, Object> unmodifiableMap(props);
	}

	public synchronized Properties asProperties() {
		Properties p = new Properties();
		for (Map.Entry<String, Object> me : props.entrySet()) {
			// Properties rejects null values, so null-valued keys are left out.
			if (me.getValue() == null)
				continue;
			p.put(me.getKey(), me.getValue());
		}
		return p;
	}

	@Override
	public String toDetailedString() {
		return Sets.toString(getProperties());
	}

	protected synchronized boolean containsPropertyText(String text) {
		// Matches the id or any non-null value case-insensitively. Keys themselves are not
		// searched.
		if (Strings.containsIgnoreCase(getID().toString(), text))
			return true;
		for (String key : getProperties().keySet()) {
			Object value = getProperty(key);
			if (value != null && Strings.containsIgnoreCase(value.toString(), text))
				return true;
		}
		return false;
	}

	public synchronized boolean isVetoableChangeSupportEnabled() {
		return vcs != null;
	}

	protected synchronized void setVetoableChangeSupport(boolean flag) {
		// Enabling keeps an existing support and its listeners. Disabling drops every registered
		// vetoable listener.
		if (flag) {
			if (vcs != null)
				return;
			vcs = new VetoableChangeSupport(this);
		} else
			vcs = null;
	}

	/**
	 * Listener methods throw IllegalStateException until vetoable support has been enabled.
	 */
	public synchronized void addVetoableChangeListener(VetoableChangeListener listener) throws IllegalStateException {
		if (vcs == null)
			throw new IllegalStateException("vetoable change support has not been enabled on this object");
		vcs.addVetoableChangeListener(listener);
	}

	public synchronized void addVetoableChangeListener(String propertyKey, VetoableChangeListener listener)
			throws IllegalStateException {
		if (vcs == null)
			throw new IllegalStateException("vetoable change support has not been enabled on this object");
		vcs.addVetoableChangeListener(propertyKey, listener);
	}

	public synchronized void removeVetoableChangeListener(VetoableChangeListener listener)
			throws IllegalStateException {
		if (vcs == null)
			throw new IllegalStateException("vetoable change support has not been enabled on this object");
		vcs.removeVetoableChangeListener(listener);
	}

	public synchronized VetoableChangeListener[] getVetoableChangeListeners() {
		// Returns null rather than an empty array while disabled.
		if (vcs == null)
			return null;
		return vcs.getVetoableChangeListeners();
	}

	public synchronized void setChangeListenerSupport(boolean flag) {
		// Disabling discards all registered change listeners, and re-enabling starts with none.
		if (flag) {
			if (propertyChangeSupport != null)
				return;
			propertyChangeSupport = new PropertyChangeSupport(this);
		} else
			propertyChangeSupport = null;
	}

	public boolean isChangeListenerSupportEnabled() {
		return propertyChangeSupport != null;
	}

	public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
			throws IllegalStateException {
		if (propertyChangeSupport == null)
			throw new IllegalStateException("ChangeListener support has not been enabled on this object");
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public synchronized void addPropertyChangeListener(String propertyKey, PropertyChangeListener listener)
			throws IllegalStateException {
		if (propertyChangeSupport == null)
			throw new IllegalStateException("ChangeListener support has not been enabled on this object");
		propertyChangeSupport.addPropertyChangeListener(propertyKey, listener);
	}

	public synchronized void removePropertyChangeListener(PropertyChangeListener listener)
			throws IllegalStateException {
		if (propertyChangeSupport == null)
			throw new IllegalStateException("ChangeListener support has not been enabled on this object");
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	public synchronized PropertyChangeListener[] getPropertyChangeListeners() {
		if (propertyChangeSupport == null)
			return null;
		return propertyChangeSupport.getPropertyChangeListeners();
	}

	public synchronized void setUndoSupported(boolean flag) {
		if (flag) {
			if (um == null) {
				um = new UndoManager();
				// The undo history keeps at most 100 edits.
				um.setLimit(100);
			}
		} else if (um != null) {
			// Ends the manager and discards it, so re-enabling starts with an empty history.
			um.end();
			um = null;
		}
	}

	public boolean isUndoSupport() {
		return um != null;
	}

	/**
	 * Returns false instead of throwing when undo is off or nothing can be undone.
	 */
	public synchronized boolean undo() {
		if (um == null)
			return false;
		try {
			um.undo();
			return true;
		} catch (CannotUndoException ex) {}
		return false;
	}

	public synchronized boolean redo() {
		if (um == null)
			return false;
		try {
			um.redo();
			return true;
		} catch (CannotRedoException ex) {}
		return false;
	}

	public synchronized boolean canUndo() {
		if (um == null)
			return false;
		return um.canUndo();
	}

	public synchronized boolean canRedo() {
		if (um == null)
			return false;
		return um.canRedo();
	}

	/**
	 * Case-sensitive, unlike containsPropertyText, and the id is not searched.
	 */
	public synchronized boolean containsValuePattern(CharSequence pattern) {
		for (Object value : props.values()) {
			if (value != null && String.valueOf(value).contains(pattern))
				return true;
		}
		return false;
	}

	public static PatternExtractor<PropertyEntry, String> getStringExtractor(final String propertyKey) {
		return new PatternExtractor<PropertyEntry, String>() {
			@Override
			public String extractPattern(PropertyEntry entry) {
				// A missing property yields the string "null".
				return String.valueOf(entry.getProperty(propertyKey));
			}
		};
	}

	public static PatternExtractor<PropertyEntry, Object> getPropertyExtractor(final String propertyKey) {
		return getPropertyExtractor(propertyKey, Object.class);
	}

	@SuppressWarnings("unchecked")
	public static <T> PatternExtractor<PropertyEntry, T> getPropertyExtractor(final String propertyKey,
			Class<T> type) {
		return new PatternExtractor<PropertyEntry, T>() {
			@Override
			public T extractPattern(PropertyEntry entry) {
				// This cast is unchecked, so a value of the wrong type only fails where the caller
				// uses it as T.
				return (T)entry.getProperty(propertyKey);
			}
		};
	}

	public static Comparator<PropertyEntry> getPropertyComparator(final String propertyKey)
			throws IllegalArgumentException {
		return new Comparator<PropertyEntry>() {
			UniversalComparator uc = UniversalComparator.getDefaultInstance();

			@Override
			public int compare(PropertyEntry o1, PropertyEntry o2) {
				// Missing properties reach the comparator as null.
				return uc.compare(o1.getProperty(propertyKey), o2.getProperty(propertyKey));
			}
		};
	}
}

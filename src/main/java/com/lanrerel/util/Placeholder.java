package com.lanrerel.util;

import com.lanrerel.Warning;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.IOException;
import java.io.Serializable;

/**
 * Class <code>{@link Placeholder}</code> 
 * is nothing more than a thread-safe
 * placeholder for another object. 
 * It implements the {@link ValueSetter} 
 * and {@link ValueRetriever} pattern
 * implementations for consistency and 
 * allows for listeners 
 * 
 * @see java.beans.PropertyChangeListener
 * @see java.beans.VetoableChangeListener
 * @see java.beans.PropertyChangeSupport
 * @see java.beans.VetoableChangeSupport
 * 
 * @see ValueSetter
 * @see ValueRetriever
 *
 */
@Warning("the instance is only serializable if T is serializable")
public class Placeholder<T> implements ValueSetter<T>, ValueRetriever<T>, Serializable, Wrapped<T>
{
	/**
	 * Kept fixed so that streams written earlier stay readable as long as the fields keep their
	 * types. The value and both support objects are part of the serialized state.
	 */
	private static final long serialVersionUID=-1040067152489786619L;
	
	/**
	 * The actual value of the placeholder
	 */
	private T value;
	
	/**
	 * In the case that we need to notify
	 * listeners of changes in the value,
	 * then this is a class instance 
	 * that provides service for said
	 * notifications
	 */
	private PropertyChangeSupport pcs;
	
	/**
	 * In the case that we need to notify
	 * listeners of changes in the value 
	 * and that these can possibly veto 
	 * the change, then this is a class
	 * instance that provides service to 
	 * do this
	 */
	private VetoableChangeSupport vcs;
	
	/**
	 * Creates a placeholder whose initial value is {@code null}
	 */
	public Placeholder()
	{
		// An empty placeholder, so isEmpty() returns true until a non-null value is set.
		this(null);
	}
	
	/**
	 * Creates a placeholder with initial value {@code initialValue}
	 * @param initialValue the initial value of the placeholder
	 */
	public Placeholder(T initialValue)
	{
		// No listener can be registered yet, so nothing is notified for the initial value.
		value=initialValue;
	}
	
	/**
	 * Retrieves the current value of the placeholder
	 * @return the current value of the placeholder
	 */
	public synchronized T getValue()
	{
		// Synchronized so that a reader sees the last value written under the same lock by
		// setValue or setRelevantValue.
		return value;
	}
	
	/**
	 * Determines whether the placeholder can be 
	 * considered empty by determining whether
	 * {@code getValue()==null}
	 * @return {@code true} if the placeholder can
	 * 	be considered empty according to the rule
	 * 	explained above
	 */
	public boolean isEmpty()
	{
		// The lock is held only inside getValue, so the answer can be out of date by the time the
		// caller acts on it.
		return getValue()==null;
	}
	
	/**
	 * Sets the value of the placeholder and notifies
	 * listeners of the change
	 * @param value the new value of this placeholder
	 */
	public synchronized void setValue(T value)
	{
		// First, remember the old value and set the new
		// value upfront
		T old=this.value;
		// The field is assigned before listeners run, and the lock is still held while they run. A
		// listener that calls getValue therefore sees the new value. PropertyChangeSupport fires
		// nothing when the old and new values are equal and not null.
		this.value=value;
		
		// Notify all listeners if any
		if(pcs!=null)
			pcs.firePropertyChange("value", old, value);
	}
	/**
	 * Vetoable listeners are asked first, against the value that is still current. A veto throws
	 * PropertyVetoException before setValue runs, so the value and the plain listeners are left
	 * untouched. Without vetoable listeners this behaves like setValue. The whole sequence runs
	 * under this lock, which setValue re-enters.
	 */
	@Override
	public synchronized void setRelevantValue(T value) throws PropertyVetoException
	{
		// First, notify all listeners if any
		if(vcs!=null)
			vcs.fireVetoableChange("value", this.value, value);
		
		// Second, set the new value
		setValue(value);
	}
	/**
	 * Never throws IOException here and returns the same value as getValue.
	 */
	@Override
	public T getRelevantValue() throws IOException
	{
		return getValue();
	}
	/**
	 * Same as getValue; no copy is made.
	 */
	@Override
	public T unwrap()
	{
		return getValue();
	}

	/**
	 * Adds a listener to this object to receive 
	 * feedback of changes in the placeholder. This
	 * method allows concurrent access to this 
	 * instance in a synchronized manner such that
	 * two threads cannot call this method at the 
	 * same time.
	 * @param listener the listener to add for 
	 * 	changes in this placeholder
	 * @see #addVetoableChangeListener(VetoableChangeListener)
	 * @see #removePropertyChangeListener(PropertyChangeListener)
	 * @see #getPropertyChangeListeners()
	 */
	public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
	{
		// Lazily create the property change support
		// if we had no listeners before
		if(pcs==null)
			pcs=new PropertyChangeSupport(this);
		
		// Add the listener to the support and in turn
		// to this instance
		pcs.addPropertyChangeListener(listener);
	}
	
	/**
	 * Gets all listeners that listen to feedback from 
	 * changed values of this placeholder object. This
	 * method allows concurrent access to this instance 
	 * in a synchronized manner such that two threads
	 * cannot call this method at the same time.
	 * @return all listeners that listen to feedback
	 * 	from this placeholder
	 * @see #getVetoableChangeListeners()
	 * @see #addPropertyChangeListener(PropertyChangeListener)
	 * @see #removePropertyChangeListener(PropertyChangeListener)
	 */
	public synchronized PropertyChangeListener[] getPropertyChangeListeners()
	{
		// Use a dummy array if we have never called the
		// add-listener method
		if(pcs==null)
			return new PropertyChangeListener[0];
		
		// Else use the property change support to return
		// the listeners in the instance
		return pcs.getPropertyChangeListeners();
	}
	
	/**
	 * Removes a listener from this object to not receive 
	 * feedback of changes in the value of the placeholder.
	 * If {@code listener} is not an element in the list
	 * of change listeners then nothing is done.
	 * This method allows concurrent access to this instance 
	 * in a synchronized manner such that two threads cannot 
	 * call this method at the same time.
	 * @param listener the listener to remove for changes 
	 * 	in this placeholder
	 * @see #getPropertyChangeListeners()
	 * @see #addPropertyChangeListener(PropertyChangeListener)
	 */
	public synchronized void removePropertyChangeListener(PropertyChangeListener listener)
	{
		// If we don't have any listeners, then do nothing
		if(pcs==null)
			return;
		
		// Else remove the listener from the property change
		// support which will take care of the rest 
		pcs.removePropertyChangeListener(listener);
	}
	
	/**
	 * Adds a listener to this object to receive 
	 * feedback of changes in the placeholder where
	 * every listener is allowed to veto the change.
	 * This method allows concurrent access to this
	 * instance in a synchronized manner such that
	 * two threads cannot call this method at the 
	 * same time.
	 * @param listener the listener to add for 
	 * 	changes in this placeholder where all
	 * 	listeners may veto the change before 
	 * 	its final instantiation
	 * @see #addPropertyChangeListener(PropertyChangeListener)
	 * @see #removeVetoableChangeListener(VetoableChangeListener)
	 * @see #getVetoableChangeListeners()
	 */
	public synchronized void addVetoableChangeListener(VetoableChangeListener listener)
	{
		// Lazily create the vetoable change support
		// if we had no listeners before
		if(vcs==null)
			vcs=new VetoableChangeSupport(this);
		
		// Add the listener to the support and in turn
		// to this instance
		vcs.addVetoableChangeListener(listener);
	}
	
	/**
	 * Gets all listeners that listen to feedback from 
	 * changed values of this placeholder object where
	 * every listener is allowed to veto potential 
	 * changes. This method allows concurrent access 
	 * to this instance in a synchronized manner such 
	 * that two threads cannot call this method at the 
	 * same time.
	 * @return all listeners that listen to feedback
	 * 	from this placeholder where every listener
	 * 	is allowed to veto the changes
	 * @see #getPropertyChangeListeners()
	 * @see #addPropertyChangeListener(PropertyChangeListener)
	 * @see #removeVetoableChangeListener(VetoableChangeListener)
	 */
	public synchronized VetoableChangeListener[] getVetoableChangeListeners()
	{
		// Use a dummy array if we have never called the
		// add-listener method
		if(vcs==null)
			return new VetoableChangeListener[0];
		
		// Else use the vetoable change support to return
		// the listeners in the instance
		return vcs.getVetoableChangeListeners();
	}
	
	/**
	 * Removes a listener from this object to not receive 
	 * feedback of changes in the value of the placeholder.
	 * If {@code listener} is not an element in the list
	 * of change listeners then nothing is done. Vetoable
	 * changes imply that every listener is allowed to veto
	 * changes in this instance.
	 * This method allows concurrent access to this instance 
	 * in a synchronized manner such that two threads cannot 
	 * call this method at the same time.
	 * @param listener the listener to remove for changes 
	 * 	in this placeholder or to revoke its veto-option
	 * @see #getVetoableChangeListeners()
	 * @see #addVetoableChangeListener(VetoableChangeListener)
	 * @see #removePropertyChangeListener(PropertyChangeListener)
	 */
	public synchronized void removeVetoableChangeListener(VetoableChangeListener listener)
	{
		// If we don't have any listeners, then do nothing
		if(vcs==null)
			return;
		
		// Else use the vetoable change support to remove
		// the listener from the supported list
		vcs.removeVetoableChangeListener(listener);
	}
}

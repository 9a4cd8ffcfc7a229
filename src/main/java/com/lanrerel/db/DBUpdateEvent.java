/*
 * Records one write call on a class store: the method kind, its argument, its result, an optional
 * extra value and a timestamp, plus the database's user at construction time. The two shorter
 * constructors chain into the full one, filling in the current clock time and then a null option.
 * The full constructor rejects read-only method kinds, so each instance stands for an update.
 */
package com.lanrerel.db;

import com.lanrerel.calendar.Timed;

import java.util.EventObject;

public class DBUpdateEvent extends EventObject implements Timed {

	private static final long serialVersionUID = -4741034770798403685L;

	private final DBClassStore.DBMethod type;
	private final Object parameter;
	private final User user;
	private final long time;
	private final Object option;
	private final Object returnValue;

	public DBUpdateEvent(DBClassStore<?> source, DBClassStore.DBMethod type,
			Object parameter, Object returnValue) {
		this(source, type, parameter, System.currentTimeMillis(), returnValue);
	}

	public DBUpdateEvent(DBClassStore<?> source, DBClassStore.DBMethod type,
			Object parameter, long time, Object returnValue) {
		this(source, type, parameter, time, null, returnValue);
	}

	public DBUpdateEvent(DBClassStore<?> source, DBClassStore.DBMethod type,
			Object parameter, long time, Object option, Object returnValue) {
		// Must come first; EventObject throws IllegalArgumentException for a null source, before
		// the method kind is checked.
		super(source);
		if (type.isReadOnlyAccess()) {
			throw new IllegalArgumentException("not an update method");
		}
		this.type = type;
		this.parameter = parameter;
		// The user is read once here, so a later setCurrentUser on the database does not change
		// events already built.
		this.user = source.getDatabase().getCurrentUser();
		this.time = time;
		this.option = option;
		this.returnValue = returnValue;
	}

	@Override
	public long getTime() {
		return time;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append(": ");
		sb.append(type.toString());
		if (user != null) {
			sb.append(" by " + user.toString());
		}
		sb.append(": " + ((DBClassStore<?>) source).getEntryClass());
		if (parameter != null) {
			sb.append(", " + parameter.toString());
		}
		if (option != null) {
			sb.append("(");
			sb.append(option.toString());
			sb.append(")");
		}
		return sb.toString();
	}

	public Object getOption() {
		return option;
	}

	public User getUser() {
		return user;
	}

	@Override
	public DBClassStore<?> getSource() {
		return (DBClassStore<?>) super.getSource();
	}

	public Object getParameter() {
		return parameter;
	}

	public DBClassStore.DBMethod getType() {
		return type;
	}

	public Object getReturnValue() {
		return returnValue;
	}

}

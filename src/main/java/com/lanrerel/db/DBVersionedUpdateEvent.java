package com.lanrerel.db;

/**
 * Variation of {@link DBUpdateEvent} that includes the state of the database
 * entry before and after the operation was performed.
 * 
 */
public class DBVersionedUpdateEvent extends DBUpdateEvent {

	private static final long serialVersionUID = 6004938420790974413L;

	private final DBEntry oldVersion;
	private final DBEntry newVersion;

	/**
	 * Copies the type, parameter, time, option and return value. The user is read again from the
	 * database's current user, not copied from updateEvent.
	 */
	public DBVersionedUpdateEvent(DBUpdateEvent updateEvent,
			DBEntry oldVersion, DBEntry newVersion) {
		super(updateEvent.getSource(), updateEvent.getType(), updateEvent
				.getParameter(), updateEvent.getTime(), updateEvent.getOption(),
				updateEvent.getReturnValue());
		this.oldVersion = oldVersion;
		this.newVersion = newVersion;
	}

	public DBEntry getOldVersion() {
		return oldVersion;
	}

	public DBEntry getNewVersion() {
		return newVersion;
	}

}

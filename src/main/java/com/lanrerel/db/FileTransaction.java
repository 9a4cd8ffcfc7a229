package com.lanrerel.db;

import com.lanrerel.Todo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

@Todo
class FileTransaction extends AbstractDBTransaction {
	
	FileLock lock;
	
	/**
	 * @param database the database
	 */
	public FileTransaction(Database<File> database) {
		super(database);
	}

	@Override
	protected void doBegin() throws TransactionException {
		// Beginning again while a lock is held fails.
		if (lock != null)
			throw new TransactionException(new IllegalStateException());
		File lockFile = (File) getDatabase().getDatabaseService();
		try {
			// Mode "rw" creates the lock file if it does not exist.
			RandomAccessFile rf = new RandomAccessFile(lockFile, "rw");
			// tryLock returns null when another process holds the lock; begin then fails.
			try {
				lock = rf.getChannel().tryLock();
			} finally {
				if (lock == null)
					rf.close();
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		if (lock == null)
			throw new TransactionException(new IllegalStateException());
	}

	private void releaseLock() {
		if (lock == null)
			return;
		try {
			// Closing the channel releases the lock and closes the file.
			lock.channel().close();
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} finally {
			lock = null;
		}
	}

	@Override
	protected void doCommit() throws DatabaseException {
		releaseLock();
		
	}

	@Override
	protected void doAbort() throws DatabaseException {
		releaseLock();
		
	}
}

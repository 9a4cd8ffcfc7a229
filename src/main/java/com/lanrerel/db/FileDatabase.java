package com.lanrerel.db;

import com.lanrerel.Todo;

import java.io.File;
import java.io.IOException;

/**
 * Experimental implementation of a database that uses the standard
 * system file.
 */
@Todo
class FileDatabase extends AbstractDatabase<File> {
	
	/**
	 * A single transaction instance is shared by every caller of getTransaction.
	 */
	private final FileTransaction transaction;
	
	public FileDatabase(File lockFile) {
		super(lockFile);
		// FileTransaction casts getDatabaseService() back to File, which is this lock file.
		transaction = new FileTransaction(this);
	}

    @Override
	public DBTransaction getTransaction() {
		return transaction;
	}

    @Override
	public void close() throws IOException {
		//do nothing
	}
		
}

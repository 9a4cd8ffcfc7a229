package com.lanrerel.db;

/**
 * This <tt>marker</tt> interface collects all datbase objects requiring a running transaction
 * in order to meanignfully work.
 * 
 */
public interface TransactionRequired {

}

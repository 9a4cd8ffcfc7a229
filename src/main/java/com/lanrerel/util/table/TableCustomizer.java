package com.lanrerel.util.table;

import javax.swing.JTable;

/**
 * Implementations report a table they cannot style with IllegalArgumentException.
 */
public interface TableCustomizer {

	/**
	 * Applies a look to the given table.
	 * 
	 * @throws IllegalArgumentException
	 */
	void applyStyle(JTable table) throws IllegalArgumentException;
}

package com.lanrerel.math;

import java.util.Date;

/**
 * processElement calls extractDate, extractCriteria and extractNumber once per accepted entry, in
 * that order.
 */
public interface TimeDataParser<T> {
	/**
	 * Returns the numerical value that is assicated with that data point.
	 */
	public Number extractNumber(T entry);	
	
	/**
	 * Returns the date that is assicated with that data point.
	 */
	public Date extractDate(T entry);	
	
    /**
     * Returns a key that is used as group criteria.
     */
	public Object extractCriteria(T entry);
}

package com.lanrerel.sql;

import com.lanrerel.util.Filter;

/**
 * A marker interface for filters that can be combined using the
 * {@link SQLComboFilter}.
 */
public interface SQLComboFilterSupported<T> extends Filter<T> {
}

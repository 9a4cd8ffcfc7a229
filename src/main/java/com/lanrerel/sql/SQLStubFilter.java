/*
 * Describes a stub query in two layers: a column-to-value map and optional order-by columns for
 * the SQL side, plus an optional in-memory filter that accept applies to each stub afterwards. The
 * combine-with-and flag is only stored and read back here; it is set from the source SQLMapFilter
 * or through its setter. The map and order array are kept as given rather than copied.
 */
package com.lanrerel.sql;

import com.lanrerel.db.Stub;
import com.lanrerel.util.CascadingFilter;
import com.lanrerel.util.Filter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SQLStubFilter implements CascadingFilter<Stub<?>>, Serializable {

	private static final long serialVersionUID = -6081423336474924595L;

	Map<String, Object> sqlFilter;

	private String[] orderByColumns;

	Filter<? super Stub<?>> internalFilter = null;

	private boolean combineWithAndIfTrue = true;

	/**
	 * Takes map, order and combine flag from the SQLMapFilter, then throws
	 * IllegalArgumentException if it carries an inner filter, so an instance built here starts
	 * with none.
	 */
	public SQLStubFilter(SQLMapFilter<?> filter) throws IllegalArgumentException {
		this(filter.getSQLFilterMap(), filter.getOrder());
		combineWithAndIfTrue = filter.isCombineWithAnd();
		if (filter.getInnerFilter() != null)
			throw new IllegalArgumentException("no inner filter allowed here");
	}

	public SQLStubFilter() {
		this(new HashMap<String, Object>());
	}

	/**
	 * The pair is added to the fresh HashMap from the no-argument constructor, giving a
	 * one-condition filter.
	 */
	public SQLStubFilter(String key, Object value, String... orderByColumns) {
		this();

		sqlFilter.put(key, value);
		setOrder(orderByColumns);
	}

	public SQLStubFilter(Map<String, Object> sqlFilter,
			String... orderByColumns) {
		this(sqlFilter, null, orderByColumns);
	}

	public SQLStubFilter(Map<String, Object> sqlFilter,
			Filter<Stub<?>> internalFilter, String... orderByColumns) {
		// The caller's map object itself is stored, so later changes on either side are seen by
		// both.
		this.sqlFilter = sqlFilter;
		this.internalFilter = internalFilter;
		setOrder(orderByColumns);
	}

	public String[] getOrder() {
		return orderByColumns;
	}

	public synchronized void setOrder(String... orderByColumns) {
		this.orderByColumns = orderByColumns;
	}

	public Map<String, Object> getSQLFilter() {
		return sqlFilter;
	}

	@Override
	public Filter<? super Stub<?>> getInnerFilter() {
		return internalFilter;
	}

	@Override
	public void setInnerFilter(Filter<? super Stub<?>> internalFilter) {
		this.internalFilter = internalFilter;
	}

	public boolean isCombineWithAnd() {
		return combineWithAndIfTrue;
	}

	public synchronized void setCombineWithAnd(boolean flag) {
		combineWithAndIfTrue = flag;
	}

	/**
	 * With no inner filter every stub passes; otherwise the inner filter alone decides.
	 */
	@Override
	public boolean accept(Stub<?> stub) {
		if (internalFilter == null)
			return true;
		else
			return internalFilter.accept(stub);
	}
}

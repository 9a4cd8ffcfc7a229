/*
 * Holds a full-text search request: the search tokens, optional column names to limit the search
 * to, and an optional inner filter that decides whether each entry is accepted. The token and
 * column arrays are fixed at construction and handed out as clones when non-null. The inner filter
 * can be replaced later through the cascading-filter methods.
 */
package com.lanrerel.sql;

import com.lanrerel.util.CascadingFilter;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Strings;

import java.io.Serializable;

public class FullTextSearchFilter<T> implements
        SQLComboFilterSupported<T>, Serializable, CascadingFilter<T> {

    private static final long serialVersionUID = -7098695494789012984L;
    private final String[] pattern;
    private Filter<? super T> internalFilter;
    private final String[] restrictToColumns;

    /**
     * Leaves the inner filter null, so accept admits every entry, and passes empty column varargs,
     * which getRestrictToColumns reports as null.
     */
    public FullTextSearchFilter(String... pattern) {
        this(null, pattern);
    }

    public FullTextSearchFilter(Filter<? super T> internalFilter,
            String[] pattern, String... restrictToColumns) {
        this.pattern = pattern;
        this.internalFilter = internalFilter;
        this.restrictToColumns = restrictToColumns;
    }

    public static String[] extractPattern(String fullPattern) {
        return extractPattern(fullPattern, " ");
    }

    /**
     * Null input yields null without calling the tokenizer.
     */
    public static String[] extractPattern(String fullPattern, String delimiter) {
        if (fullPattern == null) {
            return null;
        }
        return Strings.getTokens(fullPattern, delimiter);
    }

    public String[] getRestrictToColumns() {
        if (restrictToColumns == null) {
            return null;
        }
        // An empty column list is reported the same as a missing one, so callers need only test
        // for null.
        if (restrictToColumns.length == 0) {
            return null;
        }
        return restrictToColumns.clone();
    }

    public String[] getPattern() {
        if (pattern == null) {
            return pattern;
        }
        return pattern.clone();
    }

    @Override
    public Filter<? super T> getInnerFilter() {
        return internalFilter;
    }

    @Override
    public void setInnerFilter(Filter<? super T> filter) {
        this.internalFilter = filter;
    }

    @Override
    public boolean accept(T entry) {
        // With no inner filter every entry passes; the search tokens play no part in this check.
        return internalFilter == null ? true : internalFilter
                .accept(entry);
    }
}

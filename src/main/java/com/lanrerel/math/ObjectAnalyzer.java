/*
 * Supplies elements of type T to DataMatrix and TimeDataGrid loaders and, as a TimeDataParser,
 * extracts the grouping key, date and number of each element. Elements come either from a held
 * collection or from a ValueRetriever that yields a fresh Enumeration per call. Each setData
 * overload clears the other source first, and enumerate wraps whichever is set with the current
 * filter. When an extractor is missing, the matching extract method falls back to null, the
 * default date or zero.
 */
package com.lanrerel.math;

import com.lanrerel.calendar.TimeInterval;
import com.lanrerel.util.AbstractIterator;
import com.lanrerel.util.Filter;
import com.lanrerel.util.ListRetriever;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Monitor;
import com.lanrerel.util.PatternExtractor;
import com.lanrerel.util.ValueRetriever;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

public class ObjectAnalyzer<T> implements TimeDataParser<T>, Iterable<T> {

    /**
     * Set only by setData(Collection); when non-null it takes precedence over retriever in
     * enumerate.
     */
    private Collection<T> cachedData;
    private Filter<? super T> filter;
    private ValueRetriever<Enumeration<T>> retriever;
    private PatternExtractor<? super T, ?> grouping;
    private PatternExtractor<? super T, Date> dateExtractor;
    private PatternExtractor<? super T, ? extends Number> numberExtractor;
    private TimeInterval dateInterval = TimeInterval.DAY;
    private DataPoint.ValueType valueType = DataPoint.ValueType.SUM;
    /**
     * Fixed when the analyzer is created, so all elements without a date extractor fall into the
     * interval holding the construction time.
     */
    private Date defaultDate = new Date();
    private String filterString;

    public ObjectAnalyzer() {
        this(Collections.<T>emptyList());
    }

    public ObjectAnalyzer(Iterable<T> data) {
        this(data, null);
    }

    /**
     * setData receives the static type Iterable here, so even a Collection argument is wrapped as
     * a retriever and getCachedData returns null.
     */
    public ObjectAnalyzer(Iterable<T> data, Filter<? super T> filter) {
        setData(data);
        setFilter(filter);
    }

    public ObjectAnalyzer(final ValueRetriever<Enumeration<T>> retriever) {
        setData(retriever);
    }

    protected synchronized void clearData() {
        cachedData = null;
        retriever = null;
    }

    public synchronized Collection<T> getCachedData() {
        return cachedData == null
            ? null
            : Collections.unmodifiableCollection(cachedData);
    }

    public synchronized void setData(final Collection<T> elements) {
        if (elements == null) {
            throw new NullPointerException();
        }

        clearData();
        cachedData = elements;
    }

    /**
     * The wrapper calls i.iterator() anew on each enumerate, so the data is walked again each time
     * rather than copied once.
     */
    public synchronized void setData(final Iterable<T> i) {
        setData(new ValueRetriever<Enumeration<T>>() {
            @Override
            public Enumeration<T> getRelevantValue()
                throws IOException {
                return AbstractIterator.enumerate(i.iterator());
            }
        });
    }

    public synchronized void setData(ValueRetriever<Enumeration<T>> retriever) {
        if (retriever == null) {
            throw new NullPointerException();
        }

        clearData();
        this.retriever = retriever;
    }

    /**
     * getRelevantList() is called once per enumeration, not once here.
     */
    public synchronized void setData(final ListRetriever<T> retriever) {
        setData(new ValueRetriever<Enumeration<T>>() {
            @Override
            public Enumeration<T> getRelevantValue()
                throws IOException {
                return AbstractIterator.enumerate(retriever.getRelevantList().iterator());
            }
        });
    }

    public DataPoint.ValueType getValueType() {
        return valueType;
    }

    public void setValueType(DataPoint.ValueType method) {
        valueType = method;
    }

    public TimeInterval getDateInterval() {
        return dateInterval;
    }

    public void setDateInterval(TimeInterval dateInterval) {
        if (dateInterval == null) {
            throw new NullPointerException();
        }

        this.dateInterval = dateInterval;
    }

    public synchronized void setFilter(Filter<? super T> filter) {
        this.filter = filter;
    }

    public Filter<? super T> getFilter() {
        return filter;
    }

    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
    }

    /**
     * Iterable.iterator cannot throw checked exceptions, so an IOException from the retriever is
     * rethrown wrapped in a RuntimeException.
     */
    @Override
    public Iterator<T> iterator() {
        try {
            return AbstractIterator.iterate(enumerate());
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Each call starts a new pass over the source and applies the filter set at call time.
     */
    public synchronized Enumeration<T> enumerate()
        throws IOException {
        if (cachedData != null) {
            return AbstractIterator.filter(AbstractIterator.enumerate(cachedData.iterator()), filter);
        } else {
            return AbstractIterator.filter(retriever.getRelevantValue(), filter);
        }
    }

    public PatternExtractor<? super T, ?> getGrouping() {
        return grouping;
    }

    public synchronized void setGrouping(PatternExtractor<? super T, ?> grouping) {
        this.grouping = grouping;
    }

    public synchronized void setGroupingMethod(String methodName) {
        this.grouping = Misc.getMethodExtractor(methodName);
    }

    public PatternExtractor<? super T, Date> getDateExtractor() {
        return dateExtractor;
    }

    public synchronized void setDateExtractor(PatternExtractor<? super T, Date> dateExtractor) {
        this.dateExtractor = dateExtractor;
    }

    public PatternExtractor<? super T, ? extends Number> getNumberExtractor() {
        return numberExtractor;
    }

    public synchronized void setNumberExtractor(
        PatternExtractor<? super T, ? extends Number> numberExtractor) {
        this.numberExtractor = numberExtractor;
    }

    public synchronized DataMatrix<T> createLoadedMatrix(final DataParser<? super T> dp,
        Monitor mon)
        throws IOException {
        DataMatrix<T> matrix = new DataMatrix<>(dp);
        matrix.addData(enumerate(), mon);
        return matrix;
    }

    public synchronized TimeDataGrid<T> createLoadedTimeDataGrid()
        throws IOException {
        return createLoadedTimeDataGrid(null);
    }

    /**
     * The grid is given this analyzer as its parser and is then filled from enumerate().
     */
    public synchronized TimeDataGrid<T> createLoadedTimeDataGrid(Monitor mon)
        throws IOException {
        TimeDataGrid<T> grid = new TimeDataGrid<>(this);
        loadGrid(grid, mon);
        return grid;
    }

    public synchronized void loadGrid(TimeDataGrid<T> grid, Monitor mon)
        throws IOException {
        grid.addData(enumerate(), mon);
    }

    @Override
    public synchronized Object extractCriteria(T value) {
        return grouping == null ? null : grouping.extractPattern(value);
    }

    /**
     * The date is moved to the start of dateInterval, so with the default DAY interval two
     * timestamps on the same day give the same Date.
     */
    @Override
    public synchronized Date extractDate(T value) {
        Date dt = defaultDate;
        if (dateExtractor != null) {
            dt = dateExtractor.extractPattern(value);
        }

        return dateInterval.adjustToBegin(dt);
    }

    /**
     * Without a number extractor each element counts as BigDecimal.ZERO rather than null.
     */
    @Override
    public synchronized Number extractNumber(T value) {
        return numberExtractor == null ? BigDecimal.ZERO : numberExtractor.extractPattern(value);
    }
}

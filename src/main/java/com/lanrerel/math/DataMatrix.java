/*
 * Accumulates numeric DataPoint values in a table keyed by axis value vectors, one element per
 * axis, which a DataParser pulls out of each entry. Entries flow through processElement: the
 * filter may drop them, getPathFor builds the key vector, addRawData merges the number into any
 * existing DataPoint, and the same entry is then forwarded to every attached additional matrix.
 * Other methods read the table back as per-axis totals, reduced-axis matrices, top-value maps or a
 * Swing TableModel. Most methods synchronize on the matrix, and raw-data writes and clearData
 * notify property change listeners under the name "data", which the table model relies on to
 * rebuild itself.
 */
package com.lanrerel.math;

import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBEntry;
import com.lanrerel.db.DBUtils;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.math.DataPoint.ValueType;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Monitor;
import com.lanrerel.util.Placeholder;
import com.lanrerel.util.Sets;
import com.lanrerel.util.Task;
import com.lanrerel.util.UniversalComparator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * This is a statistic aggregation and calculation container class
 * with numerous feeder methods, filter and parser facilities.
 * 
 * @param <T> the entry type
 */
public class DataMatrix<T> implements Cloneable, Addable<DataMatrix<T>>,
        Serializable {

    private static final long serialVersionUID = 5401260743932189028L;

    // axis value vector key, DataPoint value
    private final Hashtable<List<Object>, DataPoint> dataMap =
            new Hashtable<List<Object>, DataPoint>();
    /**
     * Defines the number, names and types of the axes, so key vectors are expected to hold one
     * element per axis in axis order.
     */
    private final DataParser<? super T> parser;
    /**
     * Entries rejected by this filter are skipped in getPathFor; a null filter accepts every
     * entry.
     */
    private Filter<? super T> filter = null;
    /**
     * Additional matrices that receive every entry this matrix processes, each applying its own
     * parser and filter; clone copies them recursively and clearData clears them too.
     */
    private ArrayList<DataMatrix<? super T>> others = new ArrayList<DataMatrix<? super T>>();
    /**
     * Created lazily by the first addPropertyChangeListener call; while it is null no events are
     * fired.
     */
    private PropertyChangeSupport pcs;

    public DataMatrix(DataParser<? super T> parser) {
        this(parser, null);
    }

    /**
     * The parser is required, while the filter may be null.
     */
    public DataMatrix(DataParser<? super T> parser, Filter<? super T> filter) {
        if (parser == null) {
            throw new NullPointerException();
        }

        this.parser = parser;
        this.filter = filter;
    }

    /**
     * Rebuilds a TimeDataGrid as a two-axis matrix, time first and group second, reusing the
     * grid's filter and delegating extraction to the grid's parser.
     */
    public DataMatrix(final TimeDataGrid<T> grid) {
        filter = grid.getFilter();

        // Adapter that maps axis 0 to the grid's date and axis 1 to its criteria; any other axis
        // index fails with an AssertionError.
        parser = new DataParser<T>() {
            public Object extractAxisValue(T entry, int axis) {
                switch (axis) {
                case 0:
                    return grid.getParser().extractDate(entry);
                case 1:
                    return grid.getParser().extractCriteria(entry);
                default:
                    throw new AssertionError();
                }
            }

            public Number extractNumber(T entry) {
                return grid.getParser().extractNumber(entry);
            }

            public int getAxisCount() {
                return 2;
            }

            public String getAxisName(int axis) {
                switch (axis) {
                case 0:
                    return "time";
                case 1:
                    return "Group";
                default:
                    throw new AssertionError();
                }
            }

            public Class<?> getAxisType(int axis) {
                switch (axis) {
                case 0:
                    return Date.class;
                case 1:
                    return Object.class;
                default:
                    throw new AssertionError();
                }
            }

        };

        // Copies each group's per-date data points under the key [date, group]; a key met twice is
        // merged with DataPoint.add rather than overwritten.
        for (Object group : grid.getGroups()) {
            for (Entry<Date, DataPoint> me : grid.getGroupData(group).entrySet()) {
                ArrayList<Object> vector = new ArrayList<Object>();
                vector.add(me.getKey());
                vector.add(group);

                DataPoint dp = dataMap.get(vector);

                dataMap.put(vector, (dp == null ? me.getValue() : dp.add(me.getValue())));
            }
        }

        // Each additional grid becomes an additional matrix, so entries fed later still reach
        // them.
        for (TimeDataGrid<? super T> g : grid.getAdditionalGrids()) {
            others.add(new DataMatrix(g));
        }
    }

    /**
     * Used by the aggregation methods to wrap an already aggregated map with a matching parser;
     * the filter stays null and no additional matrices are attached.
     */
    DataMatrix(Map<List<Object>, DataPoint> dataMap, DataParser<T> parser) {
        this.dataMap.putAll(dataMap);
        this.parser = parser;
    }

    @Override
    public synchronized DataMatrix<T> clone() {
        // The copy shares the parser and filter and puts the same DataPoint references into its
        // own map, while additional matrices are cloned recursively; listeners are not carried
        // over.
        DataMatrix<T> matrix = new DataMatrix<T>(parser, filter);

        matrix.dataMap.putAll(dataMap);

        for (DataMatrix<? super T> o : others) {
            matrix.others.add(o.clone());
        }

        return matrix;
    }

    public synchronized void addPropertyChangeListener(
            PropertyChangeListener listener) {
        if (pcs == null) {
            pcs = new PropertyChangeSupport(this);
        }

        pcs.addPropertyChangeListener(listener);
    }

    public synchronized void removePropertyChangeListener(
            PropertyChangeListener listener) {
        if (pcs == null) {
            return;
        }

        pcs.removePropertyChangeListener(listener);
    }

    public synchronized PropertyChangeListener[] getPropertyChangeListeners() {
        if (pcs == null) {
            return new PropertyChangeListener[0];
        }

        return pcs.getPropertyChangeListeners();
    }

    public synchronized String[] getAxisNames() {
        String[] names = new String[parser.getAxisCount()];

        for (int i = 0; i < names.length; i++) {
            names[i] = parser.getAxisName(i);
        }

        return names;
    }

    public DataParser<? super T> getParser() {
        return parser;
    }

    public Filter<? super T> getFilter() {
        return filter;
    }

    public synchronized void setFilter(Filter<? super T> filter) {
        this.filter = filter;
    }

    /**
     * Leaves both operands unchanged, since the other matrix's data is merged into a clone of this
     * one.
     */
    @Override
    public synchronized DataMatrix<T> add(DataMatrix<T> other) {
        DataMatrix<T> matrix = clone();

        matrix.addData(other);

        return matrix;
    }

    /**
     * Merges another matrix's points key by key; the parsers must match in axis count, types and
     * names, otherwise IllegalArgumentException. Only the other matrix's own map is merged, not
     * its additional matrices, and no property change event fires because dataMap is written
     * directly.
     */
    public synchronized void addData(final DataMatrix<?> other) {
        if (!DataMatrix.isCompatible(getParser(), other.getParser())) {
            throw new IllegalArgumentException("parser not compatible");
        }

        for (Entry<List<Object>, DataPoint> me : other.dataMap.entrySet()) {
            DataPoint dp = getDataPoint(me.getKey());

            dataMap.put(me.getKey(), (dp == null ? me.getValue() : dp.add(me.getValue())));
        }
    }

    public synchronized DataMatrix<? super T> getAdditionalMatrix(int number) {
        return others.get(number);
    }

    public synchronized Collection<DataMatrix<? super T>> getAdditionalMatrixes() {
        // Read-only view over the live list, so later addMatrix calls show through it.
        return Collections.unmodifiableCollection(others);
    }

    public synchronized boolean addMatrix(DataMatrix<? super T> matrix) {
        return others.add(matrix);
    }

    public synchronized boolean removeMatrix(DataMatrix<? super T> matrix) {
        return others.remove(matrix);
    }

    public synchronized void removeAllAdditionalMatrixes() {
        others.clear();
    }

    public synchronized int getNumberOfAdditionalMatrixes() {
        return others.size();
    }

    /**
     * Clears this matrix and, recursively, every additional matrix, then notifies listeners so an
     * attached table model rebuilds empty.
     */
    public synchronized void clearData() {
        dataMap.clear();

        for (DataMatrix<?> m : others) {
            m.clearData();
        }

        if (pcs != null)
            pcs.firePropertyChange("data", null, this);
    }

    /**
     * Read-only view backed by the live table rather than a snapshot.
     */
    public Map<List<Object>, DataPoint> getDataMap() {
        return Collections.unmodifiableMap(dataMap);
    }

    /**
     * Fetches the entries that match the filter from the store and feeds them with progress
     * reporting, all run through DBUtils.runInTransaction with the database's current transaction.
     */
    public static <T extends DBEntry> void loadMatrix(final DataMatrix<T> matrix,
            final DBClassStore<? extends T> store, final Filter<? super T> filter,
            final Monitor mon) throws DatabaseException {
        Task<Exception> task = new Task<Exception>() {
            public void runTask() throws Exception {
                matrix.addData(store.fetch(filter), mon);
            }
        };

        DBUtils.runInTransaction(task, store.getDatabase().getTransaction(), false);
    }

    public synchronized void addEntry(T entry) {
        processElement(entry);
    }

    /**
     * A null or empty array is ignored.
     */
    public synchronized void addData(T... entries) {
        if (entries == null || entries.length == 0) {
            return;
        }

        for (T entry : entries) {
            processElement(entry);
        }
    }

    public void addData(Enumeration<? extends T> e) {
        addData(e, null);
    }

    /**
     * Feeds each enumerated entry; with a monitor it increments once per entry, stops early once
     * the monitor reports disabled, and marks it done in either case.
     */
    public void addData(Enumeration<? extends T> e, Monitor mon) {
        while (e.hasMoreElements()) {
            T entry = e.nextElement();

            processElement(entry);

            if (mon == null) {
                continue;
            }
            mon.increment();
            if (mon.disabled()) {
                break;
            }
        }
        if (mon != null)
            mon.done();
    }

    /**
     * Called for every fed entry: the filtered path and parsed number go into this matrix without
     * the size and type checks of the public addRawData, and the same entry is then passed to each
     * additional matrix.
     */
    protected synchronized void processElement(T entry) {
        if (parser == null) {
            return;
        }

        List<Object> path = getPathFor(entry);
        if (path == null) {
            return;
        }

        Number n = parser.extractNumber(entry);

        // no vector validation here
        addRawData(path, n, false);

        for (DataMatrix<? super T> matrix : others) {
            matrix.processElement(entry);
        }
    }

    /**
     * Returns null when the filter rejects the entry, otherwise a new list with one extracted
     * value per axis in axis order; for a parser yielding a date and then a group this is [date,
     * group].
     */
    public List<Object> getPathFor(T entry) {
        if (filter != null && !filter.accept(entry)) {
            return null;
        }

        ArrayList<Object> path = new ArrayList<Object>();

        // group vector
        for (int i = 0; i < parser.getAxisCount(); i++) {
            path.add(parser.extractAxisValue(entry, i));
        }

        return path;
    }

    /**
     * Varargs convenience; a null array becomes an empty vector, which fails validation unless the
     * parser has zero axes.
     */
    public synchronized DataPoint addRawData(Number n, Object... vector) {
        ArrayList<Object> v = new ArrayList<Object>();

        if (vector != null) {
            for (Object obj : vector) {
                v.add(obj);
            }
        }

        return addRawData(v, n);
    }

    public synchronized DataPoint addRawData(List<Object> vector, Number n)
            throws IllegalArgumentException {
        return addRawData(vector, n, true);
    }

    /**
     * With validate set, the vector needs exactly one element per axis and each element's class
     * must be assignable to that axis type, so an Integer passes on a Number axis and a String
     * does not. The number then starts a new DataPoint or is added to the existing one, and the
     * result is stored through setRawData.
     */
    protected synchronized DataPoint addRawData(List<Object> vector, Number n,
            boolean validate) throws IllegalArgumentException {
        if (validate) {
            if (vector.size() != parser.getAxisCount()) {
                throw new IllegalArgumentException("wrong vector size: " + vector.size());
            }

            for (int i = 0; i < parser.getAxisCount(); i++) {
                if (!parser.getAxisType(i).isAssignableFrom(vector.get(i).getClass())) {
                    throw new IllegalArgumentException("wrong axis type: "
                            + vector.get(i).getClass());
                }
            }
        }

        DataPoint dp = dataMap.get(vector);

        return setRawData(vector, (dp == null ? new DataPoint(n) : dp.add(n)));
    }

    /**
     * Replaces the point for the vector, returns the previous one or null, and fires a data change
     * event; with a table model attached, each single raw addition triggers a full rebuild of its
     * headers and aggregated data.
     */
    protected synchronized DataPoint setRawData(List<Object> vector, DataPoint dp)
            throws IllegalArgumentException {
        DataPoint oldValue = dataMap.put(vector, dp);

        if (pcs != null)
            pcs.firePropertyChange("data", null, this);

        return oldValue;
    }

    public synchronized DataPoint getDataPoint(Object... vector) {
        return getDataPoint(Arrays.asList(vector));
    }

    /**
     * Lookup relies on List equality, so any List with equal elements in the same order finds the
     * point, whatever its implementation.
     */
    public synchronized DataPoint getDataPoint(List<?> vector) {
        return dataMap.get(vector);
    }

    /**
     * Computes the totals for the whole axis and picks one, giving null if the value never occurs.
     */
    public synchronized DataPoint getTotal(int axis, Object axisValue) {
        return getAxisTotals(axis).get(axisValue);
    }

    /**
     * Starts from an empty DataPoint, so an empty matrix yields an empty point rather than null.
     */
    public synchronized DataPoint getTotal() {
        DataPoint total = new DataPoint();

        for (DataPoint dp : dataMap.values()) {
            total = total.add(dp);
        }

        return total;
    }

    /**
     * Linear search by exact name; returns -1 when no axis has that name, and the name-based
     * overloads pass that on unchecked.
     */
    public int getIndexForAxis(String axisName) {
        for (int i = 0; i < parser.getAxisCount(); i++) {
            if (axisName.equals(parser.getAxisName(i))) {
                return i;
            }
        }

        return -1;
    }

    public synchronized Set<?> getAxisValues(String axisName) {
        return getAxisValues(getIndexForAxis(axisName));
    }

    /**
     * Distinct values found at this position across all stored keys, so only values that have data
     * appear.
     */
    public synchronized Set<?> getAxisValues(int axis) {
        HashSet<Object> set = new HashSet<Object>();

        for (List<Object> vector : dataMap.keySet()) {
            set.add(vector.get(axis));
        }

        return set;
    }

    public synchronized DataMatrix<T> aggregate(String... axises) {
        int[] array = new int[axises.length];

        for (int i = 0; i < axises.length; i++) {
            array[i] = getIndexForAxis(axises[i]);
        }

        return aggregate(array);
    }

    /**
     * Builds a matrix over only the listed axes, in the listed order, adding together points whose
     * chosen elements agree. The wrapper parser maps its axis i to original axis axises[i], so
     * entries fed later land in the reduced key space. With keys [Jan, A, x] and [Jan, B, x],
     * aggregate(0, 2) gives one point under [Jan, x] combining both.
     */
    public synchronized DataMatrix<T> aggregate(final int... axises) {
        DataParser<T> customParser = new DataParser<T>() {
            public Object extractAxisValue(T entry, int axis) {
                return parser.extractAxisValue(entry, axises[axis]);
            }

            public Number extractNumber(T entry) {
                return parser.extractNumber(entry);
            }

            public int getAxisCount() {
                return axises.length;
            }

            public String getAxisName(int axis) {
                return parser.getAxisName(axises[axis]);
            }

            public Class<?> getAxisType(int axis) {
                return parser.getAxisType(axises[axis]);
            }
        };

        return new DataMatrix<T>(aggregatedDataMap(axises), customParser);
    }

    /**
     * Projects each key onto the given indices in the given order and merges points whose
     * projections collide; indices may be repeated or left out.
     */
    public synchronized HashMap<List<Object>, DataPoint> aggregatedDataMap(
            int... axises) {
        if (axises == null) {
            throw new NullPointerException();
        }

        HashMap<List<Object>, DataPoint> map = new HashMap<List<Object>, DataPoint>();

        for (Entry<List<Object>, DataPoint> me : dataMap.entrySet()) {
            ArrayList<Object> v = new ArrayList<Object>();
            for (int i : axises) {
                v.add(me.getKey().get(i));
            }

            DataPoint dp = map.get(v);

            if (dp == null) {
                map.put(v, me.getValue());
            } else {
                map.put(v, dp.add(me.getValue()));
            }
        }

        return map;
    }

    public synchronized DataMatrix<T> aggregateTopAxisValues(String axis,
            Object remainderKey, int maxEntries, ValueType type) {
        return aggregateTopAxisValues(getIndexForAxis(axis), remainderKey,
                maxEntries, type);
    }

    /**
     * Keeps the axis values with the leading totals, as converted by the given ValueType and
     * ordered by Sets.sortByValues, and relabels all other values at that axis to remainderKey.
     */
    public synchronized DataMatrix<T> aggregateTopAxisValues(final int axis,
            Object remainderKey, int maxEntries, ValueType type) {
        HashMap<Object, DataPoint> axisData = getAxisTotals(axis);
        HashMap<Object, BigDecimal> axisValues = DataPoint.convertToValueMap(
                axisData, type);
        SortedMap<Object, BigDecimal> sortedValues =
                Sets.sortByValues(axisValues, false);

        final HashSet<Object> topGroups = new HashSet<Object>();

        // Because of the pre-increment, at most maxEntries - 1 values are kept: with maxEntries 3,
        // count takes 1 and 2 and the test fails at 3, so two values enter topGroups.
        Iterator<Object> it = sortedValues.keySet().iterator();
        int count = 0;
        while (++count < maxEntries && it.hasNext()) {
            topGroups.add(it.next());
        }

        // aggregate data map
        HashMap<List<Object>, DataPoint> map = new HashMap<List<Object>, DataPoint>();

        // Each key is copied before its axis element is replaced, so this matrix's own keys stay
        // intact; points that now share a key are combined.
        for (Entry<List<Object>, DataPoint> me : dataMap.entrySet()) {
            List<Object> v = new ArrayList<Object>(me.getKey());

            Object group = v.get(axis);

            if (!topGroups.contains(group)) {
                v.set(axis, remainderKey);
            }

            DataPoint dp = map.get(v);

            if (dp == null) {
                map.put(v, me.getValue());
            } else {
                map.put(v, dp.add(me.getValue()));
            }
        }

        // Entries fed later are relabelled the same way, so a value outside the top set goes to
        // remainderKey.
        DataParser<T> customParser = new DataParser<T>() {
            public Object extractAxisValue(T entry, int a) {
                Object group = parser.extractAxisValue(entry, a);

                if (a != axis) {
                    return group;
                }

                return (topGroups.contains(group) ? group : remainderKey);
            }

            public Number extractNumber(T entry) {
                return parser.extractNumber(entry);
            }

            public int getAxisCount() {
                return parser.getAxisCount();
            }

            public String getAxisName(int axis) {
                return parser.getAxisName(axis);
            }

            public Class<?> getAxisType(int axis) {
                return parser.getAxisType(axis);
            }
        };

        return new DataMatrix<T>(map, customParser);
    }

    public HashMap<Object, DataPoint> getAxisTotals(String axisName) {
        return getAxisTotals(getIndexForAxis(axisName));
    }

    /**
     * Combines points per value at the axis position, ignoring the other axes. For keys [Jan, A],
     * [Feb, A] and [Jan, B], axis 1 gives A holding the first two points added together and B
     * holding the third.
     */
    public synchronized HashMap<Object, DataPoint> getAxisTotals(final int axis) {
        HashMap<Object, DataPoint> map = new HashMap<Object, DataPoint>();

        for (Entry<List<Object>, DataPoint> me : dataMap.entrySet()) {
            Object key = me.getKey().get(axis);

            DataPoint dp = map.get(key);

            if (dp == null) {
                map.put(key, me.getValue());
            } else {
                map.put(key, dp.add(me.getValue()));
            }
        }

        return map;
    }

    public synchronized HashMap<Object, BigDecimal> getAxisTopValues(
            String axis, ValueType type, int maxEntries, Object remainderKey) {
        return getAxisTopValues(getIndexForAxis(axis), type, maxEntries,
                remainderKey);
    }

    /**
     * Totals per axis value are converted with the value type and then reduced by
     * Sets.topBigDecimalValues with maxEntries and the remainder key.
     */
    public synchronized HashMap<Object, BigDecimal> getAxisTopValues(
            int axis, ValueType type, int maxEntries, Object remainderKey) {
        HashMap<Object, DataPoint> aggregated = getAxisTotals(axis);
        HashMap<Object, BigDecimal> valueMap =
                DataPoint.convertToValueMap(aggregated, type);

        return Sets.topBigDecimalValues(valueMap, maxEntries, remainderKey);
    }

    /**
     * Read-only two-axis table: rows are the sorted values of rowAxis, column 0 shows them under
     * rowAxisTitle, and the other columns are the sorted values of columnAxis. Each cell looks up
     * the [row value, column value] point in aggregate(rowAxis, columnAxis) and shows it as the
     * given value type, or null where no point exists.
     */
    public synchronized TableModel asTableModel(final String rowAxisTitle,
            final int rowAxis, final int columnAxis, final ValueType type) {
        final ArrayList<Object> rowTitles = new ArrayList<Object>();
        final ArrayList<Object> columnHeader = new ArrayList<Object>();

        // Holds the aggregated map that cells read; the listener replaces it as a whole on each
        // rebuild.
        final Placeholder<Hashtable<List<Object>, DataPoint>> dataHolder =
                new Placeholder<Hashtable<List<Object>, DataPoint>>();

        // Reused for every lookup, which relies on getValueAt filling it while holding the matrix
        // lock.
        final ArrayList<Object> v = new ArrayList<Object>();

        final AbstractTableModel model = new AbstractTableModel() {
            private static final long serialVersionUID = -6258219776590704049L;

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return false;
            }

            @Override
            public synchronized Object getValueAt(int row, int column) {
                // Locking the matrix keeps the headers and data from changing mid-read while the
                // listener rebuilds them.
                synchronized (DataMatrix.this) {
                    if (column == 0) {
                        return rowTitles.get(row);
                    }

                    v.clear();

                    v.add(rowTitles.get(row));
                    // The column index is offset by one because column 0 holds the row titles.
                    v.add(columnHeader.get(column - 1));

                    DataPoint dp = dataHolder.getValue().get(v);

                    return (dp == null ? null : dp.getValue(type));
                }
            }

            @Override
            public int getRowCount() {
                synchronized (DataMatrix.this) {
                    return rowTitles.size();
                }
            }

            @Override
            public String getColumnName(int column) {
                synchronized (DataMatrix.this) {
                    if (column == 0) {
                        return rowAxisTitle;
                    }

                    return String.valueOf(columnHeader.get(column - 1));
                }
            }

            @Override
            public int getColumnCount() {
                synchronized (DataMatrix.this) {
                    return columnHeader.size() + 1;
                }
            }

            // Value columns are declared as BigDecimal, and the first column takes the row axis
            // type.
            @Override
            public Class<?> getColumnClass(int column) {
                if (column > 0) {
                    return BigDecimal.class;
                }

                synchronized (DataMatrix.this) {
                    return getParser().getAxisType(rowAxis);
                }
            }
        };

        // Rebuilds headers and aggregated data on every property change from the matrix, then
        // signals a structure change so views re-read rows and columns.
        PropertyChangeListener listener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent ev) {
                synchronized (DataMatrix.this) {
                    columnHeader.clear();
                    columnHeader.addAll(getAxisValues(columnAxis));
                    Collections.sort(columnHeader,
                            UniversalComparator.getDefaultInstance());

                    rowTitles.clear();
                    rowTitles.addAll(getAxisValues(rowAxis));
                    Collections.sort(rowTitles,
                            UniversalComparator.getDefaultInstance());

                    // Takes the map of a freshly aggregated matrix whose keys are ordered [row
                    // value, column value], matching the lookup vector.
                    dataHolder.setValue(aggregate(rowAxis, columnAxis).dataMap);

                    model.fireTableStructureChanged();
                }
            }
        };

        // initialize everything by manually running the listener
        listener.propertyChange(null);
        // The listener stays registered for as long as the matrix lives, since nothing here
        // removes it.
        addPropertyChangeListener(listener);

        return model;
    }

    /**
     * Two parsers match when they have the same number of axes and, position by position, equal
     * axis types and equal axis names; number extraction is not compared.
     */
    public static boolean isCompatible(DataParser<?> first, DataParser<?> second) {
        if (first.getAxisCount() != second.getAxisCount()) {
            return false;
        }

        for (int i = 0; i < first.getAxisCount(); i++) {
            if (!first.getAxisType(i).equals(second.getAxisType(i))) {
                return false;
            }

            if (!first.getAxisName(i).equals(second.getAxisName(i))) {
                return false;
            }
        }

        return true;
    }

}

/*
 * Accumulates numbers into a grid of cells keyed by date and group, merging repeated cells with
 * DataPoint.add, and answers per-date, per-group, total and top-N sums over it. Entries arrive
 * through addData, which passes each one through this grid's parser and filter and then through
 * each additional grid, or through addPoint directly; a grid can also be seeded from a DataMatrix
 * aggregated on a time and a group axis. Each data change fires a "data" property event, which the
 * table models from asTableModel use to rebuild their row and column snapshots while holding the
 * grid's monitor.
 */
package com.lanrerel.math;

import com.lanrerel.util.CancellationWarning;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Monitor;
import com.lanrerel.util.Placeholder;
import com.lanrerel.util.Sets;
import com.lanrerel.util.UniversalComparator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A 2D grid of data values keyed by time stamp and group. 
 * It also holds additional grids that are fed with the same entries.
 */
public class TimeDataGrid<T> implements Cloneable {
    /**
     * Every date seen in any group, kept sorted; a date here may have no cell in a particular
     * group's map.
     */
    private final TreeSet<Date> dates = new TreeSet<Date>();
    /**
     * Group key to its own date-to-cell map; a group map is created on the first point for that
     * group and is never removed except by clearData.
     */
    private final HashMap<Object,HashMap<Date,DataPoint>> groups = new HashMap<Object,HashMap<Date,DataPoint>>();
    
    /**
     * When null, processElement drops every entry, so only addPoint can add data.
     */
    private TimeDataParser<? super T> parser;
    /**
     * A null filter accepts every entry.
     */
    private Filter<? super T> filter = null;

    /**
     * Fed only by addData, where each grid applies its own parser and filter to the same entry;
     * addPoint does not forward to them.
     */
    private Vector<TimeDataGrid<? super T>> others = new Vector<TimeDataGrid<? super T>>();

    /**
     * Created lazily by the first listener registration; while null, no events are built or fired.
     */
    private PropertyChangeSupport pcs;
    
    /**
     * Creates a new instance.
     */
    public TimeDataGrid() {
        this(null);
    }
    
    public TimeDataGrid(TimeDataParser<? super T> parser) {
        this(parser, null);
    }
    
    public TimeDataGrid(TimeDataParser<? super T> parser, Filter<? super T> filter) {
        this.parser = parser;
        this.filter = filter;
    }

    /**
     * Creates a new instance with data from the given (compatible) matrix.
     */
    public TimeDataGrid(
                DataMatrix<T> matrix, 
                int timeAxis, int groupAxis) {
        // Both axis indexes must be below the matrix's axis count, and the time axis must yield
        // Date values, because the adapter below casts them.
        if(matrix.getParser().getAxisCount() <= timeAxis 
                || matrix.getParser().getAxisCount() <= groupAxis)
            throw new IllegalArgumentException("incompatile matrix (insufficient number of axis)");
        if(!Date.class.isAssignableFrom(matrix.getParser().getAxisType(timeAxis)))
            throw new IllegalArgumentException("incompatile matrix (time axis is no date)");
        
        // Adapts the matrix parser so that later addData calls read the group from groupAxis and
        // the date from timeAxis, matching the data loaded below.
        parser = new TimeDataParser<T>() {
                        public Object extractCriteria(T entry) {
                            return matrix.getParser().extractAxisValue(entry, groupAxis);
                        }
                        public Date extractDate(T entry) {
                            return (Date) matrix.getParser().extractAxisValue(entry, timeAxis);
                        }
                        public Number extractNumber(T entry) {
                            return matrix.getParser().extractNumber(entry);
                        }
                    };
        filter = matrix.getFilter();
        for(DataMatrix<? super T> m : matrix.getAdditionalMatrixes())
            others.add(new TimeDataGrid(((TimeDataParser)m)));

        // Each key list holds the date at index 0 and the group at index 1, in the order of the
        // axes passed to aggregate.
        Map<List<Object>,DataPoint> map = matrix.aggregate(new int[] { timeAxis, groupAxis }).getDataMap();
        for(Map.Entry<List<Object>,DataPoint> me : map.entrySet()) {
            Date date = (Date)me.getKey().get(0);
            Object group = me.getKey().get(1);
            dates.add(date);
            HashMap<Date,DataPoint> m = groups.get(me.getKey().get(1));
            if(m == null) {
                m = new HashMap<Date,DataPoint>();
                groups.put(group, m);
            }
            DataPoint dp = m.get(date);
            // A cell that already exists is combined with the new value through DataPoint.add
            // instead of being replaced.
            m.put(date, dp == null ? me.getValue() : dp.add(me.getValue()));
        }
    }
    
    @Override
    public Object clone() {
        // Copies only the outer collections: the per-group date maps and the additional grids are
        // the same objects in the clone and in this grid.
        TimeDataGrid<T> grid = new TimeDataGrid<T>(parser, filter);
        grid.dates.addAll(dates);
        grid.groups.putAll(groups);
        grid.others.addAll(others);
        return grid;
    }

    /**
     * Registration is synchronized so that the lazy creation of the support object happens at most
     * once.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        if(pcs == null)
            pcs = new PropertyChangeSupport(this);
        pcs.addPropertyChangeListener(listener);
    }
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if(pcs == null)
            return;
        pcs.removePropertyChangeListener(listener);
    }
    public synchronized PropertyChangeListener[] getPropertyChangeListeners() {
        if(pcs == null)
            return new PropertyChangeListener[0];
        return pcs.getPropertyChangeListeners();
    }
    
    public TimeDataParser<? super T> getParser() {
        return parser;
    }
    /**
     * Affects only entries processed afterwards; cells already in the grid keep the values the old
     * parser produced.
     */
    public synchronized void setParser(TimeDataParser<? super T> parser) {
        this.parser = parser;
    }

    public Filter<? super T> getFilter() {
        return filter;
    }
    public synchronized void setFilter(Filter<? super T> filter) {
        this.filter = filter;
    }

    /**
     * Returns the live vector, so grids added to it receive entries from later addData calls.
     */
    public Vector<TimeDataGrid<? super T>> getAdditionalGrids() {
        return others;
    }
    
    /**
     * Clears only this grid, not the additional grids, and fires "data" so table models rebuild to
     * an empty layout.
     */
    public synchronized void clearData() {
        dates.clear();
        groups.clear();
        if(pcs != null)
            pcs.firePropertyChange("data", null, this);
    }
    
    public synchronized void addData(Enumeration<? extends T> e) {
        addData(e, null);
    }
    
    @SuppressWarnings("unchecked")
    public synchronized void addData(
                Enumeration<? extends T> e, 
                Monitor mon) throws CancellationWarning {
        // Takes a snapshot of the additional grids, so changes to the vector during the loop do
        // not affect this run.
        TimeDataGrid[] otherGrids = others.toArray(new TimeDataGrid[others.size()]);
        while(e.hasMoreElements()) {
            T entry = e.nextElement();
            processElement(entry);
            for(TimeDataGrid<T> grid : otherGrids)
                grid.processElement(entry);
            
            if(mon != null) {
                // Progress is counted per entry; when the monitor reports disabled, the exception
                // is thrown after the current entry has already been added to every grid, so
                // earlier entries stay in place and done is not called.
                mon.increment();
                if(mon.disabled())
                    throw new CancellationWarning();
            }
        }
        if(mon != null)
            mon.done();
    }
    
    protected synchronized void processElement(T entry) {
        if(parser == null)
            return;
        if(filter != null && !filter.accept(entry))
            return;
        // The parser extracts the date, the group and the number for addPoint.
        Date date = parser.extractDate(entry);
        Object group = parser.extractCriteria(entry);
        Number n = parser.extractNumber(entry);
        addPoint(date, group, n);
    }
    
    public synchronized void addPoint(Date date, Object group, Number n) {
        // The date is recorded before the cell is merged, so getDates includes it even for a group
        // that is new.
        dates.add(date);
        
        // Two points with the same date and group fall into one cell: the first creates a
        // DataPoint from the value, and the second is merged into it with DataPoint.add.
        BigDecimal b = MyMath.valueOf(n);
        HashMap<Date,DataPoint> map = groups.get(group);
        if(map == null) {
            map = new HashMap<Date,DataPoint>();
            groups.put(group, map);
        }
        DataPoint dp = map.get(date);
        map.put(date, (dp == null ? new DataPoint(b) : dp.add(b)));
        
        // The old value is null, so PropertyChangeSupport fires on every point, and each table
        // model rebuilds after each single addition.
        if(pcs != null)
            pcs.firePropertyChange("data", null, this);
    }
    
    /**
     * An unmodifiable view, not a copy, so it reflects later additions.
     */
    public synchronized SortedSet<Date> getDates() {
        return Collections.unmodifiableSortedSet(dates);
    }
    public synchronized Set<Object> getGroups() {
        return Collections.unmodifiableSet(groups.keySet());
    }
    /**
     * The map is wrapped in an unmodifiable view for the caller.
     */
    public synchronized Map<Date,DataPoint> getGroupData(Object group) {
        return Collections.unmodifiableMap(groups.get(group));
    }

    /**
     * Builds a new map from scratch on each call.
     */
    public synchronized HashMap<Object, DataPoint> getGroupSums() {
        HashMap<Object, DataPoint> map = new HashMap<Object, DataPoint>();
        for(Object group : groups.keySet())
            map.put(group, getSum(group));
        return map;
    }
    
    public synchronized HashMap<Date, DataPoint> getDatesSum() {
        HashMap<Date, DataPoint> map = new HashMap<Date, DataPoint>();
        for(Date date : this.dates)
            map.put(date, getSum(date));
        return map;
    }


    
    /**
     * A NullPointerException from an unknown group is turned into null; null is also returned when
     * the group has no cell for the date.
     */
    public synchronized DataPoint getDataPoint(Date date, Object group) {
        try {
            return groups.get(group).get(date);
        }
        catch(NullPointerException ex) {
            return null;
        }
    }
    
    /**
     * Adds every cell of every group together, and gives null when the grid holds no cells.
     */
    public synchronized DataPoint getTotalSum() {
        DataPoint sum = null;
        for(HashMap<Date,DataPoint> group : groups.values()) {
            for(DataPoint dp : group.values())
                sum = (sum == null) ? dp : sum.add(dp);
        }
        return sum;
    }
    /**
     * Groups without a cell on this date are skipped; the result is null when no group has one.
     */
    public synchronized DataPoint getSum(Date date) {
        DataPoint sum = null;
        for(HashMap<Date,DataPoint> group : groups.values()) {
            DataPoint dp = group.get(date);
            if(dp == null)
                continue;
            sum = (sum == null) ? dp : sum.add(dp);
        }
        return sum;
    }
    public synchronized DataPoint getSum(Object groupCriteria) {
        DataPoint sum = null;
        for(DataPoint dp : groups.get(groupCriteria).values())
            sum = (sum == null) ? dp : sum.add(dp);
        return sum;
    }

    /**
     * Walks the groups in reversed SUM_COMPARATOR order and adds the sums of the first maxEntries
     * of them; for example, with maxEntries 2 only the first two groups in that order count, and
     * with maxEntries 0 the loop breaks at once and null is returned.
     */
    public synchronized DataPoint getTopGroupsSum(int maxEntries) {
        int count = 0;
        DataPoint sum = null;
        Comparator<DataPoint> comp = 
                UniversalComparator.reverse(DataPoint.SUM_COMPARATOR);
        for(Object group : Sets.sortByValues(getGroupSums(), comp).keySet()) {
            if(++count > maxEntries)
                break;
            sum = (sum == null) ? getSum(group) : sum.add(getSum(group));
        }
        return sum;
    }
    
    public synchronized HashMap<Object,Double> getTopGroupSums(
                int maxEntries, 
                DataPoint.ValueType type, 
                Object remainderKey) {
        // Reduces each group's sum to the chosen value type before Sets.topDoubleValues selects
        // the top groups and applies the remainder key.
        HashMap<Object, DataPoint> dmap = getGroupSums();
        HashMap<Object, BigDecimal> map = new HashMap<Object, BigDecimal>();
        for(Map.Entry<Object, DataPoint> entry : dmap.entrySet())
            map.put(entry.getKey(), entry.getValue().getValue(type));
        return Sets.topDoubleValues(map, maxEntries, remainderKey);
    }
    
    public synchronized HashMap<Object,Map<Date,BigDecimal>> aggregateTopMaps(
                int maxGroups, 
                DataPoint.ValueType type, 
                Object remainderKey) {
        HashMap<Object,Double> topGroups = 
                getTopGroupSums(maxGroups, type, remainderKey);
        
        HashMap<Object,Map<Date,BigDecimal>> returnValue =
                new HashMap<Object,Map<Date,BigDecimal>>();
        for(Object group : topGroups.keySet()) {
            // The remainder entry is rebuilt by adding, for each date, the values of all groups
            // that are not keys in topGroups. For example, if group X has 2 and group Y has 3 on
            // one date and neither is a top group, the remainder holds 5 for that date.
            if(remainderKey != null && Misc.same(remainderKey, group)) {
                HashMap<Date,BigDecimal> remainderMap = 
                        new HashMap<Date,BigDecimal>();
                for(Object rg : getGroups()) {
                    if(topGroups.containsKey(rg))
                        continue;
                    Map<Date,DataPoint> map = getGroupData(rg);
                    for(Date date : map.keySet()) {
                        BigDecimal value = map.get(date).getValue(type);
                        BigDecimal d = remainderMap.get(date);
                        remainderMap.put(date, 
                                (d == null) ? value : d.add(value));
                    }
                }
                // Any other key in topGroups is treated as a real group, and its cells are
                // converted to values of the chosen type.
                returnValue.put(remainderKey, remainderMap);
            }
            else
                returnValue.put(group,
                        DataPoint.convertToValueMap(
                                getGroupData(group), type));
        }
        return returnValue;
    }
    
    public synchronized TableModel asTableModel(
                final String dateHeader, 
                final DataPoint.ValueType type) {
        // Headers hold String.valueOf of each group key, sorted as strings; cell lookups map that
        // string back to the group key.
        ArrayList<String> groupHeader = new ArrayList<String>();
        // A snapshot of the dates in ascending order, refreshed by the listener; row i is the i-th
        // date.
        ArrayList<Date> dateRows = new ArrayList<Date>();
        final AbstractTableModel model = 
                new AbstractTableModel() {
                    private static final long serialVersionUID = -5330972225002345264L;

                    public int getColumnCount() {
                        synchronized(TimeDataGrid.this) {
                            // Column 0 holds the date and the group columns follow, so the count
                            // is one more than the number of groups.
                            return groupHeader.size()+1;
                        }
                    }

                    public int getRowCount() {
                        synchronized(TimeDataGrid.this) {
                            return getDates().size();
                        }
                    }

                    public Object getValueAt(int row, int column) {
                        synchronized(TimeDataGrid.this) {
                            Date date = dateRows.get(row);
                            if(column == 0)
                                return date;
                            // Header strings are mapped back to a group key by linear search; when
                            // two keys share a string form, the first one found wins, and when no
                            // key matches, the string itself is used for the lookup.
                            Object key = groupHeader.get(column - 1);
                            for(Object g : getGroups())
                                if(String.valueOf(g).equals(key)) {
                                    key = g;
                                    break;
                                }
                            DataPoint dp = 
                                    getDataPoint(
                                            date, 
                                            key);
                            // An empty cell is shown as 0.0, not as null.
                            if(dp == null)
                                return new Double(0.0);
                            return new Double(dp.getValue(type).doubleValue());
                        }
                    }

                    public Class<?> getColumnClass(int column) {
                        return (column == 0) ? Date.class : Double.class;
                    }

                    public String getColumnName(int column) {
                        synchronized(TimeDataGrid.this) {
                            return (column == 0) ? dateHeader : groupHeader.get(column - 1);
                        }
                    }
                };
        // Runs on the thread that changed the grid, inside its lock, and rebuilds both snapshots
        // before notifying the table of a new structure.
        PropertyChangeListener listener = new PropertyChangeListener() {
                            public void propertyChange(PropertyChangeEvent ev) {
                                synchronized(TimeDataGrid.this) {
                                    groupHeader.clear();
                                    dateRows.clear();
                                    for(Object group : getGroups())
                                        groupHeader.add(String.valueOf(group));
                                    for(Date date : getDates())
                                        dateRows.add(date);
                                    Collections.sort(groupHeader);
                                    model.fireTableStructureChanged();
                                }
                            }
                        };
        // Called once by hand so the snapshots are filled before the first event arrives; the
        // listener stays registered for as long as the grid lives.
        listener.propertyChange(null);
        addPropertyChangeListener(listener);
        
        return model;
    }
    public synchronized TableModel asTableModel(
                final String dateHeader, 
                final DataPoint.ValueType type, 
                final int maxGroups, 
                final String remainderColumn) {
        // Holds the latest result of aggregateTopMaps, so cells are read from it rather than from
        // the grid itself.
        final Placeholder<HashMap<Object,Map<Date,BigDecimal>>> dataHolder = 
                new Placeholder<HashMap<Object,Map<Date,BigDecimal>>>();
        final ArrayList<Object> groupHeader = new ArrayList<Object>();
        final ArrayList<Date> dateRows = new ArrayList<Date>();
        final AbstractTableModel model = 
                new AbstractTableModel() {
                    private static final long serialVersionUID = -5330972225002345264L;

                    public int getColumnCount() {
                        synchronized(TimeDataGrid.this) {
                            return groupHeader.size()+1;
                        }
                    }

                    public int getRowCount() {
                        synchronized(TimeDataGrid.this) {
                            return getDates().size();
                        }
                    }

                    public Object getValueAt(int row, int column) {
                        synchronized(TimeDataGrid.this) {
                            Date date = dateRows.get(row);
                            if(column == 0)
                                return date;
                            // Returns null when the group or remainder map has no value for this
                            // date; the values are BigDecimal, as getColumnClass declares.
                            return dataHolder.getValue().get(groupHeader.get(column - 1)).get(date);
                        }
                    }

                    public Class<?> getColumnClass(int column) {
                        return (column == 0) ? Date.class : BigDecimal.class;
                    }

                    public String getColumnName(int column) {
                        synchronized(TimeDataGrid.this) {
                            return (column == 0) ? dateHeader : String.valueOf(groupHeader.get(column - 1));
                        }
                    }
                };
        PropertyChangeListener listener = new PropertyChangeListener() {
                            public void propertyChange(PropertyChangeEvent ev) {
                                synchronized(TimeDataGrid.this) {
                                    // The top-group aggregation is recomputed in full on every
                                    // "data" event, so each added point costs a complete pass over
                                    // the grid.
                                    dataHolder.setValue(aggregateTopMaps(maxGroups, type, remainderColumn));
                                    groupHeader.clear();
                                    dateRows.clear();
                                    for(Object group : dataHolder.getValue().keySet())
                                        groupHeader.add(group);
                                    for(Date date : getDates())
                                        dateRows.add(date);
                                    // Column keys may be of mixed types, including the remainder
                                    // key, so they are sorted with UniversalComparator rather than
                                    // by their natural order.
                                    Collections.sort(groupHeader, UniversalComparator.getDefaultInstance());
                                    model.fireTableStructureChanged();
                                }
                            }
                        };
        listener.propertyChange(null);
        addPropertyChangeListener(listener);
        
        return model;
    }
}

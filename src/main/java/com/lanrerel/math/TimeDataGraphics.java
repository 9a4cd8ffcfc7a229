/*
 * Builds JFreeChart datasets and ready-made chart panels (time lines, pie, stacked and clustered
 * bars) from the groups held in a TimeDataGrid. Grid-based builders read the current grid, turn
 * each group's date-keyed DataPoints into numbers by a ValueType, and fold the dates into
 * JFreeChart periods of a TimeInterval through toTimePeriod. The static chart makers then wrap
 * such a dataset in a plot whose time axis is labelled by configurePeriodAxis. Instance builders
 * that touch the grid are synchronized with setGrid, and the chart makers that read the grid reach
 * it only through those builders.
 */
package com.lanrerel.math;

import com.lanrerel.ThirdParty;
import com.lanrerel.Version;
import com.lanrerel.calendar.QuarterFormat;
import com.lanrerel.calendar.TimeInterval;
import com.lanrerel.math.DataPoint.ValueType;
import com.lanrerel.util.PatternExtractor;
import com.lanrerel.util.Sets;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.PeriodAxis;
import org.jfree.chart.axis.PeriodAxisLabelInfo;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.ClusteredXYBarRenderer;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.Minute;
import org.jfree.data.time.Month;
import org.jfree.data.time.Quarter;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.time.Week;
import org.jfree.data.time.Year;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleInsets;

/**<p>
Displays a <code>TimeDataGrid</code> using JFreeChart charts.
This class acts as wrapper for the JFreeChart functionality. 
It is meant to hide and simplify the JFreeChart Java API.
</p><p>
By design JFreeChart offers great flexibility but comes with 
a price in form of high complexity. This utility class should make
using basic JFreeChart functionality easier.
</p>
*/
@ThirdParty("uses jfree chart libraries")
public class TimeDataGraphics {
    /**
     * Source of every instance dataset; the constructor and setGrid store it without a null check,
     * so a null grid makes the first grid-reading builder throw NullPointerException.
     */
    private TimeDataGrid<?> grid;

    public TimeDataGraphics(TimeDataGrid<?> grid) {
        this.grid = grid;
    }

    public TimeDataGrid<?> getGrid() {
        return grid;
    }

    /**
     * Synchronized like the builders, so the grid cannot be swapped while a dataset is half built
     * from it.
     */
    public synchronized void setGrid(TimeDataGrid<?> grid) {
        this.grid = grid;
    }
    
    // <editor-fold defaultstate="collapsed" desc="Time Series">
    public synchronized ArrayList<TimeSeries> makeTimeSeries(int maxGroups, Object remainderKey) {
        // Defaults the value type to SUM and the period to DAY through the overload chain below.
        return makeTimeSeries(maxGroups, ValueType.SUM, remainderKey);
    }

    public synchronized ArrayList<TimeSeries> makeTimeSeries(int maxGroups, ValueType type, Object remainderKey) {
        return makeTimeSeries(maxGroups, type, TimeInterval.DAY, remainderKey);
    }

    /**
     * Top-group variant: only the largest groups get their own series, and the rest are merged
     * under remainderKey by the grid.
     */
    public synchronized ArrayList<TimeSeries> makeTimeSeries(
            int maxGroups, ValueType type, TimeInterval interval, Object remainderKey) {
        // Each group comes back as a date-to-BigDecimal map already reduced to one number per date
        // by the given type, so only the period bucketing remains to be done here.
        HashMap<Object, Map<Date, BigDecimal>> topGroups = grid.aggregateTopMaps(maxGroups, type, remainderKey);
        ArrayList<TimeSeries> list = new ArrayList<TimeSeries>();
        // HashMap iteration order is undefined, so the order of series in the returned list, and
        // thus their legend order and colours, is not tied to group rank.
        for (Object group : topGroups.keySet()) {
            list.add(makeTimeSeries(String.valueOf(group), topGroups.get(group), interval));
        }
        return list;
    }

    public synchronized ArrayList<TimeSeries> makeTimeSeries() {
        return makeTimeSeries(ValueType.SUM);
    }

    /**
     * One series per group in the order getGroups yields them, each bucketed by day via
     * makeTimeSeries(Object, ValueType).
     */
    public synchronized ArrayList<TimeSeries> makeTimeSeries(ValueType type) {
        ArrayList<TimeSeries> list = new ArrayList<TimeSeries>();
        for (Object group : grid.getGroups()) {
            list.add(makeTimeSeries(group, type));
        }
        return list;
    }
    
    public synchronized TimeSeries makeTimeSeries(Object group) {
        return makeTimeSeries(group, ValueType.SUM);
    }

    public synchronized TimeSeries makeTimeSeries(Object group, ValueType type) {
        // The group key becomes the series name through String.valueOf, so a null group is named
        // "null".
        return makeTimeSeries(String.valueOf(group), grid.getGroupData(group), type, TimeInterval.DAY);
    }

    public static TimeSeries makeTimeSeries(String name, Map<? extends Date, DataPoint> map,
            ValueType type, TimeInterval interval) {
        // First reduces each DataPoint to one number with the type, then buckets as in the Number
        // overload below.
        return makeTimeSeries(name, DataPoint.convertToValueMap(map, type), interval);
    }

    public static TimeSeries makeTimeSeries(String name, Map<? extends Date, ? extends Number> map, TimeInterval interval) {
        TimeSeries ts = new TimeSeries(name);
        for (Date date : map.keySet()) {
            // Every key becomes a period of the given interval, and values of dates falling in
            // the same period are added up.
            RegularTimePeriod period = toTimePeriod(date, interval);
            Number value = map.get(date);
            // Looking up the period already in the series lets several dates share one bucket
            // instead of overwriting each other.
            Number existing = ts.getValue(period);
            if (existing != null && value != null) {
                // Example with DAY: values 2 at 09:00 and 3 at 15:00 of the same day land on one
                // Day period, and the second pass stores 2.0 + 3.0 = 5.0; sums are kept as Double,
                // so BigDecimal precision is dropped once two values meet.
                value = Double.valueOf(existing.doubleValue() + value.doubleValue());
            }
            // addOrUpdate replaces the stored value for an existing period and appends one for a
            // new period.
            ts.addOrUpdate(period, value);
        }
        return ts;
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Pie Chart">
    public synchronized DefaultPieDataset makePieDataset(String title, int maxEntries, String remainingValueKey) {
        return makePieDataset(title, maxEntries, ValueType.SUM, remainingValueKey);
    }
    
    public synchronized DefaultPieDataset makePieDataset(String title, int maxEntries, ValueType type, String remainingValueKey) {
        // Uses each group's overall sum, reduced to a Double by the type, as the slice size before
        // the top-entries cut.
        Map<Object, Double> gridMap = DataPoint.convertToDoubleMap(grid.getGroupSums(), type);
        Map<Object, Double> map = Sets.topDoubleValues(gridMap, maxEntries, remainingValueKey);
        
        // if the remainder entry is 0 (e.g. everything shown), remove it
        if (remainingValueKey!=null && map.containsKey(remainingValueKey)) {
            Double value = map.get(remainingValueKey);
            // The null test comes first because comparing a null Double with 0 would unbox it and
            // throw NullPointerException.
            if (value != null && value == 0) {
                map.remove(remainingValueKey);
            }
        }
        
        DefaultPieDataset pieSet = new DefaultPieDataset();
        // Slice keys are stringified, so two distinct keys with the same String.valueOf text end
        // up as a single slice holding the later value.
        for (Object key : map.keySet()) {
            pieSet.setValue(String.valueOf(key), map.get(key));
        }
        return pieSet;
    }

    public ChartPanel makePieChart(String title, int maxEntries, String remainingValueKey) {
        return makePieChart(title, maxEntries, ValueType.SUM, remainingValueKey);
    }
    
    public ChartPanel makePieChart(String title, int maxEntries, ValueType type, String remainingValueKey) {
        // The three flags turn the legend off, tooltips on and URL generation off.
        JFreeChart chart = ChartFactory.createPieChart(title, 
                makePieDataset(title, maxEntries, type, remainingValueKey), false, true, false);
        return new ChartPanel(chart);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Time Table XY Data Set">
    public synchronized TimeTableXYDataset makeTimeTableXYDataset() {
        return makeTimeTableXYDataset(ValueType.SUM);
    }

    public synchronized TimeTableXYDataset makeTimeTableXYDataset(ValueType type) {
        return makeTimeTableXYDataset(TimeInterval.DAY, type);
    }

    public synchronized TimeTableXYDataset makeTimeTableXYDataset(TimeInterval interval) {
        return makeTimeTableXYDataset(interval, ValueType.SUM);
    }

    public synchronized TimeTableXYDataset makeTimeTableXYDataset(TimeInterval interval, ValueType type) {
        // Every grid group becomes one series of the table, named by String.valueOf of its key.
        TimeTableXYDataset ttd = new TimeTableXYDataset();
        
        for (Object group : grid.getGroups()) {
            // Dates of the group are merged into periods by DataPoint.aggregate and the result
            // reduced to one Double per period by the type.
            HashMap<RegularTimePeriod, Double> map = aggregateToTimePeriod(grid.getGroupData(group), interval, type);
            for (RegularTimePeriod date : map.keySet()) {
                Double boxed = map.get(date);
                // A missing value is plotted as 0 rather than skipped.
                double amount = (boxed == null) ? 0 : boxed;
                ttd.add(date, amount, String.valueOf(group));
            }
        }
        
        return ttd;
    }
    
    /**
     * Older form that groups plain numbers by period through Sets.aggregateDouble; the top-group
     * builder below still relies on it, because its data is already numeric.
     */
    @Deprecated
    public static HashMap<RegularTimePeriod, Double> aggregateToTimePeriod(
            Map<Date, ? extends Number> map, final TimeInterval interval) {
        // The extractor is the grouping key: each date maps to the period of the interval that
        // contains it, so all dates of one period share one key.
        PatternExtractor<Date, RegularTimePeriod> pattern = new PatternExtractor<Date, RegularTimePeriod>() {
            @Override
            public RegularTimePeriod extractPattern(Date date) {
                return toTimePeriod(date, interval);
            }
        };
        return Sets.aggregateDouble(map, pattern);
    }
    
    public static HashMap<RegularTimePeriod, Double> aggregateToTimePeriod(
            Map<Date, DataPoint> map, final TimeInterval interval, ValueType type) {
        PatternExtractor<Date, RegularTimePeriod> pattern = new PatternExtractor<Date, RegularTimePeriod>() {
            @Override
            public RegularTimePeriod extractPattern(Date date) {
                return toTimePeriod(date, interval);
            }
        };
        // DataPoints are merged per period first and converted to a Double only afterwards, so the
        // type applies to the merged point rather than to each date.
        HashMap<RegularTimePeriod, DataPoint> data = DataPoint.aggregate(map, pattern);
        return DataPoint.convertToDoubleMap(data, type);
    }

    public synchronized TimeTableXYDataset makeTimeTableXYDataset(
            int maxGroups, String remainderKey) {
        return makeTimeTableXYDataset(maxGroups, ValueType.SUM, TimeInterval.DAY, remainderKey);
    }

    public synchronized TimeTableXYDataset makeTimeTableXYDataset(
            int maxGroups, ValueType type, String remainderKey) {
        return makeTimeTableXYDataset(maxGroups, type, TimeInterval.DAY, remainderKey);
    }

    public synchronized TimeTableXYDataset makeTimeTableXYDataset(
            int maxGroups, String remainderKey, TimeInterval interval) {
        return makeTimeTableXYDataset(maxGroups, ValueType.SUM, interval, remainderKey);
    }

    public synchronized TimeTableXYDataset makeTimeTableXYDataset(
            int maxGroups, ValueType type, TimeInterval interval, String remainderKey) {
        TimeTableXYDataset ttd = new TimeTableXYDataset();
        
        // Here the type is applied inside aggregateTopMaps, before period bucketing, unlike the
        // all-groups builder where it is applied after merging.
        HashMap<Object, Map<Date, BigDecimal>> topGroups = grid.aggregateTopMaps(maxGroups, type, remainderKey);
        for (Object group : topGroups.keySet()) {
            Map<Date, BigDecimal> rawData = topGroups.get(group);
            // BigDecimal is a Number, so the raw maps fit the deprecated numeric aggregator
            // directly.
            HashMap<RegularTimePeriod, Double> map = aggregateToTimePeriod(rawData, interval);
            for (RegularTimePeriod date : map.keySet()) {
                Double boxed = map.get(date);
                double amount = (boxed == null) ? 0 : boxed;
                ttd.add(date, amount, String.valueOf(group));
            }
        }
        
        return ttd;
    }
    
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Stacked Bar">
    public ChartPanel makeStackedChart(String title, String numberTitle) {
        // Not synchronized itself; the grid is read only inside the synchronized dataset builder
        // it calls.
        return makeStackedChart(
                makeTimeTableXYDataset(TimeInterval.DAY, ValueType.SUM), 
                title, numberTitle, TimeInterval.DAY);
    }

    public ChartPanel makeStackedChart(String title, String numberTitle, TimeInterval interval) {
        return makeStackedChart(
                makeTimeTableXYDataset(interval, ValueType.SUM), title, numberTitle, interval);
    }
    
    public ChartPanel makeStackedChart(String title, String numberTitle, ValueType type, TimeInterval interval) {
        return makeStackedChart(
                makeTimeTableXYDataset(interval, type), title, numberTitle, interval);
    }
    
    public static ChartPanel makeStackedChart(XYDataset data, String title, String numberTitle, TimeInterval interval) {
        // Stacked bars add the series values of a period on top of one another, and the
        // time-series tooltip generator shows the x value as a date.
        StackedXYBarRenderer renderer = new StackedXYBarRenderer(); 
        renderer.setBaseToolTipGenerator(StandardXYToolTipGenerator.getTimeSeriesInstance()); 
        NumberAxis numberAxis = new NumberAxis(numberTitle); 
        // The axis title is the interval's toString text; configurePeriodAxis then sets the label
        // rows for that interval.
        PeriodAxis timeAxis = new PeriodAxis(interval.toString()); 
        configurePeriodAxis(timeAxis, interval);
        // The period axis serves as the domain (x) axis and the number axis as the range (y) axis.
        XYPlot plot = new XYPlot(data, timeAxis, numberAxis, renderer);    
        JFreeChart chart = new JFreeChart(title, plot);      
        return new ChartPanel(chart);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Clustered Bar">
    public static ChartPanel makeClusteredChart(XYDataset data, String title, String numberTitle, TimeInterval interval) {
        // The 0.2 is the bar margin, and false keeps bars from being centred on the period's start
        // value.
        ClusteredXYBarRenderer renderer = new ClusteredXYBarRenderer(0.2, false);
        renderer.setBaseToolTipGenerator(StandardXYToolTipGenerator.getTimeSeriesInstance());
        NumberAxis numberAxis = new NumberAxis(numberTitle); 
        PeriodAxis timeAxis = new PeriodAxis(interval.toString()); 
        configurePeriodAxis(timeAxis, interval);
        XYPlot plot = new XYPlot(data, timeAxis, numberAxis, renderer);    
        JFreeChart chart = new JFreeChart(title, plot);      
        return new ChartPanel(chart);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Time Chart">
    public static void configurePeriodAxis(PeriodAxis axis, TimeInterval interval) {
        // Each case sets the label rows shown under the time axis: a first row for the plotted
        // period, and for most intervals a second bold blue row for the enclosing larger period
        // with no dividers drawn; a null interval throws NullPointerException at this switch.
        switch (interval) {
            case MILLISECOND:
                PeriodAxisLabelInfo[] info = new PeriodAxisLabelInfo[2];
                info[0] = new PeriodAxisLabelInfo(Millisecond.class, new SimpleDateFormat("S"));
                // The argument list of the second row is the same in each two-row case: 2-pixel
                // padding, bold 10-point SansSerif, blue text, drawDividers false, then divider
                // stroke and colour.
                info[1] = new PeriodAxisLabelInfo(Second.class, new SimpleDateFormat("M/d HH:mm:ss"), 
                        new RectangleInsets(2, 2, 2, 2), 
                        new Font("SansSerif", Font.BOLD, 10), Color.blue, false, new BasicStroke(0.0f), Color.lightGray);
                axis.setLabelInfo(info);
                break;
            case SECOND: 
                info = new PeriodAxisLabelInfo[2];
                info[0] = new PeriodAxisLabelInfo(Second.class, new SimpleDateFormat("s"));
                info[1] = new PeriodAxisLabelInfo(Minute.class, new SimpleDateFormat("M/d HH:mm"), 
                        new RectangleInsets(2, 2, 2, 2), 
                        new Font("SansSerif", Font.BOLD, 10), Color.blue, false, new BasicStroke(0.0f), Color.lightGray); 
                axis.setLabelInfo(info); 
                break;
            case MINUTE:
                info = new PeriodAxisLabelInfo[2];
                info[0] = new PeriodAxisLabelInfo(Minute.class, new SimpleDateFormat("mm"));
                info[1] = new PeriodAxisLabelInfo(Hour.class, new SimpleDateFormat("M/d HH'h'"), 
                        new RectangleInsets(2, 2, 2, 2), 
                        new Font("SansSerif", Font.BOLD, 10), Color.blue, false, new BasicStroke(0.0f), Color.lightGray); 
                axis.setLabelInfo(info);
                break; 
            case HOUR: 
                info = new PeriodAxisLabelInfo[2];
                info[0] = new PeriodAxisLabelInfo(Hour.class, new SimpleDateFormat("HH"));
                // The day row uses the default locale's short date style instead of a fixed
                // pattern.
                info[1] = new PeriodAxisLabelInfo(Day.class, DateFormat.getDateInstance(DateFormat.SHORT),
                        new RectangleInsets(2, 2, 2, 2), 
                        new Font("SansSerif", Font.BOLD, 10), Color.blue, false, new BasicStroke(0.0f), Color.lightGray); 
                axis.setLabelInfo(info);
                break; 
            case DAY: 
                info = new PeriodAxisLabelInfo[2];
                info[0] = new PeriodAxisLabelInfo(Day.class, new SimpleDateFormat("dd"));
                info[1] = new PeriodAxisLabelInfo(Month.class, new SimpleDateFormat("MMM yyyy"), 
                        new RectangleInsets(2, 2, 2, 2), 
                        new Font("SansSerif", Font.BOLD, 10), Color.blue, false, new BasicStroke(0.0f), Color.lightGray); 
                axis.setLabelInfo(info);
                break; 
            case WEEK:
                info = new PeriodAxisLabelInfo[2];
                info[0] = new PeriodAxisLabelInfo(Week.class, new SimpleDateFormat(
                        Version.isJRE7orBetter() ? "YY/ww":"yy:ww"));
                info[1] = new PeriodAxisLabelInfo(Month.class, new SimpleDateFormat("MMM yy"), 
                        new RectangleInsets(2, 2, 2, 2), 
                        new Font("SansSerif", Font.BOLD, 10), Color.blue, false, new BasicStroke(0.0f), Color.lightGray); 
                axis.setLabelInfo(info);
                break;
            case MONTH:
                info = new PeriodAxisLabelInfo[2];
                info[0] = new PeriodAxisLabelInfo(Month.class, new SimpleDateFormat("MMM"));
                info[1] = new PeriodAxisLabelInfo(Year.class, new SimpleDateFormat("yyyy"), 
                        new RectangleInsets(2, 2, 2, 2), 
                        new Font("SansSerif", Font.BOLD, 10), Color.blue, false, new BasicStroke(0.0f), Color.lightGray); 
                axis.setLabelInfo(info);
                break;
            case QUARTER: 
                // Quarters and years get a single label row, since there is no enclosing period
                // row to add.
                info = new PeriodAxisLabelInfo[1];
                info[0] = new PeriodAxisLabelInfo(Quarter.class, new QuarterFormat(false, true, false));
                axis.setLabelInfo(info);
                break; 
            case YEAR:
                info = new PeriodAxisLabelInfo[1];
                info[0] = new PeriodAxisLabelInfo(Year.class, new SimpleDateFormat("yyyy"));
                axis.setLabelInfo(info);
                break;
            default:
                // Reached only for an enum value that none of the cases above lists.
                throw new AssertionError();
        }
    }
    
    public static ChartPanel makeTimeChart(String title, String dateTitle, String numberTitle, TimeSeries... ts) {
        
        // The series are added in argument order; a call with no series yields an empty chart.
        TimeSeriesCollection tsc = new TimeSeriesCollection();
        for (TimeSeries t : ts) {
            tsc.addSeries(t);
        }
        
        // Legend, tooltips and URL generation are all enabled here.
        JFreeChart chart = ChartFactory.createTimeSeriesChart(title, dateTitle, numberTitle, tsc, true, true, true);
        XYPlot plot = (XYPlot) chart.getPlot();
        plot.setDomainCrosshairVisible(true);
        plot.setRangeCrosshairVisible(true);
        
        // modify the renderer
        XYItemRenderer renderer = plot.getRenderer();
        // The instanceof check keeps the shape settings from being applied to any other kind of
        // renderer the factory might return.
        if (renderer instanceof XYLineAndShapeRenderer) {
            XYLineAndShapeRenderer xr = (XYLineAndShapeRenderer) renderer;
            // Shapes are visible but unfilled, so each data point shows as a hollow marker on its
            // line.
            xr.setBaseShapesFilled(false);
            xr.setBaseShapesVisible(true);
        }
        
        return new ChartPanel(chart);
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Time Calculation">
    /**
     * Converts a date object to a time period of a TimeInterval.
     * 
     * @param date Date to convert.
     * @param interval Defines the returned type.
     * @return converted date according to the TimeInterval.
     */
    public static RegularTimePeriod toTimePeriod(Date date, TimeInterval interval) {
        // A null date yields a null period rather than an exception, so callers must be ready for
        // a null key.
        if (date == null) {
            return null;
        } else if (interval == null) {
            // Without an interval the exact millisecond instant is kept, so no two distinct dates
            // ever share a period.
            return new org.jfree.data.time.FixedMillisecond(date);
        } else switch (interval) {
            case MILLISECOND:
                return new org.jfree.data.time.Millisecond(date);
            case SECOND:
                return new org.jfree.data.time.Second(date);
            case MINUTE:
                return new org.jfree.data.time.Minute(date);
            case HOUR:
                return new org.jfree.data.time.Hour(date);
            case DAY:
                return new org.jfree.data.time.Day(date);
            case WEEK:
                return new org.jfree.data.time.Week(date);
            case MONTH:
                return new org.jfree.data.time.Month(date);
            case QUARTER:
                return new org.jfree.data.time.Quarter(date);
            case YEAR:
                return new org.jfree.data.time.Year(date);
            default:
                // Reached only for an enum value not listed above; the exception message is the
                // interval's name.
                throw new IllegalArgumentException(interval.toString());
        }
    }
    // </editor-fold>
}

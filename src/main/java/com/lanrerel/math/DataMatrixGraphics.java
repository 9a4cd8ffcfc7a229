/*
 * Turns per-axis totals of a DataMatrix into JFreeChart datasets and a pie chart panel. Both
 * dataset builders total the chosen axis, convert the totals to doubles for a value type, trim
 * them with Sets.topDoubleValues using a remainder key, and drop that key when its value is zero.
 * The overloads without a type use SUM, and makePieChart titles the chart with the axis name.
 */
package com.lanrerel.math;

import com.lanrerel.ThirdParty;
import com.lanrerel.math.DataPoint.ValueType;
import com.lanrerel.util.Sets;

import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

@ThirdParty("uses JFree chart library")
public class DataMatrixGraphics {

    private DataMatrix<?> matrix;

    public DataMatrixGraphics(DataMatrix<?> matrix) {
        setMatrix(matrix);
    }

    public DataMatrix<?> getMatrix() {
        return matrix;
    }

    /**
     * A null matrix is rejected here, so the dataset methods can dereference it without checks.
     */
    public synchronized void setMatrix(DataMatrix<?> matrix) {
        if (matrix == null) {
            throw new NullPointerException();
        }

        this.matrix = matrix;
    }

    public synchronized DefaultCategoryDataset makeCategoryDataset(
            String axisName, int axis, int maxEntries, String remainingValueKey) {
        return makeCategoryDataset(axisName, axis, maxEntries,
                DataPoint.ValueType.SUM, remainingValueKey);
    }

    public synchronized DefaultCategoryDataset makeCategoryDataset(
            String axisName, int axis, int maxEntries, ValueType type,
            String remainingValueKey) {
        Map<Object, Double> map = DataPoint.convertToDoubleMap(matrix
                .getAxisTotals(axis), type);

        map = Sets.topDoubleValues(map, maxEntries, remainingValueKey);

        // A remainder bucket whose value is zero is removed so no empty category appears; the null
        // check comes first because the comparison unboxes the Double.
        if (remainingValueKey != null
                && map.containsKey(remainingValueKey)) {
            Double value = map.get(remainingValueKey);

            if (value != null && value == 0) {
                map.remove(remainingValueKey);
            }
        }

        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        // Each axis value becomes a row key by its string form, all under one column key, the axis
        // name.
        for (Object key : map.keySet()) {
            dataset
                    .addValue(map.get(key), String.valueOf(key), axisName);
        }

        return dataset;
    }

    public synchronized DefaultPieDataset makePieDataset(int axis,
            int maxEntries, String remainingValueKey) {
        return makePieDataset(axis, maxEntries, ValueType.SUM,
                remainingValueKey);
    }

    public synchronized DefaultPieDataset makePieDataset(int axis,
            int maxEntries, ValueType type, String remainingValueKey) {
        Map<Object, Double> map =
                DataPoint.convertToDoubleMap(matrix.getAxisTotals(axis), type);

        map = Sets.topDoubleValues(map, maxEntries, remainingValueKey);

        if (remainingValueKey != null
                && map.containsKey(remainingValueKey)) {
            Double value = map.get(remainingValueKey);

            if (value != null && value == 0) {
                map.remove(remainingValueKey);
            }
        }

        DefaultPieDataset pieSet = new DefaultPieDataset();

        // Keys are turned into strings, so distinct axis values with equal string forms share one
        // slice and the later value replaces the earlier one.
        for (Object key : map.keySet()) {
            pieSet.setValue(String.valueOf(key), map.get(key));
        }

        return pieSet;
    }

    public ChartPanel makePieChart(int axis, int maxEntries,
            String remainingValueKey) {
        return makePieChart(axis, ValueType.SUM, maxEntries, remainingValueKey);
    }

    public ChartPanel makePieChart(int axis, ValueType type, int maxEntries,
            String remainingValueKey) {
        // Legend off, tooltips on and URLs off, per the three createPieChart flags.
        JFreeChart chart =
                ChartFactory.createPieChart(matrix.getParser()
                        .getAxisName(axis),
                        makePieDataset(axis, maxEntries, type,
                                remainingValueKey), false, true, false);

        return new ChartPanel(chart);
    }

}

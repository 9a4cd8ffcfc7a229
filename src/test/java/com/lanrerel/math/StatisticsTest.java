/*
 * Checks the statistics types on small hand-summed data. A DefaultDataParser names a value
 * extractor and axes for raw rows; DataMatrix groups rows into DataPoints per axis combination and
 * keeps totals per axis; TimeDataGrid groups by date and key; ObjectAnalyzer filters objects
 * before loading them. Charts are checked only by rendering them and counting colors, and the
 * Swing view by reading its table cells.
 */
package com.lanrerel.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrerel.calendar.TimeInterval;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.jfree.chart.ChartPanel;
import org.jfree.data.time.TimeSeries;
import org.junit.Test;

/**
 * A data cube and a time grid with their sums and charts.
 */
public class StatisticsTest {

	/**
	 * Renders at 400 by 300 and counts distinct RGB values on every fourth pixel in each
	 * direction; more than a few colors means more than a background was drawn.
	 */
	static int colors(ChartPanel panel) throws Exception {
		BufferedImage image = panel.getChart().createBufferedImage(400, 300);
		HashSet<Integer> colors = new HashSet<Integer>();
		for (int x = 0; x < image.getWidth(); x += 4)
			for (int y = 0; y < image.getHeight(); y += 4)
				colors.add(image.getRGB(x, y));
		return colors.size();
	}

	@Test
	public void cubeGridAndCharts() throws Exception {
		// Each row is product, region, amount; the amount is the summed value and the two strings
		// are the axes.
		DefaultDataParser<Object[]> parser = new DefaultDataParser<Object[]>(r -> (Number) r[2]);
		parser.addAxis("product", r -> (String) r[0], String.class);
		parser.addAxis("region", r -> (String) r[1], String.class);
		DataMatrix<Object[]> cube = new DataMatrix<Object[]>(parser);
		cube.addData(new Object[] {"tea", "north", 10}, new Object[] {"tea", "south", 5}, new Object[] {"coffee", "north", 20},
				new Object[] {"tea", "north", 4});
		// 10 + 5 + 20 + 4 = 39.
		assertEquals(39, cube.getTotal().getSum().intValue());
		// The two tea/north rows fall into one point: 10 + 4 = 14, count 2.
		assertEquals(14, cube.getDataPoint("tea", "north").getSum().intValue());
		assertEquals(2, cube.getDataPoint("tea", "north").getCount());
		// Tea over all regions: 10 + 5 + 4 = 19; north over all products: 10 + 20 + 4 = 34.
		assertEquals(19, cube.getAxisTotals("product").get("tea").getSum().intValue());
		assertEquals(34, cube.getAxisTotals("region").get("north").getSum().intValue());

		// The constructor value counts as the first entry: the mean of 2, 4, 6 is 4 and the
		// minimum 2.
		DataPoint dp = new DataPoint(2).add(4).add(6);
		assertEquals(4.0, dp.getAverage(), 1e-9);
		assertEquals(2, dp.getMin().intValue());
		// an empty point takes the bounds of what is added; the sample deviation divides by n-1
		assertEquals(6, new DataPoint().add(6).getMin().intValue());
		// The total's minimum is the smallest single row, 4, not a sum.
		assertEquals(4, cube.getTotal().getMin().intValue());
		// Deviations from 4 are -2, 0, 2; squares sum to 8, 8 / (3 - 1) = 4, root 2.
		assertEquals(2.0, dp.getSampleStandardDeviation(), 1e-9);
		CounterMap<String> counter = new CounterMap<String>();
		counter.add("a");
		counter.add("a");
		counter.add("b");
		assertEquals(2, counter.getCountFor("a"));
		assertEquals(3, counter.getTotal());

		TimeDataGrid<Object> grid = new TimeDataGrid<Object>();
		// The two dates are 86400000 ms, one day, apart.
		Date day1 = new Date(1700000000000L), day2 = new Date(1700086400000L);
		grid.addPoint(day1, "tea", 10);
		grid.addPoint(day2, "tea", 5);
		grid.addPoint(day1, "coffee", 7);
		// Per key over both days: 10 + 5; per day over both keys: 10 + 7.
		assertEquals(15, grid.getSum("tea").getSum().intValue());
		assertEquals(17, grid.getSum(day1).getSum().intValue());

		// Only that each chart renders with several colors is checked, not what it shows.
		assertTrue(colors(new DataMatrixGraphics(cube).makePieChart(0, 5, "rest")) > 3);
		assertTrue(colors(new TimeDataGraphics(grid).makeStackedChart("sales", "amount")) > 3);
	}

	@Test
	public void gridWithNumberGroupsAndSeveralDatesADay() throws Exception {
		TimeDataGrid<Object> grid = new TimeDataGrid<Object>();
		Date day = new Date(1700000000000L);
		// The group key may be a number, here 7; the empty additional grid must leave the total of
		// 3 seen through a DataMatrix unchanged.
		grid.addPoint(day, 7, 3);
		grid.getAdditionalGrids().add(new TimeDataGrid<Object>());
		assertEquals(3, new DataMatrix<Object>(grid).getTotal().getSum().intValue());
		TableModel model = grid.asTableModel("date", DataPoint.ValueType.SUM);
		// Column 1 of the only row holds the sum, 3.0, as a Double.
		assertEquals(3.0, model.getValueAt(0, 1));

		Map<Date, Integer> sales = new HashMap<Date, Integer>();
		sales.put(day, 2);
		sales.put(new Date(day.getTime() + 60000), 5);
		// The two sales a minute apart land in one DAY period and are added: 2 + 5 = 7.
		TimeSeries series = TimeDataGraphics.makeTimeSeries("sales", sales, TimeInterval.DAY);
		assertEquals(1, series.getItemCount());
		assertEquals(7.0, series.getValue(0).doubleValue(), 0);
	}

	@Test
	public void analysesObjectsIntoAView() throws Exception {
		List<Object[]> sales = Arrays.asList(new Object[] {"tea", "north", 10}, new Object[] {"tea", "south", 5},
				new Object[] {"cake", "north", 100}, new Object[] {"coffee", "north", 4});
		// The filter keeps rows whose amount is below 50, dropping the cake row of 100.
		ObjectAnalyzer<Object[]> analyzer = new ObjectAnalyzer<Object[]>(sales, r -> (Integer) r[2] < 50);
		DefaultDataParser<Object[]> parser = new DefaultDataParser<Object[]>(r -> (Number) r[2]);
		parser.addAxis("product", r -> (String) r[0], String.class);
		parser.addAxis("region", r -> (String) r[1], String.class);
		DataMatrix<Object[]> cube = analyzer.createLoadedMatrix(parser, null);
		// 10 + 5 + 4 = 19 without cake, whose cell then does not exist.
		assertEquals(19, cube.getTotal().getSum().intValue());
		assertNull(cube.getDataPoint("cake", "north"));
		analyzer.setGrouping(r -> r[1]);
		analyzer.setNumberExtractor(r -> (Integer) r[2]);
		// Grouped by region with the same filter: north is 10 + 4 = 14.
		assertEquals(14, analyzer.createLoadedTimeDataGrid().getSum("north").getSum().intValue());

		// columns are the sorted products, rows the regions
		JDataMatrixView view = new JDataMatrixView(cube, DataPoint.ValueType.SUM);
		// The table sits in a scroll pane at child index 1 of the view.
		JTable table = (JTable) ((JScrollPane) view.getComponent(1)).getViewport().getView();
		assertEquals("region / product", table.getColumnName(0));
		// Column 0 holds the row labels; the remaining products, sorted, are coffee then tea, so
		// tea is column 2.
		assertEquals("tea", table.getColumnName(2));
		assertEquals("south", table.getValueAt(1, 0));
		// South has no coffee row, shown as n/a.
		assertEquals("n/a", table.getValueAt(1, 1).toString());
		assertEquals("10", table.getValueAt(0, 2).toString());
		assertEquals("total sum: 19", view.getStatusLabel().getText());
		JLabel percent = (JLabel) JDataMatrixView.getPercentRenderer(view).getTableCellRendererComponent(table, table.getValueAt(0, 2), false, false, 0, 2);
		// 10 of the total 19 is 52.63 percent to two decimals, with the raw value in brackets.
		assertEquals("52.63% (10)", percent.getText());
	}
}

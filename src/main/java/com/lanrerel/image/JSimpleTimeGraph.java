/*
 * Wraps a JFreeChart time-series chart in a Swing component that shows one series drawn as a
 * filled area. Callers push values stamped with the current millisecond, and can limit the series
 * by item age or count, or clear it.
 */
package com.lanrerel.image;

import com.lanrerel.ThirdParty;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYAreaRenderer2;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
* JSimpleTimeGraph is a simple time series graph implementation using a JFree 
* framework.
*/
@ThirdParty("JFree library")
public class JSimpleTimeGraph
extends JComponent
{
	private static final long serialVersionUID = 1L;

	private TimeSeries series = new TimeSeries("");
	private TimeSeriesCollection dataset = new TimeSeriesCollection();
	/**
	 * The arguments give empty title and axis labels, no legend, and tooltips and URLs turned on.
	 */
	private JFreeChart chart = ChartFactory.createTimeSeriesChart(
		"", "", "", dataset, false, true, true);

	public JSimpleTimeGraph()
	{
		this(450, 120);
	}
	public JSimpleTimeGraph(int width, int height)
	{
		XYPlot plot = (XYPlot)chart.getPlot();
		plot.setRenderer(new XYAreaRenderer2());
		
		setLayout(new BorderLayout());
		ChartPanel panel = new ChartPanel(chart);
		panel.setPreferredSize(new Dimension(width, height));
		add(panel);

		dataset.addSeries(series);
	}
	/**
	 * Adds the value at the current millisecond, unless a value already
	 * exists for it.
	 */
	public void add(Number value)
	{
		Millisecond m = new Millisecond();
		// Adding a second item for the same period is rejected by TimeSeries, so a repeated call
		// within one millisecond keeps the first value and drops the later one.
		if (series.getDataItem(m) != null) 
			return;
		series.add(m, value);
	}
	public void setMaximumItemAge(long periods)
	{
		// Because every item is a Millisecond, the age limit is counted in milliseconds.
		series.setMaximumItemAge(periods);
	}
	public void setMaximumItemCount(int maximum)
	{
		series.setMaximumItemCount(maximum);
	}
	public void clear()
	{
		series.clear();
	}
}

package com.lanrerel.image;

import com.lanrerel.ThirdParty;

import java.awt.Paint;
import java.util.Hashtable;

import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.CategoryDataset;

/**
 * A bar renderer that uses a color path to render the
 * bars instead of a single color.
 *
 */
@ThirdParty("JFree.org charts")
public class ColorPathBarRenderer extends BarRenderer  {
	
	private static final long serialVersionUID = 4691245720652172775L;
	private final Hashtable<Integer, ColorPath> map = new Hashtable<Integer, ColorPath>();
	
	public ColorPathBarRenderer() {
		super();
	}
	
	public ColorPathBarRenderer(ColorPath path) {
		super();
		if (path == null) {
			throw new NullPointerException();
		} else {
			map.put(0, path);
		}
	}

	public synchronized ColorPath getSeriesColorPathPath(int series) {
		return map.get(series);
	}
	
	public synchronized ColorPath setSeriesColorPath(int series, ColorPath path) {
		return map.put(series, path);
	}
	
	/**
	 * Returns the color of the color path registered for the given row,
	 * derived from the item's value; if no color path is registered
	 * for the row, the default paint is returned.
	 */
	@Override
	public Paint getItemPaint(final int row, final int column) {
		synchronized (map) {
			Paint p = super.getItemPaint(row, column);
			CategoryPlot plot = getPlot();
			ColorPath path = map.get(row);
			if (path == null)
				return p;
			
			if (plot instanceof CategoryPlot) {
				CategoryPlot cplot = plot;
				CategoryDataset dataset = cplot.getDataset();
				double d = dataset.getValue(row, column).doubleValue();
				p = path.getColor(d);
			}
			return p;
		}
	}

}

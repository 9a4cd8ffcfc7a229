package com.lanrerel.util.gui;

import com.lanrerel.math.Function2D;
import com.lanrerel.math.MyMath;
import com.lanrerel.util.Misc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JPanel;

/**
 * A component capable of displaying a 2-dimensional function curve. The scales
 * for the x & y axis can be changed through the public fields {@code scaleX}
 * and {@code scaleY}. As default, 100 pixel represent one unit.
 */
public class Plot2DFunction extends JPanel
{
  /**
   * Pixel coordinates have their origin at nullPoint. Screen y grows downward, so function values
   * are negated when plotted.
   */
  private static final long serialVersionUID = 4756057957639396589L;
  public Function2D function;
  public String text;
  public int scaleX = 100;
  public int scaleY = 100;
  protected Dimension dimension = new Dimension (600, 400);
  public Point nullPoint = new Point (300, 200);
  public Color crossColor = Color.darkGray;
  public Color functionColor = Color.blue;
  public Color textColor = Color.black;

  public Plot2DFunction (Function2D function, String text)
  {
    this.function = function;
    this.text = text;
    setDimension (dimension);
  }

  @Override
  public void paintComponent (Graphics g)
  {
    super.paintComponent (g);
    // draw crosses
    g.setColor (crossColor);
    g.drawLine (0, (int)nullPoint.getY(), (int)dimension.getWidth(),
                (int)nullPoint.getY());
    g.drawLine ( (int)nullPoint.getX(), 0, (int)nullPoint.getX(),
                (int)dimension.getHeight());
    // draw function
    g.setColor (functionColor);
    // Starts at the left edge in function units and advances one pixel per step until the right
    // edge. With the defaults, x runs from -300 / 100 = -3.0 to (600 - 300) / 100 = 3.0 in steps
    // of 0.01. The do-while draws at least one segment.
    double x = -nullPoint.getX() / scaleX;
    Point from = calculatePoint (x);
    do
    {
      x += 1 / (double)scaleX;
      Point to = calculatePoint (x);
      g.drawLine ( (int)from.getX(), (int)from.getY(), (int)to.getX(),
                  (int)to.getY());
      from = to;
    }
    while (x < (dimension.getWidth() - nullPoint.getX()) / scaleX);
    // draw text
    g.setColor (textColor);
    if (text != null)
      g.drawString (text, 5, 20);
  }

  /**
   * Calculates the (x,y) tupel for the given x value
   *
   * @param x double
   * @return Point
   */
  protected Point calculatePoint (double x)
  {
    double y = function.f (x);
    Point p = new Point (this.nullPoint);
    // Each coordinate is truncated to int after scaling. A huge value such as Double.MAX_VALUE
    // saturates at Integer.MAX_VALUE, so 1/x at 0 draws a line to far off-screen.
    p.translate ( (int) (x * scaleX), -(int) (y * scaleY));
    return p;
  }

  /**
   * Sets the range that is shown on x axis.
   *
   * @param range double
   */
  public void setRangeX (double range)
  {
    // Truncated to int: range 6 on 600 pixels gives 100, range 7 gives 85. nullPoint is not moved,
    // and a later setDimension does not rescale.
    scaleX = (int) (dimension.getWidth() / range);
  }

  /**
   * Sets the range that is shown on y axis.
   *
   * @param range double
   */
  public void setRangeY (double range)
  {
    scaleY = (int) (dimension.getHeight() / range);
  }

  /**
   * Drawing bounds follow this dimension, not the size the layout gives the panel.
   */
  public void setDimension (Dimension dimension)
  {
    this.dimension = dimension;
    setSize (dimension);
    setPreferredSize (getSize());
  }

  public static void main (String args [])
  {
    Function2D[] f = new Function2D [5];
    String[] s = new String [5];
    f[0] = new Function2D()
    {
      @Override
      public double f (double x)
      {
        return Math.exp (x) - 1;
      }
    };
    s[0] = "f(x) = (e ^ x) -1";

    f[1] = new Function2D()
    {
      @Override
      public double f (double x)
      {
        return MyMath.sigmoid (x, 1.0);
      }
    };
    s[1] = "f(x) = sigmoid(x, 1)";

    f[2] = new Function2D()
    {
      @Override
      public double f (double x)
      {
        return MyMath.sigmoid (x, 0.2);
      }
    };
    s[2] = "f(x) = sigmoid(x, 0.2)";

    f[3] = new Function2D()
    {
      @Override
      public double f (double x)
      {
        return x * x - 1.5;
      }
    };
    s[3] = "f(x) = x*x - 1.5";

    f[4] = new Function2D()
    {
      @Override
      public double f (double x)
      {
        return x == 0 ? Double.MAX_VALUE : 1 / x;
      }
    };
    s[4] = "f(x) = 1/x";

    Plot2DFunction plot = new Plot2DFunction (f[0], s[0]);
    // use main frame as display area
    JMainFrame frame = new JMainFrame (plot, true, true);
    frame.setStatusText (" plot updated every 2 seconds - rotating 5 plots");
    frame.setVisible (true);
    // rotate plots every 2 seconds

    int n = 0;
    // Swaps the plotted function every 2 seconds, cycling through the five entries with n % 5,
    // until the frame is hidden.
    while (frame.isVisible())
    {
      Misc.pause (2000);
      plot.function = f [n % 5];
      plot.text = s [n % 5];
      plot.repaint();
      n++;
    }
  }
}

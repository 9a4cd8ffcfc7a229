/*
 * Builds a formatter factory that shows a fraction as a percentage with a percent sign but edits
 * it as a plain number scaled by 100. For example, 0.125 with one fraction digit displays as
 * "12.5%" and edits as "12.5", and typing "12.5" stores 0.125 again.
 */
package com.lanrerel.util.gui;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * The PercentFormatFactory is a {@link DefaultFormatterFactory} that lets the
 * user edit numeric values without the percent symbol, but the system displays
 * numbers in percent format.
 */
public class PercentFormatFactory extends DefaultFormatterFactory
{
  private static final long serialVersionUID = -534639802678932572L;

  public PercentFormatFactory ()
  {
    // Uses the default locale and allows at most one fraction digit.
    this (null, 1);
  }

  public PercentFormatFactory (int maximumFractionDigits)
  {
    this (null, maximumFractionDigits);
  }

  public PercentFormatFactory (Locale l, int maximumFractionDigits)
  {
    l = l == null ? Locale.getDefault() : l;
    this.setEditFormatter (getPercentFormatter (l));
    DecimalFormatSymbols symbols = new DecimalFormatSymbols (l);
    // Builds the display pattern, for example "0.##%" for two digits or "0%" for zero or a
    // negative count. The percent suffix makes DecimalFormat itself multiply by 100.
    StringBuilder sb = new StringBuilder ("0");
    if (maximumFractionDigits > 0)
    {
      sb.append (".");
    }
    for (int i = 1; i <= maximumFractionDigits; i++)
    {
      sb.append ("#");
    }
    sb.append ("%");
    NumberFormat displayFormat = new DecimalFormat (sb.toString(), symbols);
    displayFormat.setMaximumFractionDigits (maximumFractionDigits);
    this.setDisplayFormatter (new NumberFormatter (displayFormat));
  }

  public static NumberFormatter getPercentFormatter ()
  {
    return getPercentFormatter (Locale.getDefault());
  }

  /**
   * Formats with the locale's general number instance, scaling by 100 on output and dividing by
   * 100 on input. A null value passes through unscaled in both directions.
   */
  public static NumberFormatter getPercentFormatter (Locale l)
  {
    return new NumberFormatter (NumberFormat.getNumberInstance (l))
    {
      private static final long serialVersionUID = 0L;

      @Override
      public String valueToString (Object value) throws ParseException
      {
        // A value that is not a Number fails this cast with a ClassCastException.
        Number n = (Number)value;
        if (n != null)
        {
          n = new Double (n.doubleValue() * 100);
        }
        return super.valueToString (n);
      }

      @Override
      public Object stringToValue (String s) throws ParseException
      {
        Number n = (Number)super.stringToValue (s);
        if (n != null)
        {
          n = new Double (n.doubleValue() / 100);
        }
        return n;
      }
    };
  }

}

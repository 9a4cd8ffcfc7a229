/*
 * Wraps the locale's plain number format, multiplying by 100 when formatting and dividing by 100
 * when parsing, without adding a percent sign. For example, 0.25 formats as "25" and "12.5" parses
 * to 0.125.
 */
package com.lanrerel.util.gui;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

public class PercentFormat extends NumberFormat
{
  private static final long serialVersionUID = -8287225558956948022L;
  private final NumberFormat nf;

  public PercentFormat ()
  {
    this (Locale.getDefault());
  }

  public PercentFormat (Locale l)
  {
    nf = getInstance (l);
  }

  @Override
  public StringBuffer format (double number,
                              StringBuffer toAppendTo,
                              FieldPosition pos)
  {
    return nf.format (number * 100, toAppendTo, pos);
  }

  @Override
  public StringBuffer format (long number,
                              StringBuffer toAppendTo,
                              FieldPosition pos)
  {
    // The multiplication is done in long arithmetic, so values beyond Long.MAX_VALUE / 100 wrap
    // around.
    return nf.format (number * 100, toAppendTo, pos);
  }

  @Override
  public Number parse (String source, ParsePosition parsePosition)
  {
    Number n = nf.parse (source, parsePosition);
    if (n == null)
    {
      return null;
    }
    // A successful parse always returns a Double, even for integral input. Null means nothing was
    // parsed.
    return new Double (n.doubleValue() / 100);
  }

}

package com.lanrerel.util.table;

import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.SwingConstants;

/**
 * This cell renderer renders currency values with the currency symbol of the
 * current locale
 *
 */
public class CurrencyCellRenderer extends FormattedCellRenderer {

  private static final long serialVersionUID = -1887825525480592680L;

  public CurrencyCellRenderer() {
    this(false);
  }

  public CurrencyCellRenderer(boolean useToolTipText) {
    // Uses the default locale's currency format, fixed at construction, with right alignment.
    super(NumberFormat.getCurrencyInstance(),
          useToolTipText,
          SwingConstants.RIGHT);
  }

  public CurrencyCellRenderer(Locale l) {
    // Same as above, but with the currency format of the given locale.
    super(NumberFormat.getCurrencyInstance(l),
          true,
          SwingConstants.RIGHT);
  }
}

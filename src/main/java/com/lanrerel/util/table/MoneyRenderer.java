/*
 * Renders cell values right-aligned with a currency NumberFormat for the given or default locale.
 * A Money value first switches the formatter to its own currency, and only its amount is
 * formatted; other values are passed on unchanged.
 */
package com.lanrerel.util.table;

import com.lanrerel.math.Money;

import java.text.NumberFormat;
import java.util.Locale;

public class MoneyRenderer extends FormattedCellRenderer {
	private static final long serialVersionUID = 8908267953875636270L;

	public MoneyRenderer() {
		this(Locale.getDefault());
	}

	public MoneyRenderer(Locale l) {
		this(l, false);
	}

	public MoneyRenderer(boolean useToolTipText) {
		this(Locale.getDefault(), useToolTipText);
	}
	
    public MoneyRenderer(Locale l, boolean useToolTipText) {
        super(NumberFormat.getCurrencyInstance(l), useToolTipText, RIGHT);
    }

    protected synchronized void setValue(Object value) {
    	// Null goes straight to the superclass, so no formatter change happens.
    	if(value == null) {
			super.setValue(null);
			return;
		}
		if (value instanceof Money) {
			((NumberFormat) getFormatter()).setCurrency(((Money) value).getCurrency());
			value = ((Money) value).getValue();
		}
		super.setValue(value);
	}
}

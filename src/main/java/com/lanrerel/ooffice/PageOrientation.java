/*
 * Maps each page orientation constant to its matching UNO PaperOrientation value, returned by
 * package-private toOffice.
 */
package com.lanrerel.ooffice;

import com.sun.star.view.PaperOrientation;

public enum PageOrientation {

	PORTRAIT(PaperOrientation.PORTRAIT), LANDSCAPE(PaperOrientation.LANDSCAPE);

	private PaperOrientation po;

	PageOrientation(PaperOrientation po) {
		this.po = po;
	}

	PaperOrientation toOffice() {
		return po;
	}
}

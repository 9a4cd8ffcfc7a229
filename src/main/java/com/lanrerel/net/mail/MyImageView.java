/*
 * An HTML image view that also keeps the JEmailViewer displaying it.
 */
package com.lanrerel.net.mail;

import javax.swing.text.Element;
import javax.swing.text.html.ImageView;

class MyImageView extends ImageView {
	final JEmailViewer viewer;

	public MyImageView(JEmailViewer viewer, Element element) {
		super(element);
		this.viewer = viewer;
	}
}

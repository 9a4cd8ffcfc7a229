package com.lanrerel.util.gui;

import com.lanrerel.Todo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Adjusts the preferred size of a desktop to the outer boundary of its internal
 * frames, so that an enclosing scroll pane can show scroll bars as needed.
 * Precondition: make sure the size of the desktop is set correctly for when no
 * internal frames exist on the desktop, as it is used as the minimum size.
 */

@Todo
public class DesktopAdapter extends InternalFrameAdapter implements ComponentListener {
	JDesktopPane desktop;
	int minWidth; // minimum desktop width; by default the JDesktopPane size at
	// DesktopAdapter creation time
	int minHeight; // minimum desktop height; by default the JDesktopPane size at
	// DesktopAdapter creation time

	public DesktopAdapter(JDesktopPane desktop) {
		this(desktop, desktop.getPreferredSize().width, desktop.getPreferredSize().height);
	}

	public DesktopAdapter(JDesktopPane desktop, int minWidth, int minHeight) {
		if (desktop == null) {
			throw new NullPointerException();
		}

		this.desktop = desktop;
		this.minWidth = minWidth;
		this.minHeight = minHeight;
	}

	/**
	 * Preferred size becomes the furthest right and bottom edge of any child. For example, a frame
	 * at (50,30) sized 200x100 gives 250x130. The minimum applies only to an empty desktop;
	 * otherwise the size can fall below it.
	 */
	protected void resizeDesktop() {
		Dimension d = new Dimension();

		Rectangle bounds = new Rectangle();
		Component[] cs = desktop.getComponents();

		// 1. for each internal frame component find the outer boundary
		if (cs.length >= 1) {
			for (Component c : cs) {
				// 1.1 if a frame is maximized set temp size to something small
				if (c instanceof JInternalFrame && ((JInternalFrame) c).isMaximum()) {
					d.width = 100;
					d.height = 100;
					// A maximized frame fills the view, so scrolling is not needed; the frames
					// after it are not measured.
					break;
				}

				// 1.2 find the x and y position of the frames right bottom
				// corner
				c.getBounds(bounds);
				if (d.width < bounds.width + bounds.x) {
					d.width = bounds.width + bounds.x;
				}
				if (d.height < bounds.height + bounds.y) {
					d.height = bounds.height + bounds.y;
				}
			}
		} else {
			// 2. if no internal frame in desktop revert to minimum size size
			d.width = minWidth;
			d.height = minHeight;
		}

		// 3. set preferred size and show new size nicely in scroll pane
		desktop.setPreferredSize(d);
		desktop.revalidate();
	}

	// event triggers to resize the desktop to the appropriate size
	public void componentMoved(ComponentEvent e) {
		resizeDesktop();
	}

	public void componentResized(ComponentEvent e) {
		resizeDesktop();
	}

	public void componentShown(ComponentEvent e) {
		resizeDesktop();
	}

	public void componentHidden(ComponentEvent e) {
		resizeDesktop();
	}

	public void internalFrameClosed(InternalFrameEvent e) {
		resizeDesktop();
	}
}

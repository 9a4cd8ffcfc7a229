/*
 * Swing menu listing a feed channel's items, with the channel title as label, its description as
 * tooltip and optionally its image as icon. The constructors and setChannel call refresh, which
 * clears the menu and adds one entry per item. Choosing an entry passes the click event and its
 * item to the current ItemHandler.
 */
package com.lanrerel.net.web;

import com.lanrerel.util.FormatException;
import com.lanrerel.util.Refreshable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class RSSMenu extends JMenu implements Refreshable {

	private static final long serialVersionUID = 0L;
	RSSChannel channel;
	ItemHandler handler;
	boolean useIcon;

	public RSSMenu(RSSChannel channel, ItemHandler handler) throws IOException,
			FormatException {
		this(channel, handler, false);
	}

	public RSSMenu(RSSChannel channel, ItemHandler handler, boolean useIcon)
			throws IOException, FormatException {
		this.useIcon = useIcon;
		this.handler = handler;

		setChannel(channel);
	}

	@Override
	public void refreshContent() throws IOException {
		// Refreshable allows only IOException, so feed format errors are wrapped in one.
		try {
			refresh();
		} catch (FormatException ex) {
			throw new IOException(ex);
		}
	}

	synchronized public void refresh() throws IOException, FormatException {
		setText(channel.getTitle());

		if (useIcon) {
			setIcon(channel.getImageIcon());
		}

		setToolTipText(channel.getDescription());

		// Removes the entries of the previous refresh so items are not listed twice.
		removeAll();

		for (final RSSItem item : channel.getItems()) {
			JMenuItem mi = new JMenuItem(item.getTitle());
			add(mi);
			mi.setToolTipText(item.getDescription());

			final RSSItem currentItem = item;
			mi.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ev) {
					// The handler is read at click time, so setItemHandler also affects existing
					// entries; with no handler a click does nothing.
					if (handler != null) {
						handler.handleItem(ev, currentItem);
					}
				}
			});
		}
	}

	public ItemHandler getHandler() {
		return handler;
	}

	public void setItemHandler(ItemHandler handler) {
		this.handler = handler;
	}

	public RSSChannel getChannel() {
		return channel;
	}

	public void setChannel(RSSChannel channel) throws FormatException,
			IOException {
		this.channel = channel;
		// Rebuilds at once, so errors from reading the channel reach the caller, including both
		// constructors.
		refresh();
	}

	public interface ItemHandler {
		void handleItem(ActionEvent ev, RSSItem item);
	}
}

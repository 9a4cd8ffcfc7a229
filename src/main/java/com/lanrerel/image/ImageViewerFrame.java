package com.lanrerel.image;

import java.awt.Image;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

/**
 * A frame that shows an image in a JImagePanel; closing it disposes it.
 */
public class ImageViewerFrame extends JFrame
{
	private static final long serialVersionUID = 5012870233652458201L;

	public ImageViewerFrame(Image image, String title)
	{
		super(title);
		getContentPane().add(new JScrollPane(new JImagePanel(image)));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
	}
}

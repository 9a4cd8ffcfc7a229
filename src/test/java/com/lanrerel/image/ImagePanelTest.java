/*
 * Drives one JImagePanel through a full scenario inside a visible frame: a blank 200 by 100 PNG is
 * written to a temporary folder, loaded, cropped, rotated, saved with SaveImageAction and shown in
 * an ImageViewerFrame. Each step checks sizes that follow from the step before it. Panel changes
 * run on the event thread through invokeAndWait, while the save action is queued with invokeLater
 * so the test thread stays free to call Swing.answer and Swing.chooseFile.
 */
package com.lanrerel.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.lanrerel.util.gui.Swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An image panel loads, crops, rotates and saves an image and shows it in a viewer frame.
 */
public class ImagePanelTest
{
	/**
	 * Gives each run its own folder, deleted afterwards, for the source and the saved PNG.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadCropRotateSaveAndView() throws Exception
	{
		// Frames cannot be shown without a display, so the test is skipped there rather than
		// failed.
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		BufferedImage picture = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		File file = tmp.newFile("picture.png");
		ImageIO.write(picture, "png", file);

		final JImagePanel panel = new JImagePanel(200, 100);
		final JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			frame.add(panel);
			frame.pack();
			frame.setVisible(true);
		});
		// Loaded from the test thread; the width check shows the 200-pixel PNG was read in.
		panel.setImageFile(file);
		assertEquals(200, panel.getImage().getWidth(null));

		// Corners (50,20) and (150,70) span 150 - 50 = 100 by 70 - 20 = 50 pixels.
		SwingUtilities.invokeAndWait(() -> panel.crop(new Point(50, 20), new Point(150, 70)));
		assertEquals(100, panel.getImage().getWidth(null));
		assertEquals(50, panel.getImage().getHeight(null));
		// A quarter turn swaps the sides, so the 100 by 50 crop becomes 50 by 100.
		SwingUtilities.invokeAndWait(() -> panel.rotate(90));
		assertEquals(50, panel.getImage().getWidth(null));
		assertEquals(100, panel.getImage().getHeight(null));

		File saved = new File(tmp.getRoot(), "saved.png");
		final SaveImageAction save = new SaveImageAction(panel, new ImageIcon(panel.getImage()));
		// Queued with invokeLater so the test thread goes on at once to Swing.answer and
		// Swing.chooseFile while the action runs on the event thread.
		SwingUtilities.invokeLater(() -> save.actionPerformed(new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, "save")));
		Swing.answer("png");
		Swing.chooseFile(saved);
		// Polls at most 50 times 100 ms, about five seconds; if the file never appears,
		// ImageIO.read below throws and the test fails.
		for (int i = 0; i < 50 && !saved.exists(); i++) Thread.sleep(100);
		// the action writes on the event thread: wait until it has finished
		SwingUtilities.invokeAndWait(() -> { });
		BufferedImage read = ImageIO.read(saved);
		// The saved file keeps the rotated 50 by 100 size, not the 200 by 100 of the source.
		assertEquals(50, read.getWidth());
		assertEquals(100, read.getHeight());

		SwingUtilities.invokeAndWait(() -> panel.showInSeparateFrame());
		ImageViewerFrame viewer = null;
		// Frame.getFrames returns the frames the application created, so isShowing picks out the
		// one just opened; if several match, the last one found is kept.
		for (Frame f : Frame.getFrames())
		{
			if (f instanceof ImageViewerFrame && f.isShowing()) viewer = (ImageViewerFrame) f;
		}
		assertNotNull(viewer);
		// assertSame, not equals: the viewer must show the very Image instance the panel holds.
		assertSame(panel.getImage(), imageIn(viewer));
		final ImageViewerFrame v = viewer;
		// Disposes both frames on the event thread so no window outlives the test.
		SwingUtilities.invokeAndWait(() -> {
			v.dispose();
			frame.dispose();
		});
	}

	/**
	 * Searches a container tree depth first: children are checked in order, and each child's
	 * subtree is searched before the next sibling. Returns the image of the first JImagePanel met,
	 * or null when there is none.
	 */
	private static Image imageIn(Container c)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof JImagePanel) return ((JImagePanel) child).getImage();
			if (child instanceof Container)
			{
				Image image = imageIn((Container) child);
				if (image != null) return image;
			}
		}
		return null;
	}
}

package com.lanrerel.image;

import com.lanrerel.Debug;
import com.lanrerel.Settings;
import com.lanrerel.io.Data;
import com.lanrerel.util.Factory;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Processor;
import com.lanrerel.util.Strings;
import com.lanrerel.util.ValueRetriever;
import com.lanrerel.util.ValueSetter;
import com.lanrerel.util.gui.EditableComponent;
import com.lanrerel.util.gui.FormHelper;
import com.lanrerel.util.gui.Menus;
import com.lanrerel.util.gui.MyAbstractAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.MouseInputAdapter;

/**
* JImagePanel is an image renderer component that is drag-source and -sink.
* It features automatic scaling of image to fit window, copy to clipboard,
* display in separate window. External drop data can be checked by subclasses.
*/
public class JImagePanel
extends JComponent
implements ValueRetriever<Image>, ValueSetter<Image>, EditableComponent
{
	private static final long serialVersionUID = 4742128950348776244L;

	/**
	 * Drops are accepted only while the panel is both enabled and editable. Export is offered as
	 * COPY only, so a drag never removes the image from this panel.
	 */
	private final TransferHandler handler = new TransferHandler()
	{
		private static final long serialVersionUID = 0L;

		@Override
		public boolean canImport(JComponent comp, DataFlavor[] transferFlavors)
		{
			if (!isEnabled() || !isEditable())
				return false;
			
			return isSupported(transferFlavors);
		}
		@Override
		public boolean importData(JComponent comp, Transferable t)
		{
			if (!isEnabled() || !isEditable())
				return false;
			
			try
			{
				// Any failure while reading the dropped data, including a wrong cast, rejects the
				// drop by returning false instead of propagating.
				return importTransferable(t);
			}
			catch(Exception ignore)
			{
				return false;
			}
		}
		@Override
		public int getSourceActions(JComponent c)
		{
			return COPY;
		}
		@Override
		protected Transferable createTransferable(JComponent c)
		{
			return new Transferable()
			{
				@Override
				public boolean isDataFlavorSupported(DataFlavor flavor)
				{
					return Misc.isObjectIn(flavor, getTransferDataFlavors());
				}
				@Override
				public DataFlavor[] getTransferDataFlavors()
				{
					return new DataFlavor[]
					{ 
						DataFlavor.imageFlavor, 
						DataFlavor.javaFileListFlavor 
					};
				}
				@Override
				public Object getTransferData(DataFlavor flavor)
				throws UnsupportedFlavorException, IOException
				{
					if (flavor.equals(DataFlavor.imageFlavor))
						return getImage();
					else
					{
						// Only the two flavors above are advertised, so every other request is
						// treated as the file-list flavor.
						assert flavor.equals(DataFlavor.javaFileListFlavor);
						
						Vector<File> v = new Vector<File>();
						// The image is rendered and written to a temp file in imageFileSaveFormat,
						// "png" by default, so targets that only take files still get the picture.
						// The file is removed when the JVM exits.
						File file = createFileForDrop();
						ImageIO.write(
							ImageUtils.renderImage(getImage()), 
							imageFileSaveFormat, file);
						file.deleteOnExit();
						v.add(file);
						return v;
					}
				}
			};
		}
	};
	/**
	* The mouse listener for image cropping.
	*/
	private final MouseInputAdapter cropper = new MouseInputAdapter()
	{
		// A press starts a crop selection only while cropping is checked and the panel is enabled
		// and editable. Otherwise clickPoint stays null and the later drags are ignored.
		@Override
		public void mousePressed(MouseEvent e)
		{
			if (!cropBox.isSelected())
				return;
			if (!isEnabled() || !isEditable())
				return;
			clickPoint = e.getPoint();
			dragPoint = null;
		}
		@Override
		public void mouseDragged(MouseEvent e)
		{
			if (clickPoint == null)
				return;
			if (!cropBox.isSelected())
				return;
			if (!isEnabled() || !isEditable())
				return;
			dragPoint = e.getPoint();
			repaint();
		}
		@Override
		public void mouseReleased(MouseEvent e)
		{
			// Both sides must exceed 10 pixels, so a plain click or a thin accidental drag never
			// offers a crop.
			if (clickPoint != null && dragPoint != null
				&& cropBox.isSelected()
				&& isEnabled() && isEditable()
				&& Math.abs(clickPoint.x - dragPoint.x) > 10
				&& Math.abs(clickPoint.y - dragPoint.y) > 10)
			{
				JPopupMenu menu = new JPopupMenu();
				// The points are copied because both fields are reset below, before the user can
				// pick the popup action.
				final Point cp = clickPoint;
				final Point dp = dragPoint;
				MyAbstractAction action = new MyAbstractAction(Language.getString("JImagePanel.crop"))
				{
					private static final long serialVersionUID = 1L;

					@Override
					protected void performAction(ActionEvent ev, Component parent)
					throws Exception
					{
						crop(cp, dp);
					}
				};
				menu.add(action);
				menu.show(e.getComponent(), e.getX(), e.getY());
			}
			
			// The selection is cleared whether or not the popup was shown.
			clickPoint = dragPoint = null;
		}
	};
	/**
	* The view points when cropping.
	*/
	private Point clickPoint, dragPoint;
	
	/**
	* The save format for a file drop.
	*/
	private String imageFileSaveFormat = "png";
	/**
	* The image.
	*/
	private Image image;
	/**
	* Whether the panel is editable.
	*/
	private boolean editable = true;
	/**
	* Whether deletion is allowed in the context menu.
	*/
	private boolean enableDelete;
	/**
	* An optional image processor that can be set that gets called when setting 
	* images.
	*/
	private Processor<Image, ? extends RuntimeException> imageProcessor;
	/**
	* An optional URL filter to determine what URLs can be imported.
	*/
	private Filter<URL> urlImportFilter;
	/**
	* An optional image filter to determine what images can be imported.
	*/
	private Filter<Image> imageImportFilter;
	/**
	* The scaleUp-to-fit checkbox.
	*/
	private final JCheckBox scaleBox = new JCheckBox(Language.getString("JImagePanel.scaleUpToFit")); //$NON-NLS-1$
	/**
	* The checkbox whether cropping is enabled.
	*/
	private final JCheckBox cropBox = new JCheckBox(Language.getString("JImagePanel.enableCropping")); //$NON-NLS-1$
	/**
	* The menu factories for additional menu items in the context menu.
	*/
	private final ArrayList<Factory<JMenuItem>> menuCreators = new ArrayList<Factory<JMenuItem>>();

	/**
	* Creates a new image panel with no image and a default size of 200 x 200.
	*/
	public JImagePanel()
	{
		this(200, 200);
	}
	/**
	* Creates a new image panel with no image and the specified size.
	* @param width the width of the image panel
	* @param height the height of the image panel
	*/
	public JImagePanel(int width, int height)
	{
		this(new Dimension(width, height));
	}
	/**
	* Creates a new image panel with no image and the specified preferred size.
	* @param d the preferred size of the image panel
	*/
	public JImagePanel(Dimension d)
	{
		this(null, d);
	}
	/**
	* Creates a new image panel with the specified image and size.
	* @param image the image
	* @param width the preferred width
	* @param height the preferred height
	*/
	public JImagePanel(Image image, int width, int height)
	{
		this(image, new Dimension(width, height));
	}
	/**
	* Creates a new image panel with the specified image. The size of the 
	* JImagePanel will be determined by the image size.
	* @param image the image to show
	*/
	public JImagePanel(Image image)
	{
		// The image must not be null. The preferred size is taken from its current width and
		// height, which are -1 while the image is not yet loaded.
		this(image,
			new Dimension(image.getWidth(null), image.getHeight(null)));
	}
	/**
	* Creates a new image panel with the specified image and preferred size.
	* @param image the image to show
	* @param d the prferred size
	*/
	public JImagePanel(Image image, Dimension d)
	{
		this(image, d, true);
	}
	/**
	* Creates a new image panel with the specified image, preferred size, and 
	* whether to enable the delete menu.
	* @param image the image to show
	* @param d the prferred size
	* @param enableDelete whether to enable the "Delete" menu item
	*/
	public JImagePanel(Image image, Dimension d, boolean enableDelete)
	{
		this.image = image;
		this.enableDelete = enableDelete;
		setPreferredSize(d);
		setTransferHandler(handler);
		// A drag exports the image only when there is one and cropping is off, so a crop drag
		// never starts a drag-and-drop. Editability is not checked, so read-only panels can still
		// be dragged from.
		addMouseMotionListener(new MouseMotionAdapter()
		{
			@Override
			public void mouseDragged(MouseEvent ev)
			{
				if (!isEnabled()) 
					return;
				Image img = getImage();
				if (img == null) 
					return;
				if (cropBox.isSelected())
					return;
				handler.exportAsDrag(JImagePanel.this, ev, TransferHandler.COPY);
			}
		});
		com.lanrerel.util.gui.Menus.enableMouseContextMenu(this, 
			new ValueRetriever<JPopupMenu>()
			{
				public JPopupMenu getRelevantValue()
				{
					return createContextMenu();
				}
			});
		addMouseListener(cropper);
		addMouseMotionListener(cropper);
		Runnable r = new Runnable()
		{
			public void run()
			{
				repaint();
			}
		};
		// Toggling scale-up-to-fit changes the layout, so the panel repaints.
		new FormHelper().installChangeListener(scaleBox, r);
	}
	public synchronized void addContextMenuFactory(Factory<JMenuItem> factory)
	{
		menuCreators.add(factory);
	}
	public synchronized void clearContextMenuFactory()
	{
		menuCreators.clear();
	}
	protected boolean isSupported(Transferable t)
	{
		return isSupported(t.getTransferDataFlavors()); 
	}
	protected boolean isSupported(DataFlavor[] flavors)
	{
		if (Misc.isObjectIn(DataFlavor.imageFlavor, flavors))
			return true;
		if (Misc.isObjectIn(DataFlavor.javaFileListFlavor, flavors))
			return true;
		if (Misc.isObjectIn(Data.URL_FLAVOR, flavors))
			return true;
		
		return false;
	}
	/**
	 * Priority is image, then URL, then file list. A filter rejection returns false and leaves the
	 * current image unchanged. When an image filter is set, the URL or file is read twice: once
	 * here for the filter and once when it is set.
	 */
	protected boolean importTransferable(Transferable t)
	throws UnsupportedFlavorException, IOException
	{
		if (t.isDataFlavorSupported(DataFlavor.imageFlavor))
		{
			Image img = (Image)
				t.getTransferData(DataFlavor.imageFlavor);
			if (imageImportFilter != null && !imageImportFilter.accept(img))
				return false;
			setImage(img);
			return true;
		}
		if (t.isDataFlavorSupported(Data.URL_FLAVOR))
		{
			URL url = (URL)t.getTransferData(Data.URL_FLAVOR);
			if (urlImportFilter != null && !urlImportFilter.accept(url))
				return false;
			if (imageImportFilter != null)
			{
				// ImageIO.read returns null when no reader fits, so the filter may receive null.
				Image image = ImageIO.read(url);
				if (!imageImportFilter.accept(image))
				{
					return false;
				}
			}
			setImageURL(url);
			return true;
		}
		if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
		{
			List<?> list = (List<?>)
				t.getTransferData(DataFlavor.javaFileListFlavor);
			// Only the first file of a multi-file drop is used.
			if (list.isEmpty()) return false;
			File file = (File)list.get(0);
			if (urlImportFilter != null && 
				!urlImportFilter.accept(file.toURI().toURL()))
			{
				return false;
			}
			if (imageImportFilter != null)
			{
				Image image = ImageIO.read(file);
				
				if (!imageImportFilter.accept(image))
				{
					return false;
				}
			}
			setImageFile(file);
			return true;
		}
		return false;
	}
	public synchronized void setCroppingEnabled(boolean flag)
	{
		cropBox.setSelected(flag);
	}
	public boolean isCroppingEnabled()
	{
		return cropBox.isSelected();
	}
	/**
	* Cuts out the image displayed in the image panel defined by 
	* the view points cp and dp and makes the cropped image the image of 
	* the image panel.
	* @param cp the first point
	* @param dp the second point
	*/
	protected synchronized void crop(Point cp, Point dp)
	{
		// View points are mapped to image pixels first. The rectangle is built from min and abs,
		// so the drag direction does not matter.
		Point p1 = toImagePoint(cp);
		Point p2 = toImagePoint(dp);
		Rectangle area = new Rectangle(
			Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), 
			Math.abs(p1.x - p2.x), Math.abs(p1.y - p2.y));
		setImage(ImageUtils.crop(getImage(), area));
	}
	/**
	 * This mirrors the layout in paintComponent and must change with it. It modifies and returns
	 * the given point, and it requires a non-null image. Example: a 400x200 image (q=2) in a
	 * 200x200 panel (cq=1) is drawn 200x100 at y offset 50. The point (100,100) becomes (100,50)
	 * and then scales to image point (200,100).
	 */
	protected Point toImagePoint(Point componentPoint)
	{
		int iw = image.getWidth(this), ih = image.getHeight(this);
		int w = getWidth(), h = getHeight();
		
		double q = (double)iw / ih, cq = (double)w / h;

		if (!isScaleUpToFit() && (iw < w && ih < h))
		{
			componentPoint.translate(-(w - iw) / 2, -(h - ih) / 2);
			// This leaves w and h equal to the image size, so the scale factors below are 1.
			h -= h - ih;
			w -= w - iw;
		}
		else if (q / cq > 1)
		{
			componentPoint.translate(0, -(int)((h - w / q) / 2));
			// h becomes the drawn height w/q, truncated to int by the compound assignment.
			h -= (h - w / q);
		}
		else
		{
			componentPoint.translate(-(int)((w - h * q) / 2), 0);
			w -= (w - h * q);
		}
		componentPoint.x = (int)(componentPoint.x * ((double)iw / w));
		componentPoint.y = (int)(componentPoint.y * ((double)ih / h));

		return componentPoint;
	}
	/**
	* Rotates the image by the given angle in degrees.
	* @param degrees the angle in degrees
	*/
	protected synchronized void rotate(double degrees)
	{
		setImage(ImageUtils.rotate(getImage(), degrees));
	}
	/**
	* Returns the JPopupMenu menu displayed when the context menu is called.
	* @return the JPopupMenu menu displayed when the context menu is called
	*/
	protected JPopupMenu createContextMenu()
	{
		// Returns null, meaning no menu, when the panel is disabled. Crop, paste, rotate and
		// delete are offered only when the panel is editable.
		cropBox.setEnabled(true);
		if (!isEditable())
		{
			cropBox.setEnabled(false);
		}
		if (!isEnabled())
		{
			cropBox.setEnabled(false);
			return null;
		}
		JPopupMenu menu = new JPopupMenu();
		menu.add(scaleBox);
		Image image = getImage();
		if (isEditable())
		{
			menu.add(cropBox);
			
			final Transferable t =
				Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
			if (isSupported(t))
			{
				JMenuItem item = new JMenuItem(
					Language.getString("JImagePanel.pasteImage"), new ImageIcon( //$NON-NLS-1$
					Settings.getResource("com/lanrerel/resource/image/sun/general/Paste16.gif")));
				item.addActionListener(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							try
							{
								importTransferable(t);
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
								com.lanrerel.util.gui.Menus.showExceptionDialog(
									JImagePanel.this, ex);
							}
						}
					});
				menu.add(item);
			}
		}
		if (image != null)
		{
			JMenuItem item = new JMenuItem(
				Language.getString("JImagePanel.copyImage"), new ImageIcon( //$NON-NLS-1$
					Settings.getResource("com/lanrerel/resource/image/sun/general/Copy16.gif")));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					// Copy offers only the image flavor, with no temp file. The image is read when
					// the clipboard asks for the data, not when the item is clicked.
					Transferable t = new Transferable()
					{
						public boolean isDataFlavorSupported(DataFlavor flavor)
						{
							return flavor.equals(DataFlavor.imageFlavor);
						}
						public DataFlavor[] getTransferDataFlavors()
						{
							return new DataFlavor[] { DataFlavor.imageFlavor };
						}
						public Object getTransferData(DataFlavor flavor)
						throws UnsupportedFlavorException, IOException
						{
							return getImage();
						}
					};
					Toolkit.getDefaultToolkit().getSystemClipboard()
						.setContents(t, null);
				}
			});
			menu.add(item);
			
			if (isEditable())
			{
				final String[] rotations =
				{
					"90" + Strings.Symbol.DEGREE,
					"180" + Strings.Symbol.DEGREE,
					"270" + Strings.Symbol.DEGREE
				};
				JMenu rotateMenu = new JMenu(
					Language.getString("JImagePanel.rotateImage")); //$NON-NLS-1$
				ActionListener rotator = new ActionListener()
				{
					public void actionPerformed(ActionEvent ev)
					{
						// The entry is matched by its label text, so anything other than the 180
						// or 270 label rotates by 90.
						double degrees = 90;
						if (ev.getActionCommand().equals(rotations[1]))
							degrees = 180;
						else if (ev.getActionCommand().equals(rotations[2]))
							degrees = 270;
						rotate(degrees);
					}
				};
				for(String rotation : rotations)
				{
					item = new JMenuItem(rotation);
					item.addActionListener(rotator);
					rotateMenu.add(item);
				}
				menu.add(rotateMenu);
				if (enableDelete)
				{
					item = new JMenuItem(
						Language.getString("JImagePanel.clearImage"), new ImageIcon( //$NON-NLS-1$
						Settings.getResource("com/lanrerel/resource/image/sun/general/Delete16.gif")));
					item.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							setImage((Image)null);
						}
					});
					menu.add(item);
				}
			}
			
			// The image is looked up when saving, so a cleared image yields null.
			ValueRetriever<ImageIcon> r = new ValueRetriever<ImageIcon>()
			{
				public ImageIcon getRelevantValue()
				{
					Image image = JImagePanel.this.getImage();
					if (image == null)
						return null;
					return new ImageIcon(image, "unnamedImage");
				}
			};
			menu.add(new JMenuItem(new SaveImageAction(this, r)));
			item = new JMenuItem(
				Language.getString("JImagePanel.showInSeparateFrame"), new ImageIcon( //$NON-NLS-1$
				Settings.getResource("com/lanrerel/resource/image/sun/general/Zoom16.gif")));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					showInSeparateFrame();
				}
			});
			menu.add(item);
		}
		
		// Every factory gets an event whose source is this panel. A failing factory is logged and
		// skipped, so the rest of the menu is still shown.
		EventObject eo = new EventObject(this);
		for(Factory<JMenuItem> factory : menuCreators)
		{
			try
			{
				JMenuItem item = factory.createInstance(eo);
				if (item != null)
					menu.add(item);
			}
			catch(Exception ex)
			{
				Debug.logger.log(this, ex);
			}
		}
		
		if (menu.getComponents().length < 1)
		{
			return null;
		}
		return menu;
	}
	/**
	* Creates the temporary file used when the image is exported as a file
	* by a drag operation.
	* @return the file to be used on drop
	* @throws IOException if an IO exception occurs 
	*/
	protected File createFileForDrop() throws IOException
	{
		// The suffix follows the save format, for example ".png".
		File file = File.createTempFile("unnamed_file", 
			"." + imageFileSaveFormat);
		file.deleteOnExit();
		return file;
	}
	/***********************************************************************
	 * Several setters/getters
	 */
	/**
	* Returns an optional image import filter, if one is set.
	* @return an optional image import filter, if one is set
	*/
	public Filter<Image> getImageImportFilter()
	{
		return imageImportFilter;
	}
	/**
	* Sets the image import filter.
	* @param imageFilter the image import filter
	*/
	public synchronized void setImageImportFilter(Filter<Image> imageFilter)
	{
		this.imageImportFilter = imageFilter;
	}
	/**
	* Returns an optional url import filter, if one is set.
	* @return an optional url import filter, if one is set
	*/
	public Filter<URL> getUrlImportFilter()
	{
		return urlImportFilter;
	}
	/**
	* Sets the url import filter.
	* @param urlImportFilter the url import filter
	*/
	public synchronized void setUrlImportFilter(Filter<URL> urlImportFilter)
	{
		this.urlImportFilter = urlImportFilter;
	}
	/**
	* Returns the image file save format used.
	* @return the image file save format used
	*/
	public String getImageFileSaveFormat()
	{
		return imageFileSaveFormat;
	}
	/**
	* Sets the format used to store image when dropped.
	* @param imageFileSaveFormat the format used to store image when dropped
	*/
	public synchronized void setImageFileSaveFormat(String imageFileSaveFormat)
	{
		this.imageFileSaveFormat = imageFileSaveFormat;
	}
	/**
	* Sets the image processor used to process any image that is set.
	* @param imageProcessor the image processor
	*/
	public synchronized void setImageProcessor(
		Processor<Image, ? extends RuntimeException> imageProcessor)
	{
		this.imageProcessor = imageProcessor;
	}
	/**
	* Displays the image in a separate frame.
	*/
	public void showInSeparateFrame()
	{
		new ImageViewerFrame(getImage(), "ImagePanel Picture").setVisible(true);
	}
	public synchronized void setImageFile(File file)
	throws IOException
	{
		setImageURL(file.toURI().toURL());
	}
	public synchronized void setImageURL(URL url)
	throws IOException
	{
		setImage(ImageIO.read(url));
	}
	/**
	* Sets the image of the image panel.
	* @param image the image
	*/
	public synchronized void setImage(Image image)
	{
		// The processor runs first, including on null, so the stored image and the property change
		// both carry the processed value.
		if (imageProcessor != null)
			image = imageProcessor.process(image);
		Image old = this.image;
		this.image = image;
		// Listeners get no event when old and new are the same or equal.
		firePropertyChange("image", old, image);

		// The repaint is posted to the event thread because this method may be called from other
		// threads.
		if (!isShowing())
			return;
		
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				repaint();
			}
		});
	}
	/**
	* Returns the image held by the image panel.
	* @return the image held by the image panel
	*/
	public Image getImage()
	{
		return image;
	}
	/**
	* Returns the relevant value of the image panel which is in this case the 
	* image itself.
	* @return the image
	*/
	public Image getRelevantValue()
	{
		return getImage();
	}
	/**
	* Sets the relevant value.
	* @see #setImage(Image)
	*/
	public void setRelevantValue(Image image)
	throws Exception
	{
		setImage(image);
	}
	/**
	* Returns whether the image in the image panel is scaled up to fit if it is
	* smaller than the image panel's size.
	* @return whether the image in the image panel is scaled up to fit if it is
	* smaller than the image panel's size
	*/
	public synchronized boolean isScaleUpToFit()
	{
		return scaleBox.isSelected();
	}
	/**
	* Sets whether the image in the image panel is scaled up to fit if it is
	* smaller than the image panel's size.
	* @param scaleUpToFilt whether the image in the image panel is scaled up to 
	* fit if it is smaller than the image panel's size
	*/
	public synchronized void setScaleUpToFit(boolean scaleUpToFilt)
	{
		scaleBox.setSelected(scaleUpToFilt);
	}
	/**
	* @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	*/
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		if (image == null)
			return;
		// The sizes are -1 until the image is loaded. Passing this as observer triggers a repaint
		// once loading proceeds.
		int iw = image.getWidth(this), ih = image.getHeight(this);
		double q = (double)iw / ih;
		
		int w = getWidth(), h = getHeight();
		double cq = (double)w / h;
		
		// Without scale-up, an image smaller than the panel in both dimensions is centered at
		// natural size. Otherwise it is fitted with its aspect ratio kept: a relatively wider
		// image fills the width and is centered vertically, otherwise it fills the height.
		// Example: a 400x200 image in a 200x200 panel is drawn 200x100 at y=50.
		if (!isScaleUpToFit() && (iw < w && ih < h)) 
		{
			g.translate((w - iw) / 2, (h - ih) / 2);
			g.drawImage(image, 0, 0, iw, ih, this);
			g.translate(-(w - iw) / 2, -(h - ih) / 2);
		}
		else if (q / cq > 1)
		{
			g.translate(0, (int)((h - w / q) / 2));
			g.drawImage(image, 0, 0, w, (int)(w / q), this);
			g.translate(0, -(int)((h - w / q) / 2));			
		}
		else
		{
			g.translate((int)((w - h * q) / 2), 0);
			g.drawImage(image, 0, 0, (int)(h * q), h, this);
			g.translate(-(int)((w - h * q) / 2), 0);			
		}
		
		// Each translate above is undone, so the crop rectangle is drawn in component coordinates,
		// the same ones the mouse events use.
		if (clickPoint != null && dragPoint != null)
		{
			g.setColor(Color.yellow);
			g.drawRect(Math.min(clickPoint.x, dragPoint.x), 
				Math.min(clickPoint.y, dragPoint.y), 
				Math.abs(dragPoint.x - clickPoint.x), 
				Math.abs(dragPoint.y - clickPoint.y));
		}
	}
	/**
	 * @see com.lanrerel.util.gui.EditableComponent#isEditable()
	 */
	public boolean isEditable()
	{
		return editable;
	}
	/**
	 * @see com.lanrerel.util.gui.EditableComponent#setEditable(boolean)
	 */
	public void setEditable(boolean flag)
	{
		editable = flag;
	}
}

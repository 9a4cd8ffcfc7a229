package com.lanrerel.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.JEditorPane;
import javax.swing.RepaintManager;

/**
 * This class provides some utilities
 * to print various objects. It comes
 * with a few utility methods to print
 * components and other text-based items
 * such as HTML text and custom
 * methods which include specifications
 * for fonts and colors.
 * 
 * It also comes with a simple service 
 * provider which allows the user to set 
 * new instances of the {@link Printer}
 * class that are used to handle printing
 * to their corresponding print services.
 * 
 */
public class PrintUtilities
{
	/**
	 * Only static members are used, so no instance is ever created.
	 */
	private PrintUtilities()
	{
		
	}
	
	/**
	 * The {@link MediaName} used for printing; 
	 * defaults to the standard size A4
	 */
	@SuppressWarnings("javadoc")
	public static MediaName mediaName=MediaName.ISO_A4_WHITE;
	
	/**
	 * Font and color to use for printing
	 * text documents
	 */
	static Font textFont;
	/**
	 * Both stay null until their setters are called. printText and the default printer pass them
	 * on as they are.
	 */
	static Color textColor;
	
	/**
	 * Gets all print service names available
	 * on the system
	 * @return get all printer names
	 * 	available on the system
	 */
	public static String[] getPrinterNames()
	{
		// Passing null for both flavor and attributes lists every service, whatever it supports.
		// The array is empty when the system has none.
		PrintService[] ps=PrintServiceLookup.lookupPrintServices(null,null);
		String[] names=new String[ps.length];
		for(int i=0;i<names.length;i++)
			names[i]=ps[i].getName();
		return names;
	}
	
	/**
	 * Looks up a Print Service by its name
	 * @param name the name of the print service
	 * 	to lookup
	 * @return the print service that matches
	 * 	the name
	 */
	public static PrintService getPrintServiceByName(String name)
	{
		PrintService[] ps=PrintServiceLookup.lookupPrintServices(null,null);
		for(int i=0;i<ps.length;i++)
		{
			// An exact, case-sensitive match, and the first match wins. A null name throws
			// NullPointerException.
			if(name.equals(ps[i].getName()))
				return ps[i];
		}
		// No service has that name.
		return null;
	}
	
	/**
	 * The active printer instance for the current
	 * system. By default, this will be an instance
	 * of {@link PrintUtilities.Printer} that is
	 * used to handle printing to print services on
	 * the system <code>this</code> is running on.
	 */
	static Printer printer=new Printer()
	{
		// The first argument must be the text. Later arguments are scanned for a Color and a Font.
		// Any other type is ignored without an error, and an empty call is rejected.
		@Override
		public void printToService(Object... obj)
			throws PrintException,IOException,IllegalArgumentException
		{
			// We need to print a string to the
			// system
			if(obj.length<1)
				throw new IllegalArgumentException("not enough parameters");
			
			// First parameter is the text to print
			if(!(obj[0] instanceof String))
				throw new IllegalArgumentException("first parameter must be a String");
			String text=(String)obj[0];
			
			// Prepare a TextPrinter to print the 
			// text to the system
			TextPrinter tp=new TextPrinter(text);
			
			// Parse all other parameters in order
			// to get color and font
			for(int i=1;i<obj.length;i++)
			{
				// The checks are not chained with else, and a later Color or Font replaces an
				// earlier one. For example, (text, RED, BLUE) prints in blue.
				if(obj[i] instanceof Color)
					tp.setColor((Color)obj[i]);
				if(obj[i] instanceof Font)
					tp.setFont((Font)obj[i]);
			}
			
			// Then print the text
			try
			{
				tp.startPrint();
			}
			catch(PrinterException ex)
			{
				// Wrapped so that the interface's declared PrintException is the only print
				// failure callers have to handle.
				throw new PrintException(ex);
			}
		}
	};
	
	/**
	 * Sets a new instance of a printer
	 * that will handle printing to a 
	 * particular print service on the 
	 * system
	 * @param printer the new instance of 
	 * 	a {@link PrintUtilities.Printer}
	 */
	public static synchronized void setPrinter(Printer printer)
	{
		// A null printer makes every later printToService call fail with NullPointerException.
		PrintUtilities.printer=printer;
	}
	
	/**
	 * Gets the current printer instance on the system 
	 * @return the current printer instance on the system
	 */
	public static Printer getPrinter()
	{
		return printer;
	}
	
	/**
	 * A simple interface for all print classes
	 * that support the printing of objects to 
	 * a corresponding print service
	 * 
	 */
	public static interface Printer
	{
		/**
		 * Prints the text {@code obj} to the 
		 * print service that this printer is
		 * associated with or will determine
		 * by itself.
		 * @throws PrintException if the printer
		 * 	itself throws a {@link PrintException}
		 * 	because scheduling the print job was 
		 * 	not successful
		 * @throws IOException if the parameters that 
		 * 	were passed on to the printer caused an
		 * 	{@link IOException} such that it couldn't
		 * 	print properly
		 * @throws IllegalArgumentException if {@code obj}
		 * 	was of an unsuitable composition for the
		 * 	corresponding printer to handle
		 */
		public void printToService(Object... obj) throws PrintException,IOException,IllegalArgumentException;
	}
	
	/**
	 * Prints the text {@code obj} to the default print service
	 * the text is function of {@code obj} but has to at least
	 * contain the text to print as a {@link String} instance.
	 * The first parameter of {@code obj} will determine the 
	 * print service and the next parameters may or may not
	 * follow a more elaborate pattern for the corresponding
	 * {@link Printer} to distinguish.
	 * @param obj the parameters to print
	 * @throws PrintException 
	 * 		if the objects couldn't be printed due to 
	 * 		a print job has been unsuccessfully scheduled 
	 * 		with the corresponding spooling system
	 * @throws NullPointerException if 
	 * 		{@code obj}==<b>null</b>
	 * @throws IOException if {@code obj} was not 
	 * 		acceptable because reading from the string 
	 * 		in {@code obj} failed in some sort
	 * @throws IllegalArgumentException if 
	 * 		{@code obj}.length()==0 or {@code obj} was
	 * 		not correctly structured for {@code this}
	 * 		printer to recognize it
	 * 	
	 * @see Printer
	 * @see #setPrinter(Printer)
	 */
	public static void printToService(Object... obj) throws PrintException,IOException,IllegalArgumentException,NullPointerException
	{
		// Forwards to whichever printer is installed at the time of the call. The argument layout
		// is decided by that printer.
		printer.printToService(obj);
	}
	
	/**
	 * Uses A4 size paper
	 * @see #mediaName
	 */
	public static void useA4()
	{
		// The shared static setting is read by printASCIIText and printTextFile. The stream-based
		// print method does not use it.
		mediaName=MediaName.ISO_A4_WHITE;
	}
	
	/**
	 * Uses American letter size paper
	 * @see #mediaName
	 */
	public static void useLetter()
	{
		// Affects every later ASCII or text-file job in the process, not just the caller's.
		mediaName=MediaName.NA_LETTER_WHITE;
	}
	
	/**
	 * Prints a frame that is the width and height of the 
	 * pages in the job.
	 * @param job the print job
	 * @throws PrinterException if a printing error occurs
	 */
	public static void printFrame(PrinterJob job) throws PrinterException
	{
		Printable p=new Printable()
		{
			@Override
			public int print(Graphics g, PageFormat pf, int pageIndex) 
				throws PrinterException
			{
				// The frame occupies exactly one page.
				if(pageIndex>0)
					return Printable.NO_SUCH_PAGE;
				Graphics2D g2 = (Graphics2D)g;
			    double pageHeight=pf.getImageableHeight();
			    double pageWidth=pf.getImageableWidth();
			    // Moves the origin to the top-left corner of the printable area so that the
			    // margins are not drawn over.
			    g2.translate(pf.getImageableX(),pf.getImageableY());
			    g2.setColor(Color.black);
			    // The sizes are truncated to whole units. For example, 451.3 by 697.9 draws a 451
			    // by 697 rectangle.
			    g2.drawRect(0,0,(int)pageWidth,(int)pageHeight);
			    return Printable.PAGE_EXISTS;
			}
		};
		job.setPrintable(p);
		// Nothing is printed if the user cancels the dialog.
		if(job.printDialog())
			job.print();
	}
	
	/**
	 * Lists all different media that are supported
	 * by the given print service
	 * @param ps the print service to check 
	 * 	support for various {@link Media media}
	 * @param filter a filter for accepting media
	 * 	types or media names or both
	 * @return all different media that are supported
	 * 	by the given print service
	 */
	public static ArrayList<Media> listMedia(PrintService ps,Filter<Media> filter)
	{
		// Gather the values for possible media types
		Media[] med=(Media[])ps.getSupportedAttributeValues(Media.class,null,null);
		
		// Then store all supported media in an array list
		ArrayList<Media> list=new ArrayList<Media>();
		// A null filter accepts every medium the service reports.
		for(Media m:med)
			if(filter==null || filter.accept(m))
				list.add(m);
		return list;
	}

	/**
	 * Prints a given Swing component. Component is assumed to be
	 * fully painted and the only thing remaining to draw is the
	 * disabled effect. 
	 * @param c The component to print
	 */
	public static synchronized void print(Component c,boolean scaleToPageWidth)
		throws PrinterException
	{
		// Get a suitable print job
		PrinterJob printJob=PrinterJob.getPrinterJob();
		// Uses a fresh default job, so page format and printer come from the dialog shown later.
		print(printJob,c,scaleToPageWidth);
	}
	
	/**
	 * Prints a given Swing component. Component is assumed to be
	 * fully painted and the only thing remaining to draw is the
	 * disabled effect. The caller has to provide a {@link PrinterJob}
	 * most likely created by a call to {@link PrinterJob#getPrinterJob()}.
	 * If the user cancels the print dialog, nothing is printed.
	 * @param printJob a valid printer job from which page format
	 * 	and various other parameters will be derived.
	 * @param c The component to print
	 */
	public static synchronized void print(PrinterJob printJob,Component c,boolean scaleToPageSize)
		throws PrinterException
	{
		// Get the repaint manager for the current component
		final RepaintManager currentManager=RepaintManager.currentManager(c);
		// The current setting is remembered here so that it can be restored after each page.
		final boolean flag=currentManager.isDoubleBufferingEnabled();
		Printable printable=new Printable()
		{
			@Override
			public int print(Graphics g,PageFormat pageFormat,int pageIndex)
			{
				Dimension d=c.getSize();
				double panelWidth=d.width;
				double panelHeight=d.height;
				double pageHeight=pageFormat.getImageableHeight();
				double pageWidth=pageFormat.getImageableWidth();
				// Width-fit factor. For example, a 468-point printable width and a 936-pixel panel
				// give 0.5. The page count uses this fitted height only when scaleToPageSize is
				// true. Scaled, a 1200-pixel-high panel on 648-point pages gives
				// ceil(0.5*1200/648) = 1 page.
				double scale=pageWidth/panelWidth;
				int totalNumPages=(int)Math.ceil((scaleToPageSize?scale:1)*panelHeight/pageHeight);
				
				// Make sure not to print empty pages
				if(pageIndex>=totalNumPages)
					return(Printable.NO_SUCH_PAGE); 
				
				Graphics2D g2d=(Graphics2D)g;
				g2d.translate(pageFormat.getImageableX(),pageFormat.getImageableY());
				// Each page index moves the drawing up by one printable page height, so page n
				// shows the nth vertical slice. The shift is applied before scaling and is
				// therefore in page units.
				g2d.translate(0f,-pageIndex*pageHeight);
				if(scaleToPageSize)
					g2d.scale(scale,scale);
				// Switched off so that paint draws directly into the printer graphics instead of
				// an off-screen buffer, then switched back to the remembered state.
				currentManager.setDoubleBufferingEnabled(false);
				c.paint(g2d);
				currentManager.setDoubleBufferingEnabled(flag);
				return(Printable.PAGE_EXISTS); 
			}
		}; 
		// The printable keeps references to the component and repaint manager until the job is
		// done.
		printJob.setPrintable(printable);
		
		// Prompt the user
		if(printJob.printDialog())
			printJob.print(); 
	}
	
	/**
	 * Prints a Swing JEditorPane. Can print plain, HTML,
	 * RTF, and other kinds of text. This preserves font size, font face, 
	 * font color (including hyperlink color after visited), bullets, 
	 * different fonts, etc. Does NOT do styles, id/class, or 
	 * nested lists with different bullets, or some other things. 
	 * This works by having the editor pane do layout for a given
	 * width and indefinite height. Then it takes the content of
	 * the editor pane and squeezes that into a physical page. 
	 * <b>Important:</b> Note the use of 
	 * {@link javax.swing.Scrollable#getScrollableTracksViewportWidth()} 
	 * and
	 * {@link javax.swing.Scrollable#getScrollableTracksViewportHeight()}
	 * in the implementation.That is what allows you to control
	 * whether you are going to fit to width, or chop width and get more
	 * content with height (and have multiple printed pages), or fix height and
	 * chop contents if it doesn't all fit on one page. 
	 * <b>Important:</b> If you don't use Printable,
	 * there is no pagination. If you use Pageable directly, you get the 
	 * same thing as Printable, only now you have two components involved
	 * (one a Printable, one a Graphics2D) instead of just one
	 * (the immediate implementor of Printable).
	 * 
	 * @param jeditorPane a swing editor used to hold text
	 * 	for displaying.
	 * @throws PrinterException 
	 * 		if printing is not successful
	 */
	public static synchronized void print(JEditorPane jeditorPane,boolean scaleToPageWidth)
		throws PrinterException
	{
		// Get a suitable printer job
		PrinterJob printJob=PrinterJob.getPrinterJob();
		// Delegates with a new default job. The user picks the printer in the dialog.
		print(printJob,jeditorPane,scaleToPageWidth);
	}
	
	/**
	 * Prints a Swing JEditorPane. Can print plain, HTML,
	 * RTF, and other kinds of text. This preserves font size, font face, 
	 * font color (including hyperlink color after visited), bullets, 
	 * different fonts, etc. Does NOT do styles, id/class, or 
	 * nested lists with different bullets, or some other things. 
	 * This works by having the editor pane do layout for a given
	 * width and indefinite height. Then it takes the content of
	 * the editor pane and squeezes that into a physical page. 
	 * <b>Important:</b> Note the use of 
	 * {@link javax.swing.Scrollable#getScrollableTracksViewportWidth()} 
	 * and
	 * {@link javax.swing.Scrollable#getScrollableTracksViewportHeight()}
	 * in the implementation.That is what allows you to control
	 * whether you are going to fit to width, or chop width and get more
	 * content with height (and have multiple printed pages), or fix height and
	 * chop contents if it doesn't all fit on one page. 
	 * <b>Important:</b> If you don't use Printable,
	 * there is no pagination. If you use Pageable directly, you get the 
	 * same thing as Printable, only now you have two components involved
	 * (one a Printable, one a Graphics2D) instead of just one
	 * (the immediate implementor of Printable).
	 * 
	 * @param printJob a valid printer job from which page format
	 * 	and various other parameters will be derived.
	 * @param jeditorPane a swing editor used to hold text
	 * 	for displaying.
	 * @throws PrinterException 
	 * 		if printing is not successful
	 */
	public static synchronized void print(PrinterJob printJob,JEditorPane jeditorPane,boolean scaleToPageWidth)
		throws PrinterException
	{
		// Get the printable
		EditorPaneRenderer printable=new EditorPaneRenderer(jeditorPane);
		// Fitting to width is handled by EditorPaneRenderer according to this flag.
		printable.setScaleToPageWidth(scaleToPageWidth);
		printJob.setPrintable(printable);
		
		// Prompt the user
		if(printJob.printDialog())
			printJob.print(); 
	}
	 
	/**
	 * Prints a given Swing component on one page only. Component is
	 * assumed to be fully painted and the only thing remaining to draw
	 * is the disabled effect. The caller has to provide a
	 * {@link PrinterJob} most likely created by a call to
	 * {@link PrinterJob#getPrinterJob()}. 
	 * @param c The component to print
	 * @throws PrinterException if printing is not successful
	 */
	public static synchronized void printOnePage(PrinterJob printJob,Component c)
		throws PrinterException
	{ 
		// Get the repaint manager for the current component
		final RepaintManager currentManager=RepaintManager.currentManager(c);
		// Remembered so that the component's double-buffering setting is the same after printing
		// as before.
		final boolean flag=currentManager.isDoubleBufferingEnabled();
		
		// Create a printable that renders the component on one page 
		Printable printable=new Printable()
		{
			/**
			 * {@inheritDoc}
			 */
			@Override
			public int print(Graphics g,PageFormat pageFormat,int pageIndex)
			{
				// Make sure that nothing is printed on 
				// any page other than the first one
				if(pageIndex>0)
					return(Printable.NO_SUCH_PAGE); 
				
				// Render the component on the graphics instance
				Graphics2D g2d=(Graphics2D)g;
				// Only the origin is moved, and there is no scaling. Parts of the component beyond
				// the printable area are cut off.
				g2d.translate(pageFormat.getImageableX(),pageFormat.getImageableY());
				currentManager.setDoubleBufferingEnabled(false);
				c.paint(g2d);
				// Restored after each paint, so the setting is only changed for the duration of
				// rendering.
				currentManager.setDoubleBufferingEnabled(flag);
				
				// Only the first page exists
				return(Printable.PAGE_EXISTS); 
			}
		}; 
		// Schedule printing
		printJob.setPrintable(printable);
		
		// Prompt the user
		if(printJob.printDialog())
			printJob.print(); 
	}
	
	/**
	 * Sets a color that is used as default text color for text-based
	 * printing
	 * @param color the color to define as standard text color
	 */
	public static void setTextColor(Color color)
	{
		textColor=color;
	}
	
	/**
	 * Gets the default text color set by {@link #setTextColor(Color)}.
	 * @return the default text color
	 */
	public static Color getTextColor()
	{
		return textColor;
	}
	
	/**
	 * Sets a font as default font for text-based printing
	 * @param font the font to define as default font for 
	 * 	text-based printing
	 */
	public static void setTextFont(Font font)
	{
		textFont=font;
	}
	
	/**
	 * Gets the default text font set by {@link #setTextFont(Font)}
	 * @return the default text font
	 */
	public static Font getTextFont()
	{
		return textFont;
	}
	
	/**
	 * Prints some text with the default text color and 
	 * default text font set in this class.
	 * @param text the text to render
	 * @throws PrintException if the printing seems
	 * 	to have been corrupted by some means
	 */
	public static void printText(String text) throws PrintException 
	{
		try
		{
			// Uses the font and color set at the time of the call. Later changes do not affect
			// this job.
			TextPrinter tp=new TextPrinter(text,textFont,textColor);
			tp.startPrint();
		}
		catch(PrinterException ex)
		{
			// Converted so that callers handle a single exception type for both print APIs.
			throw new PrintException(ex);
		}
	}
	
	/**
	 * Prints some text with the default text color and 
	 * default text font set in this class using the given
	 * printer job.
	 * @param text the text to render
	 * @param job the printer job to use
	 * @param showDialog whether a print dialog is shown
	 * @throws PrintException if the printing seems
	 * 	to have been corrupted by some means
	 */
	public static void printText(String text,PrinterJob job,boolean showDialog) throws PrintException 
	{
		try
		{
			TextPrinter tp=new TextPrinter(text,textFont,textColor);
			tp.startPrint(job,showDialog);
		}
		catch(PrinterException ex)
		{
			throw new PrintException(ex);
		}
	}
	
	/**
	 * Prints some ASCII text. This sends the data without any
	 * processing to the default printer. Most printers accept ASCII
	 * data.<br>
	 * In particular, those interested in the default print
	 * service see {@link PrintServiceLookup#lookupDefaultPrintService()}.
	 * You can also use {@link PrintServiceLookup#lookupPrintServices(DocFlavor, javax.print.attribute.AttributeSet)} to look up specific print
	 * services that you want to use instead.
	 * @param text the text to print
	 * @throws PrintException if data could not be sent to the
	 * 	default printer
	 * @see #getPrinterNames()
	 * @see #printASCIIText(PrintService, String, boolean)
	 * @see #printASCIIText(String, boolean)
	 */
	public static void printASCIIText(String text) throws PrintException
	{
		// A form feed is always appended, so the page is ejected after the text.
		printASCIIText(text,true);
	}
	
	/**
	 * Prints some ASCII text. This sends the data without any
	 * processing to the default printer. Most printers accept ASCII
	 * data.
	 * @param text the text to print
	 * @param addFormFeed if <b>true</b>, then a form feed is 
	 * 	added to {@code text} so that the page is guaranteed
	 * 	to be ejected by the printer
	 * @throws PrintException if data could not be sent to the
	 * 	default printer
	 * @see #getPrinterNames()
	 * @see #printASCIIText(PrintService, String, boolean)
	 */
	public static void printASCIIText(String text,boolean addFormFeed) throws PrintException
	{
		// lookupDefaultPrintService returns null when the system has no default printer. The call
		// then fails with NullPointerException.
		printASCIIText(PrintServiceLookup.lookupDefaultPrintService(),text,addFormFeed);
	}
	
	/**
	 * Prints some ASCII text. This sends the data without any
	 * processing to the given print service. Most printers accept
	 * ASCII data.
	 * @param service the print service to use for printing
	 * 	{@code text}
	 * @param text the text to print
	 * @param addFormFeed if <b>true</b>, then a form feed is 
	 * 	added to {@code text} so that the page is guaranteed
	 * 	to be ejected by the printer
	 * @throws PrintException if data could not be sent to the
	 * 	printer
	 * @see #getPrinterNames()
	 * @see #printASCIIText(String, boolean)
	 */
	public static void printASCIIText(PrintService service,String text,boolean addFormFeed) throws PrintException
	{
		// Add a form feed if necessary
		if(addFormFeed)
			text+="\f";
		
		// Create an instance for the document
		InputStream in=new ByteArrayInputStream(text.getBytes());
		
		// Create a print job from the document
		DocFlavor flavor=DocFlavor.INPUT_STREAM.AUTOSENSE;
		// The text was turned into bytes with the platform default charset. With AUTOSENSE the
		// service decides how to interpret those bytes.
		Doc myDoc=new SimpleDoc(in,flavor,null);
		DocPrintJob job=service.createPrintJob();
		
		// Print it
		PrintRequestAttributeSet attr=new HashPrintRequestAttributeSet();
		// One copy in portrait, on the paper size currently held in mediaName.
		attr.add(new Copies(1));
		attr.add(mediaName);
		attr.add(OrientationRequested.PORTRAIT);
		job.print(myDoc,attr);
	}
	
	/**
	 * Prints a file via the Windows <code>print</code> command
	 * to the given device.
	 * @param file the file to print
	 * @param device the device to print to
	 * @throws IOException if the command could not be started
	 */
	@Deprecated
	public static void winPrintASCII(File file,String device) throws IOException
	{
		// The device name is passed with the "/D:" prefix that the print command expects.
		device="/D:"+device;
		Misc.start("print",device,file.getAbsolutePath());
	}
	
	/**
	 * Prints a file that contains text to the default 
	 * print service on the system. Most printers accept
	 * ASCII data.<br>
	 * In particular, those interested in the default print
	 * service see {@link PrintServiceLookup#lookupDefaultPrintService()}.
	 * You can also use {@link PrintServiceLookup#lookupPrintServices(DocFlavor, javax.print.attribute.AttributeSet)} to look up specific print
	 * services that you want to use instead.
	 * @param asciiFile a file that contains valid
	 * 	ASCII data
	 * @throws IOException if accessing
	 * 	the file failed in that regard
	 * @throws PrintException if data could not be sent to the
	 * 	default printer
	 * @see #getPrinterNames()
	 * @see #printTextFile(PrintService, File)
	 * @see #printASCIIText(String)
	 */
	public static void printTextFile(File asciiFile) throws IOException,PrintException
	{
		// Fails with NullPointerException when there is no default print service.
		printTextFile(PrintServiceLookup.lookupDefaultPrintService(),asciiFile);	
	}
	
	/**
	 * Prints a file that contains text to the given 
	 * print service. Most printers accept ASCII data.
	 * @param service the print service to use for printing
	 * 	{@code text}
	 * @param asciiFile a file that contains valid
	 * 	ASCII data
	 * @throws IOException if accessing
	 * 	the file failed in that regard
	 * @throws PrintException if data could not be sent to the
	 * 	printer
	 * @see #getPrinterNames()
	 */
	public static void printTextFile(PrintService service,File asciiFile) throws IOException,PrintException
	{
		// Create an instance for the document
		FileInputStream stream=new FileInputStream(asciiFile);
		try
		{
		
		// Create a print job from the document
		DocFlavor flavor=DocFlavor.INPUT_STREAM.AUTOSENSE;
		// The document reads the file stream directly, so the file is not loaded into memory
		// first.
		Doc myDoc=new SimpleDoc(stream,flavor,null);
		DocPrintJob job=service.createPrintJob();
		
		// Print it
		PrintRequestAttributeSet attr=new HashPrintRequestAttributeSet();
		attr.add(new Copies(1));
		attr.add(mediaName);
		attr.add(OrientationRequested.PORTRAIT);
		job.print(myDoc,attr);
		}
		finally
		{
			stream.close();
		}
	}

	/**
	 * Sends some data to a given print service. This is still
	 * problematic since the data has to be a supported mime
	 * type. Assumes that the document flavor is known by
	 * auto-sensing. The stream is not closed by this method,
	 * so you probably want to close your InputStream afterwards manually.
	 * @param stream the stream that has to be sent to the printer
	 * 		on a specific OS and driver
	 * @return the print job the data was sent with
	 * @throws IOException if {@code stream} could not be read at all
	 * @throws PrintException if data could not be sent to the printer
	 * 	for printing
	 */
	public static DocPrintJob print(PrintService service,InputStream stream) throws IOException,PrintException
	{
		// Print it
		DocFlavor flavor=DocFlavor.INPUT_STREAM.AUTOSENSE;
		Doc myDoc=new SimpleDoc(stream,flavor,null);
		DocPrintJob job=service.createPrintJob();
		
		// An empty attribute set, so the service's own defaults apply and mediaName is ignored
		// here.
		PrintRequestAttributeSet PrintReqAttrSet=new HashPrintRequestAttributeSet();
	    
	    job.print(myDoc,PrintReqAttrSet);
	    
		// Returned after print has been called, so the caller can only inspect the job, not
		// configure it.
		return job;
	}
	
	/**
	 * Returns info about a printer.
	 * @param service a specific print service to list attributes of
	 * @return a String containing info about this printer.
	 */
	public static String getInfoOn(PrintService service)
	{
		// Gather all attributes of the print service
		Attribute[] attr=service.getAttributes().toArray();
		
		// Create a string with names of all recognized attributes
		String s="Attributes:\n";
		// One "name: value" line per attribute the service currently reports.
		for(int i=0;i<attr.length;i++)
			s+=attr[i].getName()+": "+attr[i].toString()+"\n";
		
		// Print the supported attribute categories
		s+="\nSupported attribute categories: \n";
		// These are the categories it accepts in a request, which is not the same as the
		// attributes it reports above.
		Class<?>[] c=service.getSupportedAttributeCategories();
		for(int i=0;i<c.length;i++)
			s+=c[i].getName()+"\n";
		
		// The print service also declares which document
		// flavors it does support
		DocFlavor[] df=service.getSupportedDocFlavors();
		s+="\nDocFlavors:\n";
		for(int i=0;i<df.length;i++)
			s+=df[i]+"\n";
		return s;
	}
}

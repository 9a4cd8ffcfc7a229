package com.lanrerel.image;

import ca.mb.javajeff.jtwain.JTwain;
import ca.mb.javajeff.jtwain.JTwainException;

import com.lanrerel.NativeCode;
import com.lanrerel.ThirdParty;
import com.lanrerel.util.ResourceNotFoundException;

import java.awt.Image;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * Twain image acquisition wrapper.
 * 
 */
@NativeCode
@ThirdParty("uses javajeff.mb.ca classes for twain")
public class TwainAdapter
   {
   /**
    * Lazily created singleton; getInstance is synchronized, so at most one instance is ever built.
    */
   private static TwainAdapter twainAdapter = null;
   
   private TwainAdapter ()
      throws ResourceNotFoundException
      {
      // The native library must initialise before any acquisition; a failure throws and leaves no
      // instance behind.
      if (!JTwain.init())
         throw new ResourceNotFoundException
            ("Twain library not supported (library not in path?)");
      }
   
   /**
    * Returns an instance of the singleton TwainAdapter.
    * 
    * @return the TwainAdapter singleton
    * 
    * @throws ResourceNotFoundException if the twain library was not found
    * in the native library path
    */
   public synchronized static TwainAdapter getInstance ()
      throws ResourceNotFoundException
      {
      // The field is assigned only after the constructor returns, so a failed init stores nothing
      // and the next call tries again.
      if (twainAdapter == null)
         twainAdapter = new TwainAdapter ();
      return twainAdapter;
      }
   
   /**
    * Requests the source and acquires images from it.
    * 
    * @return the acquired images
    */
   public synchronized Image[]	requestAndAcquire ()
   	throws ImageTransferException
   	{
   		try
   			{
   			// Calls JTwain directly without opening the source manager or a source, and without
   			// the event-thread check used by the other methods.
   			return JTwain.acquire();
   			}
   		catch (final JTwainException ex)
   			{
   			throw new ImageTransferException (ex);
   			}
   	}
   
   /**
    * Acquires an image from the default source.
    * 
    * @return object with the image
    * 
    * @throws ImageTransferException if the image source had a problem
    * executing the request
    */
   public synchronized Image acquireImage ()
   	throws ImageTransferException
   	{
   	// getDefaultSource opens and closes the source manager once; acquire then opens it again for
   	// the actual transfer.
   	Image [] img = acquire(getDefaultSource());
   	if (img == null)
   		return null;
   	// A null or empty result gives null; any images after the first are dropped.
   	if (img.length < 1)
   		return null;
   	return img [0];
   	}
   
   /**
    * Acquires an image from the named source.
    * 
    * @param sourceName the named source
    * @return object with the image
    * 
    * @throws ImageTransferException if the image source had a problem
    * executing the request
    */
   public synchronized Image acquireImage (final String
   	sourceName)
   	throws ImageTransferException
   	{
   	Image [] img = acquire(sourceName);
   	if (img == null)
   		return null;
   	if (img.length < 1)
   		return null;
   	return img [0];
   	}
   
   /**
    * Acquires image(s) from the default source.
    * 
    * @return the acquired images
    * 
    * @throws ImageTransferException if the image source had a problem
    * executing the request
    */
   public synchronized Image [] acquire ()
   	throws ImageTransferException
   	{
   	return acquire(getDefaultSource());
   	}
   
   public synchronized ArrayList<Image> acquire (final int
   	count)
   	throws ImageTransferException
   	{
   	return acquire(getDefaultSource(), count);
   	}

   public synchronized ArrayList<Image> acquire (final String
   	sourceName, final int count)
   	throws ImageTransferException
   	{
   	// All TWAIN sessions here must run on the Swing event dispatch thread; other threads fail
   	// before any native call.
   	if (!SwingUtilities.isEventDispatchThread())
   		throw new RuntimeException ("must run in event thread");

   	try
   		{
   		// The source manager is opened before the data source and closed after it.
   		JTwain.openDSM(); // open source manager
   			
   		JTwain.openDS(sourceName); // open data source
   		ArrayList<Image> list = new ArrayList<Image> ();
   		// count is the number of acquire calls, not of images. Each call may yield several images
   		// or none, so the list size can differ from count. With count <= 0 the source is opened
   		// and closed with nothing acquired.
   		for (int i = 0; i < count; i++)
   			{
   			Image [] im = JTwain.acquire(); // get the image(s)
   			if (im != null)
   				for (Image image : im)
   					list.add(image);
            }
   		JTwain.closeDS(); // close data source
   		JTwain.closeDSM(); // close source manager
   		return list;
   		}
   	catch (final JTwainException ex)
   		{
   		throw new ImageTransferException (ex);
   		}
   	}

   /**
    * Acquires an image(s) from the named source.
    * 
    * @param sourceName the named source
    * @return object with the image
    * 
    * @throws ImageTransferException if the image source had a problem
    * executing the request
    */
   public synchronized Image [] acquire (final String
   	sourceName)
   	throws ImageTransferException
   	{
   	if (!SwingUtilities.isEventDispatchThread())
   		throw new RuntimeException ("must run in event thread");

   	try
   		{
   		JTwain.openDSM(); // open source manager
   			
   		JTwain.openDS(sourceName); // open data source
   		// May return null; the acquireImage overloads map null to a null image.
   		Image [] im = JTwain.acquire(); // get the image(s)
   		JTwain.closeDS(); // close data source
   		JTwain.closeDSM(); // close source manager
   		return im;
   		}
   	catch (final JTwainException ex)
   		{
   		throw new ImageTransferException (ex);
   		}
   	}
   
   /**
    * Returns the default source name.
    * 
    * @return the default source name
    * 
    * @throws ImageTransferException if the default source could not
    * be retrieved
    */
   public synchronized String getDefaultSource ()
   	throws ImageTransferException
   	{
   	if (!SwingUtilities.isEventDispatchThread())
   		throw new RuntimeException ("must run in event thread");

   	try
   		{
   		JTwain.openDSM(); // open source manager
   		// Only the source manager is opened here, since querying the default needs no data source.
   		String ds = JTwain.getDefaultDS();
   		JTwain.closeDSM(); // close source manager
   		return ds;
   		}
   	catch (final JTwainException ex)
   		{
   		throw new ImageTransferException (ex);
   		}
   	}
   
   /**
    * Returns a list of available image sources.
    * 
    * @return list of available image source names
    * 
    * @throws ImageTransferException if the image source had a problem
    * executing the request
    */
   public synchronized ArrayList<String> listSources ()
   	throws ImageTransferException
   	{
   	if (!SwingUtilities.isEventDispatchThread())
   		throw new RuntimeException ("must run in event thread");

   	ArrayList<String> list = new ArrayList<String> ();
   	try
   		{
   		JTwain.openDSM(); // open source manager
   		try
   			{
   			String name;
   			name = JTwain.getFirstDS();
   			// The first name is added before any check; the end of the list is signalled by
   			// getNextDS returning an empty name.
   			do
   				{
   	            list.add(name);
   	            name = JTwain.getNextDS();
   				}
   			while (!name.equals(""));
         }
   		catch (final JTwainException ex)
   			{
         // Reads the return and condition codes right after the failing call, while the source
         // manager is still open.
         throw new ImageTransferException
         	(", RC = " + JTwain.getRC () +
            ", CC = " + JTwain.getCC(0), ex);
   			}
         
         JTwain.closeDSM(); // close source manager
         return list;
   		}
   	catch (final JTwainException ex)
   		{
   		throw new ImageTransferException
   			(ex.getMessage() +
            ", RC = " + JTwain.getRC (), ex);
   		}
      }
   }

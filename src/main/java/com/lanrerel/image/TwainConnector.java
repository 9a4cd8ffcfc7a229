/*
 * Acquires one image from a TWAIN source through TwainConnect. The acquisition runs on a new
 * thread, and the caller waits on the TwainConnect instance for up to the timeout. A listener
 * stores the captured image in a one-element array, and the worker sets a done flag and notifies
 * under the same lock. Any runtime failure from the worker is rethrown to the caller; otherwise
 * the call returns the captured image, or null if none arrived. Every overload ends in the
 * two-argument form.
 */
package com.lanrerel.image;

import com.lanrerel.NativeCode;
import com.lanrerel.ThirdParty;
import com.lanrerel.util.gui.Menus;
import com.twainconnect.core.TwainConnect;
import com.twainconnect.core.TwainConnectException;
import com.twainconnect.core.TwainEvent;
import com.twainconnect.core.TwainEventListener;

import java.awt.Component;
import java.awt.image.BufferedImage;

import javax.swing.JOptionPane;

/**
 * Simple adapter for using TwainConnect.
 * 
 */
@NativeCode
@ThirdParty("uses www.twainconnect.com libraries")
public class TwainConnector
   {
   /**
    * Wait limit in milliseconds; once it passes, the caller returns whatever has been captured so
    * far, possibly null.
    */
   static long timeout = 30000;
   /**
    * Result of the latest call, shared by all callers and reset to null at the start of each
    * acquisition.
    */
   static BufferedImage image = null;
   
   public static BufferedImage acquireImage ()
      {
      return acquireImage(null, (String)null);
      }
   
   public synchronized static BufferedImage acquireImage
      (final Component parent)
      throws RuntimeException
      {
      return acquireImage(parent, (String)null);
      }
   
   public synchronized static BufferedImage acquireImage (final String
      twainSource)
      throws RuntimeException
      {
      return acquireImage(null, twainSource);
      }
   
   public synchronized static BufferedImage acquireImage (final Component parent,
      final String twainSource)
      throws RuntimeException
      {
      try
         {
         final TwainConnect t = new TwainConnect ();
         // One-element arrays let the anonymous listener and the worker thread store results that
         // the waiting caller reads after the wait.
         final BufferedImage [] captured = new BufferedImage [1];
         final boolean [] done = new boolean [1];
         final RuntimeException [] failure = new RuntimeException [1];
         image = null;
         TwainEventListener l = new TwainEventListener ()
            {

            public void twainImageCaptured (TwainEvent ev)
               {
               captured[0] = ev.getBufferedImage();
               }
         };
         t.addTwainListener(l);
         
         if (!t.isTwainAvailble())
            throw new RuntimeException ("no twain available");
         
         // acquire in a separate thread and wait (with timeout) for it to finish
         new Thread (new Runnable ()
            {
            public void run ()
               {
               try
                  {
                  String s = twainSource;
                  // With no source given, the user picks one; cancelling leaves s null, so nothing
                  // is acquired and the call returns null.
                  if (s == null)
                     s = getTwainSource (parent, t);
                  if (s != null)
                     t.acquire(s);
                  }
               catch (TwainConnectException ex)
                  {
                  // A TwainConnectException is reported here in a dialog rather than passed to the
                  // caller, who then gets a null image.
                  ex.printStackTrace();
                  Menus.showExceptionDialog (parent, ex);
                  }
               catch (RuntimeException ex)
                  {
                  failure[0] = ex;
                  }
                  
               // Setting done and notifying under the lock of t pairs with the caller's
               // check-then-wait, so a worker that finishes before the caller waits is not missed.
               synchronized (t)
                  {
                  done[0] = true;
                  t.notify();
                  }
               }
            }).start();
         
         try
            {
            synchronized (t)
               {
               try
                  {
                  // A single wait ends on notify or after timeout milliseconds.
                  if (!done[0])
                     t.wait(timeout);
                  }
                  catch (InterruptedException ex)
                  {
                  throw new RuntimeException (ex);
                  }
               }
            }
         catch (RuntimeException ex)
            {
            throw new RuntimeException (ex);
            }
         
         // Runtime failures from the worker, such as having no data sources, surface here on the
         // caller's thread.
         if (failure[0] != null)
            throw failure[0];
         image = captured[0];
         return image;
         }
      catch (TwainConnectException ex)
         {
         throw new RuntimeException (ex);
         }
      }
   
   static String getTwainSource (Component parent, final TwainConnect
      t)
      throws TwainConnectException
      {
      final String [] sources = t.getAvailableSources();
      if (sources == null)
         throw new RuntimeException ("no twain data sources");
      
      // Returns the chosen source name, or null if the dialog is cancelled.
      return (String)JOptionPane.showInputDialog
         (parent, "select TWAIN source",
            "acquire image", JOptionPane.PLAIN_MESSAGE, null, sources, null);
      }
   }

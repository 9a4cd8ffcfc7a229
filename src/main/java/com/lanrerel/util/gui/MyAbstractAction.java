/*
 * Provides a base for Swing actions that run a subclass's performAction only after optional
 * license and user checks pass. On each trigger, actionPerformed resolves a parent component and
 * checks the license. It then fetches the user from userRetriever and runs checkAccess: the access
 * filter or a default enabled check, then every required right, then an optional password prompt.
 * Registered interface monitors are told before and after the timed performAction call, and any
 * throwable ends in doh, which logs it and shows an exception dialog. The execute helpers run work
 * on a new thread and hand results or follow-up tasks back to the event thread. Static factories
 * wrap entries and lists as retrievers.
 */
package com.lanrerel.util.gui;

import com.lanrerel.Licensed;
import com.lanrerel.Settings;
import com.lanrerel.calendar.Stopwatch;
import com.lanrerel.db.DBEntry;
import com.lanrerel.db.DBReference;
import com.lanrerel.db.DefaultDBReference;
import com.lanrerel.db.JUserLoginPanel;
import com.lanrerel.db.Stub;
import com.lanrerel.db.User;
import com.lanrerel.io.Data;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Handler;
import com.lanrerel.util.InterfaceMonitor;
import com.lanrerel.util.ListRetriever;
import com.lanrerel.util.Placeholder;
import com.lanrerel.util.Task;
import com.lanrerel.util.ValueRetriever;
import com.lanrerel.util.VerboseFilter;
import com.lanrerel.util.logging.Level;
import com.lanrerel.util.logging.Logger;
import com.lanrerel.util.logging.LoggerProvider;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

@Licensed
public abstract class MyAbstractAction extends AbstractAction implements LoggerProvider
{
  private static final long serialVersionUID = 510391242583922815L;

  public MyAbstractAction ()
  {
    this (null, null, null);
  }

  public MyAbstractAction (String name)
  {
    this (name, null, null);
  }

  public MyAbstractAction (Icon icon)
  {
    this (null, null, icon);
  }

  public MyAbstractAction (String name, String description, Icon icon)
  {
    this (name, description, icon, null);
  }

  public MyAbstractAction (String name,
                           String description,
                           Icon icon,
                           Component parent)
  {
    this (name, description, icon, parent, null);
  }

  public MyAbstractAction (String name,
                           String description,
                           Icon icon,
                           Component parent,
                           Logger logger)
  {
    this (name, description, icon, parent, logger, null, false);
  }

  public MyAbstractAction (String name,
                           String description,
                           Icon icon,
                           Component parent,
                           Logger logger,
                           ValueRetriever<User> userRetriever,
                           boolean requiresLicense)
  {
    super (name, icon);
    if (description != null)
    {
      this.putValue (AbstractAction.SHORT_DESCRIPTION, description);
    }
    this.parent = parent;
    // A null logger is replaced here so that getLogger and every log call in this class always
    // have a Logger to use.
    this.logger = (logger == null) ? new Logger() : logger;
    this.userRetriever = userRetriever;
    this.requiresLicense = requiresLicense;
  }

  /**
   * Called only from actionPerformed, once the license and access checks have passed. Anything it
   * throws is reported to the interface monitors and then passed to doh with the same parent
   * component.
   */
  protected abstract void performAction (ActionEvent ev, Component parent)
                                                                          throws Exception;

  private Component parent;
  private final Logger logger;
  /**
   * When this is null, actionPerformed skips checkAccess entirely, but it refuses to run if a
   * password, an access filter or required rights are configured.
   */
  protected ValueRetriever<? extends User> userRetriever;
  protected ValueRetriever<? extends Component> parentRetriever;
  /**
   * Every right in this set must be held by the user. Each right is checked by checkAccess after
   * the filter or default check, whichever one applies.
   */
  private final Set<Object> requiredUserRights = Collections.synchronizedSet (new HashSet<Object>());
  private boolean requiresPassword;
  private boolean requiresLicense;
  private final ArrayList<InterfaceMonitor> imonitors = new ArrayList<InterfaceMonitor>();
  /**
   * When set, this filter replaces the default null-and-enabled test in checkAccess. The required
   * rights are still checked afterwards.
   */
  private Filter<? super User> userAccessFilter;

  public Filter<? super User> getUserAccessFilter()
  {
    return userAccessFilter;
  }

  public synchronized void setUserAccessFilter (Filter<? super User> userAccessFilter)
  {
    this.userAccessFilter = userAccessFilter;
  }

  /**
   * Accepts a user holding at least one of the rights. For example, with rights A and B, a user
   * holding only B passes. An empty array rejects everyone. A null user makes hasAccess throw a
   * NullPointerException, which checkAccess reports as "no user present".
   */
  public synchronized void setDisjunctAccessFilter (final Object... accessRights)
  {
    setUserAccessFilter (new Filter<User>()
    {
      @Override
      public boolean accept (User user)
      {
        for (Object right : accessRights)
        {
          if (user.hasAccess (right))
          {
            return true;
          }
        }
        return false;
      }
    });
  }

  public void setMnemonicKey (int mnemonicKey)
  {
    this.putValue (AbstractAction.MNEMONIC_KEY, mnemonicKey);
  }

  public void setHelpText (String helpText)
  {
    this.putValue (AbstractAction.LONG_DESCRIPTION, helpText);
  }

  public String getHelpText ()
  {
    Object value = this.getValue (AbstractAction.LONG_DESCRIPTION);
    return (value == null) ? null : value.toString();
  }

  public ValueRetriever<? extends User> getUserRetriever ()
  {
    return userRetriever;
  }

  public synchronized void setUserRetriever (ValueRetriever<? extends User> userRetriever)
  {
    this.userRetriever = userRetriever;
  }

  public boolean requiresPassword ()
  {
    return requiresPassword;
  }

  @Override
  public Logger getLogger ()
  {
    return logger;
  }

  public boolean requiresLicense ()
  {
    return requiresLicense;
  }

  public synchronized void setRequiresLicense (boolean flag)
  {
    requiresLicense = flag;
  }

  /**
   * The returned set is read-only but backed by the live set, so rights added later are visible
   * through it.
   */
  protected synchronized Set<Object> getRequiredUserRights ()
  {
    return Collections.unmodifiableSet (requiredUserRights);
  }

  public synchronized void setRequiresPassword (boolean requiresPassword)
  {
    this.requiresPassword = requiresPassword;
  }

  /**
   * The entry is captured once. Each call builds a fresh Stub from the entry's current ID,
   * toString and runtime class.
   */
  public static <T extends DBEntry> ValueRetriever<Stub<T>> createStubRetriever (final T entry)
  {
    return new ValueRetriever<Stub<T>>()
    {
      @Override
      public Stub<T> getRelevantValue ()
      {
        return new Stub<T> (entry.getID(), entry.toString(),
                            (Class<T>) entry.getClass());
      }
    };
  }

  /**
   * Each call asks the wrapped retriever again. A null entry yields null instead of a stub, and an
   * IOException from the retriever propagates.
   */
  public static <T extends DBEntry> ValueRetriever<Stub<T>> createStubRetriever (final ValueRetriever<T> retriever)
  {
    return new ValueRetriever<Stub<T>>()
    {
      @Override
      public Stub<T> getRelevantValue () throws IOException
      {
        T entry = retriever.getRelevantValue();
        if (entry == null)
        {
          return null;
        }
        return new Stub<T> (entry.getID(), entry.toString(),
                            (Class<T>) entry.getClass());
      }
    };
  }

  public static <T extends DBEntry> ValueRetriever<DBReference> createReferenceRetriever (final ValueRetriever<T> retriever)
  {
    return new ValueRetriever<DBReference>()
    {
      @Override
      public DBReference getRelevantValue () throws IOException
      {
        T entry = retriever.getRelevantValue();
        if (entry == null)
        {
          return null;
        }
        return new DefaultDBReference (
                                        entry.getID(),
                                        (Class<T>) entry.getClass(),
                                        entry.toString());
      }
    };
  }

  /**
   * Hands back the given list instance itself, so later changes to that list are seen by whoever
   * uses the retriever.
   */
  public static <T> ListRetriever<T> createListRetriever (final List<T> list,
                                                          final String listDescription)
  {
    return new ListRetriever<T>()
    {
      @Override
      public List<T> getRelevantList ()
      {
        return list;
      }

      @Override
      public String getRelevantListDescription ()
      {
        return listDescription;
      }
    };
  }

  /**
   * The password flag is cleared for the duration of the check, so this test never opens a prompt.
   * It is restored in finally even when checkAccess throws. Holding the lock keeps other
   * synchronized callers from seeing the cleared flag. Only AccessControlException maps to false;
   * other runtime exceptions propagate.
   */
  public synchronized boolean isAccessibleBy (User user)
  {
    boolean rptemp = this.requiresPassword;
    this.requiresPassword = false;
    try
    {
      checkAccess (user);
      return true;
    }
    catch (AccessControlException ex)
    {
      return false;
    }
    finally
    {
      requiresPassword = rptemp;
    }
  }

  /**
   * The checks run in a fixed order and the first failure throws an AccessControlException: the
   * access filter or the default null-and-enabled check, then each required right, then the
   * password prompt.
   */
  public synchronized void checkAccess (User user) throws AccessControlException
  {
    if (userAccessFilter != null)
    {
      boolean flag;
      try
      {
        // A filter that dereferences a null user throws a NullPointerException, which is reported
        // here as a missing user.
        flag = userAccessFilter.accept (user);
      }
      catch (NullPointerException ex)
      {
        throw new AccessControlException ("no user present");
      }
      if (!flag)
      {
        // The rejection message is taken from the filter through VerboseFilter.Adapter, with the
        // given text as the fallback.
        String msg = VerboseFilter.Adapter.extractMessage (userAccessFilter,
                                                           user,
                                                           "user not accepted by filter");
        throw new AccessControlException (msg);
      }
    }
    else
    {
      if (user == null)
      {
        throw new AccessControlException ("no user present");
      }
      if (!user.isEnabled ())
      {
        throw new AccessControlException ("given user not enabled");
      }
    }

    // The null test inside the loop matters only when a filter has accepted a null user. With no
    // required rights, such a user passes this stage.
    for (Object right : requiredUserRights)
    {
      if (user == null)
      {
        throw new AccessControlException ("no user present");
      }
      if (!user.hasAccess (right))
      {
        throw new AccessControlException ("given user has no access right for " + right);
      }
    }
    // The modal prompt opens over getParent() with the action's NAME as its title. A null result,
    // as when the dialog is cancelled, is reported separately from a wrong password.
    if (requiresPassword)
    {
      char[] pwd = FormHelper.enterPassword (this.getParent(),
                                             (String)this.getValue (AbstractAction.NAME),
                                             Menus.language().getString ("enter login password to continue"),
                                             null);
      if (pwd == null)
      {
        throw new AccessControlException (Menus.language().getString ("no password given"));
      }
      if (!user.checkPassword (pwd))
      {
        throw new AccessControlException (Menus.language().getString ("wrong password"));
      }
    }

  }

  /**
   * A null array is ignored. Because the rights are kept in a set, duplicates collapse into one
   * entry.
   */
  public void addRequiredAccessRights (Object... rights)
  {
    if (rights != null)
    {
      for (Object right : rights)
      {
        addRequiredAccessRight (right);
      }
    }
  }

  /**
   * Returns false when the right was already required.
   */
  public boolean addRequiredAccessRight (Object right)
  {
    return requiredUserRights.add (right);
  }

  public ValueRetriever<? extends Component> getParentRetriever ()
  {
    return parentRetriever;
  }

  public synchronized void setParentRetriever (ValueRetriever<? extends Component> parentRetriever)
  {
    this.parentRetriever = parentRetriever;
  }

  /**
   * An explicit or retrieved parent takes precedence. The event and the focus state are used only
   * when getParent() yields null.
   */
  protected Component determineParentComponent (ActionEvent ev)
  {
    Component pc = getParent();
    if (pc == null)
    {
      pc = findParent (ev);
    }
    return pc;
  }

  /**
   * Tries the event source if it is a Component, then the keyboard focus owner, then the
   * JOptionPane root frame. The adjustments below are applied once each, in order: a menu item
   * becomes its window ancestor, and a table or list becomes its container. For example, a click
   * on a JMenuItem resolves to the window that contains that item.
   */
  public static Component findParent (EventObject ev)
  {
    Component parent = null;
    if (ev != null)
    {
      if (ev.getSource() instanceof Component)
      {
        parent = (Component)ev.getSource();
      }
    }
    if (parent == null)
    {
      parent = KeyboardFocusManager.getCurrentKeyboardFocusManager()
                                   .getFocusOwner();
    }
    if (parent == null)
    {
      parent = JOptionPane.getRootFrame();
    }
    if (parent instanceof JMenuItem)
    {
      parent = SwingUtilities.getWindowAncestor (parent);
    }
    if (parent instanceof JTable)
    {
      parent = parent.getParent();
    }
    if (parent instanceof JList)
    {
      parent = parent.getParent();
    }
    return parent;
  }

  public void setParent (Component parent)
  {
    this.parent = parent;
  }

  /**
   * An explicit parent wins, then parentRetriever is asked on each call. An IOException from the
   * retriever is rethrown unchecked, and null is returned when neither source is set.
   */
  public Component getParent ()
  {
    if (parent != null)
    {
      return parent;
    }
    if (parentRetriever != null)
    {
      try
      {
        return parentRetriever.getRelevantValue();
      }
      catch (IOException ex)
      {
        throw new RuntimeException (ex);
      }
    }
    return null;
  }

  /**
   * Standard output is drained before waitFor, so a child that writes a lot does not block on a
   * full pipe. Standard error is drained on its own thread, and after a non-zero exit its text
   * becomes the RuntimeException message. Returns null when output is not captured.
   */
  public String runCommand (boolean captureOutput, String... command)
                                                                     throws IOException,
                                                                     InterruptedException
  {
    Process p = new ProcessBuilder (command).start();
    final ByteArrayOutputStream eout = new ByteArrayOutputStream();
    // The returned thread is joined after waitFor, so eout holds all of standard error before it
    // is read.
    Thread et = Data.drain (p.getErrorStream(), eout, true);
    OutputStream stream = captureOutput ? new ByteArrayOutputStream()
                                       : Data.SINK;
    // When output is not captured, standard output is still read fully but goes into Data.SINK.
    Data.transfer (p.getInputStream(), stream);
    int r = p.waitFor();
    et.join();
    if (r != 0)
    {
      // ByteArrayOutputStream.toString() decodes the error bytes with the platform default
      // charset.
      throw new RuntimeException (eout.toString());
    }
    if (!captureOutput)
    {
      return null;
    }
    ByteArrayOutputStream bout = (ByteArrayOutputStream)stream;
    return bout.toString();
  }

  /**
   * The call runs on a new thread, and its result is stored in the placeholder before the handler
   * is queued with invokeLater. That ordering lets the handler read it on the event thread. With a
   * null call the handler gets the placeholder's unset value, and a null handler makes the queued
   * step do nothing. If the call throws, the handler is skipped and doh runs on the background
   * thread with the parent captured at the start.
   */
  public <T> void execute (final Callable<T> call,
                           final Handler<? super T, ?> handler)
  {
    final Component parent = this.getParent();
    final Placeholder<T> placeholder = new Placeholder<T>();
    Runnable r = new Runnable()
    {
      @Override
      public void run ()
      {
        if (handler == null)
        {
          return;
        }
        try
        {
          handler.handle (MyAbstractAction.this, placeholder.getValue());
        }
        catch (Exception ex)
        {
          MyAbstractAction.this.doh (ex, parent);
        }
      }
    };

    Runnable caller = new Runnable()
    {
      @Override
      public void run ()
      {
        try
        {
          if (call != null)
          {
            placeholder.setValue (call.call());
          }
          SwingUtilities.invokeLater (r);
        }
        catch (Exception ex)
        {
          MyAbstractAction.this.doh (ex, parent);
        }
      }
    };
    new Thread (caller).start();
  }

  /**
   * Runs the task on a new thread with no event-thread follow-up. The thread is returned so
   * callers can join it.
   */
  public Thread runInBackground (Task<?> task)
  {
    return execute (task, null);
  }

  /**
   * The finishing task is queued on the event thread only after the background task completes
   * without throwing. A failure in the background skips it and goes to doh instead. Both tasks
   * report errors against the parent captured when this method was called.
   */
  public Thread execute (final Task<?> backgroundTask,
                         final Task<?> finishingTaskInEventThread)
  {
    final Component parent = this.getParent();
    Runnable r = finishingTaskInEventThread == null ? null : new Runnable()
    {
      @Override
      public void run ()
      {
        try
        {
          finishingTaskInEventThread.runTask();
        }
        catch (Exception ex)
        {
          MyAbstractAction.this.doh (ex, parent);
        }
      }
    };

    Runnable bt = new Runnable()
    {
      @Override
      public void run ()
      {
        try
        {
          if (backgroundTask != null)
          {
            backgroundTask.runTask();
          }
          if (r != null)
          {
            SwingUtilities.invokeLater (r);
          }
        }
        catch (Exception ex)
        {
          MyAbstractAction.this.doh (ex, parent);
        }
      }
    };
    Thread t = new Thread (bt);
    t.start();
    return t;
  }

  @Override
  @Licensed
  public synchronized void actionPerformed (ActionEvent ev)
  {
    Component fp = determineParentComponent (ev);

    if (requiresLicense)
    {
      try
      {
        Settings.checkLicense (this);
      }
      catch (SecurityException ex)
      {
        logger.log (this, Level.WARNING, ex,
                    "Sorry, no license available to perform this action.");
        Menus.showWarning (fp, ex);
        return;
      }
    }

    User user = null;
    try
    {
      // An IOException from the retriever escapes as a RuntimeException before any access check
      // runs or any dialog is shown.
      user = userRetriever == null ? null : userRetriever.getRelevantValue();
    }
    catch (IOException ex1)
    {
      throw new RuntimeException (ex1);
    }

    if (userRetriever != null)
    {
      try
      {
        checkAccess (user);
      }
      catch (AccessControlException ex)
      {
        logger.log (this, Level.WARNING, ex,
                    "user has no rights to perform this action", user);
        Menus.showWarning (fp, ex);
        return;
      }
    }
    else
    {
      // With no retriever and no password, filter or required rights configured, the action runs
      // with a null user. With any of them configured, this throws to the caller instead of
      // showing a warning.
      if ( (requiresPassword) || (userAccessFilter != null) ||
          (!requiredUserRights.isEmpty()))
      {
        throw new AccessControlException ("no user retrieval configured to check user rights and password");
      }
    }

    Method method = null;
    Object[] args = null;
    Stopwatch sw = null;
    // A snapshot is taken, so monitors added or removed while the action runs do not affect this
    // invocation.
    InterfaceMonitor[] ims = this.getInterfaceMonitors();
    try
    {
      String paramString = ev == null ? null : ev.paramString();
      // The reflection lookup happens only when monitors exist; otherwise method and args stay
      // null. A throwable returned by any prepareInvocation is thrown to abort the action before
      // performAction runs.
      if (ims.length > 0)
      {
        method = this.getClass().getMethod ("actionPerformed", ActionEvent.class);
        args = new Object[]
        {ev};
        for (InterfaceMonitor im : ims)
        {
          Throwable t = im.prepareInvocation (this, method, args);
          if (t != null)
          {
            throw t;
          }
        }
      }
      logger.log (this, Level.DEFAULT, "performing action: " +
                                       this.getValue (AbstractAction.NAME),
                  user, getClass().getName(), paramString,
                  JUserLoginPanel.getDefaultLocation());
      // The stopwatch starts just before performAction. If the failure happens earlier, sw is
      // still null and the monitors receive -1 as the elapsed time.
      sw = new Stopwatch (true);
      performAction (ev, fp);
      for (InterfaceMonitor im : ims)
      {
        im.methodInvoked (this, method, args, sw.elapsed(), void.class, null);
      }
    }
    catch (Throwable ex)
    {
      // Every monitor is told about the throwable, including a veto from prepareInvocation. If a
      // success notification throws, control lands here and the monitors are notified a second
      // time, now with that exception.
      for (InterfaceMonitor im : ims)
      {
        im.methodInvoked (this, method, args,
                          sw == null ? -1L : sw.elapsed(), void.class, ex);
      }
      doh (ex, fp);
    }
  }

  public Object getFormValue (Form form, Object defaultValue) throws IOException
  {
    // The default value is wrapped in a Placeholder so that both overloads go through the same
    // retriever path.
    return getFormValue (form, new Placeholder (defaultValue));
  }

  public Object getFormValue (Form form, ValueRetriever<?> retriever) throws IOException
  {
    // The action's NAME value is passed to FormHelper together with the form and the retriever.
    return FormHelper.getFormValue (form, retriever, (String)this.getValue (NAME));
  }

  public synchronized boolean add (InterfaceMonitor im)
  {
    return imonitors.add (im);
  }

  public synchronized boolean remove (InterfaceMonitor im)
  {
    return imonitors.remove (im);
  }

  /**
   * Returns a copy, so callers iterate it without holding this object's lock.
   */
  public synchronized InterfaceMonitor[] getInterfaceMonitors ()
  {
    return imonitors.toArray (new InterfaceMonitor [imonitors.size()]);
  }

  protected void doh (Throwable ex)
  {
    doh (ex, getParent());
  }

  /**
   * Prints the stack trace, logs the throwable through this action's logger, then shows a modal
   * exception dialog over the given parent.
   */
  protected void doh (Throwable ex, Component parent)
  {
    ex.printStackTrace();
    logger.log (this, ex);
    Menus.showExceptionDialog (parent, ex);
  }

}

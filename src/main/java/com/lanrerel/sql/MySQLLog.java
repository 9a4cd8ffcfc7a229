/*
 * Acts as the MySQL driver's log and its profiler event handler, forwarding both into one Logger
 * that callers reach through getLogger. Plain messages are logged as text; profiler events get a
 * level from their type and the parameters duration and event, which PROFILER_EXTRACTOR later
 * reads back from index 1. When enabled, durations of query events are also added to a DataMap
 * keyed by message. logStackTraceOnQuery attaches a file writer to the log of an open connection,
 * writing filtered events with stack traces.
 */
package com.lanrerel.sql;

import com.lanrerel.ThirdParty;
import com.lanrerel.math.DataMap;
import com.lanrerel.math.DataPoint;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Misc;
import com.lanrerel.util.PatternExtractor;
import com.lanrerel.util.Strings;
import com.lanrerel.util.UniversalComparator;
import com.lanrerel.util.logging.Level;
import com.lanrerel.util.logging.LogEntry;
import com.lanrerel.util.logging.LogEntryFormatter;
import com.lanrerel.util.logging.LogException;
import com.lanrerel.util.logging.LogFile;
import com.lanrerel.util.logging.Logger;
import com.lanrerel.util.logging.LoggerProvider;
import com.mysql.jdbc.Connection;
import com.mysql.jdbc.MySQLConnection;
import com.mysql.jdbc.log.StandardLogger;
import com.mysql.jdbc.profiler.ProfilerEvent;
import com.mysql.jdbc.profiler.ProfilerEventHandler;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Properties;

@ThirdParty("com.mysql.jdbc")
public class MySQLLog extends StandardLogger implements ProfilerEventHandler, LoggerProvider
{
  /**
   * Returns the ProfilerEvent consumeEvent stores as second parameter, or null for entries with
   * fewer than two parameters or another object there, such as the properties logged by init.
   */
  public static final PatternExtractor<LogEntry, ProfilerEvent> PROFILER_EXTRACTOR
          = new PatternExtractor<LogEntry, ProfilerEvent>()
  {
    public ProfilerEvent extractPattern(final LogEntry entry)
    {
      if(entry.getParameters() == null || entry.getParameters().length < 2)
        return null;
      if(!(entry.getParameters()[1] instanceof ProfilerEvent))
        return null;
      return (ProfilerEvent)entry.getParameters()[1];
    }
  };

  static class MySQLLevel extends Level
  {
    private static final long serialVersionUID = -3473411659497498442L;

    protected MySQLLevel(final String text, final int compareValue)
    {
      super(text, compareValue);
    }
  }

  /**
   * compareValue orders the driver levels from WARN at 10 down to PREPARE at -10, with QUERY at 0.
   */
  public static final Level LEVEL_WARN = new MySQLLevel("WARN", 10);
  public static final Level LEVEL_OBJECT_CREATION = new MySQLLevel("OBJECT_CREATION", 5);
  public static final Level LEVEL_SLOW_QUERY = new MySQLLevel("SLOW_QUERY", 3);
  public static final Level LEVEL_EXECUTE = new MySQLLevel("EXECUTE", 1);
  public static final Level LEVEL_QUERY = new MySQLLevel("QUERY", 0);
  public static final Level LEVEL_FETCH = new MySQLLevel("FETCH", -5);
  public static final Level LEVEL_PREPARE = new MySQLLevel("PREPARE", -10);
  /**
   * Receives every message and event, so writers and settings added to it, as in
   * logStackTraceOnQuery, apply to all of them.
   */
  private Logger logger = new Logger();
  private DataMap<String> dataMap = new DataMap<String>();
  /**
   * Off by default, so no durations are collected until setEnableDataMap(true).
   */
  private boolean enableDataMap = false;

  public MySQLLog()
  {
    this(MySQLLog.class.getName());
  }

  public MySQLLog(final String name)
  {
    super(name);
  }

  public Logger getLogger()
  {
    return logger;
  }

  public boolean isEnableDataMap()
  {
    return enableDataMap;
  }

  public synchronized void setEnableDataMap(boolean enableDataMap)
  {
    this.enableDataMap = enableDataMap;
  }

  /**
   * Passes the limit to DataMap.limitSize with the reversed sum ordering of data points.
   */
  public synchronized void setDataLimit(int limit)
  {
    dataMap.limitSize(limit, UniversalComparator.reverse(DataPoint.SUM_COMPARATOR));
  }

  public DataMap<String> getDataMap()
  {
    return dataMap;
  }

  @Override
  protected void logInternal(final int level, final Object msg, final Throwable exception)
  {
    // The level and throwable are not forwarded; a non-event message is logged as its
    // String.valueOf text, e.g. null as "null".
    if(msg instanceof ProfilerEvent)
    {
      consumeEvent((ProfilerEvent)msg);
    }
    else
    {
      logger.log(String.valueOf(msg));
    }
  }

  /**
   * Lets a subclass send a message through StandardLogger's own output instead of the Logger.
   */
  protected void logInternalStandard(final int level, final Object msg, final Throwable exception)
  {
    super.logInternal(level, msg, exception);
  }

  public void init(final Connection conn, final Properties props) throws SQLException
  {
    // ProfilerEventHandler setup hook; logs BEGIN with the connection and properties as
    // parameters.
    logger.log(this, Level.BEGIN, "connection initialized", conn, props);
  }

  public void destroy()
  {
    logger.log(this, Level.END, "connection destroyed");
  }

  public void consumeEvent(final ProfilerEvent evt)
  {
    logger.log(this, determineLevel(evt), evt.getMessage(), determineParams(evt));
    // Only TYPE_QUERY events feed the data map; a null message is keyed as n/a so its duration
    // still counts.
    if(enableDataMap && evt.getEventType() == ProfilerEvent.TYPE_QUERY)
    {
      final String msg = evt.getMessage();
      dataMap.add(msg == null ? "n/a" : msg, evt.getEventDuration());
    }
  }

  /**
   * Index 1 must stay the event itself, because PROFILER_EXTRACTOR reads it from there.
   */
  protected Object[] determineParams(final ProfilerEvent evt)
  {
    return new Object[]
            {
              evt.getEventDuration(), evt
            };
  }

  protected Level determineLevel(final ProfilerEvent ev)
  {
    switch(ev.getEventType())
    {
      case ProfilerEvent.TYPE_WARN:
        return LEVEL_WARN;
      case ProfilerEvent.TYPE_OBJECT_CREATION:
        return LEVEL_OBJECT_CREATION;
      case ProfilerEvent.TYPE_PREPARE:
        return LEVEL_PREPARE;
      case ProfilerEvent.TYPE_QUERY:
        return LEVEL_QUERY;
      case ProfilerEvent.TYPE_EXECUTE:
        return LEVEL_EXECUTE;
      case ProfilerEvent.TYPE_FETCH:
        return LEVEL_FETCH;
      case ProfilerEvent.TYPE_SLOW_QUERY:
        return LEVEL_SLOW_QUERY;
    }
    // Any event type outside the seven handled ones ends in AssertionError rather than a default
    // level.
    throw new AssertionError();
  }

  public static void logStackTraceOnQuery(final java.sql.Connection con,
                                          final File logFile,
                                          final Filter<ProfilerEvent> filter)
  throws SQLException, IOException
  {
    // The connection's driver log must be a MySQLLog, for example one named through
    // MySQLHelper.configureLogger, or the cast fails.
    final MySQLLog mlog = (MySQLLog)Misc.unwrap(con, MySQLConnection.class).getLog();
    final Logger logger = mlog.getLogger();
    // Stack capture is switched on for the shared Logger, so it affects every writer, not only
    // this file.
    logger.setIncludeStack(true);

    final LogFile mlogfile = new LogFile(logFile);
    mlogfile.setLogFilter(new Filter<LogEntry>()
    {
      public boolean accept(final LogEntry entry)
      {
        // Without a filter every entry is written, plain messages included; with one, only entries
        // carrying a ProfilerEvent it accepts.
        if(filter == null) return true;
        final ProfilerEvent ev = MySQLLog.PROFILER_EXTRACTOR.extractPattern(entry);
        return ev != null && filter.accept(ev);
      }
    });
    mlogfile.setLogFormatter(new LogEntryFormatter<String>()
    {
      DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

      public String formatLogEntry(final LogEntry entry) throws LogException
      {
        // Each record is the date, the duration when an event is present, the message, the stack
        // trace and a blank line.
        final StringBuilder sb = new StringBuilder(df.format(entry.getDate()));
        final ProfilerEvent ev = MySQLLog.PROFILER_EXTRACTOR.extractPattern(entry);
        if(ev != null) sb.append(" (duration: " + ev.getEventDuration() + ")");
        sb.append(": " + entry.getMessage());
        sb.append(Strings.lb);
        sb.append(entry.getStackTraceAsString(false));
        sb.append(Strings.lb);
        sb.append(Strings.lb);
        return sb.toString();
      }
    });
    logger.addWriter(mlogfile);
  }
}

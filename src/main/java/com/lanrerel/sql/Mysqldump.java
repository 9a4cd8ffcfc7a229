/*
 * Runs the mysqldump client to write databases into a file and the mysql client to load a file
 * back into one database. Server, credentials, database and table names and switches are held in
 * fields set by chainable setters or read from Settings, and each run turns them into a command
 * line. Every public method synchronizes on the instance, so settings cannot change while a
 * command is built. The file is copied by a Runnable on the caller's thread when waiting or on a
 * new thread otherwise, and the started Process is returned either way.
 */
package com.lanrerel.sql;

import com.lanrerel.Debug;
import com.lanrerel.Settings;
import com.lanrerel.io.Data;
import com.lanrerel.util.CipherKey;
import com.lanrerel.util.Monitor;
import com.lanrerel.util.logging.Level;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

public class Mysqldump
{
  /**
   * A null command path runs the plain name mysqldump, resolved by the operating system.
   */
  private String mysqldumpCommand, server, user, password;
  private boolean compress;
  private String[] databases, tables;
  private boolean skipOpt;
  /**
   * When null, loadFrom runs the mysql file beside the dump command.
   */
  private String mysqlCommand;

  public Mysqldump()
  {
  }

  public Mysqldump(final String mysqldumpCommand)
  {
    setMysqldump(mysqldumpCommand);
  }

  /**
   * Command paths, compress and skipOpt are kept.
   */
  public synchronized void clear()
  {
    server = user = password = null;
    databases = null;
    tables = null;
  }

  //cipherKey, db.server, db.user, db.password, db.name
  public synchronized void configureFromSettings(String prefix)
  {
    // Keys are read with the prefix in front, e.g. prefix 'backup.' reads backup.db.server.
    prefix = prefix == null ? "" : prefix;

    final String key = Settings.getProperty(prefix + "cipherKey");
    CipherKey cipher = null;
    if(key != null)
    {
      try
      {
        cipher = new CipherKey(key);
      }
      catch(GeneralSecurityException ex)
      {
        throw new RuntimeException(ex);
      }
    }
    // The server is overwritten even when absent, and a missing db.name leaves an empty database
    // list, so storeTo dumps all databases and loadFrom refuses to run; an absent user or password
    // keeps its earlier value.
    setServer(Settings.getProperty(prefix + "db.server"));
    final String name = Settings.getProperty(prefix + "db.name");
    setDatabase(name == null ? new String[0] : new String[] { name });
    String u = Settings.getProperty(prefix + "db.user");
    if(u != null)
    {
      // With a cipherKey setting, the stored user and password pass through CipherKey.get before
      // use.
      if(cipher != null) u = cipher.get(u);
      setUser(u);
    }
    String pwd = Settings.getProperty(prefix + "db.password");
    if(pwd != null)
    {
      if(cipher != null) pwd = cipher.get(pwd);
      setPassword(pwd);
    }
  }

  /**
   * sets the path/filename to the MySQL dump tool
   */
  public synchronized Mysqldump setMysqldump(final String mysqldumpCommand)
  {
    this.mysqldumpCommand = mysqldumpCommand;
    return this;
  }

  /**
   * sets the path/filename to the MySql command tool
   */
  public synchronized Mysqldump setMysqlCommand(String mysqlCommand)
  {
    this.mysqlCommand = mysqlCommand;
    return this;
  }

  public synchronized Mysqldump setServer(final String server)
  {
    this.server = server;
    return this;
  }

  public synchronized Mysqldump setUser(final String user)
  {
    this.user = user;
    return this;
  }

  public synchronized Mysqldump setPassword(final String pwd)
  {
    this.password = pwd;
    return this;
  }

  public synchronized Mysqldump setCompress(final boolean flag)
  {
    this.compress = flag;
    return this;
  }

  public synchronized Mysqldump setSkipOpt(boolean flag)
  {
    this.skipOpt = flag;
    return this;
  }

  public synchronized Mysqldump setDatabase(final String... dbname)
  {
    databases = dbname;
    return this;
  }

  public synchronized Mysqldump setTable(final String... table)
  {
    tables = table;
    return this;
  }

  public synchronized Process storeTo(final File dumpFile, final Monitor monitor, final boolean wait)
    throws IOException, InterruptedException
  {
    final Monitor mon = monitor == null ? new Monitor() : monitor;
    
    // Table names are positional arguments after a single database name, so they need exactly one
    // database.
    if(tables != null && tables.length > 0
                    && (databases == null || databases.length != 1))
      throw new IllegalStateException("tables can only be specified if exactly one database is specified");

    // Missing parent folders are created and the dump file is opened, and so emptied, before the
    // process starts.
    dumpFile.getAbsoluteFile().getParentFile().mkdirs();
    final FileOutputStream out = new FileOutputStream(dumpFile);

    final ArrayList<String> cmds = new ArrayList<String>();
    cmds.add(mysqldumpCommand == null ? "mysqldump" : mysqldumpCommand);
    if(server != null) cmds.add("--host=" + server);
    if(user != null) cmds.add("--user=" + user);
    if(skipOpt) cmds.add("--skip-opt");
    if(compress) cmds.add("--compress");

    // Example: server h, user u, database a, tables t1 and t2 give 'mysqldump --host=h --user=u a
    // t1 t2'; databases a and b give '--databases a b'; none gives --all-databases.
    if(databases == null || databases.length == 0) cmds.add("--all-databases");
    else
    {
      if(databases.length == 1) cmds.add(databases[0]);
      else
      {
        cmds.add("--databases");
        for(String db : databases) cmds.add(db);
      }
    }
    if(tables != null && tables.length > 0)
    {
      for(String table : tables) cmds.add(table);
    }
    final ProcessBuilder builder = new ProcessBuilder(cmds);
    // The client takes the password from its environment, which other users can't read as they can its arguments.
    if(password != null) builder.environment().put("MYSQL_PWD", password);
    final Process process = builder.start();
    
    Runnable run = new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          Data.transfer(process.getInputStream(), out);
        }
        catch(IOException ex)
        {
          throw new RuntimeException(ex);
        }
      }
    };
    // While stdout is copied on this thread, stderr is collected by the thread Data.drain returns,
    // so neither pipe is left unread; joining it after exit completes the buffer before it becomes
    // the exception text for a non-zero exit code.
    if(wait)
    {
      final ByteArrayOutputStream bout = new ByteArrayOutputStream();
      final Thread err = Data.drain(process.getErrorStream(), bout, true);
      run.run();
      int r = process.waitFor();
      err.join();
      if(r != 0)
      {
        throw new RuntimeException(bout.toString());
      }
    }
    else
    {
      // The caller waits on the returned Process; a copy failure surfaces only as a
      // RuntimeException on the copying thread.
      new Thread(run).start();
    }
      
    return process;
  }
  
  public synchronized Process loadFrom(final File dumpFile, final Monitor monitor, final boolean wait)
          throws IOException, InterruptedException
  {
    final Monitor mon = monitor == null ? new Monitor() : monitor;
    
    // Loading targets exactly one database, passed as the client's last argument.
    if(databases == null || databases.length != 1)
      throw new IllegalStateException("cannot load if not one database is specified");

    final ArrayList<String> cmds = new ArrayList<String>();
    if(mysqlCommand == null)
    {
      // the mysql tool is expected next to the dump tool
      File file = new File(mysqldumpCommand == null ? "mysqldump" : mysqldumpCommand);
      // Example: /usr/bin/mysqldump gives /usr/bin/mysql; a bare mysqldump has no parent, so plain
      // mysql is run.
      file = new File(file.getParent(), "mysql");
      cmds.add(file.toString());
    }
    else
    {
      cmds.add(mysqlCommand);
    }
    if(server != null) cmds.add("--host=" + server);
    if(user != null) cmds.add("--user=" + user);

    cmds.add(databases[0]);
    
    StringBuilder sb = new StringBuilder();
    for(final String str : cmds)
      sb.append(" " + str);
    
    final ProcessBuilder builder = new ProcessBuilder(cmds);
    // The client takes the password from its environment, which other users can't read as they can its arguments.
    if(password != null) builder.environment().put("MYSQL_PWD", password);
    final Process process = builder.start();
    
    Runnable run = new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // The file goes to the client's stdin first, with progress reported to the monitor; any
          // stdout is then logged at DEBUG.
          Data.transfer(new FileInputStream(dumpFile), process.getOutputStream(), mon);

          final ByteArrayOutputStream bout = new ByteArrayOutputStream();
          Data.transfer(process.getInputStream(), bout, null);
          if(bout.toByteArray().length > 0)
            Debug.logger.log(this, Level.DEBUG, new String(bout.toByteArray()));
        }
        catch(IOException ex)
        {
          throw new RuntimeException(ex);
        }
      }
    };
    if(wait)
    {
      run.run();
      // stderr is read only after exit and only for a non-zero exit code, whose text becomes the
      // exception message.
      final int r = process.waitFor();
      if(r != 0)
      {
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        Data.transfer(process.getErrorStream(), bout);
        throw new RuntimeException(bout.toString());
      }
    }
    else
    {
      new Thread(run).start();
    }
    return process;
  }
}

/*
 * Runs file operations against an FTP server through Apache Commons Net, using the host, user and
 * password held by the instance. Every upload, listing and download method opens its own client
 * through getConnectedFTPClient, switches to binary mode where it transfers content, and
 * disconnects when done. The tree download and directory synchronization each use one client for a
 * whole recursive walk: private overloads enter a subdirectory, work in it, then climb back to the
 * parent. Failures found during a walk are collected in one shared list and returned as an Object
 * array instead of being thrown. Public operations are synchronized on the instance, so one
 * connector runs only one of them at a time.
 */
package com.lanrerel.net;

import com.lanrerel.ThirdParty;
import com.lanrerel.io.Data;
import com.lanrerel.io.MonitorInputStream;
import com.lanrerel.io.MyFile;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Forgeable;
import com.lanrerel.util.Monitor;
import com.lanrerel.util.Strings;
import com.lanrerel.util.logging.Level;
import com.lanrerel.util.logging.Logger;
import com.lanrerel.util.logging.LoggerProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Encapsulates a connection to a FTP server on which certain operations
 * can be performed by authenticating with the given user/password pair.
 */
@ThirdParty("uses org.apache.commons.net.ftp")
public class FTPConnector implements Forgeable<FTPConnector>, LoggerProvider {
  
  /**
   * The character sequence used by FTP servers to separate directory names
   */
  public static final String DIR_SEPARATOR = "/";
  
  /**
   * Passed to FTPClient.connect without a port, so the client uses its default FTP port.
   */
  private String host;
  /**
   * The transient fields are skipped by Java serialization.
   */
  private transient String user;
  /**
   * Kept as the array passed in; setAllFrom shares this same array with the copy, and each login
   * turns it into a String.
   */
  private transient char[] passwd;

  /**
   * Receives the FINE entries for single-file uploads and downloads; the tree and synchronize
   * methods log to their logger argument instead.
   */
  private final Logger logger = new Logger();
  
  /**
   * When true, each client from getConnectedFTPClient enters local passive mode, so data
   * connections are opened from this side to the server.
   */
  private boolean localPassiveMode;

  /**
   * Converts the String password to a char array and delegates.
   */
  public FTPConnector(String host, String user, String passwd) {
    this(host, user, passwd.toCharArray());
  }
  
  /**
   * Passive mode is off by default.
   */
  public FTPConnector(String host, String user, char[] passwd) {
    this(host, user, passwd, false);
  }
  
  public FTPConnector(
      String host, String user, String passwd, boolean localPassiveMode) {
    this(host, user, passwd.toCharArray(), localPassiveMode);
  }

  public FTPConnector(
      String host, String user, char[] passwd, boolean localPassiveMode) {
    this.host = host;
    this.user = user;
    this.passwd = passwd;
    this.localPassiveMode = localPassiveMode;
  }
  
  /**
   * Builds the copy through setAllFrom, so it shares the password array and takes the logger's
   * settings.
   */
  public FTPConnector(FTPConnector ftpc) {
    setAllFrom(ftpc);
  }
  
  public String getHost() {
    return host;
  }

  public String getUser() {
    return user;
  }
  
  @Override
  public Logger getLogger() {
    return logger;
  }
  
  public boolean isLocalPassiveMode() {
    return localPassiveMode;
  }
  
  /**
   * Holding the instance lock makes this wait for any running synchronized operation; the new mode
   * only affects connections opened afterwards.
   */
  public synchronized void setLocalPassiveMode(boolean localPassiveMode) {
    this.localPassiveMode = localPassiveMode;
  }

  /**
   * Copies field by field; host, user and password are shared references, while the logger copies
   * settings into this instance's own logger.
   */
  @Override
  public void setAllFrom(FTPConnector ftpc) {
    host = ftpc.host;
    user = ftpc.user;
    passwd = ftpc.passwd;
    logger.setAllFrom(ftpc.logger);
    localPassiveMode = ftpc.localPassiveMode;
  }
  
  /**
   * Not synchronized and not disconnected here: the caller owns the returned, logged-in client and
   * must disconnect it. A refused login disconnects first and then throws IOException, so no
   * half-open client leaks from that path.
   */
  public FTPClient getConnectedFTPClient() throws IOException {
    FTPClient ftp = new FTPClient();
    
    ftp.connect(host);
    if (localPassiveMode) {
      ftp.enterLocalPassiveMode();
    }
    if (!ftp.login(user, new String(passwd))) {
      ftp.disconnect();
      throw new IOException("login failed for user: " + user);
    }
    
    return ftp;
  }
  
  /**
   * Uploads into targetDir, which is resolved against the login directory. A failed directory
   * change or a false result from storeFile disconnects and throws IOException. The local stream
   * is closed in the finally block on every path.
   */
  public synchronized void uploadFile(
      File sourceFile, String targetDir, String targetFileName) 
          throws IOException {
    
    FTPClient ftp = getConnectedFTPClient();
    // Binary type stops the ASCII-mode line-ending conversion that would change non-text content.
    ftp.setFileType(FTP.BINARY_FILE_TYPE);
    if (!ftp.changeWorkingDirectory(targetDir)) {
      ftp.disconnect();
      throw new IOException("cannot change to dir: " + targetDir);
    }
    
    // Opened only after the directory change has succeeded.
    FileInputStream stream = new FileInputStream(sourceFile);
    try {
      if (!ftp.storeFile(targetFileName, stream)) {
        ftp.disconnect();
        throw new IOException("upload failed: " + targetFileName);
      }
      ftp.disconnect();
    } finally {
      stream.close();
    }

    // Reached only after storeFile returned true.
    logger.log(this, Level.FINE, "file uploaded", sourceFile, targetDir, targetFileName);
  }

  /**
   * Returns bare entry names from one listing. With includeDirNames false, directories are
   * dropped. An empty listing gives an empty array.
   */
  public synchronized String[] getRemoteFileNames(
      String remoteDir, boolean includeDirNames) throws IOException {

    FTPClient ftp = getConnectedFTPClient();
    ftp.changeWorkingDirectory(remoteDir);
    
    ArrayList<String> list = new ArrayList<String>();
    FTPFile[] files = ftp.listFiles();
    for (FTPFile file : files) {
      if (includeDirNames || !file.isDirectory()) {
        list.add(file.getName());
      }
    }

    ftp.disconnect();
    
    return list.toArray(new String[list.size()]);
  }
  
  /**
   * Returns null when remoteDir cannot be entered. If the directory exists but has no
   * subdirectories, it returns an empty array instead.
   */
  public synchronized String[] getRemoteDirNames(String remoteDir) 
      throws IOException {
    
    FTPClient ftp = getConnectedFTPClient();
    
    boolean changeOK = ftp.changeWorkingDirectory(remoteDir);
    if (changeOK == false) {
      ftp.disconnect();
      return null;
    }

    ArrayList<String> list = new ArrayList<String>();
    FTPFile[] files = ftp.listFiles();
    for (FTPFile file: files) {
      if(file.isDirectory()) {
        list.add(file.getName());
      }
    }
    
    ftp.disconnect();

    return list.toArray(new String[list.size()]);
  }
  
  public synchronized void downloadFile(
      String remoteDir, String remoteFileName, File targetFile) 
          throws IOException {
    
    downloadFile(remoteDir, remoteFileName, targetFile, null);
  }
  
  /**
   * With a monitor, the file is listed first to read its size. If the listing is null or empty,
   * FileNotFoundException is thrown before any transfer starts. A null stream from
   * retrieveFileStream, which means the server refused the transfer, also throws
   * FileNotFoundException. Any existing content of targetFile is overwritten.
   */
  public synchronized void downloadFile(
      String remoteDir, String remoteFileName, File targetFile, 
      Monitor monitor) throws IOException {
    
    FTPClient ftp = getConnectedFTPClient();
    ftp.setFileType(FTP.BINARY_FILE_TYPE);
    ftp.changeWorkingDirectory(remoteDir);

    if (monitor != null) {
      FTPFile[] ff = ftp.listFiles(remoteFileName);
      if (ff == null || ff.length < 1) {
        ftp.disconnect();
        throw new FileNotFoundException(
            "remote file not found: " + remoteDir + "/" + remoteFileName);
      } else {
        // The size of the first matching listing entry becomes the monitor's maximum.
        monitor.setMax((int) ff[0].getSize());
      }
    }
    
    InputStream in = ftp.retrieveFileStream(remoteFileName);
    
    if (in == null) {
      ftp.disconnect();
      throw new FileNotFoundException("remote file doesn't exist");
    }

    // The wrapper reports progress to the monitor as bytes are read.
    if (monitor != null) {
      // the monitor's max has already be modified above
      in = new MonitorInputStream(in, monitor, false);
    }
    
    FileOutputStream out = new FileOutputStream(targetFile);
    Data.transfer(in, out);
    
    ftp.disconnect();
    
    logger.log(this, Level.FINE, "file downloaded", targetFile, remoteDir, remoteFileName);
  }
  
  public synchronized void download(
      String remoteDir, String remoteFileName, OutputStream target)
          throws IOException {
    
    download(remoteDir, remoteFileName, target, null);
  }
  
  /**
   * Follows the same steps as downloadFile, but writes to a stream that the caller opened and
   * still owns.
   */
  public synchronized void download(
      String remoteDir, String remoteFileName, OutputStream target, 
      Monitor monitor) throws IOException {
    
    FTPClient ftp = getConnectedFTPClient();
    ftp.setFileType(FTP.BINARY_FILE_TYPE);
    ftp.changeWorkingDirectory(remoteDir);

    if (monitor != null) {
      FTPFile[] ff = ftp.listFiles(remoteFileName);
      if (ff == null || ff.length < 1) {
        throw new FileNotFoundException(
            "remote file not found: " + remoteDir + "/" + remoteFileName);
      } else {
        monitor.setMax((int) ff[0].getSize());
      }
    }

    InputStream in = ftp.retrieveFileStream(remoteFileName);
    if (in == null) {
      throw new FileNotFoundException(
          "no file at dir: " + remoteDir + "; file: " + remoteFileName);
    }
    
    if (monitor != null) {
      // the monitor's max has already be modified above
      in = new MonitorInputStream(in, monitor, false);
    }
    
    Data.transfer(in, target);

    ftp.disconnect();
    
    logger.log(this, Level.FINE, "file downloaded to OutputStream", 
        remoteDir, remoteFileName);
  }
  
  public synchronized Object[] downloadTree(
      String remoteSourceDir, File targetDir) throws IOException {

    return downloadTree(remoteSourceDir, targetDir, null);
  }
  
  public synchronized Object[] downloadTree(
      String remoteSourceDir, File targetDir, Logger logger) throws IOException {
    
    return downloadTree(remoteSourceDir, targetDir, logger, null);
  }
  
  /**
   * Throws IllegalArgumentException unless targetDir is a local directory. Remote paths are
   * treated as relative to the login directory, because every leading '.' and '/' is stripped. For
   * example, "/pub/data" becomes "pub/data" and "../x" becomes "x".
   */
  public synchronized Object[] downloadTree(
      String remoteSourceDir, File targetDir, Logger logger, Monitor monitor) 
          throws IOException {
    
    if (!targetDir.isDirectory()) {
      String s = "the targetDir must be a directory";
      throw new IllegalArgumentException(s);
    }
    
    // remove any leading '/' or '.'
    while(remoteSourceDir.length() > 0 && 
         (remoteSourceDir.charAt(0) == '.' || 
          remoteSourceDir.charAt(0) == DIR_SEPARATOR.charAt(0))) {
      remoteSourceDir = remoteSourceDir.substring(1);
    }
    
    FTPClient ftp = getConnectedFTPClient();
    ftp.setFileType(FTP.BINARY_FILE_TYPE);
    
    // One client and one error list serve the whole recursion.
    Object[] r = downloadTree(
        ftp, remoteSourceDir, targetDir, logger, monitor, new ArrayList<Object>());
    
    ftp.disconnect();
    
    // The summary gives the error count and passes the error array along with it.
    if (logger != null) {
      String s = "directory downloaded (remote source: " +
              remoteSourceDir + "); ";
      s += "errors: " + r.length;
      logger.log(this, Level.INFO, s, r);
    }
    
    // The array holds the recorded failures: Strings for directories that could not be entered,
    // and File objects for entries that could not be written or created. An empty array means
    // nothing was recorded.
    return r;
  }

  /**
   * Enters remoteSourceDir relative to the current remote working directory, copies plain files
   * into targetDir, and recurses into subdirectories. It climbs back before returning, so the
   * caller's working directory is unchanged. Errors go into the shared list. The value returned by
   * a nested call is ignored, since the list already holds its entries.
   */
  private synchronized Object[] downloadTree(
      FTPClient ftp, String remoteSourceDir, File targetDir, 
      Logger logger, Monitor monitor, ArrayList<Object> errors) 
          throws IOException {
    
    // Checked before any server command, so an aborted walk makes no further changes.
    if (monitor != null && monitor.disabled()) {
      if (logger != null) {
        logger.log(this, Level.INFO, "operation aborted by monitor");
      }
      return errors.toArray();
    }
    
    // An empty name means the current directory, which is the root call after stripping. Nothing
    // is entered, so nothing is climbed at the end.
    if (remoteSourceDir.length() > 0) {
      // "." and ".." are refused so the walk can neither loop on itself nor move above its start.
      if (remoteSourceDir.equals("..") || remoteSourceDir.equals(".")) {
        return errors.toArray();
      }
      
      // On failure the working directory has not changed, so the method returns without climbing.
      boolean changeOK = ftp.changeWorkingDirectory(remoteSourceDir);
      if (changeOK == false) {
        errors.add("cannot change to dir: " + remoteSourceDir);
        if (logger != null) {
          logger.log(this, Level.WARNING, "cannot change to dir: " + remoteSourceDir);
        }
        return errors.toArray();
      }
    }
    
    FTPFile[] file = ftp.listFiles();
    // A null listing is treated as an empty directory.
    if (file == null) {
      file = new FTPFile[0];
    }
    
    if (logger != null) {
      logger.log(this, Level.FINE, "processing directory: " + remoteSourceDir + 
          " (number of files: " + file.length + ")");
    }
    
    // This second abort check comes after the directory was entered, so the method must climb back
    // before returning.
    if (monitor != null && monitor.disabled()) {
      if (logger != null) {
        logger.log(this, Level.INFO, "operation aborted by monitor");
      }
      if (remoteSourceDir.length() > 0) {
        // The loop runs from 0 through the count inclusive, which climbs one level more than the
        // number Strings.count reports. For example, a bare name with a count of zero climbs one
        // level.
        for (int n = 0; n <= Strings.count(remoteSourceDir, DIR_SEPARATOR); n++) {
          ftp.changeToParentDirectory();
        }
      }
      return errors.toArray();
    }
    
    for (int i = 0; i < file.length; i++) {
      
      String entryName = file[i].getName();
      // Self and parent entries that some servers list are skipped, so they are neither copied nor
      // recursed into.
      if (entryName.equals(".") || entryName.equals("..")) {
        continue;
      }
      File entry = new File(targetDir, entryName);
      // A name that resolves outside targetDir, for example one containing "..", is recorded as a
      // File error and skipped before anything is written.
      if (!isWithinDir(targetDir, entry)) {
        errors.add(entry);
        if (logger != null) {
          logger.log(this, Level.WARNING, "entry outside of target dir: " + entryName);
        }
        continue;
      }
      
      if (!file[i].isDirectory()) {
        File newFile = new File(targetDir, file[i].getName());
        // Closed in the finally block whether or not retrieveFile succeeds.
        FileOutputStream out = new FileOutputStream(newFile);
        try {
          if (!ftp.retrieveFile(file[i].getName(), out)) {
            errors.add(newFile);
            if (logger != null) {
              logger.log(this, Level.FINER, "could not copy file: " + newFile);
            }
          } else {
            if (logger != null) {
              logger.log(this, Level.FINER, "file copied: " + newFile);
            }
            // Abort is checked after each copied file. break leaves the loop, but the climb back
            // below still runs.
            if (monitor != null && monitor.disabled()) {
              if (logger != null) {
                logger.log(this, Level.INFO, "operation aborted by monitor");
              }
              break;
            }
          }
        } finally {
          out.close();
        }
      } else {
        File newDir = new File(targetDir, file[i].getName());
        // An existing local directory is reused. A failed mkdir is recorded, but the recursion is
        // still attempted.
        if (!newDir.exists()) {
          if (newDir.mkdir()) {
            if (logger != null) {
              logger.log(this, Level.FINE, "directory created: " + newDir);
            }
          } else {
            errors.add(newDir);
            if (logger != null) {
              logger.log(this, Level.FINE, "could not create dir: " + newDir);
            }
          }
        }
        // The bare entry name is resolved against the current remote directory, and the nested
        // call climbs back to it.
        downloadTree(ftp, file[i].getName(), newDir, logger, monitor, errors);
      }
    }
    
    // Restores the caller's working directory. For example, "a/b", whose count is 1, climbs two
    // levels.
    if (remoteSourceDir.length() > 0) {
      for (int n = 0; n <= Strings.count(remoteSourceDir, DIR_SEPARATOR); n++) {
        ftp.changeToParentDirectory();
      }
    }
    return errors.toArray();
  }
  
  public synchronized Object[] synchronizeDirectory(
      File sourceDir, String remoteTargetDir, boolean deleteRemoteFiles) 
          throws IOException {
    
    return synchronizeDirectory(
        sourceDir, remoteTargetDir, deleteRemoteFiles, null);
  }
  
  public synchronized Object[] synchronizeDirectory(
      File sourceDir, String remoteTargetDir, boolean deleteRemoteFiles, 
      Logger logger) throws IOException {
    
    return synchronizeDirectory(
        sourceDir, remoteTargetDir, deleteRemoteFiles, logger, null);
  }

  /**
   * Mirrors sourceDir onto remoteTargetDir. It uploads new or changed files, creates missing
   * directories, and, when deleteRemoteFiles is true, removes remote entries that have no local
   * counterpart. The argument check, the stripping of leading '.' and '/', and the single shared
   * client work as in downloadTree.
   */
  public synchronized Object[] synchronizeDirectory(
      File sourceDir, String remoteTargetDir, boolean deleteRemoteFiles, 
      Logger logger, Monitor monitor) throws IOException {

    if (!sourceDir.isDirectory()) {
      String s = "the sourceDir must be a directory";
      throw new IllegalArgumentException(s);
    }
    
    // remove any leading '/' or '.'
    while(remoteTargetDir.length() > 0 && 
       (remoteTargetDir.charAt(0) == '.' || 
        remoteTargetDir.charAt(0) == DIR_SEPARATOR.charAt(0))) {
      remoteTargetDir = remoteTargetDir.substring(1);
    }
    
    FTPClient ftp = getConnectedFTPClient();
    ftp.setFileType(FTP.BINARY_FILE_TYPE);
    
    Object[] r = synchronizeDirectory(
        ftp, sourceDir, remoteTargetDir, deleteRemoteFiles, logger, 
        monitor, new ArrayList<Object>());
    
    ftp.disconnect();
    
    if (logger != null) {
      String s = "directories synchronized (local source: " +
              sourceDir + "); ";
      s += "errors: " + r.length;
      logger.log(this, Level.INFO, s, r);
    }
    
    return r;
  }
  
  /**
   * Works in this order: enter the directory, index the remote listing by name, handle each local
   * entry, delete the remote leftovers, then create and recurse into each local subdirectory, and
   * finally climb back. Subdirectories are handled only after every file in this directory is
   * done.
   */
  private synchronized Object[] synchronizeDirectory(
      FTPClient ftp, File sourceDir, String remoteTargetDir, 
      boolean deleteRemoteFiles, Logger logger, Monitor monitor, 
      ArrayList<Object> errors) throws IOException {

    if (monitor != null && monitor.disabled()) {
      if (logger != null) {
        logger.log(this, Level.INFO, "operation aborted by monitor");
      }
      return errors.toArray();
    }
    
    if (remoteTargetDir.length() > 0) {
      if (remoteTargetDir.equals("..") || remoteTargetDir.equals(".")) {
        return errors.toArray();
      }

      boolean changeOK = ftp.changeWorkingDirectory(remoteTargetDir);
      if (changeOK == false) {
        errors.add("cannot change to dir: " + remoteTargetDir);
        if (logger != null) {
          logger.log(this, Level.WARNING, "cannot change to dir: " + remoteTargetDir);
        }
        return errors.toArray();
      }
    }
    
    // Holds the remote entries by name. Matched entries are removed, so after the loop it holds
    // only remote entries with no local file. Names of local directories are also still present,
    // and newDirs protects those from deletion.
    HashMap<String, FTPFile> dmap = new HashMap<String, FTPFile>();
    FTPFile[] d = ftp.listFiles();
    if (d != null) {
      for (int i = 0; i < d.length; i++) {
        dmap.put(d[i].getName(), d[i]);
      }
    }

    ArrayList<String> newDirs = new ArrayList<String>();
    
    File[] o = sourceDir.listFiles();
    if (logger != null) {
      logger.log(this, Level.FINE, 
          "processing " + sourceDir + " (contains " + o.length + " files)");
    }
    
    if (monitor != null && monitor.disabled()) {
      if (logger != null) {
        logger.log(this, Level.INFO, "operation aborted by monitor");
      }
      if (remoteTargetDir.length() > 0) {
        for (int n = 0; n <= Strings.count(remoteTargetDir, DIR_SEPARATOR); n++) {
          ftp.changeToParentDirectory();
        }
      }
      return errors.toArray();
    }
    
    for (int i = 0; i < o.length; i++) {

      if (o[i].isDirectory()) {
        
        String name = o[i].getName();
        // Collected here so directory creation and recursion happen after the file loop.
        newDirs.add(name);

        // is there a file on the server that has to be deleted?
        FTPFile remoteEntry = dmap.get(name);
        // A remote plain file that has a local directory's name is deleted. On success it is also
        // removed from dmap, so makeDirectory will run for that name below.
        if (remoteEntry != null && remoteEntry.isFile()) {
          if (ftp.deleteFile(name)) {
            dmap.remove(name);
            if (logger != null) {
              logger.log(this, Level.FINER, 
                  "deleted file (to be a directory): " + remoteEntry);
            }
          } else {
            errors.add(remoteEntry);
            if (logger != null) {
              logger.log(this, Level.WARNING, "could not delete file: " + remoteEntry);
            }
          }
        }
      } else {

         String name = o[i].getName();
         
         // The upload is skipped only when the remote entry exists, its timestamp is not older
         // than the local modification time, and both sizes are equal. For example, local 1000
         // bytes at time T against remote 1000 bytes at T+5s is skipped, while remote 999 bytes is
         // uploaded.
         if (dmap.containsKey(name) &&
             dmap.get(name).getTimestamp().getTimeInMillis() >= o[i].lastModified() &&
             dmap.get(name).getSize() == o[i].length()) {
           // okay... no need to copy the file
           dmap.remove(name);
           continue;
         }
         
         boolean copyOK = 
             storeAndClose(ftp, name, o[i]);
         
         if (copyOK) {
           
           // set the local last modified date on the listed remote entry
           
           // look up the remote entry of the copied file
           FTPFile[] f = ftp.listFiles(name);
           // Takes the first listing entry whose name matches exactly. If no entry matches, an
           // error String is recorded.
           FTPFile t = null;
           if (f != null) {
             for (int x = 0; t == null && x < f.length; x++) {
               if (name.equals(f[x].getName())) {
                 t = f[x];
               }
             }
           }
           
           if (t != null) {
             GregorianCalendar c = new GregorianCalendar();
             c.setTimeInMillis(o[i].lastModified());
             t.setTimestamp(c);
           } else {
             String s = "remote file: " + name + " - could not change date";
             errors.add(s);
             if (logger != null) {
               logger.log(this, Level.WARNING, 
                   "could change timestamp on remote file: " + name);
             }
           }
           
           if (logger != null) {
             logger.log(this, Level.FINER, "copied file: " + o[i]);
           }
         } else {
           // A failed upload is recorded as a MyFile wrapping the local file.
           errors.add(new MyFile(o[i]));
           if (logger != null) {
             logger.log(this, Level.WARNING, "could not copy file: " + o[i]);
           }
         }
         // Removed whether or not the upload succeeded, so the deletion pass never deletes this
         // name.
         dmap.remove(name);
      }
      
      // Abort is checked after each local entry, and the method climbs back because the directory
      // was entered.
      if (monitor != null && monitor.disabled()) {
        if (logger != null) {
          logger.log(this, Level.INFO, "operation aborted by monitor");
        }
        if (remoteTargetDir.length() > 0) {
          for (int n = 0; n <= Strings.count(remoteTargetDir, DIR_SEPARATOR); n++) {
            ftp.changeToParentDirectory();
          }
        }
        return errors.toArray();
      }
    }

    if (deleteRemoteFiles) {
      // Now all files/dirs left in dmap can be deleted since they are no
      // longer needed. (The files already on FTP that were copied over
      // are now already out of dmap)
      Iterator<?> i = dmap.keySet().iterator();
      while (i.hasNext()) {
        String name = (String) i.next();
        // A remote entry named like a local directory is kept, for example a remote "img" when a
        // local "img" directory exists.
        if (newDirs.contains(name)) {
          continue;
        }
        FTPFile tbd = dmap.get(name);
        // Remote directories are removed recursively through deleteRemoteDir.
        if (tbd.isDirectory()) {
          if (deleteRemoteDir(ftp, tbd.getName())) {
            if (logger != null) {
              logger.log(this, Level.FINER, "deleted directory: " + tbd);
            }
          } else {
            errors.add(tbd);
            if (logger != null) {
              logger.log(this, Level.WARNING, "could not delete directory: " + tbd);
            }
          }
        } else if (ftp.deleteFile(tbd.getName())) {
          if (logger != null) {
            logger.log(this, Level.FINER, "deleted file: " + tbd);
          }
        } else {
          errors.add(tbd);
          if (logger != null) {
            logger.log(this, Level.WARNING, "could not delete file: " + tbd);
          }
        }
      }
    }
    
    Iterator<?> i = newDirs.iterator();
    while (i.hasNext()) {
      String nextDir = (String) i.next();
      // makeDirectory runs only when the name is not in dmap. Recursion happens either way; if
      // creation failed, the nested call records that it cannot enter the directory.
      if (dmap.get(nextDir) == null) {
        if (ftp.makeDirectory(nextDir)) {
          if (logger != null) {
            logger.log(this, Level.FINER, "created dir: " + nextDir);
          }
        } else {
          errors.add("directory: " + nextDir);
          if (logger != null) {
            logger.log(this, Level.WARNING, "could not create dir: " + nextDir);
          }
        }
      }
      synchronizeDirectory(
          ftp, new File(sourceDir, nextDir), nextDir, 
          deleteRemoteFiles, logger, monitor, errors);
    }
    
    // Climbs back the same way as downloadTree, restoring the caller's working directory.
    if (remoteTargetDir.length() > 0) {
      for (int n = 0; n <= Strings.count(remoteTargetDir, DIR_SEPARATOR); n++) {
        ftp.changeToParentDirectory();
      }
    }

    return errors.toArray();
  }
  
  /**
   * Returns storeFile's result and closes the local stream in the finally block. A
   * FileNotFoundException from opening the file propagates to the caller.
   */
  private static boolean storeAndClose(FTPClient ftp, String name, File f) throws IOException {
    FileInputStream in = new FileInputStream(f);
    try {
      return ftp.storeFile(name, in);
    } finally {
      in.close();
    }
  }
  
  /**
   * Canonical paths resolve ".." and links before the prefix test. The trailing separator keeps
   * /data/out from matching /data/outside. The directory itself, /data/out, also fails, because it
   * does not start with "/data/out/".
   */
  private static boolean isWithinDir(File dir, File f) throws IOException {
    String base = dir.getCanonicalPath();
    if (!base.endsWith(File.separator)) {
      base += File.separator;
    }
    return f.getCanonicalPath().startsWith(base);
  }
  
  /**
   * Returns -1 if dirName cannot be entered; a null dirName stays in the current directory.
   * Otherwise it returns the number of plain files actually deleted, skipping directories and
   * names the filter rejects. A null filter deletes every plain file. The client is left in
   * dirName.
   */
  int deleteRemoteFiles(
      FTPClient ftp, String dirName, Filter<String> fileNameFilter) throws IOException {

    if (dirName != null) {
      // change the dir if necessary
      boolean changeOK = ftp.changeWorkingDirectory(dirName);
      if (changeOK == false) {
        return -1;
      }
    }
    
    FTPFile[] files = ftp.listFiles();
    int deleted = 0;
    
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        if (!files[i].isDirectory()) {
          
          if (fileNameFilter != null && 
              !fileNameFilter.accept(files[i].getName())) 
          {
            // the file does not match the filter
            continue;
          }

          boolean deleteOK = ftp.deleteFile(files[i].getName());
          if (deleteOK) {
            deleted++;
          }
        }
      }
    }
    
    return deleted;
  }
  
  /**
   * Tries removeDirectory first. If that fails, it enters the directory, deletes files and
   * subdirectories depth-first, climbs back, and retries. After any successful directory change,
   * every path climbs back to the parent. If an entry cannot be deleted, the method returns false
   * and leaves the directory partly emptied.
   */
  boolean deleteRemoteDir(
      FTPClient ftp, String dirName) throws IOException {

    // use the quick way...

    boolean deleteOK = ftp.removeDirectory(dirName);
    if (deleteOK) {
      return true;
    }
    
    // looks like the simple way did not work...
    // (probably because the directory has files...)
    
    // we need to check whether we can even change the dir...
    boolean changeOK = ftp.changeWorkingDirectory(dirName);
    // Returns false without climbing, because the working directory did not change.
    if (changeOK == false) {
      return false;
    }

    FTPFile[] files = ftp.listFiles();
    
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        if (files[i].isDirectory()) {
          // The nested call returns with the working directory back in this directory.
          boolean d = deleteRemoteDir(ftp, files[i].getName());
          if (d == false) {
            // we have a problem clearing our directory, so we leave the
            // directory but cd back to the parent dir...
            ftp.changeToParentDirectory();
            return false;
          }
        } else {
          boolean d = ftp.deleteFile(files[i].getName());
          if (d == false) {
            // we have a problem clearing our directory, so we leave the
            // directory but cd back to the parent dir...
            ftp.changeToParentDirectory();
            return false;
          }
        }
      }
    }
    
    // now that we have cleared the directory -> back to the parent
    // dir to remove it.
    ftp.changeToParentDirectory();
    
    // Retried from the parent directory, now that the directory has been emptied.
    deleteOK = ftp.removeDirectory(dirName);
    
    return deleteOK;
  }
}

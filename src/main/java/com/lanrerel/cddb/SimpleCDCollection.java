package com.lanrerel.cddb;

import com.lanrerel.io.MyFile;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 A collection of CDDB information.<p>
 Implements a {@link CDCollection} in a directory on a local harddisk.<p>
 Just needs a File to instantiate and creates files in it containing all the
 information.
 */
public class SimpleCDCollection implements CDCollection, Serializable, Iterable<CDID> {

private static final long serialVersionUID = -4237893991470959626L;

// the file containing the set of all available cd types
public final String CDSET_LOCATION = "cd.set";

/**
 Category used for the records created from this collection.
 */
public final String COL_CATEGORY = "custom";

// top directory
MyFile directory;

// keep track of CDs type information available
CDSet cdset;

/**
 Creates a new CDCollection in a local directory.<p>
 Initializes or creates all necessary files in the location.
 @param   baseDirectory   the location to use for all files
 @exception   IOException   when files cannot be accessed properly
 */
public SimpleCDCollection(File baseDirectory) throws IOException {
  // All files, cd.set and one file per disc ID, live directly in this directory.
  directory = new MyFile(baseDirectory);

  // The directory must already exist, because createNewFile throws IOException when the parent is
  // missing.
  File cfile = new File(directory, CDSET_LOCATION);
  cdset = new CDSet();
  // A missing set file starts the collection empty. Otherwise the stored set is loaded.
  if (!cfile.exists()) {
    cfile.createNewFile();
    return;
  }
  cdset.importFromFile(cfile);
}

public Iterator<CDID> iterator() {
  return cdset.iterator();
}

/**
 Does the directory contain information about this CD type.<p>
 @param   cd the CD type to check
 */
public boolean contains(CDID cd) {
  return cdset.contains(cd);
}

/**
 Adds a new CD type to the collection and creates necessary files.
 Does nothing when this type already is in the collection.
 @param cd    the CD type to add
 @return      whether the collection has changed as a result of this method   
 */
public synchronized boolean addCD(CDID cd) {
  // The set file is rewritten even when b is false, so after a successful call the file matches
  // the in-memory set.
  boolean b = cdset.add(cd);
  try {
    cdset.exportToFile(new File(directory, CDSET_LOCATION));
    return b;
  }
  catch (IOException e) {
    // Wrapped as unchecked, so callers see no checked exception from this method.
    throw new RuntimeException(e);
  }
}

/**
 Removes a CD type from the collection.<p>
 If this type does not exist in the collection, this method does nothing.
 @param cd         the CD type to remove 
 @return           whether this collection has changed as a result of this method
 */
public synchronized boolean removeCD(CDID cd) {
  boolean b = cdset.remove(cd);
  try {
    cdset.exportToFile(new File(directory, CDSET_LOCATION));
    return b;
  }
  catch (IOException e) {
    throw new RuntimeException(e);
  }
}

/**
 Gets all information stored in the collection for this CD type.
 @param cd      the CD type to return information for 
 @return        all information stored for this CD type,
                or <code>null</code> if the CD type isn't in the collection
                or no information is stored for this type
 */
public synchronized CDInfo getCDInfo(CDID cd) {
  MyFile f = null;
  try {
    // Set membership is checked first, so a file for a disc ID not in the set is ignored.
    if (!cdset.contains(cd)) return null;
    f = new MyFile(directory, cd.getDiscID());
    if (!f.exists()) return null;

    String content = f.getContentAsString();
    CDDBXmcdParser parser = new CDDBXmcdParser(content);
    // The record always gets COL_CATEGORY and the disc ID of cd, whatever the content says.
    CDDBRecord r = new CDDBRecord(COL_CATEGORY, cd.getDiscID(), parser.readTitle());
    return new CDDBEntry(r, content);
  }
  catch (IOException e) {
    throw new RuntimeException(e);
  }
  catch (ParseException e) {
    throw new RuntimeException(e);
  }
  catch (XmcdFormatException e) {
    throw new RuntimeException(e);
  }
}

/**
 Defines all information for a CD type.
 Overwrites any information already stored for this CD type.
 If the type does not exist in the collection, it gets added.
 @param cd       the CD type to set information for
 @param info     the information to set for this CD type.
                 This information is checked for errors before it gets stored.
                 If <code>info</code> is <code>null</code>, all already stored
                 information gets removed.
 */
public synchronized void setCDInfo(CDID cd, CDInfo info) {
  // The cast picks the String overload. A bare null would be ambiguous between the CDInfo and
  // String versions and would not compile.
  if (info == null) setCDInfo(cd, (String) null);
  else setCDInfo(cd, info.getXmcdContent());
}

/**
 Defines all information for a CD type.<p>
 Overwrites any information already stored for this CD type.
 If the type does not exist in the collection, it gets added.
 @param cd         the CD type to set information for
 @param xmcdString the xmcd information to store for this CD type.
                   This information is checked for errors before it gets stored.
                   If this value is <code>null</code>, all already stored
                   information gets removed.
 */
public synchronized void setCDInfo(CDID cd, String xmcdString) {
  MyFile f = null;
  try {
    // The CD is registered before the content is checked, so it stays in the set even when
    // xmcdString is null or rejected below.
    if (!contains(cd)) addCD(cd);
    if (xmcdString == null) {
      f = new MyFile(directory, cd.getDiscID());
      if (f.exists()) f.delete();
      return;
    }

    CDDBXmcdParser parser = new CDDBXmcdParser(xmcdString);
    // An xmcd text may list several disc IDs, and cd's ID must be one of them.
    if (!Arrays.asList(parser.readDiscIDs()).contains(cd.getDiscID())) {
      throw new ParseException(
          "discID in CD doesn't match CDInfo content", -1);
    }
    String error = parser.checkForErrors();
    // -1 as offset because the error has no position in the text.
    if (error != null) throw new ParseException("invalid content in CDInfo object: " + error, -1);
    f = new MyFile(directory, cd.getDiscID());
    f.writeText(xmcdString, false);
  }
  catch (IOException e) {
    throw new RuntimeException(e);
  }
  catch (ParseException e) {
    throw new RuntimeException(e);
  }
  catch (XmcdFormatException e) {
    throw new RuntimeException(e);
  }
}

/**
 Gets a set of all CD types in the collection.
 @return every {@link CDID} object in the collection.<br>
 The returned set is read-only.
 */
public Set<CDID> getCDSet() {
  // This is a view of the live set, so later adds and removes show through it.
  return Collections.unmodifiableSet(cdset);
}

/**
 Gets all CDDB properties.
 @see com.lanrerel.cddb.CDInfo#getProperties()
 */
public Properties getCDProperties(CDID cd) {
  // An unknown CD gives null. A known CD with no stored file gives an empty Properties.
  if (!cdset.contains(cd)) return null;
  Properties p = new Properties();

  File f = new File(directory, cd.getDiscID());
  if (f.exists()) {
    try {
      CDDBXmcdParser parser = new CDDBXmcdParser(f);
      p.putAll(parser.getProperties());
    }
    catch (ParseException e) {
      throw new RuntimeException(e);
    }
    catch (XmcdFormatException e) {
      throw new RuntimeException(e);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
  return p;
}

/**
 Get all CDInfo's from this collection whose xmcd content contains
 the given string.
 @return all information in this collection which contain the
         given parameter.<br>
         Returns an empty array when nothing can be found.
 */
public CDInfo[] searchContent(String pattern) {
  ArrayList<CDInfo> v = new ArrayList<CDInfo>();
  Iterator<CDID> i = cdset.iterator();
  while (i.hasNext()) {
    // String.indexOf makes this a case-sensitive substring match. An empty pattern matches every
    // CD with stored content, and a null pattern throws NullPointerException.
    CDInfo e = getCDInfo(i.next());
    // CDs without stored information yield null
    if (e != null && e.getXmcdContent().indexOf(pattern) > -1) v.add(e);
  }
  return v.toArray(new CDInfo[v.size()]);
}

/**
 * Each failure is printed and the check goes on. CDs without a stored file count as fine because
 * getCDInfo returns null for them.
 */
@SuppressWarnings("unused")
void verifyAll() {
  boolean ok = true;
  Iterator<?> i = cdset.iterator();
  while (i.hasNext()) {
    CDID cd = (CDID) i.next();
    try {
      getCDInfo(cd);
    }
    catch (RuntimeException e) {
      ok = false;
      System.err.println(e.getMessage());
    }
  }
  if (ok) System.out.println("ok done");
}

}

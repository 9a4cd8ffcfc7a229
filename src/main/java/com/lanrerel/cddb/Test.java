/*
 * Runs one of several manual checks against a local CD collection opened from the folder in the
 * setting cddb.collection.dir. main installs a dialog handler for uncaught exceptions, times the
 * run, builds a Test and calls test(), which now only opens the composition browser. The other
 * methods serialize compositions to a temp file and count them back, copy the collection into an
 * SQL database, look up the disc in the drive through FreeDB, or query FreeDB for one fixed disc
 * ID.
 */
package com.lanrerel.cddb;

import com.lanrerel.Debug;
import com.lanrerel.Settings;
import com.lanrerel.calendar.Stopwatch;
import com.lanrerel.io.MyFile;
import com.lanrerel.sql.Connector;
import com.lanrerel.util.gui.JMainFrame;
import com.lanrerel.util.logging.ConsoleLog;
import com.lanrerel.util.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class Test {

/**
 * Field initializers run inside the constructor, so creating a Test opens the collection (the folder
 * of the setting cddb.collection.dir). That is why the empty constructor declares IOException.
 */
File colDir = new File(Settings.getProperty("cddb.collection.dir", "."));
SimpleCDCollection cdcol = new SimpleCDCollection(colDir);
FileCDDB db = new FileCDDB();
// The JDBC-ODBC bridge is gone since Java 8: the connection comes from the settings cddb.db.*
// (see Connector.getConnectionFromProperties) when writeSQLCDDB first needs it.
SQLCDDB sqldb;

public Test() throws IOException, SQLException {
}

void verify() throws IOException {
  cdcol.verifyAll();
}

/**
 * Writes one serialized composition per CD, in the set's iteration order, to cds.ser in the system
 * temp folder; readFile reads that same file back.
 */
void writeFile() throws IOException, XmcdFormatException {
  File file = new File(System.getProperty("java.io.tmpdir"), "cds.ser");
  System.out.println("number of CDs: " + cdcol.getCDSet().size());
  Iterator<?> i = cdcol.getCDSet().iterator();

  ObjectOutputStream out = new ObjectOutputStream(
      new FileOutputStream(file));
  // The finally block closes the stream even when a lookup or write fails partway, so the file
  // keeps only the compositions written before the failure.
  try {
  while (i.hasNext()) {
    CDID cd = (CDID) i.next();
    CDDBEntry cdinfo = (CDDBEntry) cdcol.getCDInfo(cd);
    out.writeObject(cdinfo.extractComposition(true));
  }
  } finally {
    out.close();
  }
}

void readFile() throws Exception {
  MyFile file = new MyFile(new File(System.getProperty("java.io.tmpdir"), "cds.ser"));
  // Only counts the objects; each one is read and then dropped.
  Enumeration<?> e = file.objectEnumerator(true, new Logger(new ConsoleLog()));
  int count = 0;
  while (e.hasMoreElements()) {
    e.nextElement();
    count++;
  }
  System.out.println("compositions read: " + count);
}

void writeSQLCDDB() throws Exception {
  System.out.println("CDs in collection: " + cdcol.getCDSet().size());
  System.out.println("putting CDs into SQL database");
  // The connection is made on the first call only, from settings prefixed cddb., and the same
  // SQLCDDB is reused after that.
  if (sqldb == null) sqldb = new SQLCDDB(new Connector().getConnectionFromSettings("cddb."));
  int n = sqldb.importCDCollection(cdcol);
  System.out.println("\nCDs inserted: " + n);
}

void importCD() throws Exception {
  CDID cd = new CDDriveWin().getCDID();

  // The server lookup below runs only when the file database has no entry for the disc ID read
  // from the drive.
  boolean available = db.isInDatabase(cd);
  System.out.print(cd);
  System.out.println(" already in database: " + available);

  if (!available) {
    System.out.println("importing information from FreeDB ..");
    FreeDB server = new FreeDB();
    int n = db.importCDInfoFromServer(cd, server);
    System.out.println("records imported: " + n);
  }
}

void zivicd() throws Exception {

  Iterator<?> i = cdcol.getCDSet().iterator();
  while (i.hasNext()) {
    CDID cd = (CDID) i.next();
    if (cd.getDiscID().equals("9e0f960c")) {
      FreeDB server = new FreeDB();
      CDDBRecord[] rec = server.queryCD(cd);
      for (int n = 0; n < rec.length; n++) {
        System.out.println(rec[n].getTitle());
      }
    }
  }
}

void showCompositions() throws Exception {
  ArrayList<Composition> list = new ArrayList<Composition>();
  // Every CD in the set becomes a composition; sorting uses Composition's natural order, and
  // list.get(0) throws IndexOutOfBoundsException when the collection is empty.
  for (CDID cd : cdcol.getCDSet()) {
    list.add(new CDDBXmcdParser(cdcol.getCDInfo(cd)).extractComposition(true));
  }
  Collections.sort(list);

  final JComposition jc = new JComposition(list.get(0));
  jc.setEditable(true);
  DefaultListModel model = new DefaultListModel();
  for (Composition ci : list) {
    model.addElement(ci);
  }
  final JList jl = new JList(model);
  // Selecting an entry in the list loads that composition into the editor panel on the right.
  jl.addListSelectionListener(new ListSelectionListener(){
	public void valueChanged(ListSelectionEvent ev) {
	  jc.setComposition((Composition) jl.getSelectedValue());
	}
  });
  JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(jl), jc);
  new JMainFrame(pane).setVisible(true);
}

void test() throws Exception {
  showCompositions();
}

public static void main(String[] args) throws Exception {
  // Installed before the Test is built, so errors from opening the collection in the constructor,
  // and from Swing event threads, reach the dialog handler.
  Thread.setDefaultUncaughtExceptionHandler(Debug.dialogExceptionHandler);
  Stopwatch sw = new Stopwatch();

  Test test = new Test();
  test.test();
  
  System.out.println("done in " + sw.elapsedAsString());
}

}

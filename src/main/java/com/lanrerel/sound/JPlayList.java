/*
 * Shows a jukebox's play list in a Swing list and lets the user edit it through toolbar buttons,
 * the Delete key, double-clicks and file drag and drop. Every edit goes to the JukeBox first; the
 * visible list is then rebuilt from a fresh array snapshot of jb.getPlayList(), so the JList never
 * holds changes of its own. The add chooser fc and the optional JJukeBox share the last used
 * directory through setCurrentDirectory. The JJukeBox link is optional and stays null until
 * setJJukeBox is called.
 */
package com.lanrerel.sound;

import com.lanrerel.Settings;
import com.lanrerel.io.ExtensionFileFilter;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.TransferHandler;

/** A JPanel for managing the list via standard swing components.
 * it also allows drag & drop files for adding to the current playlist on
 * the current position.
 */
class JPlayList extends JPanel
{ TransferHandler handler = new TransferHandler()
  {	
    /**Version identification for serialization.*/
	private static final long serialVersionUID = -6496018372828529568L;

    // Only the first offered flavor is checked, so a drop is accepted only when a file list is
    // listed first.
    public boolean canImport(JComponent comp, DataFlavor[] df)
  	{ return df.length > 0 && df[0].equals(DataFlavor.javaFileListFlavor);
    }
    public boolean importData(JComponent comp, Transferable t)
	{
      try {
        // The insertion position starts at the selection; -1 means nothing is selected, in which
        // case every file is appended. Otherwise the position advances by one per dropped entry,
        // directories included.
        int p=list.getSelectedIndex();
		List<?> l=(List<?>) t.getTransferData(DataFlavor.javaFileListFlavor);
		if (l.size()>0) setCurrentDirectory((File)l.get(0));
		Iterator<?> i=l.iterator();
		while (i.hasNext()) { File f=(File)i.next();
			 // A directory is handed to the jukebox whole, so its entries land wherever
			 // addFromDirectory puts them, not at p.
			 if (f.isDirectory()) jb.addFromDirectory(f);
			 else {
				 if (p==-1) jb.add(f); else  jb.add(p,f);
			 }
			 // Example: with index 2 selected and a drop of [a.mp3, folder, b.mp3], a.mp3 goes in
			 // at 2, the folder moves p to 4, and b.mp3 goes in at 4.
			 if (p!=-1) p++;
		}
		// Any failure in the block, including a non-File element failing its cast, makes the drop
		// report false.
		list.setListData(jb.getPlayList().toArray());
		return true;
	  } catch (Exception ex) {return false;}
	}
  };
	
  /**Version identification for serialization.*/
  private static final long serialVersionUID = -2866554518783825558L;
  /**
   * jb owns the entries; list only shows a copy; fc is the multi-select chooser used by the add
   * button; jjb may be null.
   */
  JukeBox jb; JList list; JFileChooser fc; JJukeBox jjb;
  
  /** creates the playlist panel for the given jukebox */
  public JPlayList(JukeBox jb)
  {
    this.jb=jb;
    list = new JList<Object>(jb.getPlayList().toArray());
    list.setTransferHandler(handler);
    // Preselects the jukebox's current sound and scrolls it into view.
    list.setSelectedValue(jb.getCurrentSound(),true);
    list.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent ev) {
		switch(ev.getKeyCode()) {
		  case KeyEvent.VK_DELETE: deleteSelectedItems();
          default : break;
		}
	  }
	});
    fc=new JFileChooser(); 
    // A copy of the jukebox's filter that also lists directories, so whole folders can be chosen
    // for adding.
    ExtensionFileFilter filter = new ExtensionFileFilter(jb.getFileFilter());
    filter.setAcceptDirectories(true);
    fc.addChoosableFileFilter(filter);
    fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    fc.setMultiSelectionEnabled(true);
    setLayout(new BorderLayout());
    add(getToolBar(),BorderLayout.NORTH);
    add(new JScrollPane(list));
    
    list.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent ev) {
        if (ev.getClickCount()==2) {
          int i=list.getSelectedIndex();
          if (i<0) return;
          jb.play(i-1);
        }
      }
    });
  }

  public JukeBox getJukeBox()
  {
	return jb;
  }
  
  public void setJJukeBox(JJukeBox jjb)
  {
    this.jjb=jjb;
  }
  
  /**
   * Keeps the add chooser and, if present, the JJukeBox in sync; callers pass either a directory
   * or a chosen file.
   */
  public void setCurrentDirectory(File dir)
  { fc.setCurrentDirectory(dir);
    if (jjb!=null) jjb.setCurrentDirectory(dir);
  }

  JToolBar getToolBar()
  {
	JToolBar tools=new JToolBar();
	ImageIcon icon; JButton button;
	
	//new
	icon=new ImageIcon(Settings.getResource("com/lanrerel/resource/image/sun/general/New16.gif"));
	button=new JButton(icon);
    button.setToolTipText("reset the playlist");
    button.setMnemonic(KeyEvent.VK_O); 
	button.addActionListener(new ActionListener() {
	  public void actionPerformed(ActionEvent e)
	  { int a=JOptionPane.showConfirmDialog(JPlayList.this,"reset playlist?");
	    // Any answer other than Yes, including Cancel or closing the dialog, leaves the list
	    // untouched.
	    if (a!=JOptionPane.YES_OPTION) return;
		jb.clearList();
		list.setListData(jb.getPlayList().toArray());
	  }
	});
	tools.add(button);
	
	// open list from file
    icon=new ImageIcon(Settings.getResource("com/lanrerel/resource/image/sun/general/Open16.gif"));
	button=new JButton(icon);
    button.setToolTipText("open playlist from File");
    button.setMnemonic(KeyEvent.VK_O); 
	button.addActionListener(new ActionListener() {
	  public void actionPerformed(ActionEvent e)
	  { JFileChooser fcf=new JFileChooser(fc.getCurrentDirectory());
	    fcf.setFileSelectionMode(JFileChooser.FILES_ONLY);
  	    fcf.setMultiSelectionEnabled(false);
        fcf.addChoosableFileFilter(new ExtensionFileFilter());
	    int option = fcf.showOpenDialog(JPlayList.this);
	    if (option == JFileChooser.APPROVE_OPTION) {
		  File f=fcf.getSelectedFile();
		  // The old list is cleared before loading, so a failing file leaves the jukebox without
		  // its previous entries.
		  try { jb.clearList(); jb.addFromFile(f); }
		  catch (IOException ex) { 
		    JOptionPane.showMessageDialog(JPlayList.this, ex.getMessage()
			,"error importing file list",JOptionPane.ERROR_MESSAGE,null);
		  }
		  // Refreshed even after an error, so the view matches whatever the jukebox holds.
		  list.setListData(jb.getPlayList().toArray());
		  setCurrentDirectory(f);
		}
	  }
	});
	tools.add(button);

	//save list to file
    icon=new ImageIcon(Settings.getResource("com/lanrerel/resource/image/sun/general/Save16.gif"));
	button=new JButton(icon);
    button.setToolTipText("save playlist to File");
    button.setMnemonic(KeyEvent.VK_S); 
	button.addActionListener(new ActionListener() {
	  public void actionPerformed(ActionEvent e)
	  { JFileChooser fcf=new JFileChooser(fc.getCurrentDirectory());
	    fcf.setFileSelectionMode(JFileChooser.FILES_ONLY);
  	    fcf.setMultiSelectionEnabled(false);
        fcf.addChoosableFileFilter(new ExtensionFileFilter());
	    int option=fcf.showSaveDialog(JPlayList.this);
	    if (option == JFileChooser.APPROVE_OPTION) {
		  File f=fcf.getSelectedFile();
		  // An existing file is replaced only after an explicit Yes; the writer below opens with
		  // append false and truncates it.
		  if (f.exists()) {
		    int a=JOptionPane.showConfirmDialog(JPlayList.this
			  ,"are you sure to overwrite the existing file?");
	        if (a!=JOptionPane.YES_OPTION) return;
		  }
		  try {
			String br=System.getProperty("line.separator","\n");
            try (FileWriter fileWriter=new FileWriter(f,false)) {
            // Output is a comment header line followed by one entry per line, each written with
            // its toString and the platform line separator.
            fileWriter.write("# playlist saved "+new Date()+br);
            // Saves what the view shows, which is the same as the jukebox because every edit
            // refreshes the view.
            ListModel model=list.getModel();
            for (int i=0; i<model.getSize(); i++)
              fileWriter.write( ""+(model.getElementAt(i))+br );
            fileWriter.flush();
            }
          }
          catch (IOException ex) {
            JOptionPane.showMessageDialog(JPlayList.this, ex.getMessage()
            ,"error exporting file list",JOptionPane.ERROR_MESSAGE,null);
          }
		  setCurrentDirectory(f);
		}
	  }
	});
	tools.add(button);
	tools.addSeparator();

	//add
    icon=new ImageIcon(Settings.getResource(
      "com/lanrerel/resource/image/sun/general/Add16.gif"));
	button=new JButton(icon);
    button.setToolTipText("add File");
    button.setMnemonic(KeyEvent.VK_INSERT); 
	button.addActionListener(new ActionListener() {
	  public void actionPerformed(ActionEvent e)
	  { int option=fc.showOpenDialog(JPlayList.this);
	    if (option == JFileChooser.APPROVE_OPTION) 
	    { File[] s=fc.getSelectedFiles();
	      for (int i=0;i<s.length;i++) {
	        // Directories and plain files can both be selected in one go, as fc allows
	        // multi-selection of either.
	        if (s[i].isDirectory()) jb.addFromDirectory(s[i]);
			else jb.add(s[i]);
		  }
		  list.setListData(jb.getPlayList().toArray());
		  // Only the first selected item's location is passed on; fc tracks its own directory
		  // itself.
		  if (jjb!=null && s.length>0) jjb.setCurrentDirectory(s[0]);
	    }
	  }
	});
	tools.add(button);
	icon=new ImageIcon(Settings.getResource("com/lanrerel/resource/image/sun/general/Delete16.gif"));
	button=new JButton(icon);
    button.setToolTipText("delete selected entries");
    button.setMnemonic(KeyEvent.VK_DELETE); 
	button.addActionListener(new ActionListener() {
	  public void actionPerformed(ActionEvent e)
	  { deleteSelectedItems();
	  }
	});
	tools.add(button);
	tools.addSeparator();

    icon=new ImageIcon(Settings.getResource("com/lanrerel/resource/image/sun/navigation/Up16.gif"));
	button=new JButton(icon);
    button.setToolTipText("move up");
    button.setMnemonic(KeyEvent.VK_UP); 
	button.addActionListener(new ActionListener() {
	  public void actionPerformed(ActionEvent e)
	  { if (list.getSelectedValues().length>1) return;
	    int n=list.getSelectedIndex()-1;
		// Covers both the first entry (n becomes -1) and no selection (n becomes -2).
		if (n<0) return;
		Object s=list.getSelectedValue();
		jb.remove(s);
		// The entry is reinserted with its own type, as the jukebox has separate add methods for
		// URL and File. Example: [A,B,C,D] with C selected gives n=1, removal gives [A,B,D],
		// insertion gives [A,C,B,D].
		if (s instanceof URL) jb.add(n,(URL)s); else jb.add(n,(File)s);
		list.setListData(jb.getPlayList().toArray());
		// Reselects the moved entry so repeated clicks keep moving it.
		list.setSelectedValue(s,true);
	  }
	});
	tools.add(button);

    icon=new ImageIcon(Settings.getResource("com/lanrerel/resource/image/sun/navigation/Down16.gif"));
	button=new JButton(icon);
    button.setToolTipText("move down");
    button.setMnemonic(KeyEvent.VK_DOWN); 
	button.addActionListener(new ActionListener() {
	  public void actionPerformed(ActionEvent e)
	  { if (list.getSelectedValues().length>1) return;
	    int n=list.getSelectedIndex()+1;
		// Stops at the last entry, where n would equal jb.size().
		if (n>=jb.size()) return;
		Object s=list.getSelectedValue();
		jb.remove(s);
		// Example: [A,B,C,D] with B selected gives n=2; removal gives [A,C,D] and insertion at 2
		// gives [A,C,B,D].
		if (s instanceof URL) jb.add(n,(URL)s); else jb.add(n,(File)s);
		list.setListData(jb.getPlayList().toArray());
		list.setSelectedValue(s,true);
	  }
	});
	tools.add(button);
	icon=new ImageIcon(Settings.getResource(
      "com/lanrerel/resource/image/sun/general/Refresh16.gif"));
	button=new JButton(icon);
    button.setToolTipText("shuffle list");
    button.setMnemonic(KeyEvent.VK_R); 
	button.addActionListener(new ActionListener() {
	  public void actionPerformed(ActionEvent e)
	  { jb.shuffle();
		list.setListData(jb.getPlayList().toArray());
	  }
	});
	tools.add(button);
	return tools;
  }
  
  /**
   * Shared by the Delete key and the delete button; entries are removed by value, one jukebox call
   * each, and the view is rebuilt once at the end.
   */
  void deleteSelectedItems()
  { Object[] s=list.getSelectedValues(); for (int i=0;i<s.length;i++) jb.remove(s[i]);
	list.setListData(jb.getPlayList().toArray());
  }
}

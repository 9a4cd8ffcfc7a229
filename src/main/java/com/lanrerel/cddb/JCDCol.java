/*
 * Swing main window for viewing and editing a CD collection, with the collection's disc ids listed
 * on the left and an editable xmcd text area on the right. Selecting a disc loads its stored info
 * text into the area. The toolbar actions locate the disc in a drive, query a local CDDB file
 * store, save the edited text back into the collection, and refresh the list. The query falls back
 * to importing from the FreeDB server when nothing local matches. Query results appear in a modal
 * dialog, and the chosen text only reaches the collection when saveChanges runs, which the locate
 * action does right after its query.
 */
package com.lanrerel.cddb;

import com.lanrerel.util.Strings;
import com.lanrerel.util.gui.JMainFrame;
import com.lanrerel.util.gui.Menus;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * View a CDCollection object graphically.
 */
public class JCDCol extends JMainFrame {
	private static final long serialVersionUID = 3919118973601779940L;
	
	/**
	 * Number of drive indices getCD probes, from 0 up to this value minus one.
	 */
	static int NUMBER_OF_CD_DRIVES=2;
	CDCollection cdcol;
	JTextArea cdcolTextPane;
	JList cdcolList;
	/**
	 * If construction below throws, the later fields stay null. query reports "CDDB not available"
	 * when db is null and skips the server import when server is null.
	 */
	FreeDB server;
	FileCDDB db;
	/**
	 * Last pattern entered in search, offered as the dialog's default next time; Cancel resets it
	 * to null.
	 */
	String searchPattern=null;
	
	/**
	 * Constructor
	 * @param cdcol the <tt>CDCollection</tt> to view
	 */
	public JCDCol(SimpleCDCollection cdcol) {
		super("JCDCol",true,true);
		// An IOException here only shows a dialog, so the window still opens without CDDB access.
		try {
			db = new FileCDDB();
			server = new FreeDB();
		} catch(IOException e) {
			Menus.showExceptionDialog(this,e);
		}
		this.cdcol = cdcol;
		cdcolTextPane = new JTextArea();
		// Right-click on the text pane offers a blank xmcd template for the selected disc.
		// Checking both pressed and released catches the popup trigger on platforms that raise it
		// on either event.
		cdcolTextPane.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {popup(e);}
			public void mouseReleased(MouseEvent e) {popup(e);}
			void popup(MouseEvent e) {
				if(e.isPopupTrigger()) {
					JPopupMenu menu = new JPopupMenu();
					JMenuItem item = new JMenuItem("blank template");
					item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							CDID cd = (CDID) cdcolList.getSelectedValue();
							if (cd == null) {
								JOptionPane.showMessageDialog(JCDCol.this, "no CD selected", "warning", JOptionPane.WARNING_MESSAGE);
								return;
							}
							// The template only replaces the pane's text; it is stored only when
							// "save text" is used.
							cdcolTextPane.setText(CDDBXmcdParser.createXmcdTemplate(cd));
							cdcolTextPane.setCaretPosition(0);
							setStatusText("new template created");
						}
					});
					menu.add(item);
					menu.show(e.getComponent(),e.getX(),e.getY());
				}
			}
		});
		cdcolList = new JList();
		// Filled before the selection listener is attached, so this first fill loads no info into
		// the text pane.
		updateCdcolList();
		cdcolList.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {popup(e);}
			public void mouseReleased(MouseEvent e) {popup(e);}
			void popup(MouseEvent e) {
				if(e.isPopupTrigger()) {
					JPopupMenu menu = new JPopupMenu();
					JMenuItem item = new JMenuItem("search");
					item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							search(cdcolList.getSelectedIndex());
						}
					});
					menu.add(item);
					item = new JMenuItem("next empty item");
					item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// The scan includes the current selection, so a selected disc without
							// info stays selected. With no selection (-1) it starts at 0. If every
							// remaining disc has info, nothing changes.
							int i = cdcolList.getSelectedIndex();
							if (i < 0) {
								i = 0;
							}
							for (; i < cdcolList.getModel().getSize(); i++) {
								CDID cd = (CDID) cdcolList.getModel().getElementAt(i);
								CDInfo info = cdcol.getCDInfo(cd);
								if (info == null) {
									cdcolList.setSelectedValue(cd, true);
									return;
								}
							}
						}
					});
					menu.add(item);
					item = new JMenuItem("delete info");
					item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							CDID cd = (CDID) cdcolList.getSelectedValue();
							if (cd == null) {
								JOptionPane.showMessageDialog(JCDCol.this, "no CD selected", "warning", JOptionPane.WARNING_MESSAGE);
								return;
							}
							int op = JOptionPane.showConfirmDialog(JCDCol.this, "Are you sure?", "confirm delete", JOptionPane.YES_NO_CANCEL_OPTION);
							if (op == JOptionPane.YES_OPTION) {
								// Storing null removes the disc's info. Both No and Cancel of the
								// YES_NO_CANCEL dialog leave the info untouched.
								cdcol.setCDInfo(cd, (CDInfo) null);
								cdcolTextPane.setText(null);
								setStatusText("info deleted");
							}
						}
					});
					menu.add(item);
					menu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
		cdcolList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Each selection change overwrites the text pane with the stored text, so unsaved edits in
		// the pane are lost when another disc is picked.
		cdcolList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				CDID cd = (CDID) cdcolList.getSelectedValue();
				CDInfo cdinfo = cdcol.getCDInfo(cd);
				if(cdinfo == null) {
					cdcolTextPane.setText(null);
					setStatusText("no info stored on selected item");
				}
				else {
					cdcolTextPane.setText(cdinfo.getXmcdContent());
					cdcolTextPane.setCaretPosition(0);
					setStatusText("CDInfo for selected CD loaded");
				}
			}
		});
		JSplitPane spane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				new JScrollPane(cdcolList), new JScrollPane(cdcolTextPane));
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(spane);
		getContentPane().add(panel,BorderLayout.CENTER);
		getContentPane().add(getToolBar(),BorderLayout.NORTH);
		pack();
	}
	
	Component getToolBar() {
		JToolBar tools = new JToolBar();
		JButton button;
		button = new JButton("locate CD in drive");
		button.setMnemonic(KeyEvent.VK_L);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				CDID cd = getCD();
				if (cd == null) {
					JOptionPane.showMessageDialog(JCDCol.this, "no cd found in drive", "warning", JOptionPane.WARNING_MESSAGE);
					setStatusText("");
					return;
				}
				if (cdcol.contains(cd)) {
					cdcolList.setSelectedValue(cd, true);
				}
				else {
					int option = JOptionPane.showConfirmDialog(JCDCol.this, "Do you want to add the CD to the collection?", "cd not in collection", JOptionPane.YES_NO_OPTION);
					if (option == JOptionPane.YES_OPTION) {
						// The order of these steps matters. The disc is added first and the list
						// rebuilt so the disc can be selected. Then the query fills the pane, and
						// saveChanges stores that text. Selecting comes last because the selection
						// listener reloads the pane from stored info and would otherwise blank the
						// queried text.
						cdcol.addCD(cd);
						updateCdcolList();
						query(cd);
						saveChanges(cd);
						cdcolList.setSelectedValue(cd, true);
					}
					else {
						setStatusText("cd not in collection");
					}
				}
			}
		});
		tools.add(button);
		button = new JButton("query");
		button.setMnemonic(KeyEvent.VK_Q);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				query((CDID) cdcolList.getSelectedValue());
			}
		});
		tools.add(button);
		button = new JButton("save text");
		button.setMnemonic(KeyEvent.VK_S);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveChanges((CDID) cdcolList.getSelectedValue());
			}
		});
		tools.add(button);
		button = new JButton("refresh list");
		button.setMnemonic(KeyEvent.VK_R);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateCdcolList();
			}
		});
		tools.add(button);
		return tools;
	}
	
	/**
	 * Parses the pane as xmcd, reads its title, and builds a CDDBRecord in category "misc" from
	 * the disc id and title. It stores a CDDBEntry with that record and the parsed content. A
	 * RuntimeException from setCDInfo is rethrown as ParseException to reach the same error
	 * dialog. A ParseException from the parser's constructor is reported as a warning instead.
	 */
	void saveChanges(CDID cd) {
		if (cd == null) {
			JOptionPane.showMessageDialog(this, "no CD selected", "warning", JOptionPane.WARNING_MESSAGE);
			return;
		}
		try {
			CDDBXmcdParser parser = new CDDBXmcdParser(cdcolTextPane.getText());
			String title = null;
			try {
				title = parser.readTitle();
				CDDBRecord r = new CDDBRecord("misc",cd.getDiscID(),title);
				CDDBEntry cdinfo = new CDDBEntry(r, parser.getContent());
				try {
					cdcol.setCDInfo(cd, cdinfo);
				} catch(RuntimeException e) {
					throw new ParseException(e.getMessage(), -1);
				}
				setStatusText("CDInfo saved");
			} catch(ParseException e) {
				JOptionPane.showMessageDialog(this, e.getMessage(), "invalid text", JOptionPane.ERROR_MESSAGE);
			} catch(XmcdFormatException e) {
				JOptionPane.showMessageDialog(this, e.getMessage(), "invalid text", JOptionPane.ERROR_MESSAGE);
			}
		} catch (ParseException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "invalid text", JOptionPane.WARNING_MESSAGE);
		}
	}
	
	/**
	 * Scans from startIndex inclusive and selects the first disc whose xmcd text contains the
	 * pattern, ignoring case. Discs without info are skipped. For example, startIndex -1 starts at
	 * 0, and a search started on a matching disc selects that same disc again.
	 */
	void search(int startIndex) {
		searchPattern = JOptionPane.showInputDialog(this, "enter search pattern:", searchPattern);
		if (searchPattern == null) {
			return;
		}
		ListModel model = cdcolList.getModel();
		for (int i = startIndex<0? 0: startIndex; i < model.getSize(); i++) {
			CDID cd = (CDID) model.getElementAt(i);
			CDInfo info = cdcol.getCDInfo(cd);
			if (info == null)
				continue;
			if (Strings.indexOfIgnoreCase(info.getXmcdContent(), searchPattern, 0) > -1) {
				cdcolList.setSelectedValue(cd, true);
				return;
			}
		}
		// startIndex is reported as passed, so it reads -1 when nothing was selected.
		JOptionPane.showMessageDialog(this, "nothing found starting from index "+startIndex, "result", JOptionPane.PLAIN_MESSAGE);
	}
	
	/**
	 * Collects the matching CDDB records for the disc and reads each one's info. It then lets the
	 * user pick one in a modal dialog, whose text is copied into the main text pane.
	 */
	void query(CDID cd) {
		if (cd == null) {
			JOptionPane.showMessageDialog(this, "no CD selected", "warning", JOptionPane.WARNING_MESSAGE);
			setStatusText("");
			return;
		}
		if (db == null) {
			JOptionPane.showMessageDialog(this, "CDDB not available", "warning", JOptionPane.WARNING_MESSAGE);
			setStatusText("");
			return;
		}
		try {
			CDDBRecord[] r = db.queryCD(cd);
			// The disc is imported and the local query repeated only when the local store has no
			// record and a server exists.
			if(r.length == 0 && server != null) {
				db.importCDInfoFromServer(cd, server);
				r = db.queryCD(cd);
			}
			if(r.length == 0) {
				JOptionPane.showMessageDialog(this, "no matching records found", "CDDB query", JOptionPane.WARNING_MESSAGE);
				return;
			}
			// Keys are anonymous objects whose toString is the list label, e.g. "Title (rock,
			// exact)". Their identity-based equality keeps records with identical labels as
			// separate entries. The list order follows the table's key set, not the order of r.
			final Hashtable<Object, CDInfo> table = new Hashtable<Object, CDInfo>();
			for (int i = 0; i < r.length; i++) {
				// Final copies let the anonymous key capture the index and array.
				final int n = i;
				final CDDBRecord[] rec = r;
				Object o = new Object() {
					@Override public String toString() {
						String s = rec[n].getTitle();
						s += " (" + rec[n].getCategory();
						s += ", " + (rec[n].isExactMatch() ? "exact)" : "inexact)");
						return s;
					}
				};
				// All infos are read up front, so a selection in the dialog only needs a table
				// lookup.
				table.put(o, db.readCDInfo(r[i]));
			}
			final JList list = new JList(table.keySet().toArray());
			final JTextArea text = new JTextArea();
			list.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					Object key = list.getSelectedValue();
					if (key == null) {
						text.setText(null);
						return;
					}
					CDInfo info = table.get(key);
					text.setText(info.getXmcdContent());
					text.setCaretPosition(0);
				}
			});
			// Modal, so setVisible below blocks until "select this" or "cancel" disposes the
			// dialog.
			final JDialog dialog = new JDialog(this, "CDDB Query", true);
			JPanel buttons = new JPanel();
			JButton button = new JButton("select this");
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// With no record selected the dialog's text area is empty, so this clears the
					// main pane.
					cdcolTextPane.setText(text.getText());
					dialog.dispose();
				}
			});
			buttons.add(button);
			button = new JButton("cancel");
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {dialog.dispose();}
			});
			buttons.add(button);
			JSplitPane spane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
					new JScrollPane(list), new JScrollPane(text));
			dialog.getContentPane().setLayout(new BorderLayout());
			dialog.getContentPane().add(buttons,BorderLayout.NORTH);
			dialog.getContentPane().add(spane,BorderLayout.CENTER);
			dialog.pack();
			dialog.setVisible(true);
		} catch(CDDBProtocolException e) {
			Menus.showExceptionDialog(this,e);
		} catch(IOException e) {
			Menus.showExceptionDialog(this,e);
		}
	}
	
	void updateCdcolList() {
		// setListData replaces the whole model, which drops the current selection.
		cdcolList.setListData(cdcol.getCDSet().toArray());
		setStatusText("list refreshed");
	}
	
	/**
	 * Tries CDDriveWin on indices 0 and 1 in turn and returns the id of the first drive reporting
	 * a disc, or null if none does.
	 */
	CDID getCD() {
		for (int i = 0; i < NUMBER_OF_CD_DRIVES; i++) {
			CDDrive drive = new CDDriveWin(i);
			if (drive.isCDAvailable()) {
				return drive.getCDID();
			}
		}
		return null;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.out.println("usage: java com.lanrerel.cddb.JCDCol <collection directory>");
			return;
		}
		// The single argument is the directory holding the collection.
		new JCDCol(new SimpleCDCollection(new File(args[0]))).setVisible(true);
	}
}

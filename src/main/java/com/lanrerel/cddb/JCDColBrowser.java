/*
 * Read-only Swing browser for a CD collection. It lists the titles of discs that have stored info
 * and shows the selected disc's xmcd text beside the list. Each list entry wraps a CDInfo, so the
 * list shows the record title while searches can reach the full text. Two toolbar check boxes
 * switch the match between title and content and between case-sensitive and case-insensitive.
 * Toggling either box re-sets the current search text so entries are matched again under the new
 * settings.
 */
package com.lanrerel.cddb;

import com.lanrerel.util.Strings;
import com.lanrerel.util.gui.JMainFrame;
import com.lanrerel.util.gui.JSearchList;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * View a CDCollection object graphically.
 */
public class JCDColBrowser extends JMainFrame {
	private static final long serialVersionUID = 9160327974473524200L;

	/**
	 * Helper class to display a <tt>CDInfo</tt> object in JList.
	 */
	static class CDInfoWrapper {
		CDInfo cdinfo;
		CDInfoWrapper(CDInfo cdinfo) {
			// Null info is refused here, which is why updateCdcolList skips discs without info.
			if(cdinfo == null)
				throw new NullPointerException();
			this.cdinfo = cdinfo;
		}
		CDInfo getCDInfo() {return cdinfo;}
		@Override
		public String toString() {return cdinfo.getCDDBRecord().getTitle();}
	}
	
	static int NUMBER_OF_CD_DRIVES=2;
	CDCollection cdcol;
	JTextArea cdcolTextPane;
	JSearchList cdcolList;
	String searchPattern=null;
	JCheckBox contentSearch;
	JCheckBox caseSearch;
	
	/**
	 * Constructor
	 * @param cdcol the <tt>CDCollection</tt> to view
	 */
	public JCDColBrowser(SimpleCDCollection cdcol) {
		super("JCDColBrowser",true,true);
		this.cdcol = cdcol;
		cdcolTextPane = new JTextArea();
		// Read-only: this window only browses and never writes info back.
		cdcolTextPane.setEditable(false);
		cdcolList = new JSearchList() {
			private static final long serialVersionUID = 0L;

			@Override
			protected boolean acceptListEntry(Object element,String searchText) {
				// In content mode the whole xmcd text is tested, with case handling set by the
				// other box. In title mode with case-sensitivity the label gets a plain substring
				// test. Otherwise matching is left to JSearchList.
				if(contentSearch.isSelected()) {
					CDInfoWrapper wrapper = (CDInfoWrapper) element;
					CDInfo ci = wrapper.getCDInfo();
					if(ci == null)
						return false;
					int n = -1;
					if(caseSearch.isSelected())
						n = ci.getXmcdContent().indexOf(searchText);
					else
						n = Strings.indexOfIgnoreCase(
								ci.getXmcdContent(),searchText);
					return n > -1;
				}
				else if(caseSearch.isSelected()) {
					return element.toString().indexOf(searchText) > -1;
				}
				return super.acceptListEntry(element,searchText);
			}
		};
		// Filled before the selection listener is attached.
		updateCdcolList();
		cdcolList.getJList().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		cdcolList.getJList().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Null when nothing is selected, e.g. after the search filter hides the selected
				// entry or the elements are replaced.
				CDInfoWrapper wrapper = (CDInfoWrapper) cdcolList.getSelectedItem();
				CDInfo cdinfo = wrapper == null? null: wrapper.getCDInfo();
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
				cdcolList, new JScrollPane(cdcolTextPane));
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(spane);
		getContentPane().add(panel,BorderLayout.CENTER);
		getContentPane().add(createToolBar(),BorderLayout.NORTH);
		pack();
	}
	
	/**
	 * Creates the tool bar for the frame.
	 * @return a <tt>JToolBar</tt> for the frame
	 */
	JToolBar createToolBar() {
		JToolBar tools = new JToolBar();
		ItemListener listener = new ItemListener() {
			public void itemStateChanged(ItemEvent ev) {
				// Re-sets the unchanged search text so the entries are matched again under the new
				// check box states.
				cdcolList.setSearchText(cdcolList.getSearchText());
			}
		};
		// The boxes are created here, during the constructor, and acceptListEntry reads them, so
		// they must exist before any search text is typed.
		contentSearch = new JCheckBox("search content");
		contentSearch.addItemListener(listener);
		caseSearch = new JCheckBox("case-sensitive");
		caseSearch.addItemListener(listener);
		tools.add(caseSearch);
		tools.add(contentSearch);
		return tools;
	}
	
	/**
	 * Updates the <tt>JList</tt> containing the CDInfo wrappers.
	 */
	void updateCdcolList() {
		Vector<CDInfoWrapper> v = new Vector<CDInfoWrapper>();
		for(CDID cdid: cdcol.getCDSet()) {
			CDInfo info = cdcol.getCDInfo(cdid);
			// CDs without stored info cannot be wrapped
			if(info == null)
				continue;
			v.add(new CDInfoWrapper(info));
		}
		// Sorts by title ignoring case, so "abba" comes before "Beatles" although 'B' < 'a' in
		// plain String order.
		Comparator<CDInfoWrapper> c = new Comparator<CDInfoWrapper>() {
			public int compare(CDInfoWrapper o1,CDInfoWrapper o2) {
				return String.CASE_INSENSITIVE_ORDER.compare(o1.toString(),o2.toString());
			}
		};
		Collections.sort(v,c);
		cdcolList.setElements(v.toArray());
		setStatusText("list refreshed");
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.out.println("usage: java com.lanrerel.cddb.JCDColBrowser <collection directory>");
			return;
		}
		// The single argument is the directory holding the collection.
		new JCDColBrowser(new SimpleCDCollection(new File(args[0]))).setVisible(true);
	}
}

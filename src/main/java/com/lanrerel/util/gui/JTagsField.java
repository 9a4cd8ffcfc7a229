/*
 * Shows a sorted, comma-separated list of tag names in a read-only text field, with an edit button
 * that opens a JTagEditor in an OK/Cancel dialog. It works in one of two modes. In one it is bound
 * to a Taggable entry whose tags it reads and rewrites; in the other it holds a standalone set of
 * groups. setEntry and setSelectedGroups switch modes by clearing the other mode's state. On OK
 * the checked names become new tags of the mapping's tag type, the text is rebuilt and a "value"
 * property change is fired. Editability is the edit button's enabled state.
 */
package com.lanrerel.util.gui;

import com.lanrerel.Settings;
import com.lanrerel.Warning;
import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBEntry;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.Keyword;
import com.lanrerel.db.Taggable;
import com.lanrerel.sql.TaggableMapping;
import com.lanrerel.util.Sets;
import com.lanrerel.util.Strings;
import com.lanrerel.util.UniversalComparator;
import com.lanrerel.util.ValueRetriever;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class JTagsField<G extends Keyword> extends JComponent implements ActionListener,ValueRetriever<Collection<G>>,EditableComponent {
    private static final long serialVersionUID = -8689555830143597178L;
    
    private String title;	
	private Taggable<G> entry;
	private HashSet<G> set;
	private TaggableMapping mapping;
    private JTextField field;
    private JButton button;
    private boolean allowNewGroups = true;
    private JTagEditor editor;
    
    @Warning("only for use with GUI builders requiring a bean constructor; non-functioning otherwise")
    public JTagsField() {
        this(null,(TaggableMapping)null, (Taggable<G>)null);
    }
    
    public <T extends Taggable<G> & DBEntry> JTagsField(String title, DBClassStore<T> store){
        // The TaggableMapping is looked up from the store's database for the store's entry class.
        this(title, store.getDatabase().queryStoreForInterface(store.getEntryClass(), TaggableMapping.class));
    }

    public <T extends Taggable<G> & DBEntry> JTagsField(String title, DBClassStore<T> store, T entry) {
        this(title, store.getDatabase().queryStoreForInterface(store.getEntryClass(), TaggableMapping.class), entry);
    }

    public JTagsField(String title, TaggableMapping mapping, Collection<G> selectedGroups){
        this(title, mapping);
        setSelectedGroups(selectedGroups);
    }
    
    public JTagsField(String title, TaggableMapping mapping, Taggable<G> entry){
        this(title, mapping);
        setEntry(entry);
    }

    public JTagsField(String title, TaggableMapping mapping){
        this.title = title;
        this.mapping = mapping;

        field = new JTextField();
        field.setEditable(false);
        
        button = new JButton(new ImageIcon(Settings.getResource("com/lanrerel/resource/image/sun/general/Edit16.gif")));
        button.setMargin(new Insets(0,4,0,4));
        button.addActionListener(this);

        setLayout(new BorderLayout());
        add(field);
        add(button,BorderLayout.EAST);
        
        // Focus given to this component is handed to the edit button, since the text field itself
        // is not editable.
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent ev) {
                button.requestFocusInWindow();
            }
        });
        
        field.addMouseListener(new MouseAdapter() {
            @Override 
            public void mouseClicked(MouseEvent ev) {
                // A left double click on the text field acts like a press of the edit button, but
                // only while the field is editable.
                if(!isEditable()) return;
                if(ev.getButton() != MouseEvent.BUTTON1) return;
                if(ev.getClickCount() != 2) return;
                button.doClick();
            }
        });
    }
    
    public synchronized JButton getEditButton() {
        return button;
    }
    
    public synchronized void setEntry(Taggable<G> entry) {
		this.entry = entry;
		// Clearing the standalone set puts the field in entry mode, so getRelevantValue and
		// actionPerformed read the entry's tags.
		this.set = null;
		
		if(entry == null) {
			field.setText(null);
			field.setToolTipText(null);
		} else {
			StringBuilder sb = new StringBuilder();
			ArrayList<G> tags = new ArrayList<G>(entry.getTags());
			// Tags are sorted by UniversalComparator before joining. For example, tags named "b"
			// and "a" display as "a, b".
			Collections.sort(tags, UniversalComparator.getDefaultInstance());
			for(G group: tags) {
				if(sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(group.getTagName());
			}

			// An entry without tags gives null text, which empties the field and switches its
			// tooltip off.
			String txt = Strings.isEmpty(sb.toString()) ? null : sb.toString();
			field.setText(txt);
			field.setToolTipText(txt);
            field.setCaretPosition(0);
		}
	}
	
	public synchronized void setSelectedGroups(Collection<G> groups) {
		// A new set is built even when the field's own set is passed in, as actionPerformed does.
		// A null collection leaves it empty.
		this.set = new HashSet<G>();
		if(groups != null) {
			set.addAll(groups);
		}

		// Clearing the entry puts the field in standalone mode.
		this.entry = null;
		
		StringBuilder sb = new StringBuilder();
		ArrayList<G> list = new ArrayList<G>(set);
		Collections.sort(list, UniversalComparator.getDefaultInstance());
		for(G group: list) {
			if(sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(group.getTagName());
		}
		
		field.setText(sb.toString());
		field.setToolTipText(sb.toString());
        field.setCaretPosition(0);
	}
	
	protected List<? extends Keyword> getAvailableGroups( ) throws DatabaseException {
		try {
			// Existing tags are merged with the entry's own tags or the standalone set, so tags the mapping does not yet
			// hold still appear as choices. An SQLException is rethrown as a DatabaseException.
			HashSet<Keyword> groups = new HashSet<Keyword>(mapping.getExistingTags());
			if(entry != null) {
				for(G g : entry.getTags()) {
					groups.add(g);
				}
			} else if(set != null) {
				groups.addAll(set);
			}
			
			List<? extends Keyword> list = Sets.asList(groups);
			Collections.sort(list);
			return list;
		} catch(SQLException ex) {
			throw new DatabaseException(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		try {
			// The choices are copied into a mutable list of Keyword before being given to the
			// editor.
			ArrayList<Keyword> groups = new ArrayList<Keyword>(getAvailableGroups());

			Class<? extends Keyword> type = mapping.getTagType();
			
			Collection<G> g = null;
			if(entry != null) {
				g = entry.getTags( );
			} else {
				// In standalone mode with no set yet, an empty set is created, so the editor opens
				// with nothing checked.
				if(set == null) {
					set = new HashSet<G>();
				}
				g = set;
			}

			// The current tags are passed as the initially checked items, and the mapping's tag
			// type lets the editor build new tags of that type.
			editor = new JTagEditor(title, groups, allowNewGroups, g.toArray());
			editor.setGroupType(type);
			// The dialog is modal; any answer other than OK leaves the tags and the display
			// unchanged.
			int answer = JOptionPane.showConfirmDialog(this, editor, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			if(answer != JOptionPane.OK_OPTION) {
				return;
			}
			
			List<Object> list = editor.getRelevantList();

			if(entry != null) {
				// All of the entry's tags are removed and then rebuilt from the names of the
				// checked items. Every rebuilt tag is of the mapping's tag type.
				Keyword.removeAllTags(entry);
				for(Object group: list) {
					entry.add((G) Keyword.createNewTag(type, group.toString()));
				}
				setEntry(entry);
			} else {
				// The standalone set is emptied and refilled from the names of the checked items,
				// the same way entry tags are rebuilt.
				set.clear();
				for(Object group: list) {
					set.add((G) Keyword.createNewTag(type, group.toString()));
				}
				setSelectedGroups(set);
			}
			
			fireChange();
		} catch(Exception ex) {
			ex.printStackTrace();
			Menus.showExceptionDialog(this, ex);
		}
	}

    public synchronized boolean isAllowNewGroups() {
        return allowNewGroups;
    }

	public synchronized void setAllowNewGroups(boolean allowNewGroups) {
        this.allowNewGroups = allowNewGroups;
    }

    void fireChange() {
		firePropertyChange("value", null, this);
	}

    @Override 
    public synchronized Collection<G> getRelevantValue() {
        // The value is the entry's tags in entry mode, otherwise the standalone set, which is null
        // until groups are set or the editor has been used.
        if(entry != null) {
            return entry.getTags();
        }
        
        return set;
    }

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Disabling the component also disables the button and the field; setEditable changes only
		// the button.
		button.setEnabled(enabled);
		field.setEnabled(enabled);
	}
	
	@Override
	public boolean isEditable() {
		return button.isEnabled();
	}
	
	@Override
	public void setEditable(boolean flag) {
		button.setEnabled(flag);
	}
}

/*
 * Presents a sorted list of tags as a filterable table of check boxes using
 * SelectableObjectsTableModel and JFilteredTableComponent, with the given objects checked at the
 * start. Every change to the table model is passed on as a "value" property change whose new value
 * is this editor. getRelevantList returns the checked items. When new groups are allowed, a button
 * above the table asks for a name and builds a plain string, or a tag if a group type is set. The
 * new item is appended and checked unless an equal item is already listed. The filter field asks
 * for focus when the editor is added to a displayed hierarchy.
 */
package com.lanrerel.util.gui;

import com.lanrerel.Settings;
import com.lanrerel.db.Keyword;
import com.lanrerel.sql.TaggableMapping;
import com.lanrerel.util.ListRetriever;
import com.lanrerel.util.Sets;
import com.lanrerel.util.table.JFilteredTableComponent;
import com.lanrerel.util.table.SelectableObjectsTableModel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.event.AncestorEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class JTagEditor extends JComponent implements ListRetriever<Object> {
    private static final long serialVersionUID = 0L;

    private String title;

    private SelectableObjectsTableModel<Object> model;

    private JFilteredTableComponent ftc;

    private Class<? extends Keyword> groupType = null;

    /**
     * The choices come from the mapping's existing tags; an SQLException from that query is passed
     * on to the caller.
     */
    public JTagEditor(String title, TaggableMapping mapping, boolean allowNewGroups, Object...selected) throws SQLException {
        this(title, new ArrayList<Object>(mapping.getExistingTags()),allowNewGroups, selected);
    }

    public JTagEditor(String title, List<?> groups, Object...selected) {
        this(title, groups, false, selected);
    }

    public JTagEditor(String title, List<?> groups, boolean allowNewGroups, Object...selected) {
        this.title = title;

        Object[] array = groups.toArray(new Object[groups.size()]);
        // Arrays.sort uses natural ordering, so all groups must be mutually Comparable or a
        // ClassCastException is thrown.
        Arrays.sort(array);

        model = new SelectableObjectsTableModel<Object>(Object.class,title,array);
        model.setSelectedObjects(selected);
        model.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent ev) {
                // Because the old value is null and the new value is this editor, every table
                // change produces a property change event.
                firePropertyChange("value", null, JTagEditor.this);
            }
        });

        ftc = new JFilteredTableComponent(model);

        setLayout(new BorderLayout());

        if(allowNewGroups) {
            JButton button = new JButton(new ImageIcon(Settings.getResource("com/lanrerel/resource/image/sun/general/New16.gif")));
            button.setToolTipText("Neu: " + title);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    addNew();
                }
            });
            add(button, BorderLayout.NORTH);
        }

        add(ftc);

        addAncestorListener(new AncestorAdapter() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                // Focus goes to the filter field on display, so the user can start typing to
                // narrow the list at once.
                ftc.getFilterField().getJTextField().requestFocusInWindow();
            }
        });
    }

    public synchronized Class<? extends Keyword> getGroupType() {
        return groupType;
    }

    public synchronized void setGroupType(Class<? extends Keyword> groupType) {
        this.groupType = groupType;
    }

    protected synchronized Object createNewGroup() {
        // The input dialog returns null on cancel; an empty name is rejected the same way below.
        String s = JOptionPane.showInputDialog(this, "Neu: " + title);
        if(s == null) {
            return null;
        }

        if(s.length() < 1) {
            return null;
        }

        if(groupType != null) {
            // With a group type set, the name is turned into a tag of that type instead of a plain
            // string.
            return Keyword.createNewTag(groupType, s);
        }

        return s;
    }

    protected void addNew() {
        Object s = createNewGroup();
        if(s == null) {
            return;
        }

        // The current rows are copied out because the model is replaced as a whole through
        // setRowValues.
        ArrayList<Object> list = new ArrayList<Object>(model.getRowCount());
        for(int i = 0; i < model.getRowCount(); i++) {
            list.add(model.getRowValue(i));
        }

        // The duplicate test uses equals, so an item equal to a listed one is refused with a
        // message and the model is left unchanged.
        if(list.contains(s)) {
            JOptionPane.showMessageDialog(this, s + ": ist bereits vorhanden!");
            return;
        }

        list.add(s);
        model.setRowValues(list);
        // The new item was appended last, so it is checked by marking the last row.
        model.setRowSelection(model.getRowCount() - 1, true);
    }
    
    @Override 
    public List<Object> getRelevantList() {
        // Only the checked items are returned, whatever the filter currently shows.
        return Sets.asList(model.getSelectedItems());
    }
    
    @Override
    public String getRelevantListDescription() {
        return title;
    }
}

/*
 * Pairs a check box with a view of an arbitrary object. A component is shown as given, an icon or
 * image is shown in a label, and any other object is shown as its toString text in a label. The
 * check box state is read and set through isSelected and setSelected. main shows the items in a
 * JList whose renderer returns the items themselves. Because a rendered component receives no
 * input, each non-popup click toggles the clicked item's check box by hand.
 */
package com.lanrerel.util.gui;

import com.lanrerel.Todo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

@Todo
class JSelectableItem extends JComponent {
    private static final long serialVersionUID = 0L;

    Object obj;
    Component comp;
    JCheckBox checkBox;

    public JSelectableItem(Object obj) {
        this(obj, false);
    }

    public JSelectableItem(Object obj, boolean selected) {
        this.obj = obj;
        // The branch order matters: a Component is used directly even if it also implements Icon,
        // and only objects that are none of the three become text labels.
        if (obj instanceof Component) {
            comp = (Component) obj;
        } else if (obj instanceof Icon) {
            comp = new JLabel((Icon) obj);
        } else if (obj instanceof Image) {
            comp = new JLabel(new ImageIcon((Image) obj));
        } else {
            comp = new JLabel(obj.toString());
        }
        checkBox = new JCheckBox();
        checkBox.setSelected(selected);

        setLayout(new BorderLayout());
        add(checkBox, BorderLayout.WEST);
        add(comp, BorderLayout.CENTER);
    }

    public void setSelected(boolean flag) {
        checkBox.setSelected(flag);
    }

    public boolean isSelected() {
        return checkBox.isSelected();
    }

    public Object getObject() {
        return obj;
    }

    public Component getComponent() {
        return comp;
    }

    public static void main(String[] args) {
        final JSelectableItem[] items = new JSelectableItem[] {
                new JSelectableItem("one"),
                new JSelectableItem("two")
        };
        final JList list = new JList(items);
        list.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 0L;

            @Override
            public Component getListCellRendererComponent(JList list,
                    Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                // Returning the item itself paints its check box and content. The list's selection
                // colors are not applied to it, since the default renderer is bypassed.
                if (value instanceof Component) {
                    return (Component) value;
                }
                return super.getListCellRendererComponent(list, value,
                        index, isSelected, cellHasFocus);
            }});

        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent ev) {
                if (ev.isPopupTrigger()) {
                    return;
                }

                // locationToIndex gives -1 when the list is empty, which the check below ignores.
                int i = list.locationToIndex(ev.getPoint());
                if (i < 0) {
                    return;
                }
                // The items array is indexed directly, so this relies on the list model holding
                // the same items in the same order.
                items[i].setSelected(!items[i].isSelected());
                // Renderer output is only a painted snapshot, so the list has to be repainted to
                // show the toggled check box.
                list.repaint();
            }
        });
        new JMainFrame(new JScrollPane(list)).setVisible(true);
    }


}

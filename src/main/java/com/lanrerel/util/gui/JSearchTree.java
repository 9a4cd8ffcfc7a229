/*
 * Wraps a given JTree with a search field and button above it, the tree in a scroll pane in the
 * center and, optionally, a read-only status field below it that shows the selected path. Pressing
 * Enter in the field clicks the button, and the button's action calls search with the field's
 * text. search walks the tree model forward from the current selection in the order
 * TreeUtils.nextPath gives. It selects the first node whose text contains the pattern, ignoring
 * case, and restarts once from the root if no later node matches. The selected node is exposed
 * through getRelevantValue and the tree through unwrap.
 */
package com.lanrerel.util.gui;

import com.lanrerel.Settings;
import com.lanrerel.util.Strings;
import com.lanrerel.util.ValueRetriever;
import com.lanrerel.util.Wrapped;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public class JSearchTree extends JComponent implements Wrapped<JTree>,ValueRetriever<Object> {
    private static final long serialVersionUID = 1L;
    private final JTree tree; 
    private final JTextField searchField = new JTextField();
    private final JButton searchButton;
    
    public JSearchTree(JTree tree) {
        this(tree,false);
    }
    
    public JSearchTree(final JTree tree, boolean showStatusBar) {
        this.tree = tree;
        
        setLayout(new BorderLayout());
        
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(searchField);
        MyAbstractAction action = new MyAbstractAction(
                new ImageIcon(Settings.getResource("com/lanrerel/resource/image/sun/general/Search16.gif"))) {
            private static final long serialVersionUID = 1L;
            
            @Override
            protected void performAction(ActionEvent ev, Component parent) throws Exception {
                search(searchField.getText());
            }
        };

        searchButton = new JButton(action);
        // A non-focusable button is left out of focus traversal, so focus stays in the search
        // field after a click and Enter keeps working.
        searchButton.setFocusable(false);
        searchField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                // Enter in a JTextField fires its action listeners, so delegating to doClick makes
                // Enter and a button click run the same search action.
                searchButton.doClick();
            }
        });
        panel.add(searchButton, BorderLayout.EAST);
        
        add(panel, BorderLayout.NORTH);
        
        add(new JScrollPane(tree));
        
        if(showStatusBar) {
            final JPanel statusPanel = new JPanel(new BorderLayout());
            // The status bar is built only when requested, and its listener is the only thing that
            // writes to the status field.
            statusPanel.add(new JLabel(Menus.language().getString("selected") + ":"), BorderLayout.WEST);
            final JTextField statusField = new JTextField();
            statusField.setEditable(false);
            Menus.enableCopyPasteMenu(statusField);
            statusPanel.add(statusField);
            tree.addTreeSelectionListener(new TreeSelectionListener() {
                @Override
                public void valueChanged(TreeSelectionEvent ev) {
                    TreePath path = tree.getSelectionPath();
                    String txt = null;
                    if(path != null) {
                        txt = TreeUtils.getPathString(path, Strings.Symbol.RIGHT_ARROW.toString());
                    }
                    
                    // An empty path string is turned into null, so the text is cleared and the
                    // tooltip is switched off instead of holding an empty string.
                    txt = txt == null || txt.isEmpty() ? null : txt;
                    statusField.setText(txt);
                    statusField.setToolTipText(txt);
                    // Moving the caret back to 0 keeps the beginning of a long path string in
                    // view.
                    statusField.setCaretPosition(0);
                }
            });
            add(statusPanel, BorderLayout.SOUTH);
        }
    }
    
    /**
     * Returns the search text field.
     * 
     * @return the search text field.
     */
    public JTextField getSearchField() {
        return searchField;
    }
    
    public void setSelectedNode(Object node) {
        setSelection(TreeUtils.findPath(tree.getModel(), node));
    }
    
    /**
     * Expanding the path opens the target node, makeVisible opens its ancestors, and only then can
     * scrollPathToVisible reach the row.
     */
    public void setSelection(TreePath path) {
        tree.expandPath(path);
        tree.setSelectionPath(path);
        tree.makeVisible(path);
        tree.scrollPathToVisible(path);

    }
    
    public void search(String pattern) {
        TreePath path = findNextPath(pattern);
        if(path != null) {
            setSelection(path);
        }
    }
    
    public TreePath findNextPath(String pattern) {
        return findNextPath(tree.getSelectionPath(),pattern);
    }
    
    protected TreePath findNextPath(TreePath selectionPath, String pattern) {
        // A restart is allowed only when the search began at a selection, and the restart itself
        // begins from the root with wrapSearch false, so it recurses at most once. For example,
        // with the last match selected and no later match, the second pass from the root returns
        // the first match, which may be the same node.
        boolean wrapSearch = selectionPath != null;
        if(selectionPath == null || selectionPath.getLastPathComponent() == null) {
            selectionPath = new TreePath(tree.getModel().getRoot());
        }

        TreePath path = TreeUtils.nextPath(tree.getModel(), selectionPath);
        while(path != null) {
            Object object = path.getLastPathComponent();
            if(matchesPattern(object,pattern)) {
                return path;
            }
            
            path = TreeUtils.nextPath(tree.getModel(), path);
        }

        if(wrapSearch) {
            // search from the beginning
            return findNextPath(null,pattern);
        } else {
            // nothing found
            return null;
        }
    }
    
    public boolean matchesPattern(Object node, String pattern) {
        // A node matches on its toString text with case ignored; subclasses can override this to
        // match on other data.
        return Strings.containsIgnoreCase(node.toString(), pattern);
    }
    
    @Override 
    public Object getRelevantValue() {
        TreePath path = tree.getSelectionPath();
        // With no selection this returns null, otherwise the selected node object.
        return path == null ? null : path.getLastPathComponent();
    }
    
    @Override 
    public JTree unwrap() {
        return tree;
    }
}

/*
 * Swing main window that reads the disc ID of a CD in a local drive, looks up matching entries on
 * a CDDB server through FreeDB, lets the user edit the xmcd text and submits it back. The
 * constructor builds the window and probes the drives; toolbar buttons route to getCD, query, the
 * template generator, submit and preferences. currentCD holds the disc last detected and
 * cdTextArea holds the xmcd text that query and the template button fill and submit parses. server
 * stays null if creating it failed, so every server use checks it first. All dialogs are modal, so
 * each action finishes before the window takes input again.
 */
package com.lanrerel.cddb;

import com.lanrerel.NativeCode;
import com.lanrerel.Settings;
import com.lanrerel.util.gui.JFontChooser;
import com.lanrerel.util.gui.JMainFrame;
import com.lanrerel.util.gui.Menus;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.text.ParseException;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * getCD creates CDDriveWin objects to reach the drives, and the annotation records the native
 * library they need.
 */
@NativeCode("requires CDDriveWin.dll")
public class JCDChecker extends JMainFrame {
    private static final long serialVersionUID = 7771651798872322356L;

    /**
     * Count of drive indexes getCD probes, 0 and 1 by default; being a mutable static, a change
     * made before a probe applies to it.
     */
    public static int NUMBER_OF_CD_DRIVES = 2;

    /**
     * Null when no disc was found; replaced by each refresh click.
     */
    CDID currentCD;
    JTextField cdTextField;
    JTextArea cdTextArea;
    /**
     * Left null when the FreeDB constructor throws, which disables query and submit.
     */
    FreeDB server;
    String searchPattern = null;
    /**
     * Choosers are created once with the text area's starting font and colours and reused by every
     * preferences dialog, so selections persist between openings.
     */
    JFontChooser fc;
    JColorChooser fcc;
    JColorChooser bcc;
    /**
     * Mirrors the server's test mode; shown as a tab in the preferences dialog.
     */
    JCheckBox testMode;

    public JCDChecker() {
        super("JCDChecker", true, false);
        // An IOException is reported but construction continues with server left null.
        try {
            server = new FreeDB();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "IOError during init",
                    JOptionPane.ERROR_MESSAGE);
        }
        cdTextField = new JTextField("<none>");
        cdTextField.setEditable(false);
        JPanel tpanel = new JPanel();
        tpanel.add(new JLabel("current CD: "));
        tpanel.add(cdTextField);
        cdTextArea = new JTextArea();
        fc = new JFontChooser(cdTextArea.getFont());
        fcc = new JColorChooser(cdTextArea.getForeground());
        bcc = new JColorChooser(cdTextArea.getBackground());
        testMode = new JCheckBox("test mode submission");
        // Unchecked when there is no server.
        testMode.setSelected(server != null && server.isInTestMode());
        testMode.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                // Without a server the checkbox toggles but changes nothing.
                if (server != null)
                    server.setTestMode(testMode.isSelected());
            }
        });
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(tpanel, BorderLayout.NORTH);
        panel.add(new JScrollPane(cdTextArea), BorderLayout.CENTER);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(getToolBar(), BorderLayout.NORTH);
        // The panel is not laid out yet, so its width and height are typically zero, giving a
        // preferred size of about 100 by 200 before pack.
        panel.setPreferredSize(new Dimension(panel.getWidth() + 100,
                panel.getHeight() + 200));
        pack();
        currentCD = getCD();
        if (currentCD != null)
            cdTextField.setText(currentCD.toString());
    }

    /**
     * Each button's listener reads currentCD at click time, so it acts on the disc found by the
     * latest refresh.
     */
    Component getToolBar() {
        // ToolBars and Buttons
        JToolBar tools = new JToolBar();
        JButton button = new JButton(new ImageIcon(
                Settings
                        .getResource("com/lanrerel/resource/image/sun/general/Refresh24.gif")));
        button.setToolTipText("refresh CD-drive");
        button.setMnemonic(KeyEvent.VK_R);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The previous disc is kept to decide whether the edited text still belongs to the
                // current disc.
                CDID old = currentCD;
                currentCD = getCD();
                if (currentCD == null) {
                    JOptionPane.showMessageDialog(JCDChecker.this, "no cd found in drive",
                            "warning", JOptionPane.WARNING_MESSAGE);
                    cdTextField.setText("<none>");
                    cdTextArea.setText("");
                } else {
                    cdTextField.setText(currentCD.toString());
                    // Text is cleared only when a different disc replaced a known one; going from
                    // no disc to a disc keeps any text already typed.
                    if (old != null && !old.equals(currentCD))
                        cdTextArea.setText("");
                }
            }
        });
        tools.add(button);
        button = new JButton(new ImageIcon(
                Settings
                        .getResource("com/lanrerel/resource/image/sun/general/Search24.gif")));
        button.setMnemonic(KeyEvent.VK_Q);
        button.setToolTipText("Query CDDB");
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (currentCD == null)
                    JOptionPane.showMessageDialog(JCDChecker.this, "no active cd",
                            "warning", JOptionPane.WARNING_MESSAGE);
                else
                    query(currentCD);
            }
        });
        tools.add(button);
        button = new JButton(new ImageIcon(
                Settings
                        .getResource("com/lanrerel/resource/image/sun/general/New24.gif")));
        button.setMnemonic(KeyEvent.VK_N);
        button.setToolTipText("New Template for CD");
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (currentCD == null)
                    JOptionPane.showMessageDialog(JCDChecker.this, "no active cd",
                            "warning", JOptionPane.WARNING_MESSAGE);
                else {
                    // Replaces any existing text with a fresh template for the current disc; the
                    // caret moves to the start so the view scrolls to the top.
                    cdTextArea.setText(CDDBXmcdParser.createXmcdTemplate(currentCD));
                    cdTextArea.setCaretPosition(0);
                }
            }
        });
        tools.add(button);
        button = new JButton(new ImageIcon(
                Settings
                        .getResource("com/lanrerel/resource/image/sun/general/Export24.gif")));
        button.setMnemonic(KeyEvent.VK_S);
        button.setToolTipText("Submit CD to Server");
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (currentCD == null)
                    JOptionPane.showMessageDialog(JCDChecker.this, "no active cd",
                            "warning", JOptionPane.WARNING_MESSAGE);
                else
                    submit();
            }
        });
        tools.add(button);
        button = new JButton(new ImageIcon(
                Settings
                        .getResource("com/lanrerel/resource/image/sun/general/Preferences24.gif")));
        button.setMnemonic(KeyEvent.VK_P);
        button.setToolTipText("Preferences");
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                preferences();
            }
        });
        tools.add(button);
        return tools;
    }

    /**
     * Steps run in order: check the disc, parse the text, check the server, confirm, choose a
     * category, build the entry, write it. Parsing comes before the server check, so invalid text
     * is reported even without a server.
     */
    void submit() {
        if (currentCD == null) {
            JOptionPane.showMessageDialog(this, "no CD selected", "warning",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        CDDBXmcdParser parser = null;
        try {
            // Submission stops here if the text area is not valid xmcd.
            parser = new CDDBXmcdParser(cdTextArea.getText());
        } catch (ParseException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "text not valid",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (server == null) {
            JOptionPane.showMessageDialog(this, "no CDDB server available", "warning",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        String msg = null;
        if (server.isInTestMode())
            msg = "Do you want to submit the info in test mode?";
        else
            msg = "Do you want to submit the info in REAL mode?";
        // Only an explicit yes proceeds; no, cancel or closing the dialog does nothing.
        int answer = JOptionPane.showConfirmDialog(this, msg);
        if (answer == JOptionPane.YES_OPTION) {
            try {
                // Offers the server's categories; returns null when the user cancels, which skips
                // the submission.
                String cat = (String) JOptionPane.showInputDialog(this,
                        "select category", "CDDB submission",
                        JOptionPane.QUESTION_MESSAGE, null, server.getCategories(),
                        null);
                if (cat != null) {
                    // The record takes its disc ID and title from the parsed text, using the first
                    // listed disc ID, not from currentCD.
                    CDDBRecord record = new CDDBRecord(cat, parser.readDiscIDs()[0],
                            parser.readTitle());
                    CDDBEntry entry = new CDDBEntry(record, parser.getContent());
                    server.writeCDInfo(entry);
                    JOptionPane.showMessageDialog(this, "CD submitted");
                }
            } catch (IOException ex) {
                Menus.showExceptionDialog(this, ex);
                return;
            } catch (ParseException ex) {
                Menus.showExceptionDialog(this, ex);
                return;
            } catch (XmcdFormatException ex) {
                Menus.showExceptionDialog(this, ex);
                return;
            } catch (CDDBProtocolException ex) {
                Menus.showExceptionDialog(this, ex);
                return;
            }
        }
    }

    /**
     * OK copies the chooser selections into the text area; Cancel only closes, yet the choosers
     * keep what was picked and show it next time. The test mode checkbox takes effect at once
     * through its own listener, whichever button closes the dialog.
     */
    void preferences() {
        final JDialog dialog = new JDialog(this, "Preferences", true);
        JPanel main = new JPanel();
        JTabbedPane tabbedPane = new JTabbedPane();
        main.setLayout(new BorderLayout());
        main.add(tabbedPane, BorderLayout.CENTER);
        tabbedPane.add(fc, "font");
        tabbedPane.add(fcc, "foreground");
        tabbedPane.add(bcc, "background");
        tabbedPane.add(testMode, "test mode");
        JPanel bottom = new JPanel();
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                cdTextArea.setFont(fc.getSelectedFont());
                cdTextArea.setBackground(bcc.getColor());
                cdTextArea.setForeground(fcc.getColor());
                dialog.dispose();
            }
        });
        bottom.add(okButton);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                dialog.dispose();
            }
        });
        bottom.add(cancelButton);
        main.add(bottom, BorderLayout.SOUTH);
        dialog.getContentPane().add(main);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        // Blocks until OK or Cancel disposes the dialog because it is modal.
        dialog.setVisible(true);
    }

    /**
     * Full info for every match is read from the server before the dialog opens, so each record
     * costs one server read up front. The selected entry's text is copied into the main text area
     * only on "select this".
     */
    void query(CDID cd) {
        if (cd == null) {
            JOptionPane.showMessageDialog(this, "no CD selected", "warning",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            if (server == null) {
                JOptionPane.showMessageDialog(this, "no CDDB server available", "warning",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            CDDBRecord[] r = server.queryCD(cd);
            // An empty result ends with a warning and no dialog.
            if (r.length == 0) {
                JOptionPane.showMessageDialog(this, "no matching records found",
                        "CDDB query", JOptionPane.WARNING_MESSAGE);
                return;
            } else {
                final Hashtable<Object, CDInfo> table = new Hashtable<Object, CDInfo>();
                for (int i = 0; i < r.length; i++) {
                    final int n = i;
                    final CDDBRecord[] rec = r;
                    // Anonymous object whose toString gives the list label, for example "Title
                    // (rock, exact)"; it uses identity equality, so two records with the same
                    // label still get separate keys.
                    Object o = new Object() {
                        @Override
                        public String toString() {
                            String s = rec[n].getTitle();
                            s += " (" + rec[n].getCategory();
                            s += ", " + (rec[n].isExactMatch() ? "exact)" : "inexact)");
                            return s;
                        }
                    };
                    table.put(o, server.readCDInfo(r[i]));
                }
                // Entries follow the Hashtable's key order, not the order the server returned.
                final JList list = new JList(table.keySet().toArray());
                final JTextArea text = new JTextArea();
                list.addListSelectionListener(new ListSelectionListener() {
                    @Override
                    public void valueChanged(ListSelectionEvent e) {
                        // Looks up the info for the chosen label and shows its xmcd text.
                        CDInfo info = table.get(list.getSelectedValue());
                        text.setText(info.getXmcdContent());
                        text.setCaretPosition(0);
                    }
                });
                final JDialog dialog = new JDialog(this, "CDDB Query", true);
                JPanel buttons = new JPanel();
                JButton button = new JButton("select this");
                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Copies whatever the right pane shows, including edits made there, or an
                        // empty string if nothing was selected.
                        cdTextArea.setText(text.getText());
                        cdTextArea.setCaretPosition(0);
                        dialog.dispose();
                    }
                });
                buttons.add(button);
                button = new JButton("cancel");
                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        dialog.dispose();
                    }
                });
                buttons.add(button);
                JSplitPane spane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                        new JScrollPane(list), new JScrollPane(text));
                dialog.getContentPane().setLayout(new BorderLayout());
                dialog.getContentPane().add(buttons, BorderLayout.NORTH);
                dialog.getContentPane().add(spane, BorderLayout.CENTER);
                dialog.pack();
                // Modal, so query returns only after the dialog is closed.
                dialog.setVisible(true);
            }
        } catch (CDDBProtocolException ex) {
            Menus.showExceptionDialog(this, ex);
            return;
        } catch (IOException ex) {
            Menus.showExceptionDialog(this, ex);
            return;
        }
    }

    /**
     * Tries drive indexes in ascending order and returns the ID of the first disc found; with two
     * drives and a disc only in drive 1, index 0 is skipped and drive 1's ID is returned. Null
     * when no drive has a disc.
     */
    CDID getCD() {
        CDDrive drive;
        for (int i = 0; i < NUMBER_OF_CD_DRIVES; i++) {
            drive = new CDDriveWin(i);
            if (drive.isCDAvailable()) {
                return drive.getCDID();
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        JCDChecker jcd = new JCDChecker();
        // Closing the main window ends the program.
        jcd.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        jcd.setVisible(true);
    }

}

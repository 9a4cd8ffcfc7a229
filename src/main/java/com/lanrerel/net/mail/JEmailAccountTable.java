/*
 * Shows email accounts from an EmailAccountTableModel in a Swing table. Users can add, edit,
 * delete and reorder them through a popup menu, double clicks and the public action methods.
 * Header clicks sort the model. Every editing path first checks the shared readOnly flag and does
 * nothing when it is set. All changes go through getEmailAccountTableModel, whose cast is guarded
 * by the setModel override.
 */
package com.lanrerel.net.mail;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.mail.MessagingException;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableModel;

public class JEmailAccountTable extends JTable {
	private static final long serialVersionUID = 4243491659897407023L;
    /**
     * When true, popups, double-click editing and the add, delete, edit and move methods return at
     * once; header sorting is not affected.
     */
    boolean readOnly = false;

    public JEmailAccountTable() {
		this(new EmailAccountTableModel());
	}

	public JEmailAccountTable(EmailAccountTableModel model) {
		super(model);
		setName("Email Accounts");
        // A single header click sorts by the clicked column, ascending unless Shift is held, so
        // Shift+click on the second model column calls sortByColumn(1, false). The view index is
        // converted to the model index so sorting follows dragged columns, and a click outside any
        // column gives -1 and is ignored.
        getTableHeader().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int viewColumn = getColumnModel().getColumnIndexAtX(e.getX());
				int column = convertColumnIndexToModel(viewColumn);
				if (e.getClickCount() == 1 && column != -1) {
					int shiftPressed = e.getModifiers() & InputEvent.SHIFT_MASK;
					boolean ascending = (shiftPressed == 0);
					getEmailAccountTableModel().sortByColumn(column, ascending);
				}
			}

			@Override
			public void mousePressed(MouseEvent ev) {
				// Both press and release are passed on because which one is the popup trigger
				// differs between platforms; popup checks isPopupTrigger itself.
				popup(ev);
			}

			@Override
			public void mouseReleased(MouseEvent ev) {
				popup(ev);
			}
		});

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent ev) {
                if (readOnly) {
					return;
				}
                if (ev.getClickCount() == 2) {
					editSelectedEmailAccount();
				}
			}

			@Override
			public void mousePressed(MouseEvent ev) {
				popup(ev);
			}

			@Override
			public void mouseReleased(MouseEvent ev) {
				popup(ev);
			}
		});
	}

    private void popup(MouseEvent ev) {
        if (readOnly) {
			return;
		}
        if (ev.isPopupTrigger()) {
			JPopupMenu menu = new JPopupMenu();
			JMenuItem item = new JMenuItem("add account");
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ev) {
					addEmailAccount();
				}
			});
			menu.add(item);
			item = new JMenuItem("delete account(s)");
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ev) {
					deleteSelectedRows();
				}
			});
			menu.add(item);
			menu.show(ev.getComponent(), ev.getX(), ev.getY());
		}
	}

    public void setReadOnly(boolean flag) {
		this.readOnly = flag;
	}

    public boolean isReadOnly() {
		return this.readOnly;
	}

    public EmailAccountTableModel getEmailAccountTableModel() {
		return (EmailAccountTableModel) getModel();
	}

	/**
	 * Sets the data model for this table to <code>model</code> and
	 * registers 
	 * with it for listener notifications from the new data model.
	 * 
	 * @param model The EmailAccountTableModel to use for data
	 * @exception IllegalArgumentException if <code>model</code> is
	 *            not an EmailAccountTableModel
	 * @see #getEmailAccountTableModel
	 */
	@Override
	public void setModel(TableModel model) {
		// JTable's constructor also routes through setModel, so this check covers the model given
		// at construction and keeps the cast in getEmailAccountTableModel valid.
		if (!(model instanceof EmailAccountTableModel)) {
			throw new IllegalArgumentException("model must be a com.lanrerel.net.mail.EmailAccountTableModel");
		}
		super.setModel(model);
	}

    public synchronized void deleteSelectedRows() {
        if (readOnly) {
			return;
		}
        int[] index = getSelectedRows();
        if (index.length < 1) {
			return;
		}
        int answer = JOptionPane.showConfirmDialog(this, "sure to delete selected accounts?", "delete confirmation",
                                                   JOptionPane.YES_NO_CANCEL_OPTION);
        // Only Yes deletes; No, Cancel or closing the dialog leaves the model untouched.
        if (answer != JOptionPane.YES_OPTION) {
			return;
		}
        // getSelectedRows lists rows in ascending order, and each removal shifts later rows up by
        // one, so the i-th index is reduced by i: selecting rows 1, 3 and 4 removes rows 1, 2 and
        // 2.
        for (int i = 0; i < index.length; i++) {
            getEmailAccountTableModel().removeRow(index[i] - i);
        }
	}

    public synchronized void editSelectedEmailAccount() {
        if (readOnly) {
			return;
		}
        if (getSelectedRows().length != 1) {
			return;
		}

        int index = getSelectedRow();
        if (index < 0) {
			return;
		}
        if (index >= getEmailAccountTableModel().getEmailAccounts().length) {
			return;
		}

        try {
            JEmailAccountForm form = new JEmailAccountForm(getEmailAccountTableModel().getEmailAccount(index));
            int answer = JOptionPane.showConfirmDialog(this, form, "add email account", JOptionPane.OK_CANCEL_OPTION,
                                                       JOptionPane.PLAIN_MESSAGE);
            // The dialog uses OK_CANCEL_OPTION, and OK_OPTION has the same value as YES_OPTION, so
            // this is true when OK is pressed.
            if (answer == JOptionPane.YES_OPTION) {
				form.updateEmailAccount();
			}
            // Runs after either answer, so the table redraws from the model even when the form was
            // cancelled.
            getEmailAccountTableModel().fireTableDataChanged();
		} catch (MessagingException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), ex.getClass().getName(), JOptionPane.ERROR_MESSAGE);
        }
    }

    public synchronized void addEmailAccount() {
        if (readOnly) {
			return;
		}
        try {
            JEmailAccountForm form = new JEmailAccountForm();
            int answer = JOptionPane.showConfirmDialog(this, form, "add email account", JOptionPane.OK_CANCEL_OPTION,
                                                       JOptionPane.PLAIN_MESSAGE);
            if (answer == JOptionPane.YES_OPTION) {
                // The account returned by updateEmailAccount reaches the model only after OK; a
                // MessagingException from the form is shown in an error dialog titled with the
                // exception class.
                getEmailAccountTableModel().addEmailAccount(form.updateEmailAccount());
            }
		} catch (MessagingException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), ex.getClass().getName(), JOptionPane.ERROR_MESSAGE);
        }
    }

    public synchronized void moveUp() {
        if (readOnly) {
			return;
		}
        if (getSelectedRows().length != 1) {
			return;
		}
        int index = getSelectedRow();
        // moveUp reports whether the row actually moved, and only then does the selection follow
        // it, e.g. from row 3 to row 2.
        if (getEmailAccountTableModel().moveUp(index)) {
			changeSelection(index - 1, getSelectedColumn(), false, false);
		}
	}

    public synchronized void moveDown() {
        if (readOnly) {
			return;
		}
        if (getSelectedRows().length != 1) {
			return;
		}
        int index = getSelectedRow();
        // Mirrors moveUp downward: a successful move of row 2 selects row 3.
        if (getEmailAccountTableModel().moveDown(index)) {
			changeSelection(index + 1, getSelectedColumn(), false, false);
		}
	}
}

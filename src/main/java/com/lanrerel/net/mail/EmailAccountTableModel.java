/*
 * Shows POP3Account objects in a table, one account per row, in five columns that getColumnValue
 * maps from the account's getters. getValueAt and sortByColumn both read through that one mapping,
 * so the value a column shows and the key it sorts by stay in step.
 */
package com.lanrerel.net.mail;

import com.lanrerel.util.table.AbstractObjectTableModel;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Table model with one POP3Account per row: POP3 server, SMTP server, user, "from" address and
 * authentication.
 */
public class EmailAccountTableModel extends AbstractObjectTableModel<POP3Account>
{
	private static final long serialVersionUID = -4475826190571532874L;

	public EmailAccountTableModel()
	{
		setColumnNames("pop3 server", "smtp server", "user", "from", "authentication");
		setColumnTypes(null, null, null, null, Boolean.class);
	}

	@Override
	public int getColumnCount()
	{
		return 5;
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		return getColumnValue(getRowValue(row), column);
	}

	private static Object getColumnValue(POP3Account account, int column)
	{
		switch (column)
		{
			case 0: return account.getPop3Server();
			case 1: return account.getSmtpServer();
			case 2: return account.getUser();
			case 3: return account.getFrom();
			// Any column other than 0 to 3 ends here, so index 4 and any out-of-range index both
			// return the authentication flag.
			default: return account.getAuthentication();
		}
	}

	public POP3Account[] getEmailAccounts()
	{
		return getList().toArray(new POP3Account[getRowCount()]);
	}

	public POP3Account getEmailAccount(int row)
	{
		return getRowValue(row);
	}

	public void addEmailAccount(POP3Account account)
	{
		add(account);
	}

	public void removeRow(int row)
	{
		remove(row);
	}

	/**
	 * Sorts the accounts by the text of the column's values.
	 */
	public synchronized void sortByColumn(final int column, boolean ascending)
	{
		ArrayList<POP3Account> list = new ArrayList<POP3Account>(getList());
		// Compares the text form: String.valueOf turns a null getter result into "null", and the
		// authentication column sorts "false" before "true" when ascending.
		Comparator<POP3Account> comparator = Comparator.comparing(account -> String.valueOf(getColumnValue(account, column)));
		list.sort(ascending ? comparator : comparator.reversed());
		setRowValues(list);
	}
}

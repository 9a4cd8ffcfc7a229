/*
 * Supplies the framework's English texts as key and value pairs for ResourceBundle lookup. The
 * Integer value must be read with getObject, since getString casts to String and throws
 * ClassCastException on it. Keys match exactly and by case, so "day" and "DAY" are separate
 * entries.
 */
package com.lanrerel.util.gui;

import java.awt.event.KeyEvent;
import java.util.ListResourceBundle;

/**
 * The framework's language bundle (English), read through Menus.language(). A class rather than a
 * properties file because mnemonic keys ("... key") hold Integer key codes.
 */
public class Language extends ListResourceBundle
{
	/**
	 * ListResourceBundle calls this once, when its lookup table is first needed, and keeps the
	 * table it builds from the result.
	 */
	@Override
	protected Object[][] getContents()
	{
		// Every key and value must be non-null, or building the table throws NullPointerException.
		// KeyEvent.VK_C is boxed to Integer to fit the Object array.
		return new Object[][] {
			{ "all", "all" },
			{ "button_cancel", "Cancel" },
			{ "button_close", "Close" },
			{ "button_close key", KeyEvent.VK_C },
			{ "button_ok", "OK" },
			{ "button_save", "Save" },
			{ "change password for", "Change password for" },
			{ "confirm password", "Confirm password" },
			{ "custom", "custom" },
			{ "date interval", "Date interval" },
			{ "day", "day" },
			{ "delete holiday(s)?", "Delete the selected holiday(s)?" },
			{ "delete key", "Delete key" },
			{ "delete key?", "Delete key?" },
			{ "done", "done" },
			{ "enter holiday name", "Enter the holiday's name" },
			{ "enter login password to continue", "Enter your login password to continue" },
			{ "enter password", "Enter password" },
			{ "enter value", "Enter value" },
			{ "file exists; overwrite?", "The file exists. Overwrite it?" },
			{ "from", "from" },
			{ "holiday date", "Holiday date" },
			{ "interval", "Interval" },
			{ "key", "Key" },
			{ "key already exists", "Key already exists" },
			{ "language", "Language" },
			{ "login failed", "Login failed" },
			{ "month", "month" },
			{ "multiple selection", "multiple selection" },
			{ "new key", "New key" },
			{ "new password", "New password" },
			{ "no password given", "No password given" },
			{ "none", "none" },
			{ "old password", "Old password" },
			{ "open", "Open" },
			{ "password", "Password" },
			{ "password required", "Password required" },
			{ "passwords don't match", "The passwords don't match" },
			{ "quarter", "quarter" },
			{ "save changes before proceeding?", "Save changes before proceeding?" },
			{ "save to file", "Save to file" },
			{ "selected", "Selected" },
			{ "selectedItems", "Selected items" },
			{ "until", "until" },
			{ "user name", "User name" },
			{ "value", "Value" },
			{ "warning", "Warning" },
			{ "week", "week" },
			{ "wrong password", "Wrong password" },
			{ "year", "year" },
			// TimeInterval unit names, keyed by constant name
			{ "MILLISECOND", "millisecond" },
			{ "SECOND", "second" },
			{ "MINUTE", "minute" },
			{ "HOUR", "hour" },
			{ "DAY", "day" },
			{ "WEEK", "week" },
			{ "MONTH", "month" },
			{ "QUARTER", "quarter" },
			{ "YEAR", "year" },
		};
	}
}

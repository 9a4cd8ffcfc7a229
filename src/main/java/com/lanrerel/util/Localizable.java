package com.lanrerel.util;

import java.util.Locale;

/**
 * Objects whose text output depends on a locale that can be set.
 */
public interface Localizable
{
	Locale getLocale();

	/**
	 * @param locale the new locale
	 * @param context optional information the implementation may use (may be null)
	 */
	void setLocale(Locale locale, Object context);
}

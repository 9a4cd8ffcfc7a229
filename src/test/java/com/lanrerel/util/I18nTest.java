/*
 * Checks country, language and currency lookups in I18n, and FormattedResourceBundle parsing and
 * merging. The bundle setting is static state, so it is saved, switched on for the country
 * lookups, and restored in a finally block. The second test parses records with a key separator
 * and a record separator, drops comments and malformed records, and merges two bundles.
 */
package com.lanrerel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Currency;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

/**
 * Country and language names and codes from the countries bundle and the JDK, EU members,
 * currencies and FormattedResourceBundle.
 */
public class I18nTest
{
	@Test
	public void countriesComeFromTheBundle()
	{
		// Kept so that this test leaves the global setting as it found it, even if an assertion
		// fails.
		boolean flag = I18n.isUseBundle();
		I18n.setUseBundle(true);
		try
		{
			assertEquals("Germany", I18n.getCountryName("de", Locale.ENGLISH));
			assertEquals("DE", I18n.getCountryCodeForName("Germany", Locale.ENGLISH));
			// The bundle must offer one name for each ISO country code the JDK knows.
			assertEquals(Locale.getISOCountries().length, I18n.getCountryNames(Locale.ENGLISH).size());
		}
		finally
		{
			I18n.setUseBundle(flag);
		}
		// Country codes are accepted in either case: "fr" is a member, while "CH" and "GB" are
		// not.
		assertTrue(I18n.isEUCountry("fr"));
		assertFalse(I18n.isEUCountry("CH"));
		assertFalse(I18n.isEUCountry("GB"));
		assertTrue(I18n.getCurrencies().contains(Currency.getInstance("EUR")));
		assertEquals("de", I18n.getLanguageCodeForName("German", Locale.ENGLISH));
		// "en_gb_Unix" splits at underscores into language, country and variant; the lowercase
		// "gb" still equals the locale built with "GB".
		assertEquals(new Locale("en", "GB", "Unix"), I18n.toLocale("en_gb_Unix"));
	}

	@Test
	public void formattedBundlesReadRecordsAndMerge() throws Exception
	{
		// Records end at "\n" and split at ";". The "#" line is a comment, and "broken" has no
		// separator, so it adds no key.
		ResourceBundle rb = new FormattedResourceBundle(new StringReader("# comment\nyes;ja\nno;nein\nbroken\n"), ";", "\n");
		assertEquals("ja", rb.getString("yes"));
		assertEquals("nein", rb.getString("no"));
		assertFalse(rb.containsKey("broken"));
		ResourceBundle other = new FormattedResourceBundle(new StringReader("maybe;vielleicht"), ";", "\n");
		// The merged bundle holds the keys of both inputs.
		ResourceBundle merged = FormattedResourceBundle.merge(rb, other);
		assertEquals("vielleicht", merged.getString("maybe"));
		assertEquals("ja", merged.getString("yes"));
	}
}

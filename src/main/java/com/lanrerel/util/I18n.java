package com.lanrerel.util;

import com.lanrerel.Settings;
import com.lanrerel.util.gui.JSearchList;
import com.lanrerel.util.gui.Menus;
import com.lanrerel.util.table.FormattedCellRenderer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;

/**
 * This class contains various utility methods that can be useful for
 * internationalization. To use this class to serve the GUI then make sure that
 * the Locale is properly initialized.
 * 
 * @see Locale#getDefault()
 * @see Locale#setDefault(Locale)
 * 
 */
public final class I18n {
    // cached list of EU member country codes
    private static String[] euc;
    // the name of the bundle that maps country codes to country names
    private static String countryLanguageBundleName = "com.lanrerel.resource.lang.countries";
    // whether or not the bundle should be used to determine the country name
    private static boolean useBundle = false;

    /**
     * Static utility class; the private constructor prevents instances.
     */
    private I18n() {}

    public static String getCountryLanguageBundleName() {
        return countryLanguageBundleName;
    }

    /**
     * getCountryLanguage reads this name on every call, so a change takes effect at the next
     * lookup.
     */
    public synchronized static void setCountryLanguageBundleName(String bundleName) {
        countryLanguageBundleName = bundleName;
    }

    public static boolean isUseBundle() {
        return useBundle;
    }

    /**
     * The flag only affects getCountryName; getCountryCodeForName and getDefaultCountryName use
     * the bundle regardless.
     */
    public synchronized static void setUseBundle(boolean flag) {
        useBundle = flag;
    }

    /**
     * This method tries to find a localized version of the key object by using
     * the key as a base name. The following keys would be tried
     * A_de_DE_VARIANT, A_de_DE, A_de, A
     * 
     * @param properties
     *            the map to get the data from
     * @param keyBase
     *            the object to lookup
     * @param locale
     *            the locale to lookup
     * @return the mapped object
     * @throws NullPointerException
     *             if any of the arguments are <code>null</code>
     * @see Locale#getVariant()
     */
    public static Object getLocalized(Map<?, ?> properties, String keyBase, Locale locale) {
        // ResourceBundle.Control has a protected constructor, hence the empty anonymous subclass
        // to get the default candidate and naming rules.
        return getLocalized(properties, keyBase, locale, new ResourceBundle.Control() {
            // just use the default
        });
    }

    /**
     * This method tries to find a localized version of the key object by using
     * the key as a base name. The following keys might be tried
     * "A_de_DE_VARIANT", "A_de_DE", "A_de", "A", depending on the
     * {@link ResourceBundle.Control}.
     * 
     * @param properties
     *            the map to get the data from
     * @param keyBase
     *            the object to lookup
     * @param locale
     *            the locale to lookup
     * @param control
     *            the control to use
     * @return the mapped object
     * @throws NullPointerException
     *             if any of the arguments are <code>null</code>
     * @see ResourceBundle.Control
     * @see Locale#getVariant()
     */
    public static Object getLocalized(Map<?, ?> properties, String keyBase, Locale locale,
            ResourceBundle.Control control) {
        // With the default control, keyBase "A" and locale de_DE give the keys "A_de_DE", "A_de"
        // and finally "A" for the root locale. The first non-null value wins, so a key mapped to
        // null counts as absent.
        List<Locale> list = control.getCandidateLocales(keyBase, locale);
        for (Locale l : list) {
            String key = control.toBundleName(keyBase, l);
            Object value = properties.get(key);
            if (value != null)
                return value;
        }
        return null;
    }

    public static String sampleString(Locale l) {
        return sampleString(l, Locale.getDefault());
    }

    /**
     * Builds a multi-line preview: locale code, display name, variant if any, a negative currency
     * amount, and the current date and time in FULL style, each followed by Strings.lb.
     */
    public static String sampleString(Locale locale, Locale language) {
        String lb = Strings.lb;
        StringBuilder sb = new StringBuilder(locale.toString() + lb);
        sb.append(locale.getDisplayName(language) + lb);
        if (locale.getVariant().length() > 0)
            sb.append(locale.getDisplayVariant(language) + lb);
        sb.append(NumberFormat.getCurrencyInstance(locale).format(-12345.67) + lb);
        sb.append(DateFormat.getDateInstance(DateFormat.FULL, locale).format(new Date()) + lb);
        sb.append(DateFormat.getTimeInstance(DateFormat.FULL, locale).format(new Date()) + lb);
        return sb.toString();
    }

    public static ResourceBundle getCountryLanguage() {
        return getCountryLanguage(Locale.getDefault());
    }

    public static ResourceBundle getCountryLanguage(Locale l) {
        // Throws MissingResourceException if no bundle of the configured name exists.
        return ResourceBundle.getBundle(countryLanguageBundleName, l);
    }

    /**
     * This method tries to resolve the name of a country from the specified
     * country code using the default locale. If the country name is not
     * contained in the countries bundle then it is taken from the ISO locale
     * list.
     * 
     * @param countryCode
     *            the ISO 2-letter code of the country to display the name for
     * @return the name of the country based on the current locale or the
     *         country code if the country name couldn't be found
     * @see Locale#getISOCountries()
     */
    public static String getCountryName(String countryCode) throws NullPointerException, MissingResourceException {
        return getCountryName(countryCode, Locale.getDefault());
    }

    /**
     * This method tries to resolve the name of a country from the specified
     * country code using the specified locale. If the bundle is used, the
     * country name is taken from the {@link #countryLanguageBundleName}
     * resource. If the country name is not contained in the countries bundle
     * then it is taken from the ISO locale list.
     * 
     * @param countryCode
     *            the ISO 2-letter code of the country to resolve the name for
     * @param l
     *            the locale to use
     * @return the name of the country based on the specified locale
     * @throws NullPointerException
     *             if <code>countryCode</code> or <code>l</code> are
     *             <code>null</code>
     * @throws MissingResourceException
     *             if any of the bundles used by this method cannot be found
     * @see Locale#getISOCountries()
     */
    public static String getCountryName(String countryCode, Locale l) throws NullPointerException,
            MissingResourceException {
        // When the flag is off, the JDK display name is used directly.
        if (!isUseBundle())
            return new Locale("", countryCode).getDisplayCountry(l);
        try {
            // The lookup key is upper-cased. A missing bundle and a missing key both raise
            // MissingResourceException, and both are caught here and fall back to the JDK name.
            return getCountryLanguage(l).getString(countryCode.toUpperCase());
        } catch (MissingResourceException ex) {
            return new Locale("", countryCode).getDisplayCountry(l);
        }
    }

    /**
     * This method tries to resolve the country code for the specified name
     * using the default locale.
     * 
     * @param countryName
     *            the country name
     * @return the country code for this country or <code>null</code> if no
     *         such country is known
     * @see Locale#getISOCountries()
     */
    public static String getCountryCodeForName(String countryName) {
        return getCountryCodeForName(countryName, Locale.getDefault());
    }

    public static String getCountryCodeForName(String countryName, Locale l) {
        // Uses the bundle even when isUseBundle() is false and throws MissingResourceException if
        // it is absent. The scan is linear, the comparison exact and case-sensitive, and the first
        // matching key is returned.
        ResourceBundle rb = getCountryLanguage(l);
        Enumeration<String> e = rb.getKeys();
        while (e.hasMoreElements()) {
            String cc = e.nextElement();
            if (rb.getString(cc).equals(countryName))
                return cc;
        }
        return null;
    }

    /**
     * This returns the name of the country represented by the
     * default locale's country code using the default locale.
     * 
     * @return the name of the country from the countries bundle
     * @throws MissingResourceException
     *             if the country is unknown to the countries bundle
     */
    public static String getDefaultCountryName() {
        // Unlike getCountryName there is no JDK fallback: a key missing from the bundle throws
        // MissingResourceException.
        return getCountryLanguage().getString(Locale.getDefault().getCountry());
    }

    /**
     * This method returns a list of names for all countries supported by the
     * system using the default locale for the display name. If a different
     * locale is used then {@link #getCountryNames(Locale)}.
     * 
     * @return a list of all supported country names
     */
    public static ArrayList<String> getCountryNames() {
        return getCountryNames(Locale.getDefault());
    }

    /**
     * This method returns a list of names for all countries supported by the
     * system using the specified locale for the display name.
     * 
     * @param l
     *            the locale to use for names
     * @return a list of all supported country names
     */
    public static ArrayList<String> getCountryNames(Locale l) {
        ArrayList<String> list = new ArrayList<String>();
        for (String cc : Locale.getISOCountries())
            list.add(getCountryName(cc, l));
        // Sorted with a Collator for l, so the order follows that language's collation rules
        // rather than raw char values.
        Collections.sort(list, Collator.getInstance(l));
        return list;
    }

    /**
     * Converts a string representation to a locale. This can be used on strings
     * returned from {@link Locale#toString()} method. The string must be of the
     * form ll_CC_VVVVVVV where
     * <ul>
     * <li>ll is the two letter language code</li>
     * <li>CC is the two or three letter country code</li>
     * <li>VVVVVV is sequence of characters which specify the variant</li>
     * </ul>
     * The string may also be of the following forms: ll | ll_CC | ll_CC_VVVVVVV
     * For examples of valid strings see:
     * <ul>
     * <li>en_US_Win</li>
     * <li>en</li>
     * <li>en_US</li>
     * <li>en_gb</li>
     * <li>en_GB_Unix</li>
     * </ul>
     * 
     * @param localeString
     *            the string to be converted
     * @exception IllegalArgumentException
     *                if the string has more than three parts
     *                [Throwable.getMessage() contains the invalid string]
     * @see Locale#toString()
     */
    public static Locale toLocale(String localeString) throws IllegalArgumentException {
        if (localeString == null)
            return null;

        // Examples: "en_GB_Unix" gives language en, country GB, variant Unix; "en" gives a
        // language-only locale; "" gives a locale equal to Locale.ROOT; four or more parts throw.
        String[] parts = localeString.split("_");
        if (parts.length != 1 && parts.length > 3)
            throw new IllegalArgumentException("illegal locale format: " + localeString);

        // Missing parts become empty strings; the Locale constructor normalises case, so "en_gb"
        // ends up with country GB.
        return new Locale(parts[0], parts.length < 2 ? "" : parts[1], parts.length < 3 ? "" : parts[2]);
    }

    /**
     * Returns the Locale for the specified locale identifier.
     * 
     * @param localeIdentifier
     *            the locale ID
     * @return the Locale in the set of available locals or <code>null</code> if
     *         no such locale was found
     * @see Locale#getAvailableLocales()
     */
    public static Locale localeFor(String localeIdentifier) {
        // Matches the exact toString() form against available locales only, so a well-formed but
        // unavailable identifier gives null.
        for (Locale l : Locale.getAvailableLocales()) {
            if (l.toString().equals(localeIdentifier))
                return l;
        }
        return null;
    }

    /**
     * Returns the first Locale for the specified country name. The name is
     * searched based on the default locale.
     * 
     * @return the Locale in the set of available locals or <code>null</code> if
     *         no such locale was found
     * @see Locale#getAvailableLocales()
     */
    public static Locale localeForCountryName(String countryName) {
        return localeForCountryName(countryName, Locale.getDefault());
    }

    /**
     * Returns the first Locale for the specified country name based on the
     * specified locale.
     * 
     * @param countryName
     *            the localized name of the country
     * @return the Locale in the set of available locals or <code>null</code> if
     *         no such locale was found
     * @see Locale#getAvailableLocales()
     */
    public static Locale localeForCountryName(String countryName, Locale locale) {
        // Case-insensitive compare against display names in the given locale; where several
        // locales share one country, whichever comes first in getAvailableLocales() is returned. A
        // null countryName throws NullPointerException.
        for (Locale l : Locale.getAvailableLocales()) {
            if (countryName.equalsIgnoreCase(l.getDisplayCountry(locale))) {
                return l;
            }
        }
        return null;
    }

    /**
     * This returns a word list of all country names for the system's default
     * locale.
     * 
     * @return an array of supported country names in the default language;
     *         invalid country names are not included
     */
    public static ArrayList<String> getSupportedCountryNames() {
        return getSupportedCountryNames(Locale.getDefault());
    }

    /**
     * This returns a word list of all country names for the specified locale.
     * 
     * @param language
     *            the language to use for displaying the list
     * @return an array of supported country names in the specified language;
     *         invalid country names are not included
     */
    public static ArrayList<String> getSupportedCountryNames(Locale language) {
        // A set drops duplicates, since many locales share one country.
        HashSet<String> set = new HashSet<String>();
        for (Locale l : Locale.getAvailableLocales()) {
            // Locales without a country are skipped.
            if (l.getDisplayCountry().length() >= 1)
                set.add(l.getDisplayCountry(language));
        }

        ArrayList<String> list = new ArrayList<String>();
        list.addAll(set);
        Collections.sort(list, Collator.getInstance(language));
        return list;
    }

    /**
     * Returns a supported locale for the specified country code.
     * 
     * @param countryCode
     *            the two letter ISO country code
     * @return the Locale for this country
     * @see Locale#getISOCountries()
     */
    public static Locale localeForCountry(String countryCode) {
        // Returns the first available locale with that country, compared case-insensitively, or
        // null if none; countryCode must not be null.
        for (Locale l : Locale.getAvailableLocales()) {
            if (countryCode.equalsIgnoreCase(l.getCountry()))
                return l;
        }
        return null;
    }

    /**
     * Returns whether or not the system supports the specified country code.
     * 
     * @param countryCode
     *            the country code in ISO 3166 2-letter code
     * @return whether or not the specified country is supported
     */
    public static boolean isSupportedCountry(String countryCode) {
        return localeForCountry(countryCode) != null;
    }

    /**
     * Returns a list of all country codes for EU member states.
     * 
     * @return a list of all EU country codes
     */
    public static String[] getEUCountryCodes() {
        return getEUCountryCodes(false);
    }

    public static String[] getEUCountryCodes(boolean reRead) {
        // The list is cached in a static field after the first call; reRead reloads it from the
        // "eu.countries" setting, which overrides the built-in default.
        if (reRead || euc == null) {
            String defaultStr = "BE,BG,DK,DE,EE,FI,FR,GR,IE,IT,HR,LV,LT,LU,MT,NL,AT,PL,PT,RO,SE,SK,SI,ES,CZ,HU,CY";
            String str = Settings.getProperty("eu.countries", defaultStr);
            // Codes may be separated by commas, semicolons, spaces or tabs.
            euc = Strings.getTokens(str, ",; \t");
        }
        // A copy is returned so callers cannot alter the cached array.
        String[] array = new String[euc.length];
        System.arraycopy(euc, 0, array, 0, euc.length);
        return array;
    }

    /**
     * Returns whether or not the specified country code is in the list of legal
     * ISO country codes.
     * 
     * @param countryCode
     *            the country code to look for
     * @return whether or not the country code is valid
     * @see Locale#getISOCountries()
     */
    public static boolean isISOCountry(String countryCode) {
        // Case-insensitive through upper-casing; a linear scan of the ISO list, and null throws
        // NullPointerException.
        countryCode = countryCode.toUpperCase();
        for (String c : Locale.getISOCountries()) {
            if (c.equals(countryCode))
                return true;
        }
        return false;
    }

    /**
     * Returns whether or not the specified country code is a EU member state.
     * 
     * @param countryCode
     *            the country code to look for
     * @return whether or not the country code is an EU member state
     * @see #getEUCountryCodes()
     */
    public static boolean isEUCountry(String countryCode) {
        // Only the argument is upper-cased, so configured codes must already be upper case to
        // match.
        return Misc.isObjectIn(countryCode.toUpperCase(), (Object[]) getEUCountryCodes());
    }

    /**
     * Returns the set of {@link Currency} codes that are known to this system.
     * 
     * @return the list of currencies available
     */
    public static HashSet<Currency> getCurrencies() {
        HashSet<Currency> set = new HashSet<Currency>();
        for (Locale l : Locale.getAvailableLocales()) {
            try {
                // Currency.getInstance throws IllegalArgumentException for locales whose country
                // is not a supported ISO code, such as language-only locales; those are skipped.
                // The set removes duplicates from locales sharing one currency.
                set.add(Currency.getInstance(l));
            } catch (IllegalArgumentException ignore) {}
        }
        return set;
    }

    /**
     * Returns a combo box that contains the list of supported languages
     * according to the specified flag. If <code>useFullName</code> is
     * <code>true</code> then the language display name is used, e.g. 'English'
     * for 'en'. The display name is based on the default locale.
     * 
     * @param useFullName
     *            whether or not the full language display name should be used
     * @return the combo box with the languages for the default locale
     * @see Locale#getDisplayLanguage()
     */
    public static JComboBox getLanguageComboBox(boolean useFullName) {
        return getLanguageComboBox(useFullName, Locale.getDefault());
    }

    /**
     * Returns a combo box that contains the list of supported languages
     * according to the specified flag. If <code>useFullName</code> is
     * <code>true</code> then the language display name is used, e.g. 'English'
     * for 'en'. The display name is based on the specified locale.
     * 
     * @param useFullName
     *            whether or not the full language display name should be used
     * @param l
     *            the Locale to get the display text for
     * @return the combo box with the languages for the current locale
     * @see Locale#getDisplayLanguage(Locale)
     */
    public static JComboBox getLanguageComboBox(boolean useFullName, Locale l) {
        l = l == null ? Locale.getDefault() : l;
        // When useFullName is true the items are display names in l; otherwise they are two-letter
        // ISO codes.
        return getLanguageComboBox(useFullName ? getLanguageNames(l) : Locale.getISOLanguages(), l);
    }

    /**
     * This method returns a combo box that contains the language names
     * contained in the specified array. A renderer is installed to show e.g.
     * Nederlands for 'nl' and English for 'en'. A double click allows the user
     * to choose a different language using a search list dialog.
     * 
     * @param lang
     *            an array of valid {@link Locale} names; e.g.
     *            <code>getISOLanguages()</code>
     * @param displayLang
     *            the language to use for displaying the text; if
     *            <code>null</code> then the default locale is used
     */
    public static JComboBox getLanguageComboBox(String[] lang, Locale displayLang) {
        // lang is sorted in place below, which reorders the caller's array; the same sorted array
        // also feeds the search dialog.
        final Locale l = displayLang == null ? Locale.getDefault() : displayLang;

        // generate the combo box model
        Arrays.sort(lang);
        DefaultComboBoxModel model = new DefaultComboBoxModel(lang);
        final JComboBox combo = new JComboBox(model);
        combo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                String tt = (String) combo.getSelectedItem();
                // Two-character items are taken as language codes and shown expanded; longer items
                // are already display names.
                if (tt != null && tt.length() == 2)
                    tt = new Locale(tt).getDisplayLanguage(l);
                combo.setToolTipText(tt);
            }
        });
        final FormattedCellRenderer languageRenderer = getLanguageRenderer(l);
        combo.setRenderer(languageRenderer);
        final ResourceBundle rb = Menus.language();
        final AbstractAction dialogAction = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent ev) {
                // Ignored on a disabled combo box; a cancelled dialog returns null and keeps the
                // current selection.
                if (!combo.isEnabled())
                    return;

                // show the search list dialog
                Object c = JSearchList.showSelectDialog(combo, rb.getString("language"), true, false, lang, combo
                        .getSelectedItem(), languageRenderer);
                if (c == null)
                    return;
                combo.setSelectedItem(c);
            }
        };
        combo.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent ev) {
                if (ev.getClickCount() != 2)
                    return;
                // The action does not read its event, so null is passed.
                dialogAction.actionPerformed(null);
            }
        });
        String d = l.getLanguage();
        // A first entry longer than two characters means the list holds display names, so the
        // default selection is l's own language named in l.
        if (lang.length > 0 && lang[0].length() > 2)
            d = l.getDisplayLanguage(l);
        combo.setSelectedItem(d);
        // Set here as well, since setSelectedItem returns without an action event when d is not
        // among the items, leaving the first item selected.
        String tt = (String) combo.getSelectedItem();
        if (tt != null && tt.length() == 2)
            tt = new Locale(tt).getDisplayLanguage(l);
        combo.setToolTipText(tt);
        return combo;
    }

    public static FormattedCellRenderer getLanguageRenderer() {
        return getLanguageRenderer(Locale.getDefault());
    }

    public static FormattedCellRenderer getLanguageRenderer(Locale l) {
        PatternExtractor<Object, String> cellExtractor = new PatternExtractor<Object, String>() {
            public String extractPattern(Object value) {
                // A Locale cell is reduced to its language code; any other value that is not a
                // String fails the cast below with ClassCastException.
                if (value instanceof Locale)
                    value = ((Locale) value).getLanguage();

                String tt = (String) value;
                if (tt != null && tt.length() == 2)
                    tt = new Locale(tt).getDisplayLanguage(l);
                return tt;
            }
        };
        Format format = FormattedCellRenderer.toFormat(cellExtractor);
        return new FormattedCellRenderer(format, true);
    }

    public static String[] getLanguageNames() {
        return getLanguageNames(Locale.getDefault());
    }

    public static String[] getLanguageNames(Locale l) {
        String[] lc = Locale.getISOLanguages();
        // ln[i] names lc[i], so the result is index-aligned with Locale.getISOLanguages().
        String[] ln = new String[lc.length];
        for (int i = 0; i < lc.length; i++) {
            ln[i] = new Locale(lc[i]).getDisplayLanguage(l);
        }
        return ln;
    }

    public static String getLanguageCodeForName(String name) {
        return getLanguageCodeForName(name, Locale.getDefault());
    }

    public static String getLanguageCodeForName(String languageName, Locale l) {
        for (String lc : Locale.getISOLanguages()) {
            // Returns the first code whose display name in l matches, ignoring case, or null if
            // none.
            if (new Locale(lc).getDisplayLanguage(l).equalsIgnoreCase(languageName))
                return lc;
        }
        return null;
    }

    public static ImageIcon getCountryIcon(String countryCode) {
        if (countryCode == null)
            return null;

        // Image resources are named by the lower-case code plus ".gif"; a missing image gives null
        // rather than an exception.
        String cc = countryCode.toLowerCase();
        try {
            return new ImageIcon(Settings.getResource("com/lanrerel/resource/image/country_icons/" + cc + ".gif"));
        } catch (ResourceNotFoundException ex) {
            return null;
        }
    }

    /**
     * Returns the best match for the target locale in the specified sub set of
     * locales. The following three properties are used to find a matching
     * locale: language code, country code, and variant. They are used in order
     * of importance.
     * 
     * @param locale
     *            the target locale
     * @param candidates
     *            the set of possible locales
     * @return the best match in the specified extended set of locales or
     *         <code>null</code> if no candidate matches the language
     */
    public static Locale findLanguageMatch(Locale locale, Collection<Locale> candidates) {
        // An empty collection yields null.
        if (candidates.isEmpty())
            return null;

        // exact match in set
        if (candidates instanceof Set && candidates.contains(locale))
            return locale;

        // The exact-match shortcut above applies only to Sets; for other collections an exact
        // match is still found in the loop. Ranking among same-language candidates: identical
        // country and variant returns at once; else a same-variant one, where the last one without
        // a country beats the first with a country; else the first without variant; else the first
        // without country; else the first of that language. Target de_CH with [de_DE, de] gives
        // de; with [de_DE, de_AT] it gives de_DE.
        Locale best = null;
        Locale bestVariant = null;
        Locale bestCountry = null;
        Locale fallback = null;
        for (Locale l : candidates) {
            // Candidates of another language never qualify, so null means no language match.
            if (!l.getLanguage().equals(locale.getLanguage()))
                continue;

            // match on variant
            if (l.getVariant().equals(locale.getVariant())) {
                if (l.getCountry().equals(locale.getCountry()))
                    return l;
                if (l.getCountry().isEmpty())
                    best = l;
                if (best == null)
                    best = l;
            }
            if (l.getVariant().isEmpty() && bestVariant == null)
                bestVariant = l;

            if (l.getCountry().isEmpty() && bestCountry == null)
                bestCountry = l;

            if (fallback == null)
                fallback = l;
        }
        if (best != null)
            return best;
        if (bestVariant != null)
            return bestVariant;
        if (bestCountry != null)
            return bestCountry;
        return fallback;
    }

    /**
     * Returns the best match for the target locale in the specified sub set of
     * locales. The following three properties are used to find a matching
     * locale: country code, language code, and variant. They are used in order
     * of importance.
     * 
     * @param locale
     *            the target locale
     * @param candidates
     *            the set of possible locales
     * @return the best match in the specified extended set of locales or
     *         <code>null</code> if no candidate matches the country
     */
    public static Locale findCountryMatch(Locale locale, Collection<Locale> candidates) {
        if (candidates.isEmpty())
            return null;

        // exact match in set
        if (candidates instanceof Set && candidates.contains(locale))
            return locale;

        // Same scheme with country as the required field: identical language and variant returns
        // at once; else same language, where the last one without a variant beats the first with
        // one; else the first without language; else the first without variant; else the first
        // with that country.
        Locale best = null;
        Locale bestVariant = null;
        Locale bestLanguage = null;
        Locale fallback = null;
        for (Locale l : candidates) {
            if (!l.getCountry().equals(locale.getCountry()))
                continue;

            // match on language
            if (l.getLanguage().equals(locale.getLanguage())) {
                if (l.getVariant().equals(locale.getVariant())) {
                    return l;
                }
                if (l.getVariant().isEmpty())
                    best = l;
                if (best == null)
                    best = l;
            }
            if (l.getLanguage().isEmpty() && bestLanguage == null)
                bestLanguage = l;

            if (l.getVariant().isEmpty() && bestVariant == null)
                bestVariant = l;

            if (fallback == null)
                fallback = l;
        }
        if (best != null)
            return best;
        if (bestLanguage != null)
            return bestLanguage;
        if (bestVariant != null)
            return bestVariant;
        return fallback;
    }

    public static ResourceBundle toResourceBundle(final Map<?, ?> data) {
        return new ResourceBundle() {
            @Override
            protected Object handleGetObject(String key) {
                // Reads the map live on each lookup; a missing key returns null, which
                // ResourceBundle.getObject turns into MissingResourceException unless a parent
                // supplies it.
                return data.get(key);
            }

            @Override
            public Enumeration<String> getKeys() {
                return AbstractIterator.convert(AbstractIterator.enumerate(data.keySet().iterator()),
                        Strings.STRING_EXTRACTOR);
            }
        };
    }

    public static Properties toProperties(ResourceBundle bundle) {
        Properties props = new Properties();
        Enumeration<String> e = bundle.getKeys();
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            // Values are stored as objects; Properties.getProperty returns null for any that are
            // not Strings, so read those with get.
            props.put(key, bundle.getObject(key));
        }
        return props;
    }
}

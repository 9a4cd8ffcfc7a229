package com.lanrerel.util;

import com.lanrerel.io.Data;
import com.lanrerel.servlet.HtmlSupported;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.text.BreakIterator;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * This main provides general static convenience methods for string processing.
 *
 */
public final class Strings {

    /**
     * Special symbols and utf8 characters
     */
    public enum Symbol implements HtmlSupported {

        EURO("€", "&euro;"),
        PROMILLE("‰", "&#x2030;"),
        COPYRIGHT("©", "&#x00A9;"), 
        TRADEMARK("™", "&#x2122;"), 
        REGISTERED_TRADEMARK("®", "&#x00AE;"), 
        PLUSMINUS("±", "&#x00B1;"),
        UNEQUAL("≠", "&#x2260;"),
        ROOT("√", "&radic;"), 
        SUM("∑", "&#x2211;"), 
        INFINITE("∞", "&#x221E;"),
        average("ø", "&#x00F8;"),
        AVERAGE("Ø", "&#x00D8;"), 
        alpha("α", "&#x03B1;"),
        SIGNMA("Σ", "&#x03A3;"), 
        sigma("σ", "&#x03C3;"), 
        PI("Π", "&#x03A0;"), 
        pi("π", "&#x03C0;"), 
        OMEGA("Ω", "&#x2126;"),
        DELTA("∆", "&#x2206;"),
        PARAGRAPH("§", "&#x00A7;"),
        PARAGRAPH_BREAK("¶", "&#x00B6;"),
        NO("№", "&#x2116;"),
        SMILEY("☺", "&#x263A;"),
        SUN("☼", "&#x263C;"),
        MALE("♂", "&#x2642;"),
        FEMALE("♀", "&#x2640;"),
        NOTE("♪", "&#x266A;"),
        NOTES("♫", "&#x266B;"),
        HEARTS("♥", "&#x2665;"),
        SPADES("♠", "&#x2660;"),
        CLUBS("♣", "&#x2663;"),
        DIAMONDS("♦", "&#x2666;"),
        mu("μ", "&#x03BC;"),
        LB("℔", "pound weight: &#x2114;"),
        POUND("£", "&#x00A3;"),
        YEN("¥", "&#x00A5;"),
        DEGREE("°", "&#x00B0;"), 
        LEFT_ARROW("←", "&#x2190;"), 
        UP_ARROW("↑", "&#x2191;"), 
        RIGHT_ARROW("→", "&#x2192;"), 
        DOWN_ARROW("↓", "&#x2193;"), 
        BALLOT_BOX("☐", "&#x2610;"), 
        BALLOT_BOX_CHECKED("☑", "&#x2611;"), 
        BALLOT_BOX_CROSSED("☒", "&#x2612;"), 
        CHECK("✓", "&#x2713;"), 
        CROSSED("✗", "&#x2717;"), 
        STAR_BLACK("★", "&#x2605;"), 
        STAR_WHITE("☆", "&#x2606;"), 
        ENTER("↵", "&#x21B5;"), 
        CARRIAGE_RETURN("⏎", "&#x23CE;"), 
        BACKSPACE("⌫", "&#x232B;"), 
        SQUARED("²", "&#xb2");

        private final String s;
        private final String html;

        Symbol(String text, String html) {
            this.s = text;
            this.html = html;
        }

        @Override
        public String toString() {
            // Plain text, so string concatenation yields the symbol itself.
            return s;
        }

        @Override
        public String toHtml(Object context) throws IOException {
            // The same markup is returned for every context.
            return html;
        }

        public static String superscript(int n) {
            switch (n) {
                case 0:
                    return "\u2070";
                case 1:
                    return "\u00B9";
                case 2:
                    // 2 reuses the SQUARED symbol; anything outside 0 to 9 is rejected.
                    return SQUARED.toString();
                case 3:
                    return "\u00B3";
                case 4:
                    return "\u2074";
                case 5:
                    return "\u2075";
                case 6:
                    return "\u2076";
                case 7:
                    return "\u2077";
                case 8:
                    return "\u2078";
                case 9:
                    return "\u2079";
                default:
                    throw new IllegalArgumentException("only single digit allowed");
            }
        }
    }

    /**
     * Falls back to "\n" when the property is unset.
     */
    public static final String lb = System.getProperty("line.separator", "\n");
    @Deprecated
    public static final String fs = System.getProperty("file.separator", "/");
    public static final String XML_HEADER = "<?xml version='1.0' encoding='utf-8'?>";
    public static final String HTML_SPACE = "&nbsp;";
    public static final String HTML_LEFT_DOUBLE_QUOTE = "&#147;";
    public static final String RIGHT_DOUBLE_QUOTE = "&#148;";
    public static final String HTML_TRADEMARK = "&#153;";
    public static final String HTML_REGISTERED_TM = "&#174;";
    public static final String HTML_COPYRIGHT = "&#169;";
    public static final String WESTERN_CHARSET = "ISO-8859-1";
    public static final String MS_DOS = "Cp850";
    public static final String UTF8 = "UTF-8";
    public static final PatternExtractor<Object, String> STRING_EXTRACTOR = new PatternExtractor<Object, String>() {
        @Override
        public String extractPattern(Object obj) {
            // A null object becomes the text "null".
            return String.valueOf(obj);
        }
    };
    /**
     * Translation table for encoding and decoding XML content.
     */
    private static final String[][] translateArray = new String[][]{
        {"&", "&amp;"},
        {"<", "&lt;"},
        {">", "&gt;"}
    };

    private Strings() {
    }

    public static String defaultEncoding() {
        // Returns null if the property is unset.
        return System.getProperty("file.encoding");
    }

    /**
     * Generates a Universally Unique ID.
     *
     * @return the ID as a String.
     */
    public static String generateID() {
        return UUID.randomUUID().toString();
    }

    public static String hash(String s) {
        try {
            // Encoding to UTF-8 makes the hash independent of the platform charset.
            return hexString(Data.digestMD5(new ByteArrayInputStream(s.getBytes(UTF8))));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Hashed a password with a given salt and a fixed search space
     *
     * @param password password to hash
     * @param salt	   salt for the password to use
     * @return a hash value for the password/salt combination
     */
    public static String secureHash(String password, byte[] salt) {
        String algorithm = "PBKDF2WithHmacSHA1";
        int iterations = 20000;
        int derivedKeyLength = 160; // for SHA-1

        // Iterations, key length and algorithm are part of every stored hash; changing any of them
        // makes existing hashes stop matching. The 160-bit key gives 20 bytes, or 40 hex
        // characters.
        KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, derivedKeyLength);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
            byte[] hash = factory.generateSecret(spec).getEncoded();
            return hexString(hash);
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        } catch (InvalidKeySpecException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Generates a String consisting of <code>length</code> random letters
     * and digits.
     *
     * @param length the number of random characters.
     * @return the random String.
     */
    public static String randomString(int length) {
        return new String(randomChars(length));
    }

    /**
     * Generates a String consisting of <code>length</code> random characters of
     * an extended character set
     *
     * @param length the number of random characters.
     * @return the random String.
     */
    public static String randomStringExtended(int length) {
        return new String(randomChars(length, extendedCharSet(), true));
    }

    /**
     * Generates an array consisting of <code>length</code> random letters
     * and digits.
     *
     * @param length the number of random characters.
     * @return the random array of characters.
     */
    public static char[] randomChars(int length) {
        return randomChars(length, baseCharSet(), true);
    }

    /**
     * Returns a new array on each call, 62 characters in the order a-z, A-Z, 0-9.
     */
    public static char[] baseCharSet() {
        ArrayList<Character> list = new ArrayList<Character>();
        for (char c = 'a'; c <= 'z'; c++) {
            list.add(new Character(c));
        }
        for (char c = 'A'; c <= 'Z'; c++) {
            list.add(new Character(c));
        }
        for (char c = '0'; c <= '9'; c++) {
            list.add(new Character(c));
        }
        char[] baseSet = new char[list.size()];
        for (int i = 0; i < list.size(); i++) {
            baseSet[i] = list.get(i).charValue();
        }
        return baseSet;
    }

    /**
     * The base set followed by 25 punctuation characters, 87 in all, in a new array on each call.
     */
    public static char[] extendedCharSet() {
        ArrayList<Character> list = new ArrayList<Character>();
        for (char c : baseCharSet()) {
            list.add(c);
        }
        char[] ext = new char[]{
            '.', ';', ':', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '[', ']', '{', '}', '=', '-', '/', '+', ',', '<', '>', '_'};
        for (char c : ext) {
            list.add(c);
        }
        char[] extendedSet = new char[list.size()];
        for (int i = 0; i < list.size(); i++) {
            extendedSet[i] = list.get(i);
        }
        return extendedSet;
    }

    public static char[] randomChars(int length, char[] baseSet, boolean allowDuplicates) {
        return randomChars(length, baseSet, allowDuplicates, new SecureRandom());
    }

    public static char[] randomChars(int length, char[] baseSet, boolean allowDuplicates, Random random) {
        // A null Random is replaced by a new SecureRandom.
        random = random == null ? new SecureRandom() : random;
        char[] string = new char[length];
        if (allowDuplicates) {
            for (int i = 0; i < string.length; i++) {
                // An empty baseSet throws from nextInt when length is positive.
                string[i] = baseSet[random.nextInt(baseSet.length)];
            }
        } else {
            // Without duplicates each character is drawn at most once, so length cannot exceed the
            // set size. Output characters are distinct only if baseSet has no repeated characters.
            if (length > baseSet.length) {
                throw new IllegalArgumentException("baseSet not large enough");
            }
            List<Character> list = new ArrayList<Character>();
            for (int i = 0; i < baseSet.length; i++) {
                list.add(new Character(baseSet[i]));
            }
            // Shuffling and taking a prefix picks length characters without repetition.
            Collections.shuffle(list, random);
            for (int i = 0; i < string.length; i++) {
                string[i] = list.get(i).charValue();
            }
        }
        return string;
    }

    /**
     * Returns the given {@code String} with all words starting with an upper
     * case character.
     *
     * @param s the String to change.
     * @return the given {@code String} with all words starting with an upper
     * case character.
     */
    public static String capitalizeWords(String s) {
        BreakIterator bi = BreakIterator.getWordInstance();
        // Lower-casing everything first means only boundary characters end up upper case, e.g.
        // "hELLO wORLD" becomes "Hello World".
        s = s.toLowerCase();
        bi.setText(s);
        StringBuilder sb = new StringBuilder(s);
        char[] c = new char[1];
        // Word boundaries also fall at spaces and punctuation, where upper-casing does nothing.
        // The length check skips the final boundary, which equals the text length.
        for (int i = bi.first(); i != BreakIterator.DONE && i < sb.length(); i = bi.next()) {
            sb.getChars(i, i + 1, c, 0);
            sb.setCharAt(i, Character.toUpperCase(c[0]));
        }
        return sb.toString();
    }

    /**
     * Capitalizes the first letter
     *
     * @param s the String to capitalize
     * @return s with the first letter capitalized
     */
    public static String capitalizeFirst(String s) {
        s = s.trim();
        // Strings shorter than 2 characters are upper-cased whole, and "" stays "".
        if (s.length() < 2) {
            return s.toUpperCase();
        }
        StringBuilder sb = new StringBuilder(s.substring(0, 1).toUpperCase());
        sb.append(s.substring(1));
        return sb.toString();
    }

    /**
     * Capitalizes the first letter and only the first letter. All other
     * characters will be converted to lower case.
     *
     * @param s the String to capitalize
     * @return s with the first letter capitalized
     */
    public static String capitalizeFirstOnly(String s) {
        s = s.trim();
        // Strings shorter than 2 characters are upper-cased whole, and "" stays "".
        if (s.length() < 2) {
            return s.toUpperCase();
        }
        StringBuilder sb = new StringBuilder(s.substring(0, 1).toUpperCase());
        sb.append(s.substring(1).toLowerCase());
        return sb.toString();
    }

    /**
     * Replaces all occurrences of a substring with a new String.
     *
     * @param original the original String.
     * @param oldSubString the substring to replace.
     * @param newSubString the new substring.
     * @return the original String with all occurrences of oldSubString replaced
     * with newSubString
     *
     * @deprecated use {@code String.replace()} or {@code String.replaceAll()}.
     */
    @Deprecated
    public static String replaceAll(String original, String oldSubString, String newSubString) {
        String s = original;
        int pointer = s.indexOf(oldSubString);
        while (pointer > -1) {
            s = s.substring(0, pointer) + newSubString
                    + s.substring(pointer + oldSubString.length(), s.length());
            // The search resumes after the inserted text, so a replacement that contains the old
            // substring is not matched again: "aaa" with "a" to "aa" gives "aaaaaa".
            pointer = s.indexOf(oldSubString, pointer + newSubString.length());
        }
        return s;
    }

    /**
     * Replaces all (case-insensitive) occurrences of a substring with a new
     * String.
     *
     * @param original the original String.
     * @param oldSubString the substring to replace.
     * @param newSubString the new substring.
     * @return the original String with all occurrences of oldSubString replaced
     * with newSubString
     */
    public static String replaceAllIgnoreCase(String original, String oldSubString, String newSubString) {
        String s = original;
        int pointer = indexOfIgnoreCase(s, oldSubString);
        while (pointer > -1) {
            s = s.substring(0, pointer) + newSubString
                    + s.substring(pointer + oldSubString.length(), s.length());
            // Resumes after the inserted text, so a replacement that contains the pattern is not
            // matched again.
            pointer = indexOfIgnoreCase(s, oldSubString, pointer + newSubString.length());
        }
        return s;
    }

    public static int indexOfIgnoreCase(String textToSearch, String pattern) {
        return indexOfIgnoreCase(textToSearch, pattern, 0);
    }

    public static int indexOfIgnoreCase(String textToSearch, String pattern, int fromIndex) {
        int n = pattern.length();
        // Only starts with at least n characters left are tried; for a text of length 5 and a
        // pattern of length 2 these are 0 to 3. A negative fromIndex never matches and is stepped
        // up to 0.
        while (textToSearch.length() > fromIndex + n - 1) {
            if (textToSearch.regionMatches(true, fromIndex, pattern, 0, n)) {
                return fromIndex;
            }
            fromIndex++;
        }
        return -1;
    }

    public static int count(String text, String pattern) {
        int count = 0;
        int pos = text.indexOf(pattern);
        while (pos > -1) {
            count++;
            // Counts non-overlapping matches: "aaaa" contains "aa" twice, not three times.
            pos = text.indexOf(pattern, pos + pattern.length());
        }
        return count;
    }

    public static int countIgnoreCase(String text, String pattern) {
        int count = 0;
        int pos = indexOfIgnoreCase(text, pattern);
        while (pos > -1) {
            count++;
            pos = indexOfIgnoreCase(text, pattern, pos + pattern.length());
        }
        return count;
    }
    
    /**
     * Case insensitive check if a String contains a substring
     *
     * @param text         any text
     * @param pattern      any substring
     * @return true if the substring is contained in the text
     */
    public static boolean containsIgnoreCase(String text, String pattern) {
        return indexOfIgnoreCase(text, pattern) >= 0;
    }

    /**
     * Checks if one of the elements of a collection equals a String (case
     * insensitive)
     *
     * @param col the Strings to check
     * @param pattern the String to look for
     * @return true if an element equals the pattern ignoring case
     */
    public static boolean containsIgnoreCase(Collection<String> col, String pattern) {
        Iterator<String> it = col.iterator();
        while (it.hasNext()) {
            if (it.next().equalsIgnoreCase(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the text escaped for an xml document.
     *
     * @param text the text to escape.
     * @return the escaped text.
     */
    public static String encodeXML(String text) {
        String s = text;
        // "&" comes first in the table, so the "&" inside entities added later is not escaped
        // again.
        for (int i = 0; i < translateArray.length; i++) {
            s = s.replace(translateArray[i][0], translateArray[i][1]);
        }
        return s;
    }

    /**
     * Returns the unescaped text.
     *
     * @param text the text to unescape.
     * @return the unescaped text.
     */
    public static String decodeXML(String text) {
        String s = text;
        // reverse order so that "&amp;" is resolved last
        for (int i = translateArray.length - 1; i >= 0; i--) {
            s = s.replace(translateArray[i][1], translateArray[i][0]);
        }
        return s;
    }

    public static String encodeURL(String s) {
        return encodeURL(s, Strings.UTF8);
    }

    public static String encodeURL(String s, String encoding) {
        try {
            // Form encoding turns spaces into "+". UnsupportedEncodingException is an IOException
            // and is rethrown unchecked.
            return URLEncoder.encode(s, encoding);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String decodeURL(String s) {
        return decodeURL(s, Strings.UTF8);
    }

    public static String decodeURL(String s, String encoding) {
        try {
            return URLDecoder.decode(s, encoding);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a string representation of a Map with '\t' separating each key
     * from its value and the system line separator separating the entries.
     *
     * @param map the map to write.
     * @return the map as a String.
     */
    public static String mapAsString(Map<?, ?> map) {
        return mapAsString(map, "\t", lb);
    }

    public static String mapAsString(Map<?, ?> map, String fieldSeparator, String lineSeparator) {
        StringBuilder s = new StringBuilder();
        Iterator<?> i = map.keySet().iterator();
        while (i.hasNext()) {
            Object obj = i.next();
            // Entries follow the map's key order, with no separator after the last entry.
            s.append(obj + fieldSeparator + map.get(obj));
            if (i.hasNext()) {
                s.append(lineSeparator);
            }
        }
        return s.toString();
    }

    public static String asPercent(double d) {
        // 0.1234 gives "12.34%", using the default locale's symbols.
        return new DecimalFormat("0.00%").format(d);
    }

    public static String hexString(byte... bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff stops sign extension, so (byte) -1 gives "ff" rather than
            // "ffffffff"; values below 16 get a leading zero, so 10 gives "0a".
            String s = Integer.toHexString(b & 0xff);
            if (s.length() < 2) {
                sb.append("0");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    public static byte[] hexToBytes(String s) throws NumberFormatException {
        // Up to two characters are read as a single byte, so "f" gives 0x0f; an empty string fails
        // in parseInt. Values above 7f wrap negative, so "ff" gives -1.
        if (s.length() <= 2) {
            return new byte[]{(byte) Integer.parseInt(s, 16)};
        }
        // Longer input must be an even number of hex digits, two per byte.
        if (s.length() % 2 != 0) {
            throw new NumberFormatException("hex string must have an even length: " + s);
        }
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < s.length() / 2; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Recodes the text in the given source encoding to the destination encoding
     *
     * @param str the text to recode
     * @param fromCharset the encoding used to get the bytes of the text
     * @param toCharset the encoding used to build the new text
     * @return the recoded text
     * @throws java.io.UnsupportedEncodingException if an encoding is not supported
     */
    public static String recode(String str, String fromCharset, String toCharset) throws UnsupportedEncodingException {
        // The bytes are reinterpreted, not converted: one non-ASCII character encoded as UTF-8 and
        // read as ISO-8859-1 becomes two characters.
        byte[] bytes = str.getBytes(fromCharset);
        return new String(bytes, toCharset);
    }

    /**
     * Performs a Base64 encoding of a String and returns the result as a
     * String.
     *
     * @param s the String to encode.
     * @return the Base64 encoded String.
     */
    public static String encode64(String s) {
        // Uses the platform default charset, so decode64 must run with the same default to restore
        // the text.
        return Data.encodeBase64(s.getBytes());
    }

    /**
     * Decodes a Base64 encoded String and returns the result as a String.
     *
     * @param s the String to decode.
     * @return the decoded String.
     */
    public static String decode64(String s) {
        return new String(Data.decodeBase64(s));
    }

    /**
     * Compares two Strings even if the parameters are <code>null</code>.
     *
     * @param s1 the first String.
     * @param s2 the second String.
     * @return <code>true</code> if the Strings are the same; <code>false</code>
     * otherwise.
     */
    public static boolean same(String s1, String s2) {
        return Misc.same(s1, s2);
    }

    /**
     * Returns the amount of characters that are equal in the two String from
     * the beginning.
     *
     * @param s1 the first String.
     * @param s2 the second String.
     * @return the first amount of equal characters for both Strings.
     */
    public static int equalUntil(String s1, String s2) {
        try {
            return (int) Data.countEqualChars(new StringReader(s1), new StringReader(s2));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns whether the object is null or its trimmed text is empty
     *
     * @param obj the object to check
     * @return {@code true} if the text is empty
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        } else {
            // obj.toString() is a String, so this calls the String overload and does not recurse.
            return isEmpty(obj.toString());
        }
    }

    /**
     * Returns whether the text is null or the trimmed text is empty
     *
     * @param s the text to check
     * @return {@code true} if the text is empty
     */
    public static boolean isEmpty(String s) {
        if (s == null) {
            return true;
        } else {
            return s.trim().length() == 0;
        }
    }

    /**
     * Returns the first n characters of a String.
     *
     * @param str the String.
     * @param n the number of characters.
     * @return the first n characters of a String or the whole String if n is
     * not lower than the string length
     */
    public static String left(String str, int n) {
        int length = str.length();
        if (length <= n) {
            return str;
        } else {
            // A negative n makes substring throw.
            return str.substring(0, n);
        }
    }

    /**
     * Returns the last n characters of a String.
     *
     * @param str the String.
     * @param n the number of characters.
     * @return the last n characters of a String or the whole String if n is
     * not lower than the string length
     */
    public static String right(String str, int n) {
        int length = str.length();
        if (length <= n) {
            return str;
        } else {
            // n of 0 gives "", and a negative n makes substring throw.
            return str.substring(length - n, length);
        }
    }

    /**
     * Returns the string without the last n characters.
     *
     * @param str the String.
     * @param n the number of characters to cut.
     * @return the String The String str without the last n characters or
     * nothing if n is equal to or higher than string length
     */
    public static String cutTail(String str, int n) {
        int length = str.length();
        if (length <= n) {
            return "";
        } else {
            // A negative n makes substring throw.
            return str.substring(0, length - n);
        }
    }

    /**
     * Returns the first line of the given sting both with '\n' or '\r\n' as the
     * line break
     *
     * @param txt a string that might contain line breaks.
     * @return the first line of the given string.
     */
    public static String firstLine(String txt) {
        if (txt == null) {
            return txt;
        }
        int n = txt.indexOf("\n");
        int r = txt.indexOf("\r");
        if (n < 0 && r < 0) {
            return txt;
        }
        // The earlier of the two break characters wins, so "ab\r\ncd" gives "ab".
        int i = n < 0 ? r : n;
        if (r > -1 && r < i) {
            i = r;
        }
        return txt.substring(0, i);
    }

    /**
     * Converts a multiline text to a single line by replacing all line breaks
     * with a place holder.
     *
     * @param txt      the text to convert
     * @param lineReplacer the place holder to use instead of line breaks
     * @return the contents of txt as a single line
     */
    public static String asSingleLine(String txt, String lineReplacer) {
        if (txt == null) {
            return null;
        } else {
            // The system separator is collapsed to "\n" first, so on a "\r\n" system each break
            // yields one placeholder, not two.
            return txt.replace(Strings.lb, "\n").replace("\n", lineReplacer).replace("\r", lineReplacer);
        }
    }

    /**
     * Returns the first length characters of s with whitespaces removed on
     * both sides.
     *
     * @param s         the String that might contain whitespaces.
     * @param length the maximum length of the new String.
     * @return the trimmed String.
     */
    public static String trim(String s, int length) {
        if (s == null) {
            // null gives "" rather than null.
            return "";
        }
        s = s.trim();
        s = s.substring(0, Math.min(s.length(), length));
        // Trimmed again because cutting at length can leave trailing whitespace: "ab cd" cut to 3
        // gives "ab".
        s = s.trim();

        return s;
    }

    /**
     * Compares 2 objects as String with null values coming before the
     * non-null values.
     *
     * @return a comparator comparing the String values of objects
     */
    public static Comparator<Object> compareAsString() {
        return new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                if (o1 == null || o2 == null) {
                    // A null always sorts before a non-null value; two nulls are equal.
                    return o1 == o2 ? 0 : o1 == null ? -1 : 1;
                }
                return String.valueOf(o1).compareTo(String.valueOf(o2));
            }
        };
    }

    /**
     * Returns a comparator that tries to compare 2 Strings as numbers by
     * attempting to extract a double value.
     *
     * @return a comparator for numeric Strings
     */
    public static Comparator<String> compareStringAsDouble() {
        // The comparator reuses one NumberFormat, and NumberFormat is not thread-safe, so one
        // comparator should not be used from several threads at once. Parsing follows the default
        // locale and reads only a leading number, so "12abc" counts as 12.
        final NumberFormat format = NumberFormat.getInstance();
        final Comparator<Object> comp = UniversalComparator.getDefaultInstance();
        return new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                try {
                    Double d1 = format.parse(o1).doubleValue();
                    Double d2 = format.parse(o2).doubleValue();
                    return d1.compareTo(d2);
                } catch (Exception ex) {
                    return comp.compare(o1, o2);
                }
            }
        };
    }

    /**
     * Returns a comparator that compares the sequences of integer values
     * contained in 2 Strings and falls back to a universal comparison.
     *
     * @return a comparator for Strings containing numbers
     */
    public static Comparator<String> compareAsNumbers() {
        final Comparator<Object> comp = UniversalComparator.getDefaultInstance();
        // Runs of digits become the tokens, so "1.10" and "1.9" compare 1 with 1 and then 10 with
        // 9, putting "1.10" last.
        final Pattern pattern = Pattern.compile("\\D");
        return new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                Scanner s1 = new Scanner(o1).useDelimiter(pattern);
                Scanner s2 = new Scanner(o2).useDelimiter(pattern);
                // Stops at the first token that is not an int, including a digit run that
                // overflows int; the rest is decided by the universal comparison.
                while (s1.hasNextInt() && s2.hasNextInt()) {
                    int i1 = s1.nextInt();
                    int i2 = s2.nextInt();
                    if (i1 != i2) {
                        return i1 < i2 ? -1 : 1;
                    }
                }
                return comp.compare(o1, o2);
            }
        };
    }

    /**
     * Extracts the first positive integer value from the given String.
     *
     * @param str the String to search
     * @return the first integer value contained in the String or {@code null}
     * if the String has no numeric value.
     */
    public static Integer extractInt(String str) {
        str = str.trim();
        if (str.isEmpty()) {
            return null;
        }
        // Leading non-digits, including a minus sign, are dropped, so "-5" gives 5 and "abc 42x"
        // gives 42.
        while (!str.isEmpty() && !Character.isDigit(str.charAt(0))) {
            str = str.substring(1);
        }
        Pattern pattern = Pattern.compile("\\D");
        Scanner s = new Scanner(str).useDelimiter(pattern);
        // A digit run too large for an int also gives null.
        if (s.hasNextInt()) {
            return s.nextInt();
        } else {
            return null;
        }
    }

    public static String[] getFields(String line, String fieldSeparator, boolean withQuotes) {
        if (fieldSeparator.length() < 1) {
            throw new IllegalArgumentException("separator must not be empty");
        }
        if (withQuotes) {
            ArrayList<String> list = new ArrayList<String>();
            boolean quoted = false;
            StringBuilder sb = new StringBuilder();
            for (int pos = 0; pos < line.length(); pos++) {
                // A separator counts only outside quotes; pos then skips the rest of a
                // multi-character separator.
                if (!quoted && line.substring(pos).startsWith(fieldSeparator)) {
                    list.add(sb.toString());
                    sb.delete(0, sb.length());
                    pos += fieldSeparator.length() - 1;
                } else if (quoted && line.substring(pos).startsWith("\"\"")) {
                    sb.append("\"");
                    pos++;
                } else if (line.charAt(pos) == '\"') {
                    quoted = !quoted;
                } else {
                    sb.append(line.charAt(pos));
                }
            }

            // The last field is always added, so an empty line gives one empty field and a
            // trailing separator gives an empty last field.
            list.add(sb.toString());

            return list.toArray(new String[0]);
        } else {
            // no quotes and a non-empty separator
            ArrayList<String> list = new ArrayList<String>();
            int pos = 0;
            // Running while pos equals the length keeps an empty field after a trailing separator:
            // "a," gives "a" and "". "a,,b" gives a, empty and b.
            while (pos <= line.length()) {
                int i = line.indexOf(fieldSeparator, pos);
                if (i < 0) {
                    list.add(line.substring(pos));
                    // Moving past the length ends the loop after the last field.
                    pos = line.length() + 1;
                    continue;
                }
                list.add(line.substring(pos, i));
                pos = i + fieldSeparator.length();
            }

            return list.toArray(new String[0]);
        }
    }

    public static int getLineCount(String str) {
        // String.split drops trailing empty strings, so "a\n" counts as 1 line; "" also counts as
        // 1.
        return str.split("\r\n|\r|\n").length;
    }

    public static String[] getTokens(String str, String delim) {
        return getTokens(str, delim, false);
    }

    public static String[] getTokens(String str, String delim, boolean withQuotes) {
        ArrayList<String> list = new ArrayList<String>();

        if (!withQuotes) {
            // The delimiter is a set of single characters, and empty tokens between adjacent
            // delimiters are dropped.
            StringTokenizer st = new StringTokenizer(str, delim);
            while (st.hasMoreTokens()) {
                list.add(st.nextToken());
            }
        } else {
            String d = "\"" + delim;
            StringTokenizer st = new StringTokenizer(str, d, true);
            if (!st.hasMoreTokens()) {
                return new String[0];
            }
            String token = st.nextToken(d);
            while (token != null) {
                if (token.equals("\"")) {
                    // Inside quotes only the quote character delimits, so delimiter characters
                    // there stay part of the token.
                    d = d.equals("\"") ? "\"" + delim : "\"";
                } else {
                    // Delimiters are returned as tokens in this mode and are filtered out here.
                    if (!delim.contains(token)) {
                        list.add(token);
                    }
                }
                token = st.hasMoreTokens() ? st.nextToken(d) : null;
            }
        }

        return list.toArray(new String[0]);
    }

    /**
     * Extracts the substring between from and to in str.
     *
     * @param str       the main string to search
     * @param from      the search string to start from
     * @param to        the search string which marks the end
     * @param inclusive whether the found begin and end markers should be
     * included in the result
     * @return the bounded substring
     */
    public static String extract(String str, String from, String to, boolean inclusive) {
        // The first "from" and the last "to" are used; a missing marker falls back to the start or
        // end of the string. For "a[b]c[d]e" with "[" and "]", exclusive, the result is "b]c[d".
        int begin = str.indexOf(from);
        int end = str.lastIndexOf(to);
        begin = begin < 0 ? 0 : inclusive ? begin : begin + from.length();
        end = end < 0 ? str.length() : inclusive ? end + to.length() : end;
        // Markers that overlap or come in reverse order give an empty result.
        if (begin > end) {
            return "";
        }
        return str.substring(begin, end);
    }

    public static boolean isAllNumbers(String str) {
        if (str.isEmpty()) {
            return false;
        }
        // Whitespace is allowed but at least one digit is required, so "1 2" is true and "   " is
        // false. Character.isDigit also accepts non-ASCII digits.
        boolean flag = false;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (Character.isDigit(c)) {
                flag = true;
            } else if (!Character.isWhitespace(c)) {
                return false;
            }
        }

        return flag;
    }
}

package seesaw.shadowpuppet.co.seesaw.utils;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.webkit.URLUtil;

import com.google.common.base.Joiner;
import com.google.common.base.CharMatcher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

/**
 * StringUtils
 *
 * Utilities for strings
 */
public class StringUtils {

    /**
     * isEmpty (CharSequence)
     * Returns whether the input CharSequence is empty.
     *
     * @param cs The CharSequence
     */
    public static boolean isEmpty(CharSequence cs) {
        // A blank string such as "  " counts as non-empty here; use isNotEmptyOrBlank or
        // isEmpty(cs, true) to treat it as empty.
        return isEmpty(cs, false);
    }

    /**
     * isEmpty (CharSequence, boolean)
     * Returns whether the input CharSequence is empty.
     *
     * @param cs       The CharSequence
     * @param blankIsEmpty whether to treat blank strings as empty
     */
    public static boolean isEmpty(CharSequence cs, boolean blankIsEmpty) {
        String string = cs != null ? cs.toString() : null;
        // The string passes through CharMatcher.whitespace().trimFrom only when blankIsEmpty is set. Otherwise only null
        // or a zero length counts as empty.
        if (blankIsEmpty && string != null) {
            string = CharMatcher.whitespace().trimFrom(string);
        }
        return string == null || string.length() == 0;
    }

    /**
     * isNotEmpty(CharSequence)
     * Returns whether the input CharSequence is not empty.
     *
     * @param cs The CharSequence
     */
    public static boolean isNotEmpty(CharSequence cs) {
        // This uses the raw length, so whitespace-only input is not empty. Null gives length 0 and
        // returns false.
        int length = cs != null ? cs.length() : 0;
        return length > 0;
    }

    /**
     * isNotEmptyOrBlank (CharSequence)
     * Returns whether the input CharSequence is not empty or blank.
     *
     * @param cs The CharSequence
     */
    public static boolean isNotEmptyOrBlank(CharSequence cs) {
        return !isEmpty(cs, true);
    }

    /**
     * getString
     * Returns the string for a number, pluralizing the string if needed
     *
     * @param count      The count
     * @param normalForm The normal form of the string
     * @param pluralForm the plural form of the string
     */
    public static String getString(int count, String normalForm, String pluralForm) {

        String out;
        // Only 1 and negative counts take the singular form; 0 takes the plural. For example, 0
        // and 2 use pluralForm and -1 uses normalForm. The count is passed to String.format, so
        // each form needs a placeholder such as %d to show it.
        if (count <= 1 && count != 0) {
            out = String.format(normalForm, count);
        } else {
            out = String.format(pluralForm, count);
        }

        return out;
    }

    /**
     * getConcatenatedStringFromStrings
     * Returns a concatenated string from a list of strings and a given delimeter
     *
     * @param strings   The list of strings
     * @param delimeter The delimeter to be used
     */
    public static String getConcatenatedStringFromStrings(List<String> strings, String delimeter) {

        if (strings == null || strings.isEmpty()) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (String string : strings) {
                sb.append(string);
                sb.append(delimeter);
            }

            // Every element is followed by the delimiter, so the last one is cut off here:
            // ["a","b"] with ", " gives "a, b, " and then "a, b". The delimiter must be non-null.
            // A null element is appended as "null".
            return sb.toString().substring(0, sb.length() - delimeter.length());
        }
    }

    /**
     * getURL
     * Given a URL string, verifies and converts the URL string to a valid HTTP or HTTPS URL.
     * Returns null if the URL was not valid.
     *
     * @param validURL The URL string input string.
     * @return A valid HTTP or HTTPS URL string or null.
     */
    public static String getURL(String validURL) {
        if (validURL == null) {
            return null;
        }

        if (!URLUtil.isHttpUrl(validURL) && !URLUtil.isHttpsUrl(validURL)) {
            validURL = "http://" + validURL;
            if (!URLUtil.isHttpUrl(validURL) && !URLUtil.isHttpsUrl(validURL)) {
                return null;
            }
        }

        return validURL;
    }

    /**
     * Creates a SpannableString with the input text and the specified color applied to the entire range
     */
    public static SpannableString getColoredSpannableString(String text, int color) {
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new ForegroundColorSpan(color), 0, spannableString.length(), 0);
        return spannableString;
    }

    /**
     * getListAsString
     * Returns the list of strings as a comma delimited string.
     *
     * @param list The list of strings to turn into a string.
     */
    public static String getListAsString(List<String> list) {
        if (list != null) {
            // A null list returns null, unlike getConcatenatedStringFromStrings, which returns "".
            return Joiner.on(",").join(list);
        } else {
            return null;
        }
    }

    /**
     * md5
     * Returns a hashed string of the input string using MD5.
     *
     * @param input The string to hash.
     */
    public static final String md5(final String input) {
        try {

            //Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the hash depends on it for
            // non-ASCII input. A null input throws.
            digest.update(input.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // The 0xFF mask stops sign extension: byte -1 gives "ff", not "ffffffff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Single-digit bytes are padded, so 0x0A becomes "0a" and the result is always 32
                // hex characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // This is reached only when MD5 is unavailable. The random UUID means that case gives a
        // different value on every call.
        return UUID.randomUUID().toString();
    }

    /**
     * isNumeric
     * Returns if a string in numeric
     *
     * @param arg The string to check
     */
    public static boolean isNumeric(String arg) {

        // This guard keeps null from reaching matches(), which would throw.
        if (isEmpty(arg))
            return false;

        // The pattern takes an optional sign, optional digits, an optional dot and at least one
        // digit. "-.5", "+3" and "1.5" match; "1.", "1e5" and " 1" do not.
        return arg.matches("[-+]?\\d*\\.?\\d+");
    }

    /**
     * getFileNameFromUrl
     * Returns the fileName from a URL, or null if not present
     *
     * @param url The url to check
     */
    public static String getFileNameFromUrl(String url) {
        // A null url throws. A url ending in '/' returns "".
        int slashIndex = url.lastIndexOf('/');

        if (slashIndex == -1) {
            return null;
        }

        return url.substring(slashIndex + 1);
    }

    public enum Emoji
    {
        GIRL_EMOJI_1("U+1F467"),
        GIRL_EMOJI_2("U+1F467 U+1F3FB"),
        GIRL_EMOJI_3("U+1F467 U+1F3FC"),
        GIRL_EMOJI_4("U+1F467 U+1F3FD"),
        GIRL_EMOJI_5("U+1F467 U+1F3FE"),
        GIRL_EMOJI_6("U+1F467 U+1F3FF"),
        BOY_EMOJI("U+1F466"),
        ANIMAL_PUPPY("U+1F436"),
        ANIMAL_WHALE("U+1F433"),
        ANIMAL_FROG("U+1F438"),
        ANIMAL_TIGER("U+1F42F"),
        ANIMAL_DOLPHIN("U+1F42C"),
        ANIMAL_PANDA("U+1F43C"),
        ANIMAL_KOALA("U+1F428"),
        ANIMAL_COLORFUL_FISH("U+1F420"),
        ANIMAL_CAT("U+1F431"),
        ANIMAL_HAMSTER("U+1F439"),
        ANIMAL_BEAR("U+1F43B"),
        ANIMAL_PENGUIN("U+1F427");

        public static final Emoji[] GIRL_EMOJIS = {
                GIRL_EMOJI_1,
                GIRL_EMOJI_2,
                GIRL_EMOJI_3,
                GIRL_EMOJI_4,
                GIRL_EMOJI_5,
                GIRL_EMOJI_6 };

        public static final Emoji[] ANIMAL_EMOJIS = {
                ANIMAL_PUPPY,
                ANIMAL_WHALE,
                ANIMAL_FROG,
                ANIMAL_TIGER,
                ANIMAL_DOLPHIN,
                ANIMAL_PANDA,
                ANIMAL_KOALA,
                ANIMAL_COLORFUL_FISH,
                ANIMAL_CAT,
                ANIMAL_HAMSTER,
                ANIMAL_BEAR,
                ANIMAL_PENGUIN };

        private String unicodeString;

        Emoji(String unicodeString)
        {
            this.unicodeString = unicodeString;
        }

        @Override
        public String toString()
        {
            // Each space-separated code point such as "U+1F467" becomes "0x1F467", which is 128103.
            // That is above 0xFFFF, so it is appended as a surrogate pair of length 2. The values are
            // decoded again on every call.
            StringBuilder sb = new StringBuilder();
            for (String part : unicodeString.split(" ")) {
                sb.appendCodePoint(Integer.decode(part.replace("U+", "0x")));
            }
            return sb.toString();
        }
    }
}

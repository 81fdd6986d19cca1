/*
 * Provides static text helpers for an Android app: rounding and compact number text, durations and
 * relative dates, URL query strings, URL slugs with character transliteration, strict long
 * parsing, capitalization, input checks, and experience URLs built from JSON. Several methods
 * share static state: roundToDigits reconfigures numberFormat on every call, formatDuration reuses
 * timeBuilder and timeFormatter, parseBoldHtml resolves highlightColor once, and static
 * initializers fill suffixMap and transliterationMap when the class loads. Query text flows from
 * buildQuery through appendQuery into appendQueryParam and urlEncode, and buildExperienceUrlFull
 * reuses appendQuery before Base64-encoding the result. Slugs flow from slugify through
 * slugifyText into transliterateChar, which consults transliterationMap after its own accent
 * groups.
 */
package com.garralix.android.util;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AppTextUtils {
    /**
     * US locale keeps the decimal separator as '.', so the text roundToDigits produces can be
     * parsed by new Float. roundToDigits changes grouping and fraction digits on every call, so
     * the settings always reflect the most recent call.
     */
    static NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    /**
     * Returned by roundToDigits when the formatted text is exactly "1.33".
     */
    static float defaultRatio = 1.33f;
    /**
     * Looked up by getDateFormat, keyed by the pattern string.
     */
    static HashMap<String, SimpleDateFormat> dateFormatCache = new HashMap<>();
    /**
     * Colour for highlighted runs in parseBoldHtml; null until the first highlighted run is met,
     * then reused on later calls.
     */
    static Integer highlightColor;

    /**
     * Rounds float to number of decimal digits
     */
    public static float roundToDigits(float value, int digits) {
        value = Float.valueOf(value);
        // Grouping is off so 1234.5 does not format as "1,234.50", which new Float cannot parse.
        // Equal minimum and maximum fraction digits fix the digit count: 2.456f with digits 2
        // formats as "2.46".
        numberFormat.setGroupingUsed(false);
        numberFormat.setMaximumFractionDigits(digits);
        numberFormat.setMinimumFractionDigits(digits);
        String floatStr = numberFormat.format(value);
        if ("1.33".equals(floatStr))
            return defaultRatio;
        // The rounded decimal text is parsed back, so the result is the float nearest to the
        // rounded decimal rather than an exact decimal value.
        return new Float(floatStr);
    }

    /**
     * Compares after rounding both values, so 0.124f and 0.116f are equal at 2 digits (both
     * "0.12") but differ at 3 ("0.124" vs "0.116"). It goes through roundToDigits, so it also
     * reconfigures numberFormat.
     */
    public static boolean equalsToDigits(float value1, float value2, int digits) {
        float v1 = roundToDigits(value1, digits);
        float v2 = roundToDigits(value2, digits);
        return v1 == v2;
    }

    /**
     * Reused output buffer and the Formatter that writes into it; both are created lazily by
     * formatDuration and kept across calls.
     */
    private static StringBuilder timeBuilder;
    private static Formatter timeFormatter;

    /**
     * Formats a millisecond duration as MM:SS, or H:MM:SS once it reaches an hour, rounding to the
     * nearest second.
     */
    public static String formatDuration(long timeMs) {
        if (timeBuilder == null) {
            timeBuilder = new StringBuilder();
        }
        long totalSeconds;
        // -Long.MAX_VALUE marks an unset time
        if (timeMs == -9223372036854775807L) {
            totalSeconds = 0;
        } else {
            // Adding 500 before the integer division rounds half a second up: 1499 ms gives 1 s,
            // 1500 ms gives 2 s.
            totalSeconds = (timeMs + 500) / 1000;
        }
        // Example: 3725000 ms gives 3725 s, so seconds 5, minutes 2, hours 1, formatted as
        // "1:02:05"; 65000 ms gives "01:05". Hours are not wrapped, so 90000 s shows 25 hours.
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (timeFormatter == null) {
            // The default locale is captured the first time the formatter is built and kept for
            // later calls.
            timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
        }

        // The Formatter appends to timeBuilder, so clearing it first keeps earlier output out;
        // toString returns the builder's entire contents, which is then just this call's text.
        timeBuilder.setLength(0);
        return hours > 0 ? timeFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : timeFormatter.format("%02d:%02d", minutes, seconds).toString();

    }

    /**
     * Treats params as alternating key and value: even indexes become the key through toString,
     * odd indexes are put under the latest key. Example: ("a", 1, "b", true) adds
     * {"a":1,"b":true}. A trailing key without a value is ignored, and a null key object throws
     * NullPointerException.
     */
    public static void putJsonPairs(JSONObject json, Object... params) throws JSONException {
        String key = null;
        for (int i = 0; i < params.length; i++) {
            if (i % 2 == 1)
                json.put(key, params[i]);
            else
                key = params[i].toString();
        }
    }

    /**
     * Produces query text without a leading '?' by running appendQuery on a fresh builder.
     */
    public static String buildQuery(Object... parameters) {
        StringBuilder builder = new StringBuilder();
        appendQuery(builder, parameters);
        return builder.toString();
    }

    /**
     * Reads alternating key/value arguments like putJsonPairs. A null value skips its pair; an
     * array or Collection value becomes one key=value pair per element, all under the same key.
     */
    public static StringBuilder appendQuery(StringBuilder builder, Object... parameters) {
        String key = null;
        for (int i = 0; i < parameters.length; i++) {
            if (i % 2 == 1) {
                Object value = parameters[i];
                if (value == null)
                    continue;
                if (value instanceof Object[]) {
                    // The offset handed down is the key's position plus the element index;
                    // appendQueryParam adds '&' only for an offset above zero. Example: ("tag",
                    // ["a", "b"]) gives offsets 0 and 1 and the text "tag=a&tag=b".
                    int index = 0;
                    for (Object o : (Object[])value) {
                        appendQueryParam(builder, i - 1 + index, key, o);
                        index++;
                    }
                } else if(value instanceof Collection){
                    Collection collection = (Collection) value;
                    Iterator iterator = collection.iterator();
                    int index = 0;
                    while (iterator.hasNext()) {
                        appendQueryParam(builder, i - 1 + index, key, iterator.next());
                        index++;
                    }
                } else {
                    // A plain value uses the key's position as its offset, so the pair at index 0
                    // and 1 gets no '&' in front.
                    appendQueryParam(builder, i - 1, key, parameters[i]);
                }
            } else
                key = parameters[i].toString();
        }
        return builder;
    }

    /**
     * Form-encodes with UTF-8, so spaces become '+'. Java always supports UTF-8, so the catch
     * branch reports to ErrorLogger and returns the input unencoded.
     */
    public static String urlEncode(String data) {
        try {
            return URLEncoder.encode(data, "utf-8");
        } catch (UnsupportedEncodingException e) {
            ErrorLogger.log(e);
        }
        return data;
    }

    /**
     * Appends one encoded key=value, with '&' in front when offset is positive; a null value
     * appends nothing. Example: key "q", value "a b&c", offset 2 appends "&q=a+b%26c".
     */
    public static StringBuilder appendQueryParam(StringBuilder builder, int offset, String key, Object value) {
        if (value == null)
            return builder;
        if (offset > 0)
            builder.append("&");
        builder.append(urlEncode(key));
        builder.append("=");
        builder.append(urlEncode(value.toString()));
        return builder;
    }

    /**
     * Returns the cached date format for the pattern, or a new one if none is cached.
     * It is mandatory to sync/lock on a cached SimpleDateFormat instance before usage!!
     */
    public static SimpleDateFormat getDateFormat(String forFormat) {
        // On a miss a new SimpleDateFormat for the default locale is built and returned without
        // being stored. An invalid pattern makes the constructor throw IllegalArgumentException,
        // which formatRecentTime catches.
        SimpleDateFormat sdf = dateFormatCache.get(forFormat);
        if (sdf == null)
            sdf = new SimpleDateFormat(forFormat);

        return sdf;
    }


    public static String extractHost(String url) {
        if (url == null || url.length() == 0) {
            return "";
        }

        try {
            URI uri = new URI(url);
            // getHost is null for strings without a scheme such as "example.com/a", so replace
            // throws NullPointerException and control falls through to the manual path, as it does
            // for a URISyntaxException.
            return uri.getHost().replace("www.", "");
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        try {
            String result = url.replace("http://", "")
                    .replace("https://", "")
                    .replace("www.", "");
            int index = result.indexOf("/");
            if (index > 0)
                result = result.substring(0, index);
            return result;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        return "";
    }

    public static String getRelativeTime(long time) {
        // Passes true for capitalize, which makes formatRelativeDate wrap dated results in the
        // day_month string.
        return getRelativeTimeLocalized(time, true);
    }

    public static String getRelativeTimeLocalized(long time, boolean capitalize) {
        // The locale is read from SessionManager on every call.
        LocaleInfo localeInfo = SessionManager.getInstance().getCurrentLocale();
        return formatRelativeDate(localeInfo, time, capitalize);
    }

    public static String getRelativeTimeFor(LocaleInfo localeInfo, long time) {
        return formatRelativeDate(localeInfo, time, true);
    }

    /**
     * Picks a label from whole days elapsed since time: under one day the today string, one day
     * the yesterday string, two to four days the days string with the count, under 90 days a date
     * in the locale's close_day_format pattern, otherwise the locale's own date format.
     */
    public static String formatRelativeDate(LocaleInfo localeInfo, long time, boolean capitalize) {
        // Elapsed days truncate toward zero: 36 or 47 hours ago give 1, 48 hours give 2. A time in
        // the future gives a negative count and returns the today string.
        int daysFromNow = (int)((System.currentTimeMillis() - time) / 86400000d);
        if (daysFromNow < 1) {
            return LocalizedStrings.getLocalizedString(localeInfo, R.string.today);
        }

        // An elapsed count of exactly one day returns here.
        if (daysFromNow == 0 || daysFromNow == 1) {
            return LocalizedStrings.getLocalizedString(localeInfo, R.string.yesterday);
        }

        if (daysFromNow < 5 ) {
            // Two to four days: the count is passed as a format argument to the days string.
            return LocalizedStrings.getLocalizedString(localeInfo, R.string.days, daysFromNow);
        }

        DateFormat format;
        if (daysFromNow < 90) {
            // If the localized pattern cannot be turned into a format, the same pattern text is
            // retried through LocaleInfo.DEFAULT.
            try {
                format = localeInfo.getPatternFormat(LocalizedStrings.getLocalizedString(localeInfo, R.string.close_day_format));
            } catch (Exception e) {
                ErrorLogger.log(e);
                format = LocaleInfo.DEFAULT.getPatternFormat(LocalizedStrings.getLocalizedString(localeInfo, R.string.close_day_format));
            }
        } else {
            format = localeInfo.getDateFormat();
        }

        String result;
        // DateFormat instances are not thread-safe, so each format call holds the format object's
        // monitor; other code using the same instance has to lock on it too for this to serialize
        // access.
        if (format instanceof SimpleDateFormat) {
           SimpleDateFormat sdf = (SimpleDateFormat) format;
            synchronized (format) {
                result = sdf.format(new Date(time));
            }
        } else {
            synchronized (format) {
                result = format.format(new Date(time));
            }
        }

        // With capitalize the formatted date is passed as an argument to the day_month string;
        // without it the bare date text is returned.
        if (capitalize) {
            return LocalizedStrings.getLocalizedString(localeInfo, R.string.day_month, result);
        }
        return result;
    }

    /**
     * More than one whole day ago defers to getRelativeTimeFor; otherwise only the time of day is
     * shown, using the close_hour_format pattern. Example: 30 hours ago gives dayAgo 1 and a time;
     * 50 hours ago gives 2 and a relative date.
     */
    public static String formatRecentTime(LocaleInfo localeInfo, long date) {
        int dayAgo = (int)((System.currentTimeMillis() - date) / 86400000d);
        if (dayAgo > 1)
            return getRelativeTimeFor(localeInfo, date);

        SimpleDateFormat format = null;
        String result = null;
        // getDateFormat throws for an invalid localized pattern, so the catch builds the format
        // from the pattern text of LocaleInfo.DEFAULT instead.
        try {
            format = getDateFormat(LocalizedStrings.getLocalizedString(localeInfo, R.string.close_hour_format));
        } catch (Exception e) {
            ErrorLogger.log(e);
            format = new SimpleDateFormat(LocalizedStrings.getLocalizedString(LocaleInfo.DEFAULT, R.string.close_hour_format));
        }
        if (format != null) {
            result = format.format(new Date(date));
        }
        return result;
    }

    /**
     * Splits on single spaces, upper-cases the first char and lower-cases the rest of each word,
     * and joins with one space; empty pieces are skipped, so runs of spaces collapse. Example:
     * "hello  WORLD" gives "Hello World". Null input returns null.
     */
    public static String toTitleCase(String input) {
        if (input != null) {
            StringBuilder titleCase = new StringBuilder();

            String[] words = input.split(" ");
            for (String word : words) {
                if (word.length() > 0) {
                    titleCase.append(word.substring(0, 1).toUpperCase());
                    titleCase.append(word.substring(1).toLowerCase());
                    titleCase.append(" ");
                }
            }
            input = titleCase.toString().trim();
        }

        return input;
    }

    /**
     * Parses comma-separated longs into an insertion-ordered set, dropping duplicates and empty
     * pieces: "3,,1,3" gives [3, 1]. Null or empty input returns null rather than an empty set.
     */
    public static Set<Long> parseLongSet(String value) {
        boolean isEmpty = TextUtils.isEmpty(value);
        if (isEmpty) {
            return null;
        }

        Set<Long> result = new LinkedHashSet<>();
        // Text without a comma goes through Long.valueOf; pieces of a comma list go through
        // parseLongStrict, so "1, 2" throws because of the space before 2. Both paths throw
        // NumberFormatException on bad text.
        if (value.length() > 0 && value.indexOf(",") == -1) {
            result.add(Long.valueOf(value));
        } else {
            String[] parts = value.split(",");
            for (String part : parts) {
                if (part == null || part.length() <= 0) {
                    continue;
                }
                result.add(parseLongStrict(part));
            }
        }
        return result;
    }

    /**
     * Turns text with <b>...</b> tags into a Spannable where the tagged runs get the highlight
     * colour and the tags are removed. Text without "b>" is returned as the same String. Example:
     * "Mix <b>flour</b> well" splits into "Mix <", "flour</" and " well", giving "Mix flour well"
     * with "flour" coloured.
     */
    public static CharSequence parseBoldHtml(String text) {
        CharSequence result = text;
        String[] split = text.split("b>");
        if (split.length > 1) {
            SpannableStringBuilder spannable = new SpannableStringBuilder();
            result = spannable;
            for (int i = 0; i < split.length; i++) {
                String part = split[i];
                if (part.length() > 2) {
                    boolean isBold;
                    // A piece ending in "<" precedes an opening tag, so the '<' is cut off and the
                    // text stays plain; a piece ending in "</" precedes a closing tag, so those
                    // two chars are cut and the text is highlighted.
                    int position = part.endsWith("<") ? 1 : 0;
                    if (position != 0) {
                        part = part.substring(0, part.length() - position);
                        isBold = false;
                    } else {
                        isBold = part.endsWith("</");
                        if (isBold) {
                            part = part.substring(position, part.length() - 2);
                        }
                    }
                    if (part.startsWith("b>")) {
                        part = part.substring(2);
                    }
                    int start = spannable.length();
                    spannable.append(part);
                    if (isBold) {
                        int end = part.length() + start;
                        // Resolved once through ResourceUtils and cached in the static field for
                        // later calls.
                        if (highlightColor == null) {
                            highlightColor = ResourceUtils.getColor(R.color.craft_item_row_ingredients_color_highlight);
                        }
                        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended after this run from picking
                        // up the colour.
                        spannable.setSpan(new ForegroundColorSpan(highlightColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } else {
                    // Pieces of two chars or fewer are never highlighted: a lone "<" is dropped, a
                    // two-char piece ending in '<' keeps only its first char, and anything else is
                    // appended as is.
                    int position = part.endsWith("<") ? 1 : 0;
                    if (position != 0) {
                        if (part.length() == position) {
                            continue;
                        }
                        part = part.substring(0, position);
                    }
                    spannable.append(part);
                }
            }
        }
        return result;
    }

    /**
     * Parses a decimal long with an optional leading sign.
     *
     * @throws NumberFormatException if the value is empty, too long or contains other characters
     */
    public static long parseLongStrict(CharSequence string) throws NumberFormatException {
        int len = string.length();
        if (len == 0) {
            throw new NumberFormatException("Empty string");
        }
        int ch = string.charAt(0);
        int i = 1;
        // '+' and '-' both sort below '0', so the first test cheaply rules out digits before
        // checking for a sign.
        if (ch < '0' && (ch == '+' || ch == '-')) { // Leading sign
            if (len == 1) { // Cannot have lone "+" or "-"
                throw new NumberFormatException("Just a sign, no value: " + string);
            }
            // Long.MAX_VALUE has 19 digits, so 20 chars with a sign or 19 without is the longest
            // accepted length; leading zeros count, so a 20-digit "0000...1" is rejected before
            // parsing.
            if (len > 20) {
                throw new NumberFormatException("Value too long: " + string);
            }
            ch = string.charAt(1);
            i = 2;
        } else if (len > 19) {
            throw new NumberFormatException("Value too long: " + string);
        }
        long result = 0;
        while ('0' <= ch && ch <= '9') {
            // Accumulating negatively avoids surprises near MAX_VALUE
            long next = result - (ch - '0');
            if (i == len) {
                // Accumulating negatively lets Long.MIN_VALUE be parsed. When 19 digits overflow
                // the running value, next * 10 wraps to a positive number and this test catches
                // it. Example "-12": next goes -1, result -10, next -12, returned as -12 because
                // of the '-'.
                if (next > 0) {
                    throw new NumberFormatException("Overflow in " + string);
                }
                if (string.charAt(0) == '-') {
                    return next;
                }
                // "9223372036854775808" without a minus reaches Long.MIN_VALUE, which has no
                // positive counterpart, so it is rejected.
                if (next == Long.MIN_VALUE) {
                    throw new NumberFormatException("Overflow in " + string);
                }
                return -next;
            }
            result = next * 10;
            ch = string.charAt(i);
            i++;
        }
        // Reached when a non-digit is met, including a sign followed by a non-digit such as "+x".
        throw new NumberFormatException("Invalid character '" + (char) ch + "' in " + string);
    }

    /**
     * Upper-cases the first char of each space-separated word and keeps the rest unchanged, unlike
     * toTitleCase which lower-cases it. Example: "  big   red FOX" gives "Big Red FOX". Null or
     * empty input gives "".
     */
    public static String capitalizeWords(String input) {
        if (input != null && input.length() > 0) {
            String[] words = input.trim().split(" ");
            StringBuffer capWords = new StringBuffer();
            for (int i = 0; i < words.length; i++)
                try {
                    String word = words[i];
                    boolean isEmpty = TextUtils.isEmpty(word);
                    if (!isEmpty) {
                        capWords.append(Character.toUpperCase(word.charAt(0)));
                        capWords.append(word.substring(1));
                        capWords.append(" ");
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            return capWords.toString().trim();
        }

        return "";
    }

    /**
     * Upper-cases only the first char and returns the input itself when it is already upper case.
     * String.toUpperCase can lengthen it, so "ßa" becomes "SSa". Null or empty input gives "".
     */
    public static String capitalizeFirst(String input) {
        if (input != null && input.length() > 0) {
            String first = input.substring(0, 1);
            String capitalized = first.toUpperCase();
            if (first.equals(capitalized)) {
                return input;
            } else {
                return capitalized + input.substring(1);
            }
        }

        return "";
    }

    /**
     * True only for non-empty text made of ASCII letters, digits, '_', '.' and '-'.
     */
    public static boolean isSafeIdentifier(String userInput) {
        if (TextUtils.isEmpty(userInput))
            return false;

        String regexStr = "^[a-zA-Z0-9_.-]*$";
        return userInput.matches(regexStr);
    }

    private static final Pattern emailPattern = Pattern.compile(
            "^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$");

    public static boolean isValidEmail(String email) {
        if (!TextUtils.isEmpty(email)) {
            Matcher matcher = emailPattern.matcher(email);
            return matcher.matches();
        }

        return false;
    }

    /**
     * Draws each of size characters uniformly from the 62 ASCII digits and letters with
     * SecureRandom. Size 0 gives ""; a negative size makes the StringBuilder constructor throw
     * NegativeArraySizeException.
     */
    public static String randomAlphanumeric(int size) {
        String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        SecureRandom rnd = new SecureRandom();

        StringBuilder sb = new StringBuilder(size);
        for (int i = 0; i < size; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }


    public static String slugify(LocaleInfo localeInfo, String input) {
        return slugifyText(localeInfo, input);
    }

    /**
     * Builds a lower-case slug: ASCII letters and digits are kept, the listed punctuation
     * collapses into single '-' separators, '&' becomes the localized and word when a locale is
     * given, chars from 128 up go through transliterateChar, and other ASCII is dropped. Example
     * with and = "and": "Fish & Chips, Café!" gives "fish-and-chips-cafe"; with a null locale the
     * '&' is dropped and the result is "fish-chips-cafe".
     */
    public static String slugifyText(LocaleInfo localeInfo, String input) {
        if (input == null)
            return "";

        int len = input.length();

        StringBuilder slug = new StringBuilder(len);
        boolean skipDelim = false;
        for (int i = 0; i < len; i++) {
            char ch = input.charAt(i);
            if (ch == '&' && localeInfo != null) {
                String andStr = LocalizedStrings.getLocalizedString(localeInfo, R.string.and);
                slug.append(andStr.toLowerCase());
                skipDelim = false;
            } else if (ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9') {
                slug.append(ch);
                skipDelim = false;
            } else if ((ch >= 'A' && ch <= 'Z')) {
                // Setting bit 0x20 turns an ASCII upper-case letter into its lower-case form: 'A'
                // (0x41) becomes 'a' (0x61).
                slug.append((char)(0x20 | ch));
                skipDelim = false;
            } else if (ch == ' ' || ch == ',' || ch == '.' || ch == '/' || ch == '\\' || ch == '-' || ch == '_' || ch == '=') {
                // No separator at the start and none right after another; skipDelim records that
                // the last char appended was '-'.
                if (!skipDelim && slug.length() > 0) {
                    slug.append('-');
                    skipDelim = true;
                }
            } else if (ch >= 128) {
                int oldLen = slug.length();
                String transcriptionChar = transliterateChar(ch);
                slug.append(transcriptionChar);
                if (oldLen != slug.length()) { // Some characters transliterate to an empty string
                    skipDelim = false;
                }
            }
            // The check runs after the char is handled, so at most the first 81 input chars
            // (indexes 0 to 80) are read; the slug can still be longer because one input char may
            // transliterate to several.
            if (i == 80) {
                break;
            }

        }

        // skipDelim is only still set when the last char appended was '-', so that char is cut:
        // "Hello world." becomes "hello-world".
        if (skipDelim) {
            slug = new StringBuilder(slug.toString().substring(0, slug.length() - (skipDelim ? 1 : 0)));
        }

        return slug.toString();
    }

    /**
     * Generates a human readable string for a number of count. The format of the long value produced is in simplest form to minimise characters.
     *
     * @param count The long value to represent.
     * @return A string representing the long value.
     */
    public static String formatCompactNumber(long count) {
        if (count == Long.MIN_VALUE) {
            // Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
            return formatCompactNumber(Long.MIN_VALUE + 1);
        }
        if (count < 0) {
            return "-" + formatCompactNumber(-count);
        }
        if (count < 1000) {
            return Long.toString(count); // deal with easy case
        }

        // floorEntry returns the largest threshold not above count; count is at least 1000 here,
        // so an entry always exists.
        Map.Entry<Long, String> e = suffixMap.floorEntry(count);
        Long divideBy = e.getKey();
        String suffix = e.getValue();

        // Dividing by a tenth of the threshold keeps one decimal digit: 1234 uses 1000, so 1234 /
        // 100 = 12, meaning 1.2 thousand.
        long truncated = count / (divideBy / 10); //because we want to have one decimal place
        // A decimal is shown only when truncated is below 100 and not a multiple of 10: 12 gives
        // "1.2k", 10 gives "1k", and 123456 gives 1234 and "123k". Long.MIN_VALUE ends up as
        // "-9.2E".
        boolean hasDecimal = truncated < 100 && (double) truncated / 10d != truncated / 10;
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }

    /**
     * Thresholds in powers of 1000 with their suffixes; a TreeMap so floorEntry can find the band
     * a count falls in.
     */
    private static final NavigableMap<Long, String> suffixMap = new TreeMap<>();

    static {
        // Static initializers run in textual order, so this block runs after suffixMap has been
        // created.
        suffixMap.put(1000L, "k");
        suffixMap.put(1000_000L, "M");
        suffixMap.put(1000_000_000L, "G");
        suffixMap.put(1000_000_000_000L, "T");
        suffixMap.put(1000_000_000_000_000L, "P");
        suffixMap.put(1000_000_000_000_000_000L, "E");
    }

    /**
     * Transliterates given character
     */
    public static String transliterateChar(char c) {
        // Checks accent groups after lower-casing first, then a few single chars compared without
        // case folding, then transliterationMap. Example: 'É' lower-cases to 'é' and returns "e",
        // while 'Ł' is not in any group and is found in the map as "l".
        String cStr = String.valueOf(c);
        String cStrLower = cStr.toLowerCase();
        if ("àåáâäãåąă".contains(cStrLower))
            return "a";
        if ("èéêëę".contains(cStrLower))
            return "e";
        if ("ìíîïı".contains(cStrLower))
            return "i";
        if ("òóôõöøőð".contains(cStrLower))
            return "o";
        if ("ùúûüŭů".contains(cStrLower))
            return "u";
        if ("çćčĉ".contains(cStrLower))
            return "c";
        if ("żźž".contains(cStrLower))
            return "z";
        if ("śşšŝ".contains(cStrLower))
            return "s";
        if ("ñń".contains(cStrLower))
            return "n";
        if ("ýÿ".contains(cStrLower))
            return "y";
        if ("ğĝ".contains(cStrLower))
            return "g";
        // These tests compare c itself, so only the exact case shown matches here; 'Ř' falls
        // through and is found in transliterationMap.
        if ('ř' == c)
            return "r";
        if ('ł' == c)
            return "l";
        if ('đ' == c)
            return "d";
        if ('ß' == c)
            return "ss";
        if ('Þ' == c)
            return "th";
        if ('ĥ' == c)
            return "h";
        if ('ĵ' == c)
            return "j";

        String transliterated = transliterationMap.get(cStr);
        if (transliterated != null)
            return transliterated;

        // ASCII chars not matched above return "" for callers that pass them in; any other
        // unmatched char, such as a CJK ideograph, is returned unchanged, so slugs can hold
        // non-ASCII text.
        if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.BASIC_LATIN) {
            return "";
        } else {
            return cStr;
        }
    }

    /**
     * Keyed by one-char strings and filled once by the static block below, which runs after this
     * field is created because static initializers run in textual order.
     */
    private static final Map<String, String> transliterationMap = new HashMap<>();

    /**
     * Adds a transliteration duo to the mapping.
     *
     * @param from Character to translate.
     * @param to   Transliteration of from in ASCII characters.
     * @return Transliteration map.
     */
    protected static Map<String, String> putTransliteration(char from, String to) {
        String fromStr = String.valueOf(from);
        // Values are lower-cased on insert, so "AE" is stored as "ae". A later put for the same
        // char overwrites the earlier one; letters listed under several languages, such as 'Ç' or
        // 'Č', end up with equal values after lower-casing.
        transliterationMap.put(fromStr, to.toLowerCase());
        return transliterationMap;
    }

    static {
        // Latin
        putTransliteration('À', "A");
        // Upper-case targets are fine because putTransliteration lower-cases them. Letters that
        // also appear in transliterateChar's accent groups, such as 'Á', are answered by those
        // groups before this map is consulted.
        putTransliteration('Á', "A");
        putTransliteration('Â', "A");
        putTransliteration('Ã', "A");
        putTransliteration('Ä', "A");
        putTransliteration('Å', "A");
        putTransliteration('Æ', "AE");
        putTransliteration('Ç', "C");
        putTransliteration('È', "E");
        putTransliteration('É', "E");
        putTransliteration('Ê', "E");
        putTransliteration('Ë', "E");
        putTransliteration('Ì', "I");
        putTransliteration('Í', "I");
        putTransliteration('Î', "I");
        putTransliteration('Ï', "I");
        putTransliteration('Ð', "D");
        putTransliteration('Ñ', "N");
        putTransliteration('Ò', "O");
        putTransliteration('Ó', "O");
        putTransliteration('Ô', "O");
        putTransliteration('Õ', "O");
        putTransliteration('Ö', "O");
        putTransliteration('Ő', "O");
        putTransliteration('Ø', "O");
        putTransliteration('Ù', "U");
        putTransliteration('Ú', "U");
        putTransliteration('Û', "U");
        putTransliteration('Ü', "U");
        putTransliteration('Ű', "U");
        putTransliteration('Ý', "Y");
        putTransliteration('Þ', "TH");
        putTransliteration('à', "a");
        putTransliteration('á', "a");
        putTransliteration('â', "a");
        putTransliteration('ã', "a");
        putTransliteration('ä', "a");
        putTransliteration('å', "a");
        putTransliteration('æ', "ae");
        putTransliteration('ç', "c");
        putTransliteration('è', "e");
        putTransliteration('é', "e");
        putTransliteration('ê', "e");
        putTransliteration('ë', "e");
        putTransliteration('ì', "i");
        putTransliteration('í', "i");
        putTransliteration('î', "i");
        putTransliteration('ï', "i");
        putTransliteration('ð', "d");
        putTransliteration('ñ', "n");
        putTransliteration('ò', "o");
        putTransliteration('ó', "o");
        putTransliteration('ô', "o");
        putTransliteration('õ', "o");
        putTransliteration('ö', "o");
        putTransliteration('ő', "o");
        putTransliteration('ø', "o");
        putTransliteration('ù', "u");
        putTransliteration('ú', "u");
        putTransliteration('û', "u");
        putTransliteration('ü', "u");
        putTransliteration('ű', "u");
        putTransliteration('ý', "y");
        putTransliteration('þ', "th");
        putTransliteration('ß', "ss");
        putTransliteration('ÿ', "y");
        putTransliteration('©', "(c)");
        // Greek
        putTransliteration('Α', "A");
        putTransliteration('Β', "B");
        putTransliteration('Γ', "G");
        putTransliteration('Δ', "D");
        putTransliteration('Ε', "E");
        putTransliteration('Ζ', "Z");
        putTransliteration('Η', "H");
        putTransliteration('Θ', "8");
        putTransliteration('Ι', "I");
        putTransliteration('Κ', "K");
        putTransliteration('Λ', "L");
        putTransliteration('Μ', "M");
        putTransliteration('Ν', "N");
        putTransliteration('Ξ', "3");
        putTransliteration('Ο', "O");
        putTransliteration('Π', "P");
        putTransliteration('Ρ', "R");
        putTransliteration('Σ', "S");
        putTransliteration('Τ', "T");
        putTransliteration('Υ', "Y");
        putTransliteration('Φ', "F");
        putTransliteration('Χ', "X");
        putTransliteration('Ψ', "PS");
        putTransliteration('Ω', "W");
        putTransliteration('Ά', "A");
        putTransliteration('Έ', "E");
        putTransliteration('Ί', "I");
        putTransliteration('Ό', "O");
        putTransliteration('Ύ', "Y");
        putTransliteration('Ή', "H");
        putTransliteration('Ώ', "W");
        putTransliteration('Ϊ', "I");
        putTransliteration('Ϋ', "Y");
        putTransliteration('α', "a");
        putTransliteration('β', "b");
        putTransliteration('γ', "g");
        putTransliteration('δ', "d");
        putTransliteration('ε', "e");
        putTransliteration('ζ', "z");
        putTransliteration('η', "h");
        putTransliteration('θ', "8");
        putTransliteration('ι', "i");
        putTransliteration('κ', "k");
        putTransliteration('λ', "l");
        putTransliteration('μ', "m");
        putTransliteration('ν', "n");
        putTransliteration('ξ', "3");
        putTransliteration('ο', "o");
        putTransliteration('π', "p");
        putTransliteration('ρ', "r");
        putTransliteration('σ', "s");
        putTransliteration('τ', "t");
        putTransliteration('υ', "y");
        putTransliteration('φ', "f");
        putTransliteration('χ', "x");
        putTransliteration('ψ', "ps");
        putTransliteration('ω', "w");
        putTransliteration('ά', "a");
        putTransliteration('έ', "e");
        putTransliteration('ί', "i");
        putTransliteration('ό', "o");
        putTransliteration('ύ', "y");
        putTransliteration('ή', "h");
        putTransliteration('ώ', "w");
        putTransliteration('ς', "s");
        putTransliteration('ϊ', "i");
        putTransliteration('ΰ', "y");
        putTransliteration('ϋ', "y");
        putTransliteration('ΐ', "i");
        // Turkish
        putTransliteration('Ş', "S");
        putTransliteration('İ', "I");
        putTransliteration('Ç', "C");
        putTransliteration('Ü', "U");
        putTransliteration('Ö', "O");
        putTransliteration('Ğ', "G");
        putTransliteration('ş', "s");
        putTransliteration('ı', "i");
        putTransliteration('ç', "c");
        putTransliteration('ü', "u");
        putTransliteration('ö', "o");
        putTransliteration('ğ', "g");
        // Russian
        putTransliteration('А', "A");
        putTransliteration('Б', "B");
        putTransliteration('В', "V");
        putTransliteration('Г', "G");
        putTransliteration('Д', "D");
        putTransliteration('Е', "E");
        putTransliteration('Ё', "Yo");
        putTransliteration('Ж', "Zh");
        putTransliteration('З', "Z");
        putTransliteration('И', "I");
        putTransliteration('Й', "J");
        putTransliteration('К', "K");
        putTransliteration('Л', "L");
        putTransliteration('М', "M");
        putTransliteration('Н', "N");
        putTransliteration('О', "O");
        putTransliteration('П', "P");
        putTransliteration('Р', "R");
        putTransliteration('С', "S");
        putTransliteration('Т', "T");
        putTransliteration('У', "U");
        putTransliteration('Ф', "F");
        putTransliteration('Х', "H");
        putTransliteration('Ц', "C");
        putTransliteration('Ч', "Ch");
        putTransliteration('Ш', "Sh");
        putTransliteration('Щ', "Sh");
        // An empty target makes transliterateChar return "", so slugifyText appends nothing and
        // leaves skipDelim unchanged.
        putTransliteration('Ъ', "");
        putTransliteration('Ы', "Y");
        putTransliteration('Ь', "");
        putTransliteration('Э', "E");
        putTransliteration('Ю', "Yu");
        putTransliteration('Я', "Ya");
        putTransliteration('а', "a");
        putTransliteration('б', "b");
        putTransliteration('в', "v");
        putTransliteration('г', "g");
        putTransliteration('д', "d");
        putTransliteration('е', "e");
        putTransliteration('ё', "yo");
        putTransliteration('ж', "zh");
        putTransliteration('з', "z");
        putTransliteration('и', "i");
        putTransliteration('й', "j");
        putTransliteration('к', "k");
        putTransliteration('л', "l");
        putTransliteration('м', "m");
        putTransliteration('н', "n");
        putTransliteration('о', "o");
        putTransliteration('п', "p");
        putTransliteration('р', "r");
        putTransliteration('с', "s");
        putTransliteration('т', "t");
        putTransliteration('у', "u");
        putTransliteration('ф', "f");
        putTransliteration('х', "h");
        putTransliteration('ц', "c");
        putTransliteration('ч', "ch");
        putTransliteration('ш', "sh");
        putTransliteration('щ', "sh");
        putTransliteration('ъ', "");
        putTransliteration('ы', "y");
        putTransliteration('ь', "");
        putTransliteration('э', "e");
        putTransliteration('ю', "yu");
        putTransliteration('я', "ya");
        // Ukrainian
        putTransliteration('Є', "Ye");
        putTransliteration('І', "I");
        putTransliteration('Ї', "Yi");
        putTransliteration('Ґ', "G");
        putTransliteration('є', "ye");
        putTransliteration('і', "i");
        putTransliteration('ї', "yi");
        putTransliteration('ґ', "g");
        // Czech
        putTransliteration('Č', "C");
        putTransliteration('Ď', "D");
        putTransliteration('Ě', "E");
        putTransliteration('Ň', "N");
        putTransliteration('Ř', "R");
        putTransliteration('Š', "S");
        putTransliteration('Ť', "T");
        putTransliteration('Ů', "U");
        putTransliteration('Ž', "Z");
        putTransliteration('ž', "z");
        putTransliteration('č', "c");
        putTransliteration('ď', "d");
        putTransliteration('ě', "e");
        putTransliteration('ň', "n");
        putTransliteration('ř', "r");
        putTransliteration('š', "s");
        putTransliteration('ť', "t");
        putTransliteration('ů', "u");
        // Polish
        putTransliteration('Ą', "A");
        putTransliteration('Ć', "C");
        putTransliteration('Ę', "e");
        putTransliteration('Ł', "L");
        putTransliteration('Ń', "N");
        putTransliteration('Ó', "o");
        putTransliteration('Ś', "S");
        putTransliteration('Ź', "Z");
        putTransliteration('ą', "a");
        putTransliteration('ć', "c");
        putTransliteration('ę', "e");
        putTransliteration('ł', "l");
        putTransliteration('ń', "n");
        putTransliteration('ó', "o");
        putTransliteration('ś', "s");
        putTransliteration('ź', "z");
        putTransliteration('ż', "z");
        putTransliteration('Ż', "Z");
        // Latvian
        putTransliteration('Ā', "A");
        putTransliteration('Č', "C");
        putTransliteration('Ē', "E");
        putTransliteration('Ģ', "G");
        putTransliteration('Ī', "i");
        putTransliteration('Ķ', "k");
        putTransliteration('Ļ', "L");
        putTransliteration('Ņ', "N");
        putTransliteration('Š', "S");
        putTransliteration('Ū', "u");
        putTransliteration('Ž', "Z");
        putTransliteration('ā', "a");
        putTransliteration('č', "c");
        putTransliteration('ē', "e");
        putTransliteration('ģ', "g");
        putTransliteration('ī', "i");
        putTransliteration('ķ', "k");
        putTransliteration('ļ', "l");
        putTransliteration('ņ', "n");
        putTransliteration('š', "s");
        putTransliteration('ū', "u");
        putTransliteration('ž', "z");
    }

    /**
     * Reads the "experience" object and "languageTag" from a translation JSON, takes the mode from
     * getExperienceMode and passes the clip values on; a null translation gives null. optString
     * yields "" for a missing languageTag before it reaches SessionManager.resolveLanguageTag.
     */
    public static String buildExperienceUrl(JSONObject translation, Integer clipStart, Integer clipSize) {
        if (translation == null) {
            return null;
        }

        JSONObject exp = translation.optJSONObject("experience");
        String translationLanguage = translation.optString("languageTag");
        String experienceMode = getExperienceMode();
        return buildExperienceUrlFull(exp, experienceMode, SessionManager.resolveLanguageTag(translationLanguage), clipStart, clipSize);
    }

    /**
     * Same as buildExperienceUrl, with a mode chosen by the caller and no clip range.
     */
    public static String buildLocalizedExperienceUrl(JSONObject translation, String experienceMode) {
        if (translation == null) {
            return null;
        }

        JSONObject exp = translation.optJSONObject("experience");
        String translationLanguage = translation.optString("languageTag");
        return buildExperienceUrlWith(exp, experienceMode, SessionManager.resolveLanguageTag(translationLanguage));
    }

    public static String buildExperienceUrlWith(JSONObject exp, String experienceMode, String lang) {
        return buildExperienceUrlFull(exp, experienceMode, lang, null, null);
    }

    /**
     * Fills the "{b64Query}" placeholder in the experience's urlPattern with the URL-safe,
     * unpadded, unwrapped Base64 of a query built from mode, language and clip range. Null clip
     * values are dropped by appendQuery, so with mode "inapp", language "en" and no clip the
     * encoded text is "optimizeFor=inapp&languageTag=en". A null exp, an empty pattern or any
     * exception returns null.
     */
    public static String buildExperienceUrlFull(JSONObject exp, String experienceMode, String lang, Integer clipStart, Integer clipSize) {
        if (exp == null) {
            return null;
        }

        String url = null;
        try {
            // optString gives "" for a missing key, so the isEmpty test covers both a missing and
            // a blank pattern.
            url = exp.optString("urlPattern");
            boolean empty = TextUtils.isEmpty(url);
            if (empty) {
                return null;
            }

            String params = appendQuery(new StringBuilder(),
                    "optimizeFor", experienceMode,
                    "languageTag", lang,
                    "renderClipStart", clipStart, "renderClipSize", clipSize)
                    .toString();
            String encoded = Base64.encodeToString(params.getBytes("utf-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            // Every occurrence of the placeholder is replaced; a pattern without it is returned
            // unchanged.
            url = url.replace("{b64Query}", encoded);
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }

        return url;
    }

    public static Spanned fromHtml(String html) {
        // When AndroidVersions.nougatOrLater is set, uses the two-argument Html.fromHtml added in
        // API 24; FROM_HTML_MODE_LEGACY gives the same parsing as the one-argument form used
        // otherwise.
        if (AndroidVersions.nougatOrLater) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * True only when url contains both "play.google.com" and the second substring below; both are
     * plain substring tests, so either may appear anywhere in the text, including the query.
     */
    public static boolean isGooglePlayLink(String url) {
        boolean isGooglePlay = false;
        if (url != null) {
            isGooglePlay = url.contains("play.google.com");
            if (isGooglePlay) {
                isGooglePlay = url.contains("com.garralix");
            }
        }
        return isGooglePlay;
    }

    public static String getExperienceMode() {
        // Switches to "inapp" only when AndroidVersions.marshmallowOrLater is set and the
        // application instance reports a Wi-Fi connection.
        String experienceMode = "webmobileshvga";
        if (AndroidVersions.marshmallowOrLater && CraftApplication.requireInstance().isConnectedOnWifi()) {
            experienceMode = "inapp";
        }
        return experienceMode;
    }

    /**
     * replacement for StringUtils.substringBefore
     *
     * @param value     Value to cut, may be null
     * @param delimiter Delimiter to search
     * @return The part of value before the first delimiter, or an empty string for null
     */
    public static String substringBefore(String value, char delimiter) {
        StringBuilder builder = new StringBuilder();
        if (value != null) {
            int i = 0, len = value.length();
            while (i < len) {
                char c = value.charAt(i);
                // Chars are compared one at a time, but copying goes by code point, so surrogate
                // pairs stay intact and i advances by one or two chars. Example: "key=value" with
                // '=' gives "key"; with no delimiter the whole value is copied.
                if (c == delimiter) {
                    break;
                } else {
                    int codePoint = value.codePointAt(i);
                    builder.appendCodePoint(codePoint);
                    i += Character.charCount(codePoint);
                }
            }
        }
        return builder.toString();
    }
}

/*
 * Static text utilities used across the app: code-point-aware counting, slicing and walking,
 * joining and splitting key lists on the unit separator U+001F, HTML-to-Spanned conversion with a
 * plain-text fallback, and fitting text to a weighted tweet length. The walkers take visitor
 * callbacks that stop early by returning false, and the tweet helpers combine them with the
 * weighted tweetLength count. Several public methods are plain aliases that delegate to another
 * method here. The only mutable shared state is the lazily built alnumMatcher, which is accessed
 * under the class lock.
 */
package com.lannora.dictroid.util;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;

import androidx.core.text.HtmlCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.ChineseText;
import app.analytics.AnalyticsFacade;

public abstract class TextHelper {

    /**
     * Log tag passed to FileLog for every message this class writes.
     */
    private static final String logTag = "C0";

    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    public static final String[] emptyArray = new String[0];

    /**
     * Matches only the fullwidth forms of ASCII letters A–Z, a–z and digits 0–9;
     * normalizeFullWidth maps each match back to ASCII.
     */
    private static final Pattern fullWidthPattern = Pattern.compile("[\uFF21-\uFF3A\uFF41-\uFF5A" +
            "\uFF10-\uFF19]");

    /**
     * Created on first use by isAlphanumeric and reused afterwards; a Matcher holds per-input
     * state, so it is only touched while holding the TextHelper.class lock.
     */
    private static Matcher alnumMatcher = null;

    /**
     * Without UNICODE_CHARACTER_CLASS, \d matches only ASCII digits 0–9, so fullwidth digits are
     * not found.
     */
    public static final Pattern digitPattern = Pattern.compile("\\d");

    public static final Pattern letterPattern = Pattern.compile("[a-zA-Z]");

    public static final Pattern alphanumericPattern = Pattern.compile("[a-zA-Z0-9]");

    /**
     * Visitor step for truncateTweet: the weighted length of what is already built is checked
     * before appending, so the builder may end slightly above 276; returning false stops the walk.
     */
    private static boolean appendWithinLimit(StringBuilder builder, int index, final int codePoint) {
        if (tweetLength(builder.toString()) > 276) {
            return false;
        }
        builder.appendCodePoint(codePoint);
        return true;
    }

    public static String codePointToString(final int codePoint) {
        // BMP code points take the single-char path; supplementary ones become a surrogate pair.
        if (Character.charCount(codePoint) == 1) {
            return String.valueOf((char) codePoint);
        }
        return new String(Character.toChars(codePoint));
    }

    public static String fromUtf8Bytes(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Blank means null, empty or only whitespace as isBlank defines it; anything else is returned
     * as its string form, untrimmed.
     */
    public static String nullIfBlank(CharSequence string) {
        if (isBlank(string)) {
            return null;
        }
        return String.valueOf(string);
    }

    public static String padRight(String string, int n) {
        if (string == null) {
            string = "";
        }
        // Left-justifies into a field n chars wide, e.g. padRight("ab", 4) gives "ab  "; longer
        // strings come back whole, not cut.
        return String.format("%1$-" + n + "s", string);
    }

    public static String repeatChar(char c, int count) {
        // A negative count makes the array allocation throw.
        char[] array = new char[count];
        Arrays.fill(array, c);
        return String.valueOf(array);
    }

    public static String foldToAscii(String string) {
        if (string == null) {
            return null;
        }
        // The input is trimmed first, so surrounding whitespace is removed even when nothing else
        // is folded.
        string = string.trim();
        if (string.equals("")) {
            return "";
        }
        // Umlauted vowels and ß expand to two letters (ä to ae, ö to oe, ü to ue, ß to ss), while
        // the other listed accents drop to the bare letter; only lowercase forms are listed, so
        // uppercase accented letters pass through unchanged.
        return string.replaceAll("[áàâ]", "a").replaceAll("[äæ]", "ae").replaceAll("[éèêë" +
                "ę]", "e").replaceAll("[íîï]", "i").replaceAll("[óōô]", "o").replaceAll("[öø]", "oe")
                .replaceAll("[ūúùû]", "u").replaceAll("[ü]", "ue").replaceAll("[çć]", "c")
                .replaceAll("[ß]", "ss");
    }

    public static String[] splitAndClean(String text, String regex) {
        if (text == null) {
            return null;
        }
        String[] array;
        try {
            // A failure here, such as an invalid regex, is logged and reported as null instead of
            // thrown.
            array = TextUtils.split(text, regex);
            if (array == null) {
                return null;
            }
        } catch (Exception e) {
            FileLog.error(logTag, "Unable to split text: " + text);
            return null;
        }
        if (array.length == 0) {
            return array;
        }
        // Blank fields are set to null instead of being removed, so field positions still line up
        // with the joined input; callers must handle null entries.
        for (int i = 0; i < array.length; ++i) {
            if (isBlank(array[i])) {
                array[i] = null;
            }
        }
        return array;
    }

    public static String[] splitKeys(String keysStr) {
        if (keysStr == null) {
            return null;
        }
        // The unit separator wins whenever it is present; '+' is a delimiter only when no U+001F
        // occurs, e.g. "a+b" splits into a and b, but "a", U+001F, "b+c" gives a and b+c.
        if (keysStr.indexOf('\u001f') < 0 && keysStr.indexOf('+') >= 0) {
            FileLog.info(logTag, "Legacy keysStr using '+' delimiter: " + keysStr);
            return splitAndClean(keysStr, "[+]");
        }
        return splitAndClean(keysStr, "[\u001f]");
    }

    /**
     * startOffset counts code points, not chars; a value equal to the code point count yields ""
     * and anything larger throws, e.g. "ab" with 2 gives "" and with 3 throws.
     */
    public static String skipCodePoints(String input, int startOffset) {
        int offset = 0, n = input.length();
        for (int i = 0; i < startOffset; ++i) {
            if (offset >= n) {
                throw new IndexOutOfBoundsException("start offset '" + startOffset + "' too large for: "
                        + input);
            }
            offset += Character.charCount(input.codePointAt(offset));
        }
        return input.substring(offset);
    }

    /**
     * Returns the code points from startIndex up to but not including endIndex. Trace for "abcd",
     * 1, 3: at count 1 ('a') the start offset becomes 1, and at count 3 ('c') it returns
     * substring(1, 3) = "bc". If endIndex lies past the end, the rest from the start is returned;
     * if startIndex does too, "" is returned.
     */
    public static String substringByCodePoints(String input, int startIndex, int endIndex) {
        if (startIndex > endIndex) {
            throw new IllegalArgumentException("start: " + startIndex + " bigger than end: " + endIndex);
        }
        if (startIndex == endIndex) {
            return "";
        }
        int n = input.length(), codePointCount = 0, cpi;
        // -1 marks a start not yet reached; a start of 0 must be known before the loop, because
        // the loop only sets the offset after counting a code point.
        int cpStartOffset = startIndex == 0 ? 0 : -1;
        for (int i = 0; i < n; i += Character.charCount(cpi)) {
            cpi = input.codePointAt(i);
            ++codePointCount;
            if (codePointCount == startIndex) {
                cpStartOffset = i + Character.charCount(cpi);
                // Skipping the end check for this code point is harmless because startIndex <
                // endIndex here.
                continue;
            }
            if (codePointCount == endIndex) {
                return input.substring(cpStartOffset, i + Character.charCount(cpi));
            }
        }
        // The loop ended without reaching endIndex; -1 means startIndex lay beyond the last code
        // point.
        if (cpStartOffset < 0) {
            return "";
        }
        if (cpStartOffset == 0) {
            return input;
        }
        return input.substring(cpStartOffset);
    }

    public static String toHexString(byte[] data) {
        return toHexStringRange(data, 0, data.length);
    }

    public static String toHexStringRange(byte[] data, int offset, int len) {
        if (data == null) {
            return null;
        }
        final String alphabet = "0123456789ABCDEF";
        final StringBuilder sb = new StringBuilder(len * 2);
        // Each byte becomes two uppercase hex digits, high nibble first, e.g. 0xAB gives "AB";
        // masking with 0xF0 before shifting keeps a sign-extended negative byte within 0..15.
        for (int i = offset; i < offset + len; ++i) {
            byte b = data[i];
            sb.append(alphabet.charAt((b & 0xF0) >> 4));
            sb.append(alphabet.charAt(b & 0x0F));
        }
        return sb.toString();
    }

    public static String stripLeadingWhitespace(String s) {
        if (s == null) {
            return null;
        }
        // i advances by whole code points, so supplementary whitespace is skipped intact; the same
        // instance is returned when nothing leads, and "" when every code point is whitespace.
        for (int i = 0; i < s.length(); ) {
            final int codePoint = s.codePointAt(i);
            if (Character.isWhitespace(codePoint)) {
                i += Character.charCount(codePoint);
                continue;
            }
            if (i == 0) {
                return s;
            }
            return s.substring(i);
        }
        return "";
    }

    public static String truncateWithEllipsis(String input, int max) {
        // Keeps max - 1 code points, trims them, then adds the ellipsis, e.g. "hello world" with
        // max 6 gives "hello…", six code points; the trim can make the result shorter. max must be
        // at least 1 once truncation happens, since substringByCodePoints rejects an end of -1.
        if (codePointCount(input) <= max) {
            return input;
        }
        return substringByCodePoints(input, 0, max - 1).trim() + '\u2026';
    }

    private static String truncateTweet(String input) {
        // Reached only from appendToTweet when tweetLength exceeds 280, which needs at least 141
        // code points because each counts at most 2, so skipping 139 below cannot throw. The first
        // 139 code points are always kept.
        final StringBuilder builder = new StringBuilder(substringByCodePoints(input, 0, 139));

        // Remaining code points are appended one at a time until appendWithinLimit sees a weighted
        // length above 276 and stops the walk.
        walkCodePoints(skipCodePoints(input, 139), (index, codePoint) ->
                appendWithinLimit(builder, index, codePoint));
        builder.append('\u2026');
        final String truncated = builder.toString();
        final int truncatedLen = tweetLength(truncated);
        // The result is returned even when it is still over 280; only a warning is logged.
        if (truncatedLen > 280) {
            FileLog.warning(logTag, "Whoops, truncated tweet from: " + input +
                    " to: " + truncated + " but still too long!");
        }

        return truncated;
    }

    /**
     * index counts code points, so it falls behind the char offset i once a surrogate pair has
     * been passed. A null input counts as a finished walk and returns true; false means the
     * visitor stopped early.
     */
    public static boolean walkCodePoints(final CharSequence input, final CodePointVisitor walker) {
        if (walker == null) {
            throw new NullPointerException("walker null");
        }
        if (input == null) {
            return true;
        }
        for (int i = 0, n = input.length(), codePoint, index = 0; i < n; i += Character.charCount
                (codePoint)) {
            codePoint = Character.codePointAt(input, i);
            if (!walker.visit(index, codePoint)) {
                return false;
            }
            ++index;
        }
        return true;
    }

    /**
     * Despite the parameter name, both sequences are read front to back in lockstep, and the
     * shorter one is padded with filler until both end. E.g. "ab" and "x" with filler -1 visit (0,
     * 'a', 'x') and then (1, 'b', -1).
     */
    @SuppressWarnings("Duplicates")
    public static boolean walkCodePointPairs(final CharSequence forward, final CharSequence
            reversed, final int filler, final CodePointTripleVisitor visitor) {
        if (visitor == null) {
            throw new NullPointerException("walker null");
        }
        // A null side is treated like an empty sequence: every visit gets filler in its place.
        if (forward == null) {
            if (reversed == null) {
                return true;
            }
            return walkCodePoints(reversed, new CodePointVisitor() {
                @Override
                public boolean visit(int index, int reversedCodePoint) {
                    return visitor.visit(index, filler, reversedCodePoint);
                }
            });
        }
        if (reversed == null) {
            return walkCodePoints(forward, new CodePointVisitor() {
                @Override
                public boolean visit(int index, int forwardCodePoint) {
                    return visitor.visit(index, forwardCodePoint, filler);
                }
            });
        }
        // The loop has no condition of its own; it breaks only once both offsets have passed their
        // ends, or returns when the visitor stops.
        for (int i = 0, j = 0, n = forward.length(), m = reversed.length(), index = 0; ; ) {
            boolean iEnded = i >= n, jEnded = j >= m;
            int forwardCodePoint, reversedCodePoint;
            if (iEnded) {
                if (jEnded) {
                    break;
                }
                forwardCodePoint = filler;
            } else {
                forwardCodePoint = Character.codePointAt(forward, i);
                i += Character.charCount(forwardCodePoint);
            }
            if (jEnded) {
                reversedCodePoint = filler;
            } else {
                reversedCodePoint = Character.codePointAt(reversed, j);
                j += Character.charCount(reversedCodePoint);
            }
            if (!visitor.visit(index, forwardCodePoint, reversedCodePoint)) {
                return false;
            }
            ++index;
        }
        return true;
    }

    public static boolean walkCodePointPairsFromStart(final CharSequence forward, final CharSequence
            reversed, final CodePointTripleVisitor visitor) {
        // -1 is never a valid code point, so visitors can tell padding from real characters.
        return walkCodePointPairs(forward, reversed, -1, visitor);
    }

    /**
     * Text already over 280 by weighted length is cut by truncateTweet and the lines are ignored.
     * Otherwise each line is added after a space while a running total stays within 280; a line
     * adds its char length plus one, and the first line that would overflow ends the loop, so
     * later shorter lines are not tried.
     */
    @SuppressWarnings("Duplicates")
    public static String appendToTweet(CharSequence text, Collection<String> lines) {
        String originalText = text.toString();
        int textLen = tweetLength(originalText);
        if (textLen > 280) {
            return truncateTweet(originalText);
        }
        StringBuilder builder;
        // A StringBuilder argument is appended to in place, so the caller's builder changes too.
        if (text instanceof StringBuilder) {
            builder = (StringBuilder) text;
        } else {
            builder = new StringBuilder(text);
        }
        for (String line : lines) {
            ++textLen;
            textLen += line.length();
            if (textLen > 280) {
                break;
            }
            builder.append(' ').append(line);
        }
        return builder.toString();
    }

    public static String toStringSafe(CharSequence text) {
        if (text == null) {
            return "";
        }
        return text.toString();
    }

    /**
     * Changes the given array in place; when called with separate varargs values the array is new,
     * so the caller sees no change.
     */
    public static void replaceNullsWithEmpty(String... strings) {
        for (int i = 0; i < strings.length; ++i) {
            if (strings[i] == null) {
                strings[i] = "";
            }
        }
    }

    public static int codePointCount(CharSequence text) {
        if (text == null) {
            return 0;
        }
        int textLen = text.length(), cptCount = 0;
        // A surrogate pair advances i by 2 and counts once, e.g. "a" followed by U+1F600 has
        // length 3 but returns 2.
        for (int i = 0; i < textLen; i += Character.charCount(Character.codePointAt(text, i))) {
            ++cptCount;
        }
        return cptCount;
    }

    /**
     * Approximate tweet length: code points other than Latin letters, digits, pinyin vowels,
     * brackets, spaces and common punctuation are counted twice.
     */
    public static int tweetLength(final String tweet) {
        // Runs of once-counted characters are removed, so what remains is the double-counted set;
        // e.g. "ab中" leaves "中", giving 3 - 1 + 1 * 2 = 4. (?i) without UNICODE_CASE folds only
        // ASCII case, so uppercase tone-marked vowels still count twice.
        String tweetWithoutAscii = tweet.replaceAll("(?i)[a-z0-9.,?#'\"āáǎàēéěèīíǐìōóǒòūúǔùǖǘǚǜńňǹ(){}\\[\\] ]+", "");
        int nonAsciiCodePoints = codePointCount(tweetWithoutAscii);
        int tlen = codePointCount(tweet);
        return tlen - nonAsciiCodePoints + (nonAsciiCodePoints * 2);
    }

    public static Iterator<Integer> codePointIterator(final CharSequence text) {
        if (text == null) {
            return null;
        }
        return new Iterator<Integer>() {

            // Char offset of the next code point; text is read live, so changes to a mutable
            // CharSequence during iteration are seen.
            int index = 0;

            @Override
            public boolean hasNext() {
                return index < text.length();
            }

            @Override
            public Integer next() {
                int cp = Character.codePointAt(text, index);
                index += Character.charCount(cp);
                return cp;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public static boolean containsDigit(String text) {
        if (text == null) {
            return false;
        }
        return digitPattern.matcher(text).find();
    }

    public static boolean containsLetter(String text) {
        if (text == null) {
            return false;
        }
        return letterPattern.matcher(text).find();
    }

    public static boolean isMultiCodePoint(CharSequence charSequence) {
        if (charSequence == null) {
            return false;
        }
        int l = charSequence.length();
        if (l < 2) {
            return false;
        }
        // One code point takes at most two chars, so more than two chars must hold at least two
        // code points.
        if (l > 2) {
            return true;
        }
        // Two chars starting with a high surrogate are taken as one surrogate pair, e.g. U+1F600
        // gives false, while "ab" gives true.
        if (Character.isHighSurrogate(charSequence.charAt(0))) {
            return false;
        }
        return true;
    }

    public static CharSequence normalizeFullWidth(CharSequence text) {
        if (isBlank(text)) {
            return text;
        }

        final Matcher m = fullWidthPattern.matcher(text);

        // The buffer is created only on the first match, so input without fullwidth characters is
        // returned as the same object rather than a copy.
        StringBuffer sb = null;
        while (m.find()) {
            if (sb == null) {
                sb = new StringBuffer();
            }
            // 65248 is 0xFEE0, the distance from each fullwidth form to its ASCII counterpart,
            // e.g. U+FF21 minus 0xFEE0 is 0x41, 'A'. Matches are only letters and digits, so the
            // replacement never holds a $ or backslash that appendReplacement would treat
            // specially.
            m.appendReplacement(sb, String.valueOf((char) (m.group().charAt(0) - 65248)));
        }
        if (sb == null) {
            return text;
        }
        m.appendTail(sb);
        return sb;
    }

    public static String readStream(InputStream stream) {
        // InputStreamReader without a charset decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder out = new StringBuilder();
        String line;
        try {
            // readLine drops each line terminator and '\n' is added back, so CRLF input comes back
            // with LF and a newline follows the last line.
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
        } catch (final IOException e) {
            // Read errors are only printed; whatever was read so far is returned, and the stream
            // is closed in finally either way.
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        return out.toString();
    }

    private static String encodeDelimiter(final char delimiter, final String text) {
        // Text without the delimiter is returned untouched, so the '%' check below only fires when
        // '%' actually occurs.
        if (text.indexOf(delimiter) < 0) {
            return text;
        }
        if (delimiter == '%') {
            throw new IllegalStateException("% used as delimiter");
        }
        // Uri.encode gives the percent escape, e.g. U+001F becomes "%1F" and ',' becomes "%2C".
        String encoded = Uri.encode(String.valueOf(delimiter));
        if (encoded.equals(String.valueOf(delimiter))) {
            // delimiter has no URI escape, so it is dropped from the text
            encoded = "";
        }
        FileLog.debug(logTag, String.format("Encoding delimiter '%s' in text as: %s",
                delimiter, encoded));
        // \Q..\E quotes the delimiter, so regex metacharacters such as '.' or '|' are matched
        // literally.
        return text.replaceAll("[\\Q" + delimiter + "\\E]", encoded);
    }

    public static String joinLines(final String title) {
        if (title == null) {
            return "";
        }
        // Each newline together with the whitespace around it becomes one space, e.g. "a \n  b"
        // gives "a b"; whitespace elsewhere stays.
        return title.replaceAll("\\s*\n\\s*", " ");
    }

    public static String firstCodePoint(final CharSequence text) {
        if (text == null) {
            return null;
        }
        final int l = text.length();
        if (l == 0) {
            return null;
        }
        // One char cannot be a whole surrogate pair, so it is returned as is.
        if (l == 1) {
            return text.toString();
        }
        // With two or more chars the first code point is taken, keeping a leading surrogate pair
        // whole.
        int breakPoint = Character.codePointAt(text, 0);
        return new String(Character.toChars(breakPoint));
    }

    public static Spanned formatResourceHtml(Context context, int resId, Object... args) {
        final String html = context.getString(resId);
        return fromFormattedHtml(html, args);
    }

    public static Spanned fromHtml(final String html) {
        return htmlToSpanned(html, null, null);
    }

    public static Spanned htmlToSpanned(final String html, final Html.ImageGetter imageGetter,
                                        final Html.TagHandler tagHandler) {
        try {
            // Flag 0 is HtmlCompat.FROM_HTML_MODE_LEGACY; a null image getter or tag handler
            // leaves images and unknown tags to the default handling.
            return HtmlCompat.fromHtml(html, 0, imageGetter, tagHandler);
        } catch (final Exception e) {
            // Any exception from parsing is reported to analytics with the markup, and the markup
            // itself is then wrapped as unstyled text.
            AnalyticsFacade.logException("formatHtml", e, html);
        }
        return new SpannedString(html);
    }

    public static Spanned fromFormattedHtml(final String formatString, final Object... args) {
        // args are substituted before parsing, so any markup inside them is parsed as HTML too.
        final String html = String.format(formatString, args);
        return fromHtml(html);
    }

    public static byte[] toUtf8Bytes(final String string) {
        return string.getBytes(StandardCharsets.UTF_8);
    }

    public static boolean isAlphanumeric(final String input) {
        // Null and empty input count as alphanumeric.
        if (isEmpty(input)) return true;
        // The lock covers creation, reset and match together, since the shared Matcher keeps
        // per-input state.
        synchronized (TextHelper.class) {
            if (alnumMatcher == null) {
                alnumMatcher = Pattern.compile("[0-9a-zA-Z]*").matcher("");
            }
            alnumMatcher.reset(input);
            return alnumMatcher.matches();
        }
    }

    public static boolean isBlank(final CharSequence string) {
        if (string == null) {
            return true;
        }
        final int l = string.length();
        if (l == 0) {
            return true;
        }
        // Whitespace follows Character.isWhitespace, so a no-break space U+00A0 counts as content;
        // chars are checked one by one, not by code point.
        for (int i = 0; i < l; ++i) {
            if (!Character.isWhitespace(string.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isEmpty(final CharSequence string) {
        return string == null || string.length() == 0;
    }

    public static boolean isNullOrEmpty(final String string) {
        return isEmpty(string);
    }

    public static String blankToNull(final String string) {
        return nullIfBlank(string);
    }

    public static int codePointLength(final String text) {
        return codePointCount(text);
    }

    public static Iterator<Integer> codePoints(final CharSequence text) {
        return codePointIterator(text);
    }

    public static String[] parseKeys(String keysStr) {
        return splitKeys(keysStr);
    }

    public static String[] split(String keysStr) {
        return splitKeys(keysStr);
    }

    public static boolean containsHanzi(final String text) {
        return ChineseText.containsHanzi(text);
    }

    /**
     * @return true if the text has a pinyin tone mark (a combining accent once decomposed)
     */
    public static boolean hasToneMarks(final String text) {
        if (text == null) return false;
        // NFD splits a precomposed vowel such as 'ǎ' into 'a' plus U+030C, so the check finds
        // marks whether the text arrives composed or decomposed.
        final String decomposed = java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFD);
        for (int i = 0; i < decomposed.length(); i++) {
            final char c = decomposed.charAt(i);
            if (c == '\u0304' || c == '\u0301' || c == '\u030c' || c == '\u0300') return true;
        }
        return false;
    }

    /**
     * Blank entries still get their delimiter, so positions survive: joinDelimited(',', false,
     * true, "a", " ", "b ") gives "a,,b". Each non-blank entry is trimmed, then URI-encoded, then
     * has any delimiter inside it escaped, in that order; trimming first keeps edge spaces from
     * becoming %20.
     */
    public static String joinDelimited(final char delimiter, final boolean encode,
                                       final boolean trim, String... strings) {
        if (strings == null) {
            return null;
        }
        if (strings.length == 0) {
            return "";
        }
        // A lone entry goes through the same trim, encode and escape steps with no delimiter
        // added; a blank one gives "".
        if (strings.length == 1) {
            String string = strings[0];
            if (isBlank(string)) {
                return "";
            }
            if (trim) {
                string = string.trim();
            }
            if (encode) {
                string = Uri.encode(string);
            }
            return encodeDelimiter(delimiter, string);
        }
        StringBuilder builder = null;
        for (String string : strings) {
            // The delimiter goes before every entry except the first, so n entries give n - 1
            // delimiters.
            if (builder == null) {
                builder = new StringBuilder();
            } else {
                builder.append(delimiter);
            }
            if (!isBlank(string)) {
                if (trim) {
                    string = string.trim();
                }
                if (encode) {
                    string = Uri.encode(string);
                }
                builder.append(encodeDelimiter(delimiter, string));
            }
        }
        return builder.toString();
    }

    public static String joinKeys(String... keys) {
        // Counterpart of splitKeys: joinKeys("a", null, "b") gives a, U+001F, U+001F, b, which
        // splitKeys turns back into a, null, b because the empty middle field is blank.
        return joinDelimited('\u001f', false, false, keys);
    }

    public static String joinKeysEncoded(String... keys) {
        // The whole joined string is encoded afterwards, so each U+001F separator appears as %1F.
        return Uri.encode(joinDelimited('\u001f', false, false, keys));
    }

    /**
     * Callback for walkCodePoints; returning false stops the walk and makes it return false.
     */
    public interface CodePointVisitor {
        /**
         * @param index sequential n index of this code point (0..size)
         * @return true to continue walker, false to cancel
         */
        boolean visit(int index, int codePoint);
    }

    /**
     * Callback for walkCodePointPairs; either code point may be the filler once that side has run
     * out.
     */
    public interface CodePointTripleVisitor {
        boolean visit(int index, int forwardCodePoint, int reversedCodePoint);
    }
}

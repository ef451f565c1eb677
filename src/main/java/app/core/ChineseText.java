/*
 * Static helpers for Chinese text: regular expressions that recognise hanzi, CJK and Zhuyin
 * characters; tables that convert punctuation between fullwidth and ASCII forms; and checks that
 * use locale, network, SIM and the user's ChinesePrefs to decide whether traditional characters
 * are in use. The fullwidth-to-ASCII table is the source from which the reverse table and both
 * punctuation patterns are built during static initialisation, so their declaration order matters.
 * replaceChars does the work for both punctuation conversions.
 */
package app.core;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.search.SearchLang;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.TextHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ChineseText {

    /**
     * Maps fullwidth or CJK punctuation to a single ASCII character. Several keys share a value;
     * for example, both U+FF0C and U+3001 map to ','.
     */
    public static final Map fullwidthToAscii = new HashMap();

    static {
        fullwidthToAscii.put('\uFF0C', ',');
        fullwidthToAscii.put('\uFF1F', '?');
        fullwidthToAscii.put('\uFF01', '!');
        fullwidthToAscii.put('\uFF1B', ';');
        fullwidthToAscii.put('\uFF1A', ':');
        fullwidthToAscii.put('\uFF08', '(');
        fullwidthToAscii.put('\uFF09', ')');
        fullwidthToAscii.put('\u3010', '[');
        fullwidthToAscii.put('\u3011', ']');
        // double quotes
        fullwidthToAscii.put('\u300A', '"');
        fullwidthToAscii.put('\u300B', '"');
        fullwidthToAscii.put('\u3002', '.');
        fullwidthToAscii.put('\u3001', ',');
        fullwidthToAscii.put('\u2014', '-');
        // full width hyphen-minus (-)
        fullwidthToAscii.put('\uFF0D', '-');
        fullwidthToAscii.put('\uFF5E', '~');
        // ideographic space
        fullwidthToAscii.put('\u3000', ' ');
        // full width solidus (/)
        fullwidthToAscii.put('\uFF0F', '/');
    }

    public static final Map asciiToFullwidth = new HashMap();

    static {
        // Built by inverting fullwidthToAscii, so it must run after that block. For values shared
        // by several keys, such as '"' and '-', whichever key HashMap iteration reaches last wins;
        // only ',' is pinned, to U+FF0C.
        for (Object ob : fullwidthToAscii.entrySet()) {
            Map.Entry entry = (Map.Entry) ob;
            char key = ((Character) entry.getValue()).charValue();
            // ',' maps back to the fullwidth comma, not the ideographic comma
            final char value;
            if (key == ',') {
                value = '\uFF0C';
            } else {
                value = ((Character) entry.getKey()).charValue();
            }
            asciiToFullwidth.put(key, value);
        }
    }

    /**
     * Both builders read the maps, and static initialisers run in source order, so these fields
     * must stay below the blocks that fill the maps; declared earlier, they would be built from
     * empty maps.
     */
    private static final Pattern asciiPunctPattern = buildAsciiPunctPattern();
    private static final Pattern fullwidthPunctPattern = buildFullwidthPunctPattern();

    /**
     * Matches one or more hanzi: the CJK unified ideograph blocks up to extension D, the private
     * use area, an extra supplementary range written as a surrogate-pair range, and U+3007.
     */
    public static final Pattern hanziPattern = Pattern.compile("" +
            "[" +
            "\\p{InCJK_UNIFIED_IDEOGRAPHS}" +
            "\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_A}" +
            "\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_B}" +
            "\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_C}" +
            "\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_D}" +
            "\\p{InPRIVATE_USE_AREA}" +
            "\ud869\udf00-\ud86e\udc1f"
            + "\u3007" +
            "]+");

    /**
     * Wider than hanziPattern: it also covers CJK compatibility blocks, radicals and CJK symbols
     * and punctuation. isCjkOnly requires the whole string to match, so an empty string fails.
     */
    public static final Pattern cjkPattern = Pattern.compile(
            "[" +
                    "\\p{InCJK_COMPATIBILITY}" +
                    "\\p{InCJK_COMPATIBILITY_FORMS}" +
                    "\\p{InCJK_COMPATIBILITY_IDEOGRAPHS}" +
                    "\\p{InCJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT}" +
                    "\\p{InCJK_RADICALS_SUPPLEMENT}" +
                    "\\p{InCJK_SYMBOLS_AND_PUNCTUATION}" +
                    "\\p{InCJK_UNIFIED_IDEOGRAPHS}" +
                    "\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_A}" +
                    "\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_B}" +
                    "\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_C}" +
                    "\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_D}" +
                    "\\p{InPRIVATE_USE_AREA}" +
                    "\ud869\udf00-\ud86e\udc1f" +
                    "\u3007" +
                    "]+");

    /**
     * The general category of the ideographic full stop. isFullStopType accepts any code point of
     * that category, so '!' and '.' pass as well as U+3002.
     */
    public static final int fullStopType = Character.getType('\u3002');

    public static final Pattern zhuyinPattern = Pattern.compile(
            "[\\p{InBOPOMOFO}\\p{InBOPOMOFO_EXTENDED}]+");

    /**
     * Complement of hanziPattern's set that also spares '#' and '*', so replaceNonHanzi keeps
     * those characters as well as hanzi.
     */
    private static final Pattern nonHanziPattern = Pattern.compile("[^" +
            "\\#" +
            "\\*" +
            "\\p{InCJK_UNIFIED_IDEOGRAPHS}" +
            "\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_A}" +
            "\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_B}" +
            "\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_C}" +
            "\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_D}" +
            "\\p{InPRIVATE_USE_AREA}" +
            "\ud869\udf00-\ud86e\udc1f"
            + "\u3007" +
            "]+");

    /**
     * A table separate from asciiToFullwidth. It maps '[' and ']' to U+FF3B and U+FF3D rather than
     * U+3010 and U+3011, and takes curly double quotes as keys, mapping both to U+FF02.
     */
    public static final Map asciiToFullwidthPunct = new HashMap();

    static {
        asciiToFullwidthPunct.put(' ', '\u3000');
        asciiToFullwidthPunct.put(',', '\uFF0C');
        asciiToFullwidthPunct.put('!', '\uFF01');
        asciiToFullwidthPunct.put('?', '\uFF1F');
        asciiToFullwidthPunct.put(';', '\uFF1B');
        asciiToFullwidthPunct.put(':', '\uFF1A');
        asciiToFullwidthPunct.put('(', '\uFF08');
        asciiToFullwidthPunct.put(')', '\uFF09');
        asciiToFullwidthPunct.put('[', '\uFF3B');
        asciiToFullwidthPunct.put(']', '\uFF3D');
        asciiToFullwidthPunct.put('.', '\u3002');
        // Double quotes:
        asciiToFullwidthPunct.put('\u201C', '\uFF02');
        asciiToFullwidthPunct.put('\u201D', '\uFF02');
    }

    /**
     * ISO 3166-1 alpha 2 codes of regions with traditional usage.
     */
    private static final List traditionalRegions = Arrays.asList("hk", "mo", "tw");

    /**
     * ISO 3166-1 alpha 2 codes of regions with simplified (i.e. not traditional) usage.
     */
    private static final List simplifiedRegions = Arrays
            .asList("cn", "my", "sg");

    /**
     * Matches all unicode punctuation chars other than those in
     * {@link Character.UnicodeBlock#HALFWIDTH_AND_FULLWIDTH_FORMS} or
     * {@link Character.UnicodeBlock#CJK_SYMBOLS_AND_PUNCTUATION}.
     */
    private static final Pattern punctPattern = Pattern
            .compile("[\\p{Punct}&&"
                    + "[^\\p{InHALFWIDTH_AND_FULLWIDTH_FORMS}\\p{InCJK_SYMBOLS_AND_PUNCTUATION}]]");
    /**
     * Common single-character Chinese words.
     */
    private static final Set commonWords = new HashSet(Arrays
            .asList("\u4E00", "\u4E0D", "\u5927", "\u5C0F", "\u81EA", "\u4EBA", "\u6709", "\u6253", "\u6C34", "\u65E0", // 1-10
                    "\u7121", "\u4E2D", "\u5FC3", "\u8001", "\u5916", "\u4E0A", "\u4E09", "\u5929", "\u751F", "\u9AD8", // 11-20
                    "\u6587", "\u767D", "\u51FA", "\u4E0B", "\u4E3B", "\u516C", "\u5730", "\u884C", "\u76F8", "\u540C", // 21-30
                    "\u5206", "\u624B", "\u91D1", "\u53CD", "\u65B0", "\u6D77", "\u6E05", "\u591A", "\u5E73", "\u5168", // 31-40
                    "\u53D1", "\u6B63", "\u524D", "\u82B1", "\u901A", "\u91CD", "\u8A9E", "\u8BED", "\u767C", "\u5F00", // 41-50
                    "\u958B", "\u7A7A", "\u5DE5", "\u4EE5", "\u7535", "\u96FB")); // 51-56

    /**
     * True when at least one hanzi appears anywhere in the text; null gives false.
     */
    public static boolean containsHanzi(CharSequence text) {
        return text == null ? false : hanziPattern.matcher(text).find();
    }

    public static boolean isCjkOnly(String str) {
        return cjkPattern.matcher(str).matches();
    }

    /**
     * A character without an entry in the table is returned unchanged; toFullwidth behaves the
     * same way.
     */
    public static char toAscii(char fullwidth) {
        Character ascii = (Character) fullwidthToAscii.get(fullwidth);
        return ascii == null ? fullwidth : ascii.charValue();
    }

    public static char toFullwidth(char ascii) {
        Character fullwidth = (Character) asciiToFullwidth.get(ascii);
        return fullwidth == null ? ascii : fullwidth.charValue();
    }

    /**
     * A one-character string is mapped with toFullwidth. Any other length, including empty, yields
     * the ellipsis U+2026.
     */
    public static char toFullwidthChar(String ascii) {
        if (ascii.length() == 1) {
            return toFullwidth(ascii.charAt(0));
        } else {
            return '\u2026';
        }
    }

    /**
     * Each ASCII key is quoted so that characters such as ']' or '-' are taken literally inside
     * the character class.
     */
    private static Pattern buildAsciiPunctPattern() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        Iterator itr = asciiToFullwidth.keySet().iterator();
        while (itr.hasNext()) {
            builder.append(Pattern.quote(String.valueOf(((Character) itr.next()).charValue())));
        }
        builder.append(']');
        return Pattern.compile(builder.toString());
    }

    /**
     * Fullwidth keys are appended unquoted; none of them is a regex metacharacter inside a class.
     */
    private static Pattern buildFullwidthPunctPattern() {
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        final Iterator itr = fullwidthToAscii.keySet().iterator();
        while (itr.hasNext()) {
            builder.append(((Character) itr.next()).charValue());
        }
        builder.append(']');
        return Pattern.compile(builder.toString());
    }

    /**
     * Each converter pairs a pattern with the map it was built from, so the fast path in
     * replaceChars skips exactly those strings that contain nothing to replace.
     */
    public static String toAsciiPunct(String fullwidth) {
        return replaceChars(fullwidth, fullwidthPunctPattern, fullwidthToAscii);
    }

    public static String toFullwidthPunct(String ascii) {
        return replaceChars(ascii, asciiPunctPattern, asciiToFullwidth);
    }

    /**
     * Returns the same string instance when the pattern finds nothing. Otherwise it walks the code
     * points: a BMP character found in replace is swapped, and everything else, including
     * surrogate pairs, is copied as is. The pattern only decides whether the walk happens, so it
     * must match every key of the map.
     */
    public static String replaceChars(final String str, Pattern pattern, final Map replace) {
        if (!pattern.matcher(str).find()) {
            // optimize for and avoid creating new strings in the common case
            // when no replacement is needed
            return str;
        }
        StringBuilder builder = new StringBuilder();
        TextHelper.walkCodePoints(str, (int start, int codePoint) -> {
            if (Character.charCount(codePoint) == 1) {
                Character repl = (Character) replace.get(Character.valueOf((char) codePoint));
                if (repl != null) {
                    builder.append(repl.charValue());
                    return true;
                }
            }
            builder.appendCodePoint(codePoint);
            return true;
        });
        return builder.toString();
    }

    public static char asciiOrQuestion(char c) {
        return asciiOrFallback(c, '?');
    }

    /**
     * The ellipsis and the interpunct U+00B7 pass through unchanged, and mapped fullwidth
     * punctuation becomes ASCII. Any other character becomes fb, including plain ASCII such as
     * 'a', because toAscii returns it unchanged; so asciiOrQuestion('a') gives '?'.
     */
    public static char asciiOrFallback(char c, char fb) {
        if (c == '\u2026') {
            return c;
        }
        final char ascii = toAscii(c);
        if (c != ascii) {
            return ascii;
        } else if (ascii == '\u00b7') {
            // this is interpunct, treat it as ASCII
            return ascii;
        } else {
            return fb;
        }
    }

    /**
     * Returns the index of the first hanzi at or after start, or -1 if there is none. find(start)
     * throws when start is negative or beyond the string's length.
     */
    public static int indexOfHanzi(String s, int start) {
        Matcher m = hanziPattern.matcher(s);
        return m.find(start) ? m.start() : -1;
    }

    /**
     * Null-safe form of containsHanzi.
     */
    public static boolean containsChinese(String text) {
        return text != null && containsHanzi(text);
    }

    public static int indexOfFirstChinese(String s, int start) {
        return indexOfHanzi(s, start);
    }

    /**
     * Whether Cantonese is likely of use here, i.e. the user reads traditional characters.
     */
    public static boolean isEnabled(Context c) {
        return isTraditionalLocale(c);
    }

    /**
     * From Android 10 on, apps in the background may not read the clipboard.
     */
    public static boolean isRestrictedDevice() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Compares only the language part, so zh_CN, zh_TW and zh_HK all count.
     */
    public static boolean isChineseLocale() {
        return AppUtils.equalsNullSafe(Locale.CHINESE.getLanguage(), Locale.getDefault().getLanguage());
    }

    /**
     * Matches a one-character string with the regex. A lone surrogate never matches, so
     * supplementary hanzi need isHanziCodePoint.
     */
    public static boolean isHanziChar(char c) {
        // FIXME: speed up
        return containsHanzi(String.valueOf(c));
    }

    public static boolean isHanziCodePoint(int codePoint) {
        // FIXME: speed up
        return ChineseText.containsHanzi(TextHelper.codePointToString(codePoint));
    }

    /**
     * Only the codes cmn and yue count; a null code gives false.
     */
    public static boolean isCantoneseOrMandarin(SearchLang lang) {
        String code = lang.getCode();
        return "cmn".equals(code) ||
                "yue".equals(code);
    }

    public static boolean isFullStopType(int codePoint) {
        return Character.getType(codePoint) == fullStopType;
    }

    /**
     * Codes are compared case-sensitively against lowercase entries, so "CN" is not found;
     * isTraditionalRegion works the same way.
     */
    public static boolean isSimplifiedRegion(String r) {
        return simplifiedRegions.contains(r);
    }

    public static boolean isTraditionalRegion(String r) {
        return traditionalRegions.contains(r);
    }

    /**
     * Removes the leading run of characters that are neither ASCII letters or digits nor in the
     * hanzi set; for example, "--, abc" becomes "abc". The rest of the text is left untouched.
     */
    public static String stripLeadingNonWord(String text) {
        text = text.replaceAll("^[^a-zA-Z0-9" +
                "\\p{InCJK_UNIFIED_IDEOGRAPHS}" +
                "\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_A}" +
                "\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_B}" +
                "\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_C}" +
                "\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_D}" +
                "\\p{InPRIVATE_USE_AREA}" +
                "\ud869\udf00-\ud86e\udc1f" +
                "\u3007" +
                "]+", "");
        return text;
    }

    /**
     * Returns true at once when either the default locale's country or the network country is Hong
     * Kong. Otherwise it returns true only when the stored ChinesePrefs script is traditional and
     * isTraditionalRegionPhone is false. ChinesePrefs.getInstance may create the instance and
     * import prefs on first use.
     */
    public static boolean isTraditionalLocale(Context c) {
        final String country = Locale.getDefault().getCountry();
        if (country != null && country.toLowerCase(Locale.US).equals("hk")) {
            return true;
        }
        final String networkCountry = AppUtils.getNetworkCountryIso(c);
        if (networkCountry != null && networkCountry.toLowerCase(Locale.US).equals("hk")) {
            return true;
        }

        ChinesePrefs prefs = ChinesePrefs.getInstance(c);

        return prefs.isTraditional() && !isTraditionalRegionPhone(c);
    }

    /**
     * Checks the network country and then the SIM country against hk, mo and tw, then tests
     * whether the default locale is exactly zh_TW; the first match returns true.
     */
    public static boolean isTraditionalRegionPhone(Context c) {
        final TelephonyManager tm = c.getSystemService(TelephonyManager.class);
        if (ChineseText.isTraditionalRegion(tm.getNetworkCountryIso())) {
            return true;
        }
        if (ChineseText.isTraditionalRegion(tm.getSimCountryIso())) {
            return true;
        }
        final Locale locale = Locale.getDefault();
        if ("zh_TW".equals(locale.getLanguage() + "_" + locale.getCountry())) {
            return true;
        }
        return false;
    }

    /**
     * Replaces every run of non-hanzi characters (other than '#' and '*') with fill, then strips
     * one fill from each end. With fill "_", "a中b文c" becomes "_中_文_" and then "中_文".
     */
    public static String replaceNonHanzi(String word, String fill) {
        Matcher m = nonHanziPattern.matcher(word);
        word = m.replaceAll(fill);
        if (word.startsWith(fill)) {
            word = word.substring(fill.length());
        }
        if (word.endsWith(fill)) {
            word = word.substring(0, word.length() - fill.length());
        }
        return word;
    }
}

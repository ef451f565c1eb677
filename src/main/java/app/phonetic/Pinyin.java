/*
 * Works with pinyin tone marks and syllable parsing. Static tables list the marked vowels for each
 * base letter, and the counting, lookup, stripping and search methods build on them. markToVowel
 * is derived from vowelToneMarks, so those fields must keep this declaration order. Parsing first
 * tries a dictionary-backed SingleCharPhonetic, from a Variant or a code, and falls back to an
 * EquivalentPhonetic built from the raw string. styleText turns a syllable into text with optional
 * tone-color and typeface spans.
 */
package app.phonetic;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;

import app.core.ToneColors;
import app.dict.words.Variant;
import app.mandarin.MandarinLanguage;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;
import font.CustomTypefaceSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities for handling Pinyin syllables, including looking up and removing
 * tone marks, etc.
 */
public abstract class Pinyin {

    /**
     * Counts characters that appear in toneMarks; spaces are not counted because toneMarks has
     * them stripped.
     */
    public static int countToneMarks(String str) {
        if (TextHelper.isBlank(str)) return 0;
        return str.replaceAll("[^" + toneMarks + "]", "").length();
    }

    /**
     * Stripped of the padding spaces that toneInfo relies on for positions.
     */
    public static final String toneMarks = "āáǎàēéěèīíǐìōóǒòūúǔùǖǘǚǜ ḿ   ńňǹ".replaceAll("\\s+", "");

    public static final Map<Character,String> vowelToneMarks = createToneMarkMap();

    public static final Map<Character,Character> markToVowel = invertMap(vowelToneMarks);

    /**
     * Four slots per letter, one per tone in order; m and n fill the slots they have no mark for
     * with spaces.
     */
    private static Map<Character,String> createToneMarkMap() {
        Map<Character,String> map = new HashMap<Character,String>();
        map.put('a', "āáǎà");
        map.put('e', "ēéěè");
        map.put('i', "īíǐì");
        map.put('o', "ōóǒò");
        map.put('u', "ūúǔù");
        map.put('v', "ǖǘǚǜ");
        map.put('m', " ḿ  ");
        map.put('n', " ńňǹ");
        return map;
    }

    /**
     * Maps each marked character back to its base letter and skips the padding spaces, so 'ǎ' maps
     * to 'a'.
     */
    private static Map<Character,Character> invertMap(Map<Character,String> map) {
        Map<Character,Character> toReturn = new HashMap<Character, Character>();
        for (Map.Entry<Character,String> entry : map.entrySet()) {
            Character key = entry.getKey();
            for (char ch : entry.getValue().toCharArray()) {
                if (Character.isWhitespace(ch)) continue;
                toReturn.put(ch, key);
            }
        }
        return toReturn;
    }

    /**
     * A SingleCharPhonetic found from the variant wins; otherwise, or when there is no variant,
     * the raw string is parsed.
     */
    public static Syllable parseWithLookup(String str, Variant variant, Language lang) {
        if (variant != null) {
            SingleCharPhonetic sp = SingleCharPhonetic.fromSource(variant, lang);
            if (sp != null) {
                return sp;
            }
        }
        return parseRaw(str, lang);
    }

    public static Syllable parse(String str, Language lang) {
        return parseRaw(str, lang);
    }

    public static Syllable parseWithCode(String string, String code, Language lang) {
        if (code != null) {
            SingleCharPhonetic sp = SingleCharPhonetic.fromRaw(code, lang);
            if (sp != null) {
                return sp;
            }
        }
        return parseRaw(string, lang);
    }

    private static Syllable parseRaw(String string, Language lang) {
        // Blank text or '?' gives the language's UnknownSyllable.
        if (TextHelper.isBlank(string) || "?".equals(string)) {
            return UnknownSyllable.forLanguage(lang);
        }

        // For Mandarin, only the exact untrimmed string 'd' becomes an EquivalentPhonetic paired
        // with the dictionary syllable de5, and only when that syllable is a NumberedSyllable.
        // Everything else gets a null equivalent.
        if (lang == Language.CMN && "d".equals(string)) {
            Syllable dSyllable = MandarinLanguage.getInstance().findSyllable("de5");
            if (dSyllable instanceof NumberedSyllable) {
                return new EquivalentPhonetic(string.trim(), (NumberedSyllable)dSyllable, lang);
            }
        }
        return new EquivalentPhonetic(string.trim(), null, lang);
    }

    /**
     * @param chr the UNICODE pinyin character to evaluate.
     * If the character is uppercase, its lowercase equivalent is looked up.
     *
     * @return a pair, with the base character (e.g. 'a' or 'n') and the tone
     * of the given character.
     * If the given character is not recognized to be tone-carrying,
     * will return null.
     */
    public static Pair<Character, Integer> toneInfo(char chr) {
        // Whitespace is rejected first, since the padding spaces in the lookup string would
        // otherwise match.
        if (Character.isWhitespace(chr)) return null;

        // the unstripped list keeps four slots for each base letter
        int ix = "āáǎàēéěèīíǐìōóǒòūúǔùǖǘǚǜ ḿ   ńňǹ".indexOf(
                Character.isUpperCase(chr)? Character.toLowerCase(chr) : chr);
        if (ix < 0) return null;
        // The position within the letter's four slots gives the tone: 'ě' sits at 6, so 6 % 4 + 1
        // gives tone 3, and 6 < 8 gives base e.
        int tone = (ix % 4) + 1;

        char base;

        if (ix < 4) { // a
            base = 'a';
        } else if (ix < 8) { // e
            base = 'e';
        } else if (ix < 12) { // i
            base = 'i';
        } else if (ix < 16) { // o
            base = 'o';
        } else if (ix < 20) { // u
            base = 'u';
        } else if (ix < 24) { // v
            base = 'v';
        } else if (ix < 28) { // m
            base = 'm';
        } else if (ix < 32) { // n
            base = 'n';
        } else {
            throw new IllegalStateException("unexpected tone index: " + ix);
        }

        return Pair.create(base, tone);
    }

    /**
     * Plain rendered text is returned when both the typeface and the colors are absent, or when
     * the tone number is 0 or less. With colors, the raw rendering gets one color span for the
     * tone over its whole length, plus a typeface span if a typeface is given. With only a
     * typeface, the normal rendering gets the typeface span.
     */
    public static CharSequence styleText(
            Syllable syllable, PhoneticType type, Typeface typeface, ToneColors toneColors) {
        if (syllable == null) return null;
        if (typeface == null && toneColors == null) {
            return syllable.render(type);
        }
        int tone = syllable.getNumber();
        if (tone <= 0) return syllable.render(type);
        CharSequence toReturn;
        if (toneColors != null) {
            toReturn = new SpannableString(syllable.renderRaw(type));
            ((SpannableString)toReturn).setSpan(
                    new ForegroundColorSpan(toneColors.getColor(tone)), 0, toReturn.length(), 0);
            if (typeface != null) {
                ((SpannableString)toReturn).setSpan(
                        new CustomTypefaceSpan(typeface), 0, toReturn.length(), 0);
            }
        } else if (typeface != null) {
            toReturn = new SpannableString(syllable.render(type));
            ((SpannableString)toReturn).setSpan(
                    new CustomTypefaceSpan(typeface), 0, toReturn.length(), 0);
        } else {
            toReturn = syllable.render(type);
        }
        return toReturn;
    }

    /**
     * Same as parseWithLookup, but with no raw text to fall back on.
     */
    public static Syllable parseFromLookup(Variant variant, Language lang) {
        return parseWithLookup(null, variant, lang);
    }

    /**
     * Built once, lazily; volatile together with the double check in indexOfToneMark, so other
     * threads see the finished pattern.
     */
    private static volatile Pattern toneMarkPattern = null;

    /**
     * @param str the pinyin text string to search in.
     * @return the index of the first pinyin tone mark in the given string, or -1 if there is none.
     */
    public static int indexOfToneMark(String str) {
        if (TextHelper.isBlank(str)) return -1;

        if (toneMarkPattern == null) {
            synchronized (Pinyin.class) {
                if (toneMarkPattern == null) {
                    // Case-insensitive with Unicode case, so uppercase marked vowels are found
                    // too.
                    toneMarkPattern = Pattern.compile("[" + toneMarks + "]",
                            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                }
            }
        }

        Matcher matcher = toneMarkPattern.matcher(str);
        if (!matcher.find()) return -1;
        return matcher.start();
    }

    /**
     * True only for the characters in the listed set of combining marks.
     */
    public static boolean isToneMark(char character) {
        return "\u0300\u0340\u0301\u0304\u030C".indexOf(character) >= 0;
    }

    /**
     * Code points that need two chars are copied unchanged and characters accepted by isToneMark
     * are dropped. Everything else goes through toBaseVowel, and true is returned in every case.
     */
    private static boolean appendMapped(StringBuilder sb, int offset, int codePoint) {
        if (Character.charCount(codePoint) > 1) {
            sb.appendCodePoint(codePoint);
            return true;
        }
        char chr = (char)codePoint;
        if (isToneMark(chr)) return true;
        sb.append(toBaseVowel(chr));
        return true;
    }

    /**
     * The lookup is done in lowercase, so a marked uppercase vowel comes back as its lowercase
     * base letter. An unmarked character is returned unchanged, keeping its case.
     */
    public static char toBaseVowel(char chr) {
        char lower = Character.isUpperCase(chr) ? Character.toLowerCase(chr) : chr;
        Character baseVowel = markToVowel.get(lower);
        return baseVowel == null? chr : baseVowel;
    }

    /**
     * @param str input syllable or phonetic text
     * @return the text with tone-marked vowels replaced by their base vowels and
     * combining tone marks removed.
     *
     * e.g. Zhào -> Zhao
     */
    public static String stripToneMarks(String str) {
        StringBuilder sb = new StringBuilder();
        TextHelper.walkCodePoints(str, (i, codePoint) -> appendMapped(sb, i, codePoint));
        return sb.toString();
    }
}

/*
 * Static helpers over the phonetic types: comparing phonetics, counting syllables in raw text,
 * moving between simple, complex and delegating forms, rendering plain or styled text, and slicing
 * syllable sequences. Sequences expose their syllables only through allMatch, so several helpers
 * walk them with a predicate that keeps its own counter or output. Delegates are unwrapped through
 * getDelegate wherever a concrete form is needed.
 */
package app.phonetic;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;

import app.core.Dictionary;
import app.core.ToneColors;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;
import font.CustomTypefaceSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities for handling phonetics
 *
 */
public abstract class PhoneticUtils {

    /**
     * Shared by every empty result of getToneNumbers.
     */
    private static final int[] EMPTY_INDICES = new int[0];

    // a word, optionally ending in a tone digit, followed by whitespace or the end
    public static final Pattern SYLLABLE_PATTERN = Pattern.compile("(?:(\\S+)(\\d)|(\\S+))(?:\\s+|$)");

    /**
     * Returns true as soon as one entry is not an UnknownSyllable, and false for an empty list or
     * one made only of unknown syllables.
     */
    private static boolean containsNonSeparator(List<Syllable> syllables) {
        for (Syllable syllable : syllables) {
            if (syllable instanceof UnknownSyllable) continue;
            return true;
        }
        return false;
    }

    /**
     * Validity splits the cases. Two valid phonetics are compared by simple form through
     * isSameSyllables, and one valid with one invalid never match. Two invalid ones must agree on
     * length, character count and plain text; seq is converted by toComplex, which throws if it is
     * a SyllableSequence.
     */
    public static boolean isSamePhonetic(ComplexPhonetic phonetic, Phonetic seq) {
        if (phonetic == seq) return true;
        if (phonetic == null || seq == null) return false;

        if (phonetic.isEmpty() != seq.isEmpty()) return false;
        if (phonetic.isValid()) {
            if (!seq.isValid()) return false;

            return isSameSyllables(asSimple(phonetic), seq);
        }
        if (seq.isValid()) return false;

        ComplexPhonetic twoPhonetic = toComplex(seq);

        // make sure both have the same lengths
        if (phonetic.getLength() != twoPhonetic.getLength()) return false;
        if (phonetic.getCharCount() != twoPhonetic.getCharCount()) return false;

        // at this point, just compare the texts
        return AppUtils.equalsNullSafe(toPlainText(phonetic), toPlainText(twoPhonetic));
    }

    /**
     * Counts space-separated words. With no spaces, it counts one per digit plus one if the text
     * does not end in a digit, so 'ni3hao3' gives 2 and 'ni3hao' gives 1 + 1 = 2. Blank text gives
     * 0.
     */
    public static int countSyllables(String phonetic) {
        // Each slash is turned into a space and then subtracted once: 'ni3/hao3' becomes 'ni3
        // hao3', which counts 2, and minus 1 slash gives 1.
        if (phonetic.indexOf('/') >= 0) {
            String noSlashes = phonetic.replaceAll("/+", "");
            int slashes = phonetic.length() - noSlashes.length();
            return countSyllables(phonetic.replaceAll("/+", " ")) - slashes;
        }

        phonetic = phonetic.trim();

        if ("".equals(phonetic)) {
            return 0;
        }

        if (phonetic.contains(" ")) {
            String[] words = phonetic.split("\\s+");
            return words.length;
        }

        //no spaces, so this could be a "tone-number" string.
        String temp = phonetic.replaceAll("\\d+", "");
        // Counts digit characters, not runs of digits.
        int occurances = phonetic.length() - temp.length();

        if (!Character.isDigit(phonetic.charAt(phonetic.length() - 1))) {
            occurances++;
        }

        return occurances;
    }

    /**
     * The SyllableSequence check comes first, so an object that is also a ComplexPhonetic still
     * throws. Delegates are unwrapped until a complex type or a failing type is reached.
     */
    public static ComplexPhonetic toComplex(Phonetic phonetic) {
        if (phonetic == null) {
            return null;
        }
        if (phonetic instanceof SyllableSequence)
            throw new IllegalStateException(
                    "Tried to create a complex phonetic from a simple phonetic: " + phonetic);

        if (phonetic instanceof ComplexPhonetic) {
            return (ComplexPhonetic)phonetic;
        }

        if (phonetic instanceof DelegatingPhonetic) {
            return PhoneticUtils.toComplex(((DelegatingPhonetic)phonetic).getDelegate());
        } else {
            throw new IllegalArgumentException("phonetic is of unknown type: " + phonetic);
        }
    }

    public static Syllable getFirstSyllable(SyllableSequence syllables) {
        return getSyllable(syllables, 0);
    }

    /**
     * Null gives null, and an empty phonetic or the NONE type gives an empty string. Otherwise a
     * Renderable renders itself, or a PhoneticTextWriter walks the phonetic. A null type passes
     * through unchanged, which toPlainText relies on.
     */
    public static String toText(Phonetic phonetic, PhoneticType type) {

        if (phonetic == null) return null;
        if (phonetic.isEmpty() || type == PhoneticType.NONE) return "";

        if (phonetic instanceof Renderable) {
            return ((Renderable)phonetic).render(type);
        } else {
            PhoneticTextWriter visitor = new PhoneticTextWriter(type, phonetic.getLanguage());
            phonetic.accept(visitor);
            return visitor.toString();
        }
    }

    /**
     * @param phonetic the phonetic text, handled word by word.
     * @param type the phonetic type to render each word in
     * @param lang the dictionary to look up syllables from
     */
    public static String formatWords(String phonetic, PhoneticType type, Dictionary lang) {
        if (TextHelper.isBlank(phonetic)) return "";
        if (type == PhoneticType.NONE) return "";

        // Chunks the dictionary does not know are kept as they are. Chunks that render blank are
        // dropped, and the rest are joined by single spaces however much whitespace separated
        // them.
        String[] chunks = phonetic.trim().split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (String chunk : chunks) {
            Renderable sVar = lang.findSyllable(chunk);
            if (sVar != null) {
                chunk = sVar.render(type);
            }

            if (!TextHelper.isBlank(chunk)) {
                if (builder.length() > 0) builder.append(' ');
                builder.append(chunk);
            }
        }
        phonetic = builder.toString();
        return phonetic;
    }

    /**
     * Builds 'label (phonetic)'; the typeface span covers only the text inside the parentheses,
     * starting just after ' ('.
     */
    private static CharSequence appendLabel(CharSequence label, CharSequence phonetic, Typeface typeface) {
        SpannableStringBuilder builder = new SpannableStringBuilder(label).append(" (");
        int start = builder.length();
        builder.append(phonetic);
        if (typeface != null) {
            builder.setSpan(
                    new CustomTypefaceSpan(typeface), start, builder.length(), 0);
        }
        return builder.append(")");
    }

    /**
     * Requires a type with a dictionary, otherwise it throws IllegalArgumentException. The result
     * is the display name followed by the formatted words in parentheses. With tone colors, a
     * comma and a colored rendering of the parsed phonetic are appended inside the same
     * parentheses, so the typeface span covers both parts.
     */
    public static CharSequence buildDisplayText(String phonetic, PhoneticType type, ToneColors toneColors, Context context) {
        Dictionary dic = type.getLanguage();
        if (dic == null) throw new IllegalArgumentException(
                "phonetic type has null lang: " + type);

        Typeface typeface = type.getTypeface(context);

        CharSequence chars = PhoneticUtils.formatWords(
                phonetic, type, dic);
        if (toneColors != null) {
            SpannedPhoneticWriter writer = new SpannedPhoneticWriter(
                    type, typeface, toneColors, dic.getLanguage());
            writer.visitPhonetic(dic.parsePhonetic(phonetic));
            chars = new SpannableStringBuilder(chars).append(", ").append(writer.getText());
        }

        return appendLabel(
                type.getDisplayName(context), chars, typeface);
    }

    /**
     * @param phonetic passed in as a string, not a phonetic object, including any tone numbers.
     */
    public static String extractLetters(String phonetic) {
        // Only the first match counts: 'ni3hao3' gives 'ni', and text with no letters followed by
        // a digit gives null.
        Matcher m = TONE_NUMBER_PATTERN.matcher(phonetic);
        return m.find() ? m.group(1) : null;
    }

    public static String toPlainText(Phonetic phonetic) {
        return toText(phonetic, null);
    }

    /**
     * Simple sequences are returned as they are and complex ones give their simple form. Delegates
     * are unwrapped recursively, and any other type throws IllegalArgumentException.
     */
    public static SyllableSequence asSimple(Phonetic phonetic) {
        if (phonetic == null) return null;
        if (phonetic instanceof SyllableSequence) {
            return ((SyllableSequence)phonetic);
        }
        if (phonetic instanceof ComplexPhonetic) {
            return ((ComplexPhonetic)phonetic).toSimplePhonetic();
        }
        if (phonetic instanceof DelegatingPhonetic) {
            return PhoneticUtils.asSimple(((DelegatingPhonetic)phonetic).getDelegate());
        } else {
            throw new IllegalArgumentException("phonetic is of unknown type: " + phonetic);
        }
    }

    /**
     * Returns EmptyPhonetic for an empty list and the lone syllable for a one-entry list. It
     * returns null when every entry is an UnknownSyllable. Otherwise it returns a SyllableList
     * over a copy, so later changes to the argument do not reach the result.
     */
    public static SyllableSequence fromList(List<Syllable> list, Language language) {
        if (list.isEmpty())  return EmptyPhonetic.forLanguage(language);
        if (list.size() == 1) {
            Syllable syllable = list.get(0);
            if (syllable instanceof UnknownSyllable) return null;
            return syllable;
        }
        if (!containsNonSeparator(list)) return null;
        return new SyllableList(new ArrayList<>(list), language);
    }

    public static List<Syllable> toList(SyllableSequence syllables) {
        if (syllables == null) return null;
        if (syllables.isEmpty()) return Collections.emptyList();
        final List<Syllable> list = new ArrayList<>();
        syllables.allMatch(new SyllablePredicate() {
            @Override
            public boolean matches(Syllable syllable) {
                return list.add(syllable);
            }
        });
        return list;
    }

    /**
     * @param index index of syllable to get. 0 is the first syllable, 1 is the second, etc.
     * @return the syllable at the given index, or null if there are no syllables.
     * @throws IndexOutOfBoundsException when index &lt; 0 or index >= length().
     */
    public static Syllable getSyllable(SyllableSequence syllables, final int index) {
        if (syllables == null) return null;
        if (syllables.isEmpty()) return null;
        if (index < 0 || index >= syllables.length()) throw new IndexOutOfBoundsException(
                "invalid index: " + index);
        if (index == 0 && syllables instanceof Syllable) return (Syllable)syllables;
        final AtomicReference<Syllable> result = new AtomicReference<>();
        SyllablePredicate predicate = new SyllablePredicate() {
            int counter = 0;

            @Override
            public boolean matches(Syllable syllable) {
                // The counter advances once per visited syllable. For index 2, the first two
                // visits return true and the third stores the syllable and returns false, so
                // allMatch can stop there.
                if (counter++ == index) {
                    result.set(syllable);
                    return false;
                }
                return true;
            }
        };
        syllables.allMatch(predicate);
        return result.get();
    }

    public static int[] getToneNumbers(SyllableSequence syllables) {
        if (syllables == null) return null;
        if (syllables.isEmpty()) return EMPTY_INDICES;
        // One slot per syllable, filled in visiting order with each syllable's tone number.
        final int[] numbers = new int[syllables.length()];
        SyllablePredicate predicate = new SyllablePredicate() {
            int index = 0;

            @Override
            public boolean matches(Syllable syllable) {
                numbers[index++] = syllable.getNumber();
                return true;
            }
        };
        syllables.allMatch(predicate);
        return numbers;
    }

    public static boolean allValid(SyllableSequence syllables) {
        return syllables.allMatch(PhoneticUtils::isValid);
    }

    private static boolean isValid(Syllable syllable) {
        return syllable.isNumbered();
    }

    public static String toDisplayString(Phonetic phonetic) {
        if (phonetic == null) return null;
        if (phonetic.isEmpty()) {
            return EmptyPhonetic.forLanguage(phonetic.getLanguage()).toString();
        }
        return toPlainText(phonetic);
    }

    /**
     * Replaces each tone-marked vowel with its base letter using Pinyin.vowelToneMarks, so 'hǎo'
     * becomes 'hao' and 'nǚ' becomes 'nv'. Only the lowercase marked forms listed in that table
     * are replaced.
     */
    public static String normalizeVowels(String str) {
        for (Map.Entry<Character,String> entry : Pinyin.vowelToneMarks.entrySet()) {
            String marks = entry.getValue();
            // The m and n entries pad unused slots with spaces. Left in, a space inside the
            // character class would turn every space in the text into that letter.
            if (marks.indexOf(' ') >= 0) {
                marks = marks.replaceAll("\\s+", "");
            }
            str = str.replaceAll("[" + marks + "]", entry.getKey().toString());
        }
        // Special case for "u" with an umlaut
        str = str.replace('ü', 'v');
        return str;
    }

    private static final Pattern TONE_NUMBER_PATTERN = Pattern.compile("([a-zA-Z]+)\\d");

    public static boolean isSameSyllables(SyllableSequence phonetic, Phonetic seq) {
        if (phonetic == seq) return true;
        if (phonetic == null || seq == null) return false;
        if (phonetic.isEmpty() != seq.isEmpty()) return false;

        // Delegates are unwrapped before the validity check, so a lazy phonetic is judged by what
        // it parses to.
        if (seq instanceof DelegatingPhonetic) {
            return PhoneticUtils.isSameSyllables(
                    phonetic, ((DelegatingPhonetic)seq).getDelegate());
        }
        if (!seq.isValid()) return false;

        SyllableSequence sPhonetic = asSimple(seq);

        if (phonetic.length() != sPhonetic.length()) return false;

        return AppUtils.equalsNullSafe(toPlainText(phonetic), toPlainText(sPhonetic));
    }

    /**
     * Lowercases the text and reduces it to letters, tone digits up to maxTone, the * and #
     * modifiers, and 0 as a separator. With maxTone 5, 'Ma3  ma5' becomes 'ma30ma5' and then
     * 'ma3ma5'; with maxTone 4, 'ma5' becomes 'ma0'. maxTone is spliced into a character range, so
     * only values 0 to 9 form a digit range. Null throws NullPointerException.
     */
    public static String normalizePinyin(String str, int maxTone) {
        if (str == null) {
            throw new NullPointerException("str is null");
        }

        if (TextHelper.isBlank(str)) return "";

        String syllLetter = "a-z";
        String noinitnpinyin = "^[^" +
                syllLetter
                + "\\*\\#" + "]";
        String nopinyinmod = "[" +
                "\\*\\#"
                + "]";
        str = str.toLowerCase(Locale.US).replace('ü', 'v');
        // Remove a leading character that is neither a letter nor a modifier
        str = str.replaceAll(noinitnpinyin, "");
        // Replace each run of other characters, besides valid tone numbers, with a 0
        str = str.replaceAll("[^" + syllLetter + "0-" + maxTone + "\\*\\#" + "]+", "0");
        // Keep only the first digit of each run of digits
        str = str.replaceAll("(\\d)\\d+", "$1");
        // Delete modifiers followed by a number
        str = str.replaceAll(nopinyinmod + "+(?=\\d)", "");
        // Insert a 0 before modifiers that follow a letter
        str = str.replaceAll("(?<=[" + syllLetter + "])" + nopinyinmod + "+(?=(?:[" + syllLetter + "]|$))", "0$0");
        // By here a modifier right before a digit is gone, as 'ma*3' became 'ma3', and one ending
        // a syllable has a 0 in front, as 'ma*' became 'ma0*'.
        return str;
    }

    public static SyllableSequence subPhoneticFrom(SyllableSequence syllables, int index) {
        return subPhonetic(syllables, index, syllables.length());
    }

    /**
     * start is inclusive and end exclusive, within 0 to length. Equal bounds give EmptyPhonetic,
     * and the full range gives the same object. A one-syllable range returns that syllable even if
     * it is an UnknownSyllable. Longer ranges go through fromList, which returns null when every
     * syllable in the range is unknown; for 4 syllables, start 1 and end 3 give a SyllableList of
     * the second and third.
     */
    public static SyllableSequence subPhonetic(SyllableSequence syllables, int start, int end) {
        if (syllables == null) return null;
        if (start < 0) throw new IndexOutOfBoundsException("start too small: " + start);
        if (end > syllables.length()) throw new IndexOutOfBoundsException(
                "end too large: " + end);
        if (start > end) throw new IndexOutOfBoundsException(
                "start bigger than end: " + start + ", " + end);
        Language lang = syllables.getLanguage();
        if (start == end) return EmptyPhonetic.forLanguage(lang);
        if (start == 0 && end == syllables.length()) return syllables;

        List<Syllable> all = toList(syllables);
        if (end == start + 1) return all.get(start);
        List<Syllable> subset = new ArrayList<>();
        while (start < end) {
            subset.add(all.get(start++));
        }
        return fromList(subset, lang);
    }
}

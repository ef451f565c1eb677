/*
 * A trimmed meaning text with an optional source tag, plus static helpers that parse, truncate and
 * rank meanings. parse splits a trailing <TAG> off raw text. compareSources ranks sources by
 * SourceType declaration order with unrecognised sources last, and isPreferredOver and isLaterThan
 * build on that ranking. Equality and hashing use both text and source.
 */
package app.dict.entry;

import android.util.Pair;

import androidx.annotation.Nullable;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.TextHelper;

import app.lookup.LookupItem;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Meaning {
    /**
     * Matches a trailing source tag such as <CD>
     */
    private static final Pattern SOURCE_TAG_PATTERN = Pattern.compile("\\s*<([A-Z]+)>$", Pattern
            .CASE_INSENSITIVE);

    /**
     * Source tag of the meaning; null when blank.
     */
    private final String source;

    /**
     * Not null or blank
     */
    protected final String text;

    public Meaning(String meaning, String source) {
        // Blank input becomes a placeholder so text is never empty; otherwise surrounding
        // whitespace is dropped.
        if (TextHelper.isBlank(meaning)) {
            text = "<blank meaning>";
        } else {
            text = meaning.trim();
        }
        this.source = TextHelper.nullIfBlank(source);
    }

    private static int compareSources(String source1, String source2) {
        // Equal strings, including two nulls, compare as 0 before any type lookup.
        if (AppUtils.equalsNullSafe(source1, source2)) {
            return 0;
        }
        Meaning.SourceType type1 = Meaning.SourceType.fromString(source1);
        Meaning.SourceType type2 = Meaning.SourceType.fromString(source2);
        if (type1 == null) {
            // unknown sources sort last
            return 1;
        }
        if (type2 == null) {
            // unknown sources sort last
            return -1;
        }
        // Ranking follows enum order USR, IMP, DICT, so a user source sorts before any dictionary
        // source.
        return type1.compareTo(type2);
    }

    public static String formatMeaning(@Nullable Meaning m, final LookupItem key) {
        return m == null ? null : m.toDisplayString(key).toString();
    }

    public static boolean isPreferredOver(Meaning m1, Meaning m2) {
        // The same reference, including both null, is never preferred over itself.
        if (m1 == m2) {
            return false;
        }
        int sourceDiff = compareSources(m1 == null ? null : m1.getSource(), m2 == null ? null :
                m2.getSource());
        // A meaning whose source ranks later is preferred: "CC" (DICT) against "usr" (USR) gives a
        // positive difference and returns true.
        if (sourceDiff < 0) {
            return false;
        } else if (sourceDiff > 0) {
            return true;
        }
        // With equal sources, classes are read only when both meanings are non-null.
        if (m1 != null && m2 != null && m1.getClass() != m2.getClass()) {
            // With equal sources the more general class wins: if m1's class is a superclass of
            // m2's, m1 is preferred, and unrelated classes give false.
            if (m1.getClass().isAssignableFrom(m2.getClass())) {
                return true;
            }
            if (m2.getClass().isAssignableFrom(m1.getClass())) {
                return false;
            }
        }
        return false;
    }

    public static boolean isLaterThan(Meaning aMeaning, Meaning anotherMeaning) {
        // Otherwise a missing meaning counts as a null source, which ranks as unknown.
        if (aMeaning == null && anotherMeaning == null) {
            return false;
        }
        String anotherSource = anotherMeaning == null ? null : anotherMeaning.getSource();
        String aSource = aMeaning == null ? null : aMeaning.getSource();
        return compareSources(aSource, anotherSource) > 0;
    }

    @Nullable
    public static Meaning parse(@Nullable String meaning, String source) {
        if (TextHelper.isBlank(meaning)) {
            return null;
        }

        meaning = meaning.trim();
        // The pattern takes trailing letters in angle brackets after optional whitespace, in
        // either case; for "to study <cc>" the text is "to study" and the source is "cc".
        final Matcher matcher = SOURCE_TAG_PATTERN.matcher(meaning);
        if (matcher.find()) {
            // a trailing tag replaces the given source
            String text = meaning.substring(0, matcher.start());
            // A tag with nothing before it, such as "<CD>", yields no meaning.
            if (TextHelper.isBlank(text)) {
                return null;
            }
            return new Meaning(text, matcher.group(1));
        } else {
            return new Meaning(meaning, source);
        }
    }

    public static Meaning truncate(Meaning meaning, int maxLengthInCodePoints) {
        CharSequence meaningString = meaning.getText();
        // Length is counted in code points, and text within the limit returns the same instance.
        if (TextHelper.codePointCount(meaningString) <= maxLengthInCodePoints) {
            return meaning;
        }
        return new Meaning(TextHelper.truncateWithEllipsis(meaningString.toString(),
                maxLengthInCodePoints), meaning.getSource());
    }

    /**
     * Get the text of the meaning for display. This implementation returns the plain text.
     */
    public CharSequence getDisplayText(final LookupItem wordKey, final boolean abbreviate) {
        // Both arguments are ignored in this implementation.
        return text;
    }

    public String toDisplayString(final LookupItem wordKey) {
        // Appends the source in angle brackets, as in "to study <CC>", which parse can split off
        // again.
        return getDisplayText(wordKey, false) + (source == null ? "" : " <" + source + ">");
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Meaning)) {
            return false;
        }
        Meaning meaning = (Meaning) o;
        if (!AppUtils.equalsNullSafe(this.getSource(), meaning.getSource())) {
            return false;
        }
        if (!AppUtils.equalsNullSafe(this.getText(), meaning.getText())) {
            return false;
        }
        return true;
    }

    public Pair<CharSequence, Boolean> getTextPair(LookupItem word) {
        return Pair.create((CharSequence) text, false);
    }

    public String getText() {
        return text;
    }

    public String getSource() {
        return source;
    }

    @Override
    public int hashCode() {
        // Combines the text and, only when present, the source with multiplier 37, matching the
        // fields that equals compares.
        int toReturn = 17 * 37 + text.hashCode();
        if (source != null) {
            toReturn = toReturn * 37 + source.hashCode();
        }
        return toReturn;
    }

    @Override
    public String toString() {
        return toDisplayString(null).toString();
    }

    private enum SourceType {
        USR, IMP, DICT

                {
                    // DICT replaces the name check, so it matches only the listed source codes in
                    // any case, not the string "DICT" itself.
                    @Override
                    public boolean matches(final String string) {
                        return KNOWN_SOURCES.contains(string.toUpperCase(Locale.US));
                    }
                };

        private static final List<String> KNOWN_SOURCES = Arrays.asList("ABC", "CD", "CC", "CDX",
                "TM", "TCB");

        @Nullable
        public static Meaning.SourceType fromString(@Nullable final String string) {
            if (string == null) {
                return null;
            }
            // Returns the first type in declaration order whose matches accepts the string, or
            // null for unknown sources.
            for (Meaning.SourceType type : values()) {
                if (type.matches(string)) {
                    return type;
                }
            }
            return null;
        }

        public boolean matches(String string) {
            return name().equalsIgnoreCase(string);
        }
    }
}

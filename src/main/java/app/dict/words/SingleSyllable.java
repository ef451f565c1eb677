package app.dict.words;

import app.core.Dictionary;
import app.phonetic.Syllable;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;

/**
 * A one-character word made of a single variant, an optional syllable and a language context. Its
 * queries go to the variant, its length is always 1 and it visits only index 0, and accept gives a
 * builder exactly one addElement call. Equality also accepts other WordItem objects that reduce to
 * one annotated syllable, while hashCode uses only the variant.
 */
public class SingleSyllable implements ZhMatcherBase, Word {
    /**
     * Tag for the warning that matches logs.
     */
    static String logTag = "z";
    final private Variant variant;
    final private Syllable tone;
    final private Language context;

    public SingleSyllable(Variant variant, Syllable tone, Language context) {
        this.variant = variant;
        this.tone = tone;
        this.context = context;
    }

    @Override
    public boolean isSimplifiedOnly() {
        return variant.isSimplifiedOnly();
    }

    @Override
    public boolean visit(VariantVisitor visitor) {
        // The single variant is always at index 0, and the visitor's answer is returned unchanged.
        return visitor.onVariant(0, variant);
    }

    @Override
    public boolean isTraditionalOnly() {
        return variant.isTraditionalOnly();
    }

    @Override
    public WordMatch findMatches(String key, boolean longestOnly) {
        // Only the variant can match, so longestOnly changes nothing; a hit gets this word
        // attached before it is returned.
        final WordMatch match = variant.findEntry(key);
        if (match == null) return null;
        else {
            match.word = this;
            return match;
        }
    }

    @Override
    public SingleSyllable filter(Word other, boolean filterTones) {
        // Matches this word against the first annotated syllable of other, or gives null when
        // other yields none.
        final SingleSyllable match = WordOps.firstAnnotated(other);
        if (match == null) return null;
        else return matches(match) ? this : null;
    }

    public Variant getVariant() {
        return variant;
    }

    public Syllable getTone() {
        return tone;
    }

    @Override
    public Syllable getPhonetic() {
        return tone;
    }

    @Override
    public Language getContext() {
        return context;
    }

    @Override
    public Dictionary getDictionary() {
        // Casts the context's file info, so a non-Dictionary value throws ClassCastException.
        return (Dictionary) context.getFileInfo();
    }

    @Override
    public String getSimplified() {
        return getVariant().getSimplified();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WordItem)) return false;
        final SingleSyllable entry;
        if (o instanceof SingleSyllable) entry = ((SingleSyllable) o);
        else {
            final WordItem w = ((WordItem) o);
            // Other words count only if they are non-empty, simple, one character long, and yield
            // an annotated first syllable.
            if (WordOps.isEmptyWord(w)) return false;

            if (!WordOps.isSimpleWord(w)) return false;
            if (WordOps.lengthOf(w) != 1) return false;
            final Word first = WordOps.firstSimpleWord(w);
            if (first == null) return false;
            else {
                entry = WordOps.firstAnnotated(first);
                if (entry == null) return false;
            }
        }
        if (!AppUtils.equalsNullSafe(variant, entry.getVariant())) return false;
        final Syllable tone = entry.tone;
        // Tones are equal only when both are null or both are equal; a missing tone is not a
        // wildcard here, unlike in matches.
        if (this.tone == null) {
            if (tone != null) return false;
        } else {
            if (tone == null) return false;
            if (!this.tone.equals(tone)) return false;
        }
        if (!AppUtils.equalsNullSafe(context, entry.context)) return false;
        return true;
    }

    @Override
    public String getTraditional() {
        return getVariant().getTraditional();
    }

    @Override
    public int hashCode() {
        // Uses only the variant, which stays consistent with equals, since equal words share an
        // equal variant.
        return variant.hashCode();
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void accept(WordAssembler builder) {
        builder.addElement(variant, tone);
    }

    @Override
    public boolean matches(Word pattern) {
        // Only one-character patterns can match.
        if (pattern.length() != 1) return false;
        final SingleSyllable p = WordOps.firstAnnotated(pattern);
        if (p == null) {
            FileLog.warning(logTag, "length 1 but no first syllable: " + pattern);
            return false;
        }

        if (!variant.covers(p.getVariant())) return false;
        // A tone is compared only when both sides have one, so for example tone 3 against a
        // toneless pattern still matches.
        if (tone != null && p.tone != null) {
            if (!tone.equals(p.tone)) return false;
        }
        return true;
    }

    @Override
    public int length() {
        return 1;
    }

    @Override
    public boolean matchesForm(String text) {
        return variant.matchesForm(text);
    }

    @Override
    public boolean forEachIndexed(AnnotatedSyllableVisitor visitor) {
        return visitor.visit(0, this);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(variant.toString());
        // Shows the variant text, followed by the tone when present.
        if (tone != null) sb.append(tone);
        return sb.toString();
    }

    @Override
    public ZhMatcher mergeWith(Word existing) {
        final int total = existing.length();
        // Only a one-character word can merge; longer ones give null.
        if (total != 1) return null;
        final SingleSyllable match = WordOps.firstAnnotated(existing);
        if (match == null) throw new IllegalStateException("first syllable null, but length 1: " + existing);
        final WordOps.Alignment alignment = WordOps.compareAnnotated(this, match);
        // The covering side wins; if neither covers the other, WordMerger builds a combined
        // result.
        if (alignment == WordOps.Alignment.EQUAL) return this;
        if (alignment == WordOps.Alignment.BASE_IS_COVERING) return this;
        if (alignment == WordOps.Alignment.GUEST_IS_COVERING) return match;
        return WordMerger.mergeMultiSyllable(this, match);
    }

    @Override
    public int getKind() {
        return variant.getKind();
    }

    @Override
    public boolean hasPhonetic() {
        return tone != null;

    }
}

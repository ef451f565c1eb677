package app.dict.words;

import app.core.Dictionary;
import app.phonetic.PhoneticUtils;
import app.phonetic.SyllableSequence;

/**
 * A simple word: one run of annotated syllables, with at most one traditional form, one
 * simplified form and one phonetic. {@link SingleSyllable}, {@link MultiSyllableWord} and
 * {@link EmptyZhWord} implement it; compound words ({@link ZhWord}) are made of these.
 */
public interface Word extends ZhMatcher, Segment {

    /**
     * @return phonetic of the whole word, one syllable per annotated syllable, or {@code null}
     * if the word has none
     */
    SyllableSequence getPhonetic();

    /**
     * @return the dictionary of this word's language context
     */
    Dictionary getDictionary();

    /**
     * @return whether this word has no syllables
     */
    boolean isEmpty();

    /**
     * Sequentially visits each annotated syllable of this word
     *
     * @return {@code false} if the given visitor ever returned false, {@code true} otherwise
     */
    boolean forEachIndexed(AnnotatedSyllableVisitor visitor);

    /**
     * @return a matcher holding both this word and the guest, or {@code null} if they cannot be
     * combined
     */
    ZhMatcher mergeWith(Word guest);

    @Override
    Word filter(Word guest, boolean longestOnly);

    /**
     * @return whether the word has hanzi and none of them is the '？' standing in for an unknown
     * character
     */
    default boolean isHanziResolved() {
        final String traditional = getTraditional();
        final String simplified = getSimplified();
        if (traditional == null && simplified == null) return false;
        return (traditional == null || traditional.indexOf('\uff1f') < 0)
                && (simplified == null || simplified.indexOf('\uff1f') < 0);
    }

    /**
     * @return whether both the traditional and the simplified form are known
     */
    default boolean isVariantResolved() {
        return !WordOps.isPartial(this);
    }

    /**
     * @return whether every syllable has a known reading with a tone
     */
    default boolean isPhoneticResolved() {
        return hasPhonetic() && PhoneticUtils.allValid(getPhonetic());
    }
}

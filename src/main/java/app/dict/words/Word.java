package app.dict.words;

import app.core.Dictionary;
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
}

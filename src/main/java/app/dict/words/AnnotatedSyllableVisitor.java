package app.dict.words;

/**
 * An interface for visiting the annotated syllables of a simple word, in order
 */
public interface AnnotatedSyllableVisitor {
    /**
     * @param index position of the syllable in the word, starting at 0
     * @return true if should continue, false if should stop
     */
    boolean visit(int index, SingleSyllable syllable);
}

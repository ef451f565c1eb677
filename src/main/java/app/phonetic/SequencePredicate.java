package app.phonetic;

/** Tests whether a {@link SyllableSequence} matches an expression. */
public interface SequencePredicate {
    /**
     * Receives a whole sequence rather than one syllable at a time.
     */
    public boolean matchesSequence(SyllableSequence seq);
}

package app.phonetic;

/** Sequence of phonetics. */
public interface SyllableSequence extends SizedSequence, Matchable {

    /**
     * Gives this object as a sequence; the shown implementations return themselves.
     */
    SyllableSequence asSequence();

}

package app.phonetic;

/** Sequence of known size, such as {@link SyllableSequence}. */
public interface SizedSequence extends Phonetic {

    /**
     * Number of syllables: a single syllable reports one, an unknown run its run length.
     */
    public int length();

}

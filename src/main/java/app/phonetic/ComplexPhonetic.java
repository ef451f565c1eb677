package app.phonetic;

/**
 * A phonetic that may be made up of several syllable sequences.
 */
public interface ComplexPhonetic extends Phonetic {

    /**
     * @return number of syllables in this phonetic. For an empty phonetic, this
     * will be 0.
     */
    int getLength();

    SyllableSequence toSimplePhonetic();

    /**
     * In AbstractComplexPhonetic this is the syllable count, not a character count.
     */
    int getCharCount();
}

package app.phonetic;

/** A {@link Phonetic} with a tone number. */
public interface Tonal extends Phonetic {
    
    /**
     * True when the tone is carried as a number: numbered syllables report true, the other shown
     * syllables false.
     */
    public boolean isNumbered();

    /** Returns the tone number. */
    public abstract int getNumber();

}

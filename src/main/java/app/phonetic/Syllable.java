package app.phonetic;

/** A single syllable of phonetics. */
public interface Syllable extends Tonal, SyllableSequence, Renderable {

    /** Returns the raw phonetic text. */
    String getRaw();

    /** Renders the phonetic as in the "raw" internal format. */
    String renderRaw(PhoneticType type);

}

package app.dict.words;

/**
 * A word that reports kind flags.
 */
public interface KindedWord {

    /**
     * @return the kind flags of this word
     */
    int getKind();
}

package app.dict.words;

/**
 * A source of simplified-only-ness and traditional-only-ness attributes
 */
public interface HanziVariants {
    /**
     * Whether this entry is written only in traditional characters.
     */
    boolean isTraditionalOnly();

    boolean isSimplifiedOnly();

    String getSimplified();

    String getTraditional();
}

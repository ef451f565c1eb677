package app.dict.words;

/**
 * Holds the simplified and traditional character forms of the same language unit.
 */
public interface Variant extends Segment {

    /**
     * @return The simplified string variant.
     */
    @Override
    String getSimplified();

    /**
     * @return The traditional string variant.
     */
    @Override
    String getTraditional();

    /**
     * SingleSyllable.matches requires this to cover the pattern's variant before it compares
     * tones.
     */
    boolean covers(Segment plainSegment);

    /**
     * SingleSyllable treats a null result as no match and otherwise sets the match's word.
     */
    WordMatch findEntry(String text);

    void appendForms(StringBuilder simp, StringBuilder trad);

    boolean isAmbiguous();

    int getIndex();

    boolean hasAnnotation();
}

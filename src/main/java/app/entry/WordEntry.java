package app.entry;

/**
 * A headword of a non-Chinese language, with an optional suffix such as the particle of a phrasal
 * verb.
 */
public interface WordEntry {

    String getHeadword();

    /**
     * @return the suffix, or null if there is none
     */
    String getSuffix();
}

package app.phonetic;

/** Tests whether a {@link Syllable} matches an expression. */
public interface SyllablePredicate {
    /**
     * Implementations may keep state across calls, as the prefix check in SyllableList does.
     */
    public boolean matches(Syllable syllable);
}

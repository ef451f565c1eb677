package app.phonetic;

/** Something against which a predicate can execute. */
public interface Matchable {

    /**
     * True only if the predicate accepts every syllable; the shown implementations stop at the
     * first rejection.
     */
    public abstract boolean allMatch(SyllablePredicate matchesAll);

}

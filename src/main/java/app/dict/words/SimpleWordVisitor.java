package app.dict.words;

/**
 * An interface for visiting simple words in a compound sequence
 */
public interface SimpleWordVisitor {
    /**
     * @return true if should continue, false if should stop
     */
    public boolean visit(WordItem simpleWord);
}

package app.dict.words;

/**
 * An interface for visiting the simple words of a compound word
 */
public interface ElementVisitor {
    /**
     * @return true if should continue, false if should stop
     */
    boolean visit(Word word);
}

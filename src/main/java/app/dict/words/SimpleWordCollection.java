package app.dict.words;

/**
 * A matcher made of simple words that can be visited one at a time.
 */
public interface SimpleWordCollection extends ZhMatcher {
    /**
     * Iterates over the simple words contained in this collection
     */
    public boolean forEachSimple(SimpleWordVisitor avp);
}

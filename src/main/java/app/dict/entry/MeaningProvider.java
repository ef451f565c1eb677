package app.dict.entry;

/**
 * Interface for an object that provides a {@link Meaning}
 */
public interface MeaningProvider {
    /**
     * May return null, which the merge strategies handle by falling back to the other provider.
     */
    public Meaning getMeaning();
}

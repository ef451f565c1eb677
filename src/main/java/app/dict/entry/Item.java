package app.dict.entry;

/**
 * An entry that a lookup gives. It may stand for a word not yet searched for, and it may be one
 * part of a larger entry, such as a word in a decomposed phrase.
 */
public interface Item extends Entry {

    /**
     * @return whether the dictionaries have been searched for this item
     */
    boolean isResolved();

    /**
     * Searches the dictionaries for this item if that has not yet been done.
     *
     * @return the entry found, which may be this item
     */
    Entry getResolvedEntry();

    /**
     * @return the item this one is a part of, or null
     */
    Item getParent();

    /**
     * @return the outermost item this one is a part of, or this item
     */
    Item getRoot();

    /**
     * @return whether the user may add a translation of their own to this item
     */
    boolean supportsUserTranslation();
}

package app.lookup;

/**
 * Picks the form of an item that a search asked for, such as the simple word of a compound that
 * matches the query's headword.
 */
public interface WordType {

  /**
   * @return the form of the item to show, or the item itself
   */
  LookupItem map(LookupItem item);
}

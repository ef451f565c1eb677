package app.lookup;

import java.util.Set;

/**
 * Picks the form of an item that a search asked for, such as the simple word of a compound that
 * matches the query's headword.
 */
public interface WordType {

  /**
   * @return the form of the item to show, or the item itself
   */
  LookupItem map(LookupItem item);

  /**
   * @return whether the item's form is one the search has not yet seen; the form is then added to
   * the seen set
   */
  default boolean isWordMatch(LookupItem item, Set seen) {
    final LookupItem form = map(item);
    return form != null && seen.add(form);
  }
}

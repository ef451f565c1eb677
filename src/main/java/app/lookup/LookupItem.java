package app.lookup;

import com.lannora.dictroid.util.Language;

/**
 * A headword that entries are looked up, starred and tagged by. Chinese words and English
 * headwords both are one; the language tells how its keys are built.
 */
public interface LookupItem {

  /**
   * @return the language whose keys, links and tags this item uses
   */
  Language getLanguage();
}

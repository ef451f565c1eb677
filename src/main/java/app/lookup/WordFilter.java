package app.lookup;

import app.dict.words.Word;

/**
 * Decides which simple words of a compound word are kept.
 */
public interface WordFilter {

  /**
   * @return true to keep the word, false to drop it
   */
  boolean accept(Word word);
}

package app.dict.hanzi;

import app.dict.words.Word;
import app.dict.words.ZhMatcher;

/**
 * The entries matching the start of a word.
 */
public interface PartialEntry {

    /**
     * @return the part of the word that was matched
     */
    Word getMatchedWord();

    /**
     * @return the words of the matching entries, merged
     */
    ZhMatcher getLexeme();
}

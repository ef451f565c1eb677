package app.dict.hanzi;

import app.dict.entry.DictionaryEntry;
import app.dict.words.ZhMatcher;

/**
 * A dictionary entry for a component of the words shown, such as a character of a phrase.
 */
public interface ComponentEntry extends HanziEntry, DictionaryEntry {

    @Override
    ZhMatcher getWord();
}

/*
 * A ListItem built from a search, an id, a word and a meaning; it always reports itself as not
 * rich.
 */
package app.dictionary;

import app.dict.entry.Meaning;
import app.dict.words.Word;

import app.dict.entry.ListItem;

public class PlainResult extends ListItem {
    public PlainResult(CedictSearch search, long id, Word wordEntry, Meaning meaning) {
        super(search, id, wordEntry, meaning);
    }

    @Override
    public boolean isRich() {
        return false;
    }
}

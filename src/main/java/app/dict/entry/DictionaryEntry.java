/*
 * An entry tied to a dictionary session by id, with neighbour navigation.
 */
package app.dict.entry;

import app.dict.DictSession;

public interface DictionaryEntry extends Entry {

    DictionaryEntry next();

    DictionaryEntry previous();

    long getId();

    DictSession getDictionary();
}

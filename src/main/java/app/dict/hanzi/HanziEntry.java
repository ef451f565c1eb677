package app.dict.hanzi;

import app.dict.entry.Item;

import search.LookupSource;

/**
 * An entry of the Chinese dictionaries: a looked-up word, a phrase broken into words, or a
 * component of a character.
 */
public interface HanziEntry extends Item {

    /**
     * @return where the word was looked up from, such as an example sentence, or null
     */
    LookupSource getLookupSource();
}

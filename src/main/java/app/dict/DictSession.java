package app.dict;

import app.dict.entry.DictionaryEntry;
import app.dict.entry.MeaningReader;
import app.search.AnkiCollection;
import app.search.SearchQuery;
import app.search.WildcardMode;
import app.stream.EntryAppendable;

import app.lookup.LookupItem;

import search.DictQuery;

import java.util.List;

/**
 * A session is an instance of a dictionary/db that is open for reading (or writing). Note, it may take up resources
 * so should be closed when not needed.
 */
public interface DictSession extends Comparable {

    /**
     * Search for potentially multiple matching entries.
     */
    List<DictionaryEntry> search(DictQuery.SearchType type, LookupItem item);

    /**
     * Search for a potentially multi-char string and match boundaries.
     */
    boolean appendMatches(SearchQuery query, WildcardMode wildcardMode, EntryAppendable entries);

    /**
     * Get a single entry given its id.
     */
    DictionaryEntry getEntry(long id);

    /**
     * Get a single entry.
     */
    DictionaryEntry getEntryWithFlag(long id, boolean withFlag);

    /**
     * Get the info about this session's underlying dictionary.
     */
    DictInfo getInfo();

    /**
     * Get the user dictionary settings about this session's underlying dictionary.
     */
    DictSettings getSettings();

    /**
     * Get the language context this session belongs to.
     */
    AnkiCollection getLangContext();

    /**
     * Releases this session's hold on its dictionary; call it when the session is no longer
     * needed.
     */
    void close();

    /**
     * Per-dictionary user settings, which also serve as a MeaningReader.
     */
    public interface DictSettings extends MeaningReader {
        /**
         * Sets whether this dict is enabled and returns whether the operation succeeded.
         */
        boolean setEnabled(boolean enabled);

        /**
         * Get whether this dict is enabled.
         */
        boolean isEnabled();

        String format(String pinyin);

        String buildUrl(String urlPattern, String word, String pinyin, boolean isTraditional);
    }
}

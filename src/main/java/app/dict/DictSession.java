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
     * How the dictionary's entries are joined to a vocabulary list, which also serve as a
     * MeaningReader of the joined columns.
     */
    public interface DictSettings extends MeaningReader {
        /**
         * Whether the alternative phonetic is joined too, given whether phonetic joins are allowed.
         */
        boolean passThrough(boolean allowPhonetic);

        /**
         * Whether the entries have a priority, so that only the highest of a word's rows is kept.
         */
        boolean hasPriority();

        String orderColumn(String alias);

        String joinClause(String alias, String phoneticCol, String extraJoinClause, boolean hasVocabTable);
    }
}

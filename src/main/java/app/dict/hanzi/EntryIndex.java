package app.dict.hanzi;

import android.content.Context;

import app.core.Dictionary;
import app.core.DictionarySource;
import app.dict.entry.Item;
import app.dict.words.Word;

import androidx.collection.LruCache;

/**
 * The entries of one Chinese dictionary language, kept for the lookups of its context.
 */
public class EntryIndex {

    protected final Dictionary dictionary;
    protected final Context context;

    /**
     * The entries of the words looked up most recently.
     */
    private final LruCache<Word, Item> entries = new LruCache<>(100);

    public EntryIndex(Dictionary dictionary, Context context) {
        this.dictionary = dictionary;
        this.context = context;
    }

    /**
     * @return the entry the word resolves to in the source, looked up once and then kept
     */
    public synchronized Item resolve(Word word, DictionarySource source) {
        Item entry = entries.get(word);
        if (entry == null) {
            entry = new WordEntry(word, source).resolveMatch();
            entries.put(word, entry);
        }
        return entry;
    }

    /**
     * Forgets the kept entries, as when the dictionaries change.
     */
    public synchronized void clearCache() {
        entries.evictAll();
    }
}

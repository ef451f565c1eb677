/*
 * Adds a dictionary session and numeric id to a base entry, so equality, the entry URI and
 * stepping to neighbouring entries all go through that session. Two entries are equal when they
 * share the same session instance and the same id, whatever their word or meaning.
 */
package app.dict.entry;

import android.net.Uri;

import app.dict.DictSession;
import app.search.AnkiCollection;

import app.lookup.LookupItem;

public abstract class BaseDictionaryEntry extends BaseEntry implements DictionaryEntry {
    protected final long id;
    protected final DictSession dictionary;

    protected BaseDictionaryEntry(DictSession dictionary, long id, LookupItem word, Meaning
            meaning, AnkiCollection source) {
        super(word, meaning, source);
        // A null session is rejected up front, so every later method can use it directly.
        if (dictionary == null) {
            throw new NullPointerException("dict null");
        }
        this.dictionary = dictionary;
        this.id = id;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DictionaryEntry)) {
            return false;
        }
        DictionaryEntry that = (DictionaryEntry) o;
        if (this.dictionary != that.getDictionary()) {
            return false;
        }
        return this.id == that.getId();
    }

    @Override
    public Uri getUri() {
        return dictionary.getInfo().buildEntryUri(id);
    }

    @Override
    public DictionaryEntry next() {
        // Ids of zero or below get no neighbour; otherwise the session looks up the entry next to
        // this id, with false meaning forward here and true meaning backward in previous.
        if (dictionary != null && id > 0L) {
            return dictionary.getEntryWithFlag(id, false);
        }
        return null;
    }

    @Override
    public DictionaryEntry previous() {
        if (dictionary != null && id > 0L) {
            return dictionary.getEntryWithFlag(id, true);
        }
        return null;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public DictSession getDictionary() {
        return dictionary;
    }

    @Override
    public String toString() {
        return id + "/" + word + "/" + meaning;
    }
}

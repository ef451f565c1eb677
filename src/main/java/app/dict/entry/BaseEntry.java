/*
 * Holds the shared state of an entry: a required word, an optional meaning, the collection it came
 * from and a mutable display label. Equality compares word and meaning, while the hash uses only
 * the word, so entries that differ only in meaning share a hash. Meaning text and the text pair
 * are handed to the meaning along with the word key that subclasses supply, and both are null when
 * there is no meaning.
 */
package app.dict.entry;

import android.content.Intent;
import android.util.Pair;

import androidx.annotation.Nullable;

import app.search.AnkiCollection;

import com.lannora.dictroid.util.AppUtils;

import app.lookup.LookupItem;

public abstract class BaseEntry implements Entry {
    protected final LookupItem word;
    protected Meaning meaning;
    protected final AnkiCollection source;
    protected String label;

    protected BaseEntry(LookupItem word, Meaning meaning, AnkiCollection source) {
        // The word is mandatory because hashCode and toString read it without a null check.
        if (word == null) {
            throw new NullPointerException("word null");
        }
        this.word = word;
        this.meaning = meaning;
        this.source = source;
    }

    @Override
    public AnkiCollection getSource() {
        return source;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Entry)) {
            return false;
        }
        Entry that = (Entry) o;
        // Compares against any Entry implementation, not just this class, using null-safe
        // equality.
        if (!AppUtils.equalsNullSafe(this.word, that.getWord())) {
            return false;
        }
        if (!AppUtils.equalsNullSafe(this.meaning, that.getMeaning())) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     *
     * This implementation returns null.
     */
    @Override
    @Nullable
    public Intent getIntent() {
        return null;
    }

    @Override
    public int hashCode() {
        return word.hashCode();
    }

    @Override
    @Nullable
    public Meaning getMeaning() {
        return meaning;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    @Nullable
    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return word + "/" + meaning;
    }

    @Override
    public LookupItem getWord() {
        return word;
    }

    @Override
    public CharSequence getMeaningText(boolean strip) {
        return meaning == null? null : meaning.getDisplayText(getWordKey(), strip);
    }

    @Override
    public Pair<CharSequence, Boolean> getPairInfo() {
        return meaning == null ? null : meaning.getTextPair(getWordKey());
    }
}

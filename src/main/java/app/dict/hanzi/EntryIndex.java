package app.dict.hanzi;

import android.content.Context;

import app.core.Dictionary;

/**
 * The entries of one Chinese dictionary language, kept for the lookups of its context.
 */
public class EntryIndex {

    protected final Dictionary dictionary;
    protected final Context context;

    public EntryIndex(Dictionary dictionary, Context context) {
        this.dictionary = dictionary;
        this.context = context;
    }
}

package com.lannora.dictroid.framework;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lannora.dictroid.util.Language;

import search.BaseQuery;

/**
 * A vocab list to import, given either as the uri of a list file or as the list text itself. It
 * belongs to no language, so AppContext reads it itself instead of handing it to a language
 * context.
 */
public class VocabImportQuery extends BaseQuery {

    /**
     * The {@link Uri} of the list file, or the list text.
     */
    public final Object data;

    /**
     * The intent that delivered the list; it carries the read permission for a content uri.
     */
    private final Intent intent;

    /**
     * @param context the screen that received the list; it is not kept
     */
    public VocabImportQuery(Object data, Intent intent, Context context) {
        if (data == null) {
            throw new NullPointerException("data null");
        }
        this.data = data;
        this.intent = intent;
    }

    /**
     * The uri of the list file, or null when the list was given as text.
     */
    public Uri getSource(Context context) {
        return data instanceof Uri ? (Uri) data : null;
    }

    public Intent getIntent() {
        return intent;
    }

    /**
     * A vocab list is not tied to one language.
     */
    @Override
    public Language getLangCode() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VocabImportQuery && data.equals(((VocabImportQuery) o).data);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + data.hashCode();
    }

    @Override
    public String toString() {
        return "vocabImport: " + (data instanceof Uri ? data : "text");
    }
}

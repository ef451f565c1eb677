/*
 * Plugin base holding a name; the language constructor builds the Uri from the language's store
 * and the suffix, which becomes the name.
 */
package com.lannora.dictroid.util;

import android.net.Uri;

import app.plugin.Plugin;

public abstract class CorePlugin extends Plugin {

    protected final String name;

    protected CorePlugin(Language language, String suffix) {
        this(language.getStore().toUri(suffix), suffix);
    }

    protected CorePlugin(Uri uri, String name) {
        super(uri);
        this.name = name;
    }
}

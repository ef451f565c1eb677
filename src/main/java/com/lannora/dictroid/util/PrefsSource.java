/*
 * Exposes a language handler plus a readable and writable preferences name.
 */
package com.lannora.dictroid.util;

import search.LanguageHandler;

public interface PrefsSource {
    LanguageHandler getLanguage();

    String getPrefsName();

    void setPrefsName(String prefsName);
}

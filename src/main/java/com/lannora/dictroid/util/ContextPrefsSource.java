/*
 * Extends PrefsSource with access to the Android Context behind the preferences.
 */
package com.lannora.dictroid.util;

import android.content.Context;

import search.LanguageHandler;

public interface ContextPrefsSource extends PrefsSource {
    Context getContext();

    @Override
    LanguageHandler getLanguage();
}

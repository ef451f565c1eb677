/*
 * Base for per-language preference wrappers. It holds a language handler, its ContextPrefs and a
 * context. It writes string and boolean prefs while recording backup time and analytics user
 * properties, and announces changes through an in-process local broadcast. The static helpers name
 * and open each language's preferences file and register receivers for the same change action that
 * broadcastLanguageChange sends.
 */
package com.lannora.dictroid.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analytics.AnalyticsFacade;
import search.LanguageHandler;

/**
 * User prefs wrapper for a language
 */
public abstract class LanguagePreferences implements ContextPrefsSource {
    /**
     * Every register helper listens for this single action, so any registered receiver hears every
     * language's change.
     */
    private static String PREFS_CHANGED_ACTION = "com.brisavik.action.LANG_PREFS_CHANGED";


    public static String prefsNameFor(Language language) {
        // Relies on Language.toString, so CMN gives "cmn_preferences".
        return language + "_preferences";
    }

    protected static ContextPrefs openPrefs(Language language, Context context) {
        return ContextPrefs.getInstance(prefsNameFor(language), context);
    }

    public static ContextPrefs forLanguage(Language language, Context context) {
        return openPrefs(language, context);
    }

    /*
     * Details screens and widgets refresh on the same prefs-changed broadcast.
     */
    public static void registerRefreshReceiver(BroadcastReceiver receiver, Context context) {
        // Refresh and widget registrations both go through registerReceiver, so both kinds receive
        // the same broadcasts.
        registerReceiver(receiver, context);
    }

    public static void unregisterRefreshReceiver(BroadcastReceiver receiver, Context context) {
        unregisterReceiver(receiver, context);
    }

    public static void registerWidgetReceiver(BroadcastReceiver receiver, Context context) {
        registerReceiver(receiver, context);
    }

    public static void unregisterWidgetReceiver(BroadcastReceiver receiver, Context context) {
        unregisterReceiver(receiver, context);
    }

    public static void registerReceiver(BroadcastReceiver receiver, Context context) {
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(receiver, new IntentFilter(PREFS_CHANGED_ACTION));
    }

    public static void unregisterReceiver(BroadcastReceiver receiver, Context context) {
        // Removes the receiver from every filter it was registered with in LocalBroadcastManager.
        LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(receiver);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public LanguageHandler getLanguage() {
        return language;
    }

    protected final Context context;

    protected final LanguageHandler language;

    protected final ContextPrefs prefs;

    protected LanguagePreferences(LanguageHandler language, ContextPrefs prefs, Context context) {
        this.context = context;
        this.prefs = prefs;
        this.language = language;
    }

    protected void savePref(String preference, String value) {
        ContextPrefs prefs = getPrefs();
        // With no prefs, the write, the backup mark and the analytics update are all skipped.
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // A null value removes the key instead of storing null.
        if (value == null) {
            editor.remove(preference);
        } else {
            editor.putString(preference, value);
        }
        // apply writes asynchronously, so the backup timestamp and analytics property are set
        // right after this call, not after the disk write.
        editor.apply();
        BackupSource.markUserDataTime(context);
        AnalyticsFacade.setUserProperty(preference, value);
    }

    protected void saveBoolPref(String preference, boolean value) {
        ContextPrefs prefs = getPrefs();
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(preference, value);
        editor.apply();
        BackupSource.markUserDataTime(context);
        // Booleans reach analytics as "true" or "false".
        AnalyticsFacade.setUserProperty(preference, String.valueOf(value));
    }

    /**
     * May be null, in which case nothing is saved.
     *
     * @return
     */
    protected ContextPrefs getPrefs() {
        return prefs;
    }

    public void broadcastLanguageChange() {
        Intent intent = new Intent(PREFS_CHANGED_ACTION);
        // The lower name reported by the handler's search language travels under the "langCode"
        // extra.
        intent.putExtra("langCode", language.getSearchLang().getLowerName());
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(intent);
    }
}

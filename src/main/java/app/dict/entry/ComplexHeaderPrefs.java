/*
 * Process-wide holder of one boolean header preference, read once from app preferences on first
 * use. toggle flips only the in-memory value, and save writes it back.
 */
package app.dict.entry;

import com.lannora.dictroid.util.AppPreferences;

public class ComplexHeaderPrefs {

    private static ComplexHeaderPrefs instance;

    private final AppPreferences prefs;
    private boolean preferComplex;
    private boolean savedValue;

    private ComplexHeaderPrefs(final AppPreferences prefs) {
        this.prefs = prefs;
        final String key = "entryHeaderPreferComplex";
        savedValue = prefs.getBoolean(key, false);
        this.preferComplex = this.savedValue;
    }

    public static ComplexHeaderPrefs getInstance(AppPreferences prefs) {
        // Only the first call's prefs are used; once the instance exists, later arguments are
        // ignored.
        if (instance == null) {
            instance = new ComplexHeaderPrefs(prefs);
        }
        return instance;
    }

    public void toggle() {
        preferComplex = !preferComplex;
    }

    public void save() {
        final String key = "entryHeaderPreferComplex";
        prefs.edit().putBoolean(key, preferComplex).apply();
        savedValue = preferComplex;
    }

    public boolean isPreferComplex() {
        return preferComplex;
    }

}

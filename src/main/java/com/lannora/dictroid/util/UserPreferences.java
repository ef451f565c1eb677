/*
 * Reads and writes the user's settings in the "user_preferences" file through a ContextPrefs
 * wrapper. One shared instance is kept and is replaced only when ContextPrefs hands back a
 * different wrapper. Typed getters apply fixed defaults, while most setters write through one
 * editor created with the instance, apply it and report the new value to analytics.
 * Backup-directory and user-dictionary URIs are stored along with persistable permissions taken
 * from the ContentResolver, and a restore from a backup zip keeps the device's own backup
 * directory. The nested Theme enum maps each choice to an AppCompat night mode and to the
 * configuration used to resolve theme colors.
 */
package com.lannora.dictroid.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ContextThemeWrapper;

import com.lannora.dictroid.ui.UiViewUtils;
import com.lannora.lib.common.R;

import app.analytics.AnalyticsFacade;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipInputStream;

public class UserPreferences {

    /**
     * The name of the preference file, which is also matched against zip entry names when a backup
     * is restored.
     */
    private static final String PREF_FILE = "user_preferences";
    private static final String PREF_ABCONLY = "abconlyIndicationsEnabled";
    /**
     * Optional user supplied backup dir
     */
    private static final String BACKUP_DIR_URI_KEY = "backupDirUri";

    private static final String USER_THEME_KEY = "userTheme";
    private static final String BLOCK_OFFENSIVE_WORDS_ENABLED_KEY = "blockOffensiveWordsEnabled";
    private static final String DEBUG_SETTINGS_ENABLED_KEY = "debugSettingsEnabled";
    private static final String FORCE_PICKER_ENABLED_KEY = "forcePickerEnabled";
    
    private static final String GENERATED_BACKUP_USER_ID_HASH_KEY = "generatedBackupUserIdHash";

    private static final String USER_DICTIONARY_URIS_KEY = "userDictionaryUris";

    static final String logTag = "I0";

    private final ContextPrefs prefs;
    /**
     * Created once in the constructor and shared by the setters, so edits staged through getEditor
     * but not yet applied are written by the next setter's apply.
     */
    private final SharedPreferences.Editor editor;
    private static UserPreferences instance;

    private UserPreferences(ContextPrefs prefs) {
        this.prefs = prefs;
        this.editor = prefs.edit();
    }

    /**
     * Synchronized so that concurrent callers share one instance. The instance is rebuilt whenever
     * ContextPrefs.getInstance returns a different object from the one it wraps.
     */
    public static synchronized UserPreferences getInstance(Context context) {
        ContextPrefs contextPrefs = ContextPrefs.getInstance(PREF_FILE, context);
        if (instance != null && instance.prefs == contextPrefs) return instance;
        return instance = new UserPreferences(contextPrefs);
    }

    public static UserPreferences get(Context context) {
        return getInstance(context);
    }

    /**
     * Upper-cases the name before matching it to a constant, because setTheme stores names in
     * lower case. Null or an unknown name gives defValue.
     */
    public static Theme parseTheme(String name, Theme defValue) {
        Theme theme = null;
        try {
            if (name != null) theme = Theme.valueOf(name.toUpperCase(Locale.US));
        } catch (Exception ignored) {

        }
        return theme != null ? theme : defValue;
    }

    /**
     * Returns false only when the entry is not this preference file; a matching entry returns true
     * even if the restore fails. After a successful restore, the backup directory is set back to
     * what the device had before, or removed if it had none, so an imported value never stays.
     */
    public static boolean restoreFromZip(String zipEntryName, ZipInputStream zipInputStream, Context context) {
        if (!PREF_FILE.equals(zipEntryName)) return false;
        ContextPrefs prefs = ContextPrefs.getInstance(PREF_FILE, context);
        // Captured before the restore so it can be put back afterward.
        final String prevBackupDir = prefs.getString(BACKUP_DIR_URI_KEY, null);
        boolean isRestored = prefs.restoreFromStream(zipInputStream);
        if (!isRestored) {
            FileLog.info(logTag, "failed to restore prefs from zip: " + zipEntryName);
            return true;
        } else {
            final SharedPreferences.Editor editor = prefs.edit();
            if (TextHelper.isBlank(prevBackupDir)) {
                // no previous backup dir, so drop any imported one
                FileLog.info(logTag, "removing any imported backupDir");
                editor.remove(BACKUP_DIR_URI_KEY).apply();
            } else {
                // otherwise, keep old one
                FileLog.info(logTag, "keeping existing backupDir: " + prevBackupDir);
                editor.putString(BACKUP_DIR_URI_KEY, prevBackupDir).apply();
            }
        }
        return true;
    }
    
    /**
     * A hash that fails TextHelper.isAlphanumeric is not saved, so getUserIdHash still returns it
     * but generates a new one on the next call.
     */
    private void saveUserIdHash(String idString) {
        if (!TextHelper.isAlphanumeric(idString)) return;
        this.editor.putString(GENERATED_BACKUP_USER_ID_HASH_KEY, idString);
        this.editor.apply();
    }

    /**
     * Keeps read access to the dictionary file and adds it to the stored user dictionaries.
     */
    public boolean addUserDictionary(Uri uri, ContentResolver contentResolver) {
        // The read grant is taken first; if that fails, nothing is stored and false is returned.
        // The stored set is copied rather than changed in place, a URI already present leaves it
        // unchanged, and commit reports whether the write succeeded.
        if (uri == null) return false;
        try {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            FileLog.warningWithException(logTag, "Unable to take uri permission: " + uri, e);
            return false;
        }
        final Set<String> uris = new HashSet<>(this.prefs.getStringSet(USER_DICTIONARY_URIS_KEY,
                Collections.<String>emptySet()));
        uris.add(uri.toString());
        return this.editor.putStringSet(USER_DICTIONARY_URIS_KEY, uris).commit();
    }

    public SharedPreferences.Editor edit() {
        return this.prefs.edit();
    }

    /**
     * Features for licensed pro editions.
     */
    public boolean isFeatureUnlocked() {
        // True only for the pro edition, and only while RatePrompter reports itself enabled.
        final Context context = getContext();
        return AppEdition.isProApp(context) && RatePrompter.getInstance(context).isEnabled();
    }

    public boolean contains(String key) {
        return this.prefs.contains(key);
    }

    public SharedPreferences.Editor getEditor() {
        return this.editor;
    }

    public boolean isAbconlyIndicationsEnabled() {
        return this.prefs.getBoolean(PREF_ABCONLY, true);
    }

    public Uri getBackupDirUri() {
        String uriString = this.prefs.getString(BACKUP_DIR_URI_KEY, null);
        // Nothing stored, or a blank string, gives null instead of an empty Uri.
        if (TextHelper.isBlank(uriString)) return null;
        return Uri.parse(uriString);
    }
    
    /**
     * Falls back in order: the app-level hash, then a hash generated earlier for backups, then a
     * newly generated hashed Android id, which is saved so later calls reuse it.
     */
    public String getUserIdHash() {
        // prefer the app-level user id hash
        String userIdHash = AppPreferences.getInstance(this.prefs.getContext()).getUserIdHash();
        if (!TextHelper.isBlank(userIdHash)) return userIdHash;
        // failing that, use a previously generated hash
        userIdHash = this.prefs.getNonBlankString(GENERATED_BACKUP_USER_ID_HASH_KEY, null);
        if (!TextHelper.isBlank(userIdHash)) return userIdHash;
        // failing that, generate one and save it
        userIdHash = AppUtils.getHashedAndroidId(this.prefs.getContext());
        saveUserIdHash(userIdHash);
        return userIdHash;
    }

    public boolean isBlockOffensiveWordsEnabled() {
        return this.prefs.getBoolean(BLOCK_OFFENSIVE_WORDS_ENABLED_KEY, true);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return this.prefs.getBoolean(key, defValue);
    }

    public android.content.Context getContext() {
        return this.prefs.getContext();
    }

    public boolean isDebugSettingsEnabled() {
        return this.prefs.getBoolean(DEBUG_SETTINGS_ENABLED_KEY, false);
    }

    public boolean isForcePickerEnabled() {
        return this.prefs.getBoolean(FORCE_PICKER_ENABLED_KEY, false);
    }

    public long getLong(String key, long defValue) {
        return this.prefs.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return this.prefs.getString(key, defValue);
    }

    public Theme getTheme() {
        // Stored in lower case by setTheme; a missing or unrecognized value gives AUTO.
        String name = this.prefs.getString(USER_THEME_KEY, null);
        return parseTheme(name, Theme.AUTO);
    }

    /**
     * Releases the old grant only when the URI actually changes; a failed release is logged and
     * ignored. A null URI removes the stored value. Otherwise, read and write permission is taken
     * first, and an exception from taking it reaches the caller before the new value is stored.
     * Returns whether the URI differs from the stored one.
     */
    public boolean setBackupDirUri(Uri backupDirUri, ContentResolver contentResolver) {
        if (contentResolver == null) throw new NullPointerException("contentResolver null");
        Uri prevBackupDirUri = getBackupDirUri();
        boolean wasChanged = !AppUtils.equalsNullSafe(backupDirUri, prevBackupDirUri);
        // release prev uri permissions
        if (prevBackupDirUri != null && wasChanged) {
            FileLog.debug(logTag, "Releasing old uri: " + prevBackupDirUri);
            try {
                contentResolver.releasePersistableUriPermission(prevBackupDirUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Throwable t) {
                FileLog.debugWithException(logTag, "Unable to release old uri permissions: " + prevBackupDirUri, t);
            }
        }
        if (backupDirUri == null) {
            this.editor.remove(BACKUP_DIR_URI_KEY);
        } else {
            FileLog.debug(logTag, "Taking persistable uri: " + backupDirUri);
            // set new uri permissions
            final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            contentResolver.takePersistableUriPermission(backupDirUri, takeFlags);
            this.editor.putString(BACKUP_DIR_URI_KEY, backupDirUri.toString());
        }
        this.editor.apply();
        AnalyticsFacade.setUserProperty(BACKUP_DIR_URI_KEY, backupDirUri == null ? 
                null : backupDirUri.toString());
        return wasChanged;
    }

    public void setBlockOffensiveWordsEnabled(boolean enabled) {
        this.editor.putBoolean(BLOCK_OFFENSIVE_WORDS_ENABLED_KEY, enabled);
        this.editor.apply();
        AnalyticsFacade.setUserProperty(BLOCK_OFFENSIVE_WORDS_ENABLED_KEY, String.valueOf(enabled));
    }

    public void setDebugSettingsEnabled(boolean enabled) {
        this.editor.putBoolean(DEBUG_SETTINGS_ENABLED_KEY, enabled);
        this.editor.apply();
        AnalyticsFacade.setUserProperty(DEBUG_SETTINGS_ENABLED_KEY, String.valueOf(enabled));
    }

    public void setForcePickerEnabled(boolean enabled) {
        this.editor.putBoolean(FORCE_PICKER_ENABLED_KEY, enabled);
        this.editor.apply();
    }

    /**
     * Besides storing the name, this calls BackupSource.markUserDataTime and applies the theme's
     * night mode to AppCompat at once.
     */
    public void setTheme(Theme theme) {
        this.editor.putString(USER_THEME_KEY, theme.name().toLowerCase(Locale.US));
        this.editor.apply();
        BackupSource.markUserDataTime(getContext());
        AnalyticsFacade.setUserProperty(USER_THEME_KEY, String.valueOf(theme));
        AppCompatDelegate.setDefaultNightMode(theme.uiModeValue);
    }

    /**
     * Each constant carries the AppCompat night-mode value passed to setDefaultNightMode and
     * decides its night mode and configuration itself. LIGHT and DARK force the night flag in a
     * copy of the current configuration, while AUTO defers to the system.
     */
    public enum Theme {
        LIGHT(AppCompatDelegate.MODE_NIGHT_NO) {
            @Override
            public boolean isNightMode(Context context) {
                return false;
            }

            @Override
            public Configuration getConfiguration(Context context) {
                // A copy is made so that the context's own Configuration object is not changed.
                final Configuration config = new Configuration(context.getResources().getConfiguration());
                config.uiMode = Configuration.UI_MODE_NIGHT_NO;
                return config;
            }
        },
        DARK(AppCompatDelegate.MODE_NIGHT_YES) {
            @Override
            public Configuration getConfiguration(Context context) {
                final Configuration config = new Configuration(context.getResources().getConfiguration());
                config.uiMode = Configuration.UI_MODE_NIGHT_YES;
                return config;
            }

            @Override
            public boolean isNightMode(Context context) {
                return true;
            }
        },
        /**
         * Before API 29 (Q), AUTO switches to night mode with battery saver; from API 29 on, it
         * follows the system setting.
         */
        AUTO(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? // -1 is introduced in 29
                AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            @Override
            public boolean isNightMode(Context context) {
                return UiViewUtils.isNightMode(context);
            }

            @Override
            public Configuration getConfiguration(Context context) {
                return context.getResources().getConfiguration();
            }
        };

        /**
         * caches primary text color
         */
        private Integer primaryTextColor = null;

        public final int uiModeValue;

        public static Theme getCurrent(Context context) {
            return UserPreferences.getInstance(context).getTheme();
        }

        /**
         * Finds the mode value's position in the theme_mode_values resource, comparing it as a
         * decimal string. getLabel uses that position in theme_mode_labels, so the two arrays must
         * list the modes in the same order.
         */
        private int indexOfValue(int value, Context context) {
            final String[] modeKeys = context.getResources().getStringArray(R.array.theme_mode_values);
            return Arrays.asList(modeKeys).indexOf("" + value);
        }

        public abstract boolean isNightMode(Context context);

        public abstract Configuration getConfiguration(Context context);

        public int getPrimaryTextColor(Context context) {
            // Resolved once per constant by applying this theme's configuration to an AppTheme
            // wrapper, then reused on later calls whatever context is passed.
            if (this.primaryTextColor == null) {
                final ContextThemeWrapper themeContext = new ContextThemeWrapper(
                        context, R.style.AppTheme);
                themeContext.applyOverrideConfiguration(getConfiguration(context));
                this.primaryTextColor = UiViewUtils.getColorAttr(themeContext, android.R.attr.textColorPrimary);
            }
            return this.primaryTextColor;
        }

        public String getLabel(Context context) {
            final int index = indexOfValue(this.uiModeValue, context);
            final String[] modeLabels = context.getResources().getStringArray(R.array.theme_mode_labels);
            return modeLabels[index];
        }

        Theme(int uiModeValue) {
            this.uiModeValue = uiModeValue;
        }
    }
}

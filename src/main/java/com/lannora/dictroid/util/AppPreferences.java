package com.lannora.dictroid.util;

import android.content.Context;

/**
 * The app's own preferences, in the app's default preferences file.
 */
public class AppPreferences extends ContextPrefs {

    private static final String INSTALL_TIME_KEY = "installTimeMillis";
    private static final String LAST_VERSION_CODE_KEY = "lastVersionCode";
    private static final String USER_ID_HASH_KEY = "userIdHash";
    private static final String TEXT_SELECTABLE_KEY = "textSelectable";
    private static final String BACKUP_USES_TEMP_FILE_KEY = "backupUsesTempFile";

    private static AppPreferences instance;

    /**
     * Worked out once per process by getInstallState.
     */
    private InstallState installState;

    private int previousVersionCode;

    public enum InstallState {
        JUST_INSTALLED, JUST_UPDATED, UNCHANGED
    }

    private AppPreferences(String name, Context context) {
        super(name, context.getSharedPreferences(name, Context.MODE_PRIVATE), context);
    }

    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            final Context appContext = AppUtils.getApplicationContextSafe(context);
            instance = new AppPreferences(appContext.getPackageName() + "_preferences", appContext);
            // The first use after installing, or after the app data was cleared, sets the time.
            if (!instance.contains(INSTALL_TIME_KEY)) {
                instance.edit().putLong(INSTALL_TIME_KEY, System.currentTimeMillis()).apply();
            }
        }
        return instance;
    }

    public static AppPreferences get(Context context) {
        return getInstance(context);
    }

    public static AppPreferences getPreferences(Context context) {
        return getInstance(context);
    }

    public boolean isDebugEnabled() {
        return AppLog.isDebugEnabled(getContext());
    }

    /**
     * Compares the version code stored by the previous run with this one, and stores this one.
     */
    public synchronized InstallState getInstallState() {
        if (installState == null) {
            final int versionCode = AppUtils.getVersionCode(getContext());
            final int lastVersionCode = getInt(LAST_VERSION_CODE_KEY, -1);
            previousVersionCode = Math.max(lastVersionCode, 0);
            if (lastVersionCode < 0) {
                installState = InstallState.JUST_INSTALLED;
            } else if (lastVersionCode != versionCode) {
                installState = InstallState.JUST_UPDATED;
            } else {
                installState = InstallState.UNCHANGED;
            }
            if (lastVersionCode != versionCode) {
                edit().putInt(LAST_VERSION_CODE_KEY, versionCode).apply();
            }
        }
        return installState;
    }

    /**
     * The version code of the run before this one, or 0 if there was none.
     */
    public int getPreviousVersionCode() {
        getInstallState();
        return previousVersionCode;
    }

    /**
     * When the app data was first used: at install, or after the data was cleared.
     */
    public long getInstallTime() {
        return getLong(INSTALL_TIME_KEY, System.currentTimeMillis());
    }

    /**
     * @return true if more than the given time has passed since getInstallTime
     */
    public boolean isClearDataExpired(long durationMillis) {
        return System.currentTimeMillis() - getInstallTime() > durationMillis;
    }

    public boolean isOlderThan(long durationMillis) {
        return isClearDataExpired(durationMillis);
    }

    public boolean isInstalledLongerThan(long durationMillis) {
        return isClearDataExpired(durationMillis);
    }

    public String getUserIdHash() {
        return getString(USER_ID_HASH_KEY, null);
    }

    public static boolean isTextSelectable(Context context) {
        return getInstance(context).getBoolean(TEXT_SELECTABLE_KEY, false);
    }

    public static void setTextSelectable(Context context, boolean selectable) {
        getInstance(context).edit().putBoolean(TEXT_SELECTABLE_KEY, selectable).apply();
    }

    public static boolean isBackupUsingTempFile(Context context) {
        return getInstance(context).getBoolean(BACKUP_USES_TEMP_FILE_KEY, false);
    }

    public static void setBackupUsesTempFile(Context context, boolean useTempFile) {
        getInstance(context).edit().putBoolean(BACKUP_USES_TEMP_FILE_KEY, useTempFile).apply();
    }
}

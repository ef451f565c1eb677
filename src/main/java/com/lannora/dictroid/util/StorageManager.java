/*
 * Decides where the app keeps plugins, fonts, backups, logs, downloads and temp files across
 * internal, external and an "Android/data" persistent location, and reports whether storage can be
 * used. One instance per application context holds two lazily filled StorageRoots caches, one of
 * persistent roots and one of cache roots, both locked on the instance; resetLocations clears them
 * along with the cached status and target choice. A StoragePreference lists locations in order,
 * and visitLocationsWith walks them, handing each resolved root to a LocationVisitor until one
 * returns non-null. updateStorageStatus picks internal or external as the target from writability,
 * free space and the user's setting, and several public lookups follow that choice through
 * getStoragePreference. Writes go through StagingDir pairs of a target dir and a tmp dir.
 */
package com.lannora.dictroid.util;

import app.core.ChinesePrefs;
import font.FontLoader;
import app.plugin.Plugin;
import app.analytics.AnalyticsFacade;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manages various locations for storing files.
 */
public class StorageManager {

    /**
     * Callback for visitLocationsWith: a non-null return stops the walk and becomes its result,
     * while null moves on to the next location of the preference.
     */
    private interface LocationVisitor {
        Object visit(File dir, StorageLocation location);
    }

    /**
     * Orders files by the three-digit version suffix of their base name
     * (highest first), then by absolute path.
     */
    private static final Comparator FILE_VERSION_COMPARATOR = new Comparator() {

        // Takes the base name, strips a trailing "_raw" and parses the last three characters, so
        // "dpa_a_b_012_raw" gives 12; a name shorter than three characters, a non-numeric tail or
        // any exception while slicing gives -1.
        private int parseVersionSuffix(File file) {
            String basename = FileUtils.getFileBaseName(file);
            if (basename.length() < 3) return -1;
            basename = basename.replaceAll("_raw$", "");
            String pos = basename.substring(basename.length() - 3);
            try {
                return Integer.parseInt(pos);
            } catch (Exception e) {
                return -1;
            }

        }

        // Null sorts before any file. versionRight - versionLeft puts higher versions first: left
        // 012 and right 003 give 3 - 12 = -9, so the 012 file comes first. Equal versions fall
        // back to absolute path, so two different files never compare as 0, which keeps a TreeSet
        // from dropping one of them.
        public int compareFileVersions(File lhs, File rhs) {
            // equal (including both null)
            if (AppUtils.equalsNullSafe(lhs, rhs)) return 0;
            if (lhs == null) return -1;
            if (rhs == null) return 1;
            int versionLeft = parseVersionSuffix(lhs);
            int versionRight = parseVersionSuffix(rhs);
            int result = versionRight - versionLeft;
            if (result != 0) return result;
            // if the version is the same, decide by path alone
            return lhs.getAbsolutePath().compareTo(rhs.getAbsolutePath());
        }

        // Raw Comparator: both arguments are cast to File, so a set holding anything else fails
        // with ClassCastException.
        @Override
        public int compare(Object object1, Object object2) {
            return compareFileVersions((File) object1, (File)
                    object2);
        }
    };

    /**
     * Computed in updateStorageStatus: OK when the target strategy has a writable dir, READ_ONLY
     * when a dir exists but can't be written, UNAVAILABLE otherwise.
     */
    public enum StorageStatus {
        OK,
        READ_ONLY,
        UNAVAILABLE;
    }
    private static final String LOG_TAG = "P";
    /**
     * Downloads folders of devices that do not put it in the standard
     * location, keyed by device model.
     */
    private static final Map DEVICE_DOWNLOADS_DIRS = new HashMap();
    /**
     * Process-wide, shared by all instances, so getPublicDownloadsDir logs the missing downloads
     * dir at most once per process.
     */
    private static boolean downloadsDirMissingReported = false;
    /**
     * Lower-case only; collectFontName lower-cases the file's extension with Locale.US before
     * checking membership.
     */
    private static final Collection FONT_EXTENSIONS = Arrays.asList(
            new String[]{"otf", "ttc", "ttf"});


    static {
        // Looked up by exact Build.MODEL match in getDeviceDownloadsDir, getDownloadsDirectory and
        // getDownloadFile.
        DEVICE_DOWNLOADS_DIRS.put("GT-I8160P", "/sdcard/external_sd/download");
    }
    /**
     * Replaced by getInstance whenever a different application context is passed, which drops
     * every cached dir and status.
     */
    private static StorageManager instance;

    /**
     * Checks if a backup name matches the backup name generated for this app.
     */
    public static boolean isCurrentBackupName(String backupName, Context
            context) {
        // Exact string comparison, so a name built with a different hashed id, or with none, does
        // not match.
        String generated = backupNameFor(context);
        return generated.equals(backupName);
    }

    /**
     * Only asks PermissionHelper; no directory is touched.
     */
    public static boolean hasReadStoragePermission(Context context) {
        return PermissionHelper.hasPermission(
                "android.permission.READ_EXTERNAL_STORAGE", context);
    }
    /**
     * @return TRUE if a temporary dir can be created inside the given dir,
     * otherwise null
     */
    private static Boolean checkTempDirWritable(File dir,
                                                StorageLocation location) {
        // The probe dir name is the current millisecond count plus TMPDIR_EXT; it is created by
        // ensureDirectorySafe and deleted at once, so a passing check removes what it made.
        File tmpFile = new File(dir, System.currentTimeMillis() + TMPDIR_EXT);
        // Null rather than FALSE, so the visitor walk goes on to the next location instead of
        // stopping.
        if (!FileUtils.ensureDirectorySafe(tmpFile)) return null;
        tmpFile.delete();
        return Boolean.TRUE;
    }
    /**
     * A compile-time constant, so its use in checkTempDirWritable above the declaration is fine.
     */
    private static final String TMPDIR_EXT = ".tmpdir";
    /**
     * @return TRUE if the dir exists, otherwise null
     */
    private static Boolean checkFileExists(File dir, StorageLocation location) {
        // Returning null instead of FALSE keeps visitLocationsWith trying later locations; only
        // TRUE ends the walk.
        if (dir.exists()) return Boolean.TRUE;
        return null;
    }
    /**
     * @return TRUE if the dir is a writable directory, otherwise null
     */
    private static Boolean checkDirAvailable(File dir,
                                             StorageLocation location) {
        // Same contract as the other checks: TRUE ends the walk, null moves on.
        if (FileUtils.ensureWritableDirectory(dir)) return Boolean.TRUE;
        return null;
    }
    /**
     * @param name     name of the subdir (e.g. "backups"), or null for the dir
     *                 itself
     * @param dir      root dir of the location
     * @param location location the root dir belongs to
     * @return the target dir together with a tmp dir, or null if the target
     * dir is not writable
     */
    private StagingDir openDirEntry(String name, File dir,
                                    StorageLocation location) {
        // A null name makes the location root itself the target.
        File persistentDir = name == null ? dir : new File(dir, name);
        // If the target can't be made a writable dir, null tells resolveStorageDir to try the next
        // location in the preference.
        if (!FileUtils.ensureWritableDirectory(persistentDir)) return null;
        // The tmp side comes from the cache root of the same location, e.g. INTERNAL gives the
        // internal cache dir from CACHE_DIRS.
        File cacheDir = location.resolveFrom(CACHE_DIRS);
        if (name == null) {
            // For the root itself, the cache root is the tmp dir, or the root doubles as its own
            // tmp dir when there is no cache root.
            File target = cacheDir != null ? cacheDir : dir;
            return new StagingDir(persistentDir, target);
        }
        // With a name, the tmp dir is the same-named subdir of the cache root, dropped if it can't
        // be made writable.
        File target = null;
        if (cacheDir != null) {
            target = new File(cacheDir, name);
            if (!FileUtils.ensureWritableDirectory(target)) target = null;
        }
        // fall back to a sibling tmp dir next to the target dir
        target = target != null ? target : new File(persistentDir.getParentFile
                (), name + ".tmp");
        // Example: name "backups" under root /r with no usable cache dir gives target /r/backups
        // and tmp dir /r/backups.tmp, a sibling of the target.
        return new StagingDir(persistentDir, target);
    }
    /**
     * Preference key "storage.userPreferredStorageType"; the value is the StorageType name in
     * lower case.
     */
    private static final String USER_TARGET = "storage" + "." +
            "userPreferredStorageType";
    /**
     * Each constant picks the matching getter of whichever StorageRoots is passed, so one location
     * resolves to a persistent root or a cache root depending on the caller.
     */
    private enum StorageLocation {
        INTERNAL {
            @Override
            File resolveFrom(StorageRoots locations) {
                return locations.getInternalDir();
            }
        },
        EXTERNAL {
            @Override
            File resolveFrom(StorageRoots locations) {
                return locations.getExternalDir();
            }
        },
        PERSISTENT {
            @Override
            File resolveFrom(StorageRoots locations) {
                return locations.getPersistentDir();
            }
        };
        abstract File resolveFrom(StorageRoots locations);
    }
    /**
     * The user's choice, stored via setPreferredStorageType; DEFAULT maps to PREFER_INTERNAL.
     * updateStorageStatus reads only whether it is INTERNAL or EXTERNAL.
     */
    public enum StorageType {
        INTERNAL(StoragePreference.INTERNAL_ONLY),
        EXTERNAL(StoragePreference.EXTERNAL_ONLY),
        DEFAULT(StoragePreference.PREFER_INTERNAL);
        private final StoragePreference location;

        StorageType(StoragePreference location) {
            this.location = location;
        }
        public StoragePreference getLocation() {
            return location;
        }
    }
    /**
     * An ordered list of locations; visitLocationsWith tries them first to last and stops at the
     * first non-null visitor result.
     */
    public enum StoragePreference {
        INTERNAL_ONLY(StorageLocation.INTERNAL),
        EXTERNAL_ONLY(StorageLocation.EXTERNAL),
        PREFER_INTERNAL(StorageLocation.INTERNAL, StorageLocation.EXTERNAL),
        PREFER_EXTERNAL(StorageLocation.EXTERNAL, StorageLocation.INTERNAL),
        PERSISTENT_ONLY(StorageLocation.PERSISTENT),
        /**
         * Tried as persistent, then external, then internal; used for backups and downloads
         * lookups.
         */
        PREFER_PERSISTENT(StorageLocation.PERSISTENT, StorageLocation.EXTERNAL,
                StorageLocation.INTERNAL);

        /**
         * The varargs array is kept as passed and iterated in order by visitLocationsWith.
         */
        final StorageLocation[] locations;

        StoragePreference(StorageLocation... locations) {
            this.locations = locations;
        }
    }

    /**
     * Get the user's preferred storage type.
     *
     * @param prefs
     * @return the stored type, or DEFAULT if none or unparseable
     */
    public static StorageType getPreferredStorageType(AppPreferences
            prefs) {
        // A missing key reads as null and yields DEFAULT.
        String name = prefs.getString(USER_TARGET, null);
        if (TextHelper.isBlank(name)) return StorageType.DEFAULT;
        StorageType type;
        if (TextHelper.isBlank(name)) {
            type = StorageType.DEFAULT;
        } else {
            try {
                // Stored lower-case, so it is upper-cased with Locale.US to match constant names
                // whatever the default locale; an unknown name throws inside valueOf and falls
                // back to DEFAULT.
                type = StorageType.valueOf(name.toUpperCase(Locale.US));
            } catch (Exception e) {
                type = StorageType.DEFAULT;
            }
        }
        return type;
    }
    public static void setPreferredStorageType(StorageType type, AppPreferences
            prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        // Removing the key makes getPreferredStorageType return DEFAULT.
        if (type == null) {
            editor.remove(USER_TARGET);
        } else {
            // EXTERNAL is stored as "external".
            editor.putString(USER_TARGET, type.name().toLowerCase(Locale.US));
        }
        // The cached internalTargeted flag is not touched here; a new preference takes effect only
        // after resetLocations clears it and it is recomputed.
        editor.apply();
    }
    /**
     * Decides whether internal storage is targeted and determines the storage
     * status.
     */
    private synchronized void updateStorageStatus() {
        // Local copy so the finally block can publish whatever was decided, including false on the
        // early returns.
        boolean internalTargeted = false;
        try {
            // Cleared first so the finally block knows whether an early return already set a
            // status.
            status = null;
            File internal = PERSISTENT_LOCATIONS.getInternalDir();
            File external = PERSISTENT_LOCATIONS.getExternalDir();
            // Neither location passes isStorageWritable: status UNAVAILABLE and internal not
            // targeted.
            if (!FileUtils.isStorageWritable(internal) &&
                    !FileUtils.isStorageWritable(external)) {
                status = StorageStatus.UNAVAILABLE;
                return;
            }
            // Storage present but neither location writes: READ_ONLY.
            if (!FileUtils.canWriteFile(internal) && !FileUtils
                    .canWriteFile(external)) {
                status = StorageStatus.READ_ONLY;
                return;
            }
            // Internal is targeted only when it is writable; otherwise the flag stays false and
            // external is preferred.
            if (FileUtils.canWriteFile(internal)) {
                if (FileUtils.canWriteFile(external)) {
                    // Both writable. Internal wins only if the user didn't pick EXTERNAL and the
                    // app isn't installed on external storage, or external has under 100 MB free;
                    // and then only if INTERNAL was picked with at least 100 MB internal, or
                    // internal has at least 1 GB, or internal has more free than external.
                    // Example: DEFAULT, not installed externally, external 5 GB, internal 2 GB
                    // gives internal; EXTERNAL with 5 GB external skips the inner test and gives
                    // external.
                    StorageType type = getPreferredStorageType(AppPreferences
                            .getInstance(appContext));
                    long writableExternal = FileUtils.getWritableFreeSpace
                            (external);
                    // 100 MB
                    if ((type != StorageType.EXTERNAL && !AppUtils
                            .isInstalledOnExternalStorage(appContext)) ||
                            writableExternal < 104857600L) {
                        long writableInternal = FileUtils.getWritableFreeSpace
                                (internal);
                        // 100 MB, 1 GB
                        if ((type == StorageType.INTERNAL && writableInternal
                                >= 104857600L) ||
                                writableInternal >= 1073741824L ||
                                writableExternal < writableInternal) {
                            internalTargeted = true;
                        }
                    }
                } else {
                    // External not writable but internal is: internal targeted regardless of the
                    // user's choice.
                    internalTargeted = true;
                }
            }
            AppLog.d(LOG_TAG, "Targeting internal storage: " + internalTargeted);
        } finally {
            // The finally block runs on the early returns and on exceptions too, so the field is
            // set after every call, false unless a branch above chose internal.
            this.internalTargeted = new AtomicBoolean
                    (internalTargeted);
            // No early return set a status, so it is probed on the chosen strategy: OK if one of
            // its dirs is writable, READ_ONLY if one exists, otherwise UNAVAILABLE.
            // getStoragePreference reads the flag set just above, so it does not re-enter this
            // method.
            if (status == null) {
                StoragePreference targetStrategy = getStoragePreference();
                AppLog.i(LOG_TAG, "targetStrategy: " + targetStrategy);
                if (isDirAvailable(targetStrategy)) status = StorageStatus.OK;
                else if (existsAt(targetStrategy)) status = StorageStatus
                        .READ_ONLY;
                else status = StorageStatus.UNAVAILABLE;
            }
        }
    }
    public static String backupNameFor(Context context) {
        // Example: edition key "k" with hashed id "abc" gives "k_backup_abc.zip".
        return buildBackupName(context, AppUtils.getHashedAndroidId(context));
    }
    private static String buildBackupName(Context context, String androidId) {
        // A null id drops the suffix, giving "<prefix>_backup.zip".
        String uniqueId = androidId == null ? "" : "_" + androidId;
        return getBackupPrefix(context) + uniqueId + ".zip";
    }
    private static String getBackupPrefix(Context context) {
        AppEdition app = AppEdition.fromContext(context);
        // Without a known edition the package name is used with each dot replaced by underscore,
        // so "a.b.c" becomes "a_b_c_backup"; the regex escape makes the dot literal.
        String prefix = app == null ? context.getPackageName().replaceAll(
                "\\.", "_") : app.key;
        return prefix + "_backup";
    }
    // cached individually
    private final StorageRoots CACHE_DIRS = new StorageRoots() {
        // The AtomicReference holders tell "not resolved yet" (null holder) from "resolved to no
        // dir" (holder with null), so a missing dir is cached too and not looked up again until
        // reset.
        private AtomicReference internalDir;
        private AtomicReference externalDir;
        private AtomicReference persistentDir;
        @Override
        public File getExternalDir() {
            // Every getter locks the StorageManager instance, the same monitor as its synchronized
            // methods, so a fill cannot interleave with reset or updateStorageStatus.
            synchronized (StorageManager.this) {
                if (externalDir == null) externalDir = new AtomicReference
                        (FileUtils.getExternalCacheDirIfMounted
                                (appContext));
                return (File) externalDir.get();
            }
        }
        @Override
        public File getPersistentDir() {
            synchronized (StorageManager.this) {
                if (persistentDir == null) {
                    // The persistent cache root is the external cache dir, unless
                    // FileUtils.isRenameBlocked reports that pair as blocked; then it becomes a
                    // writable "cache" subdir of the persistent root, or null.
                    File external = StorageManager.this.CACHE_DIRS.getExternalDir();
                    File persisted = StorageManager.this.PERSISTENT_LOCATIONS
                            .getPersistentDir();
                    if (FileUtils.isRenameBlocked(external, persisted)) {
                        external = null;
                        if (persisted != null) {
                            File dir = new File(persisted, "cache");
                            if (FileUtils.ensureWritableDirectory(dir)) external =
                                    dir;
                        }
                    }
                    persistentDir = new AtomicReference(external);
                }
                return (File) persistentDir.get();
            }
        }
        @Override
        public File getInternalDir() {
            synchronized (StorageManager.this) {
                if (internalDir == null) internalDir = new AtomicReference(
                        FileUtils.getCacheDirectory(appContext));
                return (File) internalDir.get();
            }
        }
        @Override
        public void reset() {
            synchronized (StorageManager.this) {
                internalDir = null;
                externalDir = null;
                persistentDir = null;
            }
        }
    };
    // cached individually
    private final StorageRoots PERSISTENT_LOCATIONS = new StorageRoots() {
        // Same holder scheme as CACHE_DIRS: a holder with null records that a root is unavailable.
        private AtomicReference internalDir;
        private AtomicReference externalDir;
        private AtomicReference persistentDir;
        @Override
        public File getExternalDir() {
            synchronized (StorageManager.this) {
                if (externalDir == null) {
                    // On the first fill after a reset, pending plugin "-update" dirs under this
                    // root are renamed into place before the root is cached, so this happens once
                    // per fill.
                    File external = getAppExternalDir();
                    trimPluginDirs(external);
                    externalDir = new AtomicReference(external);
                }
                return (File) externalDir.get();
            }
        }
        @Override
        public File getPersistentDir() {
            synchronized (StorageManager.this) {
                if (persistentDir == null) {
                    // Derived from the external root, and rejected when the result is neither
                    // readable nor writable.
                    File dir = resolvePersistentDir(getExternalDir(), true);
                    boolean readPermission = PermissionHelper.hasPermission(
                            "android.permission.READ_EXTERNAL_STORAGE", appContext);
                    // Only logs when having a dir disagrees with holding the read permission; the
                    // dir is cached either way.
                    if ((dir != null) != readPermission) {
                        AppLog.d(LOG_TAG, "inconsistency between mPersistentFilesDir:" +
                                " " + dir + " and READ_EXTERNAL_STORAGE " +
                                "permission granted: " + readPermission);
                    }
                    persistentDir = new AtomicReference(dir);
                }
                return (File) persistentDir.get();
            }
        }
        @Override
        public File getInternalDir() {
            synchronized (StorageManager.this) {
                if (internalDir == null) {
                    // Files dir, or cache dir if that is null; pending plugin updates under it are
                    // applied before caching.
                    File files = getAppInternalDir();
                    trimPluginDirs(files);
                    internalDir = new AtomicReference(files);
                }
                return (File) internalDir.get();
            }
        }
        @Override
        public void reset() {
            synchronized (StorageManager.this) {
                internalDir = null;
                externalDir = null;
                persistentDir = null;
            }
        }
    };
    /**
     * Always the application context resolved in getInstance, used for preferences, content
     * resolver and dir lookups.
     */
    private final Context appContext;
    /**
     * Null means not yet computed; filled by getStatus through updateStorageStatus and cleared by
     * resetLocations.
     */
    private StorageStatus status = null;
    /**
     * True if internal storage is targeted
     */
    private AtomicBoolean internalTargeted;
    /**
     * Set once findFontFile schedules a legacy copy or tries a provider import; after that
     * findFontFile stops migrating. resetLocations does not clear it.
     */
    private boolean fontCopyScheduled = false;
    private StorageManager(Context context) {
        appContext = context;
    }
    /**
     * Locks the class, while instance methods lock the instance, so the two kinds of lock are
     * independent.
     */
    public static synchronized StorageManager getInstance(Context context) {
        Context applicationContext = AppUtils.getApplicationContext(context);
        if (applicationContext == null) {
            // A null application context is refused rather than stored, since every lookup depends
            // on it.
            throw new IllegalStateException("applicationContext null");
        }
        StorageManager current = instance;
        // Compared by identity: another application context gets a fresh manager with empty
        // caches.
        if (current == null || current.appContext != applicationContext) {
            instance = new StorageManager(applicationContext);
        }
        return instance;
    }
    /**
     * Three roots resolved lazily and cached by the two implementations; reset forces the next
     * getter call to look them up again.
     */
    private interface StorageRoots {
        File getExternalDir();
        File getPersistentDir();
        File getInternalDir();
        /**
         * Clears the cached dirs.
         */
        void reset();
    }
    /**
     * Resolves the persistent dir under the "Android/data" dir of external
     * storage.
     *
     * @param external      the app's external files dir, or null
     * @param requireAccess if true, a dir that is neither readable nor
     *                      writable is not used
     */
    private File resolvePersistentDir(File external, boolean requireAccess) {
        // Example: external files dir /s/Android/data/p/files gives base /s/Android/data two
        // levels up; with no external dir the base is "Android/data" under the external storage
        // root.
        File permittedBase;
        if (external != null) {
            permittedBase = external.getParentFile().getParentFile();
        } else {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            if (externalStorageDirectory == null) return null;
            permittedBase = new File(externalStorageDirectory, "Android/data");
        }
        // A fixed child dir name under that base.
        File randomFile = new File(permittedBase, "com.example.dictapp");
        // A plain file sitting at that name is reported and deleted; if it is still a file
        // afterwards, the same name directly under the external storage root is used instead.
        if (randomFile.exists() && !randomFile.isDirectory()) {
            AnalyticsFacade.logErrorDetails("persistentDirIsFile",
                    String.valueOf(randomFile));
            FileUtils.deleteFile(randomFile);
            if (randomFile.exists() && !randomFile
                    .isDirectory()) {
                AppLog.w(LOG_TAG, "Still a file: " + randomFile + " so just " +
                        "using top-level");
                randomFile = new File(Environment.getExternalStorageDirectory(),
                        "com.example.dictapp");
            }
        }
        // ensureDirectorySafe must succeed, otherwise there is no persistent dir.
        if (!FileUtils.ensureDirectorySafe(randomFile)) return null;
        // Rejected only when both read and write are denied; a dir that is only readable or only
        // writable passes.
        if (requireAccess && !randomFile.canRead() && !randomFile.canWrite()) {
            AppLog.d(LOG_TAG, "not using persistent dir because canRead: " +
                    randomFile.canRead() + ", " + "canWrite: " + randomFile
                    .canWrite());
            return null;
        }
        return randomFile;
    }

    private boolean existsAt(StoragePreference strategy) {
        Object result = visitPersistentLocations(strategy, new LocationVisitor
                () {
            @Override
            public Object visit(File dir, StorageLocation location) {
                return checkFileExists(dir, location);
            }
        });
        // Identity check against Boolean.TRUE works because the check functions return that
        // constant or null.
        return result == Boolean.TRUE;
    }
    /**
     * @param strategy
     * @return true if writable
     */
    private boolean isDirAvailable(StoragePreference strategy) {
        Object result = visitPersistentLocations(strategy, new LocationVisitor
                () {
            @Override
            public Object visit(File dir, StorageLocation location) {
                return checkDirAvailable(dir, location);
            }
        });
        return result == Boolean.TRUE;
    }
    /**
     * Returns the first StagingDir openDirEntry builds while walking the preference's persistent
     * roots, or null if none is writable.
     */
    private StagingDir resolveStorageDir(final String filename, StoragePreference
            strategy) {
        return (StagingDir) visitPersistentLocations(strategy, new LocationVisitor() {
            @Override
            public Object visit(File dir, StorageLocation location) {
                return openDirEntry(filename, dir, location);
            }
        });
    }
    private static boolean matchesName(Matcher matcher, File publicFile) {
        // reset rebinds the shared Matcher to this name, and matches() needs the whole name to fit
        // the pattern.
        matcher.reset(publicFile.getName());
        return matcher.matches();
    }
    private static File getDeviceDownloadsDir() {
        // Only a model present in DEVICE_DOWNLOADS_DIRS gets a dir; others get null.
        String altName = (String) DEVICE_DOWNLOADS_DIRS.get(Build.MODEL);
        return altName == null ? null : new File(altName);
    }
    /**
     * Finds an existing child only; nothing is created, and a readable check applies only when
     * asked.
     */
    private static File findExistingChild(String relativePath, boolean requireReadable,
                                   File dir, StorageLocation location) {
        File desiredDir = new File(dir, relativePath);
        if (!desiredDir.exists()) return null;
        if (requireReadable && !desiredDir.canRead())
            return null;
        return desiredDir;
    }
    private File getDatabasesDir() {
        // meaningless database name only to fetch default databases dir
        File dbFile = appContext.getDatabasePath("test.db");
        return dbFile == null ? null : dbFile.getParentFile();
    }
    private static boolean collectFontName(LinkedHashSet names, File
            publicFile) {
        String extension = FileUtils.getFileExtension(publicFile);
        if (FONT_EXTENSIONS.contains(extension.toLowerCase(Locale.US))) {
            // filter out duplicate file names, first dir wins
            if (!names.add(publicFile.getName())) AppLog.d(LOG_TAG,
                    "font file already exists in other location: " + publicFile);
            // True for every font file, duplicates included; callers use the set, not what
            // listFilesFiltered returns.
            return true;
        } else {
            return false;
        }
    }
    /**
     * Returns null on purpose, so visitLocationsWith never stops early and every location of the
     * preference adds its readable fonts dir to the list.
     */
    private static File addFontsDir(List list, File persistentDir, StorageLocation location) {
        File fontsDir = new File(persistentDir, "fonts");
        if (fontsDir.exists() && fontsDir.canRead()) {
            list.add(fontsDir);
        }
        return null;
    }
    private static File findPluginDir(final String relativePath, File
            persistentDir, StorageLocation location) {
        File pluginsDir = new File(persistentDir, "plugins");
        File pluginDir = new File(pluginsDir, relativePath);
        // An existing readable plugin dir under plugins/ is returned as is.
        if (pluginDir.exists() && pluginDir.canRead()) return pluginDir;
        // rename legacy zh_* plugin dir to cmn_* dir
        if (relativePath.startsWith("cmn_")) {
            // Example: "cmn_abc" checks for "zh_abc"; substring(4) drops the "cmn_" prefix, and a
            // successful rename returns the new dir.
            String oldZhPluginName = "zh_" + relativePath.substring(4);
            File oldZhPluginDir = new File(pluginsDir, oldZhPluginName);
            if (oldZhPluginDir.exists() && FileUtils.renameFile
                    (oldZhPluginDir, pluginDir)) {
                AppLog.i(LOG_TAG, "Renamed legacy plugin dir from: " +
                        oldZhPluginDir + " to: " + pluginDir);
                return pluginDir;
            }
        }
        // Null lets the walk try the next location.
        return null;
    }
    private static File findPluginUpdateDir(final String relativePath, File
            persistentDir, StorageLocation location) {
        File pluginsDir = new File(persistentDir, "plugins");
        // Example: plugins/x is checked as plugins/x-update; only existence is checked, not
        // readability.
        File pluginUpdateDir = getUpdateFile(new File(pluginsDir, relativePath));
        if (pluginUpdateDir.exists()) return pluginUpdateDir;
        return null;
    }
    public static File getUpdateFile(File file) {
        // Appends "-update" to the whole path, the naming that applyPluginUpdate strips again.
        return new File(file.getPath() + "-update");
    }
    private static File createTempFileIn(String name, File tmpDir,
                                  StorageLocation location) {
        File tmpFile;
        try {
            // A blank name gets File.createTempFile with prefix "noname" and, with a null suffix,
            // the default ".tmp" suffix.
            if (TextHelper.isBlank(name)) tmpFile = File.createTempFile
                    ("noname", null, tmpDir);
            else {
                // A named file replaces anything already at that path.
                tmpFile = new File(tmpDir, name);
                FileUtils.deleteFile(tmpFile);
            }
            // only checks that the file can be created
            tmpFile.createNewFile();
            // Deleted after the probe, so the returned path does not exist yet; the caller creates
            // it.
            FileUtils.deleteFile(tmpFile);
        } catch (IOException e) {
            AppLog.w(LOG_TAG, "Unable to create temp file in cache dir (so " +
                    "not using): " + tmpDir);
            // Null lets the visitor try the next cache location.
            return null;
        }
        return tmpFile;
    }
    /**
     * Matches only regular files with extension "zip" whose name starts with this app's backup
     * prefix, so "k_backup_any.zip" matches whatever id follows.
     */
    private boolean isBackupZip(boolean requireReadable, File file) {
        if (!file.isFile()) return false;
        if (!"zip".equals(FileUtils.getFileExtension(file)))
            return false;
        String backupPrefix = getBackupPrefix(appContext);
        if (!file.getName().startsWith(backupPrefix)) return false;
        return !requireReadable || file.canRead();
    }
    /**
     * Replaces a plugin dir by its "-update" dir, if the given file is one.
     */
    private static boolean applyPluginUpdate(File persistentDir, File
            pluginUpdateDir) {
        // Only directories named "*-update" are applied; anything else is ignored.
        if (!pluginUpdateDir.isDirectory()) return false;
        String name = pluginUpdateDir.getName();
        if (!name.endsWith("-update")) return false;
        // Seven is the length of "-update", so "abc-update" becomes "abc".
        name = name.substring(0, name.length() - 7);
        File pluginDir = new File(persistentDir, name);
        AppLog.i(LOG_TAG, "Attempting to update plugin: " + pluginDir);
        if (FileUtils.renameFile(pluginUpdateDir, pluginDir)) {
            AppLog.i(LOG_TAG, "...successfully updated plugin: " + pluginDir);
        } else {
            AppLog.i(LOG_TAG, "...failed to update plugin: " + pluginDir);
        }
        // True even if the rename failed, after logging the outcome.
        return true;
    }
    /**
     * Applies pending plugin updates in the plugins dir of the given dir.
     */
    private static void trimPluginDirs(File dir) {
        // The filter runs only for its rename side effect; the listed array is discarded.
        if (dir == null) return;
        final File pluginsDir = new File(dir, "plugins");
        FileUtils.listFilesFiltered(pluginsDir, new FileFilter() {
            @Override
            public boolean accept(File file) {
                return applyPluginUpdate(pluginsDir, file);
            }
        });
    }
    /**
     * Lists matching files of the downloads dirs, keeping only the first file
     * of each name.
     */
    private SortedSet listFiles(FileFilter filter,
                                Comparator filenameSort) {
        // Insertion order records priority: app downloads dir first, then public downloads, then
        // the device dir.
        Set files = new LinkedHashSet();
        // The app downloads dir is looked up across persistent, external and internal roots, and
        // must be readable.
        File downloadsDir = findDir("downloads", StoragePreference
                .PREFER_PERSISTENT, true);
        if (downloadsDir != null) files.addAll(FileUtils.listFiles
                (downloadsDir, filter, null));
        collectFiles(getDownloadsDir(), filter, files);
        File deviceDir = getDeviceDownloadsDir();
        if (deviceDir != null) collectFiles(deviceDir, filter, files);
        // A null comparator falls back to File's natural path order.
        TreeSet selectedFiles = filenameSort == null ? new TreeSet() : new TreeSet
                (filenameSort);
        Set seenFilenames = new HashSet();
        for (Object object : files) {
            File file = (File) object;
            // Only the first file of each name is kept, so an earlier dir wins; the TreeSet then
            // re-sorts the survivors.
            if (seenFilenames.add(file.getName())) selectedFiles.add(object);
        }
        return selectedFiles;
    }
    private SortedSet listFilesMatching(Pattern pattern, Comparator comparator) {
        // One Matcher is created from an empty input and reused for every file the filter sees.
        final Matcher matcher = pattern.matcher("");
        return listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return matchesName(matcher, file);
            }
        }, comparator);
    }
    private static void collectFiles(File dir, FileFilter filter, Collection
            files) {
        if (dir == null) return;
        File[] backups = FileUtils.listFilesFiltered(dir, filter);
        // An empty listing adds nothing.
        if (backups.length == 0) return;
        files.addAll(Arrays.asList(backups));
    }
    private File findDir(final String relativePath, StoragePreference strategy,
                         final boolean requireReadable) {
        // Returns the first existing child of that path across the preference's persistent roots,
        // or null.
        return (File) visitPersistentLocations(strategy, new LocationVisitor() {
            @Override
            public Object visit(File dir, StorageLocation location) {
                return findExistingChild(relativePath, requireReadable, dir, location);
            }
        });
    }
    public static void checkPersistentPath(Context context) {
        checkPersistentDirPath(context);
    }
    /**
     * The root dir of the plugins, where installs are staged.
     */
    public StagingDir getBaseDir() {
        // Uses the internal/external target choice, so the result moves with updateStorageStatus.
        return resolveStorageDir("plugins", getStoragePreference());
    }
    /**
     * Reports if the parent of the external files dir is not the standard
     * "Android/data" dir.
     */
    public static void checkPersistentDirPath(Context context) {
        File androidDataDir = null;
        File externalFilesDir = null;
        try {
            externalFilesDir = context.getExternalFilesDir(null);
            // With no external files dir there is nothing to compare and nothing is reported.
            if (externalFilesDir == null) return;
            androidDataDir = null;
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            if (externalStorageDirectory == null) return;
            androidDataDir = new File(externalStorageDirectory, "Android/data");
            // Two levels up from .../Android/data/<pkg>/files should be the Android/data dir.
            File parentDir = externalFilesDir.getParentFile().getParentFile();
            // Only reports a mismatch; no path is changed.
            if (!androidDataDir.getAbsolutePath().equals(parentDir.getAbsolutePath())) {
                AnalyticsFacade.createEvent(AnalyticsFacade.LogCategory.COMPAT,
                        "persistentPathNonStandard").withValue("externalFilesDir",
                        externalFilesDir).withValue("androidDataDir", androidDataDir).send();
            }
        } catch (Exception e) {
            // Any exception here, including from a missing parent dir, becomes an error event
            // instead of being thrown.
            AnalyticsFacade.createErrorEvent(AnalyticsFacade.LogCategory.IO,
                    "persistentDirPathCheckError", e).withStackTrace().withValue(
                    "externalFilesDir", externalFilesDir).withValue("androidDataDir",
                    androidDataDir).send();
        }
    }
    public Context getContext() {
        return appContext;
    }
    /**
     * Tried in order: persistent root's downloads, external root's downloads, the device-specific
     * dir only if it exists and is writable, then public Downloads; null if none works.
     */
    public synchronized File getDownloadsDirectory() {
        File appDownloads = PERSISTENT_LOCATIONS.getPersistentDir();
        if (appDownloads != null) {
            appDownloads = new File(appDownloads, "downloads");
            if (FileUtils.ensureWritableDirectory(appDownloads)) return appDownloads;
        }
        appDownloads = PERSISTENT_LOCATIONS.getExternalDir();
        if (appDownloads != null) {
            appDownloads = new File(appDownloads, "downloads");
            if (FileUtils.ensureWritableDirectory(appDownloads)) return appDownloads;
        }
        String altName = (String) DEVICE_DOWNLOADS_DIRS.get(Build.MODEL);
        if (altName != null) {
            appDownloads = new File(altName);
            if (appDownloads.exists() && FileUtils.canWriteFile
                    (appDownloads)) return appDownloads;
        }
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (directory != null && FileUtils.ensureWritableDirectory(directory)) return directory;
        return null;
    }
    public SortedSet listBackupsFor(Uri publicFile,
                                    boolean downloading) {
        // Example: segments "a" and "b" match names like "dpa_a_b_003.zip".
        Pattern pattern = buildBackupPattern(publicFile, downloading);
        // Sorted highest three-digit version first, then by path.
        return listFilesMatching(pattern, FILE_VERSION_COMPARATOR);
    }
    public SortedSet<File> listBackups(final boolean requireReadable) {
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File publicFile) {
                return isBackupZip(requireReadable, publicFile);
            }
        };
        // The persistent-preferred backups dir wins; the public downloads dir is used only when
        // that gives no files, and results are not merged.
        File backupDirectory = findDir("backups",
                StoragePreference
                        .PREFER_PERSISTENT, requireReadable);
        if (backupDirectory != null) {
            SortedSet files = FileUtils.listFiles(backupDirectory, filter,
                    FileUtils.FILE_MODIFIED_COMPARATOR);
            if (!files.isEmpty()) return files;
        }
        backupDirectory = getDownloadsDir();
        if (backupDirectory != null) {
            SortedSet files = FileUtils.listFiles(backupDirectory, filter,
                    FileUtils.FILE_MODIFIED_COMPARATOR);
            if (!files.isEmpty()) return files;
        }
        // No backups anywhere gives a shared empty set.
        return FileUtils.EMPTY_FILE_SET;
    }
    public File findDownloadedFile(Plugin plugin) {
        String fileName = plugin.getZipName(appContext);
        if (fileName == null) return null;
        // Access isn't required here, so the persistent dir is used even when it is neither
        // readable nor writable, and the cache is bypassed.
        File internalDownloadsDir = resolvePersistentDir(getAppExternalDir(), false);
        if (internalDownloadsDir != null) {
            File downloadedFile = new File(internalDownloadsDir, "downloads/" +
                    fileName);
            if (downloadedFile.exists()) return downloadedFile;
        }
        File downloadedFile = getDownloadsDir();
        downloadedFile = downloadedFile == null ? null : new File(downloadedFile,
                fileName);
        // Null when the public downloads dir is unavailable.
        if (downloadedFile != null && downloadedFile.exists()) {
            return downloadedFile;
        }
        File deviceDir = getDeviceDownloadsDir();
        if (deviceDir != null) {
            downloadedFile = new File(deviceDir, fileName);
            // The device-specific dir is tried last.
            if (downloadedFile.exists()) return downloadedFile;
        }
        return null;
    }
    public synchronized void resetLocations() {
        // Both caches and both derived fields are cleared together, so the next access recomputes
        // dirs, target choice and status.
        PERSISTENT_LOCATIONS.reset();
        CACHE_DIRS.reset();
        status = null;
        internalTargeted = null;
    }

    /**
     * Copies the content of the given uri to a tmp file, unless the uri
     * already refers to a local file.
     *
     * @return the file, or null if it could not be copied
     */
    public File importBackup(Uri contentUri, Context context){
        if(contentUri == null){
            return null;
        }
        // A URI that maps to a local file is returned without copying.
        File localFile = FileUtils.uriToFile(contentUri);
        if(localFile != null){
            return localFile;
        }

        ContentResolver resolver = context.getContentResolver();
        String fileName = AppUtils.getFileNameFromUri(contentUri, context);
        AppLog.i(LOG_TAG, "Parsing contentUri: " + contentUri);
        File tmpFile = null;
        // try-with-resources closes the stream on success, on the early null return and on
        // failure.
        try (InputStream newIn = resolver.openInputStream(contentUri)) {
            // Only the last path part of the display name is kept, so the copy lands inside the
            // tmp dir.
            String desiredFileName = toLocalFileName(fileName);
            // The tmp file is placed in the cache roots of the current internal/external
            // preference.
            tmpFile = createTmpFile(desiredFileName, getStoragePreference());
            if (tmpFile == null) return null;
            FileUtils.writeStreamToFile(newIn, tmpFile, false);
        } catch (Exception e) {
            AppLog.error(LOG_TAG, "Unable to process backup file at uri: " +
                    contentUri + " because: " + e.getMessage());
            if (tmpFile != null) {
                AppLog.i(LOG_TAG, "deleting tmp file: " + tmpFile);
                FileUtils.deleteFile(tmpFile);
            }
            // A partial copy is deleted first; SecurityException is then rethrown so callers can
            // react to missing access, while other failures give null.
            if (e instanceof SecurityException) throw (SecurityException) e;
            return null;
        }
        return tmpFile;
    }
    private static String toLocalFileName(String fileName) {
        // Example: "../x.zip" becomes "x.zip"; null, "." and ".." become "unknown_name".
        if (fileName == null) return "unknown_name";
        String name = new File(fileName).getName();
        if (".".equals(name) || "..".equals(name)) return "unknown_name";
        return name;
    }
    /**
     * Finds a readable font file with the given name. If allowed, schedules
     * copying a font from the legacy dir, or imports it from another edition
     * of the app.
     *
     * @param name
     * @return the font file, or null if not found
     */
    public File findFontFile(String name, boolean mayMigrate) {
        // Font dirs come in order external, internal, then persistent, so the first readable match
        // wins.
        for (File fontDir : getFontDirs()) {
            File fontFile = new File(fontDir, name);
            if (!fontFile.exists() || !fontFile.canRead()) continue;
            // Without migration, or after a copy was already scheduled, the match is returned as
            // is.
            if (!mayMigrate || fontCopyScheduled) return fontFile;
            File legacyFontsDir = getLegacyFontsDir();
            // Only a font found in the legacy persistent fonts dir is copied; fonts elsewhere are
            // returned unchanged.
            if (legacyFontsDir == null || !legacyFontsDir.getAbsolutePath()
                    .equals(fontDir.getAbsolutePath())) return fontFile;
            try {
                StagingDir defaultDir = getFontsDir();
                if (defaultDir == null) return fontFile;
                // The copy is staged through the standard fonts dir and runs asynchronously; the
                // legacy file is returned meanwhile.
                TempFileTarget tmpFile = defaultDir.createTempFile(name);
                AppLog.i(LOG_TAG, "detected custom font file in legacy dir. " +
                        "Scheduling copy: " + name);
                tmpFile.copyFileAsync(fontFile);
                // Set only after scheduling succeeded, so an IOException leaves it false and a
                // later call tries again.
                fontCopyScheduled = true;
            } catch (IOException e) {
                AppLog.errorWithException(LOG_TAG, "Unable to copy legacy " +
                        "font file: " + fontFile + " to standard location", e);
            }
            return fontFile;
        }
        // Not found anywhere: the flag is set before importing, so a provider import is tried at
        // most once per instance even if it fails.
        if (!mayMigrate || fontCopyScheduled) return null;
        fontCopyScheduled = true;
        AppEdition fontsApp = getFontSourceApp(appContext);
        if (fontsApp == null) return null;
        // No URI for this name and package means nothing to import.
        Uri sourceFileUri = FileUris.getFontUri(name, fontsApp.packageName);
        if (sourceFileUri == null) return null;
        InputStream input = null;
        try {
            long start = SystemClock.uptimeMillis();
            ContentResolver resolver = appContext.getContentResolver();
            input = resolver.openInputStream(sourceFileUri);
            if (input == null) return null;
            AppLog.d(LOG_TAG, "starting to import font file: " + name + " " +
                    "from " + fontsApp);
            TempFileTarget destination = openFontWriter(name);
            File tmpFile = destination.getTmpFile();
            if (tmpFile == null) throw new IllegalStateException("could not " +
                    "get tmp location to write font file to: " + name);
            // Written to the tmp file first and moved into place by commit.
            FileUtils.writeStreamToFile(input, tmpFile, true);
            destination.commit();
            long time = SystemClock.uptimeMillis() - start;
            AppLog.d(LOG_TAG, "Successfully imported font file: " + name +
                    " from " + fontsApp + " (took: " + time + "ms)");
            // Loaded fonts are reloaded after the import.
            FontLoader loader = FontLoader.getInstance(ChinesePrefs
                    .getInstance(appContext));
            if (loader != null) {
                AppLog.d(LOG_TAG, "refreshing custom font prefs (after import" +
                        " from provider): " + name);
                loader.reload();
            }
            // Recursing with migration off finds the committed file in the font dirs without
            // importing again.
            return findFontFile(name, false);
        } catch (Exception e) {
            // On failure the exception is logged, the stream closed and null returned.
            AppLog.errorWithException(LOG_TAG, "", e);
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }
    /**
     * @param name File name of the target font
     * @return the target to write the font file to
     * @throws IOException if there is nowhere to put it
     */
    public TempFileTarget openFontWriter(String name) throws IOException {
        // Same staging dir as getFontsDir, external first.
        StagingDir fontsDir = getFontsDir();
        if (fontsDir == null) {
            AppLog.error(LOG_TAG, "We have nowhere to put the font file!");
            throw new IOException("Unable to get writable fonts dir");
        }
        return fontsDir.createTempFile(name);
    }
    public String[] listFontNames() {
        // Preserves discovery order, so the names come out in font-dir priority order.
        final LinkedHashSet filteredUniqueFiles = new LinkedHashSet();
        FileFilter fontFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return collectFontName(filteredUniqueFiles, pathname);
            }
        };
        File[] fontDirs = getFontDirs();
        for (File fontDir : fontDirs)
            FileUtils.listFilesFiltered(fontDir, fontFilter);
        // Passing an empty array makes toArray allocate a String array of the right size.
        return (String[]) filteredUniqueFiles.toArray(TextHelper.emptyArray);
    }
    public StagingDir getFontsDir() {
        // Fonts are written to external storage first, then internal.
        return resolveStorageDir("fonts",
                StoragePreference.PREFER_EXTERNAL);
    }
    /**
     * Replaces the database file with the given stream, removing the old file
     * and its wal and shm files.
     *
     * @param databaseStream
     * @param dbName
     * @return the restored database file
     * @throws IOException
     */
    public File restoreDatabase(InputStream databaseStream, String dbName)
            throws IOException {
        // A missing databases dir is an IOException, not a null return.
        File targetDir = getDatabasesDir();
        if (targetDir == null) {
            throw new IOException("Unable to get app databases directory");
        }
        File dbFile = new File(targetDir, dbName);
        AppLog.d(LOG_TAG, "Restoring: " + dbFile);
        // Written to "<db>.tmp" first, so a failing stream leaves the old database untouched.
        File tmpFile = new File(dbFile.getPath() + ".tmp");
        try {
            FileUtils.writeStreamToFile(databaseStream, tmpFile, false);
            // The old file is removed only after the new content is fully written.
            if (dbFile.exists() && !FileUtils.deleteFile(dbFile)) throw new
                    IOException("Unable to remove old dbFile: " + dbFile);
            // The old -wal and -shm journal files are removed so SQLite does not apply them to the
            // restored file.
            File walFile = new File(dbFile.getPath() + "-wal");
            if (walFile.exists()) {
                AppLog.i(LOG_TAG, "deleting wal file: " + walFile);
                FileUtils.deleteFile(walFile);
            }
            File shmFile = new File(dbFile.getPath() + "-shm");
            if (shmFile.exists()) {
                AppLog.i(LOG_TAG, "deleting shm file: " + shmFile);
                FileUtils.deleteFile(shmFile);
            }
            // Rename failure is reported; the old database is already gone by then.
            if (!tmpFile.renameTo(dbFile)) throw new IOException("Unable to " +
                    "rename: " + tmpFile + " to: " + dbFile);
        } finally {
            // After a successful rename the tmp path no longer exists; after a failure this
            // removes the partial copy.
            FileUtils.deleteFile(tmpFile);
        }
        return dbFile;
    }
    /**
     * Finds the backup file in the persistent and external backups dirs,
     * then in the downloads dirs.
     *
     * @param requireReadable if true, only a readable file is returned
     * @return the file, or null if no such file found
     */
    public File findBackupFile(boolean requireReadable) {
        File result;
        // The exact name for this install, unlike listBackups which accepts any name with the
        // backup prefix.
        String backupName = backupName();
        // Tried in order: persistent backups, external backups, the device dir, then public
        // downloads; the first existing (and readable if asked) file wins.
        File persistentDir = PERSISTENT_LOCATIONS.getPersistentDir();
        if (persistentDir != null) {
            File backupDir = new File(persistentDir, "backups");
            result = new File(backupDir, backupName);
            if (result.exists() && (!requireReadable || result.canRead())) return
                    result;
        }
        File externalDir = PERSISTENT_LOCATIONS.getExternalDir();
        if (externalDir != null) {
            File backupDir = new File(externalDir, "backups");
            result = new File(backupDir, backupName);
            if (result.exists() && (!requireReadable || result.canRead())) return
                    result;
        }
        File deviceBackupDir = getDeviceDownloadsDir();
        if (deviceBackupDir != null) {
            result = new File(deviceBackupDir, backupName);
            if (result.exists() && (!requireReadable || result.canRead())) return
                    result;
        }
        File downloadsDir = getDownloadsDir();
        if (downloadsDir != null) {
            result = new File(downloadsDir, backupName);
            if (result.exists() && (!requireReadable || result.canRead())) return
                    result;
        }
        return null;
    }
    /**
     * Prefers the user's chosen backup dir, otherwise the backups dir.
     *
     * @return
     * @throws IOException
     */
    public StagedFile openBackupWriter() throws IOException {
        // A user-chosen document dir takes priority; otherwise the backup is staged in a local
        // backups dir.
        StagedFile zipBackup = openZipBackup();
        if (zipBackup != null) return zipBackup;
        return openBackupFile();
    }
    /**
     * @return null if no backup dir uri was chosen
     */
    private StagedFile openZipBackup() {
        Uri backupUri = UserPreferences.getInstance(appContext)
                .getBackupDirUri();
        // No chosen URI means the local backups dir is used.
        if (backupUri == null) return null;
        String backupName = backupName();
        // A preference picks between writing through a temp file and writing straight to the
        // document.
        boolean useTempFile = AppPreferences.isBackupUsingTempFile
                (appContext);
        return useTempFile ? TempDocumentBackupWriter.fromUri(backupUri,
                "application/zip", backupName, appContext) :
                DocumentBackupWriter.fromUri(backupUri,
                        "application/zip", backupName, appContext);
    }
    private String backupName() {
        return backupNameFor(appContext);
    }
    /**
     * @return the target that we will write to
     * @throws IOException if there is nowhere to put it
     */
    public TempFileTarget openBackupFile() throws IOException {
        StagingDir backupsDir = getBackupsDirForWrite();
        if (backupsDir == null) throw new IOException("Unable to get " +
                "writable backups dir");
        // The tmp target is named after this install's backup name.
        return backupsDir.createTempFile(backupName());
    }
    public StagingDir getBackupsDirForWrite() {
        // Persistent is preferred, then external, then internal; if none is writable, public
        // downloads, then external only.
        StagingDir backupsDir = resolveStorageDir("backups",
                StoragePreference.PREFER_PERSISTENT);
        if (backupsDir == null) {
            File downloadsDir = getDownloadsDir();
            if (FileUtils.ensureWritableDirectory(downloadsDir)) {
                // The downloads dir serves as both target and tmp dir, so staged files sit next to
                // finished ones.
                backupsDir = new StagingDir(downloadsDir, downloadsDir);
                AppLog.i(LOG_TAG, "Using non-standard backups dir " +
                        "(because persistent dir unavailable): " + downloadsDir);
            }
            if (backupsDir == null) {
                backupsDir = resolveStorageDir("backups",
                        StoragePreference.EXTERNAL_ONLY);
                if (backupsDir != null) {
                    AppLog.i(LOG_TAG, "Using non-standard external backups " +
                            "dir (because persistent dirs unavailable): " +
                            downloadsDir);
                }
            }
        }
        return backupsDir;
    }
    /**
     * A new log file in the logs dir, which is written to directly.
     */
    public File getLogFile() throws IOException {
        // Unlike openLogWriter, the returned file is in the target dir and written there directly,
        // without staging.
        StagingDir logsDir = resolveStorageDir("logs",
                StoragePreference.PREFER_EXTERNAL);
        if (logsDir == null) {
            throw new IOException("Unable to get writable logs dir");
        }
        // Old logs are pruned each time a log file is handed out.
        clearOldLogs();
        // The name carries version code and timestamp, so each call yields a new file.
        return new File(logsDir.getTargetDir(), getLogFileName());
    }
    public TempFileTarget openLogWriter() throws IOException {
        String logFileName = getLogFileName();
        StagingDir logsDir = resolveStorageDir("logs",
                StoragePreference.PREFER_EXTERNAL);
        if (logsDir == null) {
            AppLog.error(LOG_TAG, "We have nowhere to put the log file!");
            throw new IOException("Unable to get writable logs dir");
        }
        clearOldLogs();
        // Staged log target; clearOldLogs has already run.
        return logsDir.createTempFile(logFileName);
    }
    public File findPluginFile(final String relativePath) {
        // Returns the first readable plugin dir across the preferred roots, renaming a legacy
        // "zh_" dir when found.
        return (File) visitPersistentLocations(getStoragePreference(), new LocationVisitor() {
            @Override
            public Object visit(File dir, StorageLocation location) {
                return findPluginDir(relativePath, dir, location);
            }
        });
    }
    /**
     * Directory for plugin resources
     */
    public StagingDir getPluginDir(String relativePath) {
        // The plugin path is nested under "plugins", and the StagingDir comes from the first
        // writable preferred root.
        return resolveStorageDir("plugins" +
                        File.separatorChar + relativePath, getStoragePreference());
    }
    /**
     * @param relativePath
     * @return the existing update dir of the plugin, or null
     */
    public File findUpdatedPlugin(final String relativePath) {
        // Returns the first existing "-update" dir of the plugin across the preferred roots, or
        // null.
        return (File) visitPersistentLocations(getStoragePreference(),
                new LocationVisitor() {
            @Override
            public Object visit(File dir, StorageLocation location) {
                return findPluginUpdateDir(relativePath, dir, location);
            }
        });
    }
    // null if not in expected location
    public File getDownloadFile(String legacyFileName) {
        // Public downloads first; a file found only in the device dir is reported as an analytics
        // event.
        File localizedDir = getDownloadsDir();
        File downloadFile = localizedDir == null ? null : new File
                (localizedDir, legacyFileName);
        if (downloadFile != null && !downloadFile.exists()) downloadFile = null;
        if (downloadFile == null) {
            String altPath = (String) DEVICE_DOWNLOADS_DIRS.get(Build.MODEL);
            if (altPath != null) {
                File altDownloads = new File(altPath);
                downloadFile = new File(altDownloads, legacyFileName);
                if (downloadFile.exists()) {
                    AnalyticsFacade.event("downloadsDirAlt").addParam("downloadsDir",
                            String.valueOf(localizedDir)).addParam("altDownloadsDir", altPath).send();
                } else downloadFile = null;
            }
        }
        return downloadFile;
    }
    public synchronized StorageStatus getStatus() {
        // Computed lazily; stays cached until resetLocations clears it.
        if (status == null) updateStorageStatus();
        return status;
    }
    /**
     * Deletes log files older than seven days.
     */
    public void clearOldLogs() {
        StagingDir logsDir = resolveStorageDir("logs", StoragePreference
                .PREFER_EXTERNAL);
        if (logsDir == null) return;
        File logDir = logsDir.getTargetDir();
        // Prunes only in a dir literally named "logs", so a fallback root dir is never swept.
        if (logDir == null || !"logs".equals(logDir.getName())) {
            AppLog.d(LOG_TAG, "Not clearing logs because not logs dir: " +
                    logDir);
            return;
        }
        FileFilter logFilter = new FileFilter() {
            // The prefix is read once when the filter is created.
            private String prefix = StorageManager.this.getLogPrefix();
            @Override
            public boolean accept(File publicFile) {
                String name = publicFile.getName();
                if (!name.endsWith(".txt")) return false;
                if (!name.startsWith(prefix)) return false;
                // 7 days
                if ((System.currentTimeMillis() - publicFile.lastModified()) >
                        604800000L) {
                    AppLog.i(LOG_TAG, "Deleting old log file: " + publicFile);
                    FileUtils.deleteFile(publicFile);
                }
                // The return value is unused; the filter is run only for its deletions.
                return true;
            }
        };
        FileUtils.listFilesFiltered(logsDir.getTargetDir(), logFilter);
    }
    public File getBackupsDir() {
        // Finds an existing readable backups dir; nothing is created.
        return findDir("backups", StoragePreference
                .PREFER_PERSISTENT, true);
    }
    public StagingDir getDir(StoragePreference preference) {
        // A null name makes the root itself the target.
        return resolveStorageDir(null, preference);
    }
    public StagingDir getDefaultDir() {
        return resolveStorageDir(null, getStoragePreference());
    }
    /**
     * Unlike resolveStorageDir, a missing dir is an IOException here.
     */
    public File getTmpDir(String name, StoragePreference preference) throws IOException {
        StagingDir dir = resolveStorageDir(name, preference);
        if (dir == null) {
            throw new IOException("Could not get tmp dir named: " + name);
        }
        return dir.getTmpDir();
    }
    /**
     * Creates a tmp file in the cache dirs, falling back to the system default
     * tmp dir unless only internal storage may be used.
     */
    public File createTmpFile(final String name, StoragePreference preference) {
        // Walks the cache roots, not the persistent ones.
        File tmpFile = (File) visitLocations(preference, new LocationVisitor() {
            @Override
            public Object visit(File dir, StorageLocation location) {
                return createTempFileIn(name, dir, location);
            }
        });
        if (tmpFile != null) return tmpFile;
        // Only INTERNAL_ONLY skips the fallback to the default temp dir and returns null.
        if (preference != StoragePreference.INTERNAL_ONLY) {
            try {
                // The millisecond count is long enough to meet createTempFile's three-character
                // prefix minimum.
                File systemTmpFile = File.createTempFile("" + System.currentTimeMillis(), null);
                AppLog.error(LOG_TAG, "Unable to create tmp file in cache dir (so " +
                        "using system default instead): " + systemTmpFile);
                return systemTmpFile;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
    private File getDownloadsDir() {
        return getPublicDownloadsDir(appContext);
    }
    private static File getPublicDownloadsDir(Context context) {
        File downloadsDirectory = Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_DOWNLOADS);
        // Reported when the public Downloads dir is null, or missing while storage is writable,
        // and only once per process.
        if ((downloadsDirectory == null || !downloadsDirectory.exists())
                && (downloadsDirectory == null || FileUtils
                .isStorageWritable(downloadsDirectory))
                && !downloadsDirMissingReported) {
            AppPreferences prefs = AppPreferences.getInstance(context);
            // The preference flag records that the report happened; the report itself is gated
            // only by the process flag.
            if (!prefs.getBoolean("downloadsDirNotExistsAlreadyReported", false)) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putBoolean("downloadsDirNotExistsAlreadyReported", true);
                prefEditor.apply();
            }
            AnalyticsFacade.logIssue(AnalyticsFacade.LogCategory.COMPAT,
                    "downloadsDirNotExists", downloadsDirectory);
            downloadsDirMissingReported = true;
        }
        // Returned even when it does not exist, so callers check existence themselves.
        return downloadsDirectory;
    }
    /**
     * @return the installed edition to import font files from, or null if no
     * such edition available
     */
    private static AppEdition getFontSourceApp(Context context) {
        AppEdition edition = AppEdition.fromContext(context);
        if (edition == null) return null;
        AppEdition sourceEdition = null;
        // A fixed switch maps the running edition to the edition it may import fonts from; two
        // editions have no source.
        switch (edition) {
            case HANPING_CHINESE_DICT_PRO:
                sourceEdition = AppEdition.HANPING_CHINESE_DICT_LITE;
                break;
            case HANPING_CANTODICT_PRO:
            case HANPING_CHINESE_DICT_LITE:
                sourceEdition = null;
                break;
            default:
                // The default case prefers one edition and falls back to the other when the first
                // isn't installed.
                sourceEdition = AppEdition.HANPING_CHINESE_DICT_PRO;
                if (!sourceEdition.isInstalled(context.getPackageManager()))
                    sourceEdition = AppEdition.HANPING_CHINESE_DICT_LITE;
                break;
        }
        if (sourceEdition == null) return null;
        // The chosen source must be installed, or there is nothing to import from.
        if (!sourceEdition.isInstalled(context.getPackageManager())) return null;
        return sourceEdition;
    }
    private File getLegacyFontsDir() {
        // The legacy fonts dir is the persistent root's "fonts" subdir, and only when it exists
        // and is readable.
        File persistentDir = PERSISTENT_LOCATIONS.getPersistentDir();
        if (persistentDir == null) return null;
        File fontsDir = new File(persistentDir, "fonts");
        if (fontsDir.exists() && fontsDir.canRead()) return fontsDir;
        return null;
    }
    private File[] getFontDirs() {
        final List dirs = new ArrayList();
        // PREFER_EXTERNAL visits external then internal, and addFontsDir returning null lets both
        // add their dir.
        visitPersistentLocations(StoragePreference.PREFER_EXTERNAL, new LocationVisitor() {
            @Override
            public Object visit(File persistentDir, StorageLocation location) {
                return addFontsDir(dirs, persistentDir, location);
            }
        });
        // The persistent fonts dir goes last; here only the root must be readable, and the fonts
        // dir must exist.
        File persistentDir = PERSISTENT_LOCATIONS.getPersistentDir();
        if (persistentDir != null && persistentDir.exists() && persistentDir
                .canRead()) {
            File fontsDir = new File(persistentDir, "fonts");
            if (fontsDir.exists()) dirs.add(fontsDir);
        }
        return (File[]) dirs.toArray(FileUtils.EMPTY_FILES);
    }
    /**
     * Builds the pattern of file names for the given uri's path segments,
     * e.g. "dpa_a_b_001.zip".
     */
    private static Pattern buildBackupPattern(Uri publicFile, boolean downloading) {
        // Example: segments "a" and "cmn" give
        // dpa_a_(?:zh|cmn)_\d{3}(?:_raw)?\.zip(?:\-\d+\.zip)?, matching "dpa_a_zh_001.zip" and
        // "dpa_a_cmn_012_raw.zip-2.zip". A URI with no segments gets no "dpa_" prefix.
        StringBuilder sb = new StringBuilder();
        List segments = publicFile.getPathSegments();
        for (Object segment2 : segments) {
            if (sb.length() == 0) sb.append("dpa_");
            else sb.append('_');
            final String segment = (String) segment2;
            if ("cmn".equals(segment)) {
                // also match legacy "zh" names
                sb.append("(?:").append("zh").append
                        ("|").append(segment).append(")");
            } else {
                sb.append(segment);
            }
        }
        sb.append("_\\d{3}(?:_raw)?\\.zip");
        // optional numeric suffix
        sb.append("(?:\\-\\d+\\.zip)?");
        // With downloading set, only names ending in ".downloading" match.
        if (downloading) sb.append("\\.downloading");
        AppLog.d(LOG_TAG, "dpa filename pattern: " + sb);
        return Pattern.compile(sb.toString());
    }
    private File getAppExternalDir() {
        // External files dir first, the external cache dir as fallback; null if neither can be
        // ensured.
        File files = appContext.getExternalFilesDir(null);
        if (files == null) files = appContext.getExternalCacheDir();
        if (files == null) return null;
        if (!FileUtils.ensureDirectorySafe(files)) return null;
        return files;
    }
    private File getAppInternalDir() {
        // Files dir first, the cache dir as fallback; null if neither can be ensured.
        File dir = FileUtils.getFilesDirectory(appContext);
        if (dir == null) dir = FileUtils.getCacheDirectory(appContext);
        if (dir == null) return null;
        if (!FileUtils.ensureDirectorySafe(dir)) return null;
        return dir;
    }
    /**
     * True only when both the internal and external roots are writable.
     */
    public boolean areDirsWritable() {
        File internalDir = PERSISTENT_LOCATIONS.getInternalDir();
        if (!FileUtils.canWriteFile(internalDir)) return false;
        File externalDir = PERSISTENT_LOCATIONS.getExternalDir();
        if (!FileUtils.canWriteFile(externalDir)) return false;
        return true;
    }
    /**
     * @return true if writable
     */
    public boolean canWritePreferred() {
        return isWritable(getStoragePreference());
    }
    private StoragePreference getStoragePreference() {
        // Only two outcomes: PREFER_INTERNAL when internal is targeted, otherwise PREFER_EXTERNAL.
        return isInternalTargeted() ? StoragePreference.PREFER_INTERNAL :
                StoragePreference.PREFER_EXTERNAL;
    }
    /**
     * @param preference
     * @return true if a tmp dir can be created in one of the locations
     */
    public boolean isWritable(StoragePreference preference) {
        // True when a probe dir can be created and removed in any root of the preference.
        Object result = visitPersistentLocations(preference, new LocationVisitor() {
            @Override
            public Object visit(File dir, StorageLocation location) {
                return checkTempDirWritable(dir, location);
            }
        });
        return result == Boolean.TRUE;
    }
    private String getLogFileName() {
        // Example: prefix "k-", version 12 and a timestamp give "k-12-<timestamp>.txt";
        // clearOldLogs matches the prefix and ".txt".
        return getLogPrefix() + AppUtils.getVersionCode(appContext) + "-"
                + AppUtils.getFileTimestamp(false) + ".txt";
    }
    private String getLogPrefix() {
        AppEdition app = AppEdition.fromContext(appContext);
        // Without a known edition the prefix is "dictapp-".
        return app == null ? "dictapp-" : app.key + "-";
    }
    /**
     * Visits the persistent storage locations until the visitor returns a
     * non-null result.
     */
    private Object visitPersistentLocations(StoragePreference strategy, LocationVisitor
            visitor) {
        return visitLocationsWith(strategy, visitor, PERSISTENT_LOCATIONS);
    }
    /**
     * @return true if internal storage is targeted
     */
    private synchronized boolean isInternalTargeted() {
        // A null flag, at first use or after resetLocations, triggers the full storage check.
        if (internalTargeted == null) updateStorageStatus();
        AtomicBoolean targeted = internalTargeted;
        return targeted != null && targeted.get();
    }
    /**
     * Visits the cache locations until the visitor returns a non-null result.
     */
    private Object visitLocations(StoragePreference strategy, LocationVisitor
            visitor) {
        return visitLocationsWith(strategy, visitor, CACHE_DIRS);
    }
    private static Object visitLocationsWith(StoragePreference strategy,
                                            LocationVisitor visitor, StorageRoots locations) {
        // Locations are tried in the preference's order; a root that resolves to null is skipped.
        for (StorageLocation source : strategy.locations) {
            File targetDir = source.resolveFrom(locations);
            if (targetDir == null) continue;
            Object status = visitor.visit(targetDir, source);
            if (status == null) continue;
            return status;
        }
        return null;
    }
}

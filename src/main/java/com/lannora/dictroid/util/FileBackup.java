/*
 * Represents a backup stored as a plain java.io.File and restores app data from it.
 * fromFileChecked checks that the file is readable and that its manifest spec is supported.
 * fromFile wraps it and turns a permission error into null, and findBackup tries candidate files
 * in a fixed order until one is accepted. isRestorable runs restoreFromFile, which re-checks the
 * spec, clears the ask-to-restore preference, opens the archive through openBackupStream and saves
 * the restored counts. A file allows random access, so openBackupStream looks up the "data" entry
 * directly instead of scanning a stream.
 */
package com.lannora.dictroid.util;

import android.content.Context;
import android.net.Uri;

import com.lannora.lib.common.AppResources;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.crypto.CipherInputStream;

public class FileBackup extends BackupSource {
    private static final String tag = "u";
    /**
     * The backup file, which also supplies the URI given to the superclass.
     */
    private final File file;

    public FileBackup(final File file, final BackupManifest manifest) {
        super(Uri.fromFile(file), manifest);
        this.file = file;
    }

    /**
     * If the archive has a "data" entry, that entry is decrypted through the manifest and read as
     * the inner zip. Otherwise the file itself is read as a plain zip.
     */
    private static ZipInputStream openBackupStream(final File file, final BackupManifest manifest) throws IOException {
        ZipFile zipFile = new ZipFile(file);
        ZipEntry ze = zipFile.getEntry("data");
        if (ze != null) {
            InputStream in = zipFile.getInputStream(ze);
            CipherInputStream c = manifest.getArchiveUrl().decrypt(in);
            // The ZipFile must stay open while the entry stream is read, so it is closed only when
            // the returned stream is closed. The close is in a finally block, so a failure in
            // super.close() still releases it.
            return new ZipInputStream(c) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        zipFile.close();
                    }
                }
            };
        } else {
            // No entry is named "data", so the ZipFile is released and the file is reopened as a
            // buffered sequential stream.
            zipFile.close();
            AppLog.debug(tag, "Restoring from unencrypted backup file: " + file);
            return new ZipInputStream(new BufferedInputStream(new FileInputStream(file), 16384));
        }
    }

    /**
     * @param file Backup file
     * @return Backup metadata if backup file can be restored from, null otherwise
     */
    public static BackupSource fromFile(final File file, final Context context) {
        try {
            return fromFileChecked(file, context);
        } catch (final PermissionNotGrantedException e) {
            AppLog.info(tag, "not using backup because no permission to read it: " + file);
            return null;
        }
    }

    /**
     * Candidates are tried in this order: the file from storageManager.findBackupFile(true), then
     * each file from listBackups(false), then the default download location, but only when
     * includeDefaultLocation is true. The first file that fromFile accepts is returned, or null
     * when none is accepted.
     */
    protected static BackupSource findBackup(final boolean includeDefaultLocation,
                                             final StorageManager storageManager) {
        BackupSource result;
        final Context context = storageManager.getContext();
        final File file = storageManager.findBackupFile(true);
        if (file != null) {
            result = fromFile(file, context);
            if (result != null) return result;
        }
        for (final File f : storageManager.listBackups(false)) {
            result = fromFile(f, context);
            if (result != null) {
                AppLog.info(tag, "Using other backup file: " + result);
                return result;
            }
        }
        if (includeDefaultLocation) {
            result = fromDefaultLocation(storageManager);
            if (result != null) return result;
        }
        return null;
    }

    /**
     * Returns null for a missing file, a name starting with "dpa_", an unreadable file, an
     * unreadable manifest, or a manifest that is legacy or newer than supported. Every case except
     * the first two is logged.
     */
    public static BackupSource fromFileChecked(final File file, final Context context) throws PermissionNotGrantedException {
        if (file.exists() && !file.getName().startsWith("dpa_")) {
            if (!file.canRead()) {
                AppLog.warning(tag, "There is a backup file but we cannot read it: " + file);
                return null;
            }
            BackupManifest m = BackupManifest.fromFile(file, context);
            if (m == null) {
                AppLog.debug(tag, "Unable to read manifest from backup file: " + file);
                return null;
            }
            if (m.isLegacy(context)) {
                AppLog.info(tag, "Backup too old: " + m);
                return null;
            }
            if (m.isNewerSpec(context)) {
                AppLog.info(tag, "Backup too new: " + m);
                return null;
            }
            return new FileBackup(file, m);
        }
        return null;
    }

    public static BackupSource fromDefaultLocation(final StorageManager storageManager) {
        // Looks up a fixed file name in the storage manager's download location and returns null
        // when that gives no file.
        File file = storageManager.getDownloadFile("hanping-v1.backup");
        if (file == null) return null;
        return fromFile(file, storageManager.getContext());
    }

    /**
     * The spec checks run again so a refused manifest leaves preferences untouched. The
     * ask-to-restore flag is then cleared before the attempt, so it stays cleared on failure.
     */
    private static boolean restoreFromFile(final File file, final BackupManifest manifest, final StorageManager storageManager) {
        if (manifest.isLegacy(storageManager.getContext())) {
            AppLog.info(tag, "Backup too old: " + manifest);
            return false;
        }
        if (manifest.isNewerSpec(storageManager.getContext())) {
            AppLog.info(tag, "Backup too new: " + manifest);
            return false;
        }
        AppPreferences prefs = AppPreferences.getInstance(storageManager.getContext());
        BackupSource.setOkayToAskUserToRestore(false, prefs);

        try {
            try (ZipInputStream zin = openBackupStream(file, manifest)) {
                // Example: spec version 0 saves the count returned by countRestoredRows. Version 1
                // or above restores through restoreFromZip and saves the manifest's vocab count.
                if (manifest.getSpecVersion() < 1) {
                    final int tableCount = countRestoredRows(zin, storageManager);
                    BackupSource.saveLastUserData(manifest.getTimeMillis(), tableCount, prefs);
                } else {
                    restoreFromZip(zin, storageManager);
                    BackupSource.saveLastUserData(manifest.getTimeMillis(), manifest.getVocabCount(), prefs);
                }
            }
            return true;
        } catch (Exception e) {
            AppLog.errorWithException(tag, "Unable to restore data: " + e.getMessage(), e);
            Toaster.showResToast(storageManager.getContext(), AppResources.StringRes.restoreFailed, e.getMessage());
            return false;
        }
    }

    @Override
    public String describeLocal(boolean friendly, Context context) {
        return FileUtils.getFileDisplayPath(file, friendly);
    }

    @Override
    public long getSizeBytes() {
        return file.length();
    }

    @Override
    protected boolean isRestorable(Context context) {
        // Runs the full restore and reports whether it succeeded.
        return restoreFromFile(file, manifest, StorageManager.getInstance(context));
    }

    @Override
    public boolean isAvailable() {
        return file.exists();
    }

    @Override
    public String getLocation() {
        return file.getName();
    }
}

/*
 * Represents a backup stored as a Storage Access Framework document and restores app data from it.
 * fromDocumentFile reads the manifest and accepts only backups whose spec is neither legacy nor
 * newer than the app supports. findBackup applies that check to the one expected file in the
 * backup folder. A restore starts at isRestorable, which calls restoreFromDocument: it re-checks
 * the spec, clears the ask-to-restore preference, opens the archive through openBackupStream and
 * saves the restored counts to preferences. A content URI can only be read forward, so finding out
 * whether the archive is encrypted costs a scan, and a plain archive must then be opened a second
 * time.
 */
package com.lannora.dictroid.util;

import android.content.Context;
import android.net.Uri;

import com.lannora.lib.common.AppResources;


import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.CipherInputStream;

public class DocumentBackup extends BackupSource {
    private static final String tag = "t";
    /**
     * The document holding the backup; its URI is passed to the superclass, and it answers the
     * size, existence and name queries below.
     */
    private final DocumentInfo documentFile;

    public DocumentBackup(final DocumentInfo documentFile, final BackupManifest manifest) {
        super(documentFile.getUri(), manifest);
        this.documentFile = documentFile;
    }

    /**
     * Scans the outer zip for an entry named "data". If one is found, that entry is decrypted
     * through the manifest's getArchiveUrl().decrypt and read as the inner zip. If no entry has
     * that name, the whole file is read as a plain zip. It is reopened from the start because the
     * content stream cannot be rewound after the scan.
     */
    private static ZipInputStream openBackupStream(final DocumentInfo documentFile, final BackupManifest manifest, final Context context) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(documentFile.getUri());
        // openInputStream can return null, so this is turned into an exception and the restore
        // reports a failure.
        if (in == null) throw new IllegalStateException("openInputStream null: " + documentFile.getUri());
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in, 16384));
        ZipEntry entry;
        try {
            while ((entry = zin.getNextEntry()) != null) {
                if ("data".equals(entry.getName())) {
                    // At this point zin sits at the start of the "data" entry, so the decrypting
                    // stream reads only that entry's bytes.
                    CipherInputStream c = manifest.getArchiveUrl().decrypt(zin);
                    return new ZipInputStream(c);
                }
            }
        } catch (IOException | RuntimeException e) {
            try {
                zin.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
        // This line is reached only when the scan ran out of entries without finding "data".
        in.close();
        AppLog.debug(tag, "Restoring from unencrypted backup file: " + documentFile);
        InputStream in2 = context.getContentResolver().openInputStream(documentFile.getUri());
        if (in2 == null)
            throw new IllegalStateException("openInputStream null second time: " + documentFile.getUri());
        return new ZipInputStream(new BufferedInputStream(in2, 16384));
    }

    /**
     * Logs the reason and returns null when the manifest can't be read, is legacy, or is newer
     * than supported, in that order. An unreadable manifest never reaches the version tests.
     */
    public static DocumentBackup fromDocumentFile(final DocumentInfo documentFile, final Context context) {
        BackupManifest m = BackupManifest.fromDocument(documentFile, context);
        if (m == null) {
            AppLog.debug(tag, "Unable to read manifest from backup file: " + documentFile);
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
        return new DocumentBackup(documentFile, m);
    }

    public static DocumentBackup findBackup(final Context context) {
        DocumentInfo dir = findBackupFile(context);
        if (dir != null) {
            DocumentBackup bf = DocumentBackup.fromDocumentFile(dir, context);
            if (bf != null) return bf;
        }
        return null;
    }

    /**
     * Prefers the backup folder URI saved in user preferences. It falls back to the storage
     * manager's backups directory when no URI is saved or the URI doesn't resolve, and returns
     * null when neither exists. Only a child named by StorageManager.backupNameFor that exists and
     * is readable is returned.
     */
    private static DocumentInfo findBackupFile(final Context context) {
        final Uri backupDirUri = UserPreferences.getInstance(context).getBackupDirUri();
        DocumentInfo dir = backupDirUri != null ? DocumentInfo.fromUri(context, backupDirUri) : null;
        if (dir == null) {
            final File backupsDir = StorageManager.getInstance(context).getBackupsDir();
            if (backupsDir == null) return null;
            dir = DocumentInfo.fromFile(backupsDir);
        }
        final DocumentInfo f = dir.findChild(StorageManager.backupNameFor(context));
        if (f != null && f.exists() && f.canRead()) return f;
        return null;
    }

    /**
     * The version checks run again here, so a refused manifest is rejected before any preference
     * is changed.
     */
    private static boolean restoreFromDocument(final DocumentInfo documentFile, final BackupManifest manifest, final Context context) {
        if (manifest.isLegacy(context)) {
            AppLog.info(tag, "Backup too old: " + manifest);
            return false;
        }
        if (manifest.isNewerSpec(context)) {
            AppLog.info(tag, "Backup too new: " + manifest);
            return false;
        }
        AppPreferences prefs = AppPreferences.getInstance(context);
        // The flag is cleared before the restore is attempted, so it stays cleared even when the
        // restore below fails.
        BackupSource.setOkayToAskUserToRestore(false, prefs);
        try {
            try (ZipInputStream zin = openBackupStream(documentFile, manifest, context)) {
                final StorageManager storageManager = StorageManager.getInstance(context);
                // Example: a manifest with spec version 0 takes the first branch and saves the
                // count returned by countRestoredRows. Version 1 or higher restores through
                // restoreFromZip and saves the vocab count stored in the manifest.
                if (manifest.getSpecVersion() < 1) {
                    final int tableCount = countRestoredRows(zin, storageManager);
                    BackupSource.saveLastUserData(manifest.getTimeMillis(), tableCount, prefs);
                } else {
                    restoreFromZip(zin, storageManager);
                    BackupSource.saveLastUserData(manifest.getTimeMillis(), manifest.getVocabCount(), prefs);
                }
                prefs.edit().commit();
            }
            return true;
        } catch (Exception e) {
            AppLog.errorWithException(tag, "Unable to restore data: " + e.getMessage(), e);
            Toaster.showResToast(context, AppResources.StringRes.restoreFailed, e.getMessage());
            return false;
        }
    }

    @Override
    public String describeLocal(boolean friendly, Context context) {
        // Returns null when there is no display name. Otherwise it returns the parent folder's
        // display path, a newline, and the file name.
        final String backupFilename = documentFile.getDisplayName();
        if (TextHelper.isBlank(backupFilename)) {
            AppLog.warning(tag, "Unable to get name for: " + documentFile);
            return null;
        }
        final DocumentInfo backupDir = documentFile.getParentDocument();
        return FileUtils.getUriDisplayPath(backupDir.getUri(), friendly, context) + '\n' + backupFilename;
    }

    @Override
    public long getSizeBytes() {
        return documentFile.length();
    }

    @Override
    protected boolean isRestorable(Context context) {
        // Runs the full restore and returns whether it succeeded.
        return restoreFromDocument(documentFile, manifest, context);
    }

    @Override
    public boolean isAvailable() {
        return documentFile.exists();
    }

    @Override
    public String getLocation() {
        return documentFile.getDisplayName();
    }
}

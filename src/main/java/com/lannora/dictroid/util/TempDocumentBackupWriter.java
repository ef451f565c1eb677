/*
 * Stages a backup in a SAF folder by writing to a temporary document next to the target and moving
 * it into place only on commit. openOutputStream writes to the temporary document. discardIfStale
 * checks whether the target was changed in the meantime. commit deletes the old target and renames
 * the temporary document to the target name. If the DocumentInfo rename fails, commit tries
 * DocumentsContract.renameDocument through the application context before giving up with an
 * IOException.
 */
package com.lannora.dictroid.util;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import app.analytics.BaseApplication;


import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class TempDocumentBackupWriter implements StagedFile {

    private static final String tag = "w";

    /**
     * parentDirectory and fileName locate the final target; tempFile is the document that is
     * actually written.
     */
    private final DocumentInfo parentDirectory;
    private final String fileName;
    private final DocumentInfo tempFile;

    private TempDocumentBackupWriter(final DocumentInfo parentDirectory, final String fileName, final DocumentInfo tempFile) {
        this.parentDirectory = parentDirectory;
        this.fileName = fileName;
        this.tempFile = tempFile;
    }

    private static StagedFile createTemp(final DocumentInfo backupDirDocumentFile, final String mimeType, final String filename) {
        if (TextHelper.isBlank(filename))
            throw new IllegalArgumentException("filename is blank");
        // Example: filename "backup.zip" created at millisecond 12345 gives the temporary child
        // "backup.zip.tmp.12345".
        final DocumentInfo tmpFile = backupDirDocumentFile.createChild(mimeType, filename + ".tmp." + System.currentTimeMillis());
        return new TempDocumentBackupWriter(backupDirDocumentFile, filename, tmpFile);
    }

    public static StagedFile fromUri(final Uri uri, final String mimeType, final String filename, final Context context) {
        final DocumentInfo documentFile = DocumentInfo.fromUri(context, uri);
        if (documentFile != null && documentFile.canWrite())
            return createTemp(documentFile, mimeType, filename);
        return null;
    }

    @Override
    public OutputStream openOutputStream(final Context context) throws FileNotFoundException {
        return context.getContentResolver().openOutputStream(tempFile.getUri());
    }

    /**
     * Returns true when a target already exists and was modified after the temp file, and passes
     * that target to FileUtils.archiveDocumentFile. Equal times don't count: a target at 2000
     * against a temp at 1500 returns true, while 1500 against 1500 returns false.
     */
    @Override
    public boolean discardIfStale() {
        final DocumentInfo existingFile = parentDirectory.findChild(fileName);
        if (existingFile == null) return false;
        if (existingFile.getLastModified() <= tempFile.getLastModified()) return false;
        FileUtils.archiveDocumentFile(existingFile);
        return true;
    }

    @Override
    public DocumentInfo commit() throws IOException {
        // The temp document must still exist, so commit has to follow its creation and writing.
        if (!tempFile.exists()) {
            throw new FileNotFoundException("Could not find tmp file: " + tempFile);
        }
        final DocumentInfo existingBackupFile = parentDirectory.findChild(fileName);
        if (existingBackupFile != null) {
            // A failed delete is only logged, and the rename below is attempted either way.
            if (existingBackupFile.delete()) {
                AppLog.info(tag, "deleted existing file: " + fileName);
            } else {
                AppLog.info(tag, "unable to delete existing file: " + fileName + " (canWrite=" + existingBackupFile.canWrite() + ")");
            }
        }
        if (tempFile.renameTo(fileName)) {
            AppLog.info(tag, "successfully renamed file to: " + fileName);
            // On success the same DocumentInfo is returned, now carrying the target name.
            return tempFile;
        }
        // The name is kept for the final error message, falling back to the URI string when the
        // name is blank.
        String displayName = tempFile.getDisplayName();
        if (TextHelper.isBlank(displayName)) {
            AppLog.warning(tag, "tmpFile display name is blank: " + displayName);
            displayName = String.valueOf(tempFile.getUri());
        }
        AppLog.warning(tag, "tmpFile.renameTo() failed");
        // The fallback needs a Context from BaseApplication.peekInstance. When that is null, the
        // fallback is skipped and the IOException is thrown.
        final Context context = BaseApplication.peekInstance();
        if (context != null) {
            AppLog.info(tag, "attempting to use renameDocument instead");
            final Uri newUri = DocumentsContract.renameDocument(context.getContentResolver(), tempFile.getUri(), fileName);
            if (newUri != null) {
                // renameDocument returns the document's new URI, which is wrapped as a new
                // DocumentInfo. A null at either step falls through to the exception.
                final DocumentInfo newFile = DocumentInfo.fromDocumentUri(context, newUri);
                if (newFile != null) {
                    AppLog.info(tag, "looks like renameDocument workaround was successful: " + newUri);
                    return newFile;
                }
            }
        }
        throw new IOException("Failed to rename: " + displayName + " to: " + fileName);
    }
}

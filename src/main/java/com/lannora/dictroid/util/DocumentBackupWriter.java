/*
 * Prepares a backup target by writing straight into the final document in a writable SAF folder.
 * fromUri resolves the folder, and create removes any document with the same name before making a
 * fresh child. There is no temporary copy, so discardIfStale never discards anything and commit
 * just returns the written document.
 */
package com.lannora.dictroid.util;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.OutputStream;


public class DocumentBackupWriter implements StagedFile {

    private static final String tag = "v";

    private final DocumentInfo documentFile;

    private DocumentBackupWriter(final DocumentInfo documentFile) {
        this.documentFile = documentFile;
    }

    /**
     * Throws IllegalArgumentException for a blank name. The result of the delete is only logged,
     * and the new child is created whether or not the delete succeeded.
     */
    private static DocumentBackupWriter create(final DocumentInfo backupDirDocumentFile, final String mimeType, final String filename) {
        if (TextHelper.isBlank(filename))
            throw new IllegalArgumentException("filename is blank");
        final DocumentInfo backupFile = backupDirDocumentFile.findChild(filename);
        if (backupFile != null) {
            final boolean deleted = backupFile.delete();
            AppLog.info(tag, "delete existing backup file (" + deleted + "): " + backupFile.getDisplayName());
        }
        final DocumentInfo documentFile = backupDirDocumentFile.createChild(mimeType, filename);
        return new DocumentBackupWriter(documentFile);
    }

    /**
     * Returns null when the URI doesn't resolve to a document or the folder isn't writable.
     */
    public static DocumentBackupWriter fromUri(final Uri uri, final String mimeType, final String filename, final Context context) {
        final DocumentInfo documentFile = DocumentInfo.fromUri(context, uri);
        if (documentFile != null && documentFile.canWrite())
            return create(documentFile, mimeType, filename);
        return null;
    }

    @Override
    public OutputStream openOutputStream(final Context context) throws FileNotFoundException {
        return context.getContentResolver().openOutputStream(documentFile.getUri());
    }

    @Override
    public boolean discardIfStale() {
        return false;
    }

    @Override
    public DocumentInfo commit() {
        return documentFile;
    }
}

package com.lannora.dictroid.util;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * A file or directory reached through the storage access framework (or a plain file), by way of
 * DocumentFile.
 */
public class DocumentInfo {

    private final DocumentFile file;

    private DocumentInfo(DocumentFile file) {
        this.file = file;
    }

    private static DocumentInfo wrap(DocumentFile file) {
        return file == null ? null : new DocumentInfo(file);
    }

    /**
     * A directory tree uri (as picked for backups) or a single document uri; null for others.
     */
    public static DocumentInfo fromUri(Context context, Uri uri) {
        if (DocumentsContract.isTreeUri(uri)) return wrap(DocumentFile.fromTreeUri(context, uri));
        return fromDocumentUri(context, uri);
    }

    public static DocumentInfo fromDocumentUri(Context context, Uri uri) {
        if (!DocumentsContract.isDocumentUri(context, uri)) return null;
        return wrap(DocumentFile.fromSingleUri(context, uri));
    }

    public static DocumentInfo fromFile(File file) {
        return wrap(DocumentFile.fromFile(file));
    }

    public static boolean isDocumentUri(Context context, Uri uri) {
        return DocumentsContract.isTreeUri(uri) || DocumentsContract.isDocumentUri(context, uri);
    }

    public Uri getUri() {
        return file.getUri();
    }

    public String getName() {
        return file.getName();
    }

    public String getDisplayName() {
        return file.getName();
    }

    public String getType() {
        return file.getType();
    }

    public DocumentInfo getParentFile() {
        return wrap(file.getParentFile());
    }

    public DocumentInfo getParentDocument() {
        return getParentFile();
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public boolean isFile() {
        return file.isFile();
    }

    public boolean canRead() {
        return file.canRead();
    }

    public boolean canWrite() {
        return file.canWrite();
    }

    /**
     * @return true if the document can still be reached (its permission was not revoked)
     */
    public boolean isAccessible() {
        return file.exists();
    }

    public long lastModified() {
        return file.lastModified();
    }

    public long getLastModified() {
        return file.lastModified();
    }

    public long length() {
        return file.length();
    }

    public boolean delete() {
        return file.delete();
    }

    public boolean renameTo(String displayName) {
        return file.renameTo(displayName);
    }

    public DocumentInfo findChild(String displayName) {
        return wrap(file.findFile(displayName));
    }

    public DocumentInfo createFile(String mimeType, String displayName) {
        return wrap(file.createFile(mimeType, displayName));
    }

    public DocumentInfo createChild(String mimeType, String displayName) {
        return createFile(mimeType, displayName);
    }

    public DocumentInfo[] listFiles() {
        final DocumentFile[] files = file.listFiles();
        final DocumentInfo[] result = new DocumentInfo[files.length];
        for (int i = 0; i < files.length; i++) result[i] = new DocumentInfo(files[i]);
        return result;
    }

    @Override
    public String toString() {
        return String.valueOf(file.getUri());
    }
}

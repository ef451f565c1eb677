package com.lannora.dictroid.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Content uris of the files shared through each edition's FileProvider.
 */
public abstract class FileUris {

    private static final String TAG = "FileUris";

    public static String getAuthority(String packageName) {
        return packageName + ".files";
    }

    /**
     * @return a content uri for the file that other apps can be granted, or null
     */
    public static Uri getUriForFile(File file, Context context) {
        try {
            return FileProvider.getUriForFile(context, getAuthority(context.getPackageName()), file);
        } catch (Exception e) {
            AppLog.warningWithException(TAG, "Unable to get uri for file: " + file, e);
            return null;
        }
    }

    /**
     * The uri of a font file shared by the edition with the given package name.
     */
    public static Uri getFontUri(String fontName, String packageName) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(getAuthority(packageName)).appendPath("fonts").appendPath(fontName)
                .build();
    }
}

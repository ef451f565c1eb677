/*
 * Builds content-scheme URIs for the user-data provider, whose authority is the app id base name
 * plus ".userdata.provider", with fixed paths for in-app purchases and per-language preferences.
 */
package com.lannora.dictroid.util;

import android.content.ContentResolver;
import android.net.Uri;

public abstract class ProviderUris {

    public static String getUserDataAuthority(String appIdBaseName) {
        return appIdBaseName + ".userdata.provider";
    }

    public static Uri getIapsUri(String userDataAuthority) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(userDataAuthority).appendPath(
                "iaps").build();
    }

    public static Uri getLangPrefsUri(Language lang, String userDataAuthority) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(userDataAuthority).appendPath(
                "prefs").appendPath("lang").appendPath(
                lang.getLowerName()).build();
    }

    /**
     * A blank path gives a URI with only the authority. appendPath encodes its argument as a
     * single segment, so a path containing '/' is not split.
     */
    public static Uri buildProviderUri(String path, String authority) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT).authority(authority);
        if (!TextHelper.isBlank(path)) builder.appendPath(path);
        return builder.build();
    }
}

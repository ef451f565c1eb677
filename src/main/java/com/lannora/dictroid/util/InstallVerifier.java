/*
 * Decides once, on the first getInstance call, whether the installer package maps to a known app
 * store, and keeps that answer in one shared instance for the process.
 */
package com.lannora.dictroid.util;

import android.content.Context;

/**
 * Tells whether the app was installed by a known app store.
 */
public class InstallVerifier {

    private static InstallVerifier instance;

    private final boolean verified;

    private InstallVerifier(boolean verified) {
        this.verified = verified;
    }

    public static synchronized InstallVerifier getInstance(Context context) {
        // Later calls reuse the first result, and their context is ignored.
        if (instance == null) {
            final String installer = AppUtils.getInstallerPackageName(context);
            instance = new InstallVerifier(AppStoreLauncher.AppStore.fromInstaller(installer) != null);
        }
        return instance;
    }

    public boolean isVerified() {
        return verified;
    }
}

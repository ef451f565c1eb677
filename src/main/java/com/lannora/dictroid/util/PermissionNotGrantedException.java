/*
 * Checked exception raised when a runtime permission is not granted. It keeps the permission in a
 * one-element array that getPermissions returns.
 */
package com.lannora.dictroid.util;

import android.Manifest;

public class PermissionNotGrantedException extends Exception {
    private final String[] permissions;

    public PermissionNotGrantedException(final String permission) {
        super(buildMessage(permission));
        this.permissions = new String[]{permission};
    }

    private static String buildMessage(String permission) {
        // Both external storage permissions share one fixed message; any other permission name is
        // appended to a generic message.
        if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return "Storage permission not granted";
        return "Permission not granted: " + permission;
    }

    public String[] getPermissions() {
        return permissions;
    }
}

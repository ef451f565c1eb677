/*
 * Opens a zip backup through ACTION_VIEW on a content URI served by DownloadsApp, whose openFile
 * always throws a SecurityException. It then follows the app's chain of screens: RedirectActivity
 * starts RequestPermissionActivity, which asks for READ_EXTERNAL_STORAGE with request code 1.
 * Setup registers the provider under the URI's authority before the view intent starts. Each test
 * feeds a permission answer straight into onRequestPermissionsResult and then checks what was
 * started, toasted or shown.
 */
package com.lannora.dictroid.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.appcompat.app.AlertDialog;

import com.brisavik.dict.TestApp;
import com.lannora.dictroid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A backup opened from another app that refuses to read it without storage permission: the app asks
 * for the permission, then goes on to the restore confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestPermissionTest {
    /**
     * The single permission that is requested and answered in these tests.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * DownloadsApp is registered under this URI's authority in setup.
     */
    private static final Uri BACKUP = Uri.parse("content://downloads.example/backup.zip");
    /**
     * Its shadow records started activities and holds the granted permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Another app's files, readable only by apps that hold the storage permission. */
    public static class DownloadsApp extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returns true so the provider counts as created.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Same type as the one set on the view intent.
            return "application/zip";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            // Every attempt to open the file fails, as it would without the permission.
            throw new SecurityException("storage permission required");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The provider offers no rows and accepts no changes.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The RequestPermissionActivity reached in setup; both tests answer its request.
     */
    private Activity request;

    @Before
    public void openTheBackup() throws Exception {
        TestApp.firstRun();
        Robolectric.setupContentProvider(DownloadsApp.class, BACKUP.getAuthority());
        final Activity redirect = TestApp.start(new Intent(Intent.ACTION_VIEW).setDataAndType(BACKUP, "application/zip")).get();
        assertEquals(RedirectActivity.class, redirect.getClass());
        // The next activity the application started is the one the redirect launched, so it is
        // built here.
        request = TestApp.start(shadowOf(app).getNextStartedActivity()).get();
        assertEquals(RequestPermissionActivity.class, request.getClass());
        final ShadowActivity.PermissionsRequest asked = shadowOf(request).getLastRequestedPermission();
        // Code 1 is the one both tests pass back with their answer.
        assertEquals(1, asked.requestCode);
        assertArrayEquals(STORAGE, asked.requestedPermissions);
        // The activity stays open while it waits for an answer; both tests then expect it to
        // finish.
        assertFalse(request.isFinishing());
    }

    @Test
    public void grantedGoesOnToTheRestoreConfirmation() {
        // Granting in the shadow first keeps the application's permission state in line with the
        // GRANTED result passed below.
        shadowOf(app).grantPermissions(STORAGE);
        request.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        final Intent confirm = shadowOf(app).getNextStartedActivity();
        // The confirmation carries the same backup URI, so the restore reads the file that was
        // opened.
        assertEquals("com.brisavik.action.CONFIRM_RESTORE_USER_DATA", confirm.getAction());
        assertEquals(BACKUP, confirm.getData());
        assertTrue(request.isFinishing());
    }

    @Test
    public void refusedSaysSoAndStartsNothing() {
        // Nothing is granted in the shadow, so the application still lacks the permission.
        request.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Unable to restore data because lacking permission", ShadowToast.getTextOfLatestToast());
        // the last activity started is still the system's permission prompt
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        // an answer within half a second was the system's, so the hint points to the app settings
        final AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rationale dialog is shown.
        assertTrue(rationale.isShowing());
        // The neutral button is labelled with the appSettings string.
        assertEquals(app.getString(R.string.appSettings), rationale.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The activity finishes even on refusal.
        assertTrue(request.isFinishing());
    }
}

package com.lannora.dictroid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.PermissionHelper;
import com.lannora.dictroid.util.Toaster;

/**
 * Requests the given permissions and, once they are granted, starts the continuation intent.
 * <p/>
 * See {@link #createRequestIntent(Intent, String[], Context)}
 * which creates the intent that starts this activity.
 */
public class RequestPermissionActivity extends Activity {

    /**
     * Create an intent that will request the specified permissions then, if any of the
     * permissions are denied, will show a toast.
     *
     * @param context context to set the package.
     * @return intent to start this activity with
     */
    public static Intent createRequestIntent(Intent continueIntent, String[] permissions, Context context) {
        // The permissions array should be non-null; otherwise onCreate finishes without asking.
        final Intent intent = new Intent("com.brisavik.action.REQUEST_PERMISSIONS");
        if (context != null) {
            intent.setPackage(context.getPackageName());
        }
        intent.putExtra("permissions", permissions);
        // A null continuation intent gives a request with nothing to start afterwards; the copied
        // flags, such as FLAG_ACTIVITY_NEW_TASK, then apply to this activity too.
        if (continueIntent != null) {
            intent.putExtra("continueIntent", continueIntent);
            // carry over the flags of the continuation intent
            intent.setFlags(continueIntent.getFlags());
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        final String[] perms = intent.getStringArrayExtra("permissions");
        // bail if no permissions set
        if (perms == null) {
            finish();
            return;
        }

        // try to request permissions, done if succeeded
        if (PermissionHelper.requestPermissions(perms, 1, this) != null) {
            final Intent continuIntent = (Intent) intent.getParcelableExtra("continueIntent");
            if (continuIntent != null) {
                AppUtils.startActivitySafely(continuIntent, this);
            }
            finish();
        }
        // otherwise we go another round through the permissions loop
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored and the activity stays open.
        if (requestCode == 1) {
            if (PermissionHelper.onPermissionsResult(requestCode, permissions, null, grantResults, this)) {
                // good news, if we have the continuation intent we carry on
                final Intent intent = getIntent();
                if (intent != null) {
                    final Intent continuIntent = (Intent) intent.getParcelableExtra("continueIntent");
                    if (continuIntent != null) {
                        AppUtils.startActivitySafely(continuIntent, this);
                        finish();
                        return;
                    }
                }
            }

            // Reached on denial and also when permissions were granted but no continuation intent
            // was supplied.
            Toaster.showToast(this, "Unable to restore data because lacking permission");
            finish();
        }
    }

}

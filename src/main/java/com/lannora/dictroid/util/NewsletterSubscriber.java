/*
 * Signs the user up in two steps. pickAccount launches the system account chooser, limited to
 * Google accounts. The caller then hands the activity result to handleAccountPicked, which opens
 * the sign-up page with the chosen address as an email query parameter.
 */
package com.lannora.dictroid.util;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Signs the user up for the newsletter with a Google account picked on the device: the sign-up
 * page opens with that account's address filled in.
 */
public abstract class NewsletterSubscriber {

    private static final String TAG = "NewsletterSubscriber";

    private static final String SIGNUP_URL = "https://app.example/newsletter";

    /**
     * The same chooser intent backs both the availability check and the launch, so the check
     * answers for exactly what pickAccount starts.
     */
    private static Intent createPickerIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                null, null, null, null);
    }

    public static boolean hasGoogleAccountAndServices(Activity activity) {
        return AppUtils.isIntentResolvable(createPickerIntent(), activity);
    }

    public static boolean pickAccount(int requestCode, Activity activity) {
        return AppUtils.startActivityForIntentId(createPickerIntent(), requestCode, activity);
    }

    public static void handleAccountPicked(int resultCode, Intent data, Activity activity) {
        // A cancelled chooser or missing result data only logs and opens nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            AppLog.info(TAG, "no account picked");
            return;
        }
        final String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        // A blank account name also stops here, so the page never opens with an empty email.
        if (TextHelper.isBlank(email)) return;
        AppUtils.openUri(Uri.parse(SIGNUP_URL).buildUpon().appendQueryParameter("email", email)
                .build(), activity);
    }
}

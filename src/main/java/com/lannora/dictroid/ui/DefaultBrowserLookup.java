package com.lannora.dictroid.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the browser that serves Custom Tabs: the default browser when it does, otherwise the first
 * installed browser that does. Null when no browser supports them.
 */
final class DefaultBrowserLookup {

    private DefaultBrowserLookup() {
    }

    static String getPackageNameToUse(final Context context) {
        final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        final List<String> browsers = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(viewIntent,
                PackageManager.MATCH_ALL)) {
            browsers.add(info.activityInfo.packageName);
        }
        return CustomTabsClient.getPackageName(context, browsers);
    }
}

/*
 * Handles broadcasts with the download-request action: the intent's data URI becomes a Plugin that
 * InstallService installs as a user request, and any other action is only logged.
 */
package com.lannora.dictroid.framework;

import app.plugin.Plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lannora.dictroid.util.AppLog;

/**
 * Handles plugin download requests
 */
public class CustomReceiver extends BroadcastReceiver {

    private static final String logTag = CustomReceiver.class
            .getSimpleName();

    private void handleDataIntent(Context context, Intent intent) {
        Uri uri = intent.getData();
        // Without a data URI there is no plugin to install, so the broadcast is dropped after
        // logging.
        if (uri == null) {
            AppLog.error(logTag, "no data in intent: " + intent);
            return;
        }

        Plugin plugin = Plugin.forUri(uri);
        InstallService.installPluginUserRequested(plugin, false, context);
    }

    /**
     * implementation of BroadcastReceiver callback
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.brisavik.action.DOWNLOAD_REQUEST".equals(action)) {
            handleDataIntent(context, intent);
        } else {
            AppLog.warning(logTag, "Unexpected action: " + action);
        }
    }

}

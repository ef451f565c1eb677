/*
 * Abstract base for plugin installers that deliver a database: installInternal logs the call and
 * passes the output file and shared progress counter to the inherited extractTo, and createIntent
 * returns null so no intent is produced.
 */
package com.lannora.dictroid.util;

import app.plugin.Plugin;
import app.plugin.PluginInstaller;
import app.plugin.PluginManifest;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

public abstract class DatabaseInstallerBase extends PluginInstaller {
	private static final String TAG = "A0";

	public DatabaseInstallerBase(URL url, PluginManifest itemInfo, Plugin plugin, boolean isRetry,
			Context context) {
		super(url, itemInfo, plugin, isRetry, context);
	}

	@Override public Intent createIntent() {
		return null;
	}

	@Override
	public void installInternal(File outFile, AtomicLong mCurrentProgress)
			throws IOException {
		AppLog.debug(TAG, "installInternal");
		extractTo(outFile, mCurrentProgress);
	}
}

/*
 * Registers Mandarin handwriting as a plugin under the path /zh/handwriting. getSource looks for
 * an installed directory and manifest through the storage manager and wraps them as the plugin's
 * source. createInstallerFor builds a DatabaseInstallerBase for a download URL and manifest.
 */
package com.lannora.lib.gpen;

import com.lannora.dictroid.util.DatabaseInstallerBase;

import app.plugin.Plugin;
import app.plugin.PluginDirectory;
import app.plugin.PluginInstaller;
import app.plugin.PluginManifest;
import app.plugin.PluginSource;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.lannora.dictroid.util.StorageManager;

import java.io.File;
import java.net.URL;

/**
 * Allows Mandarin handwriting input
 */
public class HandwritingPlugin extends Plugin {
	public HandwritingPlugin() {
		super(Uri.parse("/zh/handwriting"));
	}

	@Override
	public PluginSource getSource(StorageManager storeMan) {
		Pair<File, PluginManifest> installedManifest =
				getInstallDirManifest(storeMan);
		if (installedManifest == null) {
			// With no installed directory and manifest, no source is offered.
			return null;
		}
		return new PluginDirectory(installedManifest.first, installedManifest.second, this);
	}

	@Override
	public PluginInstaller createInstallerFor(URL source, PluginManifest manifest,
																						Context context) {
		// The empty braces make an anonymous subclass that adds no overrides, so installing uses
		// the base behavior.
		return new DatabaseInstallerBase(source, manifest, this, false, context) {};
	}

}

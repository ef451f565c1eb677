/*
 * Gives Chinese reading resources an installer and an installed source. createInstallerFor hands
 * download and install work to a ReadingsDatabase bound to this plugin. getSource wraps the
 * installed directory and its manifest in a plain PluginDirectory.
 */
package com.lannora.dictroid.lang.zh.readings;

import app.plugin.PluginDirectory;
import app.plugin.PluginManifest;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.lannora.dictroid.util.CorePlugin;
import com.lannora.dictroid.util.StorageManager;

import java.io.File;
import java.net.URL;

/**
 * Reading resources for Chinese dictionaries
 */
@SuppressWarnings("WeakerAccess")
public class ZhReadingsPlugin extends CorePlugin {

    /**
     * Get a new object to download/install this plugin's db
     */
    @Override
    public ReadingsDatabase createInstallerFor(
            URL url, PluginManifest manifest, Context c) {
        return new ReadingsDatabase(url, manifest, this, c);
    }

    @Override
    public PluginDirectory getSource(StorageManager storageManager) {
        Pair<File, PluginManifest> dirAndManifest = getInstallDirManifest(storageManager);
        // When getInstallDirManifest finds no directory and manifest pair, the caller gets null
        // instead of a directory.
        if (dirAndManifest == null) { return null; }
        // Unlike a source that checks for its data file, this returns the directory as soon as the
        // pair exists, without looking inside it.
        return new PluginDirectory(dirAndManifest.first, dirAndManifest.second, this);
    }

    protected ZhReadingsPlugin() {
        // just pass in nulls
        super((Uri) null, (String) null);
    }

}

/*
 * Chinese audio plugin that prefers a local source from createSource and otherwise falls back to
 * the installed directory and manifest. It returns null when neither exists, reports itself as not
 * upgradable, and installs through AudioDownloader.
 */
package com.lannora.dictroid.lang.zh.audio;

import app.plugin.LocalPluginSource;
import app.plugin.PluginDirectory;
import app.plugin.PluginManifest;
import app.plugin.PluginSource;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.lannora.dictroid.audio.AudioPlugin;
import com.lannora.dictroid.util.StorageManager;

import java.io.File;
import java.net.URL;

import tts.AudioDownloader;

public class ZhAudioPlugin extends AudioPlugin {

    public ZhAudioPlugin(final Uri manifestLocation) {
        super(manifestLocation);
    }

    @Override
    public PluginSource getSource(final StorageManager sm) {
        LocalPluginSource localSource = createSource(sm.getContext());
        // A local source wins even when an installed directory also exists.
        if (localSource != null)
            return localSource;
        Pair<File, PluginManifest> sourcePair = getInstallDirManifest(sm);
        if (sourcePair == null)
            return null;
        return new PluginDirectory(sourcePair.first, sourcePair.second, this);
    }

    @Override
    public boolean isUpgradable() {
        return false;
    }

    @Override
    public AudioDownloader createInstallerFor(URL url,
            PluginManifest manifest, Context context) {
        // The downloader receives this plugin along with the URL, manifest and context.
        return new AudioDownloader(url, manifest, this, context);
    }
}

package com.lannora.dictroid.lang.zh.readings;

import app.plugin.PluginManifest;

import android.content.Context;

import com.lannora.dictroid.util.DatabaseInstallerBase;

import java.net.URL;

/**
 * Installs a downloaded readings plugin by extracting its database files.
 */
public class ReadingsDatabase extends DatabaseInstallerBase {

    public ReadingsDatabase(URL url, PluginManifest manifest, ZhReadingsPlugin plugin, Context context) {
        super(url, manifest, plugin, true, context);
    }
}

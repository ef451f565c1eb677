package com.lannora.dictroid.lang.zh.examples;

import app.plugin.Plugin;
import app.plugin.PluginManifest;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.StorageManager;

import java.io.File;
import java.net.URL;

import examples.ExamplesDatabase;
import examples.ExamplesDirectory;

/**
 * Example entries for Chinese
 */
@SuppressWarnings("WeakerAccess")
public class ZhExamplesPlugin extends Plugin {


    private static final String LOG_TAG = ZhExamplesPlugin.class
            .getSimpleName();

    @SuppressWarnings("unused")
    public ZhExamplesPlugin(Language lang) {
        super(lang.getStore().getKey());
    }

    /**
     * The key that decodes the example rows: the literal text followed by the decimal digits of
     * the int, which string concatenation appends.
     */
    public String getCipherKey() {
        return "samplevendor" + 360448;
    }
    
    /**
     * The uri that add-ons built on this plugin are registered under.
     */
    public Uri getOwner() {
        return uri;
    }

    /**
     * Get a new manager that can download/install this plugin's DB
     */
    @SuppressWarnings("unused")
    @Override
    public ExamplesDatabase createInstallerFor(
            URL url, PluginManifest manifest, Context c) {
        return new ExamplesDatabase(url, manifest, this, c);
    }

    /**
     * For a lower name "x" this yields "x_examples.db", or "x_examples_raw.db" when legacy is
     * true.
     */
    public String getDatabaseFileName(boolean legacy) {
        String fileName = product.getLowerName() + "_examples";
        if (legacy) { fileName += "_raw"; }
        return fileName + ".db";
    }

    /**
     * Get an installed example source
     */
    @SuppressWarnings("unused")
    @Override
    public ExamplesDirectory getSource(StorageManager storageManager) {
        // Returns null when no cached manifest exists or when the database file is missing, so
        // callers must handle null.
        Pair<File, PluginManifest> dirAndManifest = getInstallDirManifest(storageManager);
        if (dirAndManifest == null) { return null; }
        ExamplesDirectory directory = new ExamplesDirectory(
                dirAndManifest.first, dirAndManifest.second, this
        );
        File dbFile = directory.getDataFile();
        if (!dbFile.exists()) {
            FileLog.warning(LOG_TAG, "dbFile for examples manager "
                    + "does not exist: " + dbFile);
            return null;
        }
        return directory;
    }

    /**
     * The installed example directory, or null, as {@link #getSource(StorageManager)} gives it.
     */
    public ExamplesDirectory getDirectory(StorageManager storageManager) {
        return getSource(storageManager);
    }
}

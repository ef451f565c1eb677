package com.lannora.dictroid.lang.zh.galnorel;

import galnorel.radicals.GalnorelFiles;
import galnorel.radicals.GalnorelDbLoader;

import app.plugin.PluginManifest;

import android.content.Context;
import android.util.Pair;

import com.lannora.dictroid.util.CorePlugin;
import com.lannora.dictroid.util.StorageManager;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.DictionaryItem;
import com.lannora.dictroid.util.FileLog;

import java.io.File;
import java.net.URL;

import app.core.Dictionary;

/**
 * Core plugin registered under the id "galnorel" for the given language. It supplies the installer
 * and locates the installed Galnorel files.
 */
public class GalnorelPlugin extends CorePlugin {
	
    public GalnorelPlugin(Language language) {
        super(language, "galnorel");
    }

    public static DictionaryItem createPluginDescriptor(Context context) {
        String description = context.getString(2131952556);
        String plugin_namespace_label = context.getString(2131952555);
        String plugin_name = context.getString(2131952554);

        return new DictionaryItem(DictionaryItem.Kind.OTHER, plugin_namespace_label, plugin_name, description,
                null, null);
    }

    @Override
    public GalnorelDbLoader createInstallerFor(URL url,
            PluginManifest manifest, Context context) {
        // Each call creates a new loader for the given url.
        return new GalnorelDbLoader(url, manifest, this, context);
    }

    /**
     * Returns the installed Galnorel files of the plugin, or <code>null</code>
     * if there is no cached installation or its db file is missing.
     * 
     * @param storageManager
     *            - storage manager
     * @return {@link GalnorelFiles} of the installed plugin, or
     *         <code>null</code>
     */
    @Override
    public GalnorelFiles getSource(StorageManager storageManager) {
        Pair<File, PluginManifest> dbAndManifest = getInstallDirManifest(storageManager);
        // A null pair means no cached installation exists.
        if (dbAndManifest == null)
            return null;
        GalnorelFiles galnorelFiles = new GalnorelFiles(dbAndManifest.first,
                dbAndManifest.second, this);
        File dbFile = galnorelFiles.getGalnorelDbFile();
        // A manifest without its db file counts as no installation. The warning is logged and the
        // caller gets null.
        if (!dbFile.exists()) {
            FileLog.warning(TAG,
                    "dbFile does not exist so installation invalid: " + dbFile);
            return null;
        }
        return galnorelFiles;
    }

    private static final String TAG = GalnorelPlugin.class.getSimpleName();

    /**
     * @return the plugin's language as a {@link Dictionary}
     */
    public Dictionary getZhLanguage() {
        // Casts the product's file info, so a ClassCastException follows if it is not a
        // Dictionary.
        return (Dictionary) product.getFileInfo();
    }

}

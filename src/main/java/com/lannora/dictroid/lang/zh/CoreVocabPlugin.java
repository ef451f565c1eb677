/*
 * Base plugin for one language's core vocabulary database, located under the language store's
 * "vocab" entry. getSource finds the installed directory and manifest and returns a
 * CoreVocabDatabase only when its database file exists. loadCoreVocab loads that file into the
 * opener's writable database under the plugin's path key, checks for the words, tags and tagging
 * tables, and then hands off to the subclass's createVocab. Installation goes through
 * CoreVocabBuilder, built either from a given URL and manifest or from the plugin's own installer
 * pair.
 */
package com.lannora.dictroid.lang.zh;

import app.plugin.Plugin;
import app.plugin.PluginManifest;

import app.tags.CoreVocab;

import android.content.Context;
import android.util.Pair;

import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.SqliteDatabase;
import com.lannora.dictroid.util.SqliteDatabaseOpener;
import com.lannora.dictroid.util.StorageManager;

import java.io.File;
import java.net.URL;

import app.analytics.AnalyticsFacade;
import app.core.CoreVocabBuilder;
import app.core.CoreVocabDatabase;

/**
 * Abstract parent class for Chinese core vocab plugins.
 */
public abstract class CoreVocabPlugin extends Plugin {

    private static final String TAG = CoreVocabPlugin.class.getSimpleName();

    /** The language whose core vocab this plugin holds. */
    public final Language language;

    public CoreVocabPlugin(Language language) {
        super(language.getStore().resolve("vocab"));
        this.language = language;
    }

    /**
     * Creates the CoreVocab object backed by the attached database file.
     */
    public abstract CoreVocab createVocab(String pathKey, File dbFile,
            SqliteDatabaseOpener opener, Context context);

    /** Attaches the core vocab database and creates the CoreVocab object, or returns null if unavailable */
    public CoreVocab loadCoreVocab(SqliteDatabaseOpener opener,
            Context context) {
        StorageManager sm = StorageManager.getInstance(context);
        CoreVocabDatabase source = getSource(sm);
        if (source == null) {
            FileLog.warning(TAG, "core vocab not installed");
            return null;
        }
        File dbFile = source.dbFile();
        String pathKey = getPathKey();
        SqliteDatabase db = opener.getWritableDatabase();
        // Removes any earlier attachment under the same key, so the copy does not start with one
        // already present.
        if (db.isAttached(pathKey))
            db.detachDatabase(pathKey);
        db.copyFromFile(dbFile, pathKey);
        // A file missing any of the three tables is reported, detached and deleted. Because the
        // file is then gone, the next getSource returns null and the vocab counts as not
        // installed.
        if (!db.tablesExist(pathKey, "words", "tags", "tagging")) {
            AnalyticsFacade.errorReporter("generic").newEvent()
                    .withName("coreVocabTableMissing").send();
            db.detachDatabase(pathKey);
            FileLog.info(
                    TAG,
                    "deleting dbFile because it does not contain at least "
                            + "one core table: " + dbFile);
            FileUtils.deleteFile(dbFile);
            return null;
        }
        return createVocab(pathKey, dbFile, opener, context);
    }

    @Override
    public CoreVocabBuilder createInstallerFor(URL url, PluginManifest manifest,
            Context context) {
        return new CoreVocabBuilder(url, manifest, this, context);
    }

    @Override
    public CoreVocabDatabase getSource(StorageManager sm) {
        Pair<File, PluginManifest> sourcePair = getInstallDirManifest(sm);
        if (sourcePair == null)
            return null;
        CoreVocabDatabase source = new CoreVocabDatabase(sourcePair.first,
                sourcePair.second, this);
        File dbFile = source.dbFile();
        // A manifest without its database file counts as not installed, so loadCoreVocab logs this
        // and returns null.
        if (!dbFile.exists()) {
            FileLog.warning(TAG,
                    "dbFile for core vocab manager does not exist: " + dbFile);
            return null;
        }
        return source;
    }

    public CoreVocabBuilder createVocabLoader(Context context) {
        // Returns null when getInstallerPair finds no URL and manifest for this context.
        Pair<URL, PluginManifest> installer = getInstallerPair(context);
        if (installer == null)
            return null;
        return new CoreVocabBuilder(installer.first, installer.second, this,
                context);
    }
}

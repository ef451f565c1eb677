/*
 * Sets up a Mandarin dictionary kept in dsd SQLite files by building CREATE INDEX statements once
 * as constants and applying them to freshly installed databases. configureDb indexes the raw
 * database's entries and description tables, plus the key index tables when they exist.
 * createInstallerFor extends the standard installer so that, when an extra archive is bundled in
 * the assets, it is extracted after the normal install, its raw file renamed and then indexed
 * through configureIndexes. createDictContainer wraps the database in a DictionaryOpener.
 */
package com.brisavik.plugin.cmn.dict.cccedict;

import app.dict.words.Word;
import app.dict.words.WordItem;

import app.plugin.PluginInstaller;
import app.plugin.PluginManifest;

import app.dictionary.DictionaryOpener;

import android.content.Context;

import com.lannora.dictroid.dict.dsd.DsdDictPlugin;
import com.lannora.dictroid.dict.dsd.DsdDictInstaller;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.DatabaseWrapper;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.SqliteDatabase;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Validatable;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import app.dict.DictInfo;
import app.dict.DictInstallIntentProvider;

import app.search.AnkiCollection;

import app.mandarin.MandarinDictionary;

/**
 * Plugin for CC-CEDICT
 */
public class Plugin extends DsdDictPlugin<Word, WordItem> {
    private static final String TAG = Plugin.class.getSimpleName();

    /**
     * Each constant is a statement such as "CREATE INDEX IF NOT EXISTS entries_key1_idx ON entries
     * (key1 ASC)", so running configuration again skips indexes that already exist.
     */
    private static final String ENTRIES_KEY1_INDEX_SQL = createIndexSql("entries", "key1");
    private static final String ENTRIES_KEY2_INDEX_SQL = createIndexSql("entries", "key2");
    private static final String ENTRIES_KEY3_INDEX_SQL = createIndexSql("entries", "key3");
    private static final String DESCRIPTION_INDEX_SQL = createIndexSql("description_index",
            "item");

    private static final String KEY1_INDEX_SQL = createIndexSql("key1_index", "item");
    private static final String KEY2_INDEX_SQL = createIndexSql("key2_index", "item");
    private static final String KEY3_INDEX_SQL = createIndexSql("key3_index", "item");
    private static final String ZH_HEADWORDS_KEY1_INDEX_SQL = createIndexSql("zh_headwords",
            "key1");
    private static final String ZH_HEADWORDS_KEY2_INDEX_SQL = createIndexSql("zh_headwords",
            "key2");
    private static final String ZH_HEADWORDS_KEY3_INDEX_SQL = createIndexSql("zh_headwords",
            "key3");
    private static final String EN_HEADWORDS_INDEX_SQL = createIndexSql("en_headwords",
            "english");

    public Plugin() {
        super(Language.CMN, "cccedict");
    }

    /**
     * @param validatable can be null
     * @return true if everything was created or already exists. false if some other error
     * occurred
     */
    public static boolean configureIndexes(File dsd, Validatable validatable) {
        // The file must already exist. setTransactionSuccessful is reached only after both batches
        // have run, so an early return ends the transaction without it; the finally block always
        // ends the transaction, switches the journal mode to DELETE and closes the database.
        if (!dsd.exists()) {
            throw new IllegalStateException("non-configured dsd file not found: " + dsd);
        }
        boolean success;
        SqliteDatabase db = DatabaseWrapper.open(dsd, null, 0);
        db.beginTransaction();
        try {
            if (validatable != null && validatable.isValid()) {
                return false;
            }
            final String TAG = Plugin.TAG;
            FileLog.info(TAG, "Creating indexes...");
            // All three Chinese headword indexes must succeed before the English headword index is
            // tried; the returned result is that of the English batch alone.
            success = db.executeBatch(new String[]{ZH_HEADWORDS_KEY1_INDEX_SQL,
                            ZH_HEADWORDS_KEY2_INDEX_SQL, ZH_HEADWORDS_KEY3_INDEX_SQL,},
                    false, validatable);
            if (!success) {
                return false;
            }
            success = db.executeBatch(new String[]{EN_HEADWORDS_INDEX_SQL}, false, validatable);
            db.setTransactionSuccessful();
            FileLog.info(TAG, "...finished creating indexes (" + success + ")");
        } finally {
            db.endTransaction();
            db.setJournalMode(SqliteDatabase.JournalMode.DELETE);
            db.close();
        }
        return success;
    }

    /**
     * Throws when no column is given. Every call in this class passes one column, so
     * ("key1_index", "item") gives an index named key1_index_item_idx on key1_index (item ASC).
     */
    private static String createIndexSql(String table, String... cols) {
        if (cols == null || cols.length == 0) {
            throw new IllegalArgumentException("columns invalid: " + Arrays.toString(cols));
        } else if (cols.length == 1) {
            return "CREATE INDEX IF NOT EXISTS " + table + "_" + cols[0] + "_idx ON " + table +
                    " (" +
                    cols[0] + " ASC)";
        } else {
            return "CREATE INDEX IF NOT EXISTS " + table + "_" + TextHelper.joinDelimited('_',
                    false, false, cols) + "_idx ON " + table + " (" + cols[0] + " ASC)";
        }
    }

    @Override
    public DictInstallIntentProvider createInstallerFor(URL remoteSource, PluginManifest manifest,
                                                        Context context) {
        final URL installerUrl;
        // When the extra archive is bundled, its URL is kept for the installer and the manifest's
        // installation size grows by the extracted file's size; otherwise installerUrl stays null
        // and the installer does only the standard work.
        String installerAssetPath = resolvePath("abconly_installer.zip");
        if (FileUtils.assetExists(installerAssetPath, context.getAssets())) {
            installerUrl = FileUtils.getAssetUrl(installerAssetPath);
            //account for the size of the extracted file
            manifest.setInstallationSize(manifest.getInstallationSize() + 15_245_312L);
        } else {
            installerUrl = null;
        }
        return new DsdDictInstaller(remoteSource, manifest, this, context) {
            @Override
            public void installInternal(File outDir, AtomicLong progress) throws Exception {
                // The standard install runs first, so the extra archive is extracted afterwards
                // into the same output directory.
                super.installInternal(outDir, progress);
                String abcInstallerAssetPath = Plugin.this.resolvePath("abconly_installer.zip");
                if (installerUrl != null) {
                    FileLog.info(TAG, "extracting: " + abcInstallerAssetPath);
                    PluginInstaller.extractZip(installerUrl, outDir, progress,
                            context);

                    File configuredFile = new File(outDir, "abconly.dsd");
                    File rawFile = new File(outDir, "abconly_raw.dsd");
                    // Only a raw file from the archive is renamed over the configured name and
                    // indexed; without one, any configured file already present is left as is.
                    if (rawFile.exists()) {
                        //rename raw file to the configured name
                        FileUtils.renameFileForce(rawFile, configuredFile);
                        // Progress grows by the renamed file's size before indexing starts.
                        progress.addAndGet(configuredFile.length());
                        FileLog.info(TAG, "configuring: " + configuredFile.getName());
                        AtomicBoolean done = new AtomicBoolean(true);
                        long progressReportingPeriodMillis = 500L;
                        try {
                            AppUtils.trackFileSizeProgress(configuredFile, done, progressReportingPeriodMillis,
                                    progress);
                            // Called with no validatable, so the early return at the start of
                            // configureIndexes never applies.
                            configureIndexes(configuredFile, null);
                        } finally {
                            done.set(false);
                        }
                        FileLog.info(TAG, "configured: " + configuredFile.getName());
                    } else {
                        FileLog.info(TAG, "No raw abconly to configure");
                    }
                }
            }
        };
    }

    /**
     * Creates the indexes of the raw dsd
     *
     * @return true if everything was created or already exists. false if some other error
     * occurred
     */
    @Override
    public boolean configureDb(File rawDsd, PluginManifest manifest, Context context,
                               Validatable forResources) {
        // Follows the same transaction pattern as configureIndexes: entries and description
        // indexes come first, and if they fail nothing is marked successful. The key index tables
        // are indexed only when key1_index exists; without it the result is that of the first
        // batch.
        if (!rawDsd.exists()) {
            throw new IllegalStateException("raw dsd file not found: " + rawDsd);
        }
        boolean success;
        SqliteDatabase db = DatabaseWrapper.open(rawDsd, null, 0);
        db.beginTransaction();
        try {
            if (forResources != null && forResources.isValid()) {
                return false;
            }
            final String TAG = Plugin.TAG;
            FileLog.info(TAG, "Creating indexes...");
            success = db.executeBatch(new String[]{
                            ENTRIES_KEY1_INDEX_SQL, ENTRIES_KEY2_INDEX_SQL,
                            ENTRIES_KEY3_INDEX_SQL,
                            DESCRIPTION_INDEX_SQL, },
                    false, forResources);
            if (!success) {
                return false;
            }
            if (db.tableExists(null, "key1_index", false)) {
                success = db.executeBatch(new String[]{KEY1_INDEX_SQL, KEY2_INDEX_SQL,
                                KEY3_INDEX_SQL,},
                        false, forResources);
            }
            db.setTransactionSuccessful();
            FileLog.info(TAG, "...finished creating indexes");
        } finally {
            db.endTransaction();
            db.setJournalMode(SqliteDatabase.JournalMode.DELETE);
            db.close();
        }
        return success;
    }

    @Override
    protected DictInfo createDictContainer(File slowDsd, PluginManifest manifest,
                                           AnkiCollection dictRoot) {
        // The root collection is cast to MandarinDictionary, so any other type passed here throws
        // ClassCastException.
        return new DictionaryOpener(slowDsd, manifest, (MandarinDictionary) dictRoot);
    }
}

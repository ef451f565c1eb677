/*
 * Opens a CEDICT-style dictionary file as a search session. getSession asks the MandarinDictionary
 * language context for the SQLite database, loads its DictInfo, and builds a CedictDatabase and a
 * CedictSearch over it. On failure it releases the database if it was opened, deletes the file
 * when SQLite reports corruption, logs the error and returns null.
 */
package app.dictionary;

import app.analytics.AnalyticsFacade;
import app.core.AltCodesDictInfo;
import dict.info.DictInfo;
import app.dict.CursorEntryFactory;
import app.mandarin.MandarinDictionary;
import app.plugin.PluginManifest;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;

import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.SqliteDatabase;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import app.dict.entry.ListItem;

public class DictionaryOpener extends AltCodesDictInfo {

    private final File abconlyFile;

    public DictionaryOpener(File file, PluginManifest plugin, MandarinDictionary dic) {
        super(file, plugin, dic);
        // Resolved in the same directory as the dictionary file.
        abconlyFile = new File(file.getParentFile(), "abconly.dsd");
    }

    private boolean needsCheck = true;
    @Override
    public CedictSearch getSession() {
        try {
            final String dictName = getDictName();
            SqliteDatabase database = null;
            try {
                database = ((MandarinDictionary) langContext).openDatabase(
                        dictName, file, true);
                final DictInfo dictInfo = DictInfo.load(database, dictName);
                // CedictDatabase needs an entry factory when it is built, but that factory is the
                // CedictSearch created afterwards. The anonymous factory therefore reads it
                // through this reference, and its create returns null until factoryRef.set runs
                // below.
                final AtomicReference<CursorEntryFactory> factoryRef = new AtomicReference<>();
                final CedictDatabase db = new CedictDatabase(database, dictName, dictInfo,
                        new CursorEntryFactory(){
                            @Override
                            public ListItem create(Cursor cursor) {
                                final CursorEntryFactory factory = factoryRef.get();
                                if (factory == null) {
                                    return null;
                                }
                                return (ListItem) factory.create(cursor);
                            }
                        });
                final CedictSearch dict =  new CedictSearch(database, dictName, db, this);
                factoryRef.set(dict);
                return dict;
            } catch (Exception e) {
                // database is non-null only after openDatabase returned, so releaseDict runs only
                // for a dictionary that was actually opened.
                if (database != null) {
                    ((MandarinDictionary) langContext).releaseDict(dictName);
                }

                if (e instanceof SQLiteDatabaseCorruptException) {
                    // a corrupt database file gets deleted
                    FileUtils.deleteFile(this.file);
                }
                AnalyticsFacade.logCategoryFileError(AnalyticsFacade.LogCategory.DICT, "open", e, this.file);
            }
            return null;
        } catch (Throwable t) {
            // Catches any Throwable, including one from getDictName or from the inner handler's
            // cleanup and logging, and logs it under a separate key; the method returns null here
            // too.
            AnalyticsFacade.logException("dictInstantiation", t);
            return null;
        }
    }

}

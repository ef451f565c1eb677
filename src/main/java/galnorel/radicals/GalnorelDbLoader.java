/*
 * Installs the radicals database for the plugin. The base installer runs first. If it leaves a
 * galnorel_raw.db in the expanded directory, three indexes are built on that file's
 * radical_stroke_counts table and the file is then renamed over galnorel.db. While indexing runs,
 * progress comes from polling the database file's size into the caller's AtomicLong, and a shared
 * busy flag stops the polling.
 */
package galnorel.radicals;

import app.plugin.PluginManifest;

import android.content.Context;

import com.lannora.dictroid.lang.zh.galnorel.GalnorelPlugin;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.DatabaseInstallerBase;
import com.lannora.dictroid.util.DatabaseWrapper;
import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.SqliteDatabase;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class GalnorelDbLoader extends DatabaseInstallerBase {

    private final static String TAG = "b";

    public GalnorelDbLoader(URL url, PluginManifest manifest, GalnorelPlugin plugin, Context context) {
        super(url, manifest, plugin, true, context);
    }

    /**
     * Creates the indexes on the "radical_stroke_counts" table of the provided database. It is
     * called by {@link #postDb(File, java.util.concurrent.atomic.AtomicLong)}.
     */
    public static void buildRadicalIndexes(final File dbFile,
                                           AtomicLong progressValue) {
        // The connection is opened before the try, so an open failure propagates unchanged, with
        // no progress tracking started. In this file the method is called from installInternal on
        // galnorel_raw.db.
        final SqliteDatabase db = DatabaseWrapper.open(dbFile, null, 0);
        db.setJournalMode(SqliteDatabase.JournalMode.MEMORY);
        // Shared with the size tracker, which keeps polling while this stays true. The finally
        // block clears it after the database is closed.
        final AtomicBoolean busy = new AtomicBoolean(true);
        try {
            AppLog.info(TAG, "Creating radicals database indexes...");

            if (progressValue != null) {
                AppUtils.trackFileSizeProgress(dbFile, busy, 200L, progressValue);
            }
            final String[] createIndexesStatements = new String[]{
                    "CREATE INDEX IF NOT EXISTS radical_stroke_counts_idx1 ON radical_stroke_counts (hanzi ASC)",
                    "CREATE INDEX IF NOT EXISTS radical_stroke_counts_idx2 ON radical_stroke_counts (radical_id ASC)",
                    "CREATE INDEX IF NOT EXISTS radical_stroke_counts_idx3 ON radical_stroke_counts (total_stroke_count ASC)"
            };
            // The IllegalStateException thrown here is caught just below and wrapped, so callers
            // see the "Unable to read raw radicals database" message with this exception as the
            // cause.
            if (!db.executeBatch(createIndexesStatements, true, null)) {
                throw new IllegalStateException("Unable to create radicals indexes");
            }
            AppLog.info(TAG, "...finished creating indexes");
        } catch (final Exception e) {
            throw new IllegalStateException("Unable to read raw radicals database: " + dbFile, e);
        } finally {
            db.close();
            busy.set(false);
        }
    }

    @Override
    public void installInternal(File expandedDir, AtomicLong progressValue) throws IOException {
        super.installInternal(expandedDir, progressValue);

        // Indexes go on galnorel_raw.db before the rename, so galnorel.db never appears unindexed.
        // Without a raw file the existing galnorel.db is kept; if indexing throws, no rename
        // happens.
        final File dbFile = new File(expandedDir, "galnorel.db");
        final File tempDbFile = new File(expandedDir, "galnorel_raw.db");
        if (!tempDbFile.exists()) {
            return;
        }
        buildRadicalIndexes(tempDbFile, progressValue);
        // The forced rename replaces any galnorel.db already present with the newly indexed file.
        FileUtils.renameFileForce(tempDbFile, dbFile);
    }
}

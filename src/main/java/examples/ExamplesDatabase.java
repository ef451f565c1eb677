/*
 * Installs the examples database plugin into a temporary directory. The base installer runs first.
 * If a raw lookup database file is then present, an ascending index on the simplified column of
 * the word lookup table is built, and the raw file is renamed to the final database name. While
 * the index builds, progress is reported by watching the file's size.
 */
package examples;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.plugin.PluginManifest;

import com.lannora.dictroid.lang.zh.examples.ZhExamplesPlugin;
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

public class ExamplesDatabase extends DatabaseInstallerBase {

	public ExamplesDatabase(final URL url, final PluginManifest manifest, final ZhExamplesPlugin plugin, final Context context) {
		super(url, manifest, plugin, true, context);
	}

	/**
	 * Index on the simplified column of the word lookup table
	 */
	private static final String //
	createIndexSql = "CREATE INDEX IF NOT EXISTS " + ExamplesColumns.hanziWordLookup + "_idx1 ON " + ExamplesColumns.hanziWordLookup + " (" + ExamplesColumns.simpColumn + " ASC)";

	private static final String logTag = "f";

	/**
	 * Creates the lookup index on the raw database, tracking file-size progress when writeBuffer is given.
	 */
	public static void createIndexes(final File rawDb, final AtomicLong writeBuffer) {
		// Opened read-write because the index is written into this same raw file.
		final SqliteDatabase database = DatabaseWrapper.open(rawDb, null, SQLiteDatabase.OPEN_READWRITE);
		// MEMORY journal mode keeps SQLite's rollback journal in RAM, so the only file written
		// while the index builds is the database itself.
		database.setJournalMode(SqliteDatabase.JournalMode.MEMORY);
		// This flag is handed to the size tracker. It stays true while work runs and is set false
		// in the finally block after the database closes.
		final AtomicBoolean done = new AtomicBoolean(true);
		try {
			final String msg = "Creating simp_lookup database indexes...";
			AppLog.info(logTag, msg);
			if (writeBuffer != null) {
				AppUtils.trackFileSizeProgress(rawDb, done, 200L, writeBuffer);
			}
			// A false result from the batch is turned into an exception. The catch below then
			// rewraps it with the file path.
			if (!database.executeBatch(new String[]{createIndexSql}, true, null)) throw new IllegalStateException("Unable to create simp_lookup indexes");
			AppLog.info(logTag, "...finished creating indexes");
		} catch (Exception e) {
			// Every failure is rethrown as IllegalStateException naming the raw file, including
			// the one from the batch above.
			throw new IllegalStateException("Unable to read raw simp_lookup database: " + rawDb, e);
		} finally {
			// Closing comes before the flag is cleared, so tracking ends only once the file is
			// released.
			database.close();
			done.set(false);
		}
	}

	@Override
	public void installInternal(final File temp, final AtomicLong writeBuffer) throws IOException {
		// The base install must run first so the raw database file exists in the temp directory
		// before it is checked.
		super.installInternal(temp, writeBuffer);
		final File simpLookupDb = new File(temp, ((ZhExamplesPlugin) plugin).getDatabaseFileName(false));
		final File rawSimpLookupDb = new File(temp, ((ZhExamplesPlugin) plugin).getDatabaseFileName(true));

		// If there is no raw file, nothing more is done and the install keeps whatever the base
		// installer produced.
		if (rawSimpLookupDb.exists()) {
			ExamplesDatabase.createIndexes(rawSimpLookupDb, writeBuffer);
			// This runs only if createIndexes returned, since it throws on any failure, so an
			// unindexed raw file is never renamed.
			FileUtils.renameFileForce(rawSimpLookupDb, simpLookupDb);
		}
	}
}

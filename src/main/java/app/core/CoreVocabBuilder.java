/*
 * Installs the core vocabulary database for a Chinese-language plugin. The base installer unpacks
 * the download into a temporary directory. installInternal then finds the raw database there,
 * builds its indexes and renames it to the final file name. Last, it drops cached vocabulary state
 * and refreshes the stack widget so they pick up the new file. createIndexes can also be run on
 * its own against any database file.
 */
package app.core;

import android.content.Context;
import android.os.Build;

import app.plugin.PluginManifest;
import app.search.AnkiCollection;
import app.tags.CoreVocab;

import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.lang.zh.CoreVocabPlugin;
import com.lannora.dictroid.lang.zh.widget.StackWidgetProvider;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.DatabaseInstallerBase;
import com.lannora.dictroid.util.DatabaseWrapper;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.SqliteDatabase;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class CoreVocabBuilder extends DatabaseInstallerBase {

	private static final String LOG_TAG = "b";

	public CoreVocabBuilder(URL zipSrc, PluginManifest manifest,
			CoreVocabPlugin plugin, Context context) {
		super(zipSrc, manifest, plugin, true, context);
	}

	/**
	 * Index on the length of the traditional form, added only on Android N and later; on older
	 * releases this array slot is null.
	 */
	private static final String WORDS_LENGTH_INDEX_SQL = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N ? null
			: "create index if not exists words_length_trad on words (length(trad), _id)";

	private static final String[] INDEX_SQLS = {
			"create index if not exists words_idx1 on words (trad)",
			"create index if not exists words_idx2 on words (simp)",
			"create index if not exists words_idx3 on words (phonetic)",
			"create index if not exists words_idx4 on words (alt_phonetic) WHERE alt_phonetic IS NOT NULL",
			WORDS_LENGTH_INDEX_SQL,
			"create index if not exists tagging_idx1 on tagging (tag_id)",
			"create index if not exists tagging_idx2 on tagging (word_id)", };

	/**
	 * With a lower-case name of, say, abc, this gives abc_core_vocab.db, or abc_core_vocab_raw.db
	 * when raw is true; CoreVocabDatabase looks for the non-raw name.
	 */
	public static final String dbFileName(Language lang, boolean raw) {
		String name = lang.getLowerName() + "_core_vocab.db";
		return raw ? name.replace(".db", "_raw.db") : name;
	}

	public static void createIndexes(File dbFile, AtomicLong totalSize) {
		SqliteDatabase db = DatabaseWrapper
				.open(dbFile, null, 0);
		db.setJournalMode(SqliteDatabase.JournalMode.MEMORY);
		// Shared with the size tracker so it knows when to stop polling; the finally block clears
		// it whether indexing succeeds or fails.
		AtomicBoolean installRunning = new AtomicBoolean(true);
		try {
			FileLog.info(LOG_TAG,
					"Creating core vocab database indexes...");
			if (totalSize != null)
				AppUtils.trackFileSizeProgress(dbFile,
						installRunning, 200L, totalSize);
			if (!db.executeBatch(INDEX_SQLS, true, null))
				throw new IllegalStateException(
						"Unable to create core vocab indexes");
			FileLog.info(LOG_TAG,
					"...finished creating indexes");
		} catch (Exception e) {
			throw new IllegalStateException(
					"Unable to read raw core vocab database: "
							+ dbFile, e);
		} finally {
			db.close();
			installRunning.set(false);
		}
	}

	@Override
	public void installInternal(File tmpDir, AtomicLong totalSize)
			throws IOException {
		super.installInternal(tmpDir, totalSize);
		File rawDb = new File(tmpDir, dbFileName(((CoreVocabPlugin) plugin).language, true));
		if (!rawDb.exists()) throw new IllegalStateException("could not find: " + rawDb);
		// Indexes are built before the rename, so the final name only appears on an already
		// indexed file.
		createIndexes(rawDb, totalSize);
		File db = new File(tmpDir, dbFileName(((CoreVocabPlugin) plugin).language, false));
		FileUtils.renameFileForce(rawDb, db);
		// Refresh failures are logged but not rethrown, so the installed database stays in place
		// and the install still completes.
		try {
			// clear cached core vocab state for this plugin
			CoreVocab.removeInstance((CoreVocabPlugin) plugin);
			AnkiCollection langContext = AppContext.getLangContext(((CoreVocabPlugin) plugin).language, context);
			if (langContext instanceof AbstractHanziDictionary) {
				((AbstractHanziDictionary) langContext)
						.releaseCoreVocab();
			}
			StackWidgetProvider.refresh(true, context);
		} catch (Throwable t) {
			FileLog.warningWithException(LOG_TAG,
					"failed to refresh core vocab manager", t);
		}
	}
}

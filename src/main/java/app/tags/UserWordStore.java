/*
 * Persists a per-language user vocabulary in a SQLite file of word rows (list), tag rows (tags)
 * and link rows (tagging). getInstance or attach first opens the file through an SQLiteOpenHelper,
 * which creates the schema or upgrades it to version 4, and then hands the file to the opener's
 * database. Public mutators find an item row by its key values and insert or update it. They then
 * turn the requested tags into a SparseBooleanArray of tag ids to add or remove and apply it in a
 * transaction, followed by DataSetObserver and content-resolver notifications; item rows left with
 * no taggings, notes or user value are deleted. Tags whose codes start with an underscore are held
 * in a lazily reloaded cache guarded by a stale flag, and each tag's WordTag source supplies the
 * FROM fragment that createVocabQuery wraps in fixed vocab_* columns. Tag and note changes are
 * also pushed to AnkiIntegration when its auto-add setting is on.
 */
package app.tags;

import com.lannora.dictroid.R;

import app.analytics.AnalyticsFacade;
import anki.hanping.AnkiIntegration;
import app.dict.entry.Meaning;
import app.lookup.LookupItem;
import search.TagType;
import search.TagUtils;
import app.starred.DictHelper;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Pair;
import android.util.SparseBooleanArray;

import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.lang.zh.widget.StackWidgetProvider;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.DataSetNotifier;
import com.lannora.dictroid.util.DatabaseWrapper;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.SqlQueryBuilder;
import com.lannora.dictroid.util.SqlUtil;
import com.lannora.dictroid.util.SqliteDatabase;
import com.lannora.dictroid.util.SqliteDatabaseManager;
import com.lannora.dictroid.util.SqliteDatabaseOpener;
import com.lannora.dictroid.util.StorageManager;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.UriBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * API for working with a persisted user vocab database.
 * <p>
 * It has a "list" table with entries and a "tags" table with tags.
 * A "tagging" table connects them.
 */
public class UserWordStore extends BaseUserWords {

	static final String logTag = "t";

	/**
	 * Standalone stores opened by getInstance, one per language; attach never registers here, and
	 * getInstance drops an entry whose database has closed and opens a replacement.
	 */
	private static final Map<Language, UserWordStore> instances = new HashMap<>();
	/**
	 * Projection for getTagIdsForItem, which reads only the tag id of each tagging row.
	 */
	private static final String[] tagIdColumns = {"tag_id"};

	/**
	 * Schema at the version-4 layout that createOpenHelper declares. A list row is one saved word
	 * keyed by key1..key3, tag codes are unique without regard to case, tagging.starred_id points
	 * at list._id and tagging.tag_id at tags._id, and info holds the langCode row written at
	 * creation.
	 */
	private static final String[] createTableStatements = {
			"create table if not exists list (_id integer primary key autoincrement, "
					+ "key1 text, key2 text, key3 text, "
					+ "value text, value_source text, timestamp integer not null, notes text);",
			"create table if not exists tags (_id integer primary key autoincrement, "
					+ "tag text collate nocase not null unique, timestamp integer not null);",
			"create table if not exists tagging (_id integer primary key autoincrement, "
					+ "starred_id integer not null, tag_id integer not null, "
					+ "timestamp integer not null default 0);",
			"CREATE TABLE info (_id INTEGER PRIMARY KEY, key TEXT NOT NULL, value TEXT);",
	};
	/**
	 * These indexes back the key lookups, the newest-first orderings on timestamps and the joins
	 * on tagging.tag_id and tagging.starred_id; createDatabase throws, rolling back creation, if
	 * any of them fails.
	 */
	private static final String[] createIndexStatements = {
			"CREATE INDEX IF NOT EXISTS list_idx1 ON list (key1)",
			"CREATE INDEX IF NOT EXISTS list_idx2 ON list (key2)",
			"CREATE INDEX IF NOT EXISTS list_idx3 ON list (key3)",
			"CREATE INDEX IF NOT EXISTS list_idx4 ON list (timestamp DESC)",
			"CREATE INDEX IF NOT EXISTS list_idx5 ON list (value_source)",
			"CREATE INDEX IF NOT EXISTS tags_idx1 ON tags (timestamp DESC)",
			"CREATE INDEX IF NOT EXISTS tagging_idx1 ON tagging (tag_id)",
			"CREATE INDEX IF NOT EXISTS tagging_idx2 ON tagging (starred_id)",
			"CREATE INDEX IF NOT EXISTS tagging_idx3 ON tagging (timestamp DESC)",
	};
	/**
	 * Receives notifyChanged from notifyObservers and fans it out to registered DataSetObservers.
	 */
	private final DataSetNotifier observers = new ChangeNotifier(this);

	/**
	 * Cache of tags whose codes start with an underscore (built-in and imported), keyed by code in
	 * sorted order; it and tagCacheStale are read and written only while synchronized on this map.
	 */
	private final Map<String, Tag> tagCache = new TreeMap<>();
	/**
	 * Starts true so the first lookup loads the cache; set again when a hidden tag is created or
	 * deleted and after any successful rename.
	 */
	private boolean tagCacheStale = true;

	final Uri contentUri;
	/**
	 * The four fixed sources (_starred, _starred_tagged, _tagged, _notes), built once per instance
	 * from resource strings and returned by the get...Source accessors.
	 */
	private final Map<String, WordTag> builtInSources;

	private UserWordStore(
			Language language, String vocabDbName, File dbFile, SqliteDatabaseOpener dbOpener, Context context
	) {
		// Hands the three table names to BaseUserWords; the SQL in this class refers to them
		// through listTable, tagsTable and taggingTable rather than literals, except in the static
		// schema and upgrade code.
		super(context, language, dbFile, vocabDbName, "list", "tags", "tagging", dbOpener);
		this.contentUri = UserWordStore.getContentUri(this.context, language);
		this.builtInSources = buildBuiltInSources();
	}

	/**
	 * Returns the matching row id together with its stored meaning; the meaning is null when the
	 * value column is blank. Returns null when no row matches, when the database is unavailable,
	 * or when the query throws, in which case the error is reported with whether the db is
	 * attached. saveItemValues and updateItemTaggings treat null as "insert a new row".
	 */
	private Pair<Long, Meaning> findItemIdAndValue(LookupItem item) {
		SqliteDatabase db = readableDatabase();
		if (db == null) return null;
		try (Cursor cursor = queryItemRows(db, new String[]{"_id", "value", "value_source"},
				item.getLanguage().extractValues(item, null))) {
			if (cursor == null || !cursor.moveToFirst()) return null;
			long itemId = cursor.getLong(0);
			String value = cursor.getString(1);
			String valueSource = cursor.getString(2);
			Meaning meaning = TextHelper.isBlank(value) ? null : new Meaning(value, valueSource);
			return Pair.create(itemId, meaning);
		} catch (Exception e) {
			AnalyticsFacade.errorBuilder("getItemIdInternal", e)
					.withFlag("isDbAttached", isAttached())
					.send();
			return null;
		}
	}

	/**
	 * Mirrors a tag set to the note writer. Removed codes are the originals missing from tagCodes;
	 * for example, originals {a, b} with tagCodes {b, c} gives removed {a}, while the whole of {b,
	 * c} is passed as the tags to keep. Returns false when integration is off, permission is
	 * missing or the writer throws.
	 */
	private boolean updateAnkiTags(long itemId, LookupItem item, Set<String> tagCodes, Set<Tag> originalTags) {
		AnkiIntegration anki = getAnkiController();
		if (anki == null) return false;
		if (!anki.hasPermission()) {
			FileLog.debug(logTag, "no permission to update ankidroid tags for: " + item);
			return false;
		}
		Set<String> removedTagCodes = new HashSet<>();
		if (originalTags != null) {
			for (Tag tag : originalTags) {
				String tagCode = tag.tagCode();
				if (!tagCodes.contains(tagCode)) {
					removedTagCodes.add(tagCode);
				}
			}
		}
		try {
			boolean updated = createNoteUpdater(itemId, item)
					.addNote(tagCodes, removedTagCodes, System.currentTimeMillis());
			if (updated) {
				FileLog.debug(logTag, "Updated ankidroid tags for: " + item);
			}
			return updated;
		} catch (Exception e) {
			AnalyticsFacade.logLegacyException("updateNoteTaggings", e);
			return false;
		}
	}

	/**
	 * English items are keyed by two columns and other languages by three; the count must match
	 * vocabTableNames and the key values handed to the query builders.
	 */
	private static String[] keyColumns(Language language) {
		return language == Language.EN ? new String[]{"key1", "key2"} : new String[]{"key1", "key2", "key3"};
	}

	private boolean updateAnkiTag(long itemId, LookupItem item, String tag) {
		// Passing null originals means nothing is computed as removed, so this only ever adds the
		// one tag.
		return updateAnkiTags(itemId, item, Collections.singleton(tag), null);
	}

	/**
	 * Reloads the cache under its lock when stale, then reads it. The result is null for any code
	 * not stored in the tags table or not starting with an underscore, because only those rows are
	 * loaded.
	 */
	private Tag getCachedTag(String tagCode) {
		Tag tag;
		synchronized (tagCache) {
			if (tagCacheStale) {
				loadTagCache();
			}
			tag = tagCache.get(tagCode);
		}
		return tag;
	}

	/**
	 * Merges a meaning into values only when the caller has not already set value. A blank
	 * formatted value is skipped, but its source is still recorded.
	 */
	private boolean updateItemValues(long itemId, LookupItem item, Meaning value, ContentValues values, SqliteDatabase db) {
		if (value != null) {
			if (values == null) {
				values = new ContentValues();
			}
			if (!values.containsKey("value")) {
				String formattedValue = formatValue(value, item);
				if (!TextHelper.isBlank(formattedValue)) {
					values.put("value", formattedValue);
				}
				values.put("value_source", value.getSource());
			}
		}
		// Nothing to write, either from a meaning or from caller values, means no update and a
		// false result.
		if (values == null) return false;
		// A caller-supplied timestamp is kept; otherwise the row's timestamp moves to now. That
		// timestamp is the lookup key of the W.timestamp sources.
		if (!values.containsKey("timestamp")) {
			values.put("timestamp", System.currentTimeMillis());
		}
		// True only when the update hit a row, so an id that no longer exists gives false.
		return db.updateRows(listTable, values, "_id=?", new String[]{String.valueOf(itemId)}) > 0;
	}

	/**
	 * Builds the row from the item's key values, then applies extraValues (such as notes or an
	 * explicit timestamp), then value and timestamp. Because the timestamp argument is written
	 * last it always wins. Returns the insert result, or -1 when no writable database is
	 * available.
	 */
	private long insertItem(LookupItem item, Meaning value, ContentValues extraValues, long timestamp) {
		SqliteDatabase db = writableDatabase();
		if (db == null) return -1;
		ContentValues values = language.toValues(item, true);
		if (extraValues != null) {
			values.putAll(extraValues);
		}
		if (value != null) {
			values.put("value", formatValue(value, item));
			values.put("value_source", value.getSource());
		}
		values.put("timestamp", timestamp);
		return db.insert(listTable, "_id", values);
	}

	/**
	 * Checks the underscore-tag cache first and falls back to a case-insensitive query of the tags
	 * table, which is how custom tags are found.
	 */
	private Tag findTag(String tagCode) {
		Tag tag = getCachedTag(tagCode);
		return tag == null ? readTagByName(tagCode) : tag;
	}

	/**
	 * Applies the given changes, where 'true' adds a tagging and 'false' removes it.
	 *
	 * @return whether at least one tagging was added
	 */
	private boolean applyTaggingChanges(long itemId, LookupItem item, Meaning value,
			SparseBooleanArray taggingChanges, boolean collectGarbage) {
		// An empty change set returns before any transaction, so nothing is written or notified.
		if (taggingChanges.size() == 0) return false;
		// Callers must pass a positive row id; the negated ids returned by saveItemValues have to
		// go through normalizeItemId first.
		if (itemId <= 0) {
			throw new IllegalArgumentException("Passed an invalid itemId: " + itemId);
		}
		SqliteDatabase db = writableDatabase();
		if (db == null) return false;
		long now = System.currentTimeMillis();
		try {
			db.beginTransaction();
		} catch (SQLiteReadOnlyDatabaseException e) {
			AnalyticsFacade.errorReporter("applyTaggingChangesReadOnly").withStackTrace()
					.withNumber("updatedDbTimeMillis",
							AppPreferences.getInstance(context).getLong("updatedDbTimeMillis", -1L))
					.withNumber("usableSpace", dbFile.getUsableSpace())
					.withNumber("lastModified", dbFile.lastModified())
					.send();
			return false;
		}
		boolean changed;
		try {
			// Bind arguments reused for every change; only the tag-id slot is rewritten each
			// iteration.
			String[] args = {String.valueOf(itemId), null};
			boolean hasAdditions = false;
			changed = false;
			for (int i = 0; i < taggingChanges.size(); i++) {
				int tagId = taggingChanges.keyAt(i);
				args[1] = String.valueOf(tagId);
				if (taggingChanges.valueAt(i)) {
					boolean exists;
					// tagging has no unique constraint on (starred_id, tag_id), so the existing
					// row is looked up first to avoid inserting a duplicate link.
					try (Cursor cursor = db.query(taggingTable, new String[]{"_id"}, "starred_id=? and tag_id=?",
							args, null, null, null)) {
						exists = cursor != null && cursor.moveToNext();
					}
					if (exists) {
						FileLog.debug(logTag, "Not adding tagging because already exists for itemId: " + itemId
								+ ", tagId: " + tagId);
					} else {
						ContentValues values = new ContentValues();
						values.put("starred_id", itemId);
						values.put("tag_id", tagId);
						values.put("timestamp", now);
						db.insert(taggingTable, "_id", values);
						// Inserted and deleted rows set the result. Already-present or absent
						// taggings do not.
						changed = true;
					}
					// Set even when the tagging already existed, so any requested addition
					// suppresses garbage collection for the item.
					hasAdditions = true;
				} else if (db.deleteRowsWithArgs(taggingTable, "starred_id=? and tag_id=?", args) == 0) {
					FileLog.debug(logTag, "Did not delete any rows for starredId: " + itemId + ", tagId: " + tagId);
				} else {
					changed = true;
				}
			}
			// Collection runs only for pure removals, inside the same transaction. An item whose
			// last tagging goes away, and which has no notes or user value, is deleted atomically
			// with that tagging.
			if (collectGarbage && !hasAdditions) {
				collectGarbage(itemId);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			// Notifies only when this was the outermost transaction, whether it committed or
			// rolled back; inside a caller's transaction, such as importSampleTags, notification
			// is left to the caller.
			if (!db.isInTransaction()) {
				notifyItemChanged(item);
			}
		}
		return changed;
	}

	/**
	 * Returns the tag ids in cursor order, or an empty set when the database is unavailable; a
	 * non-positive id throws rather than silently matching nothing.
	 */
	private Set<Long> getTagIdsForItem(long itemId) {
		if (itemId <= 0) {
			throw new IllegalArgumentException("itemId not positive: " + itemId);
		}

		Set<Long> tagIds = new LinkedHashSet<>();
		SqliteDatabase db = readableDatabase();
		if (db == null) return tagIds;

		try (Cursor cursor = db.query(taggingTable, tagIdColumns, "starred_id=?",
				new String[]{String.valueOf(itemId)}, null, null, null)) {
			while (cursor.moveToNext()) {
				tagIds.add(cursor.getLong(0));
			}
		}

		return tagIds;
	}

	/**
	 * Upgrade from version 1. It creates the _starred tag and, with one INSERT...SELECT, links
	 * every existing list row to it, so all previously saved items become starred. If the tag
	 * insert fails, the step's transaction is not marked successful and rolls back.
	 */
	private static void upgradeToVersion2(SqliteDatabase db) {
		String logTag = UserWordStore.logTag;

		long start = SystemClock.uptimeMillis();
		db.beginTransaction();
		try {
			long starId = insertTagRow("_starred", db);
			if (starId < 0) {
				AnalyticsFacade.logCategoryErrorParams(AnalyticsFacade.LogCategory.TAGS, "createStarredTag", "upgradeDb");
			} else {
				String sql = "INSERT INTO tagging (starred_id,tag_id) \n"
						+ "   SELECT _id," + starId + " FROM list";
				db.executeStatement(sql);
				db.setTransactionSuccessful();
			}
		} finally {
			db.endTransaction();
		}
		long duration = SystemClock.uptimeMillis() - start;
		FileLog.info(logTag, "upgrade to version 2 (took: " + duration + "ms)");
	}

	/**
	 * @param includeBuiltIn whether to include built-in tags
	 * @return tags, or null iff error encountered
	 */
	private Set<Tag> queryTagsForItem(long itemId, boolean includeBuiltIn) {
		// Builds a raw query over the tags table, optionally narrowed to codes not starting with
		// an underscore. When itemId >= 0 it inner-joins the item's tagging rows; a negative id
		// returns every tag. Rows come newest tag first.
		SqliteDatabase db = readableDatabase();
		if (db == null) return null;

		boolean hasItem = (itemId >= 0);

		String tagsFrom = tagsTable;
		if (!includeBuiltIn) {
			// In GLOB, unlike LIKE, the underscore is literal, so '_*' matches exactly the codes
			// that begin with an underscore.
			tagsFrom = "(select * from " + tagsFrom + " where NOT tag glob '_*')";
		}
		String sql = "select T._id as _id, tag, T.timestamp from " + tagsFrom + " T";
		String[] args = null;
		if (hasItem) {
			sql += " join (select * from " + taggingTable + " where starred_id=?) I on T._id = I.tag_id";
			args = new String[]{String.valueOf(itemId)};
		}
		sql += " order by T.timestamp desc";
		Set<Tag> tags;
		try (Cursor cursor = db.rawQuery(sql, args)) {
			Set<Tag> collected = new LinkedHashSet<>();
			// Hidden codes in the result are resolved through the cache by TagCursorReader. A read
			// error makes collectTags return false, which turns into the null result.
			tags = collectTags(cursor, collected) ? collected : null;
		}
		return tags;
	}

	/**
	 * Upgrade to version 3. It renames a legacy starred code to _starred (reporting when any row
	 * changed), adds list.notes and tagging.timestamp, and backfills each tagging timestamp. The
	 * backfill takes the later of its item's timestamp and its tag's timestamp: an item saved at
	 * 100 with a tag created at 250 gets 250. When no tag row joins, COALESCE falls back to the
	 * item's 100.
	 */
	private static void upgradeToVersion3(SqliteDatabase db) {
		String logTag = UserWordStore.logTag;

		long start = SystemClock.uptimeMillis();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("tag", "_starred");
			if (db.updateRows("tags", values, "tag=?", new String[]{"\u2605"}) > 0) {
				AnalyticsFacade.logCategoryErrorParams(AnalyticsFacade.LogCategory.TAGS, "correctedLegacyStarredCode",
						"\u2605");
			}
			db.executeStatement("ALTER TABLE list ADD COLUMN notes TEXT");
			db.executeStatement("ALTER TABLE tagging ADD COLUMN timestamp " +
					"INTEGER NOT NULL DEFAULT 0");
			String sql = "UPDATE tagging SET timestamp = " +
					"(SELECT MAX(F.timestamp, COALESCE(T.timestamp, F.timestamp)) FROM " +
					" (SELECT timestamp FROM list WHERE _id = starred_id) F" +
					" LEFT OUTER JOIN tags T ON _id = tag_id)";
			db.executeStatement(sql);
			db.executeStatement("CREATE INDEX IF NOT EXISTS tagging_idx3 ON tagging (timestamp DESC)");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		long duration = SystemClock.uptimeMillis() - start;
		FileLog.info(logTag, "upgrade to version 3 (took: " + duration + "ms)");
	}

	/**
	 * A null code stands for the whole list (_starred_tagged). Any other code not among the four
	 * fixed sources yields null, which loadTagCache replaces with an ad-hoc source.
	 */
	private WordTag getBuiltInSource(String code) {
		if (code == null) code = "_starred_tagged";
		return builtInSources.get(code);
	}

	/**
	 * Upgrade to version 4. It adds value_source and nulls stored values: for Chinese variants
	 * only rows holding one of the two listed placeholder strings, for any other language every
	 * row. The number of affected rows is logged.
	 */
	private static void upgradeToVersion4(SqliteDatabase db, Context context, Language language) {
		String logTag = UserWordStore.logTag;

		long start = SystemClock.uptimeMillis();
		int rows;
		db.beginTransaction();
		try {
			db.executeStatement("ALTER TABLE list ADD COLUMN value_source TEXT");
			ContentValues values = new ContentValues();
			values.putNull("value");
			if (language.isChineseVariant()) {
				rows = db.updateRows("list", values, "value IN ('<not in dictionary>', 'null')", null);
			} else rows = db.updateRows("list", values, null, null);
			db.executeStatement("CREATE INDEX IF NOT EXISTS list_idx5 ON list (value_source)");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		long duration = SystemClock.uptimeMillis() - start;
		FileLog.info(logTag, "upgrade to version 4 (" + rows + " rows updated) (took: " + duration + "ms)");
	}

	/**
	 * Synchronized on the class so callers share one store per language. A cached instance whose
	 * database has closed is removed and a new one is opened with the default opener; when opening
	 * fails, null is cached and returned, and the next call tries again.
	 */
	public static synchronized UserWordStore getInstance(Language language, Context context) {
		UserWordStore instance = instances.get(language);
		if (instance != null) {
			if (instance.isOpen()) {
				return instance;
			} else {
				FileLog.warning(logTag, "existing instance is no longer open, so discarding");
				instances.remove(language);
			}
		}
		FileLog.info(logTag, "creating standalone user words instance");

		SqliteDatabaseOpener dbOpener = SqliteDatabaseManager.createDefault(context);
		instance = open(language, dbOpener, context);

		instances.put(language, instance);
		return instance;
	}

	/**
	 * Returns a sparse boolean array, where 'true' is used to indicate
	 * iff the tag was not present and needs to be added.
	 *
	 * @throws IllegalArgumentException if given hidden tags.
	 */
	private SparseBooleanArray computeTaggingChanges(Collection<Tag> originalTags, Collection<String> tagCodes) {
		// Only originals whose source reports isUserTag are considered, so any other tagging is
		// never scheduled for removal here. Each such original that is missing from tagCodes maps
		// to false. Each requested code not already present is resolved or created through
		// getTagId and maps to true. Example: originals a (id 3) and b (id 5) with codes {b, c}
		// give {3: false, id of c: true}. Codes whose tag cannot be created are silently skipped.
		SparseBooleanArray taggingChanges = new SparseBooleanArray();
		Set<String> origTagCodes = new HashSet<>();
		for (Tag tag : originalTags) {
			if (!tag.isVisible()) {
				continue;
			}
			if (!tagCodes.contains(tag.tagCode())) {
				taggingChanges.put(tag.getId(), false);
			}
			origTagCodes.add(tag.tagCode());
		}
		for (String tagCode : tagCodes) {
			// A hidden code throws, but tags created for earlier codes in this loop stay in the
			// tags table.
			if (TagUtils.isHidden(tagCode)) {
				throw new IllegalArgumentException("tags contains at least one built-in tag: " + tagCode);
			} else if (origTagCodes.contains(tagCode)) {
				continue;
			}
			int tagId = getTagId(tagCode);
			if (tagId >= 0) {
				taggingChanges.put(tagId, true);
			}
		}
		return taggingChanges;
	}

	// saving an existing item yields its negated id, and 0 signals an error
	private static final long normalizeItemId(long itemId) {
		if (itemId == 0) return -1;
		else return Math.abs(itemId);
	}

	public static Uri getContentUri(Context context, Language language) {
		// Builds the URI for the user tag type with no specific tag code, via the language's
		// store.
		return UriBuilder.toContentUri(language.getStore().buildTagUri(TagType.USER, null), context);
	}

	/**
	 * Returns -1 when the _starred row is missing from the cache; isItemStarred then reports false
	 * for every item.
	 */
	private int getStarredTagId() {
		Tag tag = getCachedTag("_starred");
		return tag == null ? -1 : tag.getId();
	}

	/**
	 * Returns a file name for reading sample tags from assets folder.
	 */
	private String getSampleTagsFileName() {
		return language.getLowerName() + "_sample_tags.txt";
	}

	/**
	 * Counts items for a tag code; with firstOnly it only probes for existence and returns 0 or 1.
	 * Null or _starred_tagged counts every list row, _notes counts rows with notes, and _tagged
	 * counts distinct items having any tag that does not start with an underscore. Any other code
	 * counts distinct items carrying that tag, matched case-insensitively. Returns -1 when the
	 * database is unavailable.
	 */
	private int countTagged(String tagCode, boolean firstOnly) {
		SqliteDatabase db = readableDatabase();
		if (db == null) return -1;
		Cursor cursor = null;
		try {
			int count = 0;
			if (tagCode == null || "_starred_tagged".equals(tagCode)) {
				if (firstOnly) {
					cursor = db.queryWithLimit(listTable, null, null, null,
							null, null, null, "1");
					count = cursor.moveToNext() ? 1 : 0;
				} else count = db.countRows(listTable, "_id");
			} else {
				String suffix = firstOnly ? " limit 1" : "";
				if ("_notes".equals(tagCode)) {
					// With firstOnly the query selects the constant 1 with limit 1, so getInt
					// yields 1 when a row exists and the count stays 0 otherwise.
					String selectClause = "select " + (firstOnly ? "1" : "count(*)");
					String fromClause = " from " + listTable;
					String whereClause = " where NOT notes is NULL";
					String sql = selectClause + fromClause + whereClause + suffix;
					cursor = db.rawQuery(sql, null);
				} else {
					String selectClause = "select " + (firstOnly ? "1" : "count(distinct(starred_id))");
					String fromClause = " from " + taggingTable + " I join " + tagsTable + " T on I.tag_id = T._id";
					if ("_tagged".equals(tagCode)) {
						String whereClause = " where not T.tag glob '_*'";
						cursor = db.rawQuery(selectClause + fromClause + whereClause + suffix, null);
					} else {
						String catFrag = " where T.tag=? collate nocase";
						String[] args = {tagCode};
						cursor = db.rawQuery(selectClause + fromClause + catFrag + suffix, args);
					}
				}
				if (cursor != null && cursor.moveToNext()) {
					count = cursor.getInt(0);
				}
			}
			return count;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Returns null when integration is off; otherwise wraps the item and its row id in a
	 * NotesLoader that writes its note.
	 */
	private AnkiIntegration.NoteWriter createNoteUpdater(long itemId, LookupItem item) {
		AnkiIntegration anki = getAnkiController();
		if (anki == null) return null;
		return new NotesLoader(this, anki, item, itemId);
	}

	/**
	 * Unlike getInstance, the result is never cached in instances, so every call opens a fresh
	 * store over the caller's opener.
	 */
	public static UserWordStore attach(Language language, SqliteDatabaseOpener dbOpener, Context context) {
		String logTag = UserWordStore.logTag;

		FileLog.info(logTag, "creating attached user words instance");

		UserWordStore instance = open(language, dbOpener, context);
		if (instance == null) {
			FileLog.warning(logTag, "Unable to attach user words db for: " + language);
			return null;
		}
		FileLog.info(logTag, "...created attached user words instance");
		return instance;
	}

	/**
	 * Resolves the file (renaming legacy files where found) and opens it once through the helper
	 * so onCreate or onUpgrade brings the schema to version 4. That handle is closed, and only
	 * then is the file handed to the opener's database. Each failing step logs or reports and
	 * returns null.
	 */
	private static synchronized UserWordStore open(
			Language language, SqliteDatabaseOpener dbOpener, Context context
	) {
		File dbFile = getDbFile(language, StorageManager.getInstance(context));
		if (dbFile == null) return null;
		String dbName = FileUtils.getFileBaseName(dbFile);
		SQLiteOpenHelper helper = createOpenHelper(dbFile, language, context);
		// Getting a database here is what triggers the helper's create and upgrade callbacks; the
		// handle is not used for anything else.
		SQLiteDatabase rawDb = helper.getReadableDatabase();
		if (rawDb == null) {
			FileLog.warning(logTag, "Unable to get raw db");
			return null;
		} else rawDb.close();
		if (!dbFile.exists()) {
			AnalyticsFacade.logErrorDetails("uservocab dbFile does not exist", dbFile.getPath());
			return null;
		}
		SqliteDatabase db = dbOpener.getWritableDatabase();
		if (db == null) return null;
		db.copyFromFile(dbFile, dbName);
		return new UserWordStore(language, dbName, dbFile, dbOpener, context);
	}

	private static int insertTagRow(String tag, SqliteDatabase db) {
		return insertTag(tag, "tags", db);
	}

	/**
	 * Reads every tag with a starred flag for the item and keeps only the tags the item has.
	 * Hidden codes go into the built-in map with a null value and other codes into the custom set,
	 * which ends up in alphabetical order. Notes, when present, are stored under _notes. builtIn
	 * stays null when includeBuiltIn is false, and the whole result is null on a query error.
	 */
	private Pair<Map<String, String>, Set<String>> getTagsAndNotes(LookupItem item, boolean includeBuiltIn) {
		Pair taggingCursorPair = queryTaggingCursor(item);
		if (taggingCursorPair == null) return null;
		String notes = (String) taggingCursorPair.second;
		Map<String, String> builtIn = null;
		if (includeBuiltIn) {
			builtIn = new LinkedHashMap<>();
			if (notes != null) builtIn.put("_notes", notes);
		}
		Set<String> customTags = new LinkedHashSet<>();
		try (Cursor cursor = (Cursor) taggingCursorPair.first) {
			int tagColumn = cursor.getColumnIndex("tag");
			int starredIndex = cursor.getColumnIndex("starred");
			while (cursor.moveToNext()) {
				boolean starred = cursor.getInt(starredIndex) > 0;
				if (!starred) continue;
				String tag = cursor.getString(tagColumn);
				// The legacy starred code is normalized so callers see only _starred.
				if ("\u2605".equals(tag)) tag = "_starred";
				if (TagUtils.isHidden(tag)) {
					if (builtIn != null) builtIn.put(tag, null);
				} else {
					customTags.add(tag);
				}
			}
		}
		return Pair.create(builtIn, customTags);
	}

	/**
	 * Runs inside the helper's onCreate. Tables, the langCode info row, the indexes and the
	 * _starred tag are created in one transaction, and an index failure throws, which rolls it
	 * back. The widget refresh runs after commit, and a failure there is only logged.
	 */
	private static void createDatabase(DatabaseWrapper db, Language language, Context context) {
		String logTag = UserWordStore.logTag;

		FileLog.info(logTag, "Creating user vocab db...");
		db.beginTransaction();
		try {
			db.executeStatements(createTableStatements, false, null);
			db.insertInfo("langCode", language.getLowerName());
			FileLog.info(logTag, "Creating user vocab db indexes...");
			if (!db.executeStatements(createIndexStatements, false, null)) {
				throw new IllegalStateException("Unable to create user vocab indexes");
			}
			long id = insertTagRow("_starred", db);
			if (id < 0) {
				AnalyticsFacade.logCategoryErrorParams(AnalyticsFacade.LogCategory.TAGS, "createStarredTag", "createDb");
			}
			db.setTransactionSuccessful();
			FileLog.info(logTag, "...finished creating user vocab db indexes");
		} finally {
			db.endTransaction();
		}

		try {
			StackWidgetProvider.refreshAppWidgets(false, true, context);
		} catch (Exception e) {
			FileLog.warning(UserWordStore.logTag, "Unable to update widgets with new user db info");
		}

		FileLog.info(UserWordStore.logTag, "... finished creating user vocab db");
	}

	/**
	 * Aliases paired position by position with keyColumns in createVocabQuery: two names for
	 * English and three for other languages.
	 */
	private static String[] vocabTableNames(Language language) {
		return language == Language.EN ? new String[]{"vocab_english", "vocab_prefix"} : new String[]{"vocab_trad", "vocab_simp", "vocab_phonetic"};
	}

	/**
	 * Selects list rows whose notes are not null, aliased W with no bind arguments; ids and the
	 * lookup key come from the item row itself.
	 */
	private static WordTag createNotesSource(Context context) {
		return new WordTag("_notes", context.getString(2131952271), null) {
			@Override
			public String getIndexIdColumn() {
				return "W._id";
			}

			@Override
			public String getLookupKey() {
				return "W.timestamp";
			}

			@Override
			protected Pair buildQuery(TableNames tableNames) {
				String table = tableNames.listTable();
				String alias = "W";
				String subquery = "(SELECT * FROM " + table + " WHERE NOT notes IS NULL) " + alias;
				return Pair.create(subquery, null);
			}
		};
	}

	private WordTag createCustomTagSource(String tagCode) {
		return createTagSource(tagCode, null, null);
	}

	private static WordTag createTagSource(String tagCode, String tagName, String tagDescription) {
		return new WordTag(tagCode, tagName, tagDescription) {
			@Override
			public String getIndexIdColumn() {
				return "I._id";
			}

			@Override
			public String getLookupKey() {
				return "I.timestamp";
			}


			@Override
			protected Pair buildQuery(TableNames tableNames) {
				String query = tableNames.listTable() + " W"
						+ " INNER JOIN " + tableNames.taggingTable() + " I ON W._id=I.starred_id"
						+ " INNER JOIN " + tableNames.tagsTable() + " T"
						+ " ON T._id=I.tag_id AND T.tag=?1";
				return Pair.create(query, new String[]{getCode()});
			}

		};
	}

	/**
	 * Resolution order: an existing <lang>_starred.db; a legacy <lang>_tags_user.db renamed to
	 * that name; then, once the databases directory is confirmed writable, for CMN a legacy
	 * zh_starred.db renamed to it. If nothing exists the new path is returned anyway so the helper
	 * creates the file there. Returns null only when the path is null or the directory is not
	 * writable.
	 */
	private static File getDbFile(Language language, StorageManager storageManager) {
		Context context = storageManager.getContext();
		File dbFile = context.getDatabasePath(language.getLowerName() + "_starred.db");
		if (dbFile == null) return null;
		else if (dbFile.exists()) {
			FileLog.debug(logTag, "userTagDbFile: " + dbFile);
			return dbFile;
		}
		File legacyFile = context.getDatabasePath(language.getLowerName() + "_" + "tags_user.db");
		// A failed rename falls through to the later steps instead of returning.
		if (legacyFile.exists() && FileUtils.renameFile(legacyFile, dbFile)) {
			FileLog.info(logTag, "successfully renamed legacy tags user db to: " + dbFile);
			return dbFile;
		}
		File dbFileDir = dbFile.getParentFile();
		if (!FileUtils.ensureWritableDirectory(dbFileDir)) {
			AnalyticsFacade.legacyEventBuilder(AnalyticsFacade.LogCategory.SQLITE,
					"databasesDirNotWritable")
					.withParam("databasesDir", dbFileDir)
					.send();
			return null;
		}
		if (language == Language.CMN) {
			File legacyFile2 = context.getDatabasePath("zh_starred.db");
			if (legacyFile2 != null && legacyFile2.exists()) {
				if (FileUtils.renameFile(legacyFile2, dbFile)) {
					FileLog.info(logTag, "Renaming legacy starred db file: " + legacyFile2 + " to: " + dbFile);
					return dbFile;
				} else
					FileLog.info(logTag, "Failed to rename legacy starred db file: " + legacyFile2 + " to: " + dbFile);
			}
		}
		return dbFile;
	}

	/**
	 * Returns a map of the built-in tag sources by code
	 */
	private Map<String, WordTag> buildBuiltInSources() {
		// Keyed by each source's own code, so getBuiltInSource and the accessors look them up by
		// the same strings that are stored in the tags table.
		Map<String, WordTag> map = new TreeMap<>();
		WordTag starredSource = createTagSource("_starred", context.getString(2131952426), null);
		map.put(starredSource.getCode(), starredSource);

		WordTag starredTaggedSource = createStarredTaggedSource(context);
		map.put(starredTaggedSource.getCode(), starredTaggedSource);

		WordTag taggedSource = createTaggedItemsSource(context);
		map.put(taggedSource.getCode(), taggedSource);

		WordTag notesSource = createNotesSource(context);
		map.put(notesSource.getCode(), notesSource);

		return map;
	}

	/**
	 * Helper declared at version 4. onUpgrade records the upgrade time in preferences, which
	 * applyTaggingChanges later reports on read-only errors, and applies every missing step in
	 * order, so a version 1 file runs steps 2, 3 and 4. onCreate builds the current layout
	 * directly and runs no upgrade steps.
	 */
	private static SQLiteOpenHelper createOpenHelper(final File dbFile, final Language language, final Context context) {
		final String logTag = UserWordStore.logTag;
		return new SQLiteOpenHelper(context, dbFile.getPath(), null, 4) {
			@Override
			public void onUpgrade(SQLiteDatabase sqLiteDatabase, int from, int to) {
				AppPreferences.getInstance(context)
						.edit()
						.putLong("updatedDbTimeMillis", System.currentTimeMillis())
						.apply();
				FileLog.info(logTag, "userCoreVocabDb:onUpgrade(" + from + "," + to + ")");
				DatabaseWrapper db = new DatabaseWrapper(dbFile, sqLiteDatabase);
				if (from < 2) {
					upgradeToVersion2(db);
				}
				if (from < 3) {
					upgradeToVersion3(db);
				}
				if (from < 4) {
					upgradeToVersion4(db, context, language);
				}
			}

			@Override
			public void onCreate(SQLiteDatabase sqLiteDatabase) {
				FileLog.info(logTag, "userCoreVocabDb:onCreate()");
				DatabaseWrapper db = new DatabaseWrapper(dbFile, sqLiteDatabase);
				UserWordStore.createDatabase(db, language, context);
			}
		};
	}

	/**
	 * Source over the whole list table with no filter, covering every saved item.
	 */
	private static WordTag createStarredTaggedSource(Context context) {
		return new WordTag("_starred_tagged", context.getString(2131952427),
				context.getString(2131951690)) {
			@Override
			public String getIndexIdColumn() {
				return "W._id";
			}

			@Override
			public String getLookupKey() {
				return "W.timestamp";
			}

			@Override
			protected Pair buildQuery(TableNames tableNames) {
				String table = tableNames.listTable() + " W";
				return Pair.create(table, null);
			}

		};
	}

	/**
	 * Inserts a code stamped with the current time and returns the row id narrowed to int; callers
	 * treat a negative result as failure.
	 */
	private static int insertTag(String tag, String table, SqliteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("tag", tag);
		values.put("timestamp", System.currentTimeMillis());
		return (int) db.insert(table, "_id", values);
	}

	/**
	 * One row per list item that has at least one tag not starting with an underscore; the GROUP
	 * BY collapses items with several such tags. The exposed TAGGING_TIMESTAMP is the lookup key,
	 * and SQLite takes it from one of the grouped taggings, not necessarily the latest.
	 */
	private static WordTag createTaggedItemsSource(Context context) {
		return new WordTag("_tagged", context.getString(2131952468),
				context.getString(2131951691)) {
			@Override
			public String getIndexIdColumn() {
				return "W._id";
			}

			@Override
			public String getLookupKey() {
				return "TAGGING_TIMESTAMP";
			}


			@Override
			protected Pair buildQuery(TableNames tableNames) {
				String table = tableNames.listTable();
				String alias = "W";
				String subquery =
						"(SELECT " + alias + ".*, I.timestamp AS " + getLookupKey() + " FROM " + table + " " + alias +
								" INNER JOIN " + tableNames.taggingTable() + " I ON " + alias + "._id=I.starred_id" +
								" INNER JOIN " + tableNames.tagsTable() + " T ON T._id=I.tag_id AND NOT T.tag GLOB '_*'" +
								" GROUP BY " + alias + "._id)"
								+ " " + alias;
				return Pair.create(subquery, null);
			}

		};
	}

	/**
	 * Truncates via Meaning.truncate with 500 before rendering, and turns blank display text into
	 * null so an empty value is never stored.
	 */
	private static String formatValue(Meaning value, LookupItem item) {
		if (value == null) return null;
		return TextHelper.nullIfBlank(Meaning.truncate(value, 500)
				.getDisplayText(item, false));
	}

	/**
	 * Reads the preference flag that importSampleTags sets after a successful import.
	 */
	public static boolean isSampleTagsImported(Context context) {
		return AppPreferences.getInstance(context)
				.getBoolean("alreadyImportedSampleTags", false);
	}

	/**
	 * For a known item, returns every tag left-joined to the item's taggings, with starred true
	 * where the item has the tag, ordered tagged-first and then by code, paired with the item's
	 * notes. An unknown item gets an empty MatrixCursor with the same columns and null notes, so
	 * callers handle both cases alike. Returns null on errors, and a missing-file SQLite error
	 * gets its own report. The caller owns the returned cursor and must close it.
	 */
	private Pair queryTaggingCursor(LookupItem localItem) {
		String[] keyValues = localItem.getLanguage().extractValues(localItem, null);
		SqliteDatabase db = readableDatabase();
		if (db == null) return null;
		try (Cursor cursor = queryItemRows(db, new String[]{"_id", "notes"}, keyValues)) {
			if (cursor == null) return null;
			String notes;
			Cursor taggingCursor;
			if (cursor.moveToFirst()) {
				long starId = cursor.getLong(0);
				notes = cursor.getString(1);
				String subquery = "(select * from " + taggingTable + " where starred_id=?)";
				String sql = "select T._id as _id, T.tag as tag, I.timestamp, not I.starred_id is null as starred from " + tagsTable + " T";
				sql += " left outer join " + subquery + " I on T._id = I.tag_id";
				sql += " order by starred desc, T.tag asc";
				taggingCursor = db.rawQuery(sql, new String[]{String.valueOf(starId)});
				if (taggingCursor == null) return null;
			} else {
				String[] projection = {"_id", "tag", "timestamp", "starred"};
				taggingCursor = new MatrixCursor(projection);
				notes = null;
			}
			return Pair.create(taggingCursor, notes);
		} catch (Exception e) {
			if (e instanceof SQLiteException) {
				String message = e.getMessage();

				if (message != null && message.contains("No such file or directory")) {
					AnalyticsFacade.errorReporter("queryTaggingsNoSuchFile")
							.withParam("dbFile", dbFile)
							.withFlag("dbFileExists", dbFile.exists())
							.withFlag("isDbOpen", db.isOpen())
							.withFlag("isDatabaseIntegrityOk", db.isReadOnly())
							.send();
					return null;
				}
			}
			AnalyticsFacade.errorBuilder("queryTaggings", e)
					.withFlag("isDbAttached", isAttached())
					.send();
			return null;
		}
	}

	/**
	 * SqlUtil writes the WHERE clause over its key columns into selection and returns the matching
	 * bind arguments.
	 */
	private Cursor queryItemRows(SqliteDatabase db, String[] columns, String... keyValues) {
		StringBuilder selection = new StringBuilder();
		String[] selectionArgs = SqlUtil.buildWhereClause(selection, SqlUtil.keyColumns, keyValues);
		return db.query(listTable, columns, selection.toString(), selectionArgs, null, null, null);
	}

	/**
	 * Creates the tag when it is missing; returns -1 only when creation fails.
	 */
	private int getTagId(String tagCode) {
		Tag t = getOrCreateTag(tagCode);
		return t == null ? -1 : t.getId();
	}

	/**
	 * Returns -1 without querying for hidden codes other than _imported:: ones, so deleteCustomTag
	 * leaves such tags alone. Otherwise it matches case-insensitively.
	 */
	private int findTagId(String tagCode) {
		if (TagUtils.isHidden(tagCode) && !tagCode.startsWith("_imported::")) return -1;
		SqliteDatabase db = readableDatabase();
		if (db == null) return -1;
		try (Cursor cursor = db.query(tagsTable, new String[]{"_id"}, "tag=? COLLATE NOCASE",
				new String[]{tagCode}, null, null, null)) {
			if (cursor != null && cursor.moveToNext()) {
				return cursor.getInt(0);
			}
		}
		return -1;
	}

	/**
	 * Matches case-insensitively. A hidden code resolves through the cache (null if not cached),
	 * and any other code becomes a fresh custom source carrying the row id.
	 */
	private Tag readTagByName(String tag) {
		SqliteDatabase db = readableDatabase();
		if (db == null) return null;
		try (Cursor cursor = db.query(tagsTable, new String[]{"_id", "tag", "timestamp"},
				"tag=? COLLATE NOCASE", new String[]{tag}, null, null, null)) {
			if (cursor != null && cursor.moveToNext()) {
				return new TagCursorReader(cursor).readTagSafely();
			}
		}
		return null;
	}

	/**
	 * Skips rows the reader cannot turn into a tag, such as hidden codes missing from the cache or
	 * rows that fail to read. On SQLiteException it reports the error and, for disk or corruption
	 * errors, shows a toast and passes the file to the app's database error handling. The false
	 * result makes callers return null or an empty map.
	 */
	private boolean collectTags(Cursor cursor, Collection<Tag> tags) {
		try {
			TagCursorReader reader = new TagCursorReader(cursor);
			while (cursor.moveToNext()) {
				Tag tag = reader.readTagSafely();
				if (tag == null) continue;
				tags.add(tag);
			}
			return true;
		} catch (SQLiteException e) {
			AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.TAGS, "getTagListsError", e);
			if (SqlUtil.isDiskOrCorruption(e)) {
				Toaster.showResToast(context, 2131952473);
				AppContext.handleDatabaseError(dbFile, e, context);
			}
			return false;
		}
	}

	/**
	 * @param tag   tag or <code>null</code>
	 * @param value meaning or <code>null</code>
	 * @return item ID if successful; <code>-1</code> if encountered an error
	 */
	private long addTagging(LookupItem item, Meaning value, Tag tag, boolean addAnkiTag) {
		// Saves or refreshes the item, normalizes its id and applies a single addition without
		// garbage collection. The item id is returned even when the tagging already existed.
		if (tag == null) return -1;
		long itemId = saveItem(item, value);
		if (itemId == 0) return -1;
		itemId = normalizeItemId(itemId);

		{
			SparseBooleanArray taggingChanges = new SparseBooleanArray();
			taggingChanges.put(tag.getId(), true);
			applyTaggingChanges(itemId, item, value, taggingChanges, false);
			if (addAnkiTag) updateAnkiTag(itemId, item, tag.tagCode());
			return itemId;
		}
	}

	/**
	 * Builds the new map outside the lock and then swaps it in, clearing the stale flag. Codes
	 * without a fixed source get an ad-hoc one; an _imported:: code is described by a resource
	 * label plus the text after the 11-character prefix, so _imported::abc reads "<label>: abc".
	 * When the database or cursor is missing it returns null with the flag still set, so the next
	 * lookup retries.
	 */
	private Map<String, Tag> loadTagCache() {
		SqliteDatabase db = readableDatabase();
		if (db == null) return null;

		Map<String, Tag> tags = new TreeMap<>();
		try (Cursor cursor = db.query(tagsTable, new String[]{"_id", "tag"}, "tag GLOB '_*'",
				null, null, null, null)) {
			if (cursor == null) {
				FileLog.warning(logTag, "built-in tag cursor null");
				return null;
			}
			while (cursor.moveToNext()) {
				int tagId = cursor.getInt(0);
				String tag = cursor.getString(1);
				WordTag builtInSource = getBuiltInSource(tag);
				if (builtInSource == null) {
					builtInSource = createTagSource(tag, null, tag.startsWith("_imported::") ?
							context.getString(2131952061) + ": " + tag.substring(11) : null);
				}
				tags.put(tag, new Tag(tagId, builtInSource));
			}
		}

		synchronized (tagCache) {
			tagCacheStale = false;
			tagCache.clear();
			tagCache.putAll(tags);
			return tags;
		}
	}

	/**
	 * Finds a tag, or creates it in the user db.
	 *
	 * @return tag (may be newly created) or <code>null</code> if encountered an error
	 */
	private Tag getOrCreateTag(String tagCode) {
		// Reads case-insensitively first, so a code differing only in case reuses the existing
		// row. A new tag is logged by shape only: 'food::fruit' has the separator at index 4 with
		// 5 characters after it and is logged as "4::5", and a code without a separator is logged
		// by its code-point count. A new hidden code marks the cache stale, and observers are
		// notified unless a transaction is open.
		Tag tag = readTagByName(tagCode);
		if (tag == null) {
			SqliteDatabase db = writableDatabase();
			if (db == null) return null;
			int sepIndex = tagCode.indexOf("::");
			if (sepIndex >= 0) {
				String categoryName = sepIndex + "::" + (tagCode.length() - sepIndex - 2);
				AnalyticsFacade.logCategoryParams(AnalyticsFacade.LogCategory.TAGS, "createGroupedTag", categoryName);
			} else {
				AnalyticsFacade.legacyEventBuilder(AnalyticsFacade.LogCategory.TAGS, "createCustomTag")
						.withCount(TextHelper.codePointCount(tagCode))
						.send();
			}
			long tagId = insertTag(tagCode, tagsTable, db);
			if (tagId < 0) {
				return null;
			}
			WordTag source = UserWordStore.this.createCustomTagSource(tagCode);
			tag = new Tag(tagId, source);
			if (TagUtils.isHidden(tagCode)) {
				synchronized (tagCache) {
					tagCacheStale = true;
				}
			}
			FileLog.debug(logTag, "...created new tag: " + tag);
			if (!db.isInTransaction()) notifyObservers();
		}
		return tag;
	}

	/**
	 * Asks the controller to update the note with only this code in the removal set, leaving the
	 * other note fields unchanged by passing null.
	 */
	private boolean removeAnkiTag(LookupItem item, String tagCode) {
		AnkiIntegration anki = getAnkiController();
		if (anki == null) return false;
		if (!anki.hasPermission()) {
			FileLog.debug(logTag, "no permission to update ankidroid tags for: " + item);
			return false;
		}
		boolean removed = anki.updateNote(item, null, null, null, Collections.singleton(tagCode));
		if (removed) {
			FileLog.debug(logTag, "Removed ankidroid tag '" + tagCode + "' for: " + item);
		}
		return removed;
	}

	private long saveItem(LookupItem item, Meaning value) {
		return saveItemValues(item, value, null);
	}

	/**
	 * @return ID of a new item, negated ID of an existing item, or <code>0</code> on error
	 */
	private long saveItemValues(LookupItem item, Meaning value, ContentValues values) {
		Pair<Long, Meaning> dbInfo = findItemIdAndValue(item);
		if (dbInfo == null) {
			Long timestamp = null;
			if (values != null) {
				timestamp = values.getAsLong("timestamp");
			}
			return insertItem(item, value, values, timestamp == null ? System.currentTimeMillis() : timestamp);
		}
		long itemId = dbInfo.first;
		Meaning newValue = Meaning.isLaterThan(dbInfo.second, value) ? value : null;
		SqliteDatabase db = writableDatabase();
		if (db == null) return 0;
		if (updateItemValues(itemId, item, newValue, values, db)) {
			FileLog.info(logTag, "successfully updated item: " + item);
		}
		return -itemId;
	}

	/**
	 * Nulls the given columns in one transaction and, when the update hits a row, garbage-collects
	 * that row if it is left with no taggings, notes or user value. The id is returned even if
	 * collection deleted the row; a missing item or an update that hits nothing gives -1.
	 */
	private long clearItemFields(LookupItem item, String... columns) {
		long itemId = findItemId(item);
		if (itemId < 0) return -1;
		if (itemId == 0) return -1;
		ContentValues values = new ContentValues();
		for (String column : columns) {
			values.putNull(column);
		}
		SqliteDatabase db = writableDatabase();
		if (db == null) return -1;
		db.beginTransaction();
		try {
			if (updateItemValues(itemId, item, null, values, db)) {
				collectGarbage(itemId);
				db.setTransactionSuccessful();
				return itemId;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return -1;
	}

	private void collectAllGarbage() {
		collectGarbage(-1);
	}

	// deletes items that have no taggings, no notes and no user-entered value
	private void collectGarbage(long itemId) {
		SqliteDatabase db = writableDatabase();
		if (db == null) return;
		long start = SystemClock.uptimeMillis();
		String listFrom;
		String[] args;
		// A non-positive id scans the whole list table; a positive id limits the candidates to
		// that one row.
		if (itemId <= 0) {
			listFrom = listTable;
			args = null;
		} else {
			listFrom = "(SELECT * FROM " + listTable + " WHERE _id = ?)";
			args = new String[]{String.valueOf(itemId)};
		}
		// Rows whose value_source is USR survive even without taggings or notes. An item with null
		// notes, no tagging rows and any other source, or none, is deleted.
		String sql = "SELECT L._id FROM " + listFrom + " L LEFT OUTER JOIN " + taggingTable
				+ " I ON L._id = I.starred_id WHERE I.tag_id IS NULL AND L.notes IS NULL AND (L.value_source IS NULL OR NOT L.value_source='USR')";
		int deleted = db.deleteRowsWithArgs(listTable, "_id IN (" + sql + ")", args);
		if (deleted > 0) {
			FileLog.debug(logTag, "garbage-collected " + deleted + " redundant items (took: "
					+ (SystemClock.uptimeMillis() - start) + "ms)");
		}
	}

	/**
	 * Returns null when auto-add is off. When it is on but no ready instance exists, shows a toast
	 * and returns null, so each mirroring call in that state may toast.
	 */
	private AnkiIntegration getAnkiController() {
		AnkiIntegration anki;
		if (AnkiIntegration.isAutoAddEnabled(context)) {
			anki = AnkiIntegration.getReadyInstance(context);
			if (anki == null) {
				String message = "AnkiDroid enabled but unavailable. Please check Hanping Settings";
				Toaster.showToast(context, message);
			}
		} else {
			anki = null;
		}
		return anki;
	}

	/**
	 * If the new code already exists, moves every tagging of the old tag onto it and deletes the
	 * old row in one transaction, returning the deleted count, or -1 when the old tag is missing.
	 * Otherwise it renames the row in place with a fresh timestamp and returns the rows updated.
	 * Hidden new codes always take the in-place branch because findTagId gives -1 for them.
	 */
	private int renameTagRow(String oldTagCode, String newTagCode, SqliteDatabase db) {
		String logTag = UserWordStore.logTag;

		FileLog.info(logTag, "Renaming persisted tag: " + oldTagCode + " to: " + newTagCode);

		int newTagId = findTagId(newTagCode);
		if (newTagId >= 0) {
			FileLog.info(logTag, "new custom tag already exists: " + newTagCode);
			int oldTagId = findTagId(oldTagCode);
			if (oldTagId < 0) {
				FileLog.info(logTag, "not renaming old tag because does not exist: " + oldTagCode);
				return -1;
			}
			db.beginTransaction();
			try {
				String whereClause = "tag_id=?";
				String[] whereArgs = {String.valueOf(oldTagId)};
				ContentValues values = new ContentValues();
				values.put("tag_id", newTagId);
				int updatedTags = db.updateRows(taggingTable, values, whereClause, whereArgs);
				FileLog.debug(logTag, "transferred " + updatedTags + " taggings from: " + oldTagCode + " to: " + newTagCode);
				int deleted = db.deleteRowsWithArgs(tagsTable, "_id=?", whereArgs);
				FileLog.debug(logTag, "deleted " + deleted + " row(s) from tags table for tag: " + oldTagCode);
				AnalyticsFacade.logCategoryEvent(AnalyticsFacade.LogCategory.TAGS, "renamePersistedTag");
				db.setTransactionSuccessful();
				return deleted;
			} finally {
				db.endTransaction();
			}
		} else {
			String whereClause = "tag=?";
			String[] whereArgs = {oldTagCode};
			ContentValues values = new ContentValues();
			values.put("tag", newTagCode);
			long currentTime = System.currentTimeMillis();
			values.put("timestamp", currentTime);
			return db.updateRows(tagsTable, values, whereClause, whereArgs);
		}
	}

	/**
	 * Lower-cases with Locale.US so the case mapping does not depend on the device locale, and
	 * drops hidden codes after lower-casing.
	 */
	private static List<String> readTagCodes(Cursor cursor, boolean toLowerCase) {
		if (cursor == null) return Collections.emptyList();
		int tagColumn = cursor.getColumnIndex("tag");
		List<String> tagCodes = new ArrayList<>();
		while (cursor.moveToNext()) {
			String tagCode = cursor.getString(tagColumn);
			if (toLowerCase) {
				tagCode = tagCode.toLowerCase(Locale.US);
			}
			if (TagUtils.isHidden(tagCode)) continue;
			tagCodes.add(tagCode);
		}
		return tagCodes;
	}

	/**
	 * Twenty or more tag rows, counting built-in ones, or any code containing '::' turns grouping
	 * on; importSampleTags uses this to move 'sample ' prefixes into a samples:: group.
	 */
	private boolean needsTagGrouping() {
		SqliteDatabase db = readableDatabase();
		if (db == null) return false;
		if (db.countRows(tagsTable, null) >= 20) {
			return true;
		}
		boolean needsGrouping = false;
		try (Cursor cursor = db.queryWithLimit(tagsTable, new String[]{"tag"}, "tag glob '*::*'",
				null, null, null, null, "1")) {
			if (cursor != null) {
				needsGrouping = cursor.moveToNext();
			}
		}
		return needsGrouping;
	}

	/**
	 * @param tagCodes may be <code>null</code>
	 * @return whether tags should be grouped
	 */
	public static boolean shouldGroupTags(Collection<String> tagCodes) {
		if (tagCodes == null) return false;
		else if (tagCodes.size() >= 20) return true;
		for (String code : tagCodes) {
			if (code.contains("::")) return true;
		}

		return false;
	}

	/**
	 * @param item not <code>null</code>
	 * @return
	 *     <code>-1</code> if encountered an error<br>
	 *     <code>0</code> iff no local item found<br>
	 *     ID of local item otherwise
	 */
	private long getItemId(LookupItem item) {
		return findItemId(item);
	}

	/**
	 * @param item not <code>null</code>
	 * @return item ID for local item, or <code>-1</code> for error or <code>0</code> if no local item found
	 */
	private long findItemId(LookupItem item) {
		SqliteDatabase db = readableDatabase();
		if (db == null) return -1;

		try (Cursor cursor = queryItemRows(db, new String[]{"_id"}, item.getLanguage().extractValues(item, null))) {
			if (cursor == null) return -1;
			if (!cursor.moveToFirst()) return 0;
			return cursor.getLong(0);
		} catch (SQLiteFullException e) {
			Toaster.showResToast(context, 2131952092);
			return -1;
		} catch (Exception e) {
			AnalyticsFacade.errorBuilder("getItemIdInternal", e)
					.withFlag("isDbAttached", isAttached())
					.send();
			return -1;
		}
	}

	/**
	 * Sets the item's custom tags to exactly tagCodes. A missing item with no tags is a no-op;
	 * otherwise a missing item is inserted with the notes. Garbage collection is requested only
	 * when tagCodes is empty, so clearing every custom tag can delete the item. Returns whether a
	 * tagging row was inserted or deleted, and Anki tags are updated either way.
	 */
	public boolean updateItemTaggings(LookupItem item, Meaning value, String notes, Set<String> tagCodes) {
		Pair<Long, Meaning> dbInfo = findItemIdAndValue(item);
		if (tagCodes.isEmpty() && dbInfo == null) {
			FileLog.debug(logTag, "no tagging changes needed (because doesn't exist and " +
					"nothing tagged) for: " + item);
			return false;
		}
		ContentValues values;
		if (TextHelper.isBlank(notes)) {
			values = null;
		} else {
			values = new ContentValues();
			values.put("notes", notes);
		}
		final Set<Tag> originalTags;
		long itemId;
		if (dbInfo == null) {
			itemId = insertItem(item, value, values, System.currentTimeMillis());
			if (itemId <= 0) return false;
			originalTags = Collections.emptySet();
		} else {
			itemId = dbInfo.first;
			if (value != null) {
				SqliteDatabase db = writableDatabase();
				if (db == null) return false;
				boolean isNewer = Meaning.isLaterThan(dbInfo.second, value);
				Meaning newValue = (isNewer ? value : null);
				// For an existing item nothing is written when value is null, so notes given alone
				// are not stored on this path.
				if (newValue != null || !TextHelper.isBlank(notes)) {
					updateItemValues(itemId, item, newValue, values, db);
				}
			}
			originalTags = queryTagsForItem(itemId, false);
		}
		SparseBooleanArray taggingChanges = computeTaggingChanges(originalTags, tagCodes);
		final boolean modifiedTags = applyTaggingChanges(itemId, item, value, taggingChanges, tagCodes.isEmpty());
		updateAnkiTags(itemId, item, tagCodes, originalTags);
		return modifiedTags;
	}

	public WordTag getNotesSource() {
		return builtInSources.get("_notes");
	}

	/**
	 * Null notes leave the stored notes untouched.
	 */
	public boolean setItemTags(LookupItem item, Meaning value, Set<String> tags) {
		return updateItemTaggings(item, value, null, tags);
	}

	/**
	 * Rejects hidden codes, creates the tag if needed and mirrors it to Anki; any exception is
	 * reported and yields -1.
	 */
	public long addCustomTagging(LookupItem item, Meaning value, String tagCode) {
		if (TagUtils.isHidden(tagCode))
			throw new IllegalArgumentException("This method does not support built-in tags: " + tagCode);
		final long itemId;
		try {
			Tag tag = getOrCreateTag(tagCode);
			itemId = addTagging(item, value, tag, true);
		} catch (Exception e) {
			AnalyticsFacade.logLegacyException("addCustomTagging", e);
			return -1;
		}

		return itemId;
	}

	public void registerObserver(DataSetObserver dataSetObserver) {
		observers.registerObserver(dataSetObserver);
	}

	/**
	 * @param word not <code>null</code>
	 * @return cached tags whose code starts with given word or <code>null</code> iff no matches found
	 */
	public Set<WordTag> getTagsByPrefix(String word) {
		Set<WordTag> matchingTags = null;
		synchronized (tagCache) {
			if (tagCacheStale) {
				loadTagCache();
			}
			for (Map.Entry<String, Tag> excerpt : tagCache.entrySet()) {
				if (!excerpt.getKey().startsWith(word)) continue;

				if (matchingTags == null) {
					matchingTags = new LinkedHashSet<>();
				}
				matchingTags.add(excerpt.getValue().source);
			}
		}
		return matchingTags;
	}

	/**
	 * @param item    not <code>null</code>
	 * @param meaning meaning or <code>null</code> to clear the value
	 * @return ID of item written iff successful, otherwise <code>-1</code>
	 */
	public long setItemValue(LookupItem item, Meaning meaning) {
		final long itemId = meaning == null ? clearItemFields(item, "value", "value_source") : normalizeItemId(saveItem(item, meaning));

		AnkiIntegration controller = getAnkiController();
		if (controller != null) {
			String display = meaning == null ? null : meaning.toDisplayString(item);
			controller.addTaggedNote(item, display);
		}
		return itemId;
	}

	/**
	 * @param item       not <code>null</code>
	 * @param notesValue notes, or blank to clear them
	 * @return ID of item written iff successful, otherwise <code>-1</code>
	 */
	public long setItemNotes(LookupItem item, Meaning value, final String notesValue) {
		final long itemId;
		if (TextHelper.isBlank(notesValue)) {
			itemId = clearItemFields(item, "notes");
		} else {
			ContentValues values = new ContentValues();
			values.put("notes", notesValue);
			itemId = normalizeItemId(saveItemValues(item, value, values));
		}

		AnkiIntegration controller = getAnkiController();
		if (controller != null) {
			controller.addNote(item, notesValue);
		}
		return itemId;
	}

	public boolean hasSampleTags() {
		SqliteDatabase db = readableDatabase();
		if (db == null) return false;

		try (Cursor cursor = db.query(tagsTable, new String[]{"_id"},
				"tag glob 'sample *' or tag glob 'samples::*'",
				null, null, null, null)) {
			return cursor != null && cursor.moveToNext();
		} catch (SQLiteException e) {
			AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.TAGS, "atLeastOneSampleTag", e);
			return false;
		}
	}

	/**
	 * Tags the item with the most recently used custom tag.
	 *
	 * @param item not <code>null</code>
	 * @return ID of item written iff successful, otherwise <code>-1</code>
	 */
	public long addAutoCustomTag(LookupItem item, Meaning value) {
		SqliteDatabase db = readableDatabase();
		if (db == null) return -1;
		long itemId = saveItem(item, value);
		if (itemId == 0) return -1;
		itemId = normalizeItemId(itemId);
		int tagId;
		String tagCode;
		try (Cursor taggingCursor = db.rawQuery("SELECT T._id, T.tag FROM " + taggingTable + " I, " +
				tagsTable + " T WHERE T._id=I.tag_id AND NOT T.tag GLOB '_*' ORDER BY I.timestamp DESC LIMIT 1", null)) {
			if (taggingCursor == null || !taggingCursor.moveToNext()) return -1;
			tagId = taggingCursor.getInt(0);
			tagCode = taggingCursor.getString(1);
		}
		SparseBooleanArray taggingChanges = new SparseBooleanArray();
		taggingChanges.put(tagId, true);
		final boolean changed;
		try {
			changed = applyTaggingChanges(itemId, item, value, taggingChanges, false);
		} catch (Exception e) {
			AnalyticsFacade.logLegacyException("autoCustomTag", e);
			return -1;
		}
		if (!changed) return -1;
		AnkiIntegration ankiController = getAnkiController();
		if (ankiController != null && tagCode != null) {
			updateAnkiTag(itemId, item, tagCode);
		}
		return itemId;
	}

	/**
	 * Caller-managed transaction; pair it with endTransaction. While it is open,
	 * applyTaggingChanges and getOrCreateTag skip their own notifications.
	 */
	public boolean beginTransaction() {
		SqliteDatabase db = writableDatabase();
		if (db == null) return false;

		db.beginTransaction();
		return true;
	}

	/**
	 * An unknown item (id 0) finds no star tagging and yields -1, just like an unstarred one.
	 */
	public long getStarredId(LookupItem item) {
		long itemId = getItemId(item);
		return isItemStarred(itemId) ? itemId : -1;
	}

	public WordTag getStarredSource() {
		return builtInSources.get("_starred");
	}

	public WordTag getStarredTaggedSource() {
		return builtInSources.get("_starred_tagged");
	}

	/**
	 * The prefix is bound into a GLOB pattern, so '*', '?' or '[' inside it act as wildcards, and
	 * matching is case-sensitive despite the column's collation.
	 */
	public boolean hasTagWithPrefix(String prefix) {
		SqliteDatabase db = readableDatabase();
		if (db == null) return false;

		try (Cursor cursor = db.query(tagsTable, null, "tag glob ? || '*'",
				new String[]{String.valueOf(prefix)}, null, null, null)) {
			return cursor != null && cursor.moveToNext();
		} catch (Exception e) {
			AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.TAGS, "resolveTagIdAsName", e);
			return false;
		}
	}

	public WordTag getSource(String code) {
		SqliteDatabase db = readableDatabase();
		if (db == null) return null;
		return getTagSource(code, db);
	}

	public int getTaggedItemCount(String tagCode) {
		return countTagged(tagCode, false);
	}

	/**
	 * Hidden codes resolve to a fixed source first, then to the cache. Other codes are matched
	 * case-insensitively, and the source is built from the stored spelling of the code.
	 */
	public WordTag getTagSource(String code, SqliteDatabase db) {
		if (TagUtils.isHidden(code)) {
			WordTag source = getBuiltInSource(code);
			if (source == null) {
				Tag tag = getCachedTag(code);
				return tag == null ? null : tag.source;
			} else return source;
		} else {
			try (Cursor cursor = db.query(tagsTable, new String[]{"_id", "tag"}, "tag=? COLLATE NOCASE",
					new String[]{code}, null, null, null)) {
				if (cursor != null && cursor.moveToNext()) {
					return new TagCursorReader(cursor).readSourceSafely();
				}
			}
			return null;
		}
	}

	/**
	 * Maps each tag source to the number of items tagged with it.
	 */
	public Map<WordTag, Integer> getTagCounts() {
		List<Tag> tags = new ArrayList<>();
		try (Cursor cursor = queryTagCursor(true)) {
			if (!collectTags(cursor, tags)) return Collections.emptyMap();
		}
		Map<WordTag, Integer> counts = new LinkedHashMap<>();
		for (Tag tag : tags) {
			counts.put(tag.source, tag.getCount());
		}
		return counts;
	}

	public WordTag getTaggedSource() {
		return builtInSources.get("_tagged");
	}

	/**
	 * Sorted union of built-in and custom codes, including _notes whenever the item has notes.
	 */
	public Set<String> getAllTagCodes(LookupItem item) {
		Pair<Map<String, String>, Set<String>> pair = getTagsAndNotes(item, true);
		if (pair == null) return null;
		Set<String> tagCodes = new TreeSet<>();
		tagCodes.addAll(pair.first.keySet());
		tagCodes.addAll(pair.second);
		return tagCodes;
	}

	public Pair<Map<String, String>, Set<String>> getTagsAndNotes(LookupItem item) {
		return getTagsAndNotes(item, true);
	}

	/**
	 * Parses the language's asset file. Blank and '#' lines are skipped, '*code' starts a tag, and
	 * each tab-separated three-field line becomes an item of the current tag; items are prepended,
	 * so they are saved in reverse file order. Everything runs in one transaction: a failed item
	 * save returns false and the finally block rolls back. Nested tagging calls skip notification
	 * because the transaction is open, and observers are notified once at the end.
	 */
	public boolean importSampleTags() {
		String sampleTagFileName = getSampleTagsFileName();
		AssetManager assetManager = context.getAssets();
		if (!FileUtils.assetExists(sampleTagFileName, assetManager)) {
			return false;
		}
		SqliteDatabase db = writableDatabase();
		if (db == null) {
			return false;
		}
		db.beginTransaction();
		try (InputStream inputStream = assetManager.open(sampleTagFileName)) {
			if (inputStream == null) return false;
			boolean shouldGroup = needsTagGrouping();
			BufferedReader br = FileUtils.newUtf8Reader(inputStream);
			Map<String, List<LookupItem>> taggedWords = new LinkedHashMap<>();
			List<LookupItem> currentWords = null;
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (TextHelper.isBlank(line) || line.startsWith("#")) continue;

				if (line.startsWith("*")) {
					String tagCode = line.substring(1).trim();
					if (shouldGroup) {
						// With grouping on, 'sample animals' becomes 'samples::animals'.
						tagCode = tagCode.replaceAll("^sample ", "samples::");
					}
					currentWords = new ArrayList<>();
					taggedWords.put(tagCode, currentWords);
				} else if (currentWords == null) {
					FileLog.warning(logTag, "currentWords null so ignoring: " + line);
				} else {
					String[] components = line.split("\t");
					if (components.length != 3) {
						FileLog.warning(logTag, "line does not have exactly 3 components: " + line);
						continue;
					}
					currentWords.add(0, language.getFileInfo().toWord(components));
				}
			}
			for (Map.Entry<String, List<LookupItem>> pair : taggedWords.entrySet()) {
				String tagCode = pair.getKey();
				int tagId = getTagId(tagCode);
				if (tagId < 0) {
					FileLog.error(logTag, "Unable to ensure tag for name: " + tagCode);
					continue;
				}
				for (LookupItem taggedItem : pair.getValue()) {
					long itemId = saveItem(taggedItem, null);
					if (itemId == 0) {
						FileLog.error(logTag, "Unable to ensure itemId for: " + taggedItem);
						return false;
					}

					itemId = normalizeItemId(itemId);
					SparseBooleanArray taggingChanges = new SparseBooleanArray();
					taggingChanges.put(tagId, true);
					applyTaggingChanges(itemId, taggedItem, null, taggingChanges, false);
				}
			}
			db.setTransactionSuccessful();
			AppPreferences.getInstance(context).edit()
					.putBoolean("alreadyImportedSampleTags", true)
					.apply();
			return true;
		} catch (IOException e) {
			FileLog.errorWithException(logTag, "Unable to import sample tags from: " + sampleTagFileName, e);
			Toaster.showToast(context, "Unable to import sample tags: " + e.getMessage());
			return false;
		} finally {
			db.endTransaction();
			notifyObservers();
		}
	}

	/**
	 * Bulk path that inserts tagging rows directly, with no transaction, notification or Anki
	 * update. Ids the item already has are skipped, which is checked only for existing items.
	 * Returns UPDATED for an existing item, ADDED for a new one and FAILED when saving fails; an
	 * empty id set throws.
	 */
	public TaggingResult addTagsToItem(LookupItem item, Meaning value, String notes, Set<Long> tagIds, long addTimestamp) {
		if (tagIds.isEmpty()) throw new IllegalArgumentException("tagIds empty");
		ContentValues values;
		if (TextHelper.isBlank(notes)) {
			values = null;
		} else {
			values = new ContentValues();
			values.put("notes", notes);
		}
		long savedId = saveItemValues(item, value, values);
		if (savedId == 0) return TaggingResult.FAILED;
		long itemId = normalizeItemId(savedId);
		SqliteDatabase db = writableDatabase();
		if (db != null) {
			getTagIdsForItem(itemId);
			final Set<Long> existingTagIds = savedId < 0 ? getTagIdsForItem(itemId) : Collections.<Long>emptySet();

			ContentValues cValues = new ContentValues();
			cValues.put("starred_id", itemId);
			cValues.put("timestamp", addTimestamp);
			for (Long newTagId : tagIds) {
				if (existingTagIds.contains(newTagId)) continue;
				cValues.put("tag_id", newTagId);
				db.insert(taggingTable, "_id", cValues);
			}
		}
		return savedId < 0 ? TaggingResult.UPDATED : TaggingResult.ADDED;
	}

	@Override
	public String buildNotesQuery(String[] keyValues) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(listTable + " user_words");
		String[] KEY_COLUMNS = keyColumns(language);
		if (keyValues.length < KEY_COLUMNS.length)
			throw new IllegalArgumentException("unexpected number of key columns: " + Arrays.toString(keyValues));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < KEY_COLUMNS.length; i++) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append("user_words.").append(KEY_COLUMNS[i]).append("=").append(keyValues[i]);
		}
		builder.appendWhere(sb);
		return builder.buildQuery(new String[]{"notes"}, null, null, null, null, null);
	}

	/**
	 * Negative ids are rejected outright. Id 0 runs the query and finds no row.
	 */
	public boolean isItemStarred(long itemId) {
		if (itemId < 0) return false;

		SqliteDatabase db = readableDatabase();
		if (db == null) return false;

		int starId = getStarredTagId();
		if (starId < 0) return false;

		try (Cursor cursor = db.query(taggingTable, new String[]{"_id"},
				"starred_id=? AND tag_id=?", new String[]{String.valueOf(itemId), String.valueOf(starId)}, null,
				null, null)) {
			return cursor.moveToNext();
		}
	}

	public boolean isStarred(LookupItem item) {
		long id = findItemId(item);
		return isItemStarred(id);
	}

	/**
	 * Builds a subquery of the comma-separated tags of the item referenced by the given column.
	 */
	public String buildTagsSubquery(String tableItemIdRef) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(taggingTable + " user_taggings, " + tagsTable + " user_tags");
		builder.appendWhere(tableItemIdRef + "=user_taggings.starred_id AND user_tags._id=user_taggings.tag_id");
		String[] projection = new String[]{"GROUP_CONCAT(user_tags.tag)"};
		String groupBy = "user_taggings.starred_id";
		String orderBy = null;
		return builder.buildQuery(projection, null, groupBy, null, orderBy, null);
	}

	public void notifyObservers() {
		observers.notifyChanged();
	}

	@Override
	public String buildTagsQuery(String[] keyValues) {
		String[] KEY_COLUMNS = keyColumns(language);
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(listTable + " user_words, " + taggingTable + " user_taggings, " + tagsTable + " user_tags");
		if (keyValues.length < KEY_COLUMNS.length)
			throw new IllegalArgumentException("unexpected number of key columns: " + Arrays.toString(keyValues));
		StringBuilder sb = new StringBuilder("user_words._id=user_taggings.starred_id AND user_tags._id=user_taggings" +
				".tag_id");
		for (int i = 0; i < KEY_COLUMNS.length; i++) {
			sb.append(" AND user_words.").append(KEY_COLUMNS[i]).append("=").append(keyValues[i]);
		}
		builder.appendWhere(sb);
		String[] projection = new String[]{"GROUP_CONCAT(user_tags.tag)"};
		String orderBy = null;
		return builder.buildQuery(projection, null, "user_taggings.starred_id", null, orderBy, null);
	}

	/**
	 * Starts from the source's FROM fragment and maps its columns onto fixed vocab_* aliases, with
	 * the key columns aliased per vocabTableNames. With includeAllColumns, user tags are added as
	 * a correlated subquery, matched by vocab id when the source has one and by key columns
	 * otherwise. Returns the builder paired with the source's bind arguments, or null when the
	 * source builds no query.
	 */
	public final Pair createVocabQuery(WordTag entryTag, boolean includeAllColumns, WordConverter conv) {
		Pair tagSource = entryTag.buildQuery(this);
		if (tagSource == null) return null;
		SqlQueryBuilder builder = new SqlQueryBuilder((String) tagSource.first);
		builder.addAliasedColumn(entryTag.getIndexIdColumn(), "_id");

		String vocabIdColumn = entryTag.getWordIdColumn();
		if (vocabIdColumn != null) builder.addAliasedColumn(vocabIdColumn, "vocab_id");

		builder.addAliasedColumn(entryTag.getCanonicalCode(), "vocab_sort");

		String[] columns = keyColumns(language);
		builder.addAliasedColumns(columns, vocabTableNames(language));
		builder.addAliasedColumn("W.value", "vocab_description");
		builder.addAliasedColumn("W.value_source", "vocab_description_source");
		builder.addAliasedColumn("W.notes", "vocab_notes");
		builder.addAliasedColumn(entryTag.getLookupKey(), "vocab_timestamp");

		if (includeAllColumns) {
			String tagsQuery;
			if (vocabIdColumn == null) {
				tagsQuery = buildTagsQuery(columns);
			} else {
				tagsQuery = buildTagsSubquery(vocabIdColumn);
			}
			if (tagsQuery != null) builder.addAliasedColumn("(" + tagsQuery + ")", "vocab_user_tags");
		}

		if (conv != null) {
			String coreTagsSubquery = conv.buildTagsQuery(columns);
			if (coreTagsSubquery != null) {
				builder.addAliasedColumn("(" + coreTagsSubquery + ")", "vocab_core_tags");
			}
		}

		return Pair.create(builder, (String[]) tagSource.second);
	}

	/**
	 * Besides the data-set observers, notifies the content resolver on the item's star URI so
	 * cursors registered there refresh.
	 */
	public void notifyItemChanged(LookupItem item) {
		notifyObservers();
		Uri starUri = DictHelper.buildStarUri(item, context);
		context.getContentResolver().notifyChange(starUri, null);
	}

	@Override
	public boolean hasTag(String tagCode) {
		return countTagged(tagCode, true) > 0;
	}

	/**
	 * Deletes the tag's taggings, then its row, then garbage-collects the whole list, all in one
	 * transaction. Observers are notified before the transaction ends, and unknown codes return
	 * early.
	 */
	public void deleteCustomTag(String tagCode) {
		FileLog.info(logTag, "Deleting custom tag: " + tagCode + " for lang: " + language);

		int tagId = findTagId(tagCode);
		if (tagId < 0) {
			FileLog.debug(logTag, "custom tag does not exist anyway: " + tagCode);
			return;
		}
		SqliteDatabase db = writableDatabase();
		if (db == null) return;
		db.beginTransaction();
		try {
			String whereClause = "tag_id=?";
			db.deleteRowsWithArgs(taggingTable, whereClause, new String[]{String.valueOf(tagId)});
			db.deleteRowsWithArgs(tagsTable, "_id=?", new String[]{String.valueOf(tagId)});
			collectAllGarbage();
			db.setTransactionSuccessful();
			if (TagUtils.isHidden(tagCode)) {
				synchronized (tagCache) {
					tagCacheStale = true;
				}
			}
			notifyObservers();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Removes sample taggings, then sample tags, then orphaned items in one transaction, and
	 * notifies observers whatever the outcome. Returns whether any sample tag row was deleted.
	 */
	public boolean deleteSampleTags() {
		SqliteDatabase db = writableDatabase();
		if (db == null) return false;

		try {
			db.beginTransaction();

			String whereClause = "tag_id in (select _id from " + tagsTable + " where " +
					"tag glob 'sample *' or tag glob 'samples::*')";
			String[] deleteArgs = null;
			int deletedTaggings = db.deleteRowsWithArgs(taggingTable, whereClause, deleteArgs);
			FileLog.debug(logTag, "deleted " + deletedTaggings + " sample taggings");

			int deletedTags = db.deleteRowsWithArgs(tagsTable, "tag glob 'sample *' or tag glob 'samples::*'", null);
			FileLog.debug(logTag, "deleted " + deletedTags + " sample tags");

			collectAllGarbage();
			db.setTransactionSuccessful();

			return deletedTags > 0;
		} finally {
			db.endTransaction();
			notifyObservers();
		}
	}

	/**
	 * Adds the new tag to every item tagged with the old tag.
	 *
	 * @param oldTagCode non-<code>null</code>
	 * @param newTagCode non-<code>null</code>
	 * @return source of the new tag, or <code>null</code> on failure
	 */
	public WordTag mergeTags(String oldTagCode, String newTagCode) {
		Tag oldTag = findTag(oldTagCode);
		if (oldTag == null) return null;

		Tag newTag = getOrCreateTag(newTagCode);
		if (newTag == null) return null;

		SqliteDatabase db = writableDatabase();
		if (db == null) return null;

		final String sql = "INSERT INTO tagging " +
				"SELECT NULL, starred_id, " + newTag.id + " AS tag_id, timestamp FROM tagging " +
				"WHERE tag_id=?1 AND NOT starred_id IN (SELECT starred_id FROM tagging WHERE tag_id=?2)";
		String[] args = {String.valueOf(oldTag.id), String.valueOf(newTag.id)};
		db.execSql(sql, args);

		notifyObservers();
		return newTag.source;
	}

	/**
	 * With counts, a left join keeps tags that have no taggings, giving them a cnt of 0. Both
	 * variants order newest first, and the caller must close the cursor.
	 */
	public Cursor queryTagCursor(boolean withCounts) {
		SqliteDatabase db = readableDatabase();
		if (db == null) return null;

		Cursor cursor;
		if (withCounts) {
			String sql = "select T._id, T.tag, T.timestamp, count(I.tag_id) as cnt from " + tagsTable + " T";
			sql += " left outer join " + taggingTable + " I on T._id = I.tag_id";
			sql += " group by T._id order by T.timestamp desc";
			cursor = db.rawQuery(sql, null);
		} else {
			cursor = db.query(tagsTable, new String[]{"_id", "tag", "timestamp"},
					null, null, null, null, "timestamp DESC");
		}
		return cursor;
	}

	@Override
	public Pair createQuery(EntryTag tag, boolean includeAllColumns, WordConverter wordConverter) {
		// Only WordTag instances are accepted; any other EntryTag fails the cast.
		return createVocabQuery((WordTag) tag, includeAllColumns, wordConverter);
	}

	public boolean endTransaction() {
		SqliteDatabase db = writableDatabase();
		if (db == null) return false;

		db.endTransaction();
		return true;
	}

	/**
	 * Creates the custom tag if needed; null only when creation fails.
	 */
	public WordTag getCustomSource(String tagCode) {
		if (TagUtils.isHidden(tagCode)) {
			throw new IllegalArgumentException("custom tagCode cannot start with underscore: " + tagCode);
		}
		Tag tag = getOrCreateTag(tagCode);
		return tag == null ? null : tag.source;
	}

	/**
	 * @return the value of the note field or <code>null</code> if not found or an error is encountered
	 */
	public String readNotes(LookupItem item) {
		SqliteDatabase db = readableDatabase();
		if (db == null) return null;

		// Reads notes through the store's language rather than the item's own, unlike findItemId.
		try (Cursor cursor = queryItemRows(db, new String[]{"notes"}, language.extractValues(item, null))) {
			if (cursor == null || !cursor.moveToFirst()) return null;
			return cursor.getString(0);
		} catch (Exception e) {
			AnalyticsFacade.errorBuilder("readNotes", e)
					.withFlag("isDbAttached", isAttached())
					.send();
			return null;
		}
	}

	/**
	 * Creates or reuses a hidden tag named from AppUtils.getMinuteTimestamp(), so calls that get
	 * the same stamp share one tag; creating it marks the cache stale.
	 */
	public Pair<WordTag, Long> getImportedTag() {
		Tag tag = getOrCreateTag("_imported::" + AppUtils.getMinuteTimestamp());
		if (tag == null) return null;
		return Pair.create(tag.source, (long) tag.getId());
	}

	/**
	 * Hidden codes are only looked up and never created, while other codes are created when
	 * missing. Codes whose id is not positive are left out of the map.
	 */
	public Map<String, Long> getTagIdMap(Set<String> tagCodes) {
		Map<String, Long> tagIds = new LinkedHashMap<>();
		for (String code : tagCodes) {
			final long id;
			if (TagUtils.isHidden(code)) {
				Tag tag = findTag(code);
				if (tag != null) id = tag.id;
				else id = -1;
			} else id = getTagId(code);
			if (id > 0) tagIds.put(code, id);
		}
		return tagIds;
	}

	public boolean unregisterObserver(DataSetObserver dataSetObserver) {
		return observers.unregisterObserver(dataSetObserver);
	}

	@Override
	public boolean isBuiltIn() {
		return false;
	}

	/**
	 * Replaces a single colon with the group separator when the part before it is an existing tag prefix.
	 */
	public String correctTagGroupName(String tagName) {
		if (TextHelper.isBlank(tagName)) return tagName;
		int colonIndex = tagName.indexOf(':');
		if (colonIndex < 0) return tagName;
		if (TagUtils.splitGroupName(tagName) != null) return tagName;
		if (colonIndex == tagName.indexOf("::")) return tagName;
		if (!hasTagWithPrefix(tagName.substring(0, colonIndex))) return tagName;
		String correctedName = tagName.replace(":", "::");
		FileLog.info(logTag, "auto-corrected tagName to have double colon: " + tagName + " -> " + correctedName);
		Toaster.showToast(context, "auto-fixed tag grouping separator: " + correctedName);
		return correctedName;
	}

	/**
	 * Removes one tagging with garbage collection, so an item left bare is deleted. The Anki
	 * removal runs even when no row existed, but -1 is returned when nothing was deleted.
	 */
	public long removeTagging(LookupItem item, String tagCode) {
		Tag tag = findTag(tagCode);
		if (tag == null) return -1;
		long itemId = getItemId(item);
		if (itemId <= 0) return -1;

		SparseBooleanArray taggingChanges = new SparseBooleanArray();
		taggingChanges.put(tag.getId(), false);
		final boolean changed;
		try {
			changed = applyTaggingChanges(itemId, item, null, taggingChanges, true);
			removeAnkiTag(item, tag.tagCode());
		} catch (Exception e) {
			AnalyticsFacade.logLegacyException("removeTagging", e);
			return -1;
		}
		if (!changed) return -1;
		return itemId;
	}

	/**
	 * Renames every custom tag under 'old::' to 'new::rest' in one transaction, merging into tags
	 * whose new code already exists. Example: 'food::fruit' in group food renamed to meals becomes
	 * 'meals::fruit'. Returns false when the names are equal, the new name contains '::', or the
	 * group holds no tags.
	 */
	public boolean renameGroup(String oldGroupName, String newGroupName) {
		if (newGroupName.contains("::")) {
			FileLog.warning(logTag, "not renaming group because contains tag separator: " + newGroupName);
			return false;
		}
		FileLog.info(logTag, "Renaming group: " + oldGroupName + " to: " + newGroupName);

		if (oldGroupName.equals(newGroupName)) {
			FileLog.debug(logTag, "not renaming group because no difference: " + newGroupName);
			return false;
		}
		Set<String> customTags = getCustomTagCodes(false);
		if (customTags == null || customTags.isEmpty()) return false;
		String groupPrefix = oldGroupName + "::";
		Set<String> groupedTags = new LinkedHashSet<>();
		for (String tagCode : customTags) {
			if (!tagCode.startsWith(groupPrefix)) continue;
			groupedTags.add(tagCode);
		}
		if (groupedTags.isEmpty()) {
			FileLog.debug(logTag, "no tagCodes in group: " + oldGroupName);
			return false;
		}

		SqliteDatabase db = writableDatabase();
		if (db == null) return false;

		db.beginTransaction();
		int updatedRows = 0;
		try {
			for (String oldTagCode : groupedTags) {
				Pair catTag = TagUtils.splitGroupName(oldTagCode);
				if (!((String) catTag.first).equals(oldGroupName)) {
					FileLog.warning(logTag, "unexpectedly pair.first: " + (String) catTag.first + " not same as oldName: " + oldGroupName);
					continue;
				}
				String newTagCode = newGroupName + "::" + (String) catTag.second;
				int i = renameTagRow(oldTagCode, newTagCode, db);
				if (i > 0) updatedRows += i;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		boolean hasChanges = updatedRows > 0;
		if (hasChanges) {
			AnalyticsFacade.logCategoryEvent(AnalyticsFacade.LogCategory.TAGS, "renameCustomTagGroup");
			notifyObservers();
		}

		return hasChanges;
	}

	/**
	 * The new name first passes through correctTagGroupName, so a single colon may be doubled
	 * before the equality check.
	 */
	public boolean renameTag(String oldTagCode, String newTagCode) {
		newTagCode = correctTagGroupName(newTagCode);
		FileLog.info(logTag, "Renaming persisted tag: " + oldTagCode + " to: " + newTagCode);

		if (oldTagCode.equals(newTagCode)) {
			FileLog.debug(logTag, "not renaming tag because no difference: " + newTagCode);
			return false;
		}
		SqliteDatabase db = writableDatabase();
		if (db == null) return false;
		int updatedRows = renameTagRow(oldTagCode, newTagCode, db);

		if (updatedRows <= 0) {
			return false;
		} else {
			synchronized (tagCache) {
				tagCacheStale = true;
			}
			notifyObservers();
			return true;
		}
	}

	public boolean setTransactionSuccessful() {
		SqliteDatabase db = writableDatabase();
		if (db == null) return false;

		db.setTransactionSuccessful();
		return true;
	}

	/**
	 * Custom codes in newest-first order with hidden codes dropped; empty when no cursor is
	 * available and null on a SQLite error.
	 */
	public Set<String> getCustomTagCodes(boolean toLowerCase) {
		final Set<String> tagCodes;
		try (Cursor cursor = queryTagCursor(false)) {
			if (cursor == null) {
				tagCodes = Collections.emptySet();
			} else tagCodes = new LinkedHashSet<>(readTagCodes(cursor, toLowerCase));
		} catch (SQLiteException e) {
			AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.TAGS, "getCustomTagCodes", e);
			return null;
		}
		return tagCodes;
	}

	/**
	 * @return codes for tags, or null iff error encountered
	 */
	public Set<String> getCustomTags(LookupItem item) {
		Pair<Map<String, String>, Set<String>> pair = getTagsAndNotes(item, false);
		return pair == null ? null : pair.second;
	}

	/**
	 * @param item  not <code>null</code>
	 * @param value meaning or <code>null</code>
	 * @return item ID of newly starred item, otherwise <code>-1</code>
	 */
	public long starItem(LookupItem item, Meaning value) {
		try {
			return addTagging(item, value, getCachedTag("_starred"), true);
		} catch (Exception e) {
			AnalyticsFacade.logLegacyException("star", e);
			return -1;
		}
	}

	/**
	 * @param item not <code>null</code>
	 * @return item ID of unstarred item, otherwise <code>-1</code>
	 */
	public long unstarItem(LookupItem item) {
		return removeTagging(item, "_starred");
	}

	/**
	 * Pairs a tags-table row id with the WordTag source used to query the items carrying that tag.
	 */
	private static class Tag {
		// not all tags have a count, so this may be unset
		private int count = -1;
		private final long id;
		private final WordTag source;

		protected Tag(long id, WordTag source) {
			// Negative ids are rejected, so insert failures must be checked before a Tag is built.
			if (id < 0) throw new IllegalArgumentException("illegal id: " + id);
			this.id = id;
			this.source = source;
		}

		public String tagCode() {
			return source.getCode();
		}

		public int getCount() {
			return count;
		}

		public int getId() {
			return (int) id;
		}

		public boolean isVisible() {
			return source.isUserTag();
		}

		public void setCount(int count) {
			this.count = count;
		}

		@Override
		public String toString() {
			return source.toString();
		}
	}

	/**
	 * Reads tags from cursors that expose _id and tag columns, and optionally cnt. Hidden codes
	 * are resolved through the enclosing store's cache, and other codes get fresh custom sources.
	 */
	private class TagCursorReader {
		final Cursor cursor;
		final int idColumn;
		final int tagColumn;
		final int countColumn;

		/**
		 * @return Tag read from cursor, or <code>null</code> if it represents a hidden tag not found in the cache
		 */
		private Tag readTag() {
			String tagCode = cursor.getString(tagColumn);
			if (tagCode == null) return null;
			else if (TagUtils.isHidden(tagCode)) {
				//will be null if not found
				return UserWordStore.this.getCachedTag(tagCode);
			} else {
				WordTag source = UserWordStore.this.createCustomTagSource(tagCode);

				// The row id is read only for custom tags; hidden ones take their id from the
				// cached Tag.
				int id = cursor.getInt(idColumn);
				Tag tag = new Tag(id, source);
				if (countColumn < 0) {
					//leave count as unset
				} else {
					int count = cursor.getInt(countColumn);
					tag.setCount(count);
				}
				return tag;
			}
		}

		private Tag readTagSafely() {
			try {
				return readTag();
			} catch (Throwable e) {
				FileLog.warningWithException(logTag, "Unable to readPersistedTag tag", e);
				AnalyticsFacade.logCategoryException(AnalyticsFacade.LogCategory.TAGS, "readCustomTag", e);
				return null;
			}
		}

		/**
		 * @return WordTag read from cursor, or <code>null</code> if a hidden tag is not found in the cache
		 */
		private WordTag readSource() {
			String tagCode = cursor.getString(tagColumn);
			if (TagUtils.isHidden(tagCode)) {
				//will be null if not found
				Tag tag = UserWordStore.this.getCachedTag(tagCode);
				if (tag == null) {
					return null;
				} else return tag.source;
			} else return UserWordStore.this.createCustomTagSource(tagCode);
		}

		private WordTag readSourceSafely() {
			try {
				return readSource();
			} catch (Throwable e) {
				FileLog.warningWithException(logTag, "Unable to readPersistedTag tag", e);
				AnalyticsFacade.logCategoryException(AnalyticsFacade.LogCategory.TAGS, "readCustomTag", e);
				return null;
			}
		}

		private TagCursorReader(Cursor cursor) {
			this.cursor = cursor;
			idColumn = cursor.getColumnIndex("_id");
			tagColumn = cursor.getColumnIndex("tag");
			// Returns -1 when the cursor has no cnt column, which leaves counts unset in readTag.
			countColumn = cursor.getColumnIndex("cnt");
		}
	}

	/**
	 * Result of addTagsToItem: ADDED for a newly inserted item, UPDATED for an existing one,
	 * FAILED when the item could not be saved.
	 */
	public enum TaggingResult {ADDED, UPDATED, FAILED}

	/**
	 * Source limited to one list row by id, bound as the only query argument. Its code 'item <id>'
	 * is built from the id and never stored in the tags table.
	 */
	static class SingleItemSource extends WordTag {
		private final long itemId;

		@Override
		public String getIndexIdColumn() {
			return "W._id";
		}

		@Override
		public String getLookupKey() {
			return "W.timestamp";
		}


		@Override
		protected Pair buildQuery(TableNames tableNames) {
			String tableName = tableNames.listTable();
			String query = "(SELECT * FROM " + tableName + " WHERE " + "_id=?) W";
			return Pair.create(query, new String[]{String.valueOf(itemId)});
		}

		SingleItemSource(long itemId) {
			super("item " + itemId, null, null);
			this.itemId = itemId;
		}

	}

}

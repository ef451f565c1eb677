/*
 * Gives read access to a bundled core vocabulary database: its tags, the tags attached to each
 * word, SQL for listing a tag's words, and a map of words with alternative readings. Tags are read
 * once from the tags table into two cached maps, one by code and one by row id, under a
 * double-checked lock. findTag, getTags and getTagById all go through ensureTagsLoaded first.
 * buildQuery asks an EntryItem for its base subquery, then adds aliased vocab columns plus
 * optional user-tag, note and core-tag subqueries. Instances are cached per language in a
 * class-locked static map, and a missing alt_phonetic column switches the alternative-reading
 * features off and starts an install through the vocabulary loader.
 */
package app.tags;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import app.analytics.AnalyticsFacade;
import app.core.AppBase;
import app.core.CoreVocabBuilder;
import app.core.Dictionary;
import app.lookup.LookupItem;
import app.phonetic.PhoneticUtils;
import search.TagType;
import search.TagUtils;
import app.dict.words.SingleSyllable;
import app.dict.words.Word;
import app.dict.words.WordOps;

import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.framework.InstallService;
import com.lannora.dictroid.lang.zh.CoreVocabPlugin;
import com.lannora.dictroid.ui.TagManagerView;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.SqlQueryBuilder;
import com.lannora.dictroid.util.SqlUtil;
import com.lannora.dictroid.util.SqliteDatabase;
import com.lannora.dictroid.util.SqliteDatabaseManager;
import com.lannora.dictroid.util.SqliteDatabaseOpener;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses supply findWordsFor and filterTags. filterTags decides which of the raw tag rows
 * become tags visible by code, while every row stays reachable by id.
 */
public abstract class CoreVocab extends BaseUserWords {
	private static final String TAG = "g";
	/**
	 * Columns read for each tag row; TagRowReader looks them up by name, so their order here does
	 * not matter.
	 */
	private static final String[] tagColumns = new String[]{"_id", "code", "label", "title", "description",
			"url", "min_tagging_id", "max_tagging_id"};

	@Override
	public String getCoreTagsSql(String... keyColumns) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// The three tables get fixed aliases so the returned SQL can be embedded as a correlated
		// subquery whose outer query supplies the key column expressions.
		String tableNames = wordsTable + " core_words, " + taggingTable + " core_taggings, " + tagsTable + " core_tags";
		qb.setTables(tableNames);
		String[] keys = getKeyColumns();
		// More columns than key columns would index past the end of keys.
		if (keyColumns.length > keys.length) {
			throw new IllegalArgumentException("unexpected number of key columns: " + Arrays.toString(keyColumns));
		}
		CharSequence where = "core_words._id=core_taggings.word_id AND core_tags._id=core_taggings.tag_id";
		StringBuilder sb = new StringBuilder(where);
		for (int i = 0; i < keyColumns.length; ++i) {
			// A single column is a word id expression; otherwise the columns are the key columns.
			sb.append(" AND core_words.").append(keyColumns.length == 1 ? "_id" : keys[i]).append("=").append(keyColumns[i]);
		}
		qb.appendWhere(sb);
		// GROUP_CONCAT over the grouped word id yields one comma-separated string of tag codes per
		// word; a word in two tags gives "codeA,codeB".
		String[] projection = {"GROUP_CONCAT(core_tags.code)"};
		String groupBy = "core_taggings.word_id";
		// With a single argument, e.g. getCoreTagsSql("W._id"), the WHERE clause ends "AND
		// core_words._id=W._id".
		return qb.buildQuery(projection, null, groupBy, null, null, null);
	}

	@Override
	public String getUserTagsSql(String[] keyColumns) {
		// No user-tag subquery comes from the core vocabulary itself.
		return null;
	}

	/**
	 * Tag over two-character words whose phonetic text fits a glob built from two digits;
	 * firstDigit and secondDigit come from the min and max constructor arguments.
	 */
	private static class PhoneticGlobTag extends WordFilterTag {
		private final int firstDigit;
		private final int secondDigit;

		@Override
		public String getIndexIdColumn() {
			return getWordIdColumn();
		}

		@Override
		public String getWordIdColumn() {
			return "W._id";
		}

		@Override
		public Pair<String, String[]> buildQuery(TableNames tableNames) {
			// The subquery is aliased W so that getWordIdColumn's "W._id" resolves against it.
			// Only rows with _id up to 10000 and a traditional form of exactly two characters
			// qualify.
			String query =
					"(SELECT * FROM " + tableNames.getWordsTable() + " WHERE LENGTH(trad) = 2"
							+ " AND phonetic glob ? AND _id<=10000) W"
					;
			// For digits 2 and 3 the bound pattern is " *2 *3 ". GLOB then needs text that starts
			// with a space, has "2 " somewhere, and ends with "3 ".
			String[] args = {" *" + firstDigit + " *" + secondDigit + " "};
			return Pair.create(query, args);
		}

		private PhoneticGlobTag(Language language, String code, String title, String description, int min, int max,
				int ordinal) {
			super(language, code, title, description);
			firstDigit = min;
			secondDigit = max;
		}
	}

	@Override
	public boolean hasTag(String tagName) {
		// True only for names that resolve to an entry tag, either directly or through a group; a
		// bare group code gives false.
		EntryItem tag = findTag(tagName);
		return tag != null;
	}

	public abstract Set<RangeTag> findWordsFor(LookupItem item);

	/**
	 * Looks the item up as a word row, then collects its tags in tagging-table order, keeping
	 * those the filter accepts; a null filter keeps all. An unknown item, or a lookup that fails,
	 * gives an empty set.
	 */
	public Set<RangeTag> findTags(LookupItem item, TagFilter filter) {
		ContentValues values = language.toValues(item, false);
		long itemId = findTagId(values);
		if (itemId <= 0) {
			return Collections.emptySet();
		}

		Set<RangeTag> results = new LinkedHashSet<>();
		// addIfAccepted always returns true, so the walk over the word's tags never stops early
		// here.
		forEachTagOfWord(itemId, tagItem -> addIfAccepted(filter, results, (RangeTag) tagItem));
		return results;
	}

	/** Returns false if the predicate stopped the iteration early. */
	private boolean forEachTagOfWord(long wordId, TagPredicate predicate) {
		// With no database this returns false before the id is validated.
		SqliteDatabase db = getDatabase();
		if (db == null) {
			return false;
		}

		if (wordId < 0) {
			throw new IllegalArgumentException("invalid itemId: " + wordId);
		}
		String table = taggingTable;
		String[] columns = new String[]{"tag_id"};
		String selection = "word_id=?";
		String[] selectionArgs = new String[]{String.valueOf(wordId)};
		String groupBy = null;
		String having = null;
		String orderBy = null;
		// Each tagging row is mapped to a cached tag by id; ids without a cached tag are logged
		// and skipped instead of being passed to the predicate.
		try (Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy)) {
			while (cursor.moveToNext()) {
				long tagId = cursor.getLong(0);
				RangeTag tag = getTagById(tagId);
				if (tag == null) {
					FileLog.warning(TAG, "could not read static tag id: " + tagId);
				} else if (!predicate.accept(tag)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Resolves a tag code in two steps. First it tries an exact key in tagsByKey. Failing that, it
	 * splits a group-qualified name with TagUtils.splitGroupName, looks up the group under its
	 * name plus "::", and asks the group for the child. Returns null when tags cannot load, when
	 * the name is a group, or when nothing matches.
	 */
	public EntryItem findTag(String tagName) {
		if (!ensureTagsLoaded()) {
			return null;
		}

		BaseTag baseTag = tagsByKey.get(tagName);
		if (baseTag instanceof EntryItem) {
			return (EntryItem) baseTag;
		} else if (baseTag instanceof GroupTag) {
			return null;
		}
		Pair<String, String> groupAndName = TagUtils.splitGroupName(tagName);
		if (groupAndName == null) {
			return null;
		}

		BaseTag groupBaseTag = tagsByKey.get(groupAndName.first + "::");
		if (!(groupBaseTag instanceof GroupTag)) {
			FileLog.info(TAG, "Unable to find tag group: " + groupAndName.first);
			return null;
		}

		EntryTag tag = ((GroupTag) groupBaseTag).findTag(groupAndName.second);
		// A group child must be an EntryItem; anything else is reported by exception instead of a
		// failed cast.
		if (!(tag == null || tag instanceof EntryItem)) {
			throw new IllegalStateException("ChildTag resolved to non coreTag: " + tag.getClass());
		}

		return (EntryItem) tag;
	}

	/**
	 * Returns the cached instance for the plugin's language if its database is still open;
	 * otherwise it drops that instance and loads a new one with the default opener. Being static
	 * synchronized, it shares the class lock with removeInstance, which guards the instances map.
	 */
	public static synchronized CoreVocab getInstance(CoreVocabPlugin plugin, Context context) {
		if (plugin == null) {
			return null;
		}

		Language language = plugin.product;
		CoreVocab instance = instances.get(language);
		if (instance != null) {
			if (instance.getDatabase().isOpen()) {
				return instance;
			}
			FileLog.warning(TAG, "existing instance is no longer open, so discarding");
			instances.remove(language);
		}
		FileLog.info(TAG, "creating standalone base words instance");
		SqliteDatabaseOpener opener = SqliteDatabaseManager.createDefault(context);
		// Whatever loadCoreVocab returns, including null, is cached.
		CoreVocab created = plugin.loadCoreVocab(opener, context);
		instances.put(language, created);
		return created;
	}

	/**
	 * Closes and forgets the cached instance; returns false when none was cached for that
	 * language.
	 */
	public static synchronized boolean removeInstance(CoreVocabPlugin plugin) {
		Language language = plugin.product;
		CoreVocab vocab = instances.remove(language);
		if (vocab == null) {
			return false;
		}
		vocab.close();
		return true;
	}

	/**
	 * Attach a database using the given opener.
	 */
	public static CoreVocab attach(CoreVocabPlugin plugin, SqliteDatabaseOpener opener, Context context) {
		// Unlike getInstance, the result is never cached. A database that fails
		// checkDatabase(true) is closed and its file deleted so a later load can rebuild it, and
		// null is returned.
		if (plugin == null) {
			FileLog.info(TAG, "plugin null");
			return null;
		}

		FileLog.info(TAG, "creating attached core vocab instance");
		CoreVocab result = plugin.loadCoreVocab(opener, context);
		if (result == null) {
			FileLog.warning(TAG, "Unable to attach core vocab db for: " + plugin.product);
			return null;
		}
		FileLog.info(TAG, "...created attached core vocab instance");
		if (!result.checkDatabase(true)) {
			if (result.isOpen()) {
				result.close();
			}
			File file = result.getFile();
			FileLog.info(TAG, "core vocab manager failed check so deleting db file so it can be recreated next time: " + file);
			FileUtils.deleteFile(file);
			return null;
		}
		return result;
	}

	/**
	 * Double-checked lock: the volatile fields allow an unlocked fast path once both maps exist,
	 * and the second check inside the lock stops two threads from building them twice. On any
	 * failure nothing is cached, so the next call tries again.
	 */
	private boolean ensureTagsLoaded() {
		if (tagsByKey != null && tagsById != null) {
			return true;
		}

		synchronized (this) {
			if (tagsByKey == null || tagsById == null) {
				Collection<RangeTag> staticTags = readStaticTags();
				if (staticTags == null) {
					return false;
				}

				// An empty filterTags result counts as failure, so a language with no visible tags
				// never finishes loading.
				Set<BaseTag> tags = filterTags(staticTags);
				if (tags == null) {
					FileLog.warning(TAG, "could not read tags!");
					return false;
				} else if (tags.isEmpty()) {
					FileLog.warning(TAG, "empty tags: " + language);
					return false;
				}


				// tagsById holds every static row, including ones filterTags left out, so
				// getTagById can still resolve them from tagging rows. The size argument is only
				// an initial capacity.
				SparseArray<RangeTag> tagsById = new SparseArray<>(tags.size());
				for (RangeTag tag: staticTags) {
					tagsById.put(tag.getRowId(), tag);
				}
				// tagsById is published before tagsByKey; the fast path needs both to be non-null.
				this.tagsById = tagsById;

				// LinkedHashMap keeps filterTags' iteration order, which getTags returns; a later
				// tag with the same code replaces an earlier one.
				Map<String, BaseTag> tagsByKey = new LinkedHashMap<>();
				for (BaseTag tag : tags) {
					tagsByKey.put(tag.getCode(), tag);
				}
				this.tagsByKey = tagsByKey;
			}
		}
		return true;
	}

	/**
	 * Returns null only when there is no database. After an SQLiteException it returns whatever
	 * rows were read before the failure, possibly none.
	 */
	private Collection<RangeTag> readStaticTags() {
		FileLog.info(TAG, "reading static tags...");
		SqliteDatabase db = getDatabase();
		if (db == null) {
			return null;
		}
		Collection<RangeTag> results = new LinkedHashSet<>();
		try (Cursor cursor = db.query(tagsTable, tagColumns, null, null, null, null, null)) {
			TagRowReader reader = new TagRowReader(cursor);
			while (cursor.moveToNext()) {
				RangeTag tag = reader.readTag();
				if (tag == null) {
					continue;
				}
				results.add(tag);
			}
		} catch (SQLiteException e) {
			AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.TAGS, "readStaticTags", e);
			// On disk or corruption errors the user is warned and the database file is deleted
			// through AppContext.
			if (SqlUtil.isDiskOrCorruption(e)) {
				Toaster.showResToast(context, R.string.dbg_dbCorruptWarning);
				AppContext.deleteFileOnError(file, e, context);
			}
		}
		FileLog.info(TAG, "...finished reading " + results.size() + " static tags");
		return results;
	}

	protected abstract Set<BaseTag> filterTags(Collection<RangeTag> staticTags);

	/**
	 * Builds an AND of key=? for each non-null value in valueSet order; values trad X and simp Y
	 * give "trad=? and simp=?" with args X and Y. Returns the first matching word _id, or -1 when
	 * there is no database, no row, or the query throws.
	 */
	private long findTagId(ContentValues values) {
		List<String> args = new ArrayList<>();
		String where = "";
		java.util.Set<Map.Entry<String, Object>> valueSet = values.valueSet();
		for (Map.Entry<String, Object> mapEntry : valueSet) {
			String key = mapEntry.getKey();
			Object value = mapEntry.getValue();
			if (value == null) {
				continue;
			}
			// args grows once per term, so while it is empty the current term is the first and
			// needs no separator.
			if (!args.isEmpty()) {
				where += " and ";
			}
			where += key + "=?";
			args.add(value.toString());
		}
		SqliteDatabase db = getDatabase();
		if (db == null) {
			return -1;
		}
		try (Cursor cursor = db.query(wordsTable, new String[]{"_id"}, where,
				args.toArray(TextHelper.emptyArray), null, null, null)) {
			if (cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} catch (Exception e) {
			AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.TAGS, "queryError", e);
			return -1;
		}
		return -1;
	}

	/**
	 * The tag supplies its own FROM subquery and bind args through tag.buildQuery(this). This
	 * method wraps them and adds columns: _id from the index id column, vocab_id from the word id
	 * column when present, vocab_sort from the title, the word columns under vocab_ names, the
	 * tag's extra projections, and optional scalar subqueries. Returns null when the tag gives no
	 * query; the returned args are the tag's own.
	 */
	public final Pair<SqlQueryBuilder, String[]> buildQuery(EntryItem tag, boolean includeCoreTags,
																											 WordConverter wordConverter) {
		Pair<String, String[]> tagQuery = tag.buildQuery(this);
		if (tagQuery == null) {
			return null;
		}

		SqlQueryBuilder qb = new SqlQueryBuilder(tagQuery.first);
		String idColumn = tag.getIndexIdColumn();
		qb.addAliasedColumn(idColumn, "_id");
		String vocabIdColumn = tag.getWordIdColumn();
		if (vocabIdColumn != null) {
			qb.addAliasedColumn(vocabIdColumn, "vocab_id");
		}
		qb.addAliasedColumn(tag.getTitle(), "vocab_sort");
		String[] wordColumns = getKeyColumns();
		// For non-English languages wordColumns has four entries, so the alt-phonetic vocab column
		// is included exactly when altPhoneticAvailable is still true.
		String[] vocabColumns = getVocabColumns(altPhoneticAvailable && wordColumns.length > 3);
		qb.addAliasedColumns(wordColumns, vocabColumns);
		String[] projections = tag.getTags();
		if (projections != null) {
			for (String projection: projections) {
				qb.addProjection(projection);
			}
		}

		// Each converter SQL is wrapped in parentheses so it acts as a scalar subquery column; a
		// null SQL adds no column.
		if (wordConverter != null) {
			String userTagSql = wordConverter.normalizeWords(wordColumns);
			if (userTagSql != null) {
				qb.addAliasedColumn("(" + userTagSql + ")", "vocab_user_tags");
			}
			String notesSql = wordConverter.joinWords(wordColumns);
			if (notesSql != null) {
				qb.addAliasedColumn("(" + notesSql + ")", "vocab_notes");
			}
		}

		if (includeCoreTags) {
			String sql;
			// Without a word id column the core-tags subquery matches on the key columns; with one
			// it matches core_words._id, following getCoreTagsSql's single-argument rule.
			if (vocabIdColumn == null) {
				sql = getCoreTagsSql(wordColumns);
			} else {
				sql = getCoreTagsSql(vocabIdColumn);
			}

			if (sql != null) {
				qb.addAliasedColumn("(" + sql + ")", "vocab_core_tags");
			}
		}
		return Pair.create(qb, tagQuery.second);
	}

	@Override
	public Pair<SqlQueryBuilder, String[]> createQuery(EntryTag tag, boolean includeCoreTags, WordConverter wordConverter) {
		// The cast assumes every EntryTag passed here is an EntryItem; any other kind throws
		// ClassCastException.
		return buildQuery((EntryItem) tag, includeCoreTags, wordConverter);
	}

	/**
	 * Lazily built map from a first code point to the words indexed under it, each mapped to the
	 * same word under its other reading. It is null until loaded and stays null when loading
	 * fails.
	 */
	private Map<Integer, Map<Word, Word>> alternativeWords;

	/**
	 * Returns words whose key matches toneUnits from firstIndex onward, using the bucket for the
	 * first character of the unit at firstIndex. The result is null rather than empty when nothing
	 * matches, when that unit is blank, or when the map cannot be built.
	 */
	public List<Word> findAlternativeWords(List<SingleSyllable> toneUnits, int firstIndex, int minLength) {
		if (alternativeWords == null) {
			synchronized (this) {
				if (alternativeWords == null) {
					long t0 = SystemClock.uptimeMillis();
					alternativeWords = queryAlternativeWords();
					FileLog.debug(TAG, "altWords took " + (SystemClock.uptimeMillis() - t0) + "ms");
					// A failed load leaves the field null, so later calls retry. Once the column
					// has been flagged missing, the retry returns null at once.
					if (alternativeWords == null) {
						FileLog.warning(TAG, "unable to calculate alternative words map");
						return null;
					}
				}
			}
		}
		SingleSyllable toneUnit = toneUnits.get(firstIndex);

		// WordOps.isPlainFlagged picks the simplified or traditional character; putAlternative
		// indexed each key under the first code points of both forms.
		String unit = WordOps.isPlainFlagged(toneUnit) ? toneUnit.getSimplified() : toneUnit.getTraditional();

		if (TextHelper.isBlank(unit)) {
			return null;
		}

		int codePoint = unit.codePointAt(0);

		Map<Word, Word> altWords = alternativeWords.get(codePoint);
		if (altWords == null) {
			return null;
		}

		List<Word> results = null;
		// Entries come in TreeMap order, shortest keys first, so results follow key length, then
		// form and reading.
		for (Map.Entry<Word, Word> mapEntry : altWords.entrySet()) {
			Word key = mapEntry.getKey();
			if (key.length() < minLength) {
				continue;
			}
			if (!matchesAt(key, toneUnits, firstIndex)) {
				continue;
			}
			Word word = mapEntry.getValue();
			if (results == null) {
				results = new ArrayList<>();
			}
			results.add(word);
		}
		return results;
	}

	private boolean matchesAt(Word word, List<SingleSyllable> toneUnits, final int firstIndex) {
		// The key must fit inside toneUnits from firstIndex. With 5 units, firstIndex 3 and a
		// 3-syllable key, 3 + 3 > 5, so the key fails before any syllable is compared.
		if (word.length() + firstIndex > toneUnits.size()) {
			return false;
		}

		// Syllable i of the key is compared with toneUnits[firstIndex + i] through matchesChar.
		return word.forEachIndexed((i, singleSyllable) -> matchesChar(toneUnits, firstIndex, i, singleSyllable));
	}

	private static boolean matchesChar(List<SingleSyllable> toneUnits, int firstIndex, int i, SingleSyllable chinaTone) {
		SingleSyllable matchingToneUnit = toneUnits.get(firstIndex + i);
		if (!chinaTone.matches(matchingToneUnit)) {
			return false;
		}
		return true;
	}

	/**
	 * Reads every word row with a non-null alt_phonetic and records each pair both ways, reading
	 * to alternate and alternate to reading, so either form finds the other.
	 */
	private Map<Integer, Map<Word, Word>> queryAlternativeWords() {
		// Once the column is flagged missing, no query is attempted.
		if (!altPhoneticAvailable) {
			return null;
		}

		SqliteDatabase db = getDatabase();
		if (db == null) {
			return null;
		}
		Map<Integer, Map<Word, Word>> results = new HashMap<>();

		final String where = "not alt_phonetic is null";
		try (Cursor cursor = db.query(wordsTable, null, where, null, null, null, null)) {
			final int simplifiedIndex = cursor.getColumnIndex("simp");
			final int traditionalIndex = cursor.getColumnIndex("trad");
			final int phoneticIndex = cursor.getColumnIndex("phonetic");
			final int altPhoneticIndex = cursor.getColumnIndex("alt_phonetic");

			Dictionary lookup = (Dictionary) language.getFileInfo();
			while (cursor.moveToNext()) {
				String traditional = cursor.getString(traditionalIndex);
				String simplified = cursor.getString(simplifiedIndex);
				String phonetic = cursor.getString(phoneticIndex);
				String altPhonetic = altPhoneticIndex < 0 ? null : cursor.getString(altPhoneticIndex);

				Word word = lookup.buildEntry(traditional, simplified, phonetic);
				Word altWord = lookup.buildEntry(traditional, simplified, altPhonetic);

				putAlternative(word, altWord, results);
				putAlternative(altWord, word, results);
			}

		} catch (RuntimeException e) {
			// Any runtime failure, such as a missing alt_phonetic column, disables the feature
			// through handleAltPhoneticError and yields null.
			FileLog.errorWithException(TAG, "alternativeWordsMapQuery", e);
			handleAltPhoneticError(e.getMessage());
			return null;
		}
		return results;
	}

	/**
	 * Keys are ordered and de-duplicated by compareWords, so two words that compare equal share
	 * one entry and the later put wins.
	 */
	private static SortedMap<Word, Word> createWordMap() {
		return new TreeMap<>((chinaChar, chinaChar2) -> {
			return compareWords(chinaChar, chinaChar2);
		});
	}

	/**
	 * Orders by length, then simplified, then traditional, then phonetic reduced by
	 * PhoneticUtils.toPlainText. A two-character word therefore sorts after every one-character
	 * word, whatever its text.
	 */
	private static int compareWords(Word word1, Word word2) {
		int i = word1.length() - word2.length();
		if (i != 0) {
			return i;
		}

		i = word1.getSimplified().compareTo(word2.getSimplified());
		if (i != 0) {
			return i;
		}
		i = word1.getTraditional().compareTo(word2.getTraditional());
		if (i != 0) {
			return i;
		}
		i = PhoneticUtils.toPlainText(word1.getPhonetic()).compareTo(PhoneticUtils.toPlainText(word2.getPhonetic()));
		if (i != 0) {
			return i;
		}

		return 0;
	}

	/**
	 * Files word1 to word2 under the first code point of word1's simplified form and, when it
	 * differs, also under that of its traditional form, so a lookup by either script's first
	 * character finds it. When both forms start with the same code point, the entry is stored
	 * once.
	 */
	private static void putAlternative(Word word1, Word word2,
			Map<Integer, Map<Word, Word>> alternativeWordsMap) {
		String existingWord = word1.getSimplified();
		int codePoint = existingWord.codePointAt(0);
		Map<Word, Word> altWords = alternativeWordsMap.get(codePoint);
		if (altWords == null) {
			altWords = createWordMap();
			alternativeWordsMap.put(codePoint, altWords);
		}
		altWords.put(word1, word2);

		existingWord = word1.getTraditional();
		int codePoint2 = existingWord.codePointAt(0);
		if (codePoint2 == codePoint) {
			return;
		}

		altWords = alternativeWordsMap.get(codePoint2);
		if (altWords == null) {
			altWords = createWordMap();
			alternativeWordsMap.put(codePoint2, altWords);
		}
		altWords.put(word1, word2);
	}

	/** Can be set to false if the alt_phonetic column does not exist yet */
	private boolean altPhoneticAvailable = true;

	/**
	 * Builds a group tag whose children are made on demand from two-digit codes instead of being
	 * stored; each child is a PhoneticGlobTag. min and max bound the digits offered in the
	 * chooser, and ordinal is passed on to each child.
	 */
	protected GroupTag createToneGroup(final int min, final int max, int ordinal) {
		String groupLabel = context.getString(R.string.tone_tag_label);
		String groupName = TagUtils.toPrefixName(groupLabel);
		String groupCode = TagUtils.toGroupName(groupLabel);
		String description = context.getString(R.string.tone_word_tag_description);
		final int bucket = ordinal;
		return new GroupTag(TagType.CORE, groupCode, groupName, groupLabel, description, null) {
			// Matches only whole two-digit codes: "23" gives digits 2 and 3, while "2-3" or "234"
			// return null.
			private final Pattern pattern = Pattern.compile("(\\d)(\\d)");

			private WordFilterTag toneTag(int first, int second) {
				return createToneTag(groupCode, first, second, bucket);
			}

			@Override
			public EntryItem findTag(String code) {
				Matcher matcher = pattern.matcher(code);
				if (!matcher.matches()) {
					return null;
				}
				int first = Integer.parseInt(matcher.group(1));
				int second = Integer.parseInt(matcher.group(2));
				return toneTag(first, second);
			}

			@Override
			public void showChooser(TagManagerView.OnTagClickListener listener,
					TagManagerView.TagFilter longClickListener, Context context) {
				final List<String> options = new ArrayList<>();
				// Offers every pair i - z with i from 1 to min and z from 1 to max. With min 2 and
				// max 3 that is six cells, "1 - 1" through "2 - 3", laid out max per row so each
				// row shares a first digit.
				for (int i = 1; i <= min; ++i) {
					for (int z = 1; z <= max; ++z) {
						options.add(i + " - " + z);
					}
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.tone_tag_label);
				GridView view = new GridView(context);
				view.setNumColumns(max);
				ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.selectable_list_item, options);
				view.setAdapter(adapter);
				builder.setView(view);

				// The dialog is created before the listeners are set so the click handler can
				// dismiss it.
				final AlertDialog dialog = builder.create();
				view.setOnItemClickListener((parent, view1, position, id) -> {
					onItemClick(options, listener, dialog, parent, view1, position, id);
				});

				view.setOnItemLongClickListener((parent, view12, position, id) -> {
					return onItemLongClick(options, longClickListener, parent, view12, position, id);
				});

				dialog.show();
			}

			private void onItemClick(List<String> options, TagManagerView.OnTagClickListener listener,
					AlertDialog dialog, AdapterView<?> parent, View view, int position, long id) {
				String option = options.get(position);
				// Digits are read from the first and last characters of the option, so "2 - 3"
				// gives 2 and 3.
				int firstDigit = Integer.parseInt(option.substring(0, 1));
				int secondDigit = Integer.parseInt(option.substring(option.length() - 1));
				EntryItem tagItem = toneTag(firstDigit, secondDigit);
				listener.onTagClick(tagItem);
				dialog.dismiss();
			}

			private boolean onItemLongClick(List<String> options,
					TagManagerView.TagFilter longClickListener, AdapterView<?> parent, View view,
					int position, long id) {

				String option = options.get(position);
				int firstDigit = Integer.parseInt(option.substring(0, 1));
				int secondDigit = Integer.parseInt(option.substring(option.length() - 1));
				EntryItem tagItem = toneTag(firstDigit, secondDigit);
				// The filter's result is returned to the grid as whether the long press was
				// consumed.
				return longClickListener.test(tagItem);
			}
		};
	}

	/**
	 * The child code is the group code followed by both digits, so digits 2 and 3 append "23"; the
	 * label is formatted from the two digits.
	 */
	private WordFilterTag createToneTag(String prefix, int firstDigit, int secondDigit, int ordinal) {
		String code = prefix + String.valueOf(firstDigit) + String.valueOf(secondDigit);
		String label = context.getString(R.string.tone_word_tag_label, firstDigit, secondDigit);
		String description = context.getString(R.string.tone_word_tag_description);
		return new PhoneticGlobTag(language, code, label, description, firstDigit, secondDigit, ordinal);
	}

	/**
	 * Resolves column indexes once per cursor, then turns the current row into a RangeTag on each
	 * readTag call.
	 */
	private class TagRowReader {
		final Cursor cursor;

		final int idIndex;
		final int codeIndex;
		final int titleIndex;
		final int labelIndex;
		final int descriptionIndex;
		final int urlIndex;
		final int minTaggingIndex;
		final int maxTaggingIndex;

		private TagRowReader(Cursor cursor) {
			this.cursor = cursor;

			idIndex = cursor.getColumnIndex("_id");
			codeIndex = cursor.getColumnIndex("code");
			titleIndex = cursor.getColumnIndex("title");
			labelIndex = cursor.getColumnIndex("label");
			descriptionIndex = cursor.getColumnIndex("description");
			urlIndex = cursor.getColumnIndex("url");
			minTaggingIndex = cursor.getColumnIndex("min_tagging_id");
			maxTaggingIndex = cursor.getColumnIndex("max_tagging_id");
		}

		private RangeTag readTag() {
			long idVal = cursor.getLong(idIndex);
			String codeVal = cursor.getString(codeIndex);
			String labelVal = cursor.getString(labelIndex);
			String titleVal = cursor.getString(titleIndex);
			String descriptionVal = cursor.getString(descriptionIndex);
			String urlString = cursor.getString(urlIndex);
			Uri url = TextHelper.isBlank(urlString) ? null : Uri.parse(urlString);
			// The min and max tagging columns are required; if either is absent this throws before
			// any tag is built.
			if (minTaggingIndex < 0 || maxTaggingIndex < 0) {
				throw new IllegalStateException("_min or _max does not exist");
			}
			int min = cursor.getInt(minTaggingIndex);
			int max = cursor.getInt(maxTaggingIndex);
			RangeTag tag = newTag(idVal, codeVal, labelVal, titleVal, descriptionVal, url, min, max);
			if (tag == null) {
				return null;
			}
			// Codes starting with "hsk" get "_id" as their query.
			if (codeVal.startsWith("hsk")) {
				tag.setQuery("_id");
			}
			return tag;
		}

		private RangeTag newTag(long idVal, String codeVal, String labelVal, String titleVal, String descriptionVal,
				Uri url, long min, long max) {
			return new RangeTag(language, idVal, codeVal, labelVal, titleVal, descriptionVal, url, min, max);
		}
	}

	/**
	 * Lists up to 1000 words with more than one traditional character, taken from rows with _id up
	 * to 10000, and binds no arguments.
	 */
	private static class MultiCharacterTag extends WordFilterTag {
		@Override
		public String getIndexIdColumn() {
			return getWordIdColumn();
		}

		@Override
		public String getWordIdColumn() {
			return "W._id";
		}

		@Override
		public Pair<String, String[]> buildQuery(TableNames tableNames) {
			String query =
					"(SELECT * FROM " + tableNames.getWordsTable() + " WHERE LENGTH(trad) > 1"
							+ " AND _id<=10000"
							+ " LIMIT 1000) W";
			return Pair.create(query, null);
		}

		private MultiCharacterTag(Language language, String code, String title, String description, int ordinal) {
			super(language, code, title, description);
		}

		@Override
		public int getItemType() {
			return -1;
		}
	}

	public WordFilterTag createMultiCharacterTag(int ordinal) {
		String tagName = context.getString(R.string.multi_char_tag_label);
		// The name comes from resources, but the description is a fixed English string.
		String desc = "The 1000 most common words (excluding single-character words)";
		return new MultiCharacterTag(language, "multicharacters", tagName, desc, ordinal);
	}

	/**
	 * Returning false stops forEachTagOfWord early, unlike TagFilter, which only decides
	 * inclusion.
	 */
	public interface TagPredicate {
		boolean accept(EntryTag tag);
	}

	public interface TagFilter {
		boolean accept(EntryTag tag);
	}

	/**
	 * Both maps are volatile so the unlocked check in ensureTagsLoaded sees fully built maps; they
	 * stay null until the first successful load.
	 */
	private volatile Map<String, BaseTag> tagsByKey;
	private volatile SparseArray<RangeTag> tagsById;

	@Override
	public boolean isAltPhoneticAvailable() {
		return altPhoneticAvailable;
	}

	/**
	 * Acts only on the first failure: it clears altPhoneticAvailable, logs the message, and, if
	 * the app's current plugin yields a vocabulary loader, starts a suppressed install with it.
	 * Clearing the flag also drops the alt-phonetic column from buildQuery. Returns true when it
	 * changed the flag and false on later calls.
	 */
	private boolean handleAltPhoneticError(String exMessage) {
		if (altPhoneticAvailable) {
			altPhoneticAvailable = false;
			AnalyticsFacade.logCategoryErrorParams(AnalyticsFacade.LogCategory.TAGS, "altPhoneticColumnUnavailable",
					exMessage);
			CoreVocabPlugin plugin = AppBase.getInstance().getCoreVocab();
			CoreVocabBuilder vocabLoader = plugin == null ? null : plugin.createVocabLoader(context);
			if (vocabLoader != null) {
				InstallService.startInstallSuppressed(vocabLoader, true, context);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Guarded by the class lock of getInstance and removeInstance; attach never adds to it.
	 */
	private static final Map<Language, CoreVocab> instances = new HashMap<>();

	public CoreVocab(Language language, String version, File file, SqliteDatabaseOpener opener, Context context) {
		super(context, language, file, version, "words", "tags", "tagging", opener);
	}

	/**
	 * English uses two output columns; other languages use three, or four when the alt-phonetic
	 * column is wanted.
	 */
	private String[] getVocabColumns(boolean altPhonetic) {
		if (language == Language.EN) {
			return new String[]{"vocab_english", "vocab_prefix"};
		} else {
			if (altPhonetic) {
				return new String[]{"vocab_trad", "vocab_simp", "vocab_phonetic", "vocab_alt_phonetic"};
			} else {
				return new String[]{"vocab_trad", "vocab_simp", "vocab_phonetic"};
			}
		}
	}

	/**
	 * English has no key columns and gets null; other languages match words by traditional,
	 * simplified, phonetic and alt-phonetic text.
	 */
	private String[] getKeyColumns() {
		if (language == Language.EN) {
			return null;
		}

		return new String[]{"trad", "simp", "phonetic", "alt_phonetic"};
	}

	private static boolean addIfAccepted(TagFilter filter, Set<RangeTag> resultsWriter, RangeTag tagItem) {
		if (filter == null || filter.accept(tagItem)) {
			resultsWriter.add(tagItem);
		}
		return true;
	}

	/**
	 * Returns a fresh list so callers cannot change the cache; returns null if the tags could not
	 * load.
	 */
	public Collection<BaseTag> getTags(boolean includeHidden) {
		if (!ensureTagsLoaded()) {
			return null;
		}

		return new ArrayList<>(tagsByKey.values());
	}

	private RangeTag getTagById(long tagId) {
		if (!ensureTagsLoaded()) {
			return null;
		}
		// SparseArray keys are ints, so the id is narrowed after negative ids are rejected.
		if (tagId < 0) {
			throw new IllegalArgumentException("tagId negative: " + tagId);
		}
		return tagsById.get((int) tagId);
	}
}

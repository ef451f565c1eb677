/*
 * Connects the entries database to the dictionary plugin base. Each lookup path turns a word,
 * phrase, English text or set of phonetic keys into SQL through CedictDatabase and its query
 * helpers, runs that SQL, and converts the rows to PlainResult objects with parseRow. Lookups of a
 * single entry and browsing (by id, first or last, previous or next) go through the inner
 * QueryRunner, which reports SQL failures to analytics before rethrowing them. The streaming
 * searches build a QueryQueue and hand it to a CursorStreamLoader that appends each parsed row to
 * the caller's EntryAppendable. Definitions are wrapped in Headword so the shared
 * ReferenceFormatter produces their display text.
 */
package app.dictionary;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Pair;

import app.analytics.AnalyticsFacade;
import app.dict.DictInfo;
import app.dict.DictSession.DictSettings;
import app.dict.entry.Meaning;
import app.dict.words.Word;
import app.dict.words.WordOps;
import app.mandarin.ZhDictPluginBase;
import app.search.SearchQuery;
import app.search.WildcardMode;
import app.stream.CursorStreamLoader;
import app.stream.EntryAppendable;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.SqliteDatabase;
import com.lannora.dictroid.util.TextHelper;

import english.EnglishLanguage;

import app.lookup.LookupItem;

import app.dict.entry.ListItem;

import search.CursorSource;
import search.DictQuery;
import search.QueryQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class CedictSearch extends ZhDictPluginBase {

	private static final String TAG = "f";

	/**
	 * Settings returned by getSettings. Ordering uses the table's priority column, the column list
	 * is _id and description, and joins are delegated to CedictDatabase.joinClause.
	 */
	private final DictSettings searchOptions = new DictSettings() {

		private final String[] columns = {
                "_id",
                "description"};

		@Override
		public boolean hasPriority() {
			return true;
		}

		@Override
		public boolean passThrough(boolean isDefaultOrNonRuntime) {
			return isDefaultOrNonRuntime;
		}

		@Override
		public String orderColumn(String table) {
			return table + ".priority";
		}

		@Override
		public String[] getColumns() {
			return columns;
		}

		@Override
		public String joinClause(String tblName, String aliasName,
				String filter, boolean isDefaultOrNonRuntime) {
			return database.joinClause(tblName, aliasName, filter,
					isDefaultOrNonRuntime);
		}

		// Reads the second supplied index as the description. A blank description yields null
		// rather than an empty meaning.
		@Override
		public Headword readMeaning(Cursor cursor, int... colIndices) {
			String desc = cursor.getString(colIndices[1]);
			if (TextHelper.isBlank(desc))
				return null;
            return new Headword(desc);
		}
	};

	private CedictDatabase database;
	public QueryRunner queries;
	/**
	 * Formats definition text for Headword against the plugin's word store.
	 */
	private final ReferenceFormatter highlighter;

	public CedictSearch(SqliteDatabase db, String hash,
                        CedictDatabase database, DictInfo wc) {
		super(db, hash, wc);
		this.database = database;
		this.queries = new QueryRunner();
		this.highlighter = new ReferenceFormatter(getWordStore());
	}

	/**
	 * Turns the current cursor row into a PlainResult, or returns null when _id is zero or
	 * negative. MIDDOT_JA separators are removed from key1 and key2. In key3, a MIDDOT together
	 * with any whitespace around it becomes a single space, so "la1 · ba1" becomes "la1 ba1".
	 */
	private PlainResult readEntry(Cursor cursor,
								  int idColIndex, int key1ColIndex, int key2ColIndex,
								  int key3ColIndex, int descColIndex) {
		long entryId = cursor.getLong(idColIndex);
		if (entryId <= 0l)
			return null;
		String key1 = cursor.getString(key1ColIndex);
		String key2 = cursor.getString(key2ColIndex);
		String key3 = cursor.getString(key3ColIndex);
		String description = cursor.getString(descColIndex);
		if (key1 != null && key1.indexOf(CedictDatabase.MIDDOT_JA) >= 0)
			key1 = key1.replaceAll(CedictDatabase.MIDDOT_JA, "");
        if (key2 != null && key2.indexOf(CedictDatabase.MIDDOT_JA) >= 0)
            key2 = key2.replaceAll(CedictDatabase.MIDDOT_JA, "");
		if (key3 != null) {
			if (key3.indexOf(CedictDatabase.MIDDOT) >= 0)
				key3 = key3.replaceAll("\\s*" + CedictDatabase.MIDDOT + "\\s*",
						" ").trim();
		}

		// this entry's traditional key is stored with full-width digits;
		// substitute the corrected keys
		if (CedictDatabase.MEI_GUO_51_TRAD.equals(key1)) {
			key1 = CedictDatabase.MEI_GUO_51_TRAD_KANJI;
			key2 = CedictDatabase.MEI_GUO_51_SIMP;
			key3 = CedictDatabase.MEI_GUO_51_PINYIN;
		}

		// createEntry builds the Word from the three cleaned keys. The description becomes a
		// Headword only when it is not blank; otherwise headword stays null.
		Word word = settings.createEntry(key1, key2, key3);
        Headword headword = null;
		if (!TextHelper.isBlank(description)) {
			headword = new Headword(description);
		}

		return new PlainResult(this, entryId, word, headword);
	}

	private Cursor queryByMode(DictQuery.SearchType mode, Word word) {
		String hanziTrad = word.getTraditional();
		String hanziSimp = word.getSimplified();
		String hanzi = settings.formatEntry(word);
		// Every mode other than the two inverse-prefix modes runs QueryRunner.queryStartingWith,
		// which builds its SQL with CedictDatabase.searchQuery.
		switch (mode) {
			case INVERSE_PREFIX:
			case INVERSE_PREFIX_DEEP:
				// entries that are prefixes of this word
				return queries.queryPrefixInverse(hanziTrad, hanziSimp, hanzi);
			default:
				return queries.queryStartingWith(hanziTrad, hanziSimp, hanzi);
		}
	}

	/**
	 * Resolves column positions by name so it can read both plain entry rows and vocabulary-joined
	 * rows. When key1, key2 or key3 is absent it falls back to vocab_trad, vocab_simp or
	 * vocab_phonetic respectively.
	 */
	@Override
	public PlainResult parseRow(Cursor cursor) {
		final String _ID = "_id";
		final String WORD_TRAD = "key1";
		final String WORD_SIMP = "key2";
		final String WORD_PHONETIC = "key3";
        int descColIdx = cursor.getColumnIndex("description");
        int idColIdx = cursor.getColumnIndex(_ID);
        int key1ColIdx = cursor.getColumnIndex(WORD_TRAD);
        if (key1ColIdx < 0) {
            key1ColIdx = cursor.getColumnIndex("vocab_trad");
        }
        int key2ColIdx = cursor.getColumnIndex(WORD_SIMP);
        if (key2ColIdx < 0) {
            key2ColIdx = cursor.getColumnIndex("vocab_simp");
        }
        int key3ColIdx = cursor.getColumnIndex(WORD_PHONETIC);
        if (key3ColIdx < 0) {
            key3ColIdx = cursor.getColumnIndex("vocab_phonetic");
        }

		return readEntry(cursor, idColIdx, key1ColIdx, key2ColIdx, key3ColIdx, descColIdx);
	}

	@Override
	public PlainResult getEntry(long id) {
		Cursor c = queries.queryById(id);
		if (c == null)
			return null;
		try {
			if (!c.moveToFirst())
				return null;
			return parseRow(c);
		} finally {
			c.close();
		}
	}
	
	@Override
	public PlainResult getEntryWithFlag(long id, boolean previous) {
		Cursor c;
		if (id < 0) {
			c = queries.queryFirst(!previous);
		} else {
			c = queries.queryNear(id, previous);
		}
		if (c == null)
			return null;
		try {
			if (!c.moveToFirst())
				return null;
			return parseRow(c);
		} finally {
			c.close();
		}
	}

	/**
	 * Collects every row of the mode's query into a list and closes the cursor even if parsing
	 * throws. Returns null only when no cursor was produced.
	 */
	public List<PlainResult> listByMode(DictQuery.SearchType mode, Word word) {
		Cursor cursor = queryByMode(mode, word);
		if (cursor == null)
			return null;
		List<PlainResult> matches = new ArrayList<>();
		try {
			while (cursor.moveToNext()) {
				PlainResult li = parseRow(cursor);
				matches.add(li);
			}
		} finally {
			cursor.close();
		}
		return matches;
	}

	@Override
	public List search(DictQuery.SearchType type, LookupItem item) {
		return listByMode(type, (Word) item);
	}

	@Override
	public boolean matchesSyllables(Word entryWord, boolean exhaustiveTriggered, EntryAppendable entryAppendable) {
		Cursor cursor = null;
		String hanzi = settings.formatEntry(entryWord);
		try {
			cursor = queries.queryPrefixInverse(entryWord.getTraditional(), entryWord.getSimplified(), hanzi);
			AtomicInteger minLength = new AtomicInteger(-1);
			while (cursor.moveToNext()) {
				ListItem listItem = parseRow(cursor);
				int remainderLen = WordOps.remainderLength(listItem.getWord(), entryWord);
				if (remainderLen <= 0)
					continue;
				if (minLength.get() < 0)
					minLength.set(remainderLen);
				else if (!exhaustiveTriggered && remainderLen < minLength.get()) {
					return true;
				}
				if (!entryAppendable.append(listItem))
					return false;
			}
		} finally {
			if(cursor != null) cursor.close();
		}
		return true;
	}

	@Override
	public boolean matchesPhrase(String searchText, boolean exhaustiveTriggered,
								 final EntryAppendable entryAppendable) {
		try {
			return database.keyQuery.scanKeyMatches(searchText,
					exhaustiveTriggered, pluginContext, entryAppendable);
		} catch (SQLiteException e) {
			if (info.getFile().exists()) {
				throw e;
			} else {
				AnalyticsFacade.errorBuilder("queryFailedBecauseDbFileNotExists", e)
                        .withStackTrace()
						.withLongParam("firstInstallTimeMillis",
                                AppUtils.getFirstInstallTime(getContext()))
						.withBoolParam("movedToSd",
                                AppUtils.isInstalledOnExternalStorage(getContext()))
						.log();
			}
		}
		return false;
	}

	@Override
	public boolean matchesWord(String word, boolean exhaustiveTriggered,
			final EntryAppendable entryAppendable) {
		CursorStreamLoader streamLoader = new CursorStreamLoader(entryAppendable) {
			@Override
			protected PlainResult createEntry(Cursor cursor) {
				return parseRow(cursor);
			}
		};
		QueryQueue queries = database.keyQuery.buildSelect(word, exhaustiveTriggered,
                CursorSource.Priority.PRIMARY);
		return streamLoader.loadQueries(queries);
	}

	@Override
	public DictSettings getSettings() {
		return searchOptions;
	}

	@Override
	public boolean matchesOther(SearchQuery searchQuery,
			WildcardMode wildcardMode, EntryAppendable entryAppendable) {
		// Only English searches are handled here. Any other language is logged as a warning, and
		// the method returns true without appending anything.
		if (EnglishLanguage.getInstance() != searchQuery.searchLang) {
			FileLog.warning(TAG, "Unexpectedly requested to append other " +
                    "matches of lang: " + searchQuery.searchLang);
			return true;
		}
		CursorStreamLoader streamLoader = new CursorStreamLoader(entryAppendable) {
			@Override
			protected PlainResult createEntry(Cursor cursor) {
				return parseRow(cursor);
			}
		};
		// Matching rows come from DescriptionQuery.buildFilter and are streamed through the same
		// parseRow conversion.
		QueryQueue queries = database.descriptionQuery.buildFilter(searchQuery, wildcardMode);
		return streamLoader.loadQueries(queries);
	}

	@Override
	protected boolean matchesSet(Set<String> keys, EntryAppendable app) {
		CursorStreamLoader streamLoader = new CursorStreamLoader(app) {
			@Override
			protected PlainResult createEntry(Cursor cursor) {
				return parseRow(cursor);
			}
		};
		QueryQueue queries = database.key3Query.buildSearch(keys);
		return streamLoader.loadQueries(queries);
	}

	/**
	 * Runs raw SQL on pluginContext for the single-row and inverse-prefix lookups. Every failure
	 * is reported to analytics and then rethrown, so callers still receive the exception.
	 */
	private class QueryRunner {

		private void logQueryError(String event, SQLiteException e, String word,
                                   String sql) {
			AnalyticsFacade.errorBuilder(event, e)
                    .withStackTrace()
                    .withStringParam("query", word)
                    .withStringParam("sql", sql).log();
		}

		public Cursor queryFirst(boolean earliest) {
			return rawQuery(database.latestEntryQuery(earliest));
		}

		public Cursor queryById(long id) {
			// The id is bound as a string to the single ? placeholder built by CedictDatabase.
			return rawQuery(database.entryByIdQuery(id),
					String.valueOf(id));
        }

		public Cursor queryNear(long id, boolean previous) {
			return rawQuery(database.adjacentEntryQuery(id, previous),
					String.valueOf(id));
		}

		Cursor queryStartingWith(String hanziTrad, String hanziSimp, String hanzi) {
			Pair<String, String[]> query = database.searchQuery(hanziTrad, hanziSimp, hanzi);
			return rawQuery(query.first, query.second);
		}

		Cursor queryPrefixInverse(String hanziTrad, String hanziSimp, String hanzi) {
			Pair<String, String[]> query = database.prefixQuery(hanziTrad, hanziSimp, hanzi);
			return rawQuery(query.first, query.second);
		}

		public Cursor rawQuery(String sql, String ... selectionArgs) {
			try {
				return pluginContext.rawQuery(sql, selectionArgs);
			} catch (SQLiteException e) {
				logQueryError("rawQueryError", e, null, sql);
				throw e;
			} catch (RuntimeException e) {
				AnalyticsFacade.logLegacyExceptionWithParams("sqlError", e, sql);
				throw e;
			}
		}
	}

	/**
	 * A Meaning tagged CC whose display text and bullet form come from running the raw definition
	 * through ReferenceFormatter against the looked-up key. That key must be a Word for both
	 * methods.
	 */
	private class Headword extends Meaning {
		public Headword(String text) {
			super(text, "CC");
		}

		@Override
		public CharSequence getDisplayText(LookupItem key,
										   boolean widgetMode) {
			return highlighter.format(text,
                    (Word) key, widgetMode);
		}

		@Override
		public Pair<CharSequence,Boolean> getTextPair(LookupItem key) {
            return highlighter.formatWithBullets(
                    text, (Word) key);
		}
	}

}

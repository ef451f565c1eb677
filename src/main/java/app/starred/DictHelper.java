package app.starred;

import app.lookup.WordUris;
import app.lookup.LookupItem;

import app.dict.words.Word;
import app.dict.words.WordOps;

import app.analytics.AnalyticsFacade;

import app.core.ChinesePrefs;
import app.core.Dictionary;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Pair;

import androidx.core.content.ContentResolverCompat;
import androidx.core.os.CancellationSignal;
import androidx.core.os.OperationCanceledException;

import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.UriBuilder;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.FileLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Access to the content providers of the dictionary app.
 */
public class DictHelper {

	private static final String TAG = "b";

	private final Context context;
	private final Dictionary language;
	private final Uri searchStartUri;
	private final Uri starredUri;
	private final Uri notesUri;
	private final Uri tagUserUri;
	private final Uri wordTagsUri;
	private final String dictPackage;
	private final ChinesePrefs dictStore;
	private final UriBuilder dictInfo;
	private final boolean legacyVersion;
	private final String authority;
	private final long dictVersionCode;

	private DictHelper(String dictPackage, long dictAppVersionCode,
	                   Context context) {
		// Negative codes are rejected here, because every version threshold below compares against
		// this value.
		if (dictAppVersionCode < 0)
			throw new IllegalArgumentException(
					"dictAppVersionCode less than 0");
		
		this.context = AppUtils.getApplicationContextSafe(context);
		this.dictPackage = dictPackage;
		this.dictVersionCode = dictAppVersionCode;
		this.legacyVersion = StarProvider.isLegacyVersion(dictAppVersionCode);
		language = Dictionary.fromPackage(dictPackage);
		// An unknown package fails construction, so every instance has a language.
		if (language == null) {
			throw new IllegalStateException(
					"Unable to get zh lang for: " + dictPackage);
		}

		dictStore = language.createLoader(this.context);
		final Language lang = language.getLanguage();

		authority = StarProvider.authorityFor(dictPackage);
		searchStartUri = StarProvider.buildUri(
				StarProvider.searchStartPath(lang, legacyVersion), authority);
		String wordTagsPath = StarProvider.wordPath(lang, legacyVersion);
		// This stays null for legacy versions, and isStarred and wordUriFor then return null.
		wordTagsUri = wordTagsPath == null ? null :
				StarProvider.buildUri(wordTagsPath, authority);
		starredUri = StarProvider.buildUri(
				StarProvider.starredPath(lang, legacyVersion), authority);

		// notes and user tags need a newer dict app version
		if (dictAppVersionCode < 906_03_00_00L) {
			notesUri = null;
			tagUserUri = null;
		} else {
			notesUri = StarProvider.buildUri(
					StarProvider.notesPath(lang), authority);
			tagUserUri = StarProvider.buildUri(
					StarProvider.tagUserPath(lang), authority);
		}

		dictInfo = lang.getStore();
	}

	/**
	 * Queries the ContentProvider for the dictionaries of the app.
	 *
	 * @return the dictionary count, -1 if the query gave no cursor, or -2 if
	 * the dict app version is too old
	 */
	private int queryDictCount(boolean waitForDictMgr) {
		// Below this version code the dicts path is not queried. Callers tell -2 (too old) apart
		// from -1 (no cursor).
		if (dictVersionCode < 906_04_04_19L) {
			return -2;
		}
		final String path = "hanping/" + language.getLanguage() + "/dicts";
		final Uri contentUri = new Uri.Builder()
				.scheme("content")
				.authority(authority)
				.appendEncodedPath(path)
				.build();
		final Cursor cursor;
		// Only a waiting caller goes through queryWithRetry. The workaround itself passes false,
		// so it never re-enters itself.
		if (waitForDictMgr) {
			cursor = queryWithRetry(contentUri, null, null);
		} else {
			cursor = context.getContentResolver().query(contentUri,
					null, null, null, null);
		}
		if (cursor == null) {
			return -1;
		}
		// Only the row count is needed, so the cursor is closed immediately.
		final int dictCount = cursor.getCount();
		cursor.close();
		return dictCount;
	}

	public static DictHelper create(Context context) {
		return new DictHelper(context.getPackageName(),
				AppUtils.getVersionCode(context), context);
	}

	public static Uri buildStarUri(LookupItem item, Context context) {
		String wordPath = StarProvider.wordPath(item.getLanguage(), false);
		if (wordPath == null)
			return null;
		Uri starUri = StarProvider.buildUri(wordPath,
				StarProvider.authorityFor(context.getPackageName()));
		// The item's key parts are joined and appended as one path segment.
		String itemKey = TextHelper.joinKeys(WordUris.toKeyParts(item));
		return starUri.buildUpon().appendPath(itemKey).build();
	}

	/**
	 * This returns false without touching the set when the column is missing or splitAndClean
	 * gives null. Blank parts are skipped, and a Set drops duplicates.
	 */
	private static boolean readTagCsv(String columnName, Cursor cursor,
	                                  Collection taggingSet) {
		final int index = cursor.getColumnIndex(columnName);
		if (index < 0) {
			FileLog.info(TAG, "column does not exist: " + columnName);
			return false;
		}
		String string = cursor.getString(index);
		String[] parts = TextHelper.splitAndClean(string, ",");
		if (parts == null) {
			FileLog.info(TAG, "tag csv null");
			return false;
		}
		for (String part : parts) {
			if (!TextHelper.isBlank(part)) {
				taggingSet.add(part);
			}
		}
		return true;
	}

	private Cursor queryWithRetry(Uri contentUri, String[] projection,
	                              CancellationSignal cancellationSignal) {
		try {
			return queryWithWorkaround(contentUri, projection,
					cancellationSignal);
		} catch (IllegalStateException e) {
			String err = e.getMessage();
			// Only this exact message becomes a cancellation. Any other IllegalStateException
			// propagates unchanged.
			if (err != null && err.equals("BlockingCoroutine was cancelled")) {
				throw new OperationCanceledException(err);
			}
			throw e;
		}
	}

	private Cursor queryWithWorkaround(Uri contentUri, String[] projection,
	                                   CancellationSignal cancellationSignal) {
		final Cursor cursor = ContentResolverCompat.query(
				context.getContentResolver(), contentUri,
				projection, null, null, null, cancellationSignal);
		if (cursor != null) {
			return cursor;
		}

		// A null cursor may mean the provider is not ready. -2 means too old, and 0 or more means
		// the provider answered. Only -1 goes on to start the dict app and poll.
		int dictCount = queryDictCount(false);
		if (dictCount < -1) {
			// the dict app version is too old for the workaround
			FileLog.debug(TAG, "please update dict version: " + dictVersionCode);
			return null;
		} else if (dictCount >= 0) {
			// the provider answers, so waiting for it isn't needed
			return null;
		}

		// start a dummy activity of the dict app, then poll the provider
		final Intent dummyIntent = new Intent();
		if (dictVersionCode < 1007_00_00_00L) {
			dummyIntent.setAction("com.brisavik.action.NONE");
		} else {
			dummyIntent.setAction("com.brisavik.intent.action.NONE");
		}
		dummyIntent.setPackage(dictPackage);
		if (!AppUtils.startActivitySafely(dummyIntent, context)) {
			FileLog.debug(TAG, "Unable to start dummy activity: " +
					dummyIntent);
			return null;
		}

		long start = SystemClock.uptimeMillis();
		try {
			// This polls every 50 ms for about one second of uptime, which is roughly 20 queries.
			// It blocks the calling thread for that long.
			while ((SystemClock.uptimeMillis() - start) < 1_000) {
				Thread.sleep(50);
				long deltaMs = SystemClock.uptimeMillis() - start;
				Cursor cursor2 = ContentResolverCompat.query(
						context.getContentResolver(), contentUri,
						projection, null, null, null, cancellationSignal);
				if (cursor2 != null) {
					AnalyticsFacade.eventBuilder("generic")
							.setAction("contentProviderWorkaroundSuccess")
							.setValue(deltaMs)
							.send();
					return cursor2;
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		AnalyticsFacade.eventBuilder("generic")
				.setAction("contentProviderWorkaroundFailure")
				.send();
		return null;
	}

	/**
	 * Takes current row of cursor and reads zh entry and definition.
	 *
	 * @return the entry and its value, or null if the entry can't be read
	 */
	private static Pair readPair(Cursor c, Dictionary dict) {
		// Missing columns give null keys or a null value. A buildEntry failure gives a null pair
		// instead of throwing.
		int c1Column = c.getColumnIndex("key1");
		int c2Column = c.getColumnIndex("key2");
		int c3Column = c.getColumnIndex("key3");
		int vColumn = c.getColumnIndex("value");
		String key1 = c1Column < 0 ? null : c.getString(c1Column);
		String key2 = c2Column < 0 ? null : c.getString(c2Column);
		String key3 = c3Column < 0 ? null : c.getString(c3Column);
		String value = vColumn < 0 ? null : c.getString(vColumn);
		Word entry;
		try {
			entry = dict.buildEntry(key1, key2, key3);
		} catch (Exception e) {
			FileLog.errorWithException(TAG, "Could not read zh entry from cursor", e);
			return null;
		}
		return Pair.create(entry, value);
	}

	/**
	 * @param cursor rows with key1, key2, key3 and value columns
	 * @return null if the cursor is null, has no rows or its first row can't
	 * be read, else a List of
	 * Pairs of entry and value
	 */
	private static List readEntries(Cursor cursor, Dictionary dict) {
		// The first moveToNext from the start position lands on row 0, so false means the cursor
		// is empty.
		if (cursor == null || !cursor.moveToNext()) {
			return null;
		}
		final List entries = new ArrayList();
		Pair firstEntry = readPair(cursor, dict);
		if (firstEntry == null) {
			return null;
		}
		entries.add(firstEntry);
		// A single row is returned as read, without stripping.
		if (cursor.isLast()) {
			return entries;
		}

		// strip skippable leading characters (those without a reading) from the first entry
		Word word = (Word) firstEntry.first;
        // Leading skippable characters are stripped, but at least one character is always kept.
        // For example, a 3-character word whose first two are skippable becomes its last
        // character.
        while (word.length() > 1 &&
                !WordOps.firstAnnotated(word).hasPhonetic()) {
			word = WordOps.substringFrom(word, 1);
		}

		// This is an identity comparison, so the pair is only replaced when stripping produced a
		// new word.
		if (firstEntry.first != word) {
			entries.set(0, Pair.create(word, (String) firstEntry.second));
		}
		while (cursor.moveToNext()) {
			Pair entry = readPair(cursor, dict);
			// Rows after the first are dropped when their value is blank. The first row is kept
			// regardless.
			if (entry == null || TextHelper.isBlank((CharSequence) entry.second)) {
				continue;
			}
			entries.add(entry);
		}
		// with exactly one further entry, return only that one
		if (entries.size() == 2)
			return Collections.singletonList(entries.get(1));

		// Otherwise the stripped first entry stays at index 0, followed by every non-blank row.
		return entries;
	}

	/**
	 * @return a new query builder
	 */
	public WordStateQuery newQueryBuilder() {
		return new WordStateQuery();
	}

	/**
	 * @return an {@link Uri} for the result of a word tags query for the word,
	 * or null if the dictionary does not support word-tags queries
	 */
	public Uri wordUriFor(LookupItem word) {
		if (wordTagsUri == null || word == null)
			return null;
		final String keyStringFromItem =
				TextHelper.joinKeys(WordUris.toKeyParts(word));
		return wordTagsUri.buildUpon()
				.appendPath(keyStringFromItem)
				.build();
	}

	/**
	 * @return whether the word is starred, or null if unknown
	 */
	public Boolean isStarred(Word word) {
		if (word == null)
			return null;
		if (wordTagsUri == null) {
			FileLog.info(TAG, "wordTags uri not supported by dict app");
			return null;
		}
		// Any provider exception is reported and turned into null (unknown).
		try {
			return StarProvider.queryIsStarred(word, wordTagsUri, context);
		} catch (Exception e) {
			AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.USER,
					"dictHelperIsStarred", e);
			return null;
		}
	}

	/**
	 * Queries the provider of this package with the given uri. The scheme
	 * and authority are replaced, and the uri's path is placed under the
	 * "hanping" path.
	 *
	 * @return the cursor, or null if the uri is null or the query failed
	 */
	public Cursor queryByUri(Uri uri) {
		if (uri == null)
			return null;
		final String dictAuthority = context.getPackageName() + ".provider";
		// the original path segments become subpaths of the "hanping" path
		final String dictPath = "hanping";
		String encodedPath = uri.getEncodedPath();
		// The leading slash is dropped so the whole path is appended below "hanping".
		if (encodedPath.startsWith("/")) {
			encodedPath = encodedPath.substring(1);
		}
		Uri dictScopedUri = uri.buildUpon()
				.scheme("content")
				.authority(dictAuthority)
				.encodedPath(dictPath)
				.appendEncodedPath(encodedPath)
				.build();
		return queryWithRetry(dictScopedUri, null, null);
	}

	/**
	 * Runs a dictionary search for the query through the dict app's provider.
	 *
	 * @return the entries read, or null if there is no result
	 */
	public List lookup(String query) {
		Uri encoded = dictInfo.buildDictSearchUri(query, true,
				language.getConfig());
		Uri uri = UriBuilder.toContentUri(encoded, context);
		final Cursor cursor = queryWithRetry(uri, null, null);
		if (cursor == null) {
			if (cursor != null) cursor.close();
			return null;
		}
		try {
			return readEntries(cursor, language);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Looks up the text of the clipboard, as {@link #lookup(String)}.
	 */
	public List<Pair<Word, String>> lookupClipText(String text) {
		return lookup(text);
	}

	public long starWord(Word word) {
		return starWordWithValue(word, null);
	}
	/**
	 * A null value stars the word with no comment.
	 */
	public long starWordWithValue(Word word, String value) {
		return StarProvider.insertStar(starredUri, word, value, context);
	}

	/**
	 * Calls the {@link StarProvider} for the current dictionary
	 * to remove the star from the specified word.
	 *
	 * @return true if the word is no longer starred
	 */
	public boolean unstarWord(Word word) {
		// A failed delete is not final. The word still counts as unstarred if a follow-up query
		// says it is not starred, and an unknown state counts as failure.
		if (StarProvider.deleteStar(starredUri, word, context)) {
			FileLog.debug(TAG, "unstarred: " + word);
			return true;
		}
		Boolean isStarred = isStarred(word);
		if (isStarred == null) {
			FileLog.warning(TAG, "unable to unstar and unable to determine if starred");
			return false;
		}
		if (isStarred) {
			FileLog.warning(TAG, "tried to unstar, but is still starred: " + word);
			return false;
		} else {
			FileLog.info(TAG, "tried to unstar but already unstarred " + word);
			return true;
		}
	}

	/**
	 * A utility class for querying attributes of dictionary words.
	 */
	public class WordStateQuery {

		/**
		 * Each enabled built-in field maps its key, which is also the projected column name, to a
		 * reference that every fetch refills.
		 */
		private final ContentResolver resolver;
		private Map values;
		private Collection customTaggings;
		private Collection coreTaggings;

		/**
		 * Enables starred state and puts the reference into the underlying map.
		 *
		 * @return the instance
		 */
		private WordStateQuery putStarred(AtomicReference starredRef) {
			values.put("starred", starredRef);
			return this;
		}

		/**
		 * Enables notes text and puts the reference into the underlying map.
		 *
		 * @return the instance
		 */
		private WordStateQuery putNotes(AtomicReference notesRef) {
			values.put("notes", notesRef);
			return this;
		}

		/**
		 * Gets the value for the specified key in the value map.
		 *
		 * @throws IllegalArgumentException if the supplied key is not mapped to an enabled field
		 */
		private Object readValue(String key) {
			AtomicReference ref = (AtomicReference) values.get(key);
			if (ref == null) {
				throw new IllegalArgumentException(
						"tried to read built-in value that was not enabled: " +
								key);
			}
			return ref.get();
		}

		/**
		 * Only newQueryBuilder creates this, and the query uses the outer helper's context and uris.
		 */
		private WordStateQuery() {
			resolver = context.getContentResolver();
			values = new LinkedHashMap();
		}

		/**
		 * Enables reading of core (built-in) taggings into a new
		 * LinkedHashSet.
		 *
		 * @return the builder instance
		 */
		public WordStateQuery includeCoreTaggings() {
			return setCoreTaggings(new LinkedHashSet());
		}

		/**
		 * Enables reading of core (built-in) taggings.
		 *
		 * @param taggings should be a {@link Collection} object, or null to
		 * disable reading core taggings
		 * @return the builder instance
		 */
		public WordStateQuery setCoreTaggings(Collection taggings) {
			coreTaggings = taggings;
			return this;
		}

		/**
		 * Enables reading of custom (user) taggings into a new
		 * LinkedHashSet.
		 *
		 * @return the builder instance
		 */
		public WordStateQuery includeCustomTaggings() {
			return setCustomTaggings(new LinkedHashSet());
		}

		/**
		 * Enables reading of custom (user) taggings.
		 *
		 * @param taggings should be a {@link Collection} object, or null to
		 * disable reading custom taggings
		 * @return the builder instance
		 */
		public WordStateQuery setCustomTaggings(Collection taggings) {
			customTaggings = taggings;
			return this;
		}

		/**
		 * Enables starred state field reading with a new AtomicReference.
		 *
		 * @return the builder instance
		 */
		public WordStateQuery withStarred() {
			return putStarred(new AtomicReference());
		}

		/**
		 * Enables notes text field reading with a new AtomicReference.
		 *
		 * @return the builder instance
		 */
		public WordStateQuery includeNotes() {
			return putNotes(new AtomicReference());
		}

		/** Ends the setup; the query is then fetched with fetchForWord or fetchFromUri. */
		public WordStateQuery build() {
			return this;
		}

		public Collection getCoreTaggings() {
			return coreTaggings;
		}

		public Collection getCustomTaggings() {
			return customTaggings;
		}

		public String getNotes() {
			return (String) readValue("notes");
		}

		public Boolean getStarred() {
			return (Boolean) readValue("starred");
		}

		public boolean fetchForWord(Word word) {
			if (wordTagsUri == null)
				return false;
			Uri.Builder builder = wordTagsUri.buildUpon();
			String keyString = WordOps.toKeyString(word);
			builder.appendPath(keyString);
			return fetchFromUri(builder.build());
		}

		public boolean fetchFromUri(Uri uri) {
			// clear fields
			for (AtomicReference ref : (Collection<AtomicReference>) values.values()) {
				ref.set(null);
			}
			if (customTaggings != null)
				customTaggings.clear();
			if (coreTaggings != null)
				coreTaggings.clear();

			// The projection is the enabled keys in insertion order plus the tagging columns. For
			// example, withStarred and includeCustomTaggings ask for "starred" and "custom_taggings".
			List<String> enabled = new ArrayList(values.keySet());
			if (customTaggings != null)
				enabled.add("custom_taggings");
			if (coreTaggings != null)
				enabled.add("core_taggings");
			// At least one field must be enabled, or this throws before any query.
			if (enabled.isEmpty())
				throw new IllegalStateException("nothing enabled!");

			final Cursor cursor = queryWithRetry(uri,
					enabled.toArray(TextHelper.emptyArray), null);

			if (cursor == null) {
				if (cursor != null) {
					cursor.close();
				}
				return false;
			}

			try {
				if (!cursor.moveToFirst()) {
					FileLog.debug(TAG, "empty cursor");
					return false;
				}

				// Read starred state: positive is true, 0 is false, anything
				// else leaves it null
				AtomicReference<Boolean> starredRef =
						(AtomicReference<Boolean>) values.get("starred");
				if (starredRef != null) {
					final int starredColumn = cursor.getColumnIndex("starred");
					if (starredColumn >= 0) {
						int starred = cursor.getInt(starredColumn);
						if (starred == 0) {
							starredRef.set(false);
						} else if (starred > 0) {
							starredRef.set(true);
						}
					}
				}

				// Read notes text
				AtomicReference<String> notesRef =
						(AtomicReference<String>) values.get("notes");
				if (notesRef != null) {
					final int notesColumn = cursor.getColumnIndex("notes");
					if (notesColumn >= 0) {
						notesRef.set(cursor.getString(notesColumn));
					}
				}

				// Read custom taggings from CSV column
				if (customTaggings != null) {
					// A missing column or null CSV leaves the set empty, and the fetch still
					// returns true.
					readTagCsv("custom_taggings", cursor, customTaggings);
				}

				// Read core taggings from CSV column
				if (coreTaggings != null) {
					readTagCsv("core_taggings", cursor, coreTaggings);
				}
			} finally {
				cursor.close();
			}

			// True means a row was read, even if some requested columns were absent.
			return true;
		}
	}
}

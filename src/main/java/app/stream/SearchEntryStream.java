/*
 * Runs a text search over dictionary collections by trying match strategies in order: the full
 * list for ordinary queries, or only the first one for prefix-only queries. It stops early when
 * the query-match strategy yields results or loading is stopped. Each strategy passes from
 * scanStrategy, over the query state's languages, to scanQuery, over its collections, and then to
 * scanTarget, which asks a collection to match and append into that collection's EntryCollector.
 * The collector filters each entry and calls checkCanProceed, which posts change notifications and
 * lets the listener stop the load. Size and entries come from the subject collection's collector,
 * so in all-languages mode there is no subject and size is zero.
 */
package app.stream;

import android.net.Uri;
import android.os.CancellationSignal;

import app.analytics.AnalyticsFacade;
import app.dict.DictSession;
import app.dict.entry.Countable;
import app.dict.entry.DictionaryEntry;
import app.dict.entry.Entry;
import app.mandarin.PinyinLanguage;
import app.search.AnkiCollection;
import app.search.SearchLang;
import app.search.SearchQuery;
import app.search.WildcardMode;

import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.UserPreferences;


import app.lookup.WordType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public class SearchEntryStream extends AbstractEntryStream {

	@SuppressWarnings("unused")
	private static final String TAG = "m";

	/**
	 * Runs the collection's own query match, but only while there are no results yet. It counts as
	 * satisfied once the stream has entries, and in scanTarget its first results set limitReached,
	 * which ends the whole search.
	 */
	private static final MatchStrategy ALL_MATCHERS_EMPTY = new MatchStrategy() {

		@Override
		public boolean isSatisfied(SearchEntryStream stream) {
			return stream.size() != 0;
		}

		@Override
		public boolean matchesQuery(SearchEntryStream stream, SearchQuery searchQuery) {
			return false;
		}

		@Override
		public boolean matchesEntry(SearchEntryStream stream, SearchQuery query,
				AnkiCollection anki) {
			//skips collections whose language is not the one the query is in
			return anki.getLanguage() != query.searchLang.getDictionary();
		}

		@Override
		public boolean isRequired() {
			return true;
		}
	};

	/**
	 * Prefix-only queries use just the first strategy of the full list.
	 */
	private static final MatchStrategy[] PREFIX_ONLY_MATCHERS = new MatchStrategy[] {
			new TypedMatchStrategy(WildcardMode.NONE, true) };

	/**
	 * Tried in this order:
	 * <ol>
	 * <li>Exact match
	 * <li>Prefix
	 * <li>Query match, if there are no results yet
	 * <li>Suffix
	 * <li>Infix
	 * <li>Spread
	 * </ol>
	 */
	private static final MatchStrategy[] FULL_MATCHERS = new MatchStrategy[] {
			new TypedMatchStrategy(WildcardMode.NONE, true),
			new TypedMatchStrategy(WildcardMode.PREFIX, true),
			ALL_MATCHERS_EMPTY,
			new TypedMatchStrategy(WildcardMode.SUFFIX, false),
			new TypedMatchStrategy(WildcardMode.INFIX, false),
			new TypedMatchStrategy(WildcardMode.SPREAD, false) };

	/**
	 * Holds one collector per collection, created on first use; size and getEntry read only the
	 * subject collection's collector.
	 */
	private final Map cache = new HashMap();

	private final QueryState queryState;

	private final CancellationSignal cancellationSignal;

	private DictSession primaryType;

	/**
	 * Set when a strategy that is not required starts with no results; hasFoundNoMatch reports it.
	 */
	private boolean foundNoMatch = false;

	/**
	 * Set by the query-match strategy when it produces results; it ends every scan loop, so no
	 * later strategy runs.
	 */
	private boolean limitReached = false;

	private final Set seenWords = Collections.synchronizedSet(new HashSet());

	public SearchEntryStream(QueryState queryState, AppContext appContext) {
		super(appContext);
		this.queryState = queryState;
		this.cancellationSignal = new CancellationSignal();
	}

	/**
	 * Returns the {@link SearchEntryStream} inside any wrappers, or null if there is none.
	 */
	public static SearchEntryStream unwrap(EntryStream stream) {
		while (stream instanceof EntryStreamWrapper) {
			stream = ((EntryStreamWrapper) stream).getWrapped();
		}
		if (stream instanceof SearchEntryStream) {
			return (SearchEntryStream) stream;
		}
		return null;
	}

	/**
	 * Runs while the subject list is empty: it resets the query state and takes as primary type
	 * the first dictionary in the entry's collection's sorted set, or null when that set is empty.
	 */
	private void updatePrimaryType(Entry entry) {
		queryState.reset();
		SortedSet<DictSession> dicts = entry.getSource().getDicts();
		this.primaryType = dicts.isEmpty() ? null : dicts.first();
	}

	/**
	 * Returns false only when loading must stop. True means move on, which includes a query
	 * skipped at query level by matchesQuery.
	 */
	private boolean scanQuery(SearchQuery query, MatchStrategy matchStrategy) {
		if (query == null) return true;

		//first, match just on the query level
		if (matchStrategy.matchesQuery(this, query)) return true;

		//check to make sure we can proceed
		if (!checkCanProceed(false)) return false;

		//go down to the target level (collection for example).
		if (this.queryState.isAllLanguages() && this.queryState.hasMultipleCollections()) {
			//get the current language (this will update to the next when switching)
			Language currentLanguage = this.queryState.getCurrentCollection().getLanguage();
			// Moves through collections with getNextCollection until the next one's language is
			// the starting language again, or ends earlier when the limit is reached or
			// all-languages mode is off.
			do {
				if (!scanTarget(this.queryState.getCurrentCollection(), query, matchStrategy)) {
					return false;
				}
				if (this.limitReached) return true;
				if (!this.queryState.isAllLanguages()) return true;
			} while (this.queryState.getNextCollection().getLanguage() != currentLanguage);

		} else {
			if (!scanTarget(this.queryState.getCurrentCollection(), query, matchStrategy)) {
				return false;
			}
		}

		return true;
	}

	private boolean scanTarget(AnkiCollection currentTarget, SearchQuery query,
			MatchStrategy matchStrategy) {
		if (query == null) return true;
		//first, match just on the collection level
		if (matchStrategy.matchesEntry(this, query, currentTarget)) return true;

		//check to make sure we can proceed
		if (!checkCanProceed(false)) return false;

		//if this is the ALL_MATCHERS matchstrategy, AND there are no results yet, 
		// then continue on to other targets.
		if (matchStrategy == ALL_MATCHERS_EMPTY) {
			if (size() != 0) { //results at the current level
				return true;
			}
			//if there are no results at the current level, then run the query.
			if (!matchWithCache(query, currentTarget)) return false;
			if (size() != 0) { //now we have something to show
				// loadEntries breaks out right after this strategy once this flag is set.
				limitReached = true;
				return true;
			}
		} else {
			// Every strategy other than ALL_MATCHERS_EMPTY in the shown arrays is a
			// TypedMatchStrategy, so this cast holds.
			TypedMatchStrategy typedMatchStrategy = (TypedMatchStrategy) matchStrategy;
			if (!matchSpelling(query, typedMatchStrategy.matchType,
					typedMatchStrategy.required, currentTarget)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Runs the strategy on the current language, or on every language when all
	 * languages are searched.
	 */
	private boolean scanStrategy(MatchStrategy matchStrategy) {
		// Only ALL_MATCHERS_EMPTY can be satisfied in advance, and only when the stream already
		// has entries.
		if (matchStrategy.isSatisfied(this)) return true;

		// Example: if suffix matching, which is not required, starts with size 0, the exact,
		// prefix and query-match strategies found nothing, so foundNoMatch is set.
		if (size() == 0 && !matchStrategy.isRequired()) {
			this.foundNoMatch = true;
		}

		if (this.queryState.isAllLanguages() && this.queryState.hasMultipleLanguages()) {
			//get the current language (this will update to the next when switching)
			SearchLang currentLanguage = this.queryState.getCurrentLanguage();
			// This is the same wrap-around loop as in scanQuery, run over languages; a null
			// language query ends the strategy with success.
			do {
				SearchQuery query = this.queryState.getLangQuery();
				if (query == null) return true;
				if (!scanQuery(query, matchStrategy)) return false;
				if (this.limitReached) return true;
				if (!this.queryState.isAllLanguages()) return true;
			} while (this.queryState.getNextLanguage() != currentLanguage);

		} else {
			SearchQuery query = this.queryState.getLangQuery();
			if (query == null) return true;
			if (!scanQuery(query, matchStrategy)) return false;
		}

		return true;
	}

	/**
	 * Query and spelling matches on one collection share a collector, so dictionary ids seen by
	 * earlier strategies are known to later ones.
	 */
	private boolean matchWithCache(SearchQuery query, AnkiCollection anki) {
		EntryCollector cache = getCache(anki);
		return anki.matchQuery(query, cache);
	}

	public boolean matchSpelling(SearchQuery searchQuery, WildcardMode matchType,
			boolean primaryCode, AnkiCollection anki) {
		EntryCollector cache = getCache(anki);
		return anki.matchSpelling(searchQuery, matchType, primaryCode, cache);
	}

	private EntryCollector createCache() {
		// The block-offensive preference is read when each collector is created, so a change only
		// affects collectors made after it.
		boolean blockOffensiveEntries =
				UserPreferences.getInstance(this.appContext.context)
						.isBlockOffensiveWordsEnabled();
		return new EntryCollector(blockOffensiveEntries);
	}

	/**
	 * Returns null in all-languages mode; otherwise only the subject collection's entries are
	 * listed, not those gathered from other collections.
	 */
	private List getEntries() {
		AnkiCollection subject = getSubject();
		if (subject == null) return null;
		return getCache(subject).entries;
	}

	private EntryCollector getCache(AnkiCollection anki) {
		EntryCollector rval = (EntryCollector) this.cache.get(anki);
		if (rval == null) {
			rval = createCache();
			this.cache.put(anki, rval);
		}
		return rval;

	}

	public String getQueryText() {
		return this.queryState.getOriginalQuery().getText();
	}

	public SearchLang getQuery() {
		if (this.queryState.isAllLanguages()) return null;
		return this.queryState.getCurrentLanguage();
	}

	@Override
	public void close() {
		super.close();
		// Cancels the signal that the collectors hand to query code, so queries that are still
		// running can be stopped.
		this.cancellationSignal.cancel();
	}

	@Override
	protected boolean loadEntries() {
		MatchStrategy[] matchers;
		if (this.queryState.getOriginalQuery().isPrefixOnly()) {
			matchers = PREFIX_ONLY_MATCHERS;
		} else {
			matchers = FULL_MATCHERS;
		}
		// A false return means the load was stopped or a match failed.
		for (MatchStrategy matcher : matchers) {
			if (!scanStrategy(matcher)) return false;
			if (this.limitReached) break;
		}
		return true;
	}

	@Override
	public AnkiCollection getSubject() {
		if (this.queryState.isAllLanguages()) return null;
		return this.queryState.getCurrentCollection();
	}

	@Override
	public Uri getUri() {
		return this.queryState.getUri(this.appContext.context);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Entry getEntry(int position) {
		List entries = getEntries();
		if (entries == null) return null;
		// An out-of-range position is logged and yields null instead of throwing.
		if (position >= entries.size()) {
			AnalyticsFacade.logExceptionWithDetails("indexOutOfBounds", null, String.valueOf(this));
			return null;
		}
		return (Entry) entries.get(position);
	}

	@Override
	public boolean isRandomAccess() {
		return false;
	}

	@Override
	public WordType getLookupResult() {
		// Returns null in all-languages mode or for blank query text; otherwise the subject
		// collection looks up the word type.
		AnkiCollection subject = getSubject();
		if (subject == null) return null;
		String originalText = this.queryState.getSearchQuery().getText();
		if (TextHelper.isBlank(originalText)) return null;
		return subject.lookupWordType(originalText);
	}

	@Override
	public int size() {
		List entries = getEntries();
		if (entries == null) return 0;
		return entries.size();
	}

	@Override
	public String toString() {
		return "tqeStream: " + this.queryState.getOriginalQuery();
	}

	public boolean hasFoundNoMatch() {
		return this.foundNoMatch;
	}

	/**
	 * Gathers one collection's entries during matching. addEntry reports whether an entry was
	 * kept, and append and appendAll pass that on to checkCanProceed as the notify flag.
	 */
	private class EntryCollector implements EntryAppendable {

		private final boolean blockOffensiveEntries;

		/**
		 * Set when the stream's first entry is Countable; from then on every entry passes the
		 * duplicate-id and primary-type checks.
		 */
		private boolean typeMatched = false;

		private final Set seenSet = Collections.synchronizedSet(new HashSet());

		private final List entries = Collections.synchronizedList(new ArrayList());

		private boolean addEntry(Entry entry) {
			if (SearchEntryStream.this.size() == 0) {
				if (entry instanceof Countable) {
					this.typeMatched = true;
				}
				SearchEntryStream.this.updatePrimaryType(entry);
			}

			if (this.blockOffensiveEntries && entry.isStarred()) {
				FileLog.debug(TAG, "Blocked offensive word: " + entry.getWordKey());
				return false;
			}

			if (entry instanceof DictionaryEntry) {
				DictionaryEntry dict = (DictionaryEntry) entry;
				// A duplicate dictionary id is dropped unless typeMatched is set, and the id is
				// recorded either way.
				boolean added = this.seenSet.add(dict.getId());
				if (!this.typeMatched && !added) return false;
			}

			WordType lookupResult = SearchEntryStream.this.getLookupResult();
			boolean wordsMatch = lookupResult != null
					&& lookupResult.isWordMatch(entry.getWord(), seenWords);
			// Example: with primary type D, a DictionaryEntry from D is kept, while one from
			// another dictionary is kept only when typeMatched is set or the lookup result matches
			// its word; && binds tighter than ||.
			if (entry instanceof DictionaryEntry
					&& SearchEntryStream.this.primaryType == ((DictionaryEntry) entry)
							.getDictionary() || this.typeMatched || wordsMatch) {
				this.entries.add(entry);
			} else {
				return false;
			}
			return true;
		}

		/** 
		 * If "blockOffensiveEntries" is true, then this doesn't add any
		 * offensive entries.
		 */
		private EntryCollector(boolean blockOffensiveEntries) {
			this.blockOffensiveEntries = blockOffensiveEntries;
		}

		@Override
		public CancellationSignal getCancellationSignal() {
			return SearchEntryStream.this.cancellationSignal;
		}

		@Override
		public boolean appendAll(Collection entries) {
			if (entries == null) throw new NullPointerException("entries null");
			// An empty batch adds nothing but still checks for cancellation, without posting a
			// notification.
			if (entries.isEmpty()) return SearchEntryStream.this.checkCanProceed(false);
			boolean added = false;
			for (Object object : entries) {
				// Using |= lets every entry be offered, and a single kept entry is enough to post
				// a change notification.
				added |= addEntry((Entry) object);
			}
			if (!SearchEntryStream.this.checkCanProceed(added)) return false;
			return true;
		}

		@Override
		public boolean append(Entry newEntry) {
			// The check comes first, so appending null is a pure cancellation poll, as
			// CursorEntryReader and CursorStreamLoader use it.
			if (!SearchEntryStream.this.checkCanProceed(false)) return false;
			if (newEntry == null) return true;
			boolean added = addEntry(newEntry);
			if (!SearchEntryStream.this.checkCanProceed(added)) return false;
			return true;
		}
	}

	/**
	 * isSatisfied skips a whole strategy, matchesQuery skips one language query and matchesEntry
	 * skips one collection; isRequired decides whether foundNoMatch may be set.
	 */
	private interface MatchStrategy {

		boolean isSatisfied(SearchEntryStream stream);

		boolean matchesQuery(SearchEntryStream searchEntryStream, SearchQuery query);

		boolean matchesEntry(SearchEntryStream searchEntryStream, SearchQuery query,
				AnkiCollection anki);

		boolean isRequired();
	}

	private static class TypedMatchStrategy implements MatchStrategy {

		private final WildcardMode matchType;

		private final boolean required;

		public TypedMatchStrategy(WildcardMode matchType, boolean required) {
			this.matchType = matchType;
			this.required = required;
		}

		@Override
		public boolean isSatisfied(SearchEntryStream stream) {
			return false;
		}

		@Override
		public boolean matchesQuery(SearchEntryStream searchEntryStream, SearchQuery query) {
			// Spread matching is skipped for queries in the Pinyin search language.
			return this.matchType == WildcardMode.SPREAD
					&& PinyinLanguage.getInstance().equals(query.searchLang);
		}

		@Override
		public boolean matchesEntry(SearchEntryStream searchEntryStream, SearchQuery query,
				AnkiCollection anki) {
			return false;
		}

		@Override
		public boolean isRequired() {
			return this.required;
		}
	}
}

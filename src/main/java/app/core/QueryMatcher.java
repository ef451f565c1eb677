/*
 * Dictionary session base that routes each search query by its type. A PlainQuery is matched
 * through one or two word lookups, a FilteredQuery through one or two term-set lookups, and any
 * other query through matchesOther. Subclasses supply the database work in the abstract match
 * methods and turn cursor rows into entries with parseRow, which create forwards to for
 * cursor-based factories.
 */
package app.core;

import app.dict.AbstractDictSession;
import app.dict.CursorEntryFactory;
import app.dict.DictInfo;
import app.dict.entry.DictionaryEntry;
import app.dict.words.Word;
import app.search.FilteredQuery;
import app.search.PlainQuery;
import app.search.SearchQuery;
import app.search.WildcardMode;
import app.stream.EntryAppendable;

import android.database.Cursor;

import com.lannora.dictroid.util.SqliteDatabase;
import com.lannora.dictroid.util.TextHelper;

import java.util.Set;

public abstract class QueryMatcher extends AbstractDictSession
		implements CursorEntryFactory {

	protected final Dictionary dictionary;

	protected QueryMatcher(SqliteDatabase db, String name, DictInfo info,
			Dictionary dictionary) {
		super(db, name, info);
		this.dictionary = dictionary;
	}

	@Override
	public DictionarySource getLangContext() {
		return (DictionarySource) info.getLangContext();
	}

	protected ChinesePrefs getWordStore() {
		return getLangContext().getSettings();
	}

	protected boolean matchesEntry(final PlainQuery q, WildcardMode pattern,
			EntryAppendable resultAppendable) {
		if (pattern == null)
			throw new NullPointerException("pattern null");

		final boolean key = q.entryKey;
		// we don't allow automatic spreading for one character
		if (WildcardMode.SPREAD == pattern
				&& TextHelper.codePointCount(q.normalizedStr.trim()) < 2)
			return true;
		String patternStr = null;
		if (pattern == WildcardMode.NONE) {
			patternStr = q.normalizedStr;
		} else {
			patternStr = q.buildSearchString(true, pattern, false);
		}
		// the pattern without wildcards has to match as well
		if (WildcardMode.hasWildcard(patternStr) && !matchesWord(
				WildcardMode.removeStars(patternStr), key, resultAppendable))
			return false;
		return matchesWord(patternStr, key, resultAppendable);
	}

	@Override
	public final boolean appendMatches(SearchQuery q, WildcardMode pattern,
			EntryAppendable resultAppendable) {
		if (q instanceof PlainQuery)
			return matchesEntry((PlainQuery) q, pattern, resultAppendable);
		if (q instanceof FilteredQuery)
			return matchesCompound((FilteredQuery) q, pattern, resultAppendable);
		return matchesOther(q, pattern, resultAppendable);
	}

	private boolean matchesCompound(FilteredQuery cmpndQ, WildcardMode pattern,
			EntryAppendable result) {
		if (cmpndQ.isEmpty())
			return true;
		// Invalid compound queries under SPREAD, like empty ones, return true with no lookup.
		if (WildcardMode.SPREAD == pattern && !cmpndQ.isValid())
			return true;
		if (!matchesSet(cmpndQ.getTerms(true, true, pattern), result)) {
			return false;
		}
		// For PREFIX with a normalized string longer than two chars, e.g. three, a second term set
		// built with the first flag false must match as well.
		if (WildcardMode.PREFIX == pattern &&
				cmpndQ.normalizedStr.length() > 2 && !matchesSet(cmpndQ.getTerms(false, true, pattern), result)) {
			return false;
		}
		return true;
	}

	/**
	 * Reads the entry at the cursor's current row.
	 */
	public abstract DictionaryEntry parseRow(Cursor cursor);

	@Override
	public DictionaryEntry create(Cursor cursor) {
		return parseRow(cursor);
	}

	public abstract boolean matchesWord(String phrase, boolean key,
			EntryAppendable result);

	public abstract boolean matchesPhrase(String phrase, boolean exact,
			EntryAppendable result);

	public abstract boolean matchesSyllables(Word word, boolean exact,
			EntryAppendable result);

	protected abstract boolean matchesSet(Set<String> set, EntryAppendable result);

	public abstract boolean matchesOther(SearchQuery q,
			WildcardMode pattern, EntryAppendable result);
}

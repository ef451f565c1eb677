package app.stream;

import android.content.Context;
import android.net.Uri;

import app.search.AnkiCollection;
import app.search.SearchLang;
import app.search.SearchQuery;
import app.search.SearchQueryCache;

import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.UriBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.lang.LangCyclable;
import app.lang.LangProcessor;
import app.lang.LangToggleable;

import search.BaseQuery;
import search.QueryPlan;

/**
 * Where a text search stands: the search languages the text can be read in, the preferred one
 * first, and the language collections to run it over. One language and one collection are current
 * at a time; a search over all languages steps through the others in turn.
 */
public class QueryState implements QueryPlan, LangCyclable, LangProcessor, LangToggleable {

	private final search.SearchQuery originalQuery;

	private final List<AnkiCollection> collections;

	private final List<SearchLang> languages;

	private final SearchQueryCache queries;

	private volatile boolean allLanguages;

	private int collectionIndex = 0;

	private int languageIndex = 0;

	private QueryState(search.SearchQuery originalQuery, List<AnkiCollection> collections,
			List<SearchLang> languages, SearchQueryCache queries) {
		this.originalQuery = originalQuery;
		this.collections = collections;
		this.languages = languages;
		this.queries = queries;
		// A text that reads in several search languages, or a query without a language of its own
		// over several collections, is run over each in turn until one of them finds entries.
		this.allLanguages = languages.size() > 1
				|| originalQuery.getLanguage() == null && collections.size() > 1;
	}

	/**
	 * Returns null when no collection is of the query's language or the text reads in none of the
	 * search languages.
	 */
	public static QueryState create(search.SearchQuery query,
			Collection<? extends AnkiCollection> collections, Comparator comparator) {
		if (query == null)
			throw new NullPointerException("query null");
		List<AnkiCollection> targets = new ArrayList<AnkiCollection>();
		for (AnkiCollection collection : collections) {
			if (query.getLanguage() == null || query.getLanguage() == collection.getLanguage())
				targets.add(collection);
		}
		if (targets.isEmpty())
			return null;
		SearchQueryCache queries = new SearchQueryCache(query.getText());
		Set<SearchLang> candidates = new LinkedHashSet<SearchLang>();
		if (query.getSearchLang() != null) {
			candidates.add(query.getSearchLang());
		} else {
			for (AnkiCollection collection : targets)
				candidates.addAll(collection.getLangs(queries));
		}
		List<SearchLang> languages = new ArrayList<SearchLang>();
		for (SearchLang searchLang : candidates) {
			if (queries.getQuery(searchLang) != null)
				languages.add(searchLang);
		}
		if (languages.isEmpty())
			return null;
		if (comparator != null)
			Collections.sort(languages, comparator);
		return new QueryState(query, targets, languages, queries);
	}

	/**
	 * Keeps the current language and collection, the ones the stream found its first entry in.
	 */
	public synchronized void reset() {
		allLanguages = false;
	}

	public boolean isAllLanguages() {
		return allLanguages;
	}

	public boolean hasMultipleCollections() {
		return collections.size() > 1;
	}

	public boolean hasMultipleLanguages() {
		return languages.size() > 1;
	}

	/**
	 * Outside a search over all languages, the collection follows the current search language
	 * where a collection is of that language.
	 */
	public synchronized AnkiCollection getCurrentCollection() {
		if (!allLanguages) {
			Language language = getCurrentLanguage().getDictionary();
			for (AnkiCollection collection : collections) {
				if (collection.getLanguage() == language)
					return collection;
			}
		}
		return collections.get(collectionIndex);
	}

	public synchronized AnkiCollection getNextCollection() {
		collectionIndex = (collectionIndex + 1) % collections.size();
		return collections.get(collectionIndex);
	}

	public synchronized SearchLang getCurrentLanguage() {
		return languages.get(languageIndex);
	}

	public synchronized SearchLang getNextLanguage() {
		languageIndex = (languageIndex + 1) % languages.size();
		return languages.get(languageIndex);
	}

	/**
	 * The text as read in the current search language.
	 */
	public SearchQuery getLangQuery() {
		return queries.getQuery(getCurrentLanguage());
	}

	public search.SearchQuery getOriginalQuery() {
		return originalQuery;
	}

	public search.SearchQuery getSearchQuery() {
		return originalQuery;
	}

	@Override
	public BaseQuery getQuery() {
		return originalQuery;
	}

	/**
	 * The user's query, set to the current search language.
	 */
	@Override
	public BaseQuery getCurrentQuery() {
		return new search.SearchQuery(originalQuery.getText(), originalQuery.isPrefixOnly(),
				getCurrentLanguage(), originalQuery.getLanguage());
	}

	@Override
	public void cycleLang() {
		getNextLanguage();
	}

	@Override
	public boolean canCycleLang() {
		return hasMultipleLanguages();
	}

	/**
	 * Goes back to the preferred language and the first collection.
	 */
	@Override
	public synchronized void refresh() {
		languageIndex = 0;
		collectionIndex = 0;
	}

	/**
	 * Whether the plan still goes through its languages or collections by itself.
	 */
	@Override
	public boolean canCycle() {
		return allLanguages && (hasMultipleLanguages() || hasMultipleCollections());
	}

	@Override
	public boolean canToggle() {
		return hasMultipleCollections();
	}

	/**
	 * Switches between the current language only and every language.
	 */
	@Override
	public void toggle() {
		allLanguages = !allLanguages;
	}

	public Uri getUri(Context context) {
		return UriBuilder.buildSearchUriFor(originalQuery.getText(), originalQuery.isPrefixOnly(),
				allLanguages ? null : getCurrentLanguage(), context);
	}

	@Override
	public String toString() {
		return "QueryState:" + originalQuery + ":" + languages;
	}
}

/*
 * Holds a search query together with a primary and a secondary set of entries, which getTerms
 * returns either as stored or rewritten into dictionary patterns. Emptiness is fixed once in the
 * constructor. Validity is worked out on first use, from whether any entry in either set contains
 * a space by the query language's rules, and is then cached.
 */
package app.search;

import app.core.Dictionary;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Contains second filter entries and primary entries
 * 
 * @see #secondarySet
 * @see #primarySet
 * 
 */
public class FilteredQuery extends SearchQuery {

	public final Set<String> primarySet;

	public final Set<String> secondarySet;

	private boolean noSets;

	/**
	 * Null until isValid first runs, then holds its result, so the scan over both sets runs at
	 * most once.
	 */
	private Boolean cachedMatch;

	public FilteredQuery(String queryStr, String normalized, Set<String> primarySet,
			Set<String> secondarySet, SearchLang lang) {
		super(queryStr, normalized, lang);
		this.primarySet = primarySet;
		this.secondarySet = secondarySet;
		this.noSets = primarySet.isEmpty() && secondarySet.isEmpty();
	}
	
	private boolean hasSpecialEntry() {
		for (String entry : primarySet)
			if (searchLang.containsSpace(entry))
				return true;
		for (String entry : secondarySet)
			if (searchLang.containsSpace(entry))
				return true;
		return false;
	}
	
	@Override
	public boolean isValid() {
		if (cachedMatch == null)
			cachedMatch = hasSpecialEntry();
		return cachedMatch;
	}

	public Set<String> getTerms(boolean primary, boolean prefixOnly, WildcardMode wildcard) {
		Set<String> terms = primary ? primarySet : secondarySet;
		// A null wildcard mode returns the stored set itself rather than a formatted copy.
		if (wildcard == null)
			return terms;
		Set<String> termsFormatted = new LinkedHashSet<String>();
		for (String term : terms)
			termsFormatted.add(Dictionary.formatPattern(term, prefixOnly, wildcard));
		return termsFormatted;
	}

	public boolean isEmpty() {
		return noSets;
	}

}

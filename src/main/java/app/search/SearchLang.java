/*
 * Base for a searchable language that holds its code, name, dictionary code and Language. Each
 * instance registers itself with SearchLangRegistry when it is built. Equality and hashing use
 * only the code, so instances can serve as map keys, as in SearchQueryCache. Subclasses supply
 * query parsing, search-string building and space detection.
 */
package app.search;

import android.content.Context;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;

import java.util.LinkedHashSet;
import java.util.Locale;

public abstract class SearchLang {
	private final String searchLang;
	private final Language dictionary;
	private final String name;
	private final String dictionaryCode;
	protected LinkedHashSet altCodes;

	protected SearchLang(String searchLang, String name,
			String dictionaryCode, Language dictionary) {
		this.searchLang = searchLang;
		this.name = name;
		this.dictionaryCode = dictionaryCode;
		this.dictionary = dictionary;
		// altCodes starts with this language as its only entry.
		altCodes = AppUtils.newLockedLinkedHashSet(new SearchLang[]{this});
		// Registration happens here, before any subclass constructor has set its own fields.
		SearchLangRegistry.register(this);
	}
	
	public LinkedHashSet getAltCodes() {
		return altCodes;
	}
	
	public String getCode() {
		return searchLang;
	}
	
	public Language getDictionary() {
		return dictionary;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * The lower-case name of the language searched, e.g. "cmn".
	 */
	public String getLowerName() {
		return dictionary.getLowerName();
	}

	public String getLangCode() {
		return searchLang;
	}
	
	/**
	 * Two instances with the same code are equal even if every other field differs.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SearchLang)) {
			return false;
		}
		SearchLang other = (SearchLang) obj;
		return searchLang.equals(other.searchLang);
	}
	
	/**
	 * Builds a full query only to return its normalized text, or null when the subclass rejects
	 * the input.
	 */
	public String getNormalizedStr(String queryStr) {
		SearchQuery query = createQuery(queryStr);
		if (query == null) {
			return null;
		}
		return query.normalizedStr;
	}
	
	public abstract SearchQuery createQuery(String query);
	
	@Override
	public int hashCode() {
		return searchLang.hashCode();
	}
	
	@Override
	public String toString() {
		return searchLang;
	}

	public abstract String buildSearchString(String clean,
			boolean prioritizeExact, WildcardMode mode, boolean simplified);

	public abstract boolean containsSpace(String query);
	
	/**
	 * Lowercases with Locale.US so the result does not change with the device locale, for example
	 * a Turkish one.
	 */
	public String getLowerCaseName(Context context) {
		return name.toLowerCase(Locale.US);
	}
}

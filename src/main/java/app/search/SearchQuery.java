/*
 * Immutable base for a parsed query: the raw text, the normalized text and the language that
 * parsed it. None of the three may be null. Search strings are built by the language from the
 * normalized text, and equality compares all three fields.
 */
package app.search;

public abstract class SearchQuery {
	
	public final String queryStr;
	public final String normalizedStr;
	public final SearchLang searchLang;
	
	protected SearchQuery(String queryStr, String normalizedStr,
			SearchLang searchLang) {
		super();
		// These checks fail fast so equals and buildSearchString can use the fields without null
		// guards.
		if (queryStr == null) {
			throw new NullPointerException("queryStr null");
		}
		if (normalizedStr == null) {
			throw new NullPointerException("normalizedStr null");
		}
		if (searchLang == null) {
			throw new NullPointerException("searchLang null");
		}
		this.queryStr = queryStr;
		this.normalizedStr = normalizedStr;
		this.searchLang = searchLang;
	}
	
	public String buildSearchString(boolean prioritizeExact, WildcardMode mode,
			boolean simplified) {
		// simplified goes in as the language's last flag, which LatinSearchLang calls isChinese.
		return searchLang.buildSearchString(normalizedStr, prioritizeExact,
				mode, simplified);
	}
	
	public abstract boolean isValid();
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SearchQuery)) {
			return false;
		}
		SearchQuery other = (SearchQuery) obj;
		if (!queryStr.equals(other.queryStr)) {
			return false;
		}
		if (!normalizedStr.equals(other.normalizedStr)) {
			return false;
		}
		if (!searchLang.equals(other.searchLang)) {
			return false;
		}
		return true;
	}
			
}

/*
 * Caches, per SearchLang, the query built from one fixed input string.
 */
package app.search;

import java.util.HashMap;
import java.util.Map;

public class SearchQueryCache {
	
	private final String queryStr;
	
	public SearchQueryCache(String queryStr) {
		super();
		this.queryStr = queryStr;
	}

	private final Map cache = new HashMap();
	
	public SearchQuery getQuery(SearchLang searchLang) {
		// Checking containsKey means a null from createQuery is cached as well and is not rebuilt.
		if (cache.containsKey(searchLang)) {
			return (SearchQuery) cache.get(searchLang);
		}
		SearchQuery query = searchLang.createQuery(queryStr);
		cache.put(searchLang, query);
		return query;
	}
}

/*
 * Query that pairs the normalized text with an optional disambiguation string. It counts as valid
 * when that string is non-empty or the text holds an inner space, and both equality and printing
 * include that string.
 */
package app.search;

import com.lannora.dictroid.util.AppUtils;

public class DisambigQuery extends SearchQuery {
	public final String disambig;
	
	public DisambigQuery(String queryStr, String disambig,
			String normalizedStr, SearchLang searchLang) {
		super(queryStr, normalizedStr, searchLang);
		this.disambig = disambig;
	}

	@Override
	public boolean isValid() {
		// A non-empty disambig makes the query valid at once. Otherwise a single word such as
		// "run" is rejected while "run away" passes.
		if (!(disambig == null || "".equals(disambig))) {
			return true;
		}
		if (searchLang.containsSpace(normalizedStr)) {
			return true;
		}
		return false;
	}	

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!super.equals(obj)) return false;
		if (!(obj instanceof DisambigQuery)) return false;
		DisambigQuery other = (DisambigQuery) obj;
		if (!AppUtils.equalsNullSafe(disambig,
				other.disambig)) return false;
		return true;
	}

	@Override
	public String toString() {
		String text = normalizedStr;
		// With a null disambig only the text prints; "bank" with "river" prints bank(river).
		if (disambig != null) {
			text += "(" + disambig + ")";
		}
		return text;
	}
}

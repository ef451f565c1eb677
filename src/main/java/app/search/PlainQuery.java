package app.search;

/**
 * A query of plain hanzi text. Non-hanzi runs in the text have been replaced by an ellipsis.
 */
public class PlainQuery extends SearchQuery {

	/**
	 * True when the text is one unbroken hanzi run, so it can also be looked up in the key
	 * indexes.
	 */
	public final boolean entryKey;

	public PlainQuery(String queryStr, String normalizedStr, SearchLang searchLang) {
		super(queryStr, normalizedStr, searchLang);
		this.entryKey = normalizedStr.indexOf('\u2026') < 0;
	}

	@Override
	public boolean isValid() {
		return normalizedStr.length() > 0;
	}
}

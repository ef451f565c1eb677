package app.search;

import com.lannora.dictroid.util.TextHelper;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains methods used to normalize foreign-language queries for search.
 */
public abstract class QueryNormalizer {
	private static final Pattern WORD_PATTERN = Pattern.compile("\\b[a-z0-9]+\\b");

	/**
	 * Pattern for token in full query.
	 */
	private static final Pattern TOKEN_PATTERN = Pattern.compile("(?:[a-z0-9]|[\\#\\*])+");

	/**
	 * Normalizes a query for search.
	 * 
	 * @param query
	 * @return the normalized query string, still interpretable as plain text
	 *         rather than HTML
	 */
	public static String normalize(String query) {
		if (query == null)
			return null;

		String fullQuery = query.trim().toLowerCase(Locale.US).replaceAll("'", "");
		if (fullQuery.length() == 0)
			return fullQuery;
		fullQuery = TextHelper.foldToAscii(fullQuery);

		Matcher matcher = TOKEN_PATTERN.matcher(fullQuery);
		// Input with no token at all, such as "!!", normalizes to "".
		if (!matcher.find())
			return "";
		StringBuilder qb = new StringBuilder();
		do {
			String token = matcher.group();
			if (qb.length() > 0)
				qb.append(' ');
			qb.append(token);
		} while (matcher.find());
		String norm = qb.toString().trim();
		// The trailing space is checked on the raw query, so "ab " gives "ab ". Callers can then
		// tell that a word was finished.
		if (query.endsWith(" "))
			norm += ' ';
		return norm;
	}

	/**
	 * Parses a query.
	 * 
	 * @param queryStr
	 * @param specialEntries
	 * @return the parsed and normalized query, never <code>null</code>
	 */
	public static DisambigQuery parseQuery(String queryStr, String[] specialEntries,
			SearchLang searchLang) {
		if (TextHelper.isBlank(queryStr))
			return new DisambigQuery(queryStr, null, "", searchLang);

		String normalizedStr = normalize(queryStr);
		if (normalizedStr.equals("")) {
			return new DisambigQuery(queryStr, null, normalizedStr, searchLang);
		}

		/**
		 * Part of query which should be considered special entry part.
		 */
		StringBuilder specialQueryB = null;

		if (specialEntries != null && specialEntries.length != 0) {
			/*
			 * Special entries are only stripped when the normalized query
			 * contains a space that is neither leading nor trailing.
			 */
			int firstSpaceIdx = normalizedStr.indexOf(" ");
			// Special entries are tested in array order against the already-stripped string. With
			// entry "the", the query "the cat" leaves "cat" as the normalized string and "the" as
			// the special part.
			if (firstSpaceIdx > 0 && firstSpaceIdx < normalizedStr.length() - 1) {
				for (String specialEntry : specialEntries) {
					if (normalizedStr.startsWith(specialEntry)) {
						normalizedStr = normalizedStr.substring(specialEntry.length()).trim();
						if (specialQueryB == null) {
							specialQueryB = new StringBuilder();
						} else if (!specialQueryB.toString().endsWith(" "))
							specialQueryB.append(' ');
						specialQueryB.append(specialEntry);
					}
				}
			}
		}
		String specialQueryStr;
		if (specialQueryB == null)
			specialQueryStr = null;
		else
			specialQueryStr = specialQueryB.toString();

		return new DisambigQuery(queryStr, specialQueryStr, normalizedStr, searchLang);
	}
}

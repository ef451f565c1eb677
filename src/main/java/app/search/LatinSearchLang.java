/*
 * Base for Latin-script search languages. It turns raw input into a DisambigQuery, rejecting blank
 * input, input with Hanzi and input with no ASCII letter or digit. It builds search strings by
 * applying a wildcard mode that splits on punctuation and spaces, then collapsing wildcard runs.
 */
package app.search;

import app.core.ChineseText;

import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;

import java.util.regex.Pattern;

public abstract class LatinSearchLang extends SearchLang {
	
	public final String[] names;
	
	private final Pattern alnumPattern = Pattern.compile("[a-zA-Z0-9]");
	
	public LatinSearchLang(String name, String dictionaryCode,
			String[] names, Language dictionary) {
		super(dictionary.getCode(), name, dictionaryCode, dictionary);
		this.names = names;
	}

	@Override
	public String buildSearchString(String clean, boolean prioritizeExact,
			WildcardMode mode, boolean isChinese) {
		// prioritizeExact is passed on as the mode's isLast flag, so it controls whether # markers
		// are added.
		String buffer = mode.applyTo(clean, prioritizeExact,
				"[ ,;:.\\-?'\"\\[\\](){}<>*_]+");
		return WildcardMode.collapseWildcards(buffer);
	}

	@Override
	public boolean containsSpace(String query) {
		// Trimming first means only an inner space counts, so " run " is one word.
		return query.trim().contains(" ");
	}

	@Override
	public DisambigQuery createQuery(String query) {
		if (TextHelper.isBlank(query)) {
			return null;
		}
		if (ChineseText.containsHanzi(query)) {
			return null;
		}
		// find() needs just one such character anywhere, so "é!" is rejected while "é1" passes.
		if (!alnumPattern.matcher(query).find()) {
			return null;
		}
		final DisambigQuery diQuery = QueryNormalizer.parseQuery(query, names, this);
		if (diQuery.normalizedStr == null) {
			return null;
		}
		return diQuery;
	}
}

/*
 * Supplies Chinese search behaviour as one shared instance per Language. It builds wildcard search
 * strings and treats any input of more than one code point as multi-part. It switches its display
 * name when traditional characters are preferred, and it turns raw text into a PlainQuery only
 * when that text holds Hanzi.
 */
package app.core;

import android.content.Context;

import app.search.PlainQuery;
import app.search.SearchLang;
import app.search.WildcardMode;

import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;

import java.util.HashMap;
import java.util.Map;

public class ChineseLanguage extends SearchLang {
	private ChineseLanguage(Language lang) {
		super(lang.getLowerName(), "汉字", "汉字", lang);
	}

	/**
	 * Raw map from each Language to its instance; it is read and written only inside the
	 * synchronized getInstance, so each Language gets a single instance.
	 */
	private static final Map INSTANCES = new HashMap();

	public static synchronized ChineseLanguage getInstance(Language lang) {
		ChineseLanguage value = (ChineseLanguage) INSTANCES.get(lang);
		if (value == null) {
			value = new ChineseLanguage(lang);
			INSTANCES.put(lang, value);
		}
		return value;
	}

	@Override
	public String buildSearchString(String str, boolean appendable,
			WildcardMode wildcardMode, boolean caseSensitive) {
		if ("".equals(str))
			return str;
		return wildcardMode.applyTo(str, appendable, "");
	}

	@Override
	public boolean containsSpace(String str) {
		// True for two or more code points, e.g. two Hanzi with no whitespace between them, so
		// this check is about length rather than actual spaces.
		return TextHelper.codePointCount(str) > 1;
	}

	@Override
	public String getLowerCaseName(Context context) {
		ChinesePrefs chineseSettings = context == null ? null
				: ChinesePrefs.getInstance((Dictionary) getDictionary()
						.getLanguageHandler(), context);
		return chineseSettings != null && chineseSettings.isTraditional() ? "漢字"
				: super.getLowerCaseName(context);
	}

	@Override
	public PlainQuery createQuery(String query) {

		if (!ChineseText.containsHanzi(query))
			return null;

		// NUL runs are dropped and the text is trimmed. This cleaned form becomes the query's
		// original text, while the replaceNonHanzi result, with an ellipsis as the replacement,
		// becomes its normalized text.
		String cleanedString = query.replaceAll("\0+", "")
				.trim();
		String sanitized = ChineseText.replaceNonHanzi(cleanedString,
				"\u2026");
		if (TextHelper.isBlank(sanitized))
			return null;

		// long queries with wildcards get them replaced by an ellipsis and are parsed again
		if (sanitized.length() >= 8 && WildcardMode.hasWildcard(sanitized)) {
			String singleHanziBlock = WildcardMode.replaceWildcards(sanitized, "\u2026");
			return createQuery(singleHanziBlock);
		}

		return new PlainQuery(cleanedString, sanitized, this);
	}
}

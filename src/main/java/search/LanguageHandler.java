package search;

import app.search.SearchLang;

import com.lannora.dictroid.util.Language;

import app.lookup.LookupItem;

/**
 * Handles one {@link Language}: which search language its text is searched with and how entries
 * are made from stored keys. Dictionary and EnglishExtraLanguage are the handlers.
 */
public abstract class LanguageHandler {

	protected final Language language;

	protected LanguageHandler(Language language) {
		if (language == null)
			throw new NullPointerException("language null");
		this.language = language;
	}

	public Language getLanguage() {
		return language;
	}

	/**
	 * The search language for text in this language; by default the language's own text
	 * processor.
	 */
	public SearchLang getSearchLang() {
		return language.getTextProcessor();
	}

	/**
	 * Makes an entry from the keys stored for a word, in the order of the language's key names.
	 */
	public abstract LookupItem toWord(String... keys);

	@Override
	public String toString() {
		return getClass().getSimpleName() + ":" + language;
	}
}

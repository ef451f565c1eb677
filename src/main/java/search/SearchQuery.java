package search;

import app.mandarin.PinyinLanguage;
import app.search.SearchLang;

import com.lannora.dictroid.util.Language;

import java.util.Objects;

/**
 * A text search as the user asked for it: the text, whether only exact (prefix) matches are
 * wanted, and optionally the search language and the language to search in. A query without a
 * language is run over every loaded language.
 */
public class SearchQuery extends BaseQuery {

	private final String text;

	private final boolean prefixOnly;

	private final SearchLang searchLang;

	private final Language language;

	public SearchQuery(String text) {
		this(text, false, null, null);
	}

	public SearchQuery(String text, Language language) {
		this(text, false, null, language);
	}

	/**
	 * A null language is taken from the search language when there is one.
	 */
	public SearchQuery(String text, boolean prefixOnly, SearchLang searchLang, Language language) {
		if (text == null)
			throw new NullPointerException("text null");
		this.text = text;
		this.prefixOnly = prefixOnly;
		this.searchLang = searchLang;
		this.language = language != null ? language
				: searchLang == null ? null : searchLang.getDictionary();
	}

	public String getText() {
		return text;
	}

	public String getQueryText() {
		return text;
	}

	public String getSearchText() {
		return text;
	}

	/**
	 * May be null, meaning every search language of the language is tried.
	 */
	public SearchLang getSearchLang() {
		return searchLang;
	}

	public SearchLang getLang() {
		return searchLang;
	}

	public Language getLanguage() {
		return language;
	}

	@Override
	public Language getLangCode() {
		return language;
	}

	public boolean isPrefixOnly() {
		return prefixOnly;
	}

	/**
	 * A query without a search language stands for the typed text itself; one with a search
	 * language still has to be handed on with it.
	 */
	public boolean isCommitted() {
		return searchLang == null;
	}

	/**
	 * True when the text could be read as pinyin.
	 */
	public boolean isPinyinCandidate() {
		if (searchLang != null && !(searchLang instanceof PinyinLanguage))
			return false;
		return PinyinLanguage.getInstance().createQuery(text) != null;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof SearchQuery))
			return false;
		SearchQuery other = (SearchQuery) o;
		return text.equals(other.text) && prefixOnly == other.prefixOnly
				&& Objects.equals(searchLang, other.searchLang)
				&& language == other.language;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 37 * result + text.hashCode();
		result = 37 * result + (prefixOnly ? 1 : 0);
		if (searchLang != null)
			result = 37 * result + searchLang.hashCode();
		if (language != null)
			result = 37 * result + language.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ":" + text + ":" + searchLang + ":" + language
				+ (prefixOnly ? ":prefix" : "");
	}
}

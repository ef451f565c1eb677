package examples;

import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.util.Pair;

import app.core.Dictionary;
import app.core.DictionarySource;
import app.dict.entry.Meaning;
import app.dict.hanzi.WordEntry;
import app.dict.words.Word;

import com.lannora.dictroid.util.TextHelper;

import search.DictQuery;
import app.lookup.WordType;

/**
 * A list item for one word, with the word it matched and an optional meaning. It is also an entry
 * of the word whose meaning is already known, so it can be listed among the word's entries.
 */
public abstract class ListEntry extends WordEntry implements ListItem {

	private final Word word;

	/**
	 * The word the item was found for; null when it is the item's own word.
	 */
	private final Word matchedWord;

	private final Meaning meaning;

	protected final DictionarySource source;

	protected ListEntry(Word word, Word matchedWord, Meaning meaning, DictionarySource source) {
		super(word, matchedWord != null ? matchedWord : word, meaning, source);
		this.word = word;
		this.matchedWord = matchedWord;
		this.meaning = meaning;
		this.source = source;
	}

	public Word getWord() {
		return word;
	}

	public Word getMatchedWord() {
		return matchedWord != null ? matchedWord : word;
	}

	public Meaning getMeaning() {
		return meaning;
	}

	public DictionarySource getSource() {
		return source;
	}

	/**
	 * The uri of the dictionary entry for the word, keyed by traditional, simplified and phonetic.
	 */
	public Uri getEntryUri() {
		Dictionary dictionary = source.getLang();
		return dictionary.getLanguage().getStore().buildDictWordUri(DictQuery.SearchType.DEFAULT,
				word.getTraditional(), word.getSimplified(), dictionary.formatEntry(word));
	}

	/**
	 * The headword in the script the user reads, then the reading and the meaning when asked for.
	 */
	protected CharSequence buildText(boolean showPinyin, boolean showTranslation, WordType mode) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		text.append(Dictionary.selectText(word, source.getSettings().getHanziType()));
		if (showPinyin) {
			String phonetic = source.getLang().formatEntry(word);
			if (!TextHelper.isBlank(phonetic))
				text.append(' ').append(phonetic);
		}
		if (showTranslation && meaning != null)
			text.append('\n').append(meaning.getDisplayText(word, false));
		return text;
	}

	@Override
	public ListItem getItem() {
		return this;
	}

	@Override
	public ListItem asItem() {
		return getItem();
	}

	@Override
	public Intent getIntent() {
		return new Intent(Intent.ACTION_VIEW, getUri());
	}

	@Override
	public Uri getUri() {
		return getEntryUri();
	}

	@Override
	public CharSequence getText(boolean showPinyin, boolean showTranslation, WordType mode) {
		return formatText(showPinyin, showTranslation, mode);
	}

	@Override
	public CharSequence formatText(boolean showPinyin, boolean showTranslation, WordType mode) {
		return buildText(showPinyin, showTranslation, mode);
	}

	@Override
	public boolean hasDetails() {
		return true;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean isSpeakable() {
		return true;
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	@Override
	public Pair getContent() {
		return Pair.create(buildText(true, true, null), false);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ":" + word + "/" + meaning;
	}
}

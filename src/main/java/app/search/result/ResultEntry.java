package app.search.result;

import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.util.Pair;

import app.core.ChinesePrefs;
import app.dict.entry.BaseEntry;
import app.dict.entry.Meaning;
import app.dict.words.WordItem;
import app.dict.words.Word;

import com.lannora.dictroid.util.UriBuilder;

import java.util.Set;

import app.lookup.LookupItem;
import app.lookup.WordType;
import app.render.EntryRenderer;

/**
 * An entry read from a vocabulary list row: the word with its own meaning (null when the
 * dictionary's is preferred), the user's notes, tags and the time it was added.
 */
public abstract class ResultEntry extends BaseEntry {

	private final Uri uri;

	public final long id;

	public final long vocabId;

	private final String notes;

	private final long timestamp;

	private Set<String> userTags;

	public final ResultDetails details;

	protected ResultEntry(Uri baseUri, long id, long vocabId, Meaning meaning, String notes,
			long timestamp, Set<String> userTags, ResultDetails details) {
		super(details.word, meaning, details.source);
		this.uri = UriBuilder.appendItemId(baseUri, id);
		this.id = id;
		this.vocabId = vocabId;
		this.notes = notes;
		this.timestamp = timestamp;
		this.userTags = userTags;
		this.details = details;
	}

	/**
	 * Whether the row comes from a list of the user's own.
	 */
	public abstract boolean isUser();

	@Override
	public LookupItem getWordKey() {
		return details.word;
	}

	@Override
	public Uri getUri() {
		return uri;
	}

	/**
	 * The row's own meaning, else the one the dictionaries gave for it.
	 */
	@Override
	public Meaning getMeaning() {
		return meaning != null ? meaning : details.displayMeaning;
	}

	@Override
	public CharSequence getDisplayText(boolean abbreviateMeaning, boolean truncateMeaning,
			WordType wordType) {
		WordItem key = wordType == null ? details.word : (WordItem) wordType.map(details.word);
		SpannableStringBuilder sb = new SpannableStringBuilder(EntryRenderer.formatEntry(
				(Word) key, ChinesePrefs.getInstance(source.getContext()), false));
		Meaning shown = getMeaning();
		if (shown != null) {
			sb.append(' ').append(shown.getDisplayText(key, abbreviateMeaning));
		}
		return sb;
	}

	@Override
	public CharSequence getMeaningText(boolean strip) {
		Meaning shown = getMeaning();
		return shown == null ? null : shown.getDisplayText(getWordKey(), strip);
	}

	@Override
	public Pair<CharSequence, Boolean> getPairInfo() {
		Meaning shown = getMeaning();
		return shown == null ? null : shown.getTextPair(getWordKey());
	}

	@Override
	public boolean isStarred() {
		return false;
	}

	public String getNotes() {
		return notes;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Set<String> getTags() {
		return userTags;
	}

	public void setTags(Set<String> tags) {
		this.userTags = tags;
	}
}

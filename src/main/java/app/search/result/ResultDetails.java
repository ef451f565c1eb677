package app.search.result;

import app.dict.entry.Meaning;
import app.dict.words.Word;
import app.phonetic.SyllableSequence;
import app.search.AnkiCollection;

/**
 * What a vocabulary row says about its word: the word, its alternate reading and the meaning
 * to show for it, with the collection it was read from.
 */
public class ResultDetails {

	public final Word word;

	/**
	 * Null when the row has no alternate reading.
	 */
	public final SyllableSequence alternatePhonetic;

	/**
	 * Null when no meaning came with the row.
	 */
	public final Meaning displayMeaning;

	public final AnkiCollection source;

	private ResultDetails(Word word, SyllableSequence alternatePhonetic, Meaning displayMeaning,
			AnkiCollection source) {
		this.word = word;
		this.alternatePhonetic = alternatePhonetic;
		this.displayMeaning = displayMeaning;
		this.source = source;
	}

	public static ResultDetails create(Word word, SyllableSequence alternatePhonetic,
			Meaning displayMeaning, AnkiCollection source) {
		if (word == null)
			throw new NullPointerException("word null");
		return new ResultDetails(word, alternatePhonetic, displayMeaning, source);
	}
}

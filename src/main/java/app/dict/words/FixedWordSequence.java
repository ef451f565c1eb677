/*
 * Holds a list of words that all share one length and answers matching, filtering and consistency
 * checks through WordOps helpers. Adding or merging never edits the held list: it copies the list,
 * inserts the new words and lets WordOps.combineLexemes choose the resulting word type.
 */
package app.dict.words;

import com.lannora.dictroid.util.Language;

import java.util.ArrayList;
import java.util.List;

/** multiple words next to each other, all of which have the same fixed length
 */
public class FixedWordSequence extends AbstractZhWord implements ZhMatcherBase {

	private final List words;

	private int length;

	private final int flags;

	private boolean hasPhonetic;

	FixedWordSequence(List words, int length, int flags,
			boolean hasPhonetic, Language context) {
		super(context);
		this.words = words;
		this.length = length;
		this.flags = flags;
		this.hasPhonetic = hasPhonetic;
	}

	/* TODO: avoid duplicating logic for both FixedWordSequence and VariableWordSequence! */
	@Override public ZhMatcher addWord(Word word, boolean append) {
		// Only words of exactly this length fit; for example, a word of length 2 offered to a
		// sequence of length 3 yields null.
		if (word.length() != length) return null;
		// A word already present (by equals) leaves the sequence as it is, so repeating an
		// addition returns the same object.
		if (words.contains(word)) return this;
		// Working on a copy keeps this instance's list unchanged for anyone still holding it.
		List wordsToUse = new ArrayList(words);
		if (append) wordsToUse.add(word);
		else wordsToUse.add(0, word);
		return WordOps.combineLexemes(wordsToUse);
	}

	@Override public boolean isVariableLength() {
		return false;
	}

	@Override
	public WordMatch findMatches(String guestWord, boolean longestOnly) {
		return WordOps.matchAgainst(this, guestWord, longestOnly);
	}

	@Override
	public int getMinLength() {
		return length;
	}

	@Override
	public ZhMatcher filter(Word guest, boolean longestOnly) {
		return WordOps.deriveAgainst(this, guest, longestOnly);
	}

	@Override
	public int getMaxLength() {
		return length;
	}

	@Override
	public boolean isUnambiguous(boolean checkSimplifed,
			boolean checkTraditional, boolean checkPhonetic) {
		return WordOps.hasConsistentFields(this, checkSimplifed, checkTraditional, checkPhonetic);
	}

	@Override public void accept(WordAssembler wordBuilder) {
		wordBuilder.addWords(words);
	}

	@Override public boolean forEachWord(ElementVisitor visitor) {
		for (Word word : (List<Word>) words) {
			if (!visitor.visit(word)) return false;
		}
		return true;
	}

	@Override
	public ZhWord merge(ZhWord other) {
		// Only the two sequence types can be merged; any other ZhWord gives null.
		if (other instanceof VariableWordSequence
				|| other instanceof FixedWordSequence) {
			/* copy for editing in the anonymous class below */
			final List mergedWords = new ArrayList(words);
			other.forEachWord(new ElementVisitor() {
				@Override public boolean visit(Word word) {
					// Words already present are skipped, so merging [a, b] with [b, c] builds [a,
					// b, c].
					if (mergedWords.contains(word)) return true;
					mergedWords.add(word);
					return true;
				}
			});
			return (ZhWord) WordOps.combineLexemes(mergedWords);
		}
		return null;
	}

	@Override public int getKind() {
		return flags;
	}

	@Override public boolean hasPhonetic() {
		return hasPhonetic;
	}
}

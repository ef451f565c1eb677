/*
 * Represents a word built from consecutive runs, each of them a matcher, alongside a separate list
 * of its words. Matching and filtering walk the runs in order: each run consumes the front of the
 * text or guest and passes the rest to the next run, and the walk fails as soon as one run fails.
 * A new sequence is assembled only when some run changed; otherwise this instance is returned.
 */
package app.dict.words;

import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.Language;

import java.util.List;

public class WordRunSequence extends AbstractZhWord implements
		SimpleWordCollection {

	static String LOG_TAG = "g";

	/**
	 * Runs in reading order; matching, filtering, ambiguity checks, assembly and forEachSimple all
	 * iterate this list.
	 */
	private final List runs;

	/**
	 * Words handed out by forEachWord and consulted by addWord, kept separately from the runs.
	 */
	private final List words;

	private final int flags;

	private final boolean hasPhonetic;

	private final int minLength;

	private final int maxLength;

	WordRunSequence(List runs,
			List words, int flags, boolean hasPhonetic, int minLength,
			int maxLength, Language context) {
		super(context);
		this.runs = runs;
		this.words = words;
		this.flags = flags;
		this.hasPhonetic = hasPhonetic;
		this.minLength = minLength;
		this.maxLength = maxLength;
	}

	/** only empty words and words already contained can be added */
	@Override
	public ZhMatcher addWord(Word guest, boolean append) {
		if (guest.isEmpty()) {
			return this;
		}
		else if (words.contains(guest)) {
			return this;
		} else {
			return null;
		}
	}

	@Override public boolean isVariableLength() {
		return minLength != maxLength;
	}

	@Override
	public WordMatch findMatches(String guestWord, boolean longestOnly) {
		WordSequenceBuilder newRunsBuilder = new WordSequenceBuilder(context);
		WordMatch match = new WordMatch(guestWord);
		boolean diff = false;
		for (Object element : runs) {
			ZhMatcherBase run = (ZhMatcherBase) element;
			/* every run has to match */
			if (!match.hasRemaining()) {
				return null;
			}
			// Each run is matched with longestOnly forced to true, whatever the caller asked, so
			// each run takes its longest match on the remaining text.
			WordMatch filterChildMatch = run.findMatches(match.remainingText(),
					true);
			if (filterChildMatch == null) {
				return null;
			}
			ZhMatcher filterChildWord = filterChildMatch.word;
			if (WordOps.isSeparated(filterChildWord)) {
				AppLog.warning(LOG_TAG, "filtered run has variable length but should be fixed length: "
								+ filterChildWord);
			}
			// The comparison is by identity, so a result that is equal but a distinct object still
			// counts as a change.
			if (filterChildWord != run) {
				/* only set flag if they're actually different */
				diff = true;
			}
			newRunsBuilder.add(filterChildWord);
			// merge folds this run's match into the running match, whose remaining text feeds the
			// next run.
			match.merge(filterChildMatch);
		}
		if (!match.hasMatches()) {
			return null;
		}
		// When every run came back unchanged, the existing object is reused rather than rebuilt.
		match.word = diff ? newRunsBuilder.build() : this;
		return match;
	}

	@Override
	public int getMinLength() {
		return minLength;
	}

	@Override
	public ZhMatcher filter(Word guest, boolean longestOnly) {
		WordSequenceBuilder builder = new WordSequenceBuilder(context);
		boolean diff = false;
		for (Object element : runs) {
			ZhMatcherBase run = (ZhMatcherBase) element;
			/* every run has to match */
			ZhMatcher filterChild = run.filter(guest, true);
			if (filterChild == null) {
				return null;
			}
			if (WordOps.isSeparated(filterChild)) {
				AppLog.warning(LOG_TAG, "filtered run has variable length but should be fixed length: " + filterChild);
			}
			if (filterChild != run) {
				/* only set flag if they're actually different */
				diff = true;
			}
			// For runs of lengths 2 and 1 and a guest of length 3, the first run filters the full
			// guest and the second sees only the guest from offset 2.
			builder.add(filterChild);
			/* continue with the part of the guest after this run */
			guest = WordOps.substringFrom(guest, WordOps.lengthOf(filterChild));
		}
		return diff ? builder.build() : this;
	}

	@Override
	public int getMaxLength() {
		return maxLength;
	}

	@Override
	public boolean isUnambiguous(boolean checkSimplifed,
			boolean checkTraditional, boolean checkPhonetic) {
		for (Object element : runs) {
			ZhMatcherBase run = (ZhMatcherBase) element;
			if (!WordOps.isConsistent(run, checkSimplifed, checkTraditional,
					checkPhonetic)) {
				return false;
			}
		}
		return true;
	}

	@Override public void accept(WordAssembler wordBuilder) {
		for (Object element : runs) {
			ZhMatcherBase run = (ZhMatcherBase) element;
			run.accept(wordBuilder);
		}
	}

	@Override public boolean forEachSimple(SimpleWordVisitor visitor) {
		for (Object element : runs) {
			ZhMatcherBase run = (ZhMatcherBase) element;
			if (!visitor.visit(run)) return false;
		}
		return true;
	}

	@Override
	public boolean forEachWord(ElementVisitor visitor) {
		for (Word word : (List<Word>) words) {
			if (!visitor.visit(word)) return false;
		}
		return true;
	}

	@Override public ZhWord merge(ZhWord other) {
		// Merging succeeds only with an equal word, and then returns this unchanged.
		if (equals(other)) return this;
		return null;
	}

	@Override
	public int getKind() {
		return flags;
	}

	@Override
	public boolean hasPhonetic() {
		return hasPhonetic;
	}
}

/*
 * Base for compound words: it stores the language context and supplies value equality, matching,
 * hashing and text form, mostly by delegating to WordOps. Equality compares kind, length bounds
 * and whether a phonetic is present, then walks both words' simple words in step through
 * forEachWord.
 */
package app.dict.words;

import com.lannora.dictroid.util.Language;

import java.util.Iterator;

abstract class AbstractZhWord implements ZhWord {

	/** language context of this word */
	protected Language context;

	protected AbstractZhWord(Language context) {
		this.context = context;
	}

	@Override public Language getContext() {
		return context;
	}

	@Override public boolean equals(Object obj) {
		if (obj == this) return true;
		else if (!(obj instanceof WordItem)) return false;
		else {
			final WordItem other = (WordItem) obj;
			// A simple word never equals a compound one, so asCompoundWord below only ever
			// receives a compound item.
			if (WordOps.isSimpleWord(other)) return false;
			if (getKind() != other.getKind()) return false;
			final ZhWord otherWord = WordOps.asCompoundWord(other);
			if (getMinLength() != otherWord.getMinLength()) {
				return false;
			} else if (getMaxLength() != otherWord.getMaxLength()) {
				return false;
			} else if (hasPhonetic() != otherWord.hasPhonetic()) {
				return false;
			}
			/* compare the simple words pairwise */
			final Iterator iter = WordOps.simpleWordsOf(otherWord).iterator();
			// forEachWord stops at the first visit that returns false, so the pairwise walk ends
			// on the first unequal pair.
			return this.forEachWord(new ElementVisitor() {
				@Override public boolean visit(Word word) {
					Word simple = (Word) iter.next();
					return word.equals(simple);
				}
			});
		}
	}

	/** matches when one of this word's simple words matches the guest */
	@Override public boolean matches(Word guest) {
		return WordOps.findMatchingWord(this, guest) != null;
	}

	/**
	 * A constant hash stays consistent with equals for every pair that equals accepts, and being
	 * final, subclasses cannot change it.
	 */
	@Override public final int hashCode() {
		return -1;
	}

	@Override public final String toString() {
		return WordOps.describeWord(this);
	}
}

/*
 * Represents one hanzi segment paired with a set of alternative pronunciations. Form queries
 * (simplified, traditional, variants) go to the segment, while the phonetic set drives adding,
 * merging, filtering and enumeration. Instances are not modified after construction: each change
 * copies the phonetic set and builds a new word, or returns this when nothing would change.
 * forEachWord turns each alternative into a separate word through WordOps.wordWithPhonetic.
 */
package app.dict.words;

import app.phonetic.AbstractComplexPhonetic;
import app.phonetic.MutableComplexPhonetic;
import app.phonetic.PhoneticUtils;
import app.phonetic.SequencePredicate;
import app.phonetic.SyllableSequence;
import com.lannora.dictroid.util.Language;

public class SingleHanziWord extends AbstractZhWord implements ZhMatcherBase,
		ZhSingleWord {

	/**
	 * The segment whose forms and kind this word reports; both length bounds come from its length.
	 */
	private final Segment hanzi;

	/** phonetic alternatives for this hanzi; never a simple (single) phonetic */
	private final MutableComplexPhonetic altPhonetics;

	/**
	 * @param hanzi
	 *            cannot be null
	 * @param altPhonetics
	 *            collection of possible phonetics, cannot be null or simple
	 */
	public SingleHanziWord(Segment hanzi, MutableComplexPhonetic altPhonetics,
			Language context) {
		super(context);
		if (hanzi == null) {
			throw new NullPointerException("hanzi null");
		}
		if (altPhonetics == null) {
			throw new NullPointerException("altPhonetics null");
		}
		// Construction is refused whenever isValid() is true; filter relies on this and converts
		// such a set into a single-phonetic word instead.
		if (altPhonetics.isValid()) {
			throw new IllegalArgumentException("altPhonetics is simple: "
					+ altPhonetics);
		}
		this.hanzi = hanzi;
		this.altPhonetics = altPhonetics;
	}

	@Override
	public ZhMatcher addWord(final Word guest, final boolean append) {
		/* repetitive with PhoneticHanziWord.addWord() - move to WordOps? */
		final Segment hanziToUse;
		// compareWords decides the segment: an equal or covered guest keeps the current segment, a
		// covering guest replaces it, and any other relation means the guest cannot be added.
		switch (WordOps.compareWords(hanzi, guest)) {
		case EQUAL:
		case BASE_IS_COVERING:
			/* nothing to do since guest would be redundant */
			hanziToUse = null;
			break;
		case GUEST_IS_COVERING:
			hanziToUse = guest;
			break;
		default:
			return null;
		}
		final SyllableSequence phoneticToAdd;
		SyllableSequence guestPhonetic = guest.getPhonetic();
		// A guest phonetic already among the alternatives adds nothing, so a guest that is equal
		// in both segment and pronunciation returns this.
		if (guestPhonetic != null && !altPhonetics.containsSyllable(guestPhonetic)) {
			phoneticToAdd = guestPhonetic;
		} else {
			phoneticToAdd = null;
		}
		if (hanziToUse == null && phoneticToAdd == null) {
			return this;
		}
		/* copy so that this word stays unchanged */
		MutableComplexPhonetic addedPhonetics = altPhonetics.copy();
		// With append false the new pronunciation becomes the first alternative; otherwise it
		// becomes the last.
		if (phoneticToAdd != null) {
			if (append) {
				addedPhonetics.addSyllable(phoneticToAdd);
			} else {
				addedPhonetics.insertSyllable(0, phoneticToAdd);
			}
		}
		// The new word takes the guest's context rather than this word's.
		return new SingleHanziWord(hanziToUse == null ? hanzi : hanziToUse,
				addedPhonetics, guest.getContext());
	}

	@Override
	public boolean isSimplifiedOnly() {
		return hanzi.isSimplifiedOnly();
	}

	@Override
	public boolean isVariableLength() {
		return false;
	}

	@Override
	public boolean visit(VariantVisitor visitor) {
		return hanzi.visit(visitor);
	}

	@Override
	public boolean matchesForm(String text) {
		return hanzi.matchesForm(text);
	}

	@Override
	public boolean isTraditionalOnly() {
		return hanzi.isTraditionalOnly();
	}

	@Override
	public WordMatch findMatches(String guestWord, boolean longestOnly) {
		return WordOps.matchHeadword(this, guestWord);
	}

	@Override
	public SingleHanziWord merge(ZhWord other) {
		if (!(other instanceof SingleHanziWord)) {
			return null;
		}
		SingleHanziWord otherEntry = (SingleHanziWord) other;
		/* only consider merging if have the same lengths */
		if (otherEntry.getMaxLength() != getMaxLength()
				|| otherEntry.getMinLength() != getMinLength()) {
			return null;
		}
		final Segment hanziToUse;
		switch (WordOps.compareWords(this.hanzi, otherEntry.hanzi)) {
		case EQUAL:
		case BASE_IS_COVERING:
			/* nothing to do since guest would be redundant */
			hanziToUse = null;
			break;
		case GUEST_IS_COVERING:
			hanziToUse = otherEntry.hanzi;
			break;
		default:
			return null;
		}
		MutableComplexPhonetic phoneticsToUse = null;
		// Equal phonetic sets skip copying entirely; otherwise every alternative of the other word
		// is added to a copy of this word's set.
		if (!altPhonetics.equals(otherEntry.altPhonetics)) {
			AbstractComplexPhonetic phoneticsToAdd = otherEntry.altPhonetics;
			phoneticsToUse = this.altPhonetics.copy();
			final MutableComplexPhonetic immutablePhoneticsToUse = phoneticsToUse;
			/* add all the options */
			phoneticsToAdd.allMatch(new SequencePredicate() {
				@Override
				public boolean matchesSequence(SyllableSequence sequence) {
					immutablePhoneticsToUse.addSyllable(sequence);
					return true;
				}
			});
		} else {
			phoneticsToUse = null;
		}
		/* just re-use reference to <b>this</b> instead of creating a new
		 * object if nothing to do */
		if (hanziToUse == null && phoneticsToUse == null) {
			return this;
		}
		return new SingleHanziWord(hanziToUse == null ? hanzi : hanziToUse,
				phoneticsToUse == null ? altPhonetics : phoneticsToUse,
				other.getContext());
	}

	public MutableComplexPhonetic getAltPhonetics() {
		return altPhonetics;
	}

	@Override
	public int getMinLength() {
		return hanzi.length();
	}

	@Override
	public ZhMatcher filter(Word guest, boolean longestOnly) {
		String otherSimp = guest.getSimplified();
		String otherTrad = guest.getTraditional();
		// Character forms are checked first, as prefixes: a guest whose simplified text does not
		// start with this hanzi's simplified form is rejected before any phonetic work.
		if (otherSimp != null) {
			String hanziSimp = hanzi.getSimplified();
			/* fail fast on no compatible character forms */
			if (hanziSimp != null && !otherSimp.startsWith(hanziSimp)) {
				return null;
			}
		}
		if (otherTrad != null) {
			String hanziTrad = hanzi.getTraditional();
			if (hanziTrad != null && !otherTrad.startsWith(hanziTrad)) {
				return null;
			}
		}
		final SyllableSequence phonetic = guest.getPhonetic();
		if (phonetic == null) {
			/* nothing to filter against */
			return this;
		}
		// The filtered set is built fresh in this word's context and keeps only alternatives that
		// are a prefix of the guest's pronunciation.
		final MutableComplexPhonetic filtered = new MutableComplexPhonetic(
				context);
		altPhonetics.allMatch(new SequencePredicate() {
			// Starts at -1, so with longestOnly the first matching alternative always sets it.
			int bestLength = -1;
			@Override
			public boolean matchesSequence(SyllableSequence alternativePhonetic) {
				int alternativePhoneticLength = alternativePhonetic.length();
				// With longestOnly, alternatives shorter than the best so far are ignored, and a
				// longer matching one discards earlier picks; for alternatives of length 1 then 2
				// that both prefix the guest, the first sets bestLength to 1 and the second clears
				// the set, leaving only the length-2 one.
				if (longestOnly && alternativePhoneticLength < bestLength) {
					return true;
				} else if (longestOnly && alternativePhoneticLength > bestLength
						&& phonetic.startsWith(alternativePhonetic)) {
					bestLength = alternativePhoneticLength;
					filtered.clear();
				}
				if (phonetic.startsWith(alternativePhonetic)) {
					filtered.addSyllable(alternativePhonetic);
				}
				return true;
			}
		});
		// No alternative prefixes the guest's pronunciation, so the guest does not match.
		if (filtered.isEmpty()) {
			return null;
		}
		/* check for no difference */
		if (filtered.equals(altPhonetics)) {
			return this;
		}
		if (filtered.isValid()) {
			/* if just a single item remains, convert to a simple phonetic */
			SyllableSequence singlePhonetic = PhoneticUtils.asSimple(filtered);
			// The lone pronunciation is paired with the segment through wordWithPhonetic, because
			// the constructor would reject this set.
			return WordOps.wordWithPhonetic(hanzi, singlePhonetic, context);
		}
		return new SingleHanziWord(hanzi, filtered, context);
	}

	@Override
	public int length() {
		return hanzi.length();
	}

	@Override
	public String getSimplified() {
		return hanzi.getSimplified();
	}

	@Override
	public String getTraditional() {
		return hanzi.getTraditional();
	}

	@Override
	public int getMaxLength() {
		return hanzi.length();
	}

	@Override
	public boolean isUnambiguous(boolean checkSimplifed,
			boolean checkTraditional, boolean checkPhonetic) {
		// Simplified and traditional checks never fail here; asking about phonetics returns false
		// however many alternatives the set holds.
		return !checkPhonetic;
	}

	@Override
	public void accept(WordAssembler wordBuilder) {
		wordBuilder.addWord(hanzi, altPhonetics);
	}

	@Override
	public boolean forEachWord(final ElementVisitor visitor) {
		// Each alternative becomes its own word sharing this segment, and a false from the visitor
		// is passed back to allMatch as the predicate's result.
		return altPhonetics.allMatch(new SequencePredicate() {
			@Override
			public boolean matchesSequence(final SyllableSequence phonetic) {
				Word word = WordOps.wordWithPhonetic(hanzi, phonetic, context);
				if (!visitor.visit(word)) return false;
				return true;
			}
		});
	}

	@Override
	public int getKind() {
		return hanzi.getKind();
	}

	@Override
	public boolean hasPhonetic() {
		/* always has phonetic alternatives */
		return true;
	}
}

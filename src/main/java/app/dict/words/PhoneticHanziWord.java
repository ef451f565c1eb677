package app.dict.words;

import app.phonetic.Phonetic;
import app.phonetic.PhoneticUtils;
import app.phonetic.Syllable;
import app.phonetic.SyllableRun;
import app.phonetic.SyllableSequence;
import com.lannora.dictroid.util.Language;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/** Multiple hanzis sharing the same phonetic pronunciation. */
public class PhoneticHanziWord extends AbstractZhWord implements ZhMatcherBase {

	/** single phonetic (may be null) */
	protected final SyllableSequence phonetic;

	/**
	 * Shared length of every hanzi. The constructor requires it to be positive, and equal to the
	 * phonetic's length when there is a phonetic.
	 */
	protected final int length;

	private final List hanzis;

	private final int flags;

	/**
	 * Keeps three rules: length is above zero, phonetic is null or has the same length, and there
	 * are at least two hanzis. The list is stored as passed, not copied, so callers must not
	 * change it afterwards.
	 */
	private PhoneticHanziWord(List hanzis, SyllableSequence phonetic,
			int length, int flags, Language context) {
		super(context);
		if (length <= 0) {
			throw new IllegalArgumentException(
					"length is not positive: " + length);
		}
		if (phonetic != null && phonetic.length() != length) {
			throw new IllegalArgumentException(
					"phonetic does not have the same length as length: " + length
							+ ": " + phonetic);
		}
		this.phonetic = phonetic;
		this.length = length;
		if (hanzis.size() < 2) {
			throw new IllegalArgumentException(
					"hanzis does not have multiple items");
		}
		this.hanzis = hanzis;
		this.flags = flags;
	}

	/**
	 * @param hanzis collection (with size > 1) of {@link Segment}s, the first of which
	 * 	gives the length
	 * @param phonetic pronunciation of all the hanzis (may be null)
	 */
	public static PhoneticHanziWord of(List hanzis,
			SyllableSequence phonetic, Language context) {
		if (hanzis.size() < 2) {
			throw new IllegalArgumentException(
					"hanzis does not have multiple items");
		}
		// Only the first segment is read for the length; the other segments are not checked
		// against it here.
		int length = ((Segment) hanzis.get(0)).length();
		int flags = WordOps.combinedFlags(hanzis);
		return new PhoneticHanziWord(hanzis, phonetic, length, flags, context);
	}

	/**
	 * Adds {@code hanzi} to {@code hanzis} unless an existing item equals or
	 * covers it; replaces the first existing item that it covers.
	 * @param append whether to add at the end (otherwise at the beginning)
	 */
	private static void insertCovering(List hanzis, Segment hanzi, boolean append) {
		// Stops at the first item that is equal to, covers, or is covered by hanzi. Later items
		// are never looked at, so only one item is replaced even if hanzi covers several.
		for (int index = 0; index < hanzis.size(); index++) {
			switch (WordOps.compareWords((Segment) hanzis.get(index), hanzi)) {
				case EQUAL:
					return;
				case BASE_IS_COVERING:
					/* don't need to do anything since hanzi would be
					 * redundant */
					return;
				case GUEST_IS_COVERING:
					/* replace existing which is fully covered by <b>hanzi</b> */
					hanzis.set(index, hanzi);
					return;
			}
		}
		// Reached only when no existing item is equal to, covers, or is covered by hanzi.
		if (append) hanzis.add(hanzi);
		else hanzis.add(0, hanzi);
	}

	@Override public boolean isVariableLength() {
		return false;
	}

	@Override public WordMatch findMatches(String text, boolean longestOnly) {
		List matchingHanzis = new ArrayList();
		boolean matchesAllTraditional = false;
		boolean matchesAllSimplified = false;
		/* longest length consumed by any matching hanzi */
		int matchLength = -1;
		// matchLength starts at -1, so with longestOnly the first matching hanzi always becomes
		// the new maximum.
		for (Segment hanzi : (List<Segment>) hanzis) {
			/* if we're only looking for the longest matches then no point trying
			 * to find more match information on shorter words */
			if (longestOnly && WordOps.maxKeyLength(hanzi) < matchLength) {
				continue;
			}
			WordMatch childMatch = WordOps.matchSyllables(hanzi, text);
			if (childMatch == null) {
				/* no match */
				continue;
			}
			int childConsumed = childMatch.consumed;
			if (longestOnly && childConsumed < matchLength) {
				/* not interested */
				continue;
			} else if (longestOnly && childConsumed > matchLength) {
				/* since just found a new max length match, we know that all the
				 * words previously in <b>matchingHanzis</b> are of no interest */
				matchingHanzis.clear();
				// The flags are reset along with the list, so they describe only the hanzis of the
				// new maximum length.
				matchesAllTraditional = false;
				matchesAllSimplified = false;
				matchLength = childConsumed;
			} else if (childConsumed > matchLength) {
				matchLength = childConsumed;
			}
			if (childMatch.matchesAllTraditional()) {
				matchesAllTraditional = true;
			}
			if (childMatch.matchesAllSimplified()) {
				matchesAllSimplified = true;
			}
			matchingHanzis.add(hanzi);
		}
		if (matchingHanzis.isEmpty()) {
			/* no match */
			return null;
		}
		/* create return value */
		WordMatch result = new WordMatch(matchesAllTraditional,
				matchesAllSimplified, matchLength, text);
		// List equality compares elements in order. Matches are added in list order, so equality
		// means every hanzi matched and this word can be reused.
		if (matchingHanzis.equals(hanzis)) {
			/* then the full set has matched */
			result.word = this;
		} else {
			/* only subset matched */
			result.word = WordOps.combineWords(matchingHanzis, phonetic,
					context);
		}
		return result;
	}

	@Override public PhoneticHanziWord merge(ZhWord other) {
		if (!(other instanceof PhoneticHanziWord)) return null;
		PhoneticHanziWord guest = (PhoneticHanziWord) other;
		if (guest.length != length) return null;
		SyllableSequence guestPhonetic = guest.phonetic;
		SyllableSequence phoneticToUse;
		// Two non-null phonetics must be equal, or nothing merges. If only the guest has one, it
		// is taken. If only this word has one, phoneticToUse stays null and the fallback below
		// keeps this.phonetic.
		if (guestPhonetic != null && phonetic != null) {
			if (!phonetic.equals(guestPhonetic)) {
				/* conflicting phonetics can't be merged */
				return null;
			}
			phoneticToUse = guestPhonetic;
		} else if (guestPhonetic != null) {
			phoneticToUse = guestPhonetic;
		} else {
			phoneticToUse = null;
		}
		List otherHanzis = guest.hanzis;
		List hanzisToUse;
		// Guest hanzis are added at the end in guest order. Each goes through insertCovering, so
		// equal or covered ones are dropped.
		if (!otherHanzis.equals(hanzis)) {
			/* start by copying, and then amend as needed */
			hanzisToUse = new ArrayList(hanzis);
			for (Segment otherHanzi : (List<Segment>) otherHanzis) {
				insertCovering(hanzisToUse, otherHanzi, true);
			}
		} else hanzisToUse = null;
		// With equal hanzis and no guest phonetic this word is returned, and the guest's flags and
		// context are ignored.
		if (phoneticToUse == null && hanzisToUse == null) return this;
		int guestFlags = other.getKind();
		int flags = WordOps.combineFlagBits(this.flags, guestFlags);
		// The merged word takes the guest's context, not this word's.
		return new PhoneticHanziWord(
				hanzisToUse == null ? this.hanzis : hanzisToUse,
				phoneticToUse == null ? this.phonetic : phoneticToUse,
				length, flags, other.getContext());
	}

	@Override public PhoneticHanziWord addWord(Word word, boolean append) {
		// Only a word of exactly this length can join. A length mismatch or a conflicting phonetic
		// gives null.
		if (length != word.length()) {
			return null;
		}
		SyllableSequence guestPhonetic = word.getPhonetic();
		SyllableSequence phoneticToUse;
		if (guestPhonetic != null) {
			if (phonetic != null) {
				if (!guestPhonetic.equals(phonetic)) {
					return null;
				} else {
					/* no need to add since they're equal */
					phoneticToUse = null;
				}
			} else {
				phoneticToUse = guestPhonetic;
			}
		} else {
			phoneticToUse = null;
		}
		List hanzisToUse;
		if (hanzis.contains(word)) {
			/* already in the list, so nothing to do with the list */
			hanzisToUse = null;
		} else {
			/* start by copying, and then amend as needed */
			hanzisToUse = new ArrayList(hanzis);
			// append decides whether a word that is not covered goes last or first.
			insertCovering(hanzisToUse, word, append);
		}
		if (hanzisToUse == null && phoneticToUse == null) {
			return this;
		}
		int guestFlags = word.getKind();
		int flags = WordOps.combineFlagBits(this.flags, guestFlags);
		return new PhoneticHanziWord(
				hanzisToUse == null ? hanzis : hanzisToUse,
				phoneticToUse == null ? this.phonetic : phoneticToUse,
				length, flags, word.getContext());
	}

	@Override public int getMinLength() {
		return length;
	}

	@Override public ZhMatcher filter(Word guest, boolean longestOnly) {
		// The guest phonetic must start with this word's phonetic. A guest without a phonetic
		// passes this check.
		if (phonetic != null) {
			Phonetic guestPhonetic = guest.getPhonetic();
			if (guestPhonetic != null && !guestPhonetic.startsWith(phonetic)) {
				return null;
			}
		}
		List newHanzis = new ArrayList();
		int matchLength = -1;
		for (Segment hanzi : (List<Segment>) hanzis) {
			int hanziMatchLength = hanzi.length();
			if (longestOnly && hanziMatchLength < matchLength) {
				continue;
			}
			if (!WordOps.matchesSyllables(hanzi, guest)) {
				continue;
			}
			if (longestOnly && hanziMatchLength > matchLength) {
				newHanzis.clear();
				matchLength = hanziMatchLength;
			}
			newHanzis.add(hanzi);
		}
		if (newHanzis.isEmpty()) {
			return null;
		}
		if (newHanzis.equals(hanzis)) {
			return this;
		}
		return WordOps.combineWords(newHanzis, phonetic, context);
	}

	@Override public int getMaxLength() {
		return length;
	}

	@Override public boolean isUnambiguous(boolean checkSimplifed,
			boolean checkTraditional, boolean checkPhonetic) {
		// A set is built only when that check is requested and the matching flag bit is set;
		// otherwise that form is not tested. More than one distinct form means ambiguous.
		// checkPhonetic is not read, because all the hanzis share one phonetic.
		HashSet simplifieds = checkSimplifed && WordOps.isTraditionalSet(flags)
				? new HashSet() : null;
		HashSet traditionals = checkTraditional && WordOps.isSimplifiedSet(flags)
				? new HashSet() : null;
		for (Iterator iter = hanzis.iterator(); iter.hasNext();) {
			HanziVariants hanziChild = (Segment) iter.next();
			if (simplifieds != null) {
				simplifieds.add(hanziChild.getSimplified());
			}
			if (traditionals != null) {
				traditionals.add(hanziChild.getTraditional());
			}
		}
		if (simplifieds != null && simplifieds.size() > 1) {
			return false;
		} else if (traditionals != null && traditionals.size() > 1) {
			return false;
		}
		return true;
	}

	@Override public void accept(WordAssembler wordBuilder) {
		// With no phonetic, SyllableRun.of(length, context) supplies the syllables.
		SyllableSequence syllables = phonetic == null ? SyllableRun.of(length,
				context) : phonetic;
		wordBuilder.addSimpleWords(hanzis, syllables);
	}

	@Override public boolean forEachWord(ElementVisitor visitor) {
		final List syllables = PhoneticUtils.toList(phonetic);
		for (Segment hanzi : (List<Segment>) hanzis) {
			final WordBuilder builder = new WordBuilder(context);
			final VariantVisitor varVisitor = new VariantVisitor() {

				@Override public boolean onVariant(int pos, Variant variant) {
					// Syllables are looked up by position. A null phonetic, or a position past its
					// end, gives a null syllable.
					Syllable syllable = syllables != null && pos < syllables.size() ? (Syllable) syllables.get(pos)
							: null;
					builder.addElement(variant, syllable);
					return true;
				}
			};
			hanzi.visit(varVisitor);
			Word word = builder.build();
			// Stops at the first word the visitor rejects and returns false.
			if (!visitor.visit(word)) return false;
		}
		return true;
	}

	@Override public int getKind() {
		return flags;
	}

	@Override public boolean hasPhonetic() {
		return phonetic != null;
	}
}

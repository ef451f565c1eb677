/*
 * Combines two word representations into one, choosing a strategy from the runtime types of the
 * inputs. merge() dispatches to mergeMultiInto or mergeIntoMulti when either side is a simple
 * Word, or to mergeSyllables when both are ZhWords. Each of these tries the types' own merge
 * first, then falls back to mergeByFundamentals, which pairs the words' units position by
 * position. If that pairing fails, mergeAsUnion keeps the distinct simple words of both.
 * mergeMultiSyllable handles two Words of equal length by combining hanzi and phonetics syllable
 * by syllable.
 */
package app.dict.words;

import app.dict.words.WordOps.Alignment;
import app.phonetic.MutableComplexPhonetic;
import app.phonetic.PhoneticUtils;
import app.phonetic.Syllable;
import app.phonetic.SyllableSequence;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class WordMerger {

    static final String logTag = "r";

    /**
     * Builds one word for a run of hanzi whose base and guest syllables disagreed. The hanzi
     * become a single word carrying a complex phonetic that holds both syllable lists, base first.
     */
    private static ZhMatcher buildMixed(List baseFuns, List guestFuns, List hanzi, Language context) {
        final SyllableSequence baseSyllables = PhoneticUtils.fromList(baseFuns, context);
        final SyllableSequence guestSyllables = PhoneticUtils.fromList(guestFuns, context);
        final MutableComplexPhonetic syllables = new MutableComplexPhonetic(context);
        syllables.addSyllable(baseSyllables);
        syllables.addSyllable(guestSyllables);
        final Word hanziString = WordOps.wordFromSyllables(hanzi, context);
        return new SingleHanziWord(hanziString, syllables, context);
    }

    /**
     * The alignment picks the covering word. The base wins when the two are equal, and null means
     * neither covers the other.
     */
    public static Word pickCovering(Word word1, Word word2) {
        final Alignment alignment = WordOps.compareSimpleWords(word1, word2);
        if (alignment == Alignment.EQUAL) {
            return word1;
        } else if (alignment == Alignment.BASE_IS_COVERING) {
            return word1;
        } else if (alignment == Alignment.GUEST_IS_COVERING) {
            return word2;
        } else {
            return null;
        }
    }

    public static ZhMatcher merge(ZhMatcher baseWord, ZhMatcher guestWord) {

        // The guest is checked first, so when the guest is a Word the base may be any matcher.
        // Inputs that are neither Word nor ZhWord on both sides throw.
        if (guestWord instanceof Word) {
            return mergeMultiInto(baseWord, (Word) guestWord);
        } else if (baseWord instanceof Word) {
            return mergeIntoMulti((Word) baseWord, guestWord);
        } else if (baseWord instanceof ZhWord &&
                guestWord instanceof ZhWord) {
            final ZhWord baseAnnotatedWord = (ZhWord) baseWord;
            final ZhWord guestAnnotatedWord = (ZhWord) guestWord;
            return mergeSyllables(baseAnnotatedWord, guestAnnotatedWord);
        } else {
            throw new IllegalStateException("baseWord type or guestWord type unknown: " + baseWord.getClass() + ", " + guestWord.getClass());
        }
    }

    private static ZhMatcher mergeSyllables(ZhWord baseWord, ZhWord guestWord) {
        if (baseWord == guestWord)
            return baseWord;

        // The ZhWord's own merge is tried first; null sends the pair to the positional fallback.
        final ZhWord newWord = baseWord.merge(guestWord);
        if (newWord != null)
            return newWord;
        return mergeByFundamentals(baseWord, guestWord);
    }

    /**
     * Walks both unit lists in step and merges each pair. A length disagreement within a pair, or
     * a failed pair merge, makes the whole run return null so the caller can fall back to a union.
     */
    private static ZhMatcher mergeRuns(List baseFuns, List guestFuns) {
        final Iterator baseIt = baseFuns.iterator();
        final Iterator guestIt = guestFuns.iterator();
        // The context comes from the first base unit, so baseFuns must not be empty.
        final WordSequenceBuilder builder = new WordSequenceBuilder(((WordItem) baseFuns.get(0)).getContext());
        while (true) {
            final WordItem baseFun;
            if (baseIt.hasNext())
                baseFun = (WordItem) baseIt.next();
            else
                baseFun = null;
            final WordItem guestFun;
            if (guestIt.hasNext())
                guestFun = (WordItem) guestIt.next();
            else
                guestFun = null;

            // When one list runs out first, the other list's leftover unit is logged and added to
            // the builder as is.
            if (baseFun == null) {
                if (guestFun == null)
                    break;
                FileLog.warning(logTag, "Appending guest fundamental word when already reached end of base: " + guestFun);
                builder.add((ZhMatcher) guestFun);
            } else if (guestFun == null) {
                FileLog.warning(logTag, "Appending base fundamental word when already reached end of guest: " + baseFun);
                builder.add((ZhMatcher) baseFun);
            }

            // Both the syllable count and the length must agree. For example, a two-syllable base
            // unit against a one-syllable guest unit returns null.
            if (WordOps.syllableCountOf(baseFun) != WordOps.syllableCountOf(guestFun)) {
                FileLog.warning(logTag, "baseFun and guestFun different minLengths: " + baseFun + ", " + guestFun);
                return null;
            }

            if (WordOps.lengthOf(baseFun) != WordOps.lengthOf(guestFun)) {
                FileLog.warning(logTag, "baseFun and guestFun different maxLengths: " + baseFun + ", " + guestFun);
                return null;
            }

            final ZhMatcher merged = mergeFundamental(baseFun, guestFun);
            if (merged == null)
                return null;
            builder.add(merged);
        }
        return builder.build();
    }

    // Merges two fundamental words, dispatching on whether each is a simple Word or a ZhWord
    private static ZhMatcher mergeFundamental(WordItem base,
                                              WordItem guest) {
        // The addWord flag is true when the ZhWord is the base and false when it is the guest.
        if (guest instanceof Word) {
            final Word guestWord = (Word) guest;
            if (base instanceof Word) {
                final Word baseWord = (Word) base;
                return baseWord.mergeWith(guestWord);
            } else {
                return ((ZhWord) base).addWord(guestWord, true);
            }
        } else {
            final ZhWord guestZhWord = (ZhWord) guest;
            if (base instanceof Word) {
                return guestZhWord.addWord((Word) base, false);
            } else {
                return ((ZhWord) base).merge(guestZhWord);
            }
        }
    }

    /**
     * Applies only when both words split into the same number of units. A single pair is merged
     * directly, and several go through mergeRuns. A size mismatch or a null result falls through
     * to the union.
     */
    private static ZhMatcher mergeByFundamentals(ZhMatcher baseWord, ZhMatcher guestWord) {
        final List baseFuns = WordOps.syllablesOf(baseWord);
        final List guestFuns = WordOps.syllablesOf(guestWord);
        final int funSize = baseFuns.size();
        if (funSize == guestFuns.size()) {
            final ZhMatcher newWord;

            if (funSize == 1) {
                final WordItem baseFun = (WordItem) baseFuns.get(0);
                final WordItem guestFun = (WordItem) guestFuns.get(0);
                newWord = mergeFundamental(baseFun, guestFun);
            } else {
                newWord = mergeRuns(baseFuns, guestFuns);
            }
            if (newWord != null)
                return newWord;
        }

        // The merges didn't work - it's a split-union
        return mergeAsUnion(baseWord, guestWord);
    }

    public static ZhMatcher mergeIntoMulti(Word base, ZhMatcher guest) {
        if (base == guest)
            return guest;
        {
            final ZhMatcher newWord;
            if (guest instanceof Word) {
                final Word guestWord = (Word) guest;
                newWord = base.mergeWith(guestWord);
            } else {
                final ZhWord guestZhWord = (ZhWord) guest;
                // With a ZhWord guest, the base Word is added into it with flag false, so the
                // result is built from the guest.
                newWord = guestZhWord.addWord(base, false);
            }
            if (newWord != null)
                return newWord;
        }
        return mergeByFundamentals(base, guest);
    }

    public static ZhMatcher mergeMultiInto(ZhMatcher base, Word guest) {
        if (base == guest)
            return guest;
        {
            final ZhMatcher newWord;
            if (base instanceof Word) {
                final Word baseWord = (Word) base;
                newWord = baseWord.mergeWith(guest);
            } else {
                final ZhWord baseZhWord = (ZhWord) base;
                // With a ZhWord base, the guest Word is added into it with flag true.
                newWord = baseZhWord.addWord(guest, true);
            }
            if (newWord != null)
                return newWord;
        }
        return mergeByFundamentals(base, guest);
    }

    private static ZhMatcher mergeAsUnion(ZhMatcher baseWord, ZhMatcher guestWord) {
        // Keeps the base's simple words, then appends each guest simple word not already present
        // by equals, in first-seen order. For example, base A,B and guest B,C give A,B,C. Zero
        // words yield the context's empty word, one is returned directly, and more are combined by
        // WordOps.
        final List simpleWords = new ArrayList<>(WordOps.simpleWordsOf(baseWord));
        WordOps.forEachSimple(guestWord, new ElementVisitor() {
            @Override
            public boolean visit(Word simpleWord) {
                if (!simpleWords.contains(simpleWord))
                    simpleWords.add(simpleWord);
                return true;
            }
        });
        switch (simpleWords.size()) {
            case 0:
                return EmptyZhWord.getInstance(baseWord.getContext());
            case 1:
                return (ZhMatcher) simpleWords.get(0);
        }

        return WordOps.combineLexemes(simpleWords);
    }

    public static ZhMatcher mergeMultiSyllable(Word baseWord, Word guestWord) {
        // An empty side yields the other side. Words of different length cannot be merged and give
        // null.
        if (baseWord.isEmpty())
            return guestWord;
        if (guestWord.isEmpty())
            return baseWord;

        if (baseWord.length() != guestWord.length())
            return null;

        {
            // If one word covers the other under simple-word comparison, it is returned unchanged;
            // this also handles the fully equal case.
            final Word coveringWord = pickCovering(baseWord, guestWord);
            if (coveringWord != null)
                return coveringWord;
        }

        final Language context = baseWord.getContext();

        final Segment hanzi;

        // This second alignment decides which hanzi to keep. The guest's hanzi are normalized
        // first, and null means neither word covers the other.
        final Alignment alignment = WordOps.compareWords(baseWord, guestWord);

        if (alignment == Alignment.EQUAL) {
            hanzi = baseWord;
        } else if (alignment == Alignment.BASE_IS_COVERING) {
            hanzi = baseWord;
        } else if (alignment == Alignment.GUEST_IS_COVERING) {
            hanzi = WordOps.normalizeWord(guestWord);

        } else {
            hanzi = null;
        }

        final SyllableSequence basePhonetic = baseWord.getPhonetic();
        final SyllableSequence guestPhonetic = guestWord.getPhonetic();
        // When a phonetic is missing or both agree, one phonetic suffices. Without common hanzi,
        // both words are kept as alternatives under it.
        if (basePhonetic == null || guestPhonetic == null || basePhonetic.equals(guestPhonetic)) {
            final SyllableSequence phonetic = basePhonetic == null ? guestPhonetic : basePhonetic;
            if (hanzi == null) {
                final List bothHanzi = new ArrayList<>();
                bothHanzi.add(baseWord);
                bothHanzi.add(guestWord);
                return PhoneticHanziWord.of(bothHanzi, phonetic, guestWord.getContext());
            } else {
                return WordOps.wordWithPhonetic(hanzi, phonetic, context);
            }
        }

        // From here on the phonetics differ, so without shared hanzi they cannot be aligned.
        if (hanzi == null)
            return null;

        final List baseSyllables = PhoneticUtils.toList(basePhonetic);
        final List guestSyllables = PhoneticUtils.toList(guestPhonetic);

        List unmatchedBase = new ArrayList<>();
        List unmatchedGuest = new ArrayList<>();
        List unmatchedHanzi = new ArrayList<>();

        final Iterator hanziIt = WordOps.collectAnnotatedFrom(hanzi, context).iterator();

        final WordSequenceBuilder builder = new WordSequenceBuilder(context);

        // Walks the hanzi and both syllable lists in step, emitting agreeing positions with that
        // syllable. A run of differing positions is collected and flushed as one mixed word at the
        // next agreeing position, which also sets unmatchedHanzi to null. Any later difference
        // abandons the split and returns the whole hanzi with both full phonetics. For example,
        // same-differ-differ gives a plain word, then one mixed word; differ-same-differ falls
        // back to the whole-word result.
        for (int i = 0; i < baseSyllables.size(); i++) {

            // If the hanzi run out before the syllables, the walk stops early with what has been
            // built.
            if (!hanziIt.hasNext()) {
                FileLog.warning(logTag, "No more hanzi: " + hanzi);
                break;
            }

            final SingleSyllable hanziSyllable = (SingleSyllable) hanziIt.next();
            final Syllable baseSyllable = (Syllable) baseSyllables.get(i);
            final Syllable guestSyllable = (Syllable) guestSyllables.get(i);
            if (baseSyllable.equals(guestSyllable)) {
                if (unmatchedHanzi != null && !unmatchedHanzi.isEmpty()) {
                    builder.add(buildMixed(unmatchedBase, unmatchedGuest, unmatchedHanzi, context));
                    unmatchedHanzi = null;
                }
                builder.add(WordOps.wordWithPhonetic(hanziSyllable, baseSyllable, context));
                continue;
            } else if (unmatchedHanzi == null) {

                final MutableComplexPhonetic syllables = new MutableComplexPhonetic(context);
                syllables.addSyllable(basePhonetic);
                syllables.addSyllable(guestPhonetic);

                return new SingleHanziWord(hanzi, syllables, context);
            }
            unmatchedHanzi.add(hanziSyllable);
            unmatchedBase.add(baseSyllable);
            unmatchedGuest.add(guestSyllable);
        }

        // A differing run that reaches the end of the word is flushed here.
        if (unmatchedHanzi != null && !unmatchedHanzi.isEmpty()) {
            builder.add(buildMixed(unmatchedBase, unmatchedGuest, unmatchedHanzi, guestWord.getContext()));
        }

        return builder.build();
    }

}

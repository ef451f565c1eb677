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
     * Builds one hanzi word whose reading holds both the base and the guest syllables as
     * alternatives.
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

    public static Word pickCovering(Word word1, Word word2) {
        final Alignment alignment = WordOps.compareSimpleWords(word1, word2);
        if (alignment == Alignment.EQUAL) {
            // Equal or base-covering keeps word1, guest-covering picks word2, and unrelated words
            // give null.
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

        // The guest being a Word is checked first, so when both are Words the guest-side path is
        // taken.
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
        // Merging a word with itself returns it unchanged.
        if (baseWord == guestWord)
            return baseWord;

        final ZhWord newWord = baseWord.merge(guestWord);
        if (newWord != null)
            return newWord;
        // If the direct merge returns null, the syllable-by-syllable merge is tried next.
        return mergeByFundamentals(baseWord, guestWord);
    }

    /**
     * Merges two runs pair by pair into one builder; any failed pair makes the whole run merge
     * return null.
     */
    private static ZhMatcher mergeRuns(List fun1, List fun2) {
        final Iterator it1 = fun1.iterator();
        final Iterator it2 = fun2.iterator();
        final WordSequenceBuilder task = new WordSequenceBuilder(((WordItem) fun1.get(0)).getContext());
        while (true) {
            final WordItem w1;
            if (it1.hasNext())
                w1 = (WordItem) it1.next();
            else
                w1 = null;
            final WordItem w2;
            if (it2.hasNext())
                w2 = (WordItem) it2.next();
            else
                w2 = null;

            if (w1 == null) {
                if (w2 == null)
                    break;
                FileLog.warning(logTag, "Appending guest fundamental word when already reached end of base: " + w2);
                task.add((ZhMatcher) w2);
            } else if (w2 == null) {
                FileLog.warning(logTag, "Appending base fundamental word when already reached end of guest: " + w1);
                task.add((ZhMatcher) w1);
            }

            // Paired words must agree in both syllable count and length, or the run merge is
            // abandoned.
            if (WordOps.syllableCountOf(w1) != WordOps.syllableCountOf(w2)) {
                FileLog.warning(logTag, "baseFun and guestFun different minLengths: " + w1 + ", " + w2);
                return null;
            }

            if (WordOps.lengthOf(w1) != WordOps.lengthOf(w2)) {
                FileLog.warning(logTag, "baseFun and guestFun different maxLengths: " + w1 + ", " + w2);
                return null;
            }

            final ZhMatcher fun3 = mergeFundamental(w1, w2);
            if (fun3 == null)
                return null;
            task.add(fun3);
        }
        return task.build();
    }

    // Merges two fundamental words, dispatching on whether each is a simple Word or a ZhWord
    private static ZhMatcher mergeFundamental(WordItem base,
                                              WordItem guest) {
        if (guest instanceof Word) {
            final Word guest2 = (Word) guest;
            if (base instanceof Word) {
                final Word base2 = (Word) base;
                return base2.mergeWith(guest2);
            } else {
                // The boolean passed to addWord is true when the added Word came from the guest,
                // and false when from the base.
                return ((ZhWord) base).addWord(guest2, true);
            }
        } else {
            final ZhWord guest2 = (ZhWord) guest;
            if (base instanceof Word) {
                return guest2.addWord((Word) base, false);
            } else {
                return ((ZhWord) base).merge(guest2);
            }
        }
    }

    private static ZhMatcher mergeByFundamentals(ZhMatcher baseWord, ZhMatcher word) {
        final List fun1 = WordOps.syllablesOf(baseWord);
        final List fun2 = WordOps.syllablesOf(word);
        final int funSize = fun1.size();
        // Runs of unequal size are never paired up; they go straight to the union.
        if (funSize == fun2.size()) {
            final ZhMatcher newWord;

            if (funSize == 1) {
                final WordItem new1 = (WordItem) fun1.get(0);
                final WordItem new2 = (WordItem) fun2.get(0);
                newWord = mergeFundamental(new1, new2);
            } else {
                newWord = mergeRuns(fun1, fun2);
            }
            if (newWord != null)
                return newWord;
        }

        // The merges didn't work - it's a split-union
        return mergeAsUnion(baseWord, word);
    }

    public static ZhMatcher mergeIntoMulti(Word base, ZhMatcher guest) {
        if (base == guest)
            return guest;
        {
            final ZhMatcher newWord;
            if (guest instanceof Word) {
                final Word guest2 = (Word) guest;
                newWord = base.mergeWith(guest2);
            } else {
                final ZhWord guest2 = (ZhWord) guest;
                newWord = guest2.addWord(base, false);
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
                final Word base2 = (Word) base;
                newWord = base2.mergeWith(guest);
            } else {
                final ZhWord base2 = (ZhWord) base;
                newWord = base2.addWord(guest, true);
            }
            if (newWord != null)
                return newWord;
        }
        return mergeByFundamentals(base, guest);
    }

    private static ZhMatcher mergeAsUnion(ZhMatcher guestWord, ZhMatcher word) {
        final List simpleWords = new ArrayList<>(WordOps.simpleWordsOf(guestWord));
        WordOps.forEachSimple(word, new ElementVisitor() {
            @Override
            public boolean visit(Word simpleWord2) {
                if (!simpleWords.contains(simpleWord2))
                    simpleWords.add(simpleWord2);
                return true;
            }
        });
        switch (simpleWords.size()) {
            case 0:
                // Both words are deduplicated with equals, base words first, so two identical
                // inputs give one word.
                return EmptyZhWord.getInstance(guestWord.getContext());
            case 1:
                return (ZhMatcher) simpleWords.get(0);
        }

        return WordOps.combineLexemes(simpleWords);
    }

    /**
     * Merges two simple words of equal length, keeping their characters and combining differing
     * readings.
     */
    public static ZhMatcher mergeMultiSyllable(Word guestWord, Word word) {
        if (guestWord.isEmpty())
            return word;
        if (word.isEmpty())
            return guestWord;

        // Words of different lengths cannot be merged here, so null is returned.
        if (guestWord.length() != word.length())
            return null;

        {
            final Word coveringWord = pickCovering(guestWord, word);
            if (coveringWord != null)
                return coveringWord;
        }

        final Language context1 = guestWord.getContext();

        final Segment hanzi;

        final Alignment alignment = WordOps.compareWords(guestWord, word);

        // Chooses the characters to keep; unrelated characters leave hanzi null.
        if (alignment == Alignment.EQUAL) {
            hanzi = guestWord;
        } else if (alignment == Alignment.BASE_IS_COVERING) {
            hanzi = guestWord;
        } else if (alignment == Alignment.GUEST_IS_COVERING) {
            hanzi = WordOps.normalizeWord(word);

        } else {
            hanzi = null;
        }

        final SyllableSequence phonetic1 = guestWord.getPhonetic();
        final SyllableSequence phonetic2 = word.getPhonetic();
        // With compatible readings, one reading is kept; if the characters do not align, both
        // character forms go under that reading.
        if (phonetic1 == null || phonetic2 == null || phonetic1.equals(phonetic2)) {
            final SyllableSequence phonetic = phonetic1 == null ? phonetic2 : phonetic1;
            if (hanzi == null) {
                final List hanzi2 = new ArrayList<>();
                hanzi2.add(guestWord);
                hanzi2.add(word);
                return PhoneticHanziWord.of(hanzi2, phonetic, word.getContext());
            } else {
                return WordOps.wordWithPhonetic(hanzi, phonetic, context1);
            }
        }

        // Different readings with unrelated characters cannot be merged.
        if (hanzi == null)
            return null;

        final List phonem1 = PhoneticUtils.toList(phonetic1);
        final List phonem2 = PhoneticUtils.toList(phonetic2);

        List unmatchedP1 = new ArrayList<>();
        List unmatchedP2 = new ArrayList<>();
        List unmatchedHanzi = new ArrayList<>();

        final Iterator hanziIt = WordOps.collectAnnotatedFrom(hanzi, context1).iterator();

        final WordSequenceBuilder words = new WordSequenceBuilder(context1);

        // Only one run of differing syllables is allowed. For syllables p q r against p x r, q/x
        // becomes a mixed word; for p q r against y q z, the second difference makes the whole
        // word take both readings.
        for (int i = 0; i < phonem1.size(); i++) {

            if (!hanziIt.hasNext()) {
                FileLog.warning(logTag, "No more hanzi: " + hanzi);
                break;
            }

            final SingleSyllable hanzi1 = (SingleSyllable) hanziIt.next();
            final Syllable phonem1a = (Syllable) phonem1.get(i);
            final Syllable phonem2a = (Syllable) phonem2.get(i);
            if (phonem1a.equals(phonem2a)) {
                if (unmatchedHanzi != null && !unmatchedHanzi.isEmpty()) {
                    words.add(buildMixed(unmatchedP1, unmatchedP2, unmatchedHanzi, context1));
                    // Setting this to null marks the mismatched run as flushed, so any later
                    // difference takes the whole-word branch below.
                    unmatchedHanzi = null;
                }
                words.add(WordOps.wordWithPhonetic(hanzi1, phonem1a, context1));
                continue;
            } else if (unmatchedHanzi == null) {

                final MutableComplexPhonetic syllables = new MutableComplexPhonetic(context1);
                syllables.addSyllable(phonetic1);
                syllables.addSyllable(phonetic2);

                return new SingleHanziWord(hanzi, syllables, context1);
            }
            unmatchedHanzi.add(hanzi1);
            unmatchedP1.add(phonem1a);
            unmatchedP2.add(phonem2a);
        }

        // A mismatched run that reaches the end of the word is flushed here.
        if (unmatchedHanzi != null && !unmatchedHanzi.isEmpty()) {
            words.add(buildMixed(unmatchedP1, unmatchedP2, unmatchedHanzi, word.getContext()));
        }

        return words.build();
    }

}
